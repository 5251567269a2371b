/*
 * Drives the app's home screen: a drawer of tabs, one HomeFragment per DrawerSection, plus a
 * synchronisation button, a sync notification and buttons for unfinished forms and running
 * protocol visits, all rebuilt from the local database. onCreate wires the preferences, toolbar,
 * drawer, floating action button and location permission helper, migrates stored species
 * shortcuts, then picks the starting tab through displayFragment. onResume re-reads preferences
 * and calls refreshUnfinishedCounts, which counts pending rows and rebuilds the button containers.
 * Every DaoSessionHelper.openSession call here is paired with DaoSessionHelper.release in a
 * finally block. New forms and observations are inserted before their data-entry activity is
 * started by intent.
 */
package ch.drareren.naturalist.ui;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteException;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.FieldProtocol;
import ch.drareren.naturalist.dao.FieldProtocolDao;
import ch.drareren.naturalist.dao.Form;
import ch.drareren.naturalist.dao.FormDao;
import ch.drareren.naturalist.dao.Observation;
import ch.drareren.naturalist.dao.ObservationDao;
import ch.drareren.naturalist.dao.OpenHelperWrapper;
import ch.drareren.naturalist.dao.PlaceDao;
import ch.drareren.naturalist.dao.Project;
import ch.drareren.naturalist.dao.ProjectDao;
import ch.drareren.naturalist.dao.Site;
import ch.drareren.naturalist.dao.SiteDao;
import ch.drareren.naturalist.dao.Website;
import ch.drareren.naturalist.ui.addobservation.DateTimeActivity;
import ch.drareren.naturalist.ui.addobservation.DateTimeFormIsPreviousActivity;
import ch.drareren.naturalist.ui.addobservation.FormCommentActivity;
import ch.drareren.naturalist.ui.addobservation.ProtocolPlaceActivity;
import ch.drareren.naturalist.ui.addobservation.ProtocolSiteActivity;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.DrawerSection;
import ch.drareren.naturalist.util.FormNavigator;
import ch.drareren.naturalist.util.LanguageCodes;
import ch.drareren.naturalist.util.MapPositionUtils;
import ch.drareren.naturalist.util.NamedList;
import ch.drareren.naturalist.util.NotificationHelper;
import ch.drareren.naturalist.util.NotificationSyncBroadcastReceiver;
import ch.drareren.naturalist.util.ObservationSaver;
import ch.drareren.naturalist.util.PermissionRequester;
import ch.drareren.naturalist.util.ShortcutGroup;

import app.actions.AddObservationFabListener;
import app.actions.CancelDialogClickListener;
import app.actions.DismissFlagClickListener;
import app.actions.HomeActivityTask;
import app.actions.HomeDrawerToggle;
import app.actions.HomeFragment;
import app.actions.IndexedValueListener;
import app.actions.PasswordDialogListener;
import app.actions.ResumeFormDialog;
import app.actions.ResumeProtocolDialog;
import app.actions.SpecieLoadTask;
import app.actions.SyncConfirmClickListener;
import app.actions.SyncConfirmDialog;
import app.actions.SynchronisationTask;
import app.actions.TaskCallback;
import app.actions.WebViewUrlLoader;
import location.LocationClient;
import logging.AppLog;
import app.mapdownload.CleanupTask;
import app.shortcut.ShortcutManager;
import app.version.ServiceCallbacks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.location.LocationRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import reporting.ErrorReporter;

public class HomeFragmentActivity extends AppCompatActivity {

    /**
     * Shown by showLastUpdate for tabs whose data comes from the server, and hidden for local tabs
     * or when no update time is stored.
     */
    public TextView lastUpdateText;
    /**
     * Created in onCreate only while it is still null; fetchLastLocation reads its locationManager
     * field directly, so it must exist before any location fetch runs.
     */
    public LocationClient locationClient;
    /**
     * Configured in onCreate with a one-second interval and fastest interval at high-accuracy
     * priority.
     */
    public LocationRequest locationRequest;
    // Tabs available in the drawer
    public static DrawerSection[] mainTabs, defaultTabs;

    /**
     * Keyed by DrawerSection.index; displayFragment fills it from the FragmentManager or with new
     * instances, and onResume reads keys 0 and 5 directly for the local observation and local
     * object views.
     */
    public SparseArray fragments; // Table of Fragment for all tab

    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public HomeDrawerToggle drawerToggle;
    /**
     * Both are emptied and hidden by refreshUnfinishedCounts, which then shows at most one of
     * them.
     */
    public LinearLayout unfinishedFormsContainer, runningProtocolsContainer;
    /**
     * loggedIn is derived from a stored user_id greater than zero, both in onCreate and again in
     * onResume; visitor comes only from the IS_VISITOR intent extra.
     */
    public boolean loggedIn, visitor = false;
    /**
     * -1 means not yet counted; onResume relies on this so that the first count after start does
     * not force a switch to the local tab.
     */
    public int unfinishedObservationCount = -1, unfinishedPlaceCount = -1;

    // Last known location
    public double lastLongitude = 0, lastLatitude = 0;
    /**
     * Replaced in onResume by the stored accuracy when the stored location is less than five
     * minutes old.
     */
    public float lastAccuracy = 1000;
    public Button syncButton;
    /**
     * Stays at Long.MAX_VALUE until fetchLastLocation stamps the time of a real request.
     */
    public long lastLocationRequestMillis = Long.MAX_VALUE;
    public SharedPreferences preferences;
    public View currentView;
    public PermissionRequester permissionHelper;
    /**
     * Read under lock in requestLocationIfPermitted and onRequestPermissionsResult, and cleared in
     * onStop after updates are stopped.
     */
    public boolean locationRequested = false;
    /**
     * Shared monitor guarding the check of locationRequested before fetchLastLocation, so both
     * entry points test the flag under the same lock.
     */
    public final Object lock = new Object();

    public IndexedValueListener syncHelper;
    /**
     * onCreate skips the shortcut migration and the delayed task while this is non-null; onDestroy
     * cancels it.
     */
    public SpecieLoadTask loadTask;

    // Dialog
    public AlertDialog dialog;

    // layout with the whole content of the activity, used as parent for dialogs
    public FrameLayout rootLayout;

    // variables for AsyncTask
    public CleanupTask locationTask;
    /**
     * Cancelled with interruption in onDestroy when set.
     */
    public SynchronisationTask syncTask;

    /**
     * Starts at 10000; displayFragment caps it at 1000 whenever a public section is shown.
     */
    public Integer minAccuracy = 10000;
    public ProgressDialog progressDialog;
    /**
     * Recomputed on every refreshUnfinishedCounts call from ObservationUtils.getUnfinishedForms.
     */
    public boolean hasUnfinishedForms = false;

    public final String dataUrl = "https://data.fieldnotes.example/index.php?m_id=1345";

    /**
     * True between onSaveInstanceState and the next onCreate or onResume; displayFragment logs it
     * when a fragment transaction fails.
     */
    public boolean stateSaved = false;
    /**
     * While true, onCreate skips the shortcut migration and the delayed HomeActivityTask.
     */
    public boolean pendingCheck = false;
    /** Set to keep the synchronisation's delayed prompt from showing. */
    public boolean suppressDelayedPrompt = false;

    /**
     * Taken lazily from the shared NotificationHelper on the first showSyncNotification call,
     * which attaches the content and delete intents once; later calls only change the text and
     * number.
     */
    public NotificationCompat.Builder notificationBuilder = null;
    public final ErrorReporter crashReporter = ErrorReporter.getInstance();

    // Accepts and dismisses the temporary helper on the HomeActivity, then saves in preferences
    // that it was already seen
    public void dismissHelper(View helper) {
        rootLayout.removeView(helper);
        // first_start is the flag read at the end of onCreate; writing false keeps the helper
        // overlay from being inflated on later starts.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("first_start", false);
        editor.apply();
    }

    /**
     * Static so listeners can call it with any activity; with network it shows the terms or
     * privacy page in a WebView dialog, and offline it shows a message whose try-again button
     * carries isPolicy through SyncConfirmClickListener. Any exception is recorded and swallowed,
     * so no dialog appears.
     */
    public static void showTermsOrPolicy(final HomeFragmentActivity activity, final boolean isPolicy) {
        try {
            if (ObservationUtils.isNetworkConnected(activity)) {
                // The device language code is appended to the request as the langu parameter.
                String language = Locale.getDefault().getLanguage();

                final WebView webView = new WebView(activity);

                webView.setBackgroundColor(ContextCompat.getColor(activity, R.color.black));

                // Only the policy page adds a type parameter; for a policy request in French the
                // URL ends with "&langu=fr&type=privacy", while terms get just "&langu=fr".
                String parameters = isPolicy ? "&type=privacy" :
                        "";

                webView.loadUrl(activity.dataUrl + "&langu=" + language + parameters);
                webView.setWebViewClient(new WebViewUrlLoader(activity, activity, webView, 0));

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setView(webView)
                        .setNegativeButton(R.string.home_dialog_error_button_close, new DismissFlagClickListener(activity, 1))
                        .create()
                        .show();

            } else {
                // Offline, the message text names the page that failed to load so the retry
                // reopens the same one.
                int messageId = (isPolicy) ? R.string.home_dialog_policy_reload : R.string.home_dialog_terms_reload;

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                builder.setMessage(messageId)
                        .setPositiveButton(R.string.home_dialog_error_button_close, null)
                        .setNegativeButton(R.string.try_again, new SyncConfirmClickListener(activity, isPolicy))
                        .create()
                        .show();
            }
        } catch (Exception e) {
            // Failures are reported rather than thrown, so callers never see an exception from
            // this dialog.
            activity.crashReporter.recordException(e);
        }
    }

    public final boolean isLocationClientReady() {
        // Only checks that the client object exists, not that it has a fix or permission.
        return locationClient != null;
    }

    /**
     * Requests the location of the user if he has allowed the app to use location feature
     */
    public final void requestLocationIfPermitted() {
        // Request code 301 matches the branch in onRequestPermissionsResult that repeats the same
        // guarded fetch once the user grants access.
        if (permissionHelper.checkAndRequest(301)) {
            synchronized (lock) {
                // The flag is tested under lock so this path and the permission callback follow
                // the same rule before fetching.
                if (!locationRequested) {
                    fetchLastLocation();
                }
            }
        } else {
            AppLog.info("FieldNotes", "Localization position refused by user");
            // A refusal clears the flag so a later grant can still trigger a fetch.
            locationRequested = false;
        }
    }

    public final void showLastUpdate(Long time) {
        // A null or zero timestamp means the tab was never updated, so the label is hidden instead
        // of showing a relative time.
        if (time == null || time == 0) {
            lastUpdateText.setVisibility(View.GONE);
        } else {
            java.text.DateFormat dateFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM,
                    java.text.DateFormat.SHORT,
                    Locale.getDefault());

            java.text.DateFormat dateOnlyFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM,
                    Locale.getDefault());

            java.text.DateFormat timeOnlyFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT,
                    Locale.getDefault());

            // Display if last update was less than a minute ago
            long timeDiff = new Date().getTime();

            // The millisecond difference is divided as a long, so it truncates to whole minutes:
            // 45 seconds gives 0 and the text says "just now", while 150 seconds gives 2 and a
            // relative span such as "2 minutes ago" is shown.
            int diffMinutes = Math.round(Math.abs(timeDiff - time) / (60 * 1000));

            lastUpdateText.setText(getString(R.string.home_last_update) + " " + (diffMinutes < 1
                    ? getString(R.string.home_refreshtext_just_now)
                    : DateUtils.getRelativeTimeSpanString(time)));

            lastUpdateText.setVisibility(View.VISIBLE);
        }
    }

    public final void showSyncNotification(int count) {

        NotificationManagerCompat notificationCompat = NotificationManagerCompat.from(this);

        // The same id is passed to ObservationUtils.cancelNotification in refreshUnfinishedCounts,
        // so each call replaces or removes this one notification.
        int notifyId = 35216;

        // The first call configures the shared builder's tap and delete intents; subsequent calls
        // only refresh the text and count below.
        if (notificationBuilder == null) {
            if (NotificationHelper.instance == null) {
                NotificationHelper.instance = new NotificationHelper(this);
            }
            notificationBuilder = NotificationHelper.instance.syncBuilder;

            Intent activityIntent = new Intent(getApplicationContext(), HomeFragmentActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing home activity forward instead of
            // stacking a new instance when the notification is tapped.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent;
            // FLAG_IMMUTABLE is only available from API 23, so older devices get the mutable
            // variant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            notificationBuilder.setContentIntent(pendingIntent);

            // Swiping the notification away broadcasts to NotificationSyncBroadcastReceiver with
            // the extra value "sync".
            Intent deleteIntent = new Intent(getApplicationContext(), NotificationSyncBroadcastReceiver.class);
            deleteIntent.putExtra("notification_delete_type", "sync");
            PendingIntent pendingIntentDeleteIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                pendingIntentDeleteIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, deleteIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntentDeleteIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, deleteIntent, 0);
            }

            notificationBuilder.setDeleteIntent(pendingIntentDeleteIntent);
        } else {
            Notification syncNotification = notificationBuilder.build();
            syncNotification.flags = Notification.FLAG_ONGOING_EVENT;
        }

        // Counts above one use the plural format string with the number; one or fewer use the
        // singular text.
        if (count > 1) {
            notificationBuilder.setContentText(String.format(getString(R.string.home_button_synchronisation_plural), count));
        } else {
            notificationBuilder.setContentText(getString(R.string.home_button_synchronisation_singular));
        }

        // Sets the number attached to the notification to the pending observation count.
        notificationBuilder.setNumber(count);

        Notification notification = notificationBuilder.build();

        notificationCompat.notify(notifyId, notification);
    }

    /**
     * Builds one button per NamedList entry; each entry's name is a form id and a non-empty items
     * list marks forms filled in simultaneously. The label comes, in rising priority, from the
     * taxonomic group, the field protocol's localised label, then the project of the form's first
     * ready observation.
     */
    public final void addUnfinishedFormButtons(ArrayList unfinishedForms, DaoSession currentSession) {
        unfinishedFormsContainer.removeAllViews();

        ObservationDao observationDao = currentSession.getObservationDao();
        FormDao formDao = currentSession.getFormDao();

        ObjectMapper mapper = new ObjectMapper();

        for (Object unfinishedForm : unfinishedForms) {
            NamedList nl = (NamedList) unfinishedForm;
            boolean hasSimultaneousForms = (nl.items.size() > 0);

            QueryBuilder qb = observationDao.queryBuilder();

            // Only observations of this form flagged form_ready are counted for the button text.
            qb.where(ObservationDao.Properties.Id_form.eq(nl.name),
                    ObservationDao.Properties.Form_ready.eq(true));

            List observations = qb.list();

            int nbObs = observations.size();

            // get the form
            qb = formDao.queryBuilder();
            qb.where(FormDao.Properties.Id_form.eq(nl.name));
            Form f = (Form) qb.unique();

            String protocolName = "";
            String websiteId = "";
            // The form's protocol_data JSON supplies protocol_name and id_website under a
            // "protocol" object; if parsing fails both stay empty and the protocol label lookup is
            // skipped.
            String protocolDataString = f.getProtocol_data();
            if (protocolDataString != null) {
                try {
                    JsonNode protocol = mapper.readTree(protocolDataString).get("protocol");
                    if (protocol != null) {
                        protocolName = protocol.get("protocol_name").textValue();
                        websiteId = protocol.get("id_website").textValue();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            String buttonLabel = "";
            // The field protocol label is looked up only when both the protocol name and website
            // are known.
            if (!protocolName.equals("") && !websiteId.equals("")) {
                // check in field_protocol
                QueryBuilder<FieldProtocol> qb_field_protocol = currentSession.getFieldProtocolDao().queryBuilder();
                qb_field_protocol.where(FieldProtocolDao.Properties.Id_website.eq(Integer.parseInt(websiteId)),
                        FieldProtocolDao.Properties.Protocol_name.eq(protocolName));

                List field_protocol_list = qb_field_protocol.list();
                if (field_protocol_list.size() > 0) {
                    FieldProtocol fieldProtocol = (FieldProtocol) field_protocol_list.get(0);
                    String jsonData = fieldProtocol.getJson_data();
                    try {
                        JsonNode forms = mapper.readTree(jsonData).get("button_label");
                        if (forms != null) {
                            // The device language is turned into a numeric id, which indexes
                            // LanguageCodes.languageCodes; element 1 of that entry, upper-cased,
                            // forms the key "TEXT_<LANGUAGE>", with TEXT_ENGLISH as fallback.
                            String lan = Locale.getDefault().getLanguage();
                            lan = ObservationUtils.getLanguageId(lan);
                            int radID = Integer.parseInt(lan);
                            String[] languageList = (String[]) LanguageCodes.languageCodes.get(radID);
                            JsonNode text = forms.get("TEXT_" + languageList[1].toUpperCase());
                            if (text != null) {
                                buttonLabel = text.textValue();
                            } else {
                                JsonNode label_english = forms.get("TEXT_ENGLISH");
                                if (label_english != null) {
                                    buttonLabel = label_english.textValue();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while reading the label leaves buttonLabel empty so the
                        // taxonomic group fallback below applies.
                        AppLog.error("FieldNotes", "button label error");
                        crashReporter.recordException(e);
                    }
                }
            }
            String idUniversal = "";
            Integer projectWebsiteId = 0;
            // A project attached to the first ready observation overrides any protocol label.
            if (nbObs > 0) {
                Observation o = (Observation) observations.get(0);
                String idProject = o.getId_project();
                if (idProject != null && !idProject.equals("")) {
                    Long idTaxoGroup = f.getId_taxo_group();

                    // The project's website is looked up through the preference
                    // taxo_website_<group>, defaulting to -1 so no project matches when it is
                    // absent.
                    Integer idWebsite = Integer.parseInt(preferences.getString("taxo_website_" + idTaxoGroup, "-1"));

                    QueryBuilder<Project> qb_projects = currentSession.getProjectDao().queryBuilder();
                    qb_projects.where(ProjectDao.Properties.Id_universal.eq(idProject),
                            ProjectDao.Properties.Id_website.eq(idWebsite));

                    Project project = qb_projects.unique();

                    if (project != null) {
                        buttonLabel = project.getProject_name();
                        idUniversal = project.getId_universal();
                        projectWebsiteId = project.getId_website();
                    }
                }
            }

            // The last fallback resolves a string resource named taxo_group_<id> by name, or the
            // map_list_empty text when the group id is 0.
            if (buttonLabel.equals("")) {
                Long idTaxoGroup = f.getId_taxo_group();
                buttonLabel = getString(idTaxoGroup != 0 ? getResources().getIdentifier("taxo_group_" + idTaxoGroup, "string", getApplicationInfo().packageName) : R.string.map_list_empty);
            }

            Long formTime = f.getTime_start();
            String time = "";

            // Forms without a start time show an empty time after the comma.
            if (formTime != null) {
                Date timeObject = new Date(formTime);
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                time = dateFormat.format(timeObject);
            }

            Button b = new Button(new ContextThemeWrapper(getBaseContext(), R.style.ButtonDrareren2));
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; margins are 5dp top and
            // bottom and 30dp at each side, with a 40dp minimum height.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);

            int topBottomMargin = ObservationUtils.dpToPx(5, getResources());
            layoutParams.setMargins(0, topBottomMargin, 0, topBottomMargin);
            int startEndMargin = ObservationUtils.dpToPx(30, getResources());
            layoutParams.setMarginStart(startEndMargin);
            layoutParams.setMarginEnd(startEndMargin);

            b.setLayoutParams(layoutParams);
            b.setBackgroundResource(R.drawable.btn_default_holo_dark);
            b.setMinHeight(ObservationUtils.dpToPx(40, getResources()));

            // Form ids are built in startNewForm as user_time_rowId, so part 2 is the row id:
            // "12_<millis>_7" yields the line "7) label, 09:30".
            String ids = "\n" + new Integer(nl.name.split("_")[2]) + ") " + buttonLabel + ", " + time;
            // For simultaneous forms the lines list each related form instead of this one, all
            // sharing this form's label and time.
            if (hasSimultaneousForms) {
                String s = "";
                for (String form : (List<String>) nl.items) {
                    Integer idLabel = new Integer(form.split("_")[2]);
                    s = s + "\n" + idLabel + ") " + buttonLabel + ", " + time;
                }
                ids = s;
            }
            // Simultaneous forms use their own text; otherwise the plural format is used for more
            // than one ready observation and the singular format for zero or one.
            if (hasSimultaneousForms) {
                b.setText(getString(R.string.home_start_editing_unfinished_form_simultaneous) + ids);
            } else {
                if (nbObs > 1) {
                    b.setText(String.format(getString(R.string.home_start_editing_unfinished_form_plural), nbObs) + ids);
                } else {
                    b.setText(String.format(getString(R.string.home_start_editing_unfinished_form), nbObs) + ids);
                }
            }

            // The listener receives the whole entry and the project found above, so resuming can
            // reopen every simultaneous form.
            b.setOnClickListener(new ResumeFormDialog(this, nl, idUniversal, projectWebsiteId, hasSimultaneousForms));
            unfinishedFormsContainer.addView(b);
        }
    }

    /**
     * Expects the nested map returned by getRunningProtocolPlaces: label, then site key, then
     * visit number mapped to the list of recorded place ids. One button is added per visit.
     */
    public final void addRunningProtocolButtons(HashMap runningProtocolPlaces) {
        runningProtocolsContainer.removeAllViews();

        for (Object o : runningProtocolPlaces.entrySet()) {
            Map.Entry pairs = (Map.Entry) o;

            HashMap rf = (HashMap) pairs.getValue();

            for (Object value : rf.entrySet()) {
                Map.Entry pairs2 = (Map.Entry) value;

                HashMap rf2 = (HashMap) pairs2.getValue();

                for (Object o2 : rf2.entrySet()) {
                    Map.Entry pairs3 = (Map.Entry) o2;

                    Button b = new Button(new ContextThemeWrapper(getBaseContext(), R.style.ButtonDrareren2));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);

                    int topBottomMargin = ObservationUtils.dpToPx(5, getResources());
                    layoutParams.setMargins(0, topBottomMargin, 0, topBottomMargin);
                    int startEndMargin = ObservationUtils.dpToPx(30, getResources());
                    layoutParams.setMarginStart(startEndMargin);
                    layoutParams.setMarginEnd(startEndMargin);

                    b.setLayoutParams(layoutParams);

                    b.setBackgroundResource(R.drawable.btn_default_holo_dark);
                    b.setMinHeight(ObservationUtils.dpToPx(40, getResources()));
                    Integer idVisit = (Integer) pairs3.getKey();

                    String visitText = "";
                    // The visit number prefix is shown only when the same site has more than one
                    // unfinished visit.
                    if (rf2.size() > 1) {
                        visitText = idVisit + ") ";
                    }

                    // Site key: protocol_name:id_website:id_universal:ref_place
                    String[] hashKeys = ((String) pairs2.getKey()).split(":");
                    // Keys with fewer than four parts are logged and skipped; a fifth part, which
                    // appears when a component itself contains a colon, is appended after the
                    // place reference.
                    if (hashKeys.length > 3) {
                        String extraCode = "";
                        if (hashKeys.length > 4) {
                            extraCode = ":" + hashKeys[4];
                        }
                        // The count is the number of places already recorded for this visit; a key
                        // "transect:3:abc:R12" shows "Label: R12" and resumes protocol "transect"
                        // on website 3 for site "abc".
                        b.setText(String.format(getString(R.string.home_start_editing_unfinished_protocol_places), ((ArrayList) pairs3.getValue()).size()) + "\n" + visitText + pairs.getKey() + ": " + hashKeys[3] + extraCode);
                        b.setOnClickListener(new ResumeProtocolDialog(this, hashKeys[0], Integer.parseInt(hashKeys[1]), hashKeys[2], idVisit));
                        runningProtocolsContainer.addView(b);
                    } else {
                        AppLog.error("FieldNotes", "Missing 3 parts in " + ((String) pairs2.getKey()));
                    }
                }
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Looks the drawer up again before use; an open drawer consumes the back press instead of
        // leaving the activity.
        drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle must see configuration changes so its icon state matches the new
        // layout.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and before any content is set,
        // otherwise Android rejects the request.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        AppLog.info("FieldNotes", "HomeFragmentActivity onCreate");

        // A fresh creation clears any saved-state flag left from a previous instance.
        stateSaved = false;

        // Get the extras from the Intent
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            visitor = extras.getBoolean("IS_VISITOR");
        }

        fragments = new SparseArray();
        // The static tab arrays are rebuilt on every creation; array position matters because the
        // favourite-tab preference indexes mainTabs, and defaultTabs holds only AROUND for users
        // who are not logged in.
        mainTabs = new DrawerSection[]{DrawerSection.MINE_LOCAL, DrawerSection.MINE,
                DrawerSection.MINE_VERIF, DrawerSection.AROUND, DrawerSection.RARE};

        defaultTabs = new DrawerSection[]{mainTabs[3]};

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // A positive stored user id is the only test for being logged in.
        loggedIn = (preferences.getInt("user_id", 0) > 0);

        syncHelper = new IndexedValueListener(this, 0);

        locationRequest = LocationRequest.create();
        locationRequest.setInterval(1000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setFastestInterval(1000L);

        if (!isLocationClientReady()) {
            locationClient = new LocationClient(this);
        }

        // Both location permissions are requested together, and the preference key controls
        // whether the explanation dialog is shown; onCreate resets that key to true further down.
        permissionHelper = new PermissionRequester(this,
                R.string.home_permission_ask_position_title,
                R.string.home_permission_ask_position_message,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                "display_permission_dialog_location");

        // Use a new layout
        rootLayout = new FrameLayout(this);
        // The FrameLayout root lets the first-start helper overlay be inflated on top of the home
        // layout later.
        setContentView(rootLayout);
        LayoutInflater.from(this).inflate(R.layout.activity_home, rootLayout);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setTitle(R.string.home_title);

        lastUpdateText = findViewById(R.id.home_activity_refreshed_last);
        FloatingActionButton fab = findViewById(R.id.fab);

        // The add button is only for logged-in non-visitors; the mobile_use_object setting equal
        // to 1 switches its listener to object mode.
        if (loggedIn && !visitor) {
            // change onClick depending on the setting
            int useObjects = preferences.getInt("mobile_use_object", 0);
            boolean displayObjects = useObjects == 1;

            fab.setOnClickListener(new AddObservationFabListener(this, displayObjects));

        } else {
            fab.setVisibility(View.GONE);
        }

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);

        drawerLayout = findViewById(R.id.drawer_layout);

        // The toggle is registered as drawer listener so opening and closing update the action bar
        // icon.
        drawerToggle = new HomeDrawerToggle(this,
                drawerLayout);
        drawerLayout.addDrawerListener(drawerToggle);

        navigationView = findViewById(R.id.left_drawer);
        // Hides the scrollbar of the navigation menu list, which is the view's first child.
        if (navigationView != null) {
            NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.getChildAt(0);
            if (navigationMenuView != null) {
                navigationMenuView.setVerticalScrollBarEnabled(false);
            }
        }
        // Logged-in users get the full menu, minus statistics and local objects unless their
        // settings equal 1.
        if (loggedIn) {
            navigationView.inflateMenu(R.menu.activity_home_nav_view);
            if (preferences.getInt("mobile_use_stats", 0) != 1) {
                navigationView.getMenu().
                        findItem(R.id.menu_navigation_drawer_records).
                        getSubMenu().
                        removeItem(R.id.nav_statistics);
            }
            if (preferences.getInt("mobile_use_object", 0) != 1) {
                navigationView.getMenu().
                        findItem(R.id.menu_navigation_drawer_tools).
                        getSubMenu().
                        removeItem(R.id.nav_objects_local);
            }
        } else {
            navigationView.inflateMenu(R.menu.activity_home_nav_view_not_logged);
        }

        // All drawer item selections are routed to ServiceCallbacks with code 2.
        navigationView.setNavigationItemSelectedListener(new ServiceCallbacks(this, 2));

        // Get account info to display it in left drawer
        String email = preferences.getString("user_login", "");
        String name = preferences.getString("user_firstname", "") + " " +
                preferences.getString("user_lastname", "");

        // View from the nav menu has access to the header
        View header = navigationView.getHeaderView(0);
        TextView nameView = header.findViewById(R.id.nav_drawer_header_name);
        TextView emailView = header.findViewById(R.id.nav_drawer_header_email);

        nameView.setText(name);
        emailView.setText(email);

        Runnable activityTask = new HomeActivityTask(this, 1);

        runOnUiThread(activityTask);

        // Re-enable the permission explanation dialogs
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("display_permission_dialog_location", true);
        editor.putBoolean("display_permission_dialog_storage_obs_scan", true);
        editor.apply();

        // The session is opened with its second argument true and released immediately; exceptions
        // are recorded so creation continues.
        try {
            DaoSessionHelper.openSession(this, true);
        } catch (Exception e) {
            crashReporter.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }

        // Users neither logged in nor visiting go straight to login; otherwise the migration and
        // delayed task run only when no database upgrade is running or failed, no species load is
        // active and no check is pending.
        if (!loggedIn && !visitor) {
            FormNavigator.goToLogin(this);
        } else if (!OpenHelperWrapper.OpenHelper.isUpgrading() && !OpenHelperWrapper.OpenHelper.hasUpgradeError() && loadTask == null && !pendingCheck) {

            String shortcutPreference = "preference_key_species_shortcut";

            // Shortcuts stored as JSON in an older preference are moved into a group named by the
            // shortcut_group_oldtimer string; each entry in the "shortcuts" array needs "shortcut"
            // and "id_species", with an optional "color".
            if (preferences.contains(shortcutPreference)) {
                final String shortcutJson = preferences.getString("preference_key_species_shortcut", "");
                if (!shortcutJson.equals("")) {
                    try {
                        JSONObject elements = new JSONObject(shortcutJson);
                        ShortcutGroup groupOldtimer = ShortcutManager.createDefaultGroup(this, getString(R.string.shortcut_group_oldtimer));
                        // When createDefaultGroup returns null the group is searched by name among
                        // the groups fetched for id 0.
                        if (groupOldtimer == null) {
                            ArrayList shortcutGroupsIds = new ArrayList();
                            shortcutGroupsIds.add(0L);
                            List<ShortcutGroup> shortcutGroups = ShortcutManager.getShortcutGroups(shortcutGroupsIds, this,
                                    true, Collections.emptyList());
                            for (ShortcutGroup shortcutGroup : shortcutGroups) {
                                if (shortcutGroup.name.equals(getString(R.string.shortcut_group_oldtimer))) {
                                    groupOldtimer = shortcutGroup;
                                    break;
                                }
                            }
                        }
                        // Without a group nothing is migrated and the preference is kept, so the
                        // migration is retried on the next creation.
                        if (groupOldtimer != null) {
                            for (int i = 0; i < elements.getJSONArray("shortcuts").length(); i++) {
                                // Entries without a color key get this default.
                                String colorCode = "FFCA28"; // default color
                                if (elements.getJSONArray("shortcuts").getJSONObject(i).has("color"))
                                    colorCode = elements.getJSONArray("shortcuts").getJSONObject(i).getString("color");
                                ShortcutManager.addShortcut(this,
                                        elements.getJSONArray("shortcuts").getJSONObject(i).getString("shortcut"),
                                        groupOldtimer.id,
                                        colorCode,
                                        Long.valueOf(elements.getJSONArray("shortcuts").getJSONObject(i).getString("id_species")),
                                        preferences);
                            }
                            // Clearing the old preference prevents a second migration, and
                            // preferences_sync set to 1 marks settings for synchronisation; the
                            // editor from above is reused.
                            editor.putString(shortcutPreference, "");
                            editor.putInt("preferences_sync", 1);
                            editor.apply();
                        }
                    } catch (Exception e) {
                        // A malformed entry aborts the loop, leaving the old preference in place
                        // for a later retry.
                        AppLog.error("FieldNotes", "Error migrating shortcuts:" + e.getMessage());
                        crashReporter.recordException(e);
                    }
                }
            }

            Handler handler = new Handler();

            // Posted on the main thread's Handler to run ten seconds after creation.
            handler.postDelayed(new HomeActivityTask(this, 2), 10000);
        }

        syncButton = findViewById(R.id.home_button_synchronisation);

        // The sync button asks for confirmation through SyncConfirmDialog before anything is sent.
        syncButton.setOnClickListener(new SyncConfirmDialog(this));

        unfinishedFormsContainer = findViewById(R.id.home_button_unfinished_forms);
        runningProtocolsContainer = findViewById(R.id.home_button_running_protocols);

        // Display the right fragment
        if (loggedIn) {
            // The stored favourite is 1-based text: "2" gives index 1, the MINE tab, and "6" wraps
            // through the modulo to index 0, MINE_LOCAL.
            int numFavorite = Integer.parseInt(preferences.getString("preference_key_favorite_observation", "1")) - 1;
            displayFragment(mainTabs[numFavorite % mainTabs.length]);
        } else {
            displayFragment(defaultTabs[0 % defaultTabs.length]);
        }

        // show the helper once if user has not yet dismiss it
        if (loggedIn && preferences.getBoolean("first_start", true)) {
            LayoutInflater.from(this).inflate(R.layout.activity_home_helper, rootLayout);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate((loggedIn) ? R.menu.activity_home_logged : R.menu.activity_home_notlogged, menu);
        return true;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        AppLog.info("FieldNotes","HomeFragmentActivity onDestroy");

        // Posted to the UI thread with code 3 after the superclass has destroyed the activity.
        runOnUiThread(new HomeActivityTask(this, 3));

        // Remove AsyncTasks
        if (syncTask != null) {
            // Running background tasks are cancelled with interruption so they do not outlive the
            // activity.
            syncTask.cancel(true);
        }

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (locationTask != null) {
            locationTask.cancel(true);
        }

        // Tells the shared database helper that its linked activity is gone.
        OpenHelperWrapper.OpenHelper.getInstance(this).linkedActivityDestroyed();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the drawer and is consumed; other keys go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            drawerLayout = findViewById(R.id.drawer_layout);
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // If the last database upgrade failed, try to open the database again and ignore the item
        boolean upgrade = OpenHelperWrapper.OpenHelper.lastUpgradeSuccess();

        // The session is reopened with its second argument false; the item itself is still ignored
        // this time because upgrade was read before the reopen.
        if (!upgrade) {
            try {
                DaoSessionHelper.openSession(this, false);
            } catch (Exception e) {
                crashReporter.recordException(e);
            } finally {
                DaoSessionHelper.release();
            }
        }

        if (upgrade) {
            // Handle other action bar items...
            switch (item.getItemId()) {
                case R.id.menu_login:
                    FormNavigator.goToLogin(this);
                    return true;
                case R.id.menu_add_direct_form:
                    // Direct forms from the action bar are always current, not previous, entries.
                    addDirectForm(false);
                    return true;
                case R.id.menu_add_direct_observation:
                    // A new observation from the menu is current and has no project.
                    startNewObservation(false, 0, "");
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        } else {
            return false;
        }
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();

        AppLog.info("FieldNotes", "HomeFragmentActivity onPostCreate");
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permissionGranted = true;
        // The request counts as granted only if every result is granted; an empty results array
        // leaves permissionGranted true.
        for (int i : grantResults) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
                break;
            }
        }

        // Code 300 comes from displayFragment and fetches without checking locationRequested; code
        // 301 comes from requestLocationIfPermitted and checks the flag under lock first.
        if (requestCode == 300 &&
                permissionGranted) {
            fetchLastLocation();
        }

        if (requestCode == 301 && permissionGranted) {
            synchronized (lock) {
                if (!locationRequested) {
                    fetchLastLocation();
                }
            }
        }
    }

    @Override
    public final void onResume() {
        // displayIt is set below; updateObservations becomes true only when another screen flagged
        // changed observations.
        boolean displayIt, updateObservations = false;

        super.onResume();

        AppLog.info("FieldNotes", "HomeFragmentActivity onResume");

        stateSaved = false;

        // See if we are back from another activity which updated things
        if (preferences.getString("obs_is_updated", "0").equals("1")) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("obs_is_updated", "0");
            editor.apply();
            // update the ListView (fragment)
            updateObservations = true;
        }

        // Reuse the last saved location if it is less than 5 minutes old
        Long lastLocationTime = preferences.getLong("last_localisation_time", Long.parseLong("0"));

        // 300000 ms is five minutes; a stored location older than that is ignored here, and its
        // accuracy defaults to Float.MAX_VALUE when absent.
        displayIt = (new Date().getTime() - lastLocationTime < 300000L);
        if (displayIt) {
            lastLongitude = Double.parseDouble(preferences.getString("last_longitude", "0"));
            lastLatitude = Double.parseDouble(preferences.getString("last_latitude", "0"));
            lastAccuracy = preferences.getFloat("last_accuracy", Float.MAX_VALUE);
        }

        // Check if user is logged in
        loggedIn = (preferences.getInt("user_id", 0) > 0);

        // If not logged in ask for log register
        if (!loggedIn && !visitor) {
            FormNavigator.goToLogin(this);
        } else if (!loggedIn && visitor) {
            MapPositionUtils.checkPlayServices(this);
        } else {
            // The count before refreshing is kept to detect changes: going from 3 to 2 pending
            // observations switches to the local tab, but the initial -1 never does.
            int old_unfinished_observation_count = unfinishedObservationCount;

            // Check if there are new unfinished observations (since fragments will only be refreshed if switched)
            refreshUnfinishedCounts();

            if ((old_unfinished_observation_count != -1 && old_unfinished_observation_count != unfinishedObservationCount) || updateObservations) {
                displayFragment(DrawerSection.MINE_LOCAL);
            }

            // update that tab of displayable fragments
            if (currentView != null) {
                if (currentView.getId() == R.id.fragment_mine_local) {
                    if (fragments.size() > 0 && fragments.get(0) != null) {
                        ((HomeFragment) fragments.get(0)).refresh();
                    }
                } else if (currentView.getId() == R.id.fragment_object_local) {
                    if (fragments.size() > 0 && fragments.get(5) != null) {
                        ((HomeFragment) fragments.get(5)).refresh();
                    }
                } else {
                    for (int i = 0; i < fragments.size(); i++) {
                        HomeFragment fragment = (HomeFragment) fragments.valueAt(i);

                        if (fragment.getId() == currentView.getId()) {
                            Long lastUpdate = fragment.getLastUpdate(preferences);

                            showLastUpdate(lastUpdate);

                            break;
                        }
                    }
                }
            }

            MapPositionUtils.checkPlayServices(this);

        }
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        AppLog.info("FieldNotes", "HomeFragmentActivity onSaveInstanceState");

        // Marks that fragment transactions may now fail; displayFragment logs this flag when a
        // commit throws.
        stateSaved = true;
    }

    @Override
    public final void onStart() {
        super.onStart();
        AppLog.info("FieldNotes", "HomeFragmentActivity onStart");
    }

    @Override
    public final void onStop() {
        AppLog.info("FieldNotes", "HomeFragmentActivity onStop");

        // Updates are stopped only when a client exists, permission is granted and a request is
        // active; the flag is then cleared so the next start can request again.
        if (locationClient != null && permissionHelper.isGranted()) {

            if (isLocationClientReady()) {
                if (locationRequested) {
                    Runnable stopLocationTask = new HomeActivityTask(this, 0);

                    runOnUiThread(stopLocationTask);
                    locationRequested = false;
                }
            }
        }

        // The superclass is called last, after location handling.
        super.onStop();
    }

    /**
     * Appends one entry at the same position to each of the parallel lists so they stay aligned by
     * index. The subtitle is the description, a newline if it is non-empty, the website name, then
     * " (name - host)" or " (host)": description "Ponds" and name "North" give "Ponds\nNorth
     * (North - host)".
     */
    public final void addProjectButtons(DaoSession currentSession, String websiteUrl, String websiteName, int id_website, Project project, ArrayList entries, ArrayList positions, ArrayList subtitles, ArrayList projects, ArrayList websites, ArrayList idTaxoGroups) {
        entries.add(project.getProject_name());
        positions.add(id_website);
        String websiteString = (!websiteName.equals("")
                ? " (" + websiteName + " - "
                : " (");
        websiteString = websiteString + getWebsiteUrl(currentSession, "" + project.getId_website()) + ")";
        String projectDescriptionExtra = project.getProject_description();
        projectDescriptionExtra = !projectDescriptionExtra.equals("") ? projectDescriptionExtra + "\n" : projectDescriptionExtra;
        projectDescriptionExtra = projectDescriptionExtra + websiteName + websiteString;
        subtitles.add(projectDescriptionExtra);
        // The project key is the website URL prefix followed by the project's universal id.
        projects.add(websiteUrl + project.getId_universal());
        websites.add(project.getId_website());

        // Each project contributes a list with its taxonomic group, or an empty list when it has
        // none.
        ArrayList taxoGroups = new ArrayList();

        if (project.getId_taxogroup() != null) {
            taxoGroups.add(project.getId_taxogroup());
        }

        idTaxoGroups.add(taxoGroups);
    }

    public final void showAskPasswordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.ask_email_password_view, null);
        builder.setView(view);
        final EditText emailEditText = view.findViewById(R.id.email);
        final EditText passwordEditText = view.findViewById(R.id.password);
        String oldUserEmail = preferences.getString("user_login", "");
        // A stored login becomes the email hint so the user sees which account needs a new
        // password.
        if (oldUserEmail.compareTo("") != 0) {
            emailEditText.setHint(oldUserEmail);
        } else {
            emailEditText.setHint(R.string.login_edittext_email_hint);
        }
        passwordEditText.setHint(R.string.login_edittext_password_hint);
        // Focus goes to the password field since the email usually stays the same.
        passwordEditText.requestFocus();
        builder.setTitle(R.string.home_dialog_ask_password_title)
                .setMessage(R.string.home_dialog_ask_password_message)
                .setPositiveButton(R.string.home_dialog_ask_password_update_password, new PasswordDialogListener(this, passwordEditText, emailEditText, oldUserEmail))
                .setNegativeButton(R.string.home_dialog_ask_password_close, new CancelDialogClickListener(0));
        builder.show();
    }

    public final void addDirectForm(boolean isPrevious) {
        // A form with no protocol, project, site or visit.
        startNewForm(isPrevious, "", 0, "", "", 0);
    }

    public final void startNewForm(boolean isPrevious, String protocolName, Integer protocolIdWebsite, String siteIdUniversal, String place_id_universal, Integer visitNumber) {
        // Read from default preferences, which is the same store as the preferences field.
        int userId = PreferenceManager.getDefaultSharedPreferences(this).getInt("user_id", 0);

        Form fc = new Form();
        fc.setSent(false);

        try {
            DaoSession session = DaoSessionHelper.openSession(this, true);

            FormDao formDao = session.getFormDao();
            // The row is inserted first so its generated id can become part of the form id.
            formDao.insert(fc);

            // The id is user_millis_rowId; user 12 and row 7 give "12_<millis>_7", and
            // addUnfinishedFormButtons displays the trailing 7.
            fc.setId_form(userId + "_" + new Date().getTime() + "_" + fc.getId().toString());

            formDao.update(fc);

            Intent intent;

            if (!isPrevious) {
                ObservationDao observationDao = session.getObservationDao();
                long timestampVerif = new Date().getTime();
                // A current form also creates its first observation with source 3, linked to the
                // form and the given site id.
                Observation o = ObservationSaver.createObservation(preferences,
                        session,
                        observationDao,
                        userId,
                        3,
                        false,
                        fc,
                        timestampVerif, siteIdUniversal);

                // With a protocol and no place, ProtocolSiteActivity asks for the site; with a
                // place whose site exists, ProtocolPlaceActivity opens on that site and visit; if
                // no site matches, it falls back to site selection.
                if (!protocolName.equals("")) {
                    if (place_id_universal.equals("")) {
                        intent = new Intent(this, ProtocolSiteActivity.class);

                        intent.putExtra("PROTOCOL_NAME", protocolName);
                        intent.putExtra("PROTOCOL_ID_WEBSITE", protocolIdWebsite);
                    } else {
                        SiteDao siteDao = session.getSiteDao();
                        QueryBuilder<Site> qb = siteDao.queryBuilder();

                        qb.where(SiteDao.Properties.Id_universal.eq(place_id_universal));

                        List<Site> sites = qb.list();

                        if (sites.size() > 0) {
                            intent = new Intent(this, ProtocolPlaceActivity.class);

                            intent.putExtra("SITE_ID", sites.get(0).getId_universal());
                            intent.putExtra("PROTOCOL_SITE_CODE", sites.get(0).getSquare_number());
                            intent.putExtra("PROTOCOL_LOCAL_SITE_CODE", sites.get(0).getLocal_site_code());
                            intent.putExtra("PROTOCOL_SITE_SHOWN", false);

                            intent.putExtra("PROTOCOL_NAME", protocolName);
                            intent.putExtra("PROTOCOL_ID_WEBSITE", protocolIdWebsite);
                            intent.putExtra("PROTOCOL_VISIT_NUMBER", visitNumber);
                        } else {
                            AppLog.error("FieldNotes", "site_id_universal was given but not linked to a site, fallback");
                            intent = new Intent(this, ProtocolSiteActivity.class);
                            intent.putExtra("PROTOCOL_NAME", protocolName);
                            intent.putExtra("PROTOCOL_ID_WEBSITE", protocolIdWebsite);
                        }

                    }
                } else if (!siteIdUniversal.equals("")) {
                    intent = new Intent(this, FormCommentActivity.class);
                    intent.putExtra("EXTRA_PROJECT_ID", siteIdUniversal);
                    intent.putExtra("PROJECT_ID_WEBSITE", protocolIdWebsite);
                } else {
                    intent = new Intent(this, FormCommentActivity.class);
                }
                // Every current-form path passes the new observation, form id and verification
                // timestamp.
                intent.putExtra("OBSERVATION_ID", o.getId());
                intent.putExtra("FORM_ID", fc.getId());
                intent.putExtra("EXTRA_TIMESTAMP_VERIF", timestampVerif);
            } else {
                long timestampVerif = new Date().getTime();

                SharedPreferences.Editor editor = preferences.edit();

                // A previous form stores its id, no observation, the timestamp and source 3 in
                // preferences before the date and time screen opens.
                editor.putLong("last_id_form", fc.getId());
                editor.putLong("last_id_observation", 0);
                editor.putLong("last_timestamp", timestampVerif);
                editor.putInt("last_source", 3);
                editor.apply();

                intent = new Intent(this, DateTimeFormIsPreviousActivity.class);

                intent.putExtra("FORM_ID", fc.getId());
                intent.putExtra("EXTRA_TIMESTAMP_VERIF", timestampVerif);
            }

            // Any failure before this line is recorded and no activity starts; the session is
            // released either way.
            startActivity(intent);
        } catch (SQLiteException e) {
            crashReporter.recordException(e);
        } catch (Exception e) {
            crashReporter.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }
    }

    public final void startNewObservation(boolean isPrevious, Integer projectIdWebsite, String project_id_universal) {
        try {
            DaoSession s = DaoSessionHelper.openSession(this, true);
            ObservationDao observationDao = s.getObservationDao();

            Integer userId = preferences.getInt("user_id", 0);
            // Source 2 marks a previous observation and 1 a current one.
            int source = isPrevious ? 2 : 1;
            long timestampVerif = new Date().getTime();
            Observation o = ObservationSaver.createObservation(preferences,
                    s,
                    observationDao,
                    userId,
                    source,
                    false,
                    null,
                    timestampVerif,
                    project_id_universal);

            // Previous observations first ask for date and time; current ones go to the next form
            // screen with the verification timestamp.
            if (isPrevious) {
                Intent intent = new Intent(this, DateTimeActivity.class);
                intent.putExtra("OBSERVATION_ID", o.getId());
                intent.putExtra("EXTRA_TIMESTAMP_VERIF", timestampVerif);
                startActivity(intent);
            } else {

                Bundle forwardedExtras = new Bundle();
                forwardedExtras.putLong("EXTRA_TIMESTAMP_VERIF", timestampVerif);

                // Project extras are forwarded only when a project id is given.
                if (!project_id_universal.equals("")) {
                    forwardedExtras.putString("EXTRA_PROJECT_ID", project_id_universal);
                    forwardedExtras.putInt("PROJECT_ID_WEBSITE", projectIdWebsite);
                }
                FormNavigator.startNextFormActivity(this, o.getId(), forwardedExtras);
            }
        } catch (Exception e) {
            crashReporter.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }
    }

    public final void refreshUnfinishedCounts() {
        try {
            DaoSession currentSession = DaoSessionHelper.openSession(this, false);

            ObservationDao observationDao = currentSession.getObservationDao();
            PlaceDao placeDao = currentSession.getPlaceDao();

            // Running protocol places are turned into the form ids whose observations must wait
            // until their visit is complete.
            HashMap runningProtocolPlaces = getRunningProtocolPlaces();
            ArrayList placeIds = ObservationUtils.getRunningProtocolObservations(this, runningProtocolPlaces);

            // Count unfinished observations and places/sites (to manage protocols)
            QueryBuilder qb = observationDao.queryBuilder();

            // Counts finished observations that have a species, excluding those of running
            // protocol visits.
            qb.where(ObservationDao.Properties.Finished.eq(true), ObservationDao.Properties.Id_specie.notEq(0));

            Property p = ObservationDao.Properties.Id_form;
            // The raw " IS NULL" condition selects observations without a form. It is combined
            // with a condition on the protocol form ids: those of running visits wait, as at sync.
            qb.whereOr(new WhereCondition.PropertyCondition(p, " IS NULL"), p.notIn(placeIds));

            // The count loads every matching row and takes the list size.
            unfinishedObservationCount = qb.list().size();

            QueryBuilder qbPlace = placeDao.queryBuilder();

            // Finished places not yet sent count toward the places text on the sync button.
            qbPlace.where(PlaceDao.Properties.Finished.eq(true), PlaceDao.Properties.Sent.notEq(1));

            unfinishedPlaceCount = qbPlace.list().size();

            hasUnfinishedForms = false;
            ArrayList unfinishedForms = ObservationUtils.getUnfinishedForms(this);

            if (unfinishedForms.size() > 0) {
                hasUnfinishedForms = true;
            }

            // FAB margins, the bottom one grows when observations wait for synchronisation
            int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0F, getResources().getDisplayMetrics());
            int rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0F, getResources().getDisplayMetrics());

            String placesButtonString = "";

            // More than one place uses the plural format, exactly one the singular text, and none
            // leaves the string empty.
            if (unfinishedPlaceCount > 1) {
                placesButtonString = String.format(getString(R.string.home_button_places_synchronisation_plural), unfinishedPlaceCount);
            } else if (unfinishedPlaceCount == 1) {
                placesButtonString = getString(R.string.home_button_places_synchronisation_singular);
            }

            // Pending observations raise the button's bottom margin to 60dp to clear the sync
            // button.
            if (unfinishedObservationCount > 0) {
                bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0F, getResources().getDisplayMetrics());

                // During or after a failed upgrade the sync button and notification are hidden
                // even with pending observations.
                if (OpenHelperWrapper.OpenHelper.isUpgrading() || OpenHelperWrapper.OpenHelper.hasUpgradeError()) {
                    syncButton.setVisibility(View.GONE);
                    ObservationUtils.cancelNotification(this, 35216);
                } else {
                    showSyncNotification(unfinishedObservationCount);
                    syncButton.setVisibility(View.VISIBLE);
                    if (unfinishedObservationCount > 1) {
                        // The places line is added after a newline only when there is one, e.g. "3
                        // observations" then "1 place".
                        syncButton.setText(String.format(getString(R.string.home_button_synchronisation_plural), unfinishedObservationCount) + ((!placesButtonString.equals("")) ? "\n" : "") + placesButtonString);
                    } else {
                        syncButton.setText(getString(R.string.home_button_synchronisation_singular) + ((!placesButtonString.equals("")) ? "\n" : "") + placesButtonString);
                    }
                }
            } else if (unfinishedPlaceCount > 0) {
                syncButton.setVisibility(View.VISIBLE);
                syncButton.setText(placesButtonString);
            } else {
                syncButton.setVisibility(View.GONE);
                ObservationUtils.cancelNotification(this, 35216);
            }

            RelativeLayout.LayoutParams fabLayoutParams;
            FloatingActionButton fab = findViewById(R.id.fab);
            fabLayoutParams = (RelativeLayout.LayoutParams) fab.getLayoutParams();

            // Right margin is always 20dp; bottom is 20dp or 60dp depending on pending
            // observations.
            fabLayoutParams.setMargins(0, 0, rightMargin, bottomMargin);

            fab.setLayoutParams(fabLayoutParams);

            // Both containers are hidden first; unfinished forms take precedence, so protocol
            // buttons appear only when no form is unfinished.
            unfinishedFormsContainer.setVisibility(View.GONE);
            runningProtocolsContainer.setVisibility(View.GONE);

            if (hasUnfinishedForms) {
                addUnfinishedFormButtons(unfinishedForms, currentSession);
                unfinishedFormsContainer.setVisibility(View.VISIBLE);
            } else if (!runningProtocolPlaces.isEmpty()) {
                addRunningProtocolButtons(runningProtocolPlaces);
                runningProtocolsContainer.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            crashReporter.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }
    }

    /**
     * Shows the view for one section, reusing its fragment from the cache, from the
     * FragmentManager by tag, or creating and adding a new one. If the transaction fails the
     * previous view is restored.
     */
    public final void displayFragment(DrawerSection drawerSection) {
        boolean fragmentAdded = true;
        HomeFragment newFragment = null;

        FragmentManager fragmentManager = getSupportFragmentManager();

        boolean startLocation = true;

        boolean isPublic = drawerSection.isPublic;

        if (isPublic) {
            AppLog.info("FieldNotes", drawerSection.name() + " displayFragment HomeFragmentActivity setMinAccuracy and startLocation (if not started already)");

            // For public sections minAccuracy is never left above 1000, whether or not a location
            // request is already running.
            if (!locationRequested) {
                minAccuracy = 1000;
            } else if (1000 < minAccuracy) {
                minAccuracy = 1000;
            }

            // Request code 300 is handled in onRequestPermissionsResult;
            // requestLocationIfPermitted then checks again with 301. A missing client or
            // permission marks the location as not started.
            if (isLocationClientReady() && permissionHelper.checkAndRequest(300)) {
                requestLocationIfPermitted();
            } else {
                startLocation = false;
            }
        }

        View lastView = currentView;

        if (lastView != null) {
            lastView.setVisibility(View.GONE);
        }

        // Each section owns a container view identified by fragmentRes; the previous one was
        // hidden just above.
        currentView = findViewById(drawerSection.fragmentRes);

        if (fragments.get(drawerSection.index) != null) {
            newFragment = (HomeFragment) fragments.get(drawerSection.index);

            // Only server-backed sections show a last-update time.
            if (drawerSection.isServer) {
                Long lastUpdate = ((HomeFragment) fragments.get(drawerSection.index)).getLastUpdate(preferences);

                showLastUpdate(lastUpdate);
            } else {
                lastUpdateText.setVisibility(View.GONE);
            }
        } else if (fragmentManager.findFragmentByTag("fragment_" + drawerSection.index) != null) {
            newFragment = (HomeFragment) fragmentManager.findFragmentByTag("fragment_" + drawerSection.index);
            if (newFragment != null) {
                fragments.put(drawerSection.index, newFragment);
                if (drawerSection.equals(DrawerSection.MINE_LOCAL)) {
                    lastUpdateText.setVisibility(View.GONE);
                } else {
                    Long lastUpdate = ((HomeFragment) fragments.get(drawerSection.index)).getLastUpdate(preferences);
                    showLastUpdate(lastUpdate);
                }
            }
        } else {
            // Make new fragment instance
            newFragment = new HomeFragment();
            newFragment.homeFragmentType = drawerSection;

            try {
                // Committing after onSaveInstanceState throws; the error is recorded and
                // fragmentAdded becomes false so the old view is restored below.
                fragmentManager.beginTransaction().add(drawerSection.fragmentRes, newFragment, "fragment_" + drawerSection.index).commit();
                fragments.put(drawerSection.index, newFragment);
            } catch (Exception e) {
                AppLog.error("FieldNotes", "fragmentManager.beginTransaction mOnSaveInstanceStateWasCalled is " + (stateSaved ? "true" : "false"));
                crashReporter.recordException(e);
                fragmentAdded = false;
            }
        }

        // Without a location the fragment shows the location-failure text and ends its refresh;
        // both fields may still be null before the fragment's view exists.
        if (!startLocation) {
            if (newFragment.emptyTextView != null) {
                newFragment.emptyTextView.setText(R.string.home_textview_location_fail);
                newFragment.emptyTextView.invalidate();
            }

            if (newFragment.scrollView != null) {
                newFragment.scrollView.onRefreshComplete();
            }
        }

        // The subtitle and checked drawer item change only when the fragment is in place.
        if (fragmentAdded) {
            currentView.setVisibility(View.VISIBLE);

            final String title = getString(drawerSection.titleRes);

            getSupportActionBar().setSubtitle(title);

            if (navigationView != null) {
                navigationView.setCheckedItem(drawerSection.menuItemRes);
            }
        } else {
            currentView = lastView;
            lastView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collects unfinished protocol visits in two passes: forms with protocol data and is_full set
     * are grouped into site, visit number and recorded place ids; then sites with more than one
     * place keep visits that have fewer recorded places than the site defines. The result maps
     * label, then site key, to those visits.
     */
    public final HashMap getRunningProtocolPlaces() {
        ObjectMapper mapper = new ObjectMapper();
        HashMap<String, HashMap<Integer, ArrayList>> runningProtocolPlaces = new HashMap<String, HashMap<Integer, ArrayList>>();

        HashMap<String, HashMap<String, HashMap<Integer, ArrayList>>> placeCompleted = new HashMap<String, HashMap<String, HashMap<Integer, ArrayList>>>();

        Set<String> uniqueSiteList = new HashSet<String>();

        try {
            DaoSession session = DaoSessionHelper.openSession(this, false);
            FormDao formDao = session.getFormDao();

            List<Form> forms = formDao.queryRaw("WHERE protocol_data is not null and is_full is not null");

            // put forms in last-first order
            Collections.reverse(forms);
            for (final Form f : forms) {
                final String protocolDataString = f.getProtocol_data();
                if (protocolDataString != null && !protocolDataString.isEmpty()) {
                    // Each of these keys must be present: a missing one yields null, and the
                    // exception ends the whole scan through the outer catch, returning whatever
                    // placeCompleted already holds.
                    JsonNode protocol = mapper.readTree(protocolDataString).get("protocol");
                    String id_universal = protocol.get("id_universal_protocol_place").textValue();
                    protocol.get("protocol_name").textValue();
                    protocol.get("place_type").textValue();
                    // The visit number is stored as text in the JSON and parsed here.
                    Integer visitNumber = Integer.parseInt(protocol.get("visit_number").textValue());

                    String id_universal_protocol_site = protocol.get("id_universal_protocol_site").textValue();

                    if (!runningProtocolPlaces.containsKey(id_universal_protocol_site)) {
                        runningProtocolPlaces.put(id_universal_protocol_site, new HashMap<Integer, ArrayList>());
                    }

                    if (!runningProtocolPlaces.get(id_universal_protocol_site).containsKey(visitNumber)) {
                        runningProtocolPlaces.get(id_universal_protocol_site).put(visitNumber, new ArrayList());
                    }

                    runningProtocolPlaces.get(id_universal_protocol_site).get(visitNumber).add(id_universal);

                    uniqueSiteList.add(id_universal_protocol_site);

                }
            }

            ArrayList<String> idsUniversal = new ArrayList<String>(uniqueSiteList);
            // Builds the quoted list for the SQL IN clause; with no protocol forms it is empty and
            // no sites are queried.
            String str = ObservationUtils.joinQuoted(idsUniversal, true);
            if (!str.equals("")) {
                SiteDao siteDao = session.getSiteDao();
                List<Site> sites = siteDao.queryRaw("WHERE id_universal in (" + str + ")");

                // put sites in last-first order
                Collections.reverse(sites);

                for (final Site site : sites) {
                    final String json_data = site.getJson_data();
                    final String id_universal = site.getId_universal();
                    // This key has the protocol_name:id_website:id_universal:ref_place form that
                    // addRunningProtocolButtons splits.
                    final String protocolNameString = site.getProtocol_name() + ":" + site.getId_website() + ":" + site.getId_universal() + ":" + site.getRef_place();

                    JsonNode jsonProtocolPlaces = mapper.readTree(json_data);
                    // The number of places in the site's JSON is the count a visit must reach to
                    // be complete.
                    int sPlaces = jsonProtocolPlaces.get("places").size();

                    // Sites with a single place are never reported as running.
                    if (sPlaces > 1) {
                        String label = site.getProtocol_name();

                        QueryBuilder<FieldProtocol> qb_field_protocol = session.getFieldProtocolDao().queryBuilder();
                        qb_field_protocol.where(FieldProtocolDao.Properties.Id_website.eq(site.getId_website()),
                                FieldProtocolDao.Properties.Protocol_name.eq(site.getProtocol_name()));

                        List field_protocol_list = qb_field_protocol.list();
                        if (field_protocol_list.size() > 0) {
                            FieldProtocol fieldProtocol = (FieldProtocol) field_protocol_list.get(0);
                            String jsonData = fieldProtocol.getJson_data();
                            try {
                                JsonNode labels = mapper.readTree(jsonData).get("button_label");
                                if (labels != null) {
                                    String lan = Locale.getDefault().getLanguage();
                                    lan = ObservationUtils.getLanguageId(lan);
                                    int radID = Integer.parseInt(lan);
                                    String[] languageList = (String[]) LanguageCodes.languageCodes.get(radID);
                                    JsonNode text = labels.get("TEXT_" + languageList[1].toUpperCase());
                                    if (text != null) {
                                        label = text.textValue();
                                    } else {
                                        JsonNode label_english = labels.get("TEXT_ENGLISH");
                                        if (label_english != null) {
                                            label = label_english.textValue();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                AppLog.error("FieldNotes", "button label error");
                                crashReporter.recordException(e);
                            }
                        }

                        if (runningProtocolPlaces.containsKey(id_universal)) {
                            HashMap<Integer, ArrayList> completedVisits = new HashMap<Integer, ArrayList>();

                            for (Map.Entry<Integer, ArrayList> entry : runningProtocolPlaces.get(id_universal).entrySet()) {
                                Integer visit_number = entry.getKey();
                                ArrayList completed_places = entry.getValue();

                                // With three places, a visit holding three place ids is complete
                                // and omitted, while one holding a single id is kept.
                                if (completed_places.size() < sPlaces) {
                                    completedVisits.put(visit_number, completed_places);
                                }
                            }

                            if (!completedVisits.isEmpty()) {
                                if (!placeCompleted.containsKey(label)) {
                                    placeCompleted.put(label, new HashMap<String, HashMap<Integer, ArrayList>>());
                                }

                                // If two sites share a label and key, the first one stored wins.
                                if (!placeCompleted.get(label).containsKey(protocolNameString)) {
                                    placeCompleted.get(label).put(protocolNameString, completedVisits);
                                }
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            AppLog.error("FieldNotes", "Error get Protocol PlaceDone:" + e.getMessage());
            crashReporter.recordException(e);
        } finally {
            DaoSessionHelper.release();
        }

        return placeCompleted;
    }

    public final void fetchLastLocation() {
        AppLog.info("FieldNotes", "HomeFragmentActivity getLastLocation()");

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        long time = sharedPreferences.getLong("last_localisation_time", Long.parseLong("0"));

        // A fresh fetch happens only when the stored location is more than five minutes old.
        boolean obtainLocationFromService = new Date().getTime() - time > 300000L;

        if (obtainLocationFromService) {
            AppLog.info("FieldNotes", "HomeFragmentActivity More than 5 minutes since last location");

            // Request a location update
            lastLocationRequestMillis = new Date().getTime();

            if (permissionHelper.isGranted()) {
                TaskCallback callback = new TaskCallback(0, this, sharedPreferences);
                // The last known GPS location is passed straight to the callback; Android returns
                // null when no fix is cached.
                callback.onSuccess(locationClient.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            }
        }
    }

    // Getters

    public final Integer getMinAccuracy() {
        return minAccuracy;
    }

    public final String getWebsiteUrl(DaoSession currentSession, String idWebsite) {
        String website_url_display = "";

        try {
            Website website = currentSession.getWebsiteDao().load(Long.parseLong(idWebsite));
            if (website != null) {
                website_url_display = website.getWebsite_url();
                // The https test comes first because "https" also contains "http"; 8 and 7 are the
                // lengths of the two scheme prefixes.
                if (website_url_display.contains("https")) {
                    website_url_display = website_url_display.substring(8); // https://
                } else if (website_url_display.contains("http")) {
                    website_url_display = website_url_display.substring(7); // http://
                }
                if (website_url_display.endsWith("/")) {
                    website_url_display = website_url_display.substring(0, website_url_display.length() - 1);
                }
            }
        } catch (IllegalStateException e) {
            AppLog.error("FieldNotes", "Error in get website protocol:" + e.getMessage());
            crashReporter.recordException(e);
        }
        return website_url_display;
    }
}
