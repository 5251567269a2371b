/*
 * Binds the rows of saved observations for a SpecieIsPreviousFragmentActivity, colouring names by
 * rarity and showing one category icon. On each bind it gives the row and its delete, add and
 * subtract buttons fresh click and focus listeners that carry the row position and an action code.
 * Those listeners call back into the static methods here: showRemoveConfirmation opens a dialog
 * whose OK button deletes the observation, and changeCount changes its quantity in the database,
 * after which the caller refreshes the activity.
 */
package app.adapters;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.ui.addobservation.SpecieIsPreviousFragmentActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;

import app.actions.ClickHandler;

import de.greenrobot.dao.AbstractDao;

import reporting.ErrorReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class SavedSpeciesIsPreviousAdapter extends SimpleAdapter {
	/**
	 * Supplies the context for dialogs and the database, and the onRefresh that listeners call
	 * after a change.
	 */
	public final SpecieIsPreviousFragmentActivity activity;
    public final List items;
    public final String idKey;
    /**
     * Passed unchanged to FormNavigator when a row is opened.
     */
    public final Bundle extras;
    public final ErrorReporter errorReporter = ErrorReporter.getInstance();

	@SuppressWarnings("unchecked")
	public SavedSpeciesIsPreviousAdapter(SpecieIsPreviousFragmentActivity activity, ArrayList items, String from[], int to[],
										 Bundle extras) {
		super(activity, items, R.layout.listitem_species_existing_is_previous, from, to);
		this.activity = activity;
		this.items = items;
		idKey = "ID";
		this.extras = extras;
	}

	@Override
	public long getItemId(int position) {
		HashMap itemMap = (HashMap) items.get(position);
		// Same parsing as the home list: a number or a numeric string under "ID" is read as a
		// long; a missing id throws NumberFormatException.
		return Long.parseLong(String.valueOf(itemMap.get(idKey)));
	}

	@SuppressWarnings("rawtypes")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		HashMap item = (HashMap) getItem(position);
		view.setTag(item.get(idKey));

		TextView textView = view.findViewById(R.id.listitem_specie_name);
        // If the row layout has no name view, colouring is skipped.
        if(textView != null) {
            if (((HashMap) items.get(position)).get("RARITY") != null) {
                String rarity = ((HashMap) items.get(position)).get("RARITY").toString();

                if (rarity.equals("never"))
                    textView.setTextColor(ContextCompat.getColor(activity, R.color.rarity_never));
                else if (rarity.equals("veryrare"))
                    textView.setTextColor(ContextCompat.getColor(activity, R.color.rarity_veryrare));
                else if (rarity.equals("rare"))
                    textView.setTextColor(ContextCompat.getColor(activity, R.color.rarity_rare));
                else if (rarity.equals("escaped"))
                    textView.setTextColor(ContextCompat.getColor(activity, R.color.rarity_escaped));
                else
                    textView.setTextColor(ContextCompat.getColor(activity, R.color.default_title_indicator_text_color));
            } else
                textView.setTextColor(ContextCompat.getColor(activity, R.color.default_title_indicator_text_color));
        }

        // Uses the same category icon ids as the home rows; at most one of A, B or H is visible,
        // and none is visible without CATEGORY.
        if(((HashMap) items.get(position)).get("CATEGORY") != null) {
            String category = ((HashMap) items.get(position)).get("CATEGORY").toString();
            if(category.equals("A")){
                view.findViewById(R.id.home_imageview_category_a).setVisibility(View.VISIBLE);
            }else {
                view.findViewById(R.id.home_imageview_category_a).setVisibility(View.GONE);
            }
            if(category.equals("B")){
                view.findViewById(R.id.home_imageview_category_b).setVisibility(View.VISIBLE);
            }else {
                view.findViewById(R.id.home_imageview_category_b).setVisibility(View.GONE);
            }
            if(category.equals("H")){
                view.findViewById(R.id.home_imageview_category_h).setVisibility(View.VISIBLE);
            }else {
                view.findViewById(R.id.home_imageview_category_h).setVisibility(View.GONE);
            }
        } else {
            view.findViewById(R.id.home_imageview_category_a).setVisibility(View.GONE);
            view.findViewById(R.id.home_imageview_category_b).setVisibility(View.GONE);
            view.findViewById(R.id.home_imageview_category_h).setVisibility(View.GONE);
        }

		// Click codes are 0 open, 1 delete, 2 add, 3 subtract; the focus codes below are 0 delete,
		// 1 add, 2 subtract.
		view.setOnClickListener(new SpeciesItemClickListener(this, position, 0));

		ImageButton button = view.findViewById(R.id.list_item_species_is_previous_delete);
		// Each button is optional; a layout without it simply gets no listener.
		if (button != null) {
			button.setOnClickListener(new SpeciesItemClickListener(this, position, 1));
			button.setOnFocusChangeListener(new ItemFocusChangeListener(this, position, 0));
		}

		button = view.findViewById(R.id.list_item_species_is_previous_count_add);
		if (button != null) {
			button.setOnClickListener(new SpeciesItemClickListener(this, position, 2));
			button.setOnFocusChangeListener(new ItemFocusChangeListener(this, position, 1));
		}

		button = view.findViewById(R.id.list_item_species_is_previous_count_substract);
		if (button != null) {
			button.setOnClickListener(new SpeciesItemClickListener(this, position, 3));
			button.setOnFocusChangeListener(new ItemFocusChangeListener(this, position, 2));
		}

		return view;
	}


    /**
     * OK runs DeleteObservationListener with kind 0 for this position; Cancel is given to
     * ClickHandler with code 16.
     */
    public static void showRemoveConfirmation(SavedSpeciesIsPreviousAdapter adapter, int position) {
        new AlertDialog.Builder(adapter.activity)
                .setTitle(R.string.home_confirmation)
                .setMessage(R.string.home_dialog_removeobservation_title)
                .setPositiveButton(android.R.string.ok, new DeleteObservationListener(adapter, position, 0))
                .setNegativeButton(android.R.string.cancel, new ClickHandler(adapter, 16))
                .create()
                .show();
    }

    /**
     * Adds increment to the stored quantity and never leaves it below zero. Quantity 0 with
     * NO_VALUE plus 1 gives 1 and EXACT_VALUE; 1 minus 1 gives 0 and NO_VALUE; 0 minus 1 gives -1,
     * which is reset to 0 with NO_VALUE. A positive result keeps any estimation code other than
     * NO_VALUE. Exceptions are reported and not rethrown, and the session is always released.
     */
    public static void changeCount(SavedSpeciesIsPreviousAdapter adapter, long id, Integer increment) {
		try {
			DaoSessionHelper.openSession(adapter.activity, true);
			AbstractDao<Observation, Long> dao = DaoSessionHelper.daoSession.getObservationDao();
			Observation observation = dao.load(id);
            Integer newQuantity = observation.getQuantity() + increment;
            observation.setQuantity(newQuantity);
			if (newQuantity > 0) {
                if (observation.getEstimation_code().equals("NO_VALUE"))
                    observation.setEstimation_code("EXACT_VALUE");
			} else {
                observation.setQuantity(0);
                observation.setEstimation_code("NO_VALUE");
			}
			dao.update(observation);
		} catch (Exception e) {
			adapter.errorReporter.report(e);
		} finally {
			DaoSessionHelper.release();
		}
	}
}
