/*
 * Runs login and the first data sync off the UI thread for the login screen, or a data-version
 * check for the home screen. Whether home is set decides the path in both doInBackground and
 * onPostExecute. On the login path, doInBackground calls DrarerenSync steps in a fixed order and
 * reports each milestone through updateProgressDialog, which publishes to onProgressUpdate on the
 * UI thread. onPostExecute then shows the terms dialog on success or an error dialog otherwise.
 * The buttons and cancel listener of the terms dialog call back into clearPreferences,
 * showTermsDialog or FormNavigator.goToHome.
 */
package app.actions;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import logging.AppLog;
import app.sync.DrarerenSync;
import ch.drareren.naturalist.R;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.TaxoGroup;
import ch.drareren.naturalist.dao.TaxoGroupDao;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.ui.LoginActivity;
import ch.drareren.naturalist.util.ObservationUtils;
import ch.drareren.naturalist.util.DaoSessionHelper;
import ch.drareren.naturalist.util.LoginException;
import ch.drareren.naturalist.util.ObservationSaver;

import de.greenrobot.dao.query.QueryBuilder;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;

/**
 * Logs in, runs the first sync and reports progress from 0 to 100. Results: 1 success, 2 login
 * refused, 3 no connection or timeout, 4 any other failure. Built with the home screen, it checks
 * the login and password stored by the password dialog and reloads the shown list.
 */
public final class LoginTask extends AsyncTask<Void, Integer, Integer> {
  /**
   * Both fields hold the same LoginActivity when the task is built from the login screen, and both
   * are null when it is built with the home screen.
   */
  public final LoginActivity activity;
  public final LoginActivity context;

  public final String username;
  public final String password;
  public final SharedPreferences preferences;

  /**
   * Because lastProgress starts at 0, the first update to 0 counts as a repeat.
   * updateProgressDialog keeps both of these fields across calls.
   */
  public Integer lastProgress = 0;
  public Integer repeatCount = 0;
  /**
   * This field is non-null only after the home-screen constructor, and doInBackground and
   * onPostExecute branch on it.
   */
  public HomeFragmentActivity home;

  /**
   * Leaves activity, context, username and password null and reads preferences from the passed
   * home activity.
   */
  public LoginTask(HomeFragmentActivity home, HomeFragmentActivity context) {
    this(null, null, null, null, context);
    this.home = home;
  }

  public LoginTask(LoginActivity activity, LoginActivity context, String username, String password) {
    this(activity, context, username, password, context);
  }

  /**
   * preferencesContext lets the home constructor supply an Activity that is not a LoginActivity
   * for reading preferences.
   */
  private LoginTask(LoginActivity activity, LoginActivity context, String username, String password, Activity preferencesContext) {
    this.activity = activity;
    this.context = context;
    this.username = username;
    this.password = password;
    this.preferences = PreferenceManager.getDefaultSharedPreferences(preferencesContext);
  }

  /**
   * Keeps the species_lang preference of each taxo group, in name order, on a language that has
   * names. nameTypeCounts is indexed by language id minus 1. For example, stored language 3 with
   * counts {5, 0, 0} reads 0 at index 2, and since language 1 has 5 names the preference switches
   * to "1". In every other case the UI default is written only if nothing was stored yet. Any
   * write also sets preferences_sync to 1. An exception, such as one from a non-numeric stored
   * value, is logged and skips the remaining groups.
   */
  public final void checkTaxoLanguage() {
    LoginActivity activity = this.activity;
    DaoSession session;
    Exception exc;
    String defaultUiLabel;
    SharedPreferences.Editor editor;
    List<TaxoGroup> taxoGroups;
    int taxoGroup;
    String preferenceKey;
    SharedPreferences sharedPreferences = preferences;
    try {
        session = DaoSessionHelper.openSession(activity, false);
        DaoSessionHelper.database.beginTransaction();
        QueryBuilder<TaxoGroup> postOrder = session.getTaxoGroupDao().queryBuilder();
        postOrder.orderAsc(TaxoGroupDao.Properties.Name);
        taxoGroups = postOrder.list();
        for (int index = 0; index < taxoGroups.size(); index++) {
          Long taxoGroupId = ((TaxoGroup) taxoGroups.get(index)).getId();
          int[] nameTypeCounts = ObservationSaver.countSpeciesNames(DaoSessionHelper.database, taxoGroupId);
          defaultUiLabel = ObservationUtils.getLanguageId(Locale.getDefault().getLanguage());
          preferenceKey = "preference_key_species_lang_" + taxoGroupId;
          taxoGroup = Integer.parseInt(sharedPreferences.getString(preferenceKey, defaultUiLabel));
          editor = sharedPreferences.edit();
          // Fall back to language 1 when the chosen language has no names but language 1 has
          if (nameTypeCounts[taxoGroup - 1] != 0 || nameTypeCounts[0] <= 0) {
            // The empty default tells an unset key apart from one that holds defaultUiLabel, which
            // the read above could not do.
            if (sharedPreferences.getString(preferenceKey, "").equals("")) {
              editor.putString(preferenceKey, defaultUiLabel);
              editor.putInt("preferences_sync", 1);
              editor.commit();
            }
          } else {
            editor.putString(preferenceKey, "1");
            editor.putInt("preferences_sync", 1);
            editor.apply();
          }
        }
        DaoSessionHelper.database.setTransactionSuccessful();
    } catch (Exception query) {
      exc = query;
      AppLog.debug("Fieldnotes", "Error checkTaxoLanguage:" + exc.getMessage());
      activity.logger.logException(exc);
    } finally {
      // Runs on every path so the transaction and the DaoSessionHelper session are released.
      DaoSessionHelper.database.endTransaction();
      DaoSessionHelper.release();
    }
  }

  /**
   * Removes every key in the activity's default preferences, not only the login data. It runs
   * after a failed login, a declined terms dialog or a cancelled terms dialog.
   */
  public final void clearPreferences() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
    SharedPreferences.Editor e = prefs.edit();
    e.clear();
    e.apply();
  }

  /**
   * When online, shows the terms page for the device language in a WebView: accepting goes home,
   * while declining or cancelling clears preferences. When offline, offers close, which goes home,
   * or try again, which calls this method again. Any exception is only logged.
   */
  public final void showTermsDialog() {
    try {
      if (ObservationUtils.isNetworkConnected(this.activity)) {
        String languageCode = Locale.getDefault().getLanguage();
        WebView webView = new WebView(this.context);
        webView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.black));
        int webViewProfile = LoginActivity.defaultFlag;
        webView.loadUrl("https://data.example/index.php?m_id=1345&langu=" + languageCode);
        webView.setWebViewClient(new WebViewUrlLoader(this, this.activity, webView, 1));
        new AlertDialog.Builder(this.context).setView(webView).setPositiveButton(R.string.accept, new LoginDialogClickListener(this, 1)).setNegativeButton(R.string.decline, new LoginDialogClickListener(this, 0)).setOnCancelListener(new DialogCancelListener(this, 0)).create().show();
      } else {
        new AlertDialog.Builder(this.activity).setMessage(R.string.home_dialog_terms_reload).setPositiveButton(R.string.home_dialog_error_button_close, new LoginDialogClickListener(this, 3)).setNegativeButton(R.string.try_again, new LoginDialogClickListener(this, 2)).create().show();
      }
    } catch (Exception exception) {
      this.activity.logger.logMessage(exception.getMessage());
    }
  }

  /**
   * Logs each new value and publishes it only while the progress dialog is showing. For the calls
   * 0, 0, 10: the first 0 equals the initial lastProgress, so repeatCount becomes 1, but it still
   * passes because the count is not above 1. The second 0 returns silently. Then 10 is logged with
   * " (2x)" and the count is reset.
   */
  public final void updateProgressDialog(Integer progress) {
    // Repeated values are only counted; the count is logged with the next new value
    String repeatInfo = "";
    if (progress.equals(lastProgress)) {
      this.repeatCount++;
      if (progress != 0 || repeatCount > 1) {
        return;
      }
    } else {
      if (repeatCount > 0) {
        repeatInfo = " (" + repeatCount + "x)";
      }
      repeatCount = 0;
      lastProgress = progress;
    }
    AppLog.log("LoginTask updateProgressDialog progress: " + progress + repeatInfo);
    Dialog pr = activity.progressDialog;
    if (pr != null && pr.isShowing()) {
      publishProgress(new Integer[]{progress});
    }
  }

  /**
   * On the home path the result is 1 after fetchDataVersion, 2 on a LoginException and 3 on any
   * other exception. On the login path the sync steps run only after a successful login.
   */
  @Override
  public final Integer doInBackground(Void[] params) {
        if (home != null) {
            try {
                new DrarerenSync(home).fetchDataVersion();
                return 1;
            } catch (LoginException e) {
                return 2;
            } catch (Exception e) {
                return 3;
            }
        }
        DrarerenSync sync = new DrarerenSync(this.activity);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        try {
            // No network, or checkNetworkCached returning true, ends the task with 3 before any
            // login request is made.
            if (!ObservationUtils.isNetworkConnected(this.context) || ObservationUtils.checkNetworkCached(this.context)) {
                return Integer.valueOf(3);
            }
            boolean loggedIn = sync.login(this.username, this.password);
            if (loggedIn) {
                sync.showProgress = true;
                sync.cachedResult = this;
                sync.callbackClass = LoginTask.class;
                updateProgressDialog(0);
                // This is read before loadWebsites runs. An unset taxo_website_1 defaults to -1
                // and marks a first install, which selects syncSpeciesSelection instead of
                // updateFromServer. A non-numeric value throws and ends the task with 4.
                boolean firstInstall = Integer.valueOf(Integer.parseInt(sharedPrefs.getString("taxo_website_1", "-1"))).equals(-1);
                updateProgressDialog(10);
                // progress and progressMax give DrarerenSync the span it may fill, for example 10 to
                // 40 while websites load.
                sync.progress = Float.valueOf(10.0f);
                sync.progressMax = Float.valueOf(40.0f);
                sync.loadWebsites(true);
                updateProgressDialog(40);
                sync.progress = Float.valueOf(40.0f);
                sync.progressMax = Float.valueOf(60.0f);
                if (firstInstall) {
                    AppLog.debug("Fieldnotes", "LoginTask firstInstall");
                    sync.syncSpeciesSelection();
                } else {
                    AppLog.debug("Fieldnotes", "LoginTask getSpecies");
                    sync.updateFromServer();
                }
                updateProgressDialog(60);
                sync.checkTaxoWebsiteUserPreferences();
                updateProgressDialog(65);
                sync.progress = Float.valueOf(65.0f);
                sync.progressMax = Float.valueOf(70.0f);
                sync.loadMaps("", "");
                updateProgressDialog(70);
                sync.loadProtocolSites(true);
                updateProgressDialog(75);
                sync.loadProjects(true);
                updateProgressDialog(80);
                sync.loadConfig(true);
                updateProgressDialog(85);
                // Runs after all the sync steps above, so the name counts it reads come from the
                // database after they finish. It catches its own exceptions.
                checkTaxoLanguage();
                sync.refreshSpeciesKeywords();
                updateProgressDialog(100);
            }
            // A refused login skips every sync step and returns 2.
            return Integer.valueOf(loggedIn ? 1 : 2);
        } catch (UnknownHostException | SocketTimeoutException e) {
            publishProgress(new Integer[] { 0 });
            this.activity.logger.logException(e);
            return Integer.valueOf(3);
        } catch (Exception e) {
            publishProgress(new Integer[] { 0 });
            this.activity.logger.logException(e);
            return Integer.valueOf(4);
        }
    }

  /**
   * On the home path, result 2 asks for the password again and any other result refreshes the
   * HomeFragment in the current view.
   */
  @Override
  public final void onPostExecute(Integer result) {
    if (home != null) {
      if (result == 2) {
        home.showAskPasswordDialog();
      } else {
        ((HomeFragment) home.getSupportFragmentManager().findFragmentById(home.currentView.getId())).refresh();
      }
      return;
    }
    activity.progressDialog.dismiss();
    Activity activity2 = this.context;
    // Dialogs are built only for a live activity. A finishing or missing activity skips them but
    // still reaches clearPreferences, even on result 1.
    if (activity2 != null && !activity2.isFinishing()) {
        if (result == 1) {
            showTermsDialog();
            return;
        }
        if (result == 2) {
            new AlertDialog.Builder(this.context).setTitle(R.string.login_dialog_incorrect_login_title).setMessage(R.string.login_dialog_incorrect_login_message).setPositiveButton(17039370, null).create().show();
        } else if (result == 3) {
            new AlertDialog.Builder(this.context).setTitle(R.string.login_dialog_connection_error_title).setMessage(R.string.login_dialog_connection_error_message).setPositiveButton(17039370, null).create().show();
        } else if (result == 4) {
            new AlertDialog.Builder(this.context).setTitle(R.string.login_dialog_general_error_title).setMessage(R.string.login_dialog_general_error_message).setPositiveButton(17039370, null).create().show();
        }
    }
    // Reached for results 2, 3 and 4, and for result 1 only when the activity is missing or
    // finishing.
    clearPreferences();
  }

  /**
   * Runs on the UI thread for each published value. A value of 0 also sets the species message, as
   * happens at the start or after a network failure.
   */
  @Override
  public final void onProgressUpdate(Integer[] values) {
    if (values[0] == 0) {
      activity.progressDialog.setMessage(activity.getString(R.string.login_progressdialog_species_message));
    }
    activity.progressDialog.setProgress(values[0]);
  }
}
