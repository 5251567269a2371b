/*
 * Hands out DAO sessions on one shared SQLite database and counts open callers. Every openSession
 * must be paired with exactly one release, as readAll does in its finally block.
 */
package ch.drareren.naturalist.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ch.drareren.naturalist.dao.DaoMaster;
import ch.drareren.naturalist.dao.DaoSession;
import ch.drareren.naturalist.dao.OpenHelperWrapper;

// Reference-counted access to the shared database; closed when the last user releases it.
public abstract class DaoSessionHelper {

	public static SQLiteDatabase database;
	public static DaoSession daoSession;
	public static int openCount;

	/**
	 * Does nothing while no database is held, so an extra release at that point leaves the count
	 * unchanged.
	 */
	public static synchronized void release() {
		if (database != null) {
			openCount--;
			if (openCount == 0) {
				database.close();
				database = null;
			}
		}
	}

	public static SQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * Each call refetches the database from the helper, so a writable request replaces a readable
	 * handle for all holders. daoSession keeps the most recent session.
	 */
	public static DaoSession openSession(Context context, boolean writable) {
		SQLiteOpenHelper helper = OpenHelperWrapper.OpenHelper.getInstance(context);
		synchronized (DaoSessionHelper.class) {
			openCount++;
			if (writable) {
				database = helper.getWritableDatabase();
			} else {
				database = helper.getReadableDatabase();
			}
		}
		DaoMaster daoMaster = new DaoMaster(database, OpenHelperWrapper.OpenHelper.getSchemaVersion());
		DaoSession session = daoMaster.newSession();
		daoSession = session;
		return session;
	}
}
