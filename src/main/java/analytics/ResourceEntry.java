/*
 * Groups a DaoSessionHelper config, a list of entries, a ResultWrapper and a tag, all set once in
 * the constructor. The static block wraps the empty backend list of an EvaluationContext built
 * with 0 in an unmodifiable view.
 */
package analytics;

import java.util.Collections;
import java.util.List;

public final class ResourceEntry {

    public static final int DEFAULT_FLAGS = 0;

    public final DaoSessionHelper config;

    public final List entries;

    public final ResultWrapper meta;

    public final String tag;

    static {
        Collections.unmodifiableList((List) new EvaluationContext(0).backend);
    }

    public ResourceEntry(DaoSessionHelper daoSessionHelper, List list, ResultWrapper resultWrapper, String str) {
        this.config = daoSessionHelper;
        this.entries = list;
        this.meta = resultWrapper;
        this.tag = str;
    }
}
