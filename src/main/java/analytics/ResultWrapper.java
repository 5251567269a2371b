/*
 * Holds a single ResultPayload, fixed at construction.
 */
package analytics;

public final class ResultWrapper {

    public final ResultPayload payload;

    public ResultWrapper(ResultPayload resultPayload) {
        this.payload = resultPayload;
    }
}
