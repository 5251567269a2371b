/*
 * Sets a loading message on the empty-list TextView of the HomeFragment held in a HomeListTask's
 * target. Kind 0 shows the location-loading text, and any other kind shows the general loading
 * text.
 */
package app.actions;

import ch.drareren.naturalist.R;

public final class LoadingTextUpdater implements Runnable {
  public final int kind;
  public final HomeListTask owner;

  public LoadingTextUpdater(HomeListTask owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public final void run() {
    int kind = this.kind;
    HomeListTask owner = this.owner;
    switch (kind) {
        case 0:
          ((HomeFragment) owner.target).emptyTextView.setText(R.string.home_dialog_location_loading);
          ((HomeFragment) owner.target).emptyTextView.invalidate();
          return;
    default: 
          ((HomeFragment) owner.target).emptyTextView.setText(R.string.home_textview_loading);
          ((HomeFragment) owner.target).emptyTextView.invalidate();
          return;
      }
  }
}
