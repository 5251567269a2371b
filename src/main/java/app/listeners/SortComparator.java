/*
 * Orders projects, taxonomic groups or toggle-group buttons, with the mode chosen at construction
 * selecting which. Mode 0 compares projects by the text of their JSON data. Mode 1 compares groups
 * by display name and needs an Activity as anchor. Any other mode compares MaterialButtons and
 * needs their MaterialButtonToggleGroup as anchor.
 */
package app.listeners;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;

import ch.drareren.naturalist.dao.Project;
import ch.drareren.naturalist.dao.TaxoGroup;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Comparator;

public final class SortComparator implements Comparator {
    private final KeyEvent.Callback anchor;
    private final int mode;

    public SortComparator(KeyEvent.Callback anchor, int mode){
        this.mode = mode;
        this.anchor = anchor;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        switch (mode){
            case (0):
                Project p1 = (Project) o1;
                Project p2 = (Project) o2;

                // Projects are ordered by the whole JSON data string, compared case-sensitively,
                // not by any single field.
                return p1.getJson_data().toString().compareTo(p2.getJson_data().toString());
            case (1):
                TaxoGroup t1 = (TaxoGroup) o1;
                TaxoGroup t2 = (TaxoGroup) o2;

                String s1;
                int identifier;
                Activity mAnchor = (Activity) anchor;
                // The display name comes from a string resource named "taxo_group_" plus the group
                // id; getIdentifier returns 0 when no such resource exists.
                identifier = mAnchor.getResources().getIdentifier("taxo_group_" + (t1).getId(), "string", mAnchor.getApplicationInfo().packageName);

                // Without a matching resource, the group's stored name is used instead.
                if (identifier == 0) {
                    s1 = t1.getName();
                } else {
                    s1 = mAnchor.getString(identifier);
                }

                String s2;
                identifier = mAnchor.getResources().getIdentifier("taxo_group_" + (t2).getId(), "string", mAnchor.getApplicationInfo().packageName);

                if (identifier == 0) {
                    s2 = t2.getName();
                } else {
                    s2 = mAnchor.getString(identifier);
                }

                // Example: with names "birds" and "Amphibians", the case-insensitive compare puts
                // "Amphibians" first.
                return s1.compareToIgnoreCase(s2);

            default:
                MaterialButton btn1 = (MaterialButton) o1;
                MaterialButton btn2 = (MaterialButton) o2;
                // Boolean ordering puts false before true, so unchecked buttons sort before
                // checked ones.
                int compareResult = ((Boolean)btn1.isChecked()).compareTo((Boolean)btn2.isChecked());
                if (compareResult == 0) {
                    // Buttons with equal checked state are ordered unpressed before pressed.
                    compareResult = ((Boolean)btn1.isPressed()).compareTo((Boolean)btn2.isPressed());
                    if (compareResult == 0) {
                        // Remaining ties fall back to each button's position in the group, so
                        // buttons with equal state keep their layout order.
                        ViewGroup group = (MaterialButtonToggleGroup) anchor;
                        compareResult = ((Integer) (group.indexOfChild(btn1)))
                                .compareTo((Integer)(group.indexOfChild(btn2)));
                    }
                }

                return compareResult;
        }
    }
}
