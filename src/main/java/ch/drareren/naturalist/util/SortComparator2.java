/*
 * Compares several unrelated kinds of element, casting both arguments according to the type set at
 * construction, so objects of any other kind fail with ClassCastException. Type 0 sorts
 * observations, 1 taxonomic groups by sequence, 3 activity transitions, 5 views by position, and
 * 2, 4 or any other value constructors.
 */
package ch.drareren.naturalist.util;

import android.view.View;

import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.TaxoGroup;

import com.google.android.gms.location.ActivityTransition;

import java.lang.reflect.Constructor;
import java.util.Comparator;
import java.util.Objects;

/** Comparator whose ordering depends on the given type. */
public
final class SortComparator2 implements Comparator {

    public final int type;

    public SortComparator2(int type) {
        this.type = type;
    }

    @Override
    public int compare(Object item1, Object item2) {
        switch (type) {
            case 0: {
                // Comparing item2's date against item1's reverses the natural order, so later
                // observated_at values come first.
                Observation o2 = (Observation) item1;
                Observation o = (Observation) item2;
                return o.getObservated_at().compareTo(o2.getObservated_at());
            }
            case 1: {
                TaxoGroup tg1 = (TaxoGroup) item1;
                TaxoGroup tg2 = (TaxoGroup) item2;
                // Subtraction gives ascending sequence order: sequences 2 and 5 give -3, which
                // places the first group ahead.
                return tg1.getSequence() - tg2.getSequence();
            }
            case 3: {
                ActivityTransition a = (ActivityTransition) item1;
                ActivityTransition b = (ActivityTransition) item2;
                Objects.requireNonNull(a);
                Objects.requireNonNull(b);
                // Orders by activity type ascending, then by transition type ascending; equal on
                // both gives 0.
                int i = a.getActivityType();
                int j = b.getActivityType();
                if (i != j) {
                    return i < j ? -1 : 1;
                }
                int a2 = a.getTransitionType();
                int b2 = b.getTransitionType();
                if (a2 == b2) {
                    return 0;
                } else {
                    return a2 < b2 ? -1 : 1;
                }
            }
            case 5: {
                final View v1 = (View) item1;
                final View v2 = (View) item2;
                // Ascending by top coordinate, so views higher on screen come first.
                return v1.getTop() - v2.getTop();
            }
            // Type 2 has no case of its own and also lands here.
            case 4:
            default: {
                // Constructors with more parameters come first
                return Integer.compare(((Constructor) item2).getParameterTypes().length, ((Constructor) item1).getParameterTypes().length);
            }
        }
    }
}
