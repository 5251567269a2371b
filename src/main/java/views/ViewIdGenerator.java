/*
 * Hands out view ids from a static list that grows on demand. When lastIndex reaches the end of
 * the list, View.generateViewId adds a fresh id; otherwise the id already stored at lastIndex is
 * returned again. generateId and generateViewId forward to nextId.
 */
package views;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Ids for the views that screens build in code. The ids handed out are kept in order, so a screen
 * that sets lastIndex back to 0 before it builds its fields again gives each field the same id as
 * the first time.
 */
public final class ViewIdGenerator {
    public static List<Integer> generatedIds;
    public static int lastIndex;

    public static int nextId(Context context) {
        if (generatedIds == null) {
            generatedIds = new ArrayList<>();
        }
        // For example, after ids [a, b] have been handed out and lastIndex is set back to 0, three
        // calls return a, then b, then a new id c that is added to the list.
        if (lastIndex == generatedIds.size()) {
            generatedIds.add(View.generateViewId());
        }
        return generatedIds.get(lastIndex++);
    }

    public static int generateId(Context context) { return nextId(context); }
    public static int generateViewId(Context context) { return nextId(context); }
}
