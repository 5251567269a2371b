/*
 * Dismisses the progress dialog held by a WebsiteLoadTask's activity and is meant to be posted
 * with runOnUiThread; the three variant branches are identical, so the variant value does not
 * change what happens.
 */
package app.mapdownload;

/**
 * Runnable responsible to remove loading dialog
 */
public final class DismissDialogRunnable implements Runnable {
    public final WebsiteLoadTask owner;
    public final int variant;

    public DismissDialogRunnable(WebsiteLoadTask owner, int variant) {
        this.variant = variant;
        this.owner = owner;
    }

    @Override
    public void run() {
        WebsiteLoadTask self;
        self = this.owner;
        switch (this.variant) {
            case 0:
            
                // The null and isShowing checks let this run more than once, or before the dialog
                // was ever created, without touching a dialog that is not on screen.
                if (self.activity.progressDialog != null && self.activity.progressDialog.isShowing()) {
                    self.activity.progressDialog.dismiss();
                }
                break;
            case 1:
            
                if (self.activity.progressDialog != null && self.activity.progressDialog.isShowing()) {
                    self.activity.progressDialog.dismiss();
                }
                break;
            default:
            
                if (self.activity.progressDialog != null && self.activity.progressDialog.isShowing()) {
                    self.activity.progressDialog.dismiss();
                }
                break;
        }
        
    }
}
