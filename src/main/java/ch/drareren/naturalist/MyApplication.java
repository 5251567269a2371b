/*
 * Application setup run at each process start: records a default browser user-agent string in
 * shared preferences, passes the stored login to the error reporter, creates two low-importance
 * notification channels, publishes the application context in a static field, and adds three
 * columns to the observation detail table. The steps run in onCreate in that order. The schema
 * patch runs last, and any exception it raises is printed and ignored, so startup goes on
 * regardless.
 */
package ch.drareren.naturalist;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.util.ObservationUtils;

import java.lang.reflect.Constructor;

import reporting.ErrorReporter;

public class MyApplication extends MultiDexApplication {
  /**
   * Set in onCreate from getApplicationContext; it stays null until onCreate reaches that step.
   */
  public static Context appContext;

  /**
   * Preference edits are batched in one editor and applied before super.onCreate. The user-agent
   * is worked out only when the stored value is empty, so normally once per install.
   */
  @Override
  public final void onCreate() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String userAgentString = prefs.getString("user_agent", "");
    SharedPreferences.Editor editor = prefs.edit();
    // Written on every start, whatever value it held before.
    editor.putBoolean("first_play_service_error", true);
    if (userAgentString.equals("")) {
      ErrorReporter reporter = ObservationUtils.logger;
      try {
        // Builds a WebSettings through its non-public constructor with a null WebView to read the
        // default user-agent. Any exception from the lookup or the call falls back to creating a
        // real WebView.
        Constructor<?> declaredConstructor = WebSettings.class
            .getDeclaredConstructor(Context.class, WebView.class);
        declaredConstructor.setAccessible(true);
        try {
          userAgentString = ((WebSettings) declaredConstructor
              .newInstance(this, null)).getUserAgentString();
        } finally {
          // Resets the accessibility flag whether or not newInstance succeeded.
          declaredConstructor.setAccessible(false);
        }
      } catch (Exception e) {
        userAgentString = new WebView(this).getSettings().getUserAgentString();
      }
      editor.putString("user_agent", userAgentString);
    }
    editor.apply();
    super.onCreate();
    final String userName = prefs.getString("user_login", "");
    ErrorReporter.getInstance().setUserId(userName);

    // NotificationChannel exists only from API 26, so older releases get no channels. Both
    // channels use fixed ids that notifications must name.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = getSystemService(NotificationManager.class);

      String formChannelName = getString(R.string.channel_form_name);
      String formChannelDescription = getString(R.string.channel_form_description);
      NotificationChannel formChannel = new NotificationChannel("FORM_CHANNEL",
              formChannelName, NotificationManager.IMPORTANCE_LOW);
      formChannel.setDescription(formChannelDescription);
      notificationManager.createNotificationChannel(formChannel);

      String syncChannelName = getString(R.string.channel_sync_name);
      String syncChannelDescription = getString(R.string.channel_sync_description);
      NotificationChannel syncChannel = new NotificationChannel("SYNC_CHANNEL",
              syncChannelName, NotificationManager.IMPORTANCE_LOW);
      syncChannel.setDescription(syncChannelDescription);
      notificationManager.createNotificationChannel(syncChannel);
    }
    MyApplication.appContext = getApplicationContext();

    try {
      final int versionCode = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
      if (versionCode > 170) {
        // Load database
        SQLiteDatabase db = SQLiteDatabase.openDatabase(getDatabasePath(
            "drareren.db").getAbsolutePath(), null,
            SQLiteDatabase.OPEN_READWRITE);
        boolean found = false;
        // Check if column already exists
        Cursor dbCursor = db.rawQuery("PRAGMA table_info(mb_observation_detail)", null);
        dbCursor.moveToFirst();
        do {
          String col = dbCursor.getString(1);
          if (col.equals("CONTACT")) {
            found = true;
            break;
          }
        } while (dbCursor.moveToNext());
        dbCursor.close();
        // The three columns are added together, so finding CONTACT is taken to mean all three
        // exist. Existing rows are then set to 'U', while the column default stays NULL for rows
        // inserted later.
        if (!found) {
          // create the missing columns
          db.execSQL("ALTER TABLE mb_observation_detail ADD COLUMN DISTANCE TEXT DEFAULT NULL;");
          db.execSQL("ALTER TABLE mb_observation_detail ADD COLUMN CONTACT TEXT DEFAULT NULL;");
          db.execSQL("ALTER TABLE mb_observation_detail ADD COLUMN SECTION TEXT DEFAULT NULL;");
          db.execSQL("UPDATE mb_observation_detail SET DISTANCE = 'U', CONTACT = 'U', SECTION = 'U';");

        }

        db.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
