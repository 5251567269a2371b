/*
 * Orders rows by the String each one stores under a fixed key. The no-argument constructor sorts
 * by "step" parsed as integers. The int constructor sorts by "place_type" as plain strings, and
 * its argument does not change that.
 */
package ch.drareren.naturalist.util;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Compares HashMap rows by one key. (Its mode 1, a copy of Firebase Analytics' value ordering that
 * nothing in the app uses, is left out.)
 */
public final class SortComparator implements Comparator {
   public final int mode;
   public final Object key;
   public final Object isInteger;

   public SortComparator(int variant) {
      this.mode = 0;
      this.key = "place_type";
      this.isInteger = Boolean.FALSE;
   }

   public SortComparator() {
      this.mode = 0;
      this.key = "step";
      this.isInteger = Boolean.TRUE;
   }

   public int compare(Object first, Object second) {
      if (this.mode == 0) {
         HashMap firstHash = (HashMap)first;
         HashMap secondHash = (HashMap)second;
         if ((Boolean)this.isInteger) {
            // Numeric parsing puts "9" before "10", which string order would not. A missing or
            // non-numeric value throws NumberFormatException.
            Integer firstInteger = Integer.parseInt((String)firstHash.get(this.key));
            Integer secondInteger = Integer.parseInt((String)secondHash.get(this.key));
            return firstInteger.compareTo(secondInteger);
         } else {
            // A missing "place_type" yields null here, and the compareTo call then throws.
            String firstString = (String)firstHash.get(this.key);
            String secondString = (String)secondHash.get(this.key);
            return firstString.compareTo(secondString);
         }
      } else {
         return 0;
      }
   }
}
