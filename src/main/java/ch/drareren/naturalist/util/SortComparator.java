package ch.drareren.naturalist.util;

import com.google.android.gms.internal.measurement.h_2;
import com.google.android.gms.internal.measurement.n_2;
import com.google.android.gms.internal.measurement.r_2;

import conversions.Numbers;
import evaluation.Scope;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Mode 0 compares HashMap rows by one key. Mode 1 compares n_2 values.
 */
public final class SortComparator implements Comparator {
   public final int mode;
   public final Object key;
   public final Object isInteger;

   public SortComparator(h_2 function, Scope scope) {
      this.mode = 1;
      this.key = function;
      this.isInteger = scope;
   }

   /**
    * variant is not read. Rows are ordered by "place_type" as plain strings.
    */
   public SortComparator(int variant) {
      this.mode = 0;
      this.key = "place_type";
      this.isInteger = Boolean.FALSE;
   }

   /**
    * Rows are ordered by "step" parsed as integers, so "10" sorts after "9".
    */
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
            // Both rows need a "step" that parses as an int; otherwise NumberFormatException is
            // thrown.
            Integer firstInteger = Integer.parseInt((String)firstHash.get(this.key));
            Integer secondInteger = Integer.parseInt((String)secondHash.get(this.key));
            return firstInteger.compareTo(secondInteger);
         } else {
            String firstString = (String)firstHash.get(this.key);
            String secondString = (String)secondHash.get(this.key);
            // Both rows must hold a non-null "place_type" string.
            return firstString.compareTo(secondString);
         }
      } else {
         n_2 firstValue = (n_2)first;
         n_2 secondValue = (n_2)second;
         h_2 function = (h_2)this.key;
         Scope scope = (Scope)this.isInteger;
         // r_2 values sort last; others use the comparison function if one is set, else c()
         if (firstValue instanceof r_2) {
            if (secondValue instanceof r_2) {
               return 0;
            }
            return 1;
         }
         if (secondValue instanceof r_2) {
            return -1;
         }
         if (function == null) {
            return firstValue.c().compareTo(secondValue.c());
         }
         // The function's numeric result, passed through Numbers.truncate, becomes the comparison
         // result.
         return (int)Numbers.truncate(function.d(scope, Arrays.asList(new n_2[]{firstValue, secondValue})).a().doubleValue());
      }
   }
}
