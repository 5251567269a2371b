/*
 * Pairs a label with a list of items, both fixed at construction; the list is kept as given, so
 * changes made through the caller's reference show here.
 */
package analytics;

import com.google.android.gms.internal.measurement.k3_2;

import java.util.Collections;
import java.util.List;

public final class NamedList {

    public static final int DEFAULT_CODE = 0;

    public final String label;

    public final List items;

    static {
        Collections.unmodifiableList((List) new k3_2(8).p);
    }

    public NamedList(String str, List list) {
        this.label = str;
        this.items = list;
    }
}
