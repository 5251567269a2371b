/*
 * Lists the detail records stored for one observation and lets the user delete one by tapping it.
 * New records are added through DetailAddActivity. onCreate reads the ids from the intent extras
 * and wires up the list and the next button. onResume reloads the details from the database each
 * time the screen is shown and rebuilds the labels through showDetails. Launches of
 * DetailAddActivity all use request code 200, and onActivityResult either finishes on cancel or
 * reopens the add screen on result 56. The returnedFromAdd flag stops an empty list from reopening
 * the add screen again and again.
 */
package ch.drareren.naturalist.ui.addobservation.plus;

import logging.AppLog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import core.app.base.model.ObservationDetail;
import core.app.base.support.DatabaseManager;
import listeners.ClickListenerBase;
import listeners.OneClickListener;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.ObservationDetailDao;
import ch.drareren.naturalist.util.ActionBarListActivity;

import support.common.util.text.CommonUtil;
import reporting.ErrorReporter;

import java.util.List;

public class DetailActivity extends ActionBarListActivity {
	/**
	 * Replaced by a fresh query result on each onResume; the delete handler removes entries in
	 * place so that indexes keep matching the adapter rows.
	 */
	public List<ObservationDetail> details;

	public long observationId;

	public long taxonomicId;

	public long formId;

	private static final String LOG_TAG = "DetailActivity";

	/**
	 * Kept in a field because the dialog callback runs later than the tap; it is checked against
	 * details.size() before it is used.
	 */
	public int currentPosition;

	// Set once the screen comes back, so that DetailAddActivity is not opened again automatically
	public boolean returnedFromAdd = false;
	
	public ErrorReporter logger = ErrorReporter.getInstance();

	public Toolbar toolbar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plus_detail);
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.plus_detail_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			observationId = extras.getLong("OBSERVATION_ID");
			extras.getBoolean("IS_UPDATE", false);
			taxonomicId = extras.getLong("TAXONOMIC_ID");
			// Defaults to 0 when the extra is absent; only the automatic launch in onResume passes
			// it on.
			formId = extras.getLong("FORM_ID", 0);
		}

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				currentPosition = position;

				AlertDialog.Builder builder = new AlertDialog.Builder(DetailActivity.this);
				AlertDialog alertDlg = builder
					.setTitle(R.string.plus_detail_dialog_delete_title)
					.setMessage(R.string.plus_detail_dialog_delete_message)
					.setPositiveButton(android.R.string.yes, new OneClickListener() {
						@Override
						public void onOneClick(DialogInterface dialog, int which) {
							// The list can be reloaded by onResume between the tap and the
							// confirmation, so an index past the end is reported with both sizes
							// instead of being deleted.
							if(details.size()>currentPosition) {
								try {
									DatabaseManager.open(DetailActivity.this, true).observationDetailDao.delete(details.get(currentPosition));
								} catch (IllegalStateException ex) { 
									AppLog.error("FieldApp", "Error DetailActivity onCreate:" + ex.getMessage());
								} finally {
									DatabaseManager.close();
								}
								// Removing by index and redrawing avoids a new query; deleting
								// position 1 of three entries leaves two rows.
								details.remove(currentPosition);
								showDetails();
							} else {
								logger.setKey("detailActivity setOnItemClickListener","details.size() = " + details.size () + ", currentPosition = " + currentPosition);
								CommonUtil.report(logger);
							}
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.create();
				alertDlg.show();
			}
		});

		View nextBtn = findViewById(R.id.plus_detail_button_next);
		nextBtn.setOnClickListener(new ClickListenerBase() {
			@Override
			public void onSingleClick(View v) {
				// Finishes with RESULT_OK whatever the number of details.
				setResult(RESULT_OK);
				finish();
			}
		});

	}
	
	public final void showDetails() {
		// Builds one label per detail: the count, then sex, age, condition and flower maturity,
		// skipping each code that is "U". Each code is looked up as a string resource named by
		// prefix plus the lowercased code, and the raw code is shown when no such resource exists.
		// For count 3, sex "M" and the rest "U", it looks up sex_m and gives "3 " plus that text,
		// or "3 M" if there is none.
		String[] items = new String[details.size()];

		for(int iDetail = 0; iDetail < details.size(); ++iDetail) {
			ObservationDetail evaluatedDetail = details.get(iDetail);

			StringBuffer label = new StringBuffer();
			label.append(evaluatedDetail.count);
			String code = evaluatedDetail.sex;
			if(!code.equals("U")) {
				label.append(' ');
				int sexTextId = getResources().getIdentifier(CommonUtil.newBuilder("sex_").append(code.toLowerCase()).toString(), 
						"string", getApplicationInfo().packageName);
				label.append(sexTextId != 0 ? getString(sexTextId) : code);
			}
			code = evaluatedDetail.age;
			if(!code.equals("U")) {
				label.append(' ');
				int ageTextId = getResources().getIdentifier(CommonUtil.newBuilder("age_").append(code.toLowerCase()).toString(), 
						"string", getApplicationInfo().packageName);
				label.append(ageTextId != 0 ? getString(ageTextId) : code);
			}
			code = evaluatedDetail.condition;
			if(!code.equals("U")) {
				label.append(' ');
				int conditionTextId = getResources().getIdentifier(CommonUtil.newBuilder("condition_").append(code.toLowerCase()).toString(), 
						"string", getApplicationInfo().packageName);
				label.append(conditionTextId != 0 ? getString(conditionTextId) : code);
			}
			code = evaluatedDetail.flowerMaturity;
			if(!code.equals("U")) {
				label.append(' ');
				int maturityTextId = getResources().getIdentifier(CommonUtil.newBuilder("flowermaturity_").append(code.toLowerCase()).toString(), 
						"string", getApplicationInfo().packageName);
				label.append(maturityTextId != 0 ? getString(maturityTextId) : code);
			}

			items[iDetail] = label.toString();
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.listitem_plus_detail, items);
		getListView().setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_plus_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_add: {
				Intent i = new Intent(this, DetailAddActivity.class);
				i.putExtra("OBSERVATION_ID", observationId);
				i.putExtra("TAXONOMIC_ID", taxonomicId);
				startActivityForResult(i, 200);
				return true;
				}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		// Cancelling the add screen also closes this one; the flag is set first so a later resume
		// does not reopen the add screen.
		if((resultCode == RESULT_CANCELED) && (requestCode == 200)) {
			AppLog.info(LOG_TAG , "onActivityResult finish");
			returnedFromAdd = true;
			finish();
		} else
			if((56 == resultCode) && (requestCode == 200)) {
				Intent plusElementIntent = new Intent(this, DetailAddActivity.class);
				plusElementIntent.putExtra("OBSERVATION_ID", observationId);
				plusElementIntent.putExtra("TAXONOMIC_ID", taxonomicId);
				startActivityForResult(plusElementIntent, 200);		
			}

	}

	@Override
	public void onBackPressed() {
		// RESULT_OK is sent only when at least one detail exists; otherwise the caller gets
		// Android's default RESULT_CANCELED.
		if(details.size() > 0)
			setResult(RESULT_OK);

		finish();
	}

	@Override
	public void onRestart() {
		// Runs whenever the activity returns from the stopped state, for example after
		// DetailAddActivity closes, so an empty list no longer starts the add screen
		// automatically.
		returnedFromAdd = true;
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			ObservationDetailDao dao = DatabaseManager.open(this, false).observationDetailDao;
			details = dao.queryBuilder().where(ObservationDetailDao.Properties.Id_observation.eq(observationId)).list();
		} catch (IllegalStateException ex) {
			AppLog.error("FieldApp", "Error DetailActivity onResume:" + ex.getMessage());
		} finally {
			DatabaseManager.close();
		}

		// If nothing to show, open DetailAddActivity directly
		if((details.size() == 0) && !returnedFromAdd) {
			AppLog.info(LOG_TAG, "onResume startActivity");
			Intent i = new Intent(this, DetailAddActivity.class);
			i.putExtra("OBSERVATION_ID", observationId);
			i.putExtra("TAXONOMIC_ID", taxonomicId);
			i.putExtra("FORM_ID", formId);
			startActivityForResult(i, 200);
		}
		
		// Runs even when the add screen was just started, so the list underneath is empty but
		// valid.
		showDetails();
	}
}
