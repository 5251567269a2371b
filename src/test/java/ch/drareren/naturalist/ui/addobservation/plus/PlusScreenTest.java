/*
 * Exercises each sub-screen reached from PlusActivity's button grid. It checks that what each
 * screen saves lands in observation 1, its detail rows, its module JSON or its form row, and that
 * reopening the screen shows it again. setUp seeds one Great Tit observation (quantity 5, dated
 * MAY_12) plus config rows for details, a custom field and colony species. Each test builds Plus
 * with OBSERVATION_ID, taps buttons through click, takes the started child with next, and returns
 * the child's result through back so that Plus can refresh its icons, which changed then reads.
 * Database reads use short sessions that are released at once, and tearDown releases any session
 * left open.
 */
package ch.drareren.naturalist.ui.addobservation.plus;

import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.idle;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.later;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.login;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.next;
import static ch.drareren.naturalist.ui.addobservation.ScreenSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.Media;
import ch.drareren.naturalist.dao.Module;
import ch.drareren.naturalist.dao.ModuleDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDetail;
import ch.drareren.naturalist.dao.OpenHelperWrapper;
import ch.drareren.naturalist.ui.addobservation.DateTimeActivity;
import ch.drareren.naturalist.ui.addobservation.FormCommentActivity;
import ch.drareren.naturalist.ui.addobservation.FormTimeActivity;
import ch.drareren.naturalist.ui.addobservation.MapActivity;
import ch.drareren.naturalist.ui.addobservation.NumberActivity;
import ch.drareren.naturalist.ui.addobservation.PlusActivity;
import ch.drareren.naturalist.ui.addobservation.SpecieFragmentActivity;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.FormField;
import ch.drareren.naturalist.util.MortalityCause;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Plus screen's sub-screens (J14): each one saves what it should and shows it back. */
@RunWith(RobolectricTestRunner.class)
public class PlusScreenTest {
    /**
     * Id of the observation row inserted in setUp, used by every query and every intent.
     */
    private static final long OBS = 1;
    /** The observation's date, an earlier one: 12 May 2024, 08:00 UTC. */
    private static final long MAY_12 = 1715500800000L;
    private Application app;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(OpenHelperWrapper.OpenHelper.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
        // User 7 is the id that the login and the observation steps expect.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("user_id", 7).putString("taxo_website_1", "1").commit();
        sql("INSERT INTO mb_taxo_group (_id, NAME) VALUES (1, 'Birds')");
        sql("INSERT INTO mb_family (_id, NAME, ID_TAXO_GROUP) VALUES (1, 'Paridae', 1)");
        // Great Tit is the only species inserted here. Tests that need other species ids rely on
        // login.
        sql("INSERT INTO mb_species (_id, LATIN_NAME, ENGLISH_NAME, ID_FAMILY, SYS_ORDER, IS_USED, CATEGORY, RARITY, IS_DELETED, ATLAS_START, ATLAS_END)"
                + " VALUES (1, 'Parus major', 'Great Tit', 1, 1, 1, 'A', 'common', 0, 1, 366)");
        // The tests check against these values: quantity 5 with EXACT_VALUE, the MAY_12 date, and
        // atlas code 0, which some tests overwrite.
        sql("INSERT INTO mb_observation (_id, ID_SPECIE, QUANTITY, ESTIMATION_CODE, FINISHED, OBSERVATED_AT, NO_TIME, ATLAS_CODE, SOURCE)"
                + " VALUES (1, 1, 5, 'EXACT_VALUE', 1, " + MAY_12 + ", 0, 0, 'MOBILE')");
        // details_1_1 lists the sex and age choices for the detail screen. custom_fields_1_1
        // defines one mandatory string field, "Weather", which the info screen refuses to save
        // while empty. colony lists species 1 with atlas "3" for the colony screen.
        sql("INSERT INTO mb_config (CODE, JSON_VALUE, IS_DELETED) VALUES ('details_1_1', '{\"sex\":[\"U\",\"M\",\"F\"],\"age\":[\"U\",\"AD\",\"PULL\"]}', 0),"
                + " ('custom_fields_1_1', '{\"data\":{\"1\":{\"name\":\"Weather\",\"mandatory\":\"1\",\"empty_choice\":\"1\",\"type\":\"string\",\"TEXT_ENGLISH\":\"Weather\"}}}', 0),"
                + " ('colony', '{\"1\":{\"1\":{\"colony_species\":[{\"id_species\":\"1\",\"atlas\":\"3\",\"extended\":\"0\"}]}}}', 0)");
    }

    @After
    public void tearDown() {
        while (DaoSessionHelper.openCount > 0) {
            DaoSessionHelper.release();
        }
    }

    /**
     * Each statement runs in its own writable session, which is released at once so that the
     * activities can open theirs.
     */
    private void sql(String statement) {
        DaoSessionHelper.openSession(app, true);
        DaoSessionHelper.getDatabase().execSQL(statement);
        DaoSessionHelper.release();
    }

    private Observation observation() {
        DaoSession session = DaoSessionHelper.openSession(app, false);
        Observation observation = session.getObservationDao().load(OBS);
        // getModule is called before the release so that the relation is fetched while the session
        // is still open.
        observation.getModule();
        DaoSessionHelper.release();
        return observation;
    }

    private String module(String name) {
        DaoSession session = DaoSessionHelper.openSession(app, false);
        // Returns the JSON of observation 1's module with this name, or null when there is none. A
        // null result is how a test checks that a refused save stored nothing.
        List<Module> modules = session.getModuleDao().queryBuilder().where(ModuleDao.Properties.Module_name.eq(name),
                ModuleDao.Properties.Id_observation.eq(OBS)).list();
        DaoSessionHelper.release();
        return modules.isEmpty() ? null : modules.get(0).getJson();
    }

    private List<ObservationDetail> details() {
        List<ObservationDetail> details = DaoSessionHelper.openSession(app, false).getObservationDetailDao().queryRaw("WHERE ID_OBSERVATION = ?", "1");
        DaoSessionHelper.release();
        return details;
    }

    private PlusActivity plus(Intent intent) {
        // OBSERVATION_ID is always added to the caller's intent. The activity is set up through
        // resume and then idled so that its grid is built.
        PlusActivity plus = Robolectric.buildActivity(PlusActivity.class, intent.putExtra("OBSERVATION_ID", OBS)).setup().get();
        idle();
        return plus;
    }

    private PlusActivity plus() {
        // IS_UPDATE true opens Plus for an existing observation with no form or project extras.
        return plus(new Intent().putExtra("IS_UPDATE", true));
    }

    /** After a real login "Garden birds" and its buttons, and the species' atlas period, are the stub's. */
    private PlusActivity gardenBirdsPlus(int species) throws Exception {
        // login sets up the rest, then this clears the atlas code and sets the species. With a
        // project id in the intent, Plus opens the shortcut screen at once, which is why tests
        // call next on it straight away.
        login();
        sql("UPDATE mb_observation SET ATLAS_CODE = NULL, ID_SPECIE = " + species + " WHERE _id = 1");
        return plus(new Intent().putExtra("EXTRA_PROJECT_ID", "1_5").putExtra("PROJECT_ID_WEBSITE", 1));
    }

    /** Taps the grid button with this title, as a person does (its android:onClick). */
    private static boolean click(PlusActivity plus, int title) {
        // Matches on the label text of the string resource and clicks the adapter's view for that
        // position, so the view's own click handler runs. It returns false when no button has that
        // title, which the trace test uses to show that a button is gone.
        for (int i = 0; i < plus.buttonLabels.length; i++) {
            if (plus.buttonLabels[i].equals(plus.getString(title))) {
                plus.buttonGrid.getAdapter().getView(i, null, plus.buttonGrid).performClick();
                idle();
                return true;
            }
        }
        return false;
    }

    private static boolean changed(PlusActivity plus, int title) {
        for (int i = 0; i < plus.buttonLabels.length; i++) {
            if (plus.buttonLabels[i].equals(plus.getString(title))) {
                // A button counts as changed when its current icon is the same resource id as its
                // changed icon. Unlike click, this throws when the title is missing.
                return plus.currentButtonIcons[i] == plus.changedButtonIcons[i];
            }
        }
        throw new AssertionError("no button " + plus.getString(title));
    }

    /** The child screen closes: its result goes back to the screen that started it (Plus refreshes its icons). */
    private static void back(Activity plus, Activity child) {
        // Idles so the child's finish runs, then replays its result code and intent into the
        // parent as an activity result. The second idle lets the parent finish its refresh.
        idle();
        assertTrue(child.isFinishing());
        shadowOf(plus).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    private static String dialogMessage() {
        // Text of the latest dialog's standard message view, used for error dialogs.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void commentHiddenFlagAndCustomFieldsAreSavedAndShownBack() {
        PlusActivity plus = plus();
        click(plus, R.string.plus_comment_title);
        CommentActivity comment = next(plus, CommentActivity.class);
        type(comment, R.id.plus_comment_edittext_remark, "On the feeder");
        type(comment, R.id.plus_comment_edittext_protected_remark, "Private garden");
        // Both remarks are saved on the observation, the comment icon switches to changed, and
        // reopening the screen shows the remark again.
        comment.findViewById(R.id.plus_comment_button_next).performClick();
        back(plus, comment);
        assertEquals("On the feeder", observation().getRemark());
        assertEquals("Private garden", observation().getProtected_remark());
        assertTrue(changed(plus, R.string.plus_comment_title));
        click(plus, R.string.plus_comment_title);
        assertEquals("On the feeder", ((EditText) next(plus, CommentActivity.class).findViewById(R.id.plus_comment_edittext_remark)).getText().toString());

        // The hidden button has no child screen: one tap sets the flag and changes the icon.
        click(plus, R.string.plus_hidden_title);
        assertTrue(observation().getHidden());
        assertTrue(changed(plus, R.string.plus_hidden_title));

        click(plus, R.string.plus_info_title);
        AdditionalInformation info = next(plus, AdditionalInformation.class);
        // Next with the mandatory Weather field empty shows a toast naming "-Weather" and keeps
        // the screen open.
        info.findViewById(R.id.plus_info_button_next).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("-Weather"));
        assertFalse(info.isFinishing());
        FormField weather = info.fields.get(0);
        ((EditText) info.fieldsContainer.findViewById(weather.viewId)).setText("Rain");
        later();
        info.findViewById(R.id.plus_info_button_next).performClick();
        back(plus, info);
        // The module is stored under the field's lowercased name, so "Weather" becomes the key
        // "weather".
        assertEquals("{\"weather\":\"Rain\"}", module("custom_fields"));
        click(plus, R.string.plus_info_title);
        AdditionalInformation again = next(plus, AdditionalInformation.class);
        assertEquals("Rain", ((EditText) again.fieldsContainer.findViewById(again.fields.get(0).viewId)).getText().toString());
    }

    @Test
    public void theMapSpeciesNumberAndDateButtonsOpenTheirScreensForTheObservation() {
        PlusActivity plus = plus();
        int[] titles = {R.string.plus_map_title, R.string.plus_specie_title, R.string.plus_number_title, R.string.plus_number_time};
        Class<?>[] screens = {MapActivity.class, SpecieFragmentActivity.class, NumberActivity.class, DateTimeActivity.class};
        // The two arrays run in parallel: the i-th title must start the i-th screen, and each
        // intent must carry OBS.
        for (int i = 0; i < titles.length; i++) {
            assertTrue(click(plus, titles[i]));
            Intent intent = shadowOf(plus).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(OBS, intent.getLongExtra("OBSERVATION_ID", 0));
        }
    }

    @Test
    public void projectAndItsFieldsAreSavedAndARequiredFieldIsChecked() {
        // Inserts project p1 for website 1 and taxonomic group 1. It has one mandatory integer
        // custom field, "height", labelled "Nest height".
        sql("INSERT INTO mb_project (ID_UNIVERSAL, ID_WEBSITE, ID_TAXO_GROUP, INSERT_MODE, START_DATE, END_DATE, JSON_DATA, PROJECT_NAME)"
                + " VALUES ('p1', 1, 1, 'BOTH', 0, 4000000000, '{\"custom_fields\":{\"1\":{\"name\":\"height\",\"mandatory\":\"1\","
                + "\"empty_choice\":\"1\",\"type\":\"integer\",\"TEXT_ENGLISH\":\"Nest height\"}}}', 'Garden birds')");
        PlusActivity plus = plus();
        click(plus, R.string.plus_project_title);
        ProjectActivity project = next(plus, ProjectActivity.class);
        // The project's choice is found by its universal id as tag. Picking it saves id_project on
        // the observation at once and opens the project info screen.
        project.findViewById(R.id.plus_project_group).findViewWithTag("p1").performClick();
        assertEquals("p1", observation().getId_project());

        ProjectInfoActivity info = next(project, ProjectInfoActivity.class);
        info.findViewById(R.id.plus_project_info_button_next).performClick();
        // The empty required field gives a toast, no custom_fields_project module and a screen
        // that stays open.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("-Nest height"));
        assertNull(module("custom_fields_project"));
        assertFalse(info.isFinishing());
        ((EditText) info.fieldsLayout.findViewById(info.customFields.get(0).viewId)).setText("3");
        later();
        info.findViewById(R.id.plus_project_info_button_next).performClick();
        assertTrue(info.isFinishing());
        assertEquals("{\"height\":\"3\"}", module("custom_fields_project"));
        // The info screen has already finished, so only the project screen's result is returned to
        // Plus.
        back(plus, project);
        assertTrue(changed(plus, R.string.plus_project_title));
    }

    @Test
    public void detailRowsRaiseTheQuantityAndTheAtlasCodeIsChosenFromItsList() {
        PlusActivity plus = plus();
        click(plus, R.string.plus_detail_title);
        DetailAddActivityV2 detail = next(plus, DetailAddActivityV2.class);
        // Picks the male button by its label. A quantity of 7 and "add individual" put one row in
        // the list, and validate saves it.
        detail.genderButtons.values().stream().filter(b -> b.getText().toString().equals(detail.getString(R.string.sex_m)))
                .findFirst().get().performClick();
        type(detail, R.id.plus_detail_add_edittext_quantity, "7");
        detail.findViewById(R.id.plus_detail_button_add_individual).performClick();
        assertEquals(1, detail.detailFragment.listView.getAdapter().getCount());
        detail.findViewById(R.id.plus_detail_button_validate).performClick();
        back(plus, detail);
        List<ObservationDetail> rows = details();
        assertEquals(1, rows.size());
        assertEquals("M", rows.get(0).getGender());
        assertEquals("U", rows.get(0).getAge());
        assertEquals(Integer.valueOf(7), rows.get(0).getQuantity());
        // The observation's quantity follows the detail row, so 5 becomes 7.
        assertEquals(Integer.valueOf(7), observation().getQuantity());
        click(plus, R.string.plus_detail_title);
        assertEquals("7x " + app.getString(R.string.sex_m),
                next(plus, DetailAddActivityV2.class).detailFragment.listView.getAdapter().getItem(0));

        click(plus, R.string.plus_atlas_title);
        AtlasActivity atlas = next(plus, AtlasActivity.class);
        ListView list = atlas.getListView();
        int row = 0;
        // The atlas rows are maps. The test walks them to the one whose ID is 4 and clicks it,
        // which stores atlas code 4.
        while (!((java.util.Map) list.getAdapter().getItem(row)).get("ID").equals(4)) {
            row++;
        }
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        back(plus, atlas);
        assertEquals(Integer.valueOf(4), observation().getAtlas_code());
        assertTrue(changed(plus, R.string.plus_atlas_title));
    }

    @Test
    public void aCameraPhotoIsStoredAsAFileAndAMediaRowThenHidden() throws Exception {
        // The permission is granted so the photo button goes to its chooser instead of asking for
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        PlusActivity plus = plus();
        click(plus, R.string.plus_photo_title);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        Intent camera = shadowOf(plus).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes a 40 by 30 JPEG to the path that the capture was pointed at, then returns
        // RESULT_OK to Plus.
        try (FileOutputStream out = new FileOutputStream(plus.mPhotoUri.getPath())) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(plus).receiveResult(camera, Activity.RESULT_OK, new Intent());
        PhotoActivity photo = next(plus, PhotoActivity.class);
        List<Media> media = DaoSessionHelper.openSession(app, false).getMediaDao().queryRaw("WHERE ID_OBSERVATION = ?", "1");
        DaoSessionHelper.release();
        assertEquals(1, media.size());
        // The media row points to a non-empty stored file, and the capture file at mPhotoUri has
        // been removed.
        assertTrue(new File(media.get(0).getImage_url()).length() > 0);
        assertFalse(new File(plus.mPhotoUri.getPath()).exists());
        ListView list = photo.getListView();
        // The hidden toggle on row 0 saves hidden on the media row at once, with no separate save
        // step.
        list.getAdapter().getView(0, null, list).findViewById(R.id.photoHidden).performClick();
        assertTrue(DaoSessionHelper.openSession(app, false).getMediaDao().load(media.get(0).getId()).getHidden());
        DaoSessionHelper.release();
        photo.onBackPressed();
        back(plus, photo);
        assertTrue(changed(plus, R.string.plus_photo_title));
    }

    @Test
    public void mortalityGoesThroughItsThreeStepsAndIsShownBack() {
        PlusActivity plus = plus();
        click(plus, R.string.plus_mortality_title);
        DeadActivity dead = next(plus, DeadActivity.class);
        // Step one takes the wounded state, a remark and the transport cause, and the cause opens
        // step two. There the tagged road vehicle entry opens step three, which takes the vehicle
        // type and the infrastructure number "A9".
        dead.findViewById(R.id.radio_is_wounded).performClick();
        type(dead, R.id.dead_remark, "Hit by a car");
        dead.findViewById(R.id.mortality_cause_transport).performClick();
        DeadStep2Activity step2 = next(dead, DeadStep2Activity.class);
        step2.container.findViewWithTag("txt_ROAD_VEHICLE").performClick();
        DeadStep3Activity step3 = next(step2, DeadStep3Activity.class);
        ((Spinner) step3.findViewById(R.id.plus_dead_vehicle_type)).setSelection(2);
        type(step3, R.id.plus_dead_num_infra, "A9");
        idle();
        step3.findViewById(R.id.plus_dead_cause_step3_validate).performClick();
        // Results are passed back one level at a time, innermost first, so the first screen
        // receives what step two returned after step two received step three's result.
        shadowOf(step2).receiveResult(step3.getIntent(), shadowOf(step3).getResultCode(), shadowOf(step3).getResultIntent());
        shadowOf(dead).receiveResult(step2.getIntent(), shadowOf(step2).getResultCode(), shadowOf(step2).getResultIntent());
        assertEquals(View.VISIBLE, dead.resumeCause.getVisibility());
        dead.findViewById(R.id.plus_dead_save).performClick();
        back(plus, dead);
        assertTrue(changed(plus, R.string.plus_mortality_title));

        // A train recorded on another observation leaves the shared cause on its own item.
        MortalityCause.TRANSPORT.selected = 1;
        click(plus, R.string.plus_mortality_title);
        DeadActivity again = next(plus, DeadActivity.class);
        assertTrue(again.woundedRadio.isChecked());
        assertEquals("Hit by a car", again.remark.getText().toString());
        // The reopened screen's cause summary equals the first one and still contains "A9",
        // although TRANSPORT.selected was changed above.
        assertEquals(dead.resumeCause.getText().toString(), again.resumeCause.getText().toString());
        assertTrue(again.resumeCause.getText().toString().contains("A9"));
    }

    @Test
    public void colonyCountsAreCheckedAgainstTheTotalThenSaved() throws Exception {
        // The colony test starts from atlas code 7.
        sql("UPDATE mb_observation SET ATLAS_CODE = 7 WHERE _id = 1");
        PlusActivity plus = plus();
        click(plus, R.string.plus_colony_title);
        ColonyActivity colony = next(plus, ColonyActivity.class);
        type(colony, R.id.activity_plus_colony_number_couple, "2");
        type(colony, R.id.activity_plus_colony_total_nest, "3");
        // Six occupied nests against three total nests fails both checks, so one dialog shows both
        // messages and no colony module is saved.
        type(colony, R.id.activity_plus_colony_occupied_by_sp, "6");
        colony.findViewById(R.id.plus_colony_button_next).performClick();
        String message = dialogMessage();
        assertTrue(message.contains(app.getString(R.string.plus_colony_error_occupied_bigger_total_nest)));
        assertTrue(message.contains(app.getString(R.string.plus_colony_error_occupied_bigger_total_effectif)));
        assertNull(module("colony"));

        // Two occupied nests passes the checks. The number button shows the count field, and the
        // count of 6 is stored as the observation's quantity next to the three JSON keys.
        type(colony, R.id.activity_plus_colony_occupied_by_sp, "2");
        colony.findViewById(R.id.colony_number_button_number).performClick();
        assertEquals(View.VISIBLE, colony.numberEditText.getVisibility());
        colony.numberEditText.setText("6");
        later();
        colony.findViewById(R.id.plus_colony_button_next).performClick();
        back(plus, colony);
        JSONObject json = new JSONObject(module("colony"));
        assertEquals("2", json.getString("couples"));
        assertEquals("3", json.getString("nests"));
        assertEquals("2", json.getString("occupied_nests"));
        assertEquals(Integer.valueOf(6), observation().getQuantity());
        assertTrue(changed(plus, R.string.plus_colony_title));
    }

    @Test
    public void theShortcutScreenSetsTheCodeAndDetailsTheNestAndTheDirection() throws Exception {
        PlusActivity plus = gardenBirdsPlus(3);
        DetailShortcutActivity shortcuts = next(plus, DetailShortcutActivity.class);
        // Common Raven x5 nests in colonies: the nest's code is stored and its nests stay.
        shortcuts.detailFragment.rootView.findViewWithTag("ic_plus_nest").performClick();
        // The nest shortcut opens the nest screen. Saving four nests there and returning through
        // both screens stores atlas code 12 and a colony module holding only "nests".
        NestActivity nest = next(shortcuts, NestActivity.class);
        type(nest, R.id.activity_plus_colony_total_nest, "4");
        nest.findViewById(R.id.plus_colony_button_next).performClick();
        back(shortcuts, nest);
        back(plus, shortcuts);
        assertEquals(Integer.valueOf(12), observation().getAtlas_code());
        assertEquals("{\"nests\":\"4\"}", module("colony"));

        sql("UPDATE mb_observation SET ATLAS_CODE = NULL WHERE _id = 1");
        // The atlas code is cleared and Plus is rebuilt from the same intent, so the shortcut
        // screen opens again.
        plus = plus(plus.getIntent());
        shortcuts = next(plus, DetailShortcutActivity.class);
        View direction = shortcuts.detailFragment.rootView.findViewWithTag("ic_plus_direction");
        // An ACTION_DOWN touch on the direction button shows the popup. Setting 90 and dismissing
        // it saves {"degree":"90"} under the direction module.
        direction.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(shortcuts.detailFragment.popupWindow.isShowing());
        shortcuts.detailFragment.directionView.direction = 90;
        shortcuts.detailFragment.popupWindow.dismiss();
        assertEquals("{\"degree\":\"90\"}", module("direction"));

        // The code 3 shortcut stores atlas code 3 and keeps EXACT_VALUE. It adds a male detail row
        // carrying the observation's quantity of 5 and removes the colony module saved earlier.
        shortcuts.detailFragment.rootView.findViewWithTag("ic_plus_code3").performClick();
        idle();
        back(plus, shortcuts);
        Observation saved = observation();
        assertEquals(Integer.valueOf(3), saved.getAtlas_code());
        assertEquals("EXACT_VALUE", saved.getEstimation_code());
        assertEquals("M", details().get(0).getGender());
        assertEquals(Integer.valueOf(5), details().get(0).getQuantity());
        assertNull(module("colony"));
    }

    @Test
    public void backLeavesTheShortcutScreenWithoutADetail() throws Exception {
        PlusActivity plus = gardenBirdsPlus(1);
        DetailShortcutActivity shortcuts = next(plus, DetailShortcutActivity.class);
        // Leaving with back chooses nothing, so the atlas code cleared by gardenBirdsPlus stays
        // null.
        shortcuts.onBackPressed();
        back(plus, shortcuts);
        assertNull(observation().getAtlas_code());
    }

    @Test
    public void aPairTapAfterTheNestScreenSplitsTheCountIntoMaleAndFemaleRows() throws Exception {
        PlusActivity plus = gardenBirdsPlus(1);
        DetailShortcutActivity shortcuts = next(plus, DetailShortcutActivity.class);
        shortcuts.detailFragment.rootView.findViewWithTag("ic_plus_nest").performClick();
        NestActivity nest = next(shortcuts, NestActivity.class);
        // The nest screen is left with back, so no nest is saved before the pair tap.
        nest.onBackPressed();
        back(shortcuts, nest);
        // Back from the nest screen the pair button is rebuilt under its other name.
        shortcuts.detailFragment.rootView.findViewWithTag("ic_plus_code4_without_x2").performClick();
        back(plus, shortcuts);
        // The pair tap stores atlas code 4 and writes two rows, the first female and the second
        // male, with the second row's quantity 2.
        assertEquals(Integer.valueOf(4), observation().getAtlas_code());
        List<ObservationDetail> rows = details();
        assertEquals(2, rows.size());
        assertEquals("FM", rows.get(0).getGender() + rows.get(1).getGender());
        assertEquals(Integer.valueOf(2), rows.get(1).getQuantity());
    }

    @Test
    public void aFormObservationEditsItsTimeItsFormItsProtocolFieldsAndItsTrace() throws Exception {
        // The calendar is in the default time zone and its milliseconds are not cleared, which is
        // why the time assertions below compare whole seconds.
        Calendar day = Calendar.getInstance();
        day.set(2024, Calendar.MAY, 12, 8, 0, 0);
        long start = day.getTimeInMillis();
        // Form 3 runs from start to start plus 3000000 ms (50 minutes), with a two-point trace and
        // protocol P1.
        sql("INSERT INTO mb_form_data (_id, ID_FORM, ID_TAXO_GROUP, TIME_START, TIME_STOP, IS_FULL, TRACE, PROTOCOL_DATA) VALUES (3, '7_100', 1, "
                + start + ", " + (start + 3000000) + ", 0, '46.2,7.3;46.3,7.4', '{\"protocol\":{\"protocol_name\":\"P1\",\"id_website\":\"1\",\"place_type\":\"subplace\"}}')");
        // Protocol P1 has one integer field, "Depth", which the protocol screen refuses to save
        // while empty.
        sql("INSERT INTO mb_field_protocol (ID_WEBSITE, PROTOCOL_NAME, JSON_DATA) VALUES (1, 'P1', '{\"field_list\":{\"1\":{\"name\":\"Depth\","
                + "\"display_type\":\"observation_plus\",\"display_point\":\"1\",\"display_transect\":\"1\",\"display_polygone\":\"1\",\"mandatory\":\"0\","
                + "\"mandatory_point\":\"1\",\"mandatory_transect\":\"0\",\"mandatory_polygone\":\"0\",\"empty_choice\":\"1\",\"default\":\"\","
                + "\"type\":\"integer\",\"field_order\":\"1\",\"TEXT_ENGLISH\":\"Depth\"}}}')");
        // Ties the observation to form 7_100 and dates it 600000 ms (10 minutes) after the form
        // start.
        sql("UPDATE mb_observation SET ID_FORM = '7_100', OBSERVATED_AT = " + (start + 600000) + " WHERE _id = 1");
        // FORM_ID and EXTRA_FORM_HAS_TIMESTOP make Plus show the form buttons used below.
        PlusActivity plus = plus(new Intent().putExtra("IS_UPDATE", true).putExtra("FORM_ID", 3L).putExtra("EXTRA_FORM_HAS_TIMESTOP", true));

        // The plain protocol button only starts FormCommentActivity, while the extended one opens
        // the protocol fields.
        click(plus, R.string.plus_protocol);
        assertEquals(FormCommentActivity.class.getName(), shadowOf(plus).getNextStartedActivity().getComponent().getClassName());
        click(plus, R.string.plus_protocol_extended);
        ProtocolActivity protocol = next(plus, ProtocolActivity.class);
        protocol.findViewById(R.id.plus_protocol_button_save).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("-Depth"));
        assertNull(module("protocol"));
        ((EditText) protocol.findViewById(protocol.fields.get(0).viewId)).setText("12");
        later();
        protocol.findViewById(R.id.plus_protocol_button_save).performClick();
        back(plus, protocol);
        assertEquals("{\"depth\":\"12\"}", module("protocol"));
        assertTrue(changed(plus, R.string.plus_protocol_extended));

        click(plus, R.string.formtime_title);
        FormTimeActivity time = next(plus, FormTimeActivity.class);
        ((CheckBox) time.findViewById(R.id.datetime_checbox_notime)).setChecked(true);
        idle();
        assertFalse(time.timeButton.isEnabled());
        ((CheckBox) time.findViewById(R.id.datetime_checbox_notime)).setChecked(false);
        idle();
        time.timeButton.performClick();
        idle();
        TimePickerDialog picker = (TimePickerDialog) time.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        // The screen's calendar is cloned and moved to start plus 1200000 ms (20 minutes), and its
        // hour, minute and second are fed to the picker listener. The saved time then equals that
        // value to the second, and no_time is false.
        Calendar chosen = (Calendar) time.selectedCalendar.clone();
        chosen.setTimeInMillis(start + 1200000);
        picker.getOnTimeSetListener().onTimeSet(picker, chosen.get(Calendar.HOUR_OF_DAY), chosen.get(Calendar.MINUTE), chosen.get(Calendar.SECOND));
        time.findViewById(R.id.datetime_button_next).performClick();
        assertEquals((start + 1200000) / 1000, observation().getObservated_at() / 1000);
        assertFalse(observation().getNo_time());

        click(plus, R.string.plus_form_data);
        FormChangeDataActivity formData = next(plus, FormChangeDataActivity.class);
        // A stop time one second after the start is refused with the wrong-time dialog. That stop
        // is kept, however: after the start is moved to 07:30 the save succeeds, and the stored
        // stop is start/1000 + 1.
        formData.stopTime.setTimeInMillis(formData.startTime.getTimeInMillis() + 1000);
        formData.findViewById(R.id.datetime_button_next).performClick();
        assertEquals(app.getString(R.string.datetime_wrong_time), dialogMessage());
        formData.startTimeButton.performClick();
        idle();
        picker = (TimePickerDialog) formData.getSupportFragmentManager().findFragmentByTag("Datepickerdialog");
        picker.getOnTimeSetListener().onTimeSet(picker, 7, 30, 0);
        formData.commentEdit.setText("Windy");
        formData.isFullCheck.setChecked(true);
        later();
        formData.findViewById(R.id.datetime_button_next).performClick();
        back(plus, formData);
        Form form = DaoSessionHelper.openSession(app, false).getFormDao().load(3L);
        DaoSessionHelper.release();
        assertEquals("Windy", form.getComment());
        assertTrue(form.getIs_full());
        day.set(Calendar.HOUR_OF_DAY, 7);
        day.set(Calendar.MINUTE, 30);
        assertEquals(day.getTimeInMillis() / 1000, form.getTime_start() / 1000);
        assertEquals(start / 1000 + 1, form.getTime_stop() / 1000);

        click(plus, R.string.plus_trace);
        TraceActivity trace = next(plus, TraceActivity.class);
        // Confirming the delete empties the form's trace, and Plus no longer has a trace button,
        // so click returns false.
        trace.findViewById(R.id.plus_trace_button_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        back(plus, trace);
        assertEquals("", DaoSessionHelper.openSession(app, false).getFormDao().load(3L).getTrace());
        DaoSessionHelper.release();
        assertFalse(click(plus, R.string.plus_trace));
    }
}
