/*
 * One selectable choice with a stored value and a shown text, ordered ascending by index.
 */
package ch.drareren.naturalist.util;

public final class SelectOption implements Comparable {
   public String value;
   public String text;
   public Integer index;

   public int compareTo(Object f) {
      return this.index - ((SelectOption)f).index;
   }
}
