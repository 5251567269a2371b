/*
 * Lets a holder report whether it is enabled and be told to refresh or to reset.
 */
package app.adapters;

public interface OnAdapterActionListener
{
    boolean isEnabled();

    void onRefresh();

    void onReset();
}
