/*
 * Builds the form menu and then acts as the click listener of its items. populate must run after
 * the menu holding action_form_full_screen has been inflated, because it looks that item up and
 * keeps its first icon for later. A click on any other item that has this listener calls
 * FormNavigator.runOnUi with 0 for this observation. The full-screen item flips the two-panel
 * activity's immersiveMode and the window's system UI flags.
 */
package menus;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import app.actions.ActionClickListener;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.addobservation.TwoPanelsActivity;
import ch.drareren.naturalist.ui.addobservation.ViewTouchListener;
import ch.drareren.naturalist.util.FormNavigator;

/**
 * Fills the form menu of the entry screens once they have inflated activity_using_form: a pause
 * button (ActionClickListener 8 asks, then leaves the form to be resumed from Home; ViewTouchListener
 * 2 shows the press and drops a second release within 300 ms), the end of the form (the stop
 * confirmation, left out while an observation already saved is updated) and, on the two-panel
 * screen only, the full-screen switch.
 */
public final class FormMenuBuilder implements MenuItem.OnMenuItemClickListener {
    public final long formId;
    public final Activity activity;
    public final long observationId;
    public final boolean isUpdate;
    public final Boolean simultaneous;
    public long lastClickTime;
    /**
     * The icon the full-screen item had when the menu was built. It is put back whenever immersive
     * mode is turned off.
     */
    public Drawable fullScreenIcon;

    public FormMenuBuilder(long formId, Activity activity, long observationId, boolean isUpdate, Boolean simultaneous) {
        this.formId = formId;
        this.activity = activity;
        this.observationId = observationId;
        this.isUpdate = isUpdate;
        this.simultaneous = simultaneous;
    }

    public void populate(Menu menu) {
        ImageView pause = new ImageView(activity);
        pause.setImageResource(R.drawable.ic_pause);
        // Both listeners get this builder and an int selector. A single press reaches the touch
        // listener and the click listener separately.
        pause.setOnTouchListener(new ViewTouchListener(this, 2));
        pause.setOnClickListener(new ActionClickListener(this, 8));
        // With an empty title and an action view, the item shows only the pause icon and always
        // sits in the action bar.
        menu.add("").setActionView(pause).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Only the end item and the full-screen item get this listener, so onMenuItemClick only
        // ever sees those two.
        if (!isUpdate) {
            menu.add(R.string.end_form_title).setOnMenuItemClickListener(this);
        }
        // If the inflated menu has no item with this id, findItem returns null and the next line
        // throws. This is why populate must come after inflation.
        MenuItem fullScreen = menu.findItem(R.id.action_form_full_screen);
        fullScreenIcon = fullScreen.getIcon();
        // The item is hidden on other activities but still gets the listener. The cast in
        // onMenuItemClick relies on the item only being visible, and so only clickable, on
        // TwoPanelsActivity.
        fullScreen.setVisible(activity instanceof TwoPanelsActivity).setOnMenuItemClickListener(this);
    }

    /**
     * These four aliases just call populate. Calling populate twice adds the pause item and the
     * end item a second time.
     */
    public void build(Menu menu) { populate(menu); }
    public void buildMenu(Menu menu) { populate(menu); }
    public void addToMenu(Menu menu) { populate(menu); }
    public void addItems(Menu menu) { populate(menu); }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Any item other than full screen is the end item. runOnUi receives the simultaneous flag
        // as it was given, which may be null, and an empty string.
        if (item.getItemId() != R.id.action_form_full_screen) {
            FormNavigator.runOnUi(0, observationId, activity, simultaneous, "");
            return true;
        }
        TwoPanelsActivity twoPanels = (TwoPanelsActivity) activity;
        twoPanels.immersiveMode = !twoPanels.immersiveMode;
        // The icon follows the new state: turning immersive mode on shows the fullscreen-off icon,
        // and turning it off brings back the saved icon.
        if (twoPanels.immersiveMode) {
            item.setIcon(R.drawable.ic_button_fullscreen_off);
        } else {
            item.setIcon(fullScreenIcon);
        }
        // 5894 is immersive sticky full screen, as the screen sets it again after its popups.
        twoPanels.getWindow().getDecorView().setSystemUiVisibility(twoPanels.immersiveMode ? 5894 : 0);
        return true;
    }
}
