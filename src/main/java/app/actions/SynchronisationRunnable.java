/*
 * Holds the task only to reach its homeActivity; because of the isShowing check, running it when
 * the dialog is already closed does nothing.
 */
package app.actions;

/**
 * Runs on the UI thread after a synchronisation: kind 0 dismisses its progress dialog.
 */
public final class SynchronisationRunnable implements Runnable {
    public final SynchronisationTask task;
    public final int kind;

    public SynchronisationRunnable(SynchronisationTask task, int kind) {
        this.task = task;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 0 && task.homeActivity.progressDialog.isShowing()) {
            task.homeActivity.progressDialog.dismiss();
        }
    }
}
