/*
 * Lists observations for a SpeciesWithNumberActivity, where each row map carries ID, RARITY,
 * CATEGORY and a COUNT_DETAIL list. Each row also gets one plus, count and minus column, built in
 * code, for every name in speciesNames. getView colours the name by rarity, shows category badges,
 * switches between detail and delete controls for ids in openObservationIds and the count layout
 * for the rest, then binds listeners to the current position. adjustQuantity writes a count step
 * to the database inside a DaoSessionHelper session and mirrors it into the row maps through
 * addOrUpdateDetail. saveOpenObservationIds stores the open ids as a comma-joined preference, and
 * confirmRemove asks before handing a row to DeleteObservationListener.
 */
package app.adapters;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.dao.ObservationDetailDao;
import ch.drareren.naturalist.ui.addobservation.SpeciesWithNumberActivity;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.DaoSessionHelper;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.QueryBuilder;

import app.actions.ClickHandler;
import app.listeners.SelectionClickListener;
import app.listeners.StepCardListener;
import reporting.ErrorReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class SpeciesWithNumberAdapter extends SimpleAdapter
{

    /**
     * speciesList is shared with SimpleAdapter, so changes made in its maps by addOrUpdateDetail
     * show on the next getView.
     */
    public SpeciesWithNumberAdapter(SpeciesWithNumberActivity activity, ArrayList speciesList, String[] from, int[] to, ArrayList speciesNames, ArrayList openObservationIds)
    {
        super(activity, speciesList, ch.drareren.naturalist.R.layout.listitem_species_with_number_existing, from, to);
        this.activity = activity;
        species = speciesList;
        // The same key is read for the row tag and getItemId, and again literally when the open
        // state is checked.
        idKey = "ID";
        this.speciesNames = speciesNames;
        this.openObservationIds = openObservationIds;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view = super.getView(position, convertView, parent);
        // The tag holds the observation id from the row map.
        view.setTag(((HashMap)getItem(position)).get(idKey));
        // The count columns are added only to a newly inflated view; a recycled view already has
        // them, and adding again would duplicate them. This assumes speciesNames stays the same
        // while views are reused.
        if(convertView == null){
            LinearLayout speciesMainLayout = (LinearLayout) view.findViewById(R.id.list_item_species_layout);
        final AppCompatActivity currentActivity = activity;
        for(final String speciesName:(List<String>) speciesNames){

            LinearLayout layout= new LinearLayout(currentActivity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
            // density turns dp into pixels: at density 2.0 the 60 dp column is 120 px wide.
            float scale = currentActivity.getResources().getDisplayMetrics().density;
            layout.setLayoutParams(new LinearLayout.LayoutParams((int) (60*scale), ViewGroup.LayoutParams.WRAP_CONTENT));

            ImageButton plusImage=new ImageButton(currentActivity);
            plusImage.setImageResource(R.drawable.ic_action_plus);
            // Colour 0 is fully transparent, so only the icon shows.
            plusImage.setBackgroundColor(0);
            plusImage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            plusImage.setFocusableInTouchMode(true);
            plusImage.setFocusable(true);
            plusImage.setScaleType(ImageView.ScaleType.CENTER);

            layout.addView(plusImage);


           TextView speciesQuantityView=new TextView(currentActivity);
           // This tag is how the count text view is found later in this call and on reuse, so
           // names must be unique within a row.
           speciesQuantityView.setTag("listitem_specie_quantity_"+speciesName);
            speciesQuantityView.setTypeface(Typeface.DEFAULT_BOLD);

            LinearLayout.LayoutParams layoutParams= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.leftMargin=(int)(5*scale);
            layoutParams.rightMargin=(int)(5*scale);
            speciesQuantityView.setLayoutParams(layoutParams);
            speciesQuantityView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
            speciesQuantityView.setTextColor(Color.WHITE);
            speciesQuantityView.setGravity(Gravity.CENTER);
            // Starts at "0"; the real counts are written further down on every call.
            speciesQuantityView.setText("0");
            speciesQuantityView.setMinWidth((int)(40*scale));
            layout.addView(speciesQuantityView);



            // Children are added as plus (0), count (1) and minus (2), and the listener binding
            // below relies on those indexes.
            ImageButton minusImageButton= new ImageButton(currentActivity);
            minusImageButton.setImageResource(R.drawable.ic_action_minus);
            minusImageButton.setBackgroundColor(0);
            minusImageButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            minusImageButton.setFocusableInTouchMode(true);
            minusImageButton.setFocusable(true);
            minusImageButton.setScaleType(ImageView.ScaleType.CENTER);

            layout.addView(minusImageButton);

            speciesMainLayout.addView(layout);
        }
        }

        LinearLayout btDetailLayout = (LinearLayout) view.findViewById(R.id.list_item_bt);
        LinearLayout nbLayout= (LinearLayout) view.findViewById(R.id.nbre_per_species);
        LinearLayout deleteLayout= (LinearLayout) view.findViewById(R.id.list_item_species_with_number_delete_container);

        // List.contains uses equals, so openObservationIds must hold Long values; an Integer 5
        // would not match Long 5.
        Long obsId = Long.parseLong(((HashMap)species.get(position)).get("ID").toString());
        // Both branches set all three containers, so a recycled row never keeps the previous row's
        // state.
        if(openObservationIds.contains(obsId))
        {
            btDetailLayout.setVisibility( LinearLayout.VISIBLE);
            deleteLayout.setVisibility(LinearLayout.VISIBLE);
            nbLayout.setVisibility(LinearLayout.GONE);

        }
        else
        {
            nbLayout.setVisibility(LinearLayout.VISIBLE);
            btDetailLayout.setVisibility(LinearLayout.GONE);
            deleteLayout.setVisibility(LinearLayout.GONE);
        }

    	TextView specieName = (TextView)view.findViewById(R.id.listitem_specie_name);
		if(specieName != null)
		{
			// A missing or unrecognised rarity falls back to the default title colour, which also
			// resets recycled rows.
			if(((HashMap)species.get(position)).get("RARITY") != null ) {
				String rarity_s = ((HashMap) species.get(position)).get("RARITY").toString();
				if (rarity_s.equals("never"))
					specieName.setTextColor(ContextCompat.getColor(activity, R.color.rarity_never));
				else if (rarity_s.equals("veryrare"))
					specieName.setTextColor(ContextCompat.getColor(activity, R.color.rarity_veryrare));
				else if (rarity_s.equals("rare"))
					specieName.setTextColor(ContextCompat.getColor(activity, R.color.rarity_rare));
				else if (rarity_s.equals("escaped"))
					specieName.setTextColor(ContextCompat.getColor(activity , R.color.rarity_escaped));
				else
					specieName.setTextColor(ContextCompat.getColor(activity, R.color.default_title_indicator_text_color));
			}
			else
				specieName.setTextColor(ContextCompat.getColor(activity, R.color.default_title_indicator_text_color));
		}
    	
    	// Show category a/b/h
		if(((HashMap)species.get(position)).get("CATEGORY")!= null) {
            // Each badge is switched on its own, so A, B or H shows just its badge and any other
            // value hides all three.
            String category_s = ((HashMap) species.get(position)).get("CATEGORY").toString();
            if (category_s.equals("A"))
                view.findViewById(R.id.home_imageview_category_a).setVisibility(View.VISIBLE);
            else
                view.findViewById(R.id.home_imageview_category_a).setVisibility(View.GONE);

            if (category_s.equals("B"))
                view.findViewById(R.id.home_imageview_category_b).setVisibility(View.VISIBLE);
            else
                view.findViewById(R.id.home_imageview_category_b).setVisibility(View.GONE);
            if (category_s.equals("H"))
                view.findViewById(R.id.home_imageview_category_h).setVisibility(View.VISIBLE);
            else
                view.findViewById(R.id.home_imageview_category_h).setVisibility(View.GONE);
        }
        ImageButton deleteBT;
        LinearLayout detailLayout = (LinearLayout) view.findViewById(R.id.list_item_detail);
        // These listeners are made again on every call, so a recycled row reports the position it
        // shows now. The detail area gets action code 1, and the delete button also gets a focus
        // listener with code 3.
        detailLayout.setOnClickListener(new ListItemClickListener(this, position, 1));
        LinearLayout countLayout = (LinearLayout) view.findViewById(R.id.toggle_listitem_number_edit);
        countLayout.setOnClickListener(new SelectionClickListener(position,1,this, view));
        deleteBT = (ImageButton) view.findViewById(R.id.list_item_species_with_number_delete);
        // The delete button may be missing from the layout, so its listeners are bound only when
        // it is found.
        if(deleteBT != null) {
            deleteBT.setOnClickListener(new StepCardListener(this,position,1));
            deleteBT.setOnFocusChangeListener(new ItemFocusChangeListener(this, position, 3));
        }

        // COUNT_DETAIL must be a non-null list. Names are compared with the lowercased contact, so
        // speciesNames must be lowercase.
        List<ObservationDetail> detailList = (List<ObservationDetail>) ((HashMap)species.get(position)).get("COUNT_DETAIL");
        // Records whether the current name found a detail; it is cleared after each name.
        boolean matched = false;
        for(String nameSpecies : (List<String>) speciesNames){
            for(ObservationDetail detail : detailList)
            {
             String detailSpecies = detail.getContact();
             // A detail with contact "ABC" matches the name "abc" and fills that column's count.
             if(nameSpecies.equals(detailSpecies.toLowerCase())){
                 TextView quantitySpeciesAdvanced=(TextView) view.findViewWithTag("listitem_specie_quantity_"+detailSpecies.toLowerCase());
                 quantitySpeciesAdvanced.setText(detail.getQuantity().toString());
                 matched = true;
                 break;
             }
            }
            // With no matching detail the count is reset to "0", so a recycled row does not keep
            // another observation's number.
            if(!matched)
            {
                TextView quantitySpeciesAdvanced=(TextView) view.findViewWithTag("listitem_specie_quantity_"+nameSpecies);
                quantitySpeciesAdvanced.setText("0");
            }
            // The plus and minus buttons are bound on every call, so a recycled row acts on the
            // observation it now shows. Action 0 is passed for the plus button and 1 for the minus
            // button.
            LinearLayout quantityLayout = (LinearLayout) view.findViewWithTag("listitem_specie_quantity_"+nameSpecies).getParent();
            quantityLayout.getChildAt(0).setOnClickListener(new QuantityClickListener(this, position, nameSpecies, 0));
            quantityLayout.getChildAt(0).setOnFocusChangeListener(new QuantityFocusListener(this, position, nameSpecies, 0));
            quantityLayout.getChildAt(2).setOnClickListener(new QuantityClickListener(this, position, nameSpecies, 1));
            quantityLayout.getChildAt(2).setOnFocusChangeListener(new QuantityFocusListener(this, position, nameSpecies, 1));
            matched = false;

        }

    	return view;
    }

    @Override
    public long getItemId(int position)
    {
        // Parses the ID value as text, so "17" gives 17.
        return Long.parseLong(String.valueOf(((HashMap)species.get(position)).get(idKey)));
    }

    /*To save the observations currently open*/
    public static void saveOpenObservationIds(SpeciesWithNumberAdapter adapter)
    {
        // apply writes to the in-memory preferences at once and saves to disk in the background.
        SharedPreferences.Editor editor = adapter.preferences.edit();

        // Ids are joined with commas and no trailing comma: 3, 8 and 12 give "3,8,12", and an
        // empty list stores "".
        StringBuilder openObsBuilder=new StringBuilder();
        for( Iterator<Object> list= adapter.openObservationIds.iterator(); list.hasNext();)
        {
            String id= String.valueOf(list.next());
            openObsBuilder.append(id);
            if(list.hasNext()) {
                openObsBuilder.append(",");
            }
        }
        editor.putString("species_with_number_open_obs_id", openObsBuilder.toString());
        editor.apply();
    }


    /**
     * Update quantity of observation details & observation
     *
     * @param observationId
     * @param style String of style
     * @param value Value to add in quantity
     */
    public static void adjustQuantity(SpeciesWithNumberAdapter listeContext, final long observationId, final Integer value, final String style)
    {
        try
        {
            boolean needUpdate = false;

            // The session is opened before any DAO is read, and the finally block releases it even
            // when a step throws.
            DaoSessionHelper.openSession(listeContext.activity, true);
            AbstractDao<ObservationDetail, Long> obsDetailDao = DaoSessionHelper.daoSession.getObservationDetailDao();
            AbstractDao<Observation, Long> obsDao = DaoSessionHelper.daoSession.getObservationDao();
            // load returns null when no observation has that id; the dereference just after then
            // throws, and the catch reports it.
            Observation observation = obsDao.load(observationId);
            // Look for existing detail corresponding to the style
            QueryBuilder<ObservationDetail> qb = obsDetailDao.queryBuilder();
            qb.where(ObservationDetailDao.Properties.Id_observation.eq(observation.getId()));
            boolean found = false;
            for (ObservationDetail detail : qb.list())
            {
                // Contacts are stored upper-cased while speciesNames are lowercase, so the name
                // "abc" is saved as "ABC" and matched back in getView after lowercasing.
                if (detail.getContact().equals(style.toUpperCase()))
                {
                    found = true;
                    int quantity = 0;
                    // The detail never drops below 0: 2 with -3 gives 0, and 2 with +1 gives 3.
                    if(detail.getQuantity() + value >0) {
                        quantity = detail.getQuantity() + value;
                    }
                    // A -1 step on a detail that is already 0 leaves the observation total
                    // untouched; every other step on an existing detail updates it.
                    needUpdate = !(detail.getQuantity() == 0 && value == -1);
                    detail.setQuantity( quantity );
                    detail.update();
                    // Mirrors the new count into the cached row maps, so the list shows it without
                    // reloading.
                    listeContext.addOrUpdateDetail(observationId,style,quantity);
                    break;
                }
            }
            // No details was found with this style
            if (!found && value > 0)
            {
                // A detail is only created for a positive step; it starts with quantity 1, and
                // every other attribute is set to "U".
                ObservationDetail addedDetail = new ObservationDetail();
                addedDetail.setId_observation(observationId);
                addedDetail.setSection("U");
                addedDetail.setDistance("U");
                addedDetail.setGender("U");
                addedDetail.setAge("U");
                addedDetail.setFlowermaturity("U");
                addedDetail.setCondition("U");
                addedDetail.setQuantity(1);
                addedDetail.setContact(style.toUpperCase());
                // Gives the new detail its own id from ObservationUtils.buildUniqueId, using the shared
                // preferences.
                addedDetail.setId_detail(ObservationUtils.buildUniqueId(listeContext.preferences));
                obsDetailDao.insert(addedDetail);
                needUpdate = true;
                // The cached row gains the same detail with quantity 1.
                listeContext.addOrUpdateDetail(observationId, style,1);
            }
            // Update the quantity of observation
            if (needUpdate)
            {
                // The total moves by the step: 4 with -1 gives 3 and keeps the code; 1 with -1
                // gives 0, which sets the code to NO_VALUE; a positive total turns NO_VALUE into
                // EXACT_VALUE and leaves other codes as they are.
                int quantity = (observation.getQuantity() + value);
                observation.setQuantity(quantity);
                if(quantity > 0 )
                {
                    // The estimation code must not be null here, or equals throws.
                    if (observation.getEstimation_code().equals("NO_VALUE"))
                        observation.setEstimation_code("EXACT_VALUE");
                }
                else
                {

                    observation.setQuantity(0);
                    observation.setEstimation_code("NO_VALUE");
                }
                // Any change to the total also marks the form as ready before the row is saved.
                observation.setForm_ready(true);
                obsDao.update(observation);
            }
        }
        catch (Exception e)
        {
            // Exceptions are reported and not rethrown, so callers get no signal, and steps
            // already written to the database stay written.
            listeContext.logger.report(e);
        }
        finally
        {
            DaoSessionHelper.release();
        }
    }


    /**
     * Shows a confirmation dialog and deletes nothing itself. The positive button passes the
     * position to DeleteObservationListener with code 1, and the negative button goes to
     * ClickHandler with code 17.
     */
    public static void confirmRemove(SpeciesWithNumberAdapter listeContext, final int position)
    {
        new AlertDialog.Builder(listeContext.activity)
                .setTitle(ch.drareren.naturalist.R.string.home_confirmation)
                .setMessage(ch.drareren.naturalist.R.string.home_dialog_removeobservation_title)
                .setPositiveButton(android.R.string.ok, new DeleteObservationListener(listeContext, position, 1))
                .setNegativeButton(android.R.string.cancel, new ClickHandler(listeContext,17))
                .create()
                .show();
    }


    public final SharedPreferences preferences;
    public final SpeciesWithNumberActivity activity;
    public final String idKey;
    /**
     * The row maps shared with SimpleAdapter; the ID values must be Strings for addOrUpdateDetail
     * to match them.
     */
    public final List species;
    /**
     * Lowercase contact names, one count column per name in each row.
     */
    public List speciesNames = new ArrayList();
    public final ErrorReporter logger = ErrorReporter.getInstance();
    /**
     * Ids of rows shown with detail and delete controls; getView matches them as Long values, and
     * saveOpenObservationIds persists them.
     */
    public List openObservationIds = new ArrayList();

    /**
     * Sets the quantity of the detail with the given contact type in the cached list of the observation,
     * adding the detail when the observation has none yet.
     */
    public final void addOrUpdateDetail(Long idObservation, String detailId, int quantity){
        for(HashMap observation : (List<HashMap>) species)
        {
            // The row ID is compared with String.valueOf(idObservation), so "42" matches 42 but a
            // stored Long 42 would not.
            if(observation.get("ID").equals(String.valueOf(idObservation)))
            {
                List<ObservationDetail> detailList = (List<ObservationDetail>) observation.get("COUNT_DETAIL");
                for(ObservationDetail detail : detailList)
                {
                    // Contacts are compared upper-cased, the same way adjustQuantity stores them.
                    if(detail.getContact().equals(detailId.toUpperCase()))
                    {
                        detail.setQuantity(quantity);
                        return;
                    }
                }
                //  add countDetails to this observation
                ObservationDetail obsDetail= new ObservationDetail();
                // This detail lives only in the cached list and is never inserted into the
                // database here.
                obsDetail.setContact(detailId.toUpperCase());
                obsDetail.setQuantity(quantity);
                obsDetail.setSection("U");
                obsDetail.setDistance("U");
                obsDetail.setGender("U");
                obsDetail.setAge("U");
                obsDetail.setFlowermaturity("U");
                obsDetail.setCondition("U");
                obsDetail.setId_observation(idObservation);
                detailList.add(obsDetail);
            }
        }
    }



}
