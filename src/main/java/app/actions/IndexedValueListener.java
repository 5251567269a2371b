package app.actions;

import com.google.android.gms.location.LocationCallback;

/**
 * Pairs a payload with an int index, both fixed at construction.
 */
public final class IndexedValueListener extends LocationCallback {

    public final int index;

    public final Object payload;

    public IndexedValueListener(Object obj, int value) {
        super();
        this.index=value;
        this.payload=obj;
    }
}
