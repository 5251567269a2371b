/*
 * Opens the app's single SQLite database and, while building the helper, decides whether the file
 * on disk needs a fresh install, nothing, or a migration. The constructor reads the file's stored
 * version and resolves any leftover versioned ".old" copy. It then either copies the bundled asset
 * database into place, or renames the current file to ".old", copies a fresh asset in its place,
 * moves the rows across and starts a background task that reloads server data behind a progress
 * dialog. Static flags isUpgrading and upgradeError are shared by all instances and steer
 * getInstance, which either builds the singleton or offers a retry dialog after a failed upgrade.
 * On failure, rollback restores the ".old" file and leaves a placeholder so the next start
 * migrates again.
 */
package ch.drareren.naturalist.dao;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.SystemClock;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import app.sync.DrarerenSync;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.ui.HomeFragmentActivity;
import ch.drareren.naturalist.util.ObservationUtils;

import de.greenrobot.dao.AbstractDao;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;

import listeners.OneClickListener;

import reporting.ErrorReporter;

import logging.AppLog;

/**
 * Holds only the nested helper; it has no state of its own.
 */
public class OpenHelperWrapper {

    /**
     * Its onCreate and onUpgrade do little: the real schema and data handling happen in the
     * constructor before SQLiteOpenHelper ever opens the file. Build it through getInstance, since
     * the constructor is private.
     */
    public static class OpenHelper extends android.database.sqlite.SQLiteOpenHelper {

        /**
         * Guards creation and replacement of mInstance, both in getInstance and in the retry
         * button of upgradeAgain.
         */
        private final static Object lock = new Object();
        /**
         * Kept as passed in and cast to Activity wherever a dialog or runOnUiThread is needed, so
         * a non-Activity context fails at those points; the doUpdate cast sits inside a try that
         * turns that failure into upgradeError.
         */
        protected Context mCxt;
        protected Context appCxt;
        /**
         * A file version above 0 and below this value is migrated. The same number names the
         * ".old" copy and is written to the "db_version" preference after success.
         */
        public static final int SCHEMA_VERSION = 47;


        /**
         * Set true at the start of every construction and cleared on each exit path: at once for
         * fresh install, no change or failure, and in UpgradeTask.onPostExecute when the
         * background task runs.
         */
        private static boolean isUpgrading;
        /**
         * Combined with isUpgrading being false, this makes getInstance show the retry dialog
         * instead of building a helper. Each new construction resets it.
         */
        private static boolean upgradeError;
        /**
         * Version read from the ".old" file by moveDataFromOldDB; used only in logs and error
         * reports.
         */
        private static int dbVersionOld = 0;
        /**
         * Holds -1 until the constructor reads the file. A value of 0 means no readable database.
         * checkDrarerenOldDB can overwrite it with the version of a recovered ".old" file, or
         * reset it to 0.
         */
        private static int dbVersion = -1;
        /**
         * Keeps repeated getInstance calls from stacking retry dialogs. It is set after show() and
         * cleared by the dialog button, both on the UI thread.
         */
        private static boolean upgradeErrorDialog_isDisplayed;
        private static AlertDialog upgradeErrorDialog;

        /**
         * Created on the UI thread in doUpdate and dismissed by linkedActivityDestroyed or by
         * UpgradeTask.onPostExecute.
         */
        private ProgressDialog upgradeTask_Dialog;


        /**
         * Replaced, not reused, when the user accepts a retry in upgradeAgain.
         */
        private static OpenHelper mInstance;
        ErrorReporter crashlytics;

        /**
         * Decision table, driven by dbVersion: 0 goes to doFreshInstall. A version from 1 to
         * SCHEMA_VERSION-1, or a leftover ".old" file, goes to doUpdate. Anything else, including
         * a version above SCHEMA_VERSION, changes nothing. For example, a file at version 46 sets
         * is_update and migrates, while a file at 47 with no ".old" is left alone. Any exception
         * is caught and ends the attempt with upgradeError set.
         */
        private OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context.getApplicationContext(), name, factory, SCHEMA_VERSION);
            // Both flags are reset here because they are static: a retry must not inherit the
            // failed state of the previous instance.
            isUpgrading = true;
            upgradeError = false;
            crashlytics = ErrorReporter.getInstance();
            mCxt = context;
            appCxt = mCxt.getApplicationContext();
            try {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appCxt);
                SharedPreferences.Editor editor = preferences.edit();

                // Reset because the static value would otherwise carry over from a previous
                // instance, and checkDrarerenOldDB reads it.
                dbVersion = -1;
                String dbFileName = appCxt.getDatabasePath("drareren.db").getAbsolutePath();
                File dbFile = new File(dbFileName);
                // The default argument is evaluated even when the preference exists, so the file
                // version is always read and stored in dbVersion here. checkDrarerenOldDB reads
                // dbVersion, so it must run after this line. The stored preference is only logged
                // and never decides anything.
                int sharedPrefdbVersion = preferences.getInt("db_version", dbVersion = getDBVersionDrarerenDB(dbFile, dbFileName));
                // Check if we have an old file (after an upgrade exception) that should become a new one
                boolean must_do_update = checkDrarerenOldDB(dbFileName, dbFile);
                // Example with SCHEMA_VERSION 47: versions 1 to 46 set this; 0, 47 and 48 do not.
                boolean is_update = false;
                if (dbVersion > 0 && dbVersion < SCHEMA_VERSION) {
                    is_update = true;
                }
                // Zero covers a missing file and an unreadable one, because getDBVersionDrarerenDB
                // deletes an unreadable file. In both cases checkDB finds no file and copies the
                // asset.
                if (dbVersion == 0) {
                    doFreshInstall(editor, dbFileName, dbVersion, sharedPrefdbVersion);
                    isUpgrading = false;
                } else {
                    // must_do_update alone is enough to migrate, even when the file already
                    // reports SCHEMA_VERSION.
                    if (!is_update && ! must_do_update) {
                        isUpgrading = false;
                        AppLog.log("OpenHelper stack");
                        AppLog.log("OpenHelper no DB change. dbVersion: " + dbVersion + ", SCHEMA_VERSION: " + SCHEMA_VERSION + ", sharedPrefdbVersion: " + sharedPrefdbVersion);
                    } else {
                        doUpdate(dbFileName);
                    }
                }
            } catch (Exception e) {
                // With upgradeError set and isUpgrading cleared, the next getInstance call shows
                // the retry dialog.
                upgradeError = true;
                isUpgrading = false;
                AppLog.log("OpenHelper first try catch");
                crashlytics.logException(e);
            }
        }


        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creates no tables: the schema arrives with the asset file that the constructor
            // copies into place.
            AppLog.log("OpenHelper Creating tables for schema version " + SCHEMA_VERSION);
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            AppLog.log("OpenHelper Upgrading schema from version " + oldVersion + " to " + newVersion);
            // The only schema change handled here is for files older than version 10. A failure is
            // reported and swallowed, so opening the database continues.
            if (oldVersion < 10) {
                try {
                    db.execSQL("ALTER TABLE mb_observation ADD COLUMN ADMIN_HIDDEN_TYPE TEXT DEFAULT NULL;");
                } catch (Exception e) {
                    crashlytics.report("DB upgrade", "Upgrading schema from version " + oldVersion + " to " + newVersion);
                    crashlytics.logException(e);
                }
            }
        }

        /**
         * Order matters. The main file is first moved to the ".old" name, so checkDB finds no file
         * and copies the asset. Rows then move from ".old" into that copy, and only after that
         * does UpgradeTask start. If the main file is missing, or cannot be renamed, renameOk
         * stays false and the method ends quietly with isUpgrading cleared.
         */
        private void doUpdate(String dbFileName) throws java.io.FileNotFoundException {
            boolean renameOk = false;

            File srcFile = new File(dbFileName);
            if (srcFile.exists()) {
                File dstFile = new File(dbFileName + "_" + SCHEMA_VERSION + ".old");
                // This .old file survives only if checkDrarerenOldDB failed to delete it. The
                // main file is then dropped and the existing .old becomes the migration source.
                if (dstFile.exists()) {
                    AppLog.log("OpenHelper DB upgrade - Should not happen because we already took care of the old file");
                    deleteDatabase(srcFile);
                    renameOk = true;
                    crashlytics.report("OpenHelper DB upgrade", "Should not happen because we already took care of the old file");
                    crashlytics.logException(new Exception());
                } else {
                    // If the rename fails, the main file still exists, so checkDB copies nothing
                    // and returns false; no migration runs and upgradeError is not set.
                    if (srcFile.renameTo(dstFile)) {
                        renameOk = true;
                    } else {
                        AppLog.log("OpenHelper DB upgrade Unable to rename srcFile.");
                        crashlytics.report("OpenHelper DB upgrade", "Unable to rename srcFile");
                        crashlytics.logException(new Exception());
                    }
                }
            }
            boolean must_do_update = false;
            // checkDB runs first in this condition, so the asset copy happens whenever the main
            // name is free, even before renameOk is tested.
            if (checkDB(dbFileName) && renameOk) { // checkDB(dbFileName) : create a new DB from asset
                must_do_update = true;
            }

            if (must_do_update) {
                // !!!! Here start real upgrade
                if (moveDataFromOldDB(dbFileName)) {
                    try {
                        ((Activity) mCxt).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                upgradeTask_Dialog = new ProgressDialog(mCxt);
                                upgradeTask_Dialog.setCancelable(false);
                                upgradeTask_Dialog.setCanceledOnTouchOutside(false);
                                upgradeTask_Dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                upgradeTask_Dialog.setMax(100);
                                upgradeTask_Dialog.setMessage(mCxt.getString(R.string.login_progressdialog_species_message));
                                // Don't display 0/x%
                                upgradeTask_Dialog.setProgressNumberFormat(null);
                                upgradeTask_Dialog.show();
                            }
                        });
                        // AsyncTask runs doInBackground on a worker thread and onPostExecute back
                        // on the UI thread, where isUpgrading is finally cleared.
                        new UpgradeTask(upgradeTask_Dialog).execute();
                    } catch (Exception e) {
                        upgradeError = true;
                        isUpgrading = false;
                        AppLog.log("OpenHelper must_do_update new UpgradeTask(upgradeTask_Dialog).execute:");
                        crashlytics.logException(e);
                    }
                } else {
                    // Reached when moveDataFromOldDB returned false, for instance after an
                    // exception in moveDataDB.
                    upgradeError = true;
                    isUpgrading = false;
                    rollback();
                    crashlytics.report("moveDataDB failed", "moveDataDB failed");
                    crashlytics.logException(new Exception());
                }
            } else {
                isUpgrading = false;
            }
        }


        /**
         * Copies each row of the old tables into the new file through the DAOs, keeping every _id,
         * so links such as ID_OBSERVATION and ID_SPECIE still point at the same rows. Columns
         * added in later versions are probed with getColumnIndex != -1 and given defaults; the
         * others are read without that check. The first three queries are not wrapped, so an
         * exception there propagates to moveDataFromOldDB, which returns false. The last four
         * tables are skipped when their query fails.
         */
        private void moveDataDB(SQLiteDatabase dbOld, DaoSession daoSession) {
            Cursor c = dbOld.rawQuery("SELECT * FROM mb_observation", null);
            if (c != null) {
                AbstractDao dao = daoSession.getObservationDao();
                AbstractDao dao_specie = daoSession.getSpecieDao();
                int itemsCount = c.getCount();
                if(itemsCount > 0) {
                    int percentIncrement = 100 / (itemsCount * 7);
                }

                if (c.moveToFirst()) {
                    do {
                        String admin_hidden_type;
                        // Missing column gives null here, while form_ready below defaults to false
                        // and id_project to null.
                        if (c.getColumnIndex("ADMIN_HIDDEN_TYPE") != -1) {
                            admin_hidden_type = c.getString(c.getColumnIndex("ADMIN_HIDDEN_TYPE"));
                        } else {
                            admin_hidden_type = null;
                        }

                        Boolean form_ready = false;
                        if (c.getColumnIndex("FORM_READY") != -1) {
                            form_ready = c.getShort(c.getColumnIndex("FORM_READY")) == 1;
                        }
                        String id_project = null;
                        if (c.getColumnIndex("ID_PROJECT") != -1) {
                            id_project = c.getString(c.getColumnIndex("ID_PROJECT"));
                        }
                        // Arguments are positional and must follow the Observation constructor's
                        // parameter order. Flags stored as 0/1 integers become booleans through ==
                        // 1.
                        Observation observation = new Observation(
                                c.getLong(c.getColumnIndex("_id")),
                                c.getLong(c.getColumnIndex("OBSERVATED_AT")),
                                c.getDouble(c.getColumnIndex("LONGITUDE")),
                                c.getDouble(c.getColumnIndex("LATITUDE")),
                                c.getFloat(c.getColumnIndex("ACCURACY")),
                                c.getFloat(c.getColumnIndex("AZIMUTH")),
                                c.getInt(c.getColumnIndex("DISTANCE")),
                                c.getString(c.getColumnIndex("PLACE_NAME")),
                                c.getInt(c.getColumnIndex("ID_OBSERVER")),
                                c.getString(c.getColumnIndex("OBSERVER_NAME")),
                                c.getString(c.getColumnIndex("ESTIMATION_CODE")),
                                c.getInt(c.getColumnIndex("QUANTITY")),
                                c.getString(c.getColumnIndex("REMARK")),
                                c.getString(c.getColumnIndex("PROTECTED_REMARK")),
                                c.getInt(c.getColumnIndex("ATLAS_CODE")),
                                c.getString(c.getColumnIndex("SOURCE")),
                                c.getString(c.getColumnIndex("ID_FORM")),
                                c.getShort(c.getColumnIndex("ADMIN_HIDDEN")) == 1, //boolean
                                c.getShort(c.getColumnIndex("HIDDEN")) == 1, // boolean
                                c.getShort(c.getColumnIndex("SENT")) == 1, // boolean
                                c.getShort(c.getColumnIndex("NO_TIME")) == 1, // boolean
                                c.getDouble(c.getColumnIndex("GPS_LON")),
                                c.getDouble(c.getColumnIndex("GPS_LAT")),
                                c.getLong(c.getColumnIndex("ID_SPECIE")),
                                c.getShort(c.getColumnIndex("FINISHED")) == 1,// boolean
                                admin_hidden_type,
                                form_ready,
                                id_project
                        );
                        // insert keeps the old _id, so a duplicate id in the target table makes
                        // this throw and the whole migration fail.
                        dao.insert(observation);
                        // Each observation overwrites its species' last_seen_at. Since the query
                        // has no ORDER BY, the last row read for a species wins: rows at times 200
                        // then 100 leave 100.
                        Specie specie = (Specie) dao_specie.load(observation.getId_specie());
                        if (specie != null) {
                            specie.setLast_seen_at(observation.getObservated_at());
                            specie.update();
                        }
                    } while (c.moveToNext());
                }
                c.close();
            }


            // Details are copied after observations, so their ID_OBSERVATION values already match
            // inserted rows.
            AbstractDao dao = daoSession.getObservationDetailDao();
            c = dbOld.rawQuery("select * from mb_observation_detail", null);
            if (c != null) {
                int itemsCount = c.getCount();
                if(itemsCount > 0) {
                    int percentIncrement = 100 / (itemsCount * 7);
                }

                if (c.moveToFirst()) {
                    do {
                        String id_detail = null;
                        if (c.getColumnIndex("ID_DETAIL") != -1) {
                            id_detail = c.getString(c.getColumnIndex("ID_DETAIL"));
                        }
                        ObservationDetail observationDetail = new ObservationDetail(
                                c.getLong(c.getColumnIndex("_id")),
                                c.getInt(c.getColumnIndex("QUANTITY")),
                                c.getString(c.getColumnIndex("AGE")),
                                c.getString(c.getColumnIndex("GENDER")),
                                c.getString(c.getColumnIndex("CONDITION")),
                                c.getString(c.getColumnIndex("FLOWERMATURITY")),
                                c.getInt(c.getColumnIndex("ID_OBSERVATION")),
                                c.getString(c.getColumnIndex("DISTANCE")),
                                c.getString(c.getColumnIndex("CONTACT")),
                                c.getString(c.getColumnIndex("SECTION")),
                                id_detail
                        );
                        dao.insert(observationDetail);
                    } while (c.moveToNext());
                }
                c.close();
            }

            // HIDDEN is probed because older files lack it; SENT is read unconditionally.
            dao = daoSession.getMediaDao();
            c = dbOld.rawQuery("select * from mb_media", null);
            if (c != null) {
                int itemsCount = c.getCount();
                if(itemsCount > 0) {
                    int percentIncrement = 100 / (itemsCount * 7);
                }

                if (c.moveToFirst()) {
                    do {
                        boolean hidden = false;
                        if (c.getColumnIndex("HIDDEN") != -1) {
                            hidden = c.getShort(c.getColumnIndex("HIDDEN")) == 1;
                        }
                        Media media = new Media(
                                c.getLong(c.getColumnIndex("_id")),
                                c.getString(c.getColumnIndex("IMAGE_URL")),
                                c.getLong(c.getColumnIndex("ID_OBSERVATION")),
                                c.getShort(c.getColumnIndex("SENT")) == 1, // boolean
                                hidden
                        );
                        dao.insert(media);
                    } while (c.moveToNext());
                }
                c.close();
            }

            // From here on each query sits in a try: an old file without the table leaves c null
            // and the table is skipped.
            dao = daoSession.getFormDao();
            // select be physical name
            c = null;
            try {
                c = dbOld.rawQuery("select * from mb_form_data", null);
            } catch (Exception e) {
                AppLog.log("OpenHelper moveDataDB select * from mb_form_data : " + e.toString());
            }

            if (c != null) {
                int itemsCount = c.getCount();
                if(itemsCount > 0) {
                    int percentIncrement = 100 / (itemsCount * 7);
                }

                if (c.moveToFirst()) {
                    do {
                        boolean sent = false;
                        if (c.getColumnIndex("SENT") != -1) {
                            sent = c.getShort(c.getColumnIndex("SENT")) == 1;
                        }
                        // Defaults to "" when the column is absent, but a present column holding
                        // NULL still yields null from getString.
                        String protocol_data = "";
                        if (c.getColumnIndex("PROTOCOL_DATA") != -1) {
                            protocol_data = c.getString(c.getColumnIndex("PROTOCOL_DATA"));
                        }
                        String trace = "";
                        if (c.getColumnIndex("TRACE") != -1) {
                            trace = c.getString(c.getColumnIndex("TRACE"));
                        }
                        Form form = new Form(
                                c.getLong(c.getColumnIndex("_id")),
                                c.getLong(c.getColumnIndex("TIME_START")),
                                c.getLong(c.getColumnIndex("TIME_STOP")),
                                c.getShort(c.getColumnIndex("IS_FULL")) == 1, //boolean
                                c.getString(c.getColumnIndex("COMMENT")),
                                c.getString(c.getColumnIndex("ID_FORM")),
                                c.getDouble(c.getColumnIndex("LONGITUDE")),
                                c.getDouble(c.getColumnIndex("LATITUDE")),
                                sent, // boolean
                                c.getLong(c.getColumnIndex("ID_TAXO_GROUP")),
                                protocol_data,
                                trace
                        );
                        dao.insert(form);
                    } while (c.moveToNext());
                }
                c.close();
            }

            // Modules are linked to observations through ID_OBSERVATION, copied unchanged.
            dao = daoSession.getModuleDao();
            // select be physical name
            c = null;
            try {
                c = dbOld.rawQuery("select * from mb_module", null);
            } catch (Exception e) {
                AppLog.log("OpenHelper moveDataDB select * from mb_module : " + e.toString());
            }

            if (c != null) {
                int itemsCount = c.getCount();
                if(itemsCount > 0) {
                    int percentIncrement = 100 / (itemsCount * 7);
                }

                if (c.moveToFirst()) {
                    do {
                        Module module = new Module(
                                c.getLong(c.getColumnIndex("_id")),
                                c.getString(c.getColumnIndex("MODULE_NAME")),
                                c.getString(c.getColumnIndex("JSON")),
                                c.getLong(c.getColumnIndex("ID_OBSERVATION"))
                        );
                        dao.insert(module);
                    } while (c.moveToNext());
                }
                c.close();
            }

            dao = daoSession.getPlaceDao();
            // select be physical name
            c = null;
            try {
                c = dbOld.rawQuery("select * from mb_place", null);
            } catch (Exception e) {
                AppLog.log("OpenHelper moveDataDB select * from mb_place : " + e.toString());
            }

            if (c != null) {
                int itemsCount = c.getCount();
                if(itemsCount > 0) {
                    int percentIncrement = 100 / (itemsCount * 7);
                }

                if (c.moveToFirst()) {
                    do {
                        // FINISHED and PICTURE_SENT become booleans through == 1, while SENT is
                        // passed on as a plain int.
                        Place place = new Place(
                                c.getLong(c.getColumnIndex("_id")),
                                c.getString(c.getColumnIndex("ID_UNIQUE_MOBILE")),
                                c.getString(c.getColumnIndex("NAME")),
                                c.getDouble(c.getColumnIndex("LAT")),
                                c.getDouble(c.getColumnIndex("LON")),
                                c.getString(c.getColumnIndex("DESCRIPTION")),
                                c.getInt(c.getColumnIndex("LIFE_SPAN")),
                                c.getInt(c.getColumnIndex("HEIGHT")),
                                c.getInt(c.getColumnIndex("ORIENTATION")),
                                c.getString(c.getColumnIndex("PICTURE_URL")),
                                c.getInt(c.getColumnIndex("PICTURE_MARK_X")),
                                c.getInt(c.getColumnIndex("PICTURE_MARK_Y")),
                                c.getInt(c.getColumnIndex("RADIUS")),
                                c.getString(c.getColumnIndex("FIELDS_JSON")),
                                c.getInt(c.getColumnIndex("TYPE")),
                                c.getInt(c.getColumnIndex("FINISHED")) == 1, // boolean
                                c.getInt(c.getColumnIndex("PICTURE_SENT")) == 1, // boolean
                                c.getInt(c.getColumnIndex("SENT"))
                        );
                        dao.insert(place);
                    } while (c.moveToNext());
                }
                c.close();
            }

            // Join rows between observations and places keep both keys as stored.
            dao = daoSession.getObservationPlaceDao();
            // select be physical name
            c = null;
            try {
                c = dbOld.rawQuery("select * from mb_observation_place", null);
            } catch (Exception e) {
                AppLog.log("OpenHelper moveDataDB select * from mb_observation_place : " + e.toString());
            }

            if (c != null) {
                int itemsCount = c.getCount();
                if(itemsCount > 0) {
                    int percentIncrement = 100 / (itemsCount * 7);
                }

                if (c.moveToFirst()) {
                    do {
                        ObservationPlace observationPlace = new ObservationPlace(
                                c.getLong(c.getColumnIndex("_id")),
                                c.getString(c.getColumnIndex("ID_UNIQUE_MOBILE")),
                                c.getLong(c.getColumnIndex("ID_OBSERVATION"))
                        );
                        dao.insert(observationPlace);
                    } while (c.moveToNext());
                }
                c.close();
            }
            // Reaching this log means every table was either copied or skipped because its query
            // failed.
            AppLog.log("OpenHelper moveDataDB END");
        }

        /**
         * Returns true only when both files opened and moveDataDB finished. Any Exception is
         * reported and yields false, which makes doUpdate roll back. Both handles are closed on
         * every path before returning.
         */
        private boolean moveDataFromOldDB(String dbFileName) {
            SQLiteDatabase dbOld = null;
            SQLiteDatabase db = null;
            try {
                try {
                    // Example: ".../drareren.db" becomes ".../drareren.db_47.old". The old
                    // file is opened read-only, so the migration cannot alter the copy that
                    // rollback restores.
                    dbOld = SQLiteDatabase.openDatabase(dbFileName + "_" + SCHEMA_VERSION + ".old", null, SQLiteDatabase.OPEN_READONLY);
                    // The target is the fresh asset copy that checkDB just placed under the main
                    // name.
                    db = SQLiteDatabase.openDatabase(dbFileName, null, SQLiteDatabase.OPEN_READWRITE);
                    if (dbOld != null && db != null) {
                        dbVersionOld = dbOld.getVersion();
                        AppLog.log("OpenHelper Old database version : " + dbVersionOld);
                        // The DAO session works on this raw handle, not on the helper, so inserts
                        // go straight into the file before SQLiteOpenHelper opens it.
                        DaoMaster daoMaster = new DaoMaster(db, SCHEMA_VERSION);
                        DaoSession daoSession = daoMaster.newSession();

                        AppLog.log("OpenHelper moveDataDB");
                        moveDataDB(dbOld, daoSession);

                        // Both files are closed before UpgradeTask and the helper open the
                        // database again.
                        dbOld.close();
                        db.close();
                        return true;
                    } else {
                        if (dbOld != null) {
                            dbOld.close();
                        }
                        if (db != null) {
                            db.close();
                        }
                        return false;
                    }
                } catch (Exception e) {
                    crashlytics.logException(e);
                    if (dbOld != null) {
                        dbOld.close();
                    }
                    if (db != null) {
                        db.close();
                    }
                    return false;
                }
            } catch (Throwable th) {
                // Reached only by throwables that the inner catch did not handle, such as Errors;
                // the handles are closed and the throwable is rethrown.
                if (dbOld != null) {
                    dbOld.close();
                }
                if (db != null) {
                    db.close();
                }
                throw th;
            }
        }

        /**
         * These static getters expose the shared state of the latest attempt, so callers can check
         * it without holding an instance; lastUpgradeSuccess is the negation of hasUpgradeError.
         */
        public static boolean lastUpgradeSuccess() {
            return !upgradeError;
        }

        public static boolean hasUpgradeError() {
            return upgradeError;
        }

        public static boolean isUpgrading() {
            return isUpgrading;
        }

        public static int getSchemaVersion() {
            return SCHEMA_VERSION;
        }

        /**
         * Called from doUpdate when the row copy fails and from UpgradeTask on GENERAL_ERROR. The
         * dialog appears only while the owning Activity is not finishing.
         */
        private void rollback() {
            // throw away changes, abort upgrade, restore database to its former value
            String dbFileName = appCxt.getDatabasePath("drareren.db").getAbsolutePath();
            // Delete the db (new one from assets)
            File dbFile = new File(dbFileName);
            if (dbFile.exists()) {
                // SQLiteDatabase.deleteDatabase also removes the journal, shared-memory and
                // write-ahead files of the new copy.
                if (deleteDatabase(dbFile)) {
                    AppLog.log("OpenHelper UpgradeTask GENERAL_ERROR, deleteDatabase(fieldnoteFile) successfully deleted");
                } else {
                    AppLog.log("OpenHelper UpgradeTask GENERAL_ERROR, deleteDatabase(fieldnoteFile) delete failed");
                }
            }
            // Rename old db to current db (to try upgrade again later)
            File oldDbFile = new File(dbFileName + "_" + SCHEMA_VERSION + ".old");
            if (oldDbFile.renameTo(dbFile)) {
                AppLog.log("OpenHelper UpgradeTask GENERAL_ERROR, fieldnoteOldFile successfully renamed to fieldnote.db");
            } else {
                AppLog.log("OpenHelper UpgradeTask GENERAL_ERROR, fieldnoteOldFile.renameTo failed");
            }
            // Create a fake old db file so that the upgrade is run again
            try {
                // The rename above moved the .old file onto the main name, so this creates an
                // empty placeholder under the .old name. On the next start the main file has a
                // version and the .old exists, so checkDrarerenOldDB deletes the placeholder
                // and forces doUpdate again. If the rename failed, the .old file is still there
                // and this returns false.
                boolean newFake = oldDbFile.createNewFile();
                if (newFake) {
                    AppLog.log("OpenHelper UpgradeTask GENERAL_ERROR, successfully created a fake fieldnote.db_old (used to generate upgrade)");
                } else {
                    AppLog.log("OpenHelper UpgradeTask GENERAL_ERROR, failed to create a fake fieldnote.db_old");
                }
            } catch (Exception e) {
                AppLog.log("OpenHelper UpgradeTask GENERAL_ERROR, failed to create a fake fieldnote.db_old");
            }
            // dbVersionOld is 0 here if the old file was never opened during this run.
            AppLog.log("OpenHelper UpgradeTask GENERAL_ERROR, SCHEMA_VERSION: " + SCHEMA_VERSION + ", dbVersionOld: " + dbVersionOld);
            if (mCxt != null && ! ((Activity) mCxt).isFinishing()) {
                new AlertDialog.Builder(mCxt)
                        .setTitle(R.string.update_error_title)
                        .setMessage(R.string.update_error)
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();
            }
        }

        /**
         * Deletes the file and its SQLite side files by hand: journal, shared-memory, write-ahead
         * and any "-mj" master journals. It returns true if any one delete succeeded; for example,
         * only a leftover journal removed still gives true.
         */
        private boolean deleteDatabase_before16(File file) {
            if (file == null) {
                throw new IllegalArgumentException("file must not be null");
            }

            boolean deleted = false;

            // |= keeps the result true once any delete has succeeded, while still attempting the
            // rest.
            deleted |= file.delete();
            deleted |= new File(file.getPath() + "-journal").delete();
            deleted |= new File(file.getPath() + "-shm").delete();
            deleted |= new File(file.getPath() + "-wal").delete();

            File dir = file.getParentFile();
            if (dir != null) {
                // Master journal names carry a random suffix, so they are found by prefix rather
                // than by exact name.
                final String prefix = file.getName() + "-mj";
                File[] files = dir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File candidate) {
                        return candidate.getName().startsWith(prefix);
                    }
                });

                if (files != null) {
                    for (File masterJournal : files) {
                        deleted |= masterJournal.delete();
                    }
                }
            }
            return deleted;
        }

        /**
         * Wraps the platform delete so any exception is reported and turned into false; callers
         * only log the result.
         */
        private boolean deleteDatabase(File file) {
            boolean deleted = false;
            try {
                deleted = SQLiteDatabase.deleteDatabase(file);
            } catch (Exception e) {
                AppLog.log("OpenHelper SQLiteDatabase.deleteDatabase failed");
                crashlytics.logException(e);
            }
            return deleted;
        }

        /**
         * Returns 0 for a missing file, for a file whose version cannot be read after
         * getDBVersion's retry, and for a file that really stores version 0. In the last two cases
         * the file is deleted, so the constructor treats it as a fresh install and checkDB copies
         * the asset.
         */
        private int getDBVersionDrarerenDB(File dbFile, String dbFileName) {
            int myDbVersion = 0;
            if (dbFile.exists()) {
                myDbVersion = getDBVersion(dbFileName);
                if (myDbVersion == 0) {
                    // Here, something went wrong, we delete the db file
                    if (deleteDatabase(dbFile)) {
                        AppLog.log("OpenHelper getDBVersion for fieldnote.db failed dbFile was successfully deleted");
                    } else {
                        AppLog.log("OpenHelper getDBVersion for fieldnote.db failed and dbFile.delete failed");
                    }
                    crashlytics.report("DB upgrade", "getDBVersion for fieldnote.db failed");
                    crashlytics.logException(new Exception());
                }
            }
            return myDbVersion;
        }

        /**
         * Needs dbVersion from the constructor. With ".old" present and a readable main file, the
         * ".old" is deleted and an update is forced. With no readable main file, ".old" is renamed
         * to the main name; if it then reports a version, an update runs from it. Otherwise it is
         * deleted and dbVersion is left at 0 for a fresh install.
         */
        private boolean checkDrarerenOldDB(String dbFileName, File dbFile) {
            boolean mustDoUpdate = false;
            File oldDbFile = new File(dbFileName + "_" + SCHEMA_VERSION + ".old");
            if (oldDbFile.exists()) {
                if (dbVersion > 0) {
                    // We already have a db file AND an old db file
                    AppLog.log("OpenHelper fieldnote.db exists AND fieldnote.db_old exists. We need to run through update again");
                    if (deleteDatabase(oldDbFile)) {
                        AppLog.log("OpenHelper fieldnote.db exists AND fieldnote.db_old exist, old_dbFile was successfully deleted");
                    } else {
                        AppLog.log("OpenHelper fieldnote.db AND fieldnote.db_old exists, old_dbFile.delete failed");
                        crashlytics.report("DB upgrade", "OpenHelper fieldnote.db AND fieldnote.db_old exists old_dbFile.delete failed");
                        crashlytics.logException(new Exception());
                    }
                    mustDoUpdate = true;
                } else {
                    // There version is 0, we should once again run upgrade from the old db file
                    AppLog.log("OpenHelper fieldnote.db does not exist -> but fieldnote.db_old exists");
                    // Let's try to recover us from this
                    boolean renameOk = oldDbFile.renameTo(dbFile);
                    if (renameOk) {
                        // Example: a recovered file at version 46 leaves dbVersion 46, so the
                        // constructor's is_update test also holds.
                        dbVersion = getDBVersion(dbFileName);
                        if (dbVersion == 0) {
                            if (deleteDatabase(dbFile)) {
                                AppLog.log("OpenHelper getDBVersion for fieldnote.db (renamed from fieldnote.old) failed dbFile was successfully deleted");
                            } else {
                                AppLog.log("OpenHelper getDBVersion for fieldnote.db (renamed from fieldnote.old) failed and dbFile.delete failed");
                            }
                            crashlytics.report("DB upgrade", "getDBVersion for fieldnote.db failed (renamed from fieldnote.old)");
                            crashlytics.logException(new Exception());
                            return mustDoUpdate; // It would be interesting to know when this happen
                        } else {
                            AppLog.log("fieldnote_old.db has a version and was successfully renamed to fieldnote.db -> execute upgrade from here");
                            mustDoUpdate = true;
                        }
                    } else {
                        if (deleteDatabase(oldDbFile)) {
                            AppLog.log("OpenHelper Unable to rename old_dbFile, old_dbFile was successfully deleted");
                        } else {
                            AppLog.log("OpenHelper Unable to rename old_dbFile and old_dbFile.delete failed");
                        }
                        // Forces the constructor into doFreshInstall, since no usable data
                        // remains.
                        dbVersion = 0;
                        crashlytics.report("DB upgrade", "Unable to rename old_dbFile");
                        crashlytics.logException(new Exception());
                        return mustDoUpdate; // It would be interesting to know when this happen
                    }
                }
            }
            return mustDoUpdate;
        }

        /**
         * Three outcomes: after a finished failed upgrade it shows the retry dialog and returns
         * the existing instance; otherwise it builds the singleton on first use; otherwise it
         * returns the existing one. The constructor catches its own exceptions, so after the first
         * call mInstance is set even when the upgrade failed.
         */
        public static OpenHelper getInstance(Context context) {
            synchronized (lock) {
                if (upgradeError && ! isUpgrading) {
                    upgradeAgain(context);
                } else {
                    if (mInstance == null) {
                        mInstance = new OpenHelper(context, "drareren.db", null);
                    }
                }
            }
            return mInstance;
        }

        /**
         * Posts a non-cancelable dialog to the UI thread. Pressing OK builds a new helper, whose
         * constructor resets both flags and runs the whole check again.
         */
        private static void upgradeAgain(final Context ctx) {
            AppLog.logTag("Fieldnote", "upgradeError && !isUpgrading are true -> start again upgrade after user action");
            ((Activity) ctx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A dialog already showing absorbs further calls until its button is pressed.
                    if (! upgradeErrorDialog_isDisplayed) {
                        AppLog.logTag("Fieldnote", "upgradeAgain on UI thread");
                        upgradeErrorDialog = new AlertDialog.Builder(ctx).create();
                        AppLog.logTag("Fieldnote", "upgradeAgain on UI thread new AlertDialog.Builder(ctx).create");
                        upgradeErrorDialog.setTitle(R.string.openhelper_last_upgrade_failed);
                        upgradeErrorDialog.setMessage(ctx.getString(R.string.openhelper_last_upgrade_failed_message));
                        upgradeErrorDialog.setCancelable(false);
                        upgradeErrorDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new OneClickListener() {

                            @Override
                            public void onOneClick(DialogInterface dialog, int which) {
                                AppLog.logTag("Fieldnote", "upgradeAgain on UI thread DialogOneClickListener");
                                dialog.dismiss();
                                AppLog.logTag("Fieldnote", "upgradeAgain on UI thread DialogOneClickListener dialog.dismiss");
                                synchronized (lock) {
                                    // The flags are checked again under the lock because they can
                                    // change while the dialog is waiting for the user.
                                    if (upgradeError && ! isUpgrading) {
                                        // We simply recall SQLiteOpenHelper to run upgrade
                                        mInstance = new OpenHelper(ctx, "drareren.db", null);
                                    }
                                }
                                upgradeErrorDialog_isDisplayed = false;
                            }
                        });
                        upgradeErrorDialog.show();
                        upgradeErrorDialog_isDisplayed = true;
                    }
                }
            });
        }


        /**
         * Only dismisses the progress dialog, and only when the Activity is not finishing.
         */
        public void linkedActivityDestroyed() {
            if (mCxt != null && ! ((Activity) mCxt).isFinishing()) {
                ((Activity) mCxt).runOnUiThread(new Runnable() {
                    public void run() {
                        if (upgradeTask_Dialog != null && upgradeTask_Dialog.isShowing()) {
                            upgradeTask_Dialog.dismiss();
                        }
                    }
                });
            }
        }


        /**
         * Creates only the immediate parent directory with mkdir, then copies the asset if no file
         * exists under dbFileName. It returns true only when a copy was made, so an existing file
         * gives false.
         */
        private boolean checkDB(String dbFileName) throws FileNotFoundException {
            boolean isFresh = false;
            File appDbDirFile = new File(dbFileName.substring(0, dbFileName.lastIndexOf(File.separator)));
            if (!appDbDirFile.exists()) {
                appDbDirFile.mkdir();
            }

            // copy the db from assets if it does not exist
            if (!new File(dbFileName).exists()) {
                copyAssetDB(dbFileName);
                isFresh = true;
            }
            return isFresh;
        }

        /**
         * schemaVersion receives dbVersion, which is 0 on this path, and is only logged. commit
         * writes the preference synchronously before construction continues.
         */
        private void doFreshInstall(SharedPreferences.Editor editor, String dbFileName, int schemaVersion, int sharedPrefdbVersion) throws FileNotFoundException {
            if (checkDB(dbFileName)) {
                // New installation
                editor.putInt("db_version", SCHEMA_VERSION);
                editor.commit();
                AppLog.log("OpenHelper firstInstallation checkDB OK. New installation success. dbVersion: " + schemaVersion + ", SCHEMA_VERSION: " + SCHEMA_VERSION + ", sharedPrefdbVersion: " + sharedPrefdbVersion);
            } else {
                // Should never happen
                AppLog.log("OpenHelper firstInstallation failed. checkDB false. Should never happen. dbVersion: " + schemaVersion + ", SCHEMA_VERSION: " + SCHEMA_VERSION + ", sharedPrefdbVersion: " + sharedPrefdbVersion);
                crashlytics.report("OpenHelper firstInstallation failed", "OpenHelper firstInstallation failed. checkDB false. Should never happen. dbVersion: " + schemaVersion + ", SCHEMA_VERSION: " + SCHEMA_VERSION + ", sharedPrefdbVersion: " + sharedPrefdbVersion);
                crashlytics.logException(new Exception());
            }
        }

        /**
         * Copies the bundled asset in 1024-byte chunks. An IOException leaves through sneakyThrow
         * as an unchecked throw, so the declared FileNotFoundException does not cover it; the
         * constructor's catch handles it.
         */
        private void copyAssetDB(String dbFileName) throws FileNotFoundException {
            InputStream is;
            OutputStream os;
            byte[] buffer = new byte[1024];
            int read;

            try {
                is = appCxt.getAssets().open("drareren.db");
                os = new FileOutputStream(dbFileName);
                while ((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
                is.close();
                os.flush();
                os.close();
            } catch (IOException e) {
                //tunnel out checked exceptions
                throw sneakyThrow(e);
            }
        }

        /**
         * The cast to T is erased at runtime, so a checked exception is thrown without being
         * declared. The RuntimeException return type only lets callers write "throw
         * sneakyThrow(e)"; the method never returns.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }


        /**
         * Opens the file read-write and reads its stored version. If the result is 0, whether from
         * a failure or a real 0, it waits 200 ms and tries once more. It returns 0 when both
         * attempts give nothing, which callers treat as "no usable database".
         */
        private int getDBVersion(String dbFileName) {
            int myDbVersion = 0;
            SQLiteDatabase db = null;
            // db.getVersion() may fail, so we try again after a short pause
            try {
                db = SQLiteDatabase.openDatabase(dbFileName, null, SQLiteDatabase.OPEN_READWRITE);
                // Only logged; a lock held by this thread does not change the result.
                if (db != null && db.isDbLockedByCurrentThread()) {
                    AppLog.log("OpenHelper getVersion db.isDbLockedByCurrentThread() is true");
                }
                myDbVersion = db.getVersion();
            } catch (Exception exception) {
                AppLog.log("OpenHelper getVersion failed SCHEMA_VERSION: " + SCHEMA_VERSION + ", dbVersion: " + myDbVersion);
            } finally {
                if (db != null) {
                    db.close();
                }
            }

            if (myDbVersion == 0) {
                AppLog.log("OpenHelper getVersion sleep 200ms");
                SystemClock.sleep(200);
                try {
                    // db still refers to the first, closed handle until this open succeeds.
                    db = SQLiteDatabase.openDatabase(dbFileName, null, SQLiteDatabase.OPEN_READWRITE);
                    myDbVersion = db.getVersion();
                } catch (Exception e) {
                    AppLog.log("OpenHelper getVersion failed again ! SCHEMA_VERSION: " + SCHEMA_VERSION + ", dbVersion: " + myDbVersion);
                    crashlytics.logException(e);
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
            }
            return myDbVersion;
        }

        /**
         * Inner, non-static task: it uses the helper's contexts and calls rollback and
         * deleteDatabase directly. It runs the network reload after rows were moved, and its
         * onPostExecute settles the upgrade outcome.
         */
        public class UpgradeTask extends AsyncTask<Void, String, Void> {
            /**
             * ret starts at 0 and doInBackground sets it to SUCCESS before any work, so
             * onPostExecute sees one of these three values.
             */
            private final static int SUCCESS = 1, CONNECTION_ERROR = 3, GENERAL_ERROR = 4;
            private int ret = 0;
            private Exception exceptionReceived;
            private ProgressDialog progressDialog;


            public UpgradeTask(ProgressDialog progressDialog) {
                this.progressDialog = progressDialog;
            }

            /**
             * Called from the worker thread. publishProgress passes both values as strings to
             * onProgressUpdate on the UI thread; for example ("msg", 0) arrives as ["msg", "0"].
             * Nothing is published once the dialog is gone or was never created.
             */
            public void updateProgressDialog(String string, Integer progress) {
                AppLog.log("OpenHelper UpgradeTask updateProgressDialog progress: " + progress + ", message: " + string);
                if (progressDialog != null && progressDialog.isShowing()) {
                    this.publishProgress(string, progress.toString());
                }
            }

            /**
             * The reload runs only when the device is connected and checkNetworkCached returns
             * false. Otherwise ret becomes CONNECTION_ERROR and nothing is loaded.
             */
            @Override
            public Void doInBackground(Void... v) {
                DrarerenSync syncManager = null;
                ret = SUCCESS;
                try {

                    syncManager = new DrarerenSync(appCxt);

                    syncManager.showProgress = true;
                    syncManager.cachedResult = this;
                    syncManager.callbackClass = UpgradeTask.class;

                    AppLog.log("OpenHelper UpgradeTask start");

                    if (ObservationUtils.isNetworkConnected(appCxt) && !ObservationUtils.checkNetworkCached(appCxt)) {

                        updateProgressDialog(appCxt.getString(R.string.update_website_message), 0);
                        syncManager.setRange(new Float(0), new Float(100));
                        AppLog.log("OpenHelper UpgradeTask getWebsites");
                        syncManager.loadWebsites(true);

                        updateProgressDialog(appCxt.getString(R.string.login_progressdialog_species_message), 0);
                        syncManager.setRange(new Float(0), new Float(100));
                        AppLog.log("OpenHelper UpgradeTask getUsedSpeciesOnUpgrade");
                        syncManager.migrateTaxoWebsitePreferences();

                        updateProgressDialog(appCxt.getString(R.string.update_map_message), 0);
                        syncManager.setRange(new Float(0), new Float(100));
                        AppLog.log("OpenHelper UpgradeTask getMaps");
                        syncManager.loadMaps("", "");

                        updateProgressDialog(appCxt.getString(R.string.update_protocol_site_message), 0);
                        syncManager.setRange(new Float(0), new Float(100));
                        AppLog.log("OpenHelper UpgradeTask getProtocolSites");
                        syncManager.loadProtocolSites(true);

                        syncManager.setRange(new Float(0), new Float(100));
                        AppLog.log("OpenHelper UpgradeTask getProjects");
                        syncManager.loadProjects(true);

                        syncManager.setRange(new Float(0), new Float(100));
                        AppLog.log("OpenHelper UpgradeTask getConfig");
                        syncManager.loadConfig(true);

                    } else {
                        ret = CONNECTION_ERROR;
                    }
                } catch (UnknownHostException | UnknownServiceException | java.net.HttpRetryException
                        | SocketTimeoutException | ProtocolException | SocketException e) {
                    exceptionReceived = e;
                    ret = CONNECTION_ERROR;
                } catch (Exception e) {
                    exceptionReceived = e;
                    ret = GENERAL_ERROR;
                } finally {
                    // reset runs whatever the outcome, including after an exception.
                    if (syncManager != null) {
                        syncManager.reset();
                    }
                }

                return null;
            }

            /**
             * On the UI thread. SUCCESS records SCHEMA_VERSION and deletes ".old".
             * CONNECTION_ERROR keeps both files and sets upgradeError, so a later getInstance
             * offers a retry; if the main file then reports a version above 0, checkDrarerenOldDB
             * deletes ".old" and doUpdate runs again. Any other result rolls back. isUpgrading is
             * cleared in every case.
             */
            @Override
            public void onPostExecute(Void v) {
                AppLog.log("OpenHelper UpgradeTask onPostExecute");

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appCxt);
                SharedPreferences.Editor editor = preferences.edit();

                if (mCxt != null && ! ((Activity) mCxt).isFinishing()) {
                    ((Activity) mCxt).runOnUiThread(new Runnable() {
                        public void run() {
                            if (progressDialog != null) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        }
                    });
                }
                if (ret == SUCCESS) {
                    // Set DB version to SCHEMA_VERSION
                    editor.putInt("db_version", SCHEMA_VERSION);
                    editor.apply();

                    String dbFileName = appCxt.getDatabasePath("drareren.db").getAbsolutePath();
                    File dstFile = new File(dbFileName + "_" + SCHEMA_VERSION + ".old");
                    // Removing ".old" matters: left in place, checkDrarerenOldDB would force a new
                    // migration at the next start.
                    if (deleteDatabase(dstFile)) {
                        AppLog.log("OpenHelper UpgradeTask SUCCESS and dbFile was successfully deleted");
                    } else {
                        AppLog.log("OpenHelper UpgradeTask SUCCESS but dstFile.delete failed");
                        crashlytics.report("DB upgrade", "OpenHelper UpgradeTask SUCCESS but dstFile.delete failed");
                        crashlytics.logException(new Exception());
                    }

                    AppLog.log("OpenHelper UpgradeTask SUCCESS");
                    upgradeError = false;

                    // The unfinished counts are refreshed only when the helper was built from the
                    // home screen.
                    if (mCxt != null && !((Activity) mCxt).isFinishing()) {
                        if (mCxt instanceof HomeFragmentActivity) {
                            ((HomeFragmentActivity) mCxt).runOnUiThread(new Runnable() {
                                public void run() {
                                    ((HomeFragmentActivity) mCxt).refreshUnfinishedCounts();
                                }
                            });
                        }
                    }

                } else if (ret == CONNECTION_ERROR) {
                    AppLog.log("OpenHelper UpgradeTask CONNECTION_ERROR, SCHEMA_VERSION: " + SCHEMA_VERSION + ", dbVersionOld: " + dbVersionOld);
                    crashlytics.report("Upgrade failure", "Upgrade failure CONNECTION_ERROR (" + ret + "), SCHEMA_VERSION: " + SCHEMA_VERSION + ", dbVersionOld: " + dbVersionOld);
                    upgradeError = true;
                    if (mCxt != null && ! ((Activity) mCxt).isFinishing()) {
                        new AlertDialog.Builder(mCxt)
                                .setTitle(R.string.update_error_title)
                                .setMessage(R.string.update_error_network)
                                .setPositiveButton(android.R.string.ok, null)
                                .create()
                                .show();
                    }
                } else {
                    // Covers every ret other than SUCCESS and CONNECTION_ERROR, in practice
                    // GENERAL_ERROR. rollback runs before the flag is set and before reporting.
                    rollback();
                    upgradeError = true;
                    crashlytics.report("Async reload", "failed update (" + ret + "), SCHEMA_VERSION: " + SCHEMA_VERSION + ", dbVersionOld: " + dbVersionOld);
                    // exceptionReceived is set in doInBackground with catch (Exception)
                    crashlytics.logException(exceptionReceived);
                }
                // Cleared last, so getInstance sees the final upgradeError value and either
                // returns the helper or shows the retry dialog.
                isUpgrading = false;
            }

            @Override
            public void onProgressUpdate(String... progress) {
                // progress[1] is the number sent by updateProgressDialog as text and parsed back
                // here; the dialog's maximum is 100.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setMessage(progress[0]);
                    progressDialog.setProgress(Integer.parseInt(progress[1]));
                }
            }
        }
    }
}
