/*
 * Shows a counter for one observation and labels it with the species name and date. The
 * "OBSERVATION_ID" and "QUANTITY" extras choose the observation and the starting count, which is 0
 * if absent. Seven buttons share CounterActivityClickListener, told apart by an index from 0 to 6.
 * The observation's taxonomic group selects a per-group language preference, and that language id
 * selects the species name shown. A failure anywhere in this lookup is logged and reported and
 * leaves the labels unset, and the session is released in every case.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.dao.Specie;
import ch.drareren.naturalist.dao.SpecieDao;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.DaoSessionHelper;

import logging.AppLog;

import reporting.ErrorReporter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Lets the user count the observed individuals with plus and minus
 * buttons (by 1, 10 and 100).
 */

public class CounterActivity extends AppCompatActivity {

    public Bundle extras;
    public TextView specieText;
    public TextView dateText;
    public TextView counterText;
    /**
     * Stays 0 when the intent has no extras.
     */
    public long observationId = 0;
	public SharedPreferences preferences;
	/**
	 * Both are filled in by onCreate from the loaded observation and stay 0 if the lookup fails
	 * before reaching them.
	 */
	public long taxoGroupId;
	public int languageId;
	public final ErrorReporter logger = ErrorReporter.getInstance();

    @Override
	public final void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_counter);
        Integer quantity = 0;
		
		extras = getIntent().getExtras();
		if(extras != null){
			observationId = extras.getLong("OBSERVATION_ID");
            quantity = extras.getInt("QUANTITY", 0);
		}
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

        specieText = (TextView) findViewById(R.id.plus_sum_specie);
        dateText = (TextView) findViewById(R.id.plus_sum_text_date);
        counterText = (TextView) findViewById(R.id.counter_text_number);
        counterText.setText(quantity.toString());

		// Index order: plus and minus by 1 (0, 1), by 10 (2, 3), by 100 (4, 5), then 6 for the end
		// button.
		findViewById(R.id.number_button_plus).setOnClickListener(new CounterActivityClickListener(this, 0));
        findViewById(R.id.number_button_minus).setOnClickListener(new CounterActivityClickListener(this, 1));
        findViewById(R.id.number_button_plus_10).setOnClickListener(new CounterActivityClickListener(this, 2));
        findViewById(R.id.number_button_minus_10).setOnClickListener(new CounterActivityClickListener(this, 3));
        findViewById(R.id.number_button_plus_100).setOnClickListener(new CounterActivityClickListener(this, 4));
        findViewById(R.id.number_button_minus_100).setOnClickListener(new CounterActivityClickListener(this, 5));
		findViewById(R.id.counter_end).setOnClickListener(new CounterActivityClickListener(this, 6));

        // to display the species name and the date of the observation
        try {
            // to find the observation from the observationId
            DaoSession session = DaoSessionHelper.openSession(this, false);
            ObservationDao observationDao = session.getObservationDao();
            Observation observation = observationDao.load(observationId);
            // Walks from observation to species to family to taxonomic group; a null at any step
            // throws and jumps to the catch, so neither label is set.
            taxoGroupId = observation.getSpecie().getFamily().getTaxoGroup().getId();

            // species name in the language chosen for the taxonomic group
            String defaultLang = ObservationUtils.getLanguageId(Locale.getDefault().getLanguage());
            String prefKey = "preference_key_species_lang_" + String.valueOf(taxoGroupId);
            languageId = Integer.parseInt(preferences.getString(prefKey, defaultLang));
            SpecieDao specieDao = session.getSpecieDao();
            Long idSpecie = observation.getId_specie();
            Specie specie = specieDao.load(idSpecie);
            specieText.setText(specie.getName(languageId));

            // to get the captured_at time
            long captured_at = observation.getObservated_at();
            boolean noTime = observation.getNo_time();

            DateFormat dateFormatFull = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
            DateFormat dateFormatDate = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
            DateFormat dateFormatTime = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
            Date date = new Date(captured_at);
            // to display the date in the desired format
            dateText.setText(noTime ? DateFormat.getDateInstance(DateFormat.LONG).format(date)
                    : DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(date));
        }
        catch(Exception e){
            AppLog.d("Drareren", "Error CounterActivity observationId(" + observationId + ") onCreate:" + e.getMessage());
            logger.recordException(e);
        }
        finally{
            DaoSessionHelper.release();
        }
	}
}
