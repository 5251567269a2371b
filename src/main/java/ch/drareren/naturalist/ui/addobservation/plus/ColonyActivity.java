/*
 * Edits the colony details of one observation: number of couples, total nests, nests occupied by
 * the species and a minimum flag, next to the observation's quantity in a number field. onCreate
 * loads the observation and sums the quantities of its detail rows into totalQuantity. It then
 * prefills the colony fields from the JSON of the observation's "colony" module row, when one
 * exists. Saving, deleting, copying the number, focus and layout changes are handled by listeners
 * that each receive this activity. The delete button is shown only when a colony row exists, and a
 * gradient image hints at content below the visible area.
 */
package ch.drareren.naturalist.ui.addobservation.plus;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.listeners.ColonyDeleteListener;
import app.listeners.ActivityFocusListener;
import app.listeners.ColonySaveListener;
import app.listeners.CopyDataClickListener;
import app.listeners.ScrollChangedListener;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Module;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.dao.ObservationDetailDao;
import ch.drareren.naturalist.ui.addobservation.GlobalLayoutScrollListener;
import ch.drareren.naturalist.util.DaoSessionHelper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

import reporting.ErrorReporter;

import logging.AppLog;

public class ColonyActivity extends AppCompatActivity {
	public String estimationCode;
	public Integer atlasCode;
	public long observationId;
	public final ErrorReporter logger = ErrorReporter.getInstance();
	public static final int ZERO_VALUE = 0;
	public int totalQuantity = 0;
	public EditText couplesField;
	public EditText occupiedNestsField;
	public EditText totalNestsField;
	public CheckBox minimumCheckBox;
	public EditText numberEditText;
	public ImageButton numberButton;
	public TextView numberTextView;

	public ScrollView scrollView;
	public ImageView gradientImage; // Gradient that suggests to scroll further down
	public Boolean isHidden = false; // When true, the gradient stays hidden

	/**
	 * Walks the view tree depth first and gives every EditText at any depth its own
	 * ActivityFocusListener. ViewGroups are recursed into and not checked further.
	 */
	public final void attachFocusListeners(ViewGroup p_Layout) {
		for (int i = 0; i < p_Layout.getChildCount(); i++) {
			View child = p_Layout.getChildAt(i);

			// Recurse if necessary
			if (child instanceof ViewGroup) {
				attachFocusListeners((ViewGroup) child);
				continue;
			}

			// Attach listener for text fields
			if (child instanceof EditText) child.setOnFocusChangeListener(new ActivityFocusListener(this, 0));
		}
	}

	// Show or hide the scroll gradient
	public final void updateGradientVisibility() {
		// Get display height and view height
		int displayHeight = scrollView.getHeight();
		int contentHeight = scrollView.getChildAt(0).getHeight(); // Height of the first (and only!) element of the Scroll view
		int bottomPadding = scrollView.getPaddingBottom();
		int topPadding = scrollView.getPaddingTop();
		// Padding is added so the content is compared with the full inner height. For example, a
		// display of 800, a child of 1000 and paddings of 20 each give 1040, so at scroll 0 the
		// test 0 + 800 <= 1040 shows the gradient. Equal heights still count as reaching below.
		contentHeight += bottomPadding + topPadding;
		// The gradient also requires scroll 0, so scrollY adds nothing to the height comparison,
		// and any scroll past the top hides the gradient.
		int scrollY = scrollView.getScrollY();

		// If scroll is at the top AND content reaches below the visible area AND gradient is not hidden, then show gradient
		if (scrollView.getScrollY() == 0 && scrollY + displayHeight <= contentHeight && !isHidden)
			gradientImage.setVisibility(View.VISIBLE);
		else
			// Otherwise, hide gradient
			gradientImage.setVisibility(View.GONE);
	}


	@Override
    public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_plus_colony);

        // Create toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.plus_colony_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Load parameters from intent
		Bundle extras = getIntent().getExtras();
        // Without extras, observationId stays 0. A new Exception is created only so that
        // recordException has something to report about the missing extras.
        if (extras != null) {
			// Observation ID
			observationId = extras.getLong("OBSERVATION_ID");

			// Update mode?
			extras.getBoolean("IS_UPDATE", false);

			// Form ID
			extras.getLong("FORM_ID", 0);
        } else {
			// log missing extras
			AppLog.debug("Examplesoft", "ColonyActivity onCreate extras is null");
			logger.log("ColonyActivity onCreate", "extras is null");
			Exception unexpectedException = new Exception();
			logger.recordException(unexpectedException);
		}

		// EditText elements
        couplesField = (EditText) findViewById(R.id.activity_plus_colony_number_couple);
		totalNestsField = (EditText) findViewById(R.id.activity_plus_colony_total_nest);
		minimumCheckBox = (CheckBox) findViewById(R.id.activity_plus_colony_minimum);
		occupiedNestsField = (EditText) findViewById(R.id.activity_plus_colony_occupied_by_sp);

		numberEditText = (EditText) findViewById(R.id.colony_number_edittext_number);
		numberTextView = (TextView) findViewById(R.id.colony_number_text_number);
		numberButton = (ImageButton) findViewById(R.id.colony_number_button_number);

		// Scroller and gradient image view
		scrollView = (ScrollView) findViewById(R.id.colony_number_scroller);
		gradientImage = (ImageView) findViewById(R.id.imageViewGradient);

		// Get observation from database
		boolean hideDeleteButton = true;
		try {
			DaoSession daoSession = DaoSessionHelper.openSession(this, true);

			ModuleDao module_dao = daoSession.getModuleDao();
			Observation observation = daoSession.getObservationDao()
					.load(observationId);

			ObservationDetailDao observationDetailDao = daoSession.getObservationDetailDao();
			QueryBuilder<ObservationDetail> qb = observationDetailDao.queryBuilder();
			// Reset before summing, so the total holds only this observation's detail quantities.
			totalQuantity = 0;
			qb.where(ObservationDetailDao.Properties.Id_observation.eq(observationId));
			List<ObservationDetail> detailList = qb.list();
			for (ObservationDetail detail : detailList) {
				totalQuantity += detail.getQuantity();
			}

			// Fill Number fields
			Integer quantity = observation.getQuantity();
			// Both number views show the same stored quantity.
			numberEditText.setText(String.valueOf(quantity));
			numberTextView.setText(String.valueOf(quantity));

			atlasCode = observation.getAtlas_code();
			estimationCode = observation.getEstimation_code();

			Module module = new Module();
			QueryBuilder<Module> qb2 = module_dao.queryBuilder();
			qb2.where(
					ModuleDao.Properties.Module_name.eq("colony"),
					ModuleDao.Properties.Id_observation.eq(observationId));
			List<Module> module_list = qb2.list();
			if (!module_list.isEmpty()) {
				// Set before parsing, so the delete button appears even when the stored JSON
				// cannot be read.
				hideDeleteButton = false;
				try {
					String json = module_list.get(0).getJson();

					// Keys are applied one at a time, so an exception on a later key leaves the
					// earlier fields filled. For example, a non-text "nests_is_min" has a null
					// textValue and throws. Only the text "1" checks the minimum box.
					JsonNode node = new ObjectMapper().readTree(json);
					if (node.has("couples"))
						couplesField.setText(node.get("couples").textValue());
					if (node.has("nests"))
						totalNestsField.setText(node.get("nests").textValue());
					if (node.has("occupied_nests"))
						occupiedNestsField.setText(node.get("occupied_nests").textValue());
					if (node.has("nests_is_min") && node.get("nests_is_min").textValue().equals("1"))
						minimumCheckBox.setChecked(true);
				} catch (Exception e) {
					AppLog.debug("Examplesoft", "Error ColonyActivity onCreate observationId(" + observationId + "):" + e.getMessage());
					logger.recordException(e);
				}
			}
		}
		catch(Exception e) {
			AppLog.debug("Examplesoft", "Error ColonyActivity onCreate observationId(" + observationId + "):" + e.getMessage());
			logger.recordException(e);
		} finally {
			// Releases the session opened above whether or not loading failed.
			DaoSessionHelper.release();
        }
		if (hideDeleteButton) {
			findViewById(R.id.plus_colony_button_delete).setVisibility(View.GONE);
		} else {
			// Set delete button listener
			findViewById(R.id.plus_colony_button_delete).setOnClickListener(new ColonyDeleteListener(this));
		}

		// Scroll listener
		scrollView.getViewTreeObserver().addOnScrollChangedListener(new ScrollChangedListener(this, 1));

		// The scroll view's single child is the form root, so every text field in the form gets a
		// focus listener.
		ViewGroup rootLayout = (ViewGroup) scrollView.getChildAt(0);
		attachFocusListeners(rootLayout);

		// Add global layout listener on the root view
		final View activityRootView = getWindow().getDecorView().getRootView();
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutScrollListener(this, 1));

		// Set listener for number button
		findViewById(R.id.colony_number_button_number).setOnClickListener(new CopyDataClickListener(this, 0));

		// Set next button listener
		findViewById(R.id.plus_colony_button_next).setOnClickListener(new ColonySaveListener(this));

        // Focus starts on the couples field once all listeners are attached.
        couplesField.requestFocus();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			// Up finishes the activity, and the event is still passed to the superclass.
			case android.R.id.home:
                finish();
        }

		return super.onOptionsItemSelected(menuItem);
	}
}
