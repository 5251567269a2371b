/*
 * Holder created in TileDownloadTask.onPreExecute so that the dialog handlers can reach that
 * running task.
 */
package app.webview;

/**
 * The cancel of the map download dialog, for its Cancel button (ClickHandler 18) and for Back
 * (ProgressCancelListener 0): state is the download it stops.
 */
public final class WebPageListener {
    public final TileDownloadTask state;

    public WebPageListener(TileDownloadTask state) {
        this.state = state;
    }
}
