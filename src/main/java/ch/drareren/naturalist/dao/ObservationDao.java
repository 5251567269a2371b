/*
 * Maps Observation objects to rows of the mb_observation table and back, on top of the greenDAO
 * AbstractDao base class. createTable and dropTable manage the schema, bindValues writes an entity
 * into a prepared statement, and the two readEntity methods rebuild fields from a cursor. Property
 * ordinals, SQL column order, bind indexes (ordinal + 1) and cursor offsets all follow the same
 * 0–27 sequence, so a change to one column must be made in all of them. The "deep" methods add a
 * LEFT JOIN on mb_species so that one query loads each observation with its Specie, and they rely
 * on the DaoSession given to the two-argument constructor.
 */
package ch.drareren.naturalist.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;

import java.util.ArrayList;
import java.util.List;

/** 
 * DAO for table "mb_observation".
*/
public class ObservationDao extends AbstractDao<Observation, Long> {

    /**
     * createTable, dropTable and getSelectDeep write the table name as a literal instead of
     * reading this constant, so the name must be changed in each of those places too.
     */
    public static final String TABLENAME = "mb_observation";

    /**
     * Properties of entity Observation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal: it equals the cursor offset used in readEntity
         * and is one less than the bind index in bindValues. Id is the only property flagged as
         * primary key, and it maps to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Observated_at = new Property(1, Long.class, "observated_at", false, "OBSERVATED_AT");
        public final static Property Longitude = new Property(2, Double.class, "longitude", false, "LONGITUDE");
        public final static Property Latitude = new Property(3, Double.class, "latitude", false, "LATITUDE");
        public final static Property Accuracy = new Property(4, Float.class, "accuracy", false, "ACCURACY");
        public final static Property Azimuth = new Property(5, Float.class, "azimuth", false, "AZIMUTH");
        public final static Property Distance = new Property(6, Integer.class, "distance", false, "DISTANCE");
        public final static Property Place_name = new Property(7, String.class, "place_name", false, "PLACE_NAME");
        public final static Property Id_observer = new Property(8, Integer.class, "id_observer", false, "ID_OBSERVER");
        public final static Property Observer_name = new Property(9, String.class, "observer_name", false, "OBSERVER_NAME");
        public final static Property Estimation_code = new Property(10, String.class, "estimation_code", false, "ESTIMATION_CODE");
        public final static Property Quantity = new Property(11, Integer.class, "quantity", false, "QUANTITY");
        public final static Property Remark = new Property(12, String.class, "remark", false, "REMARK");
        public final static Property Protected_remark = new Property(13, String.class, "protected_remark", false, "PROTECTED_REMARK");
        public final static Property Atlas_code = new Property(14, Integer.class, "atlas_code", false, "ATLAS_CODE");
        public final static Property Source = new Property(15, String.class, "source", false, "SOURCE");
        public final static Property Id_form = new Property(16, String.class, "id_form", false, "ID_FORM");
        /**
         * Boolean properties are stored as INTEGER columns holding 1 or 0; see bindValues and
         * readEntity for the conversion.
         */
        public final static Property Admin_hidden = new Property(17, Boolean.class, "admin_hidden", false, "ADMIN_HIDDEN");
        public final static Property Hidden = new Property(18, Boolean.class, "hidden", false, "HIDDEN");
        public final static Property Sent = new Property(19, Boolean.class, "sent", false, "SENT");
        public final static Property No_time = new Property(20, Boolean.class, "no_time", false, "NO_TIME");
        public final static Property Gps_lon = new Property(21, Double.class, "gps_lon", false, "GPS_LON");
        public final static Property Gps_lat = new Property(22, Double.class, "gps_lat", false, "GPS_LAT");
        /**
         * Id_specie is the only property with a primitive type, matching the NOT NULL ID_SPECIE
         * column, and it is the join key used by getSelectDeep.
         */
        public final static Property Id_specie = new Property(23, long.class, "id_specie", false, "ID_SPECIE");
        public final static Property Finished = new Property(24, Boolean.class, "finished", false, "FINISHED");
        public final static Property Admin_hidden_type = new Property(25, String.class, "admin_hidden_type", false, "ADMIN_HIDDEN_TYPE");
        public final static Property Form_ready = new Property(26, Boolean.class, "form_ready", false, "FORM_READY");
        public final static Property Id_project = new Property(27, String.class, "id_project", false, "ID_PROJECT");
    }

    /**
     * Passed to attached entities and used to reach the Specie DAO in the deep queries, so the
     * deep methods need an instance built with the two-argument constructor.
     */
    private DaoSession daoSession;

    /**
     * Cached text of the joined SELECT, built on the first call to getSelectDeep and reused
     * afterwards.
     */
    private String selectDeep;

    /**
     * Leaves daoSession null, so entities attached through this instance receive a null session.
     */
    public ObservationDao(DaoConfig config) {
        super(config, null);
    }
    
    public ObservationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // For example, ifNotExists = true produces "CREATE TABLE IF NOT EXISTS 'mb_observation'
        // (...".
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Boolean columns are INTEGER and Float or Double columns are REAL, and only ID_SPECIE is
        // NOT NULL. Because '_id' is an INTEGER PRIMARY KEY, SQLite uses it as the rowid, so
        // inserting a row with a null id gets a generated id, which updateKeyAfterInsert writes
        // back.
        db.execSQL("CREATE TABLE " + constraint + "'mb_observation' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'OBSERVATED_AT' INTEGER," + // 1: observated_at
                "'LONGITUDE' REAL," + // 2: longitude
                "'LATITUDE' REAL," + // 3: latitude
                "'ACCURACY' REAL," + // 4: accuracy
                "'AZIMUTH' REAL," + // 5: azimuth
                "'DISTANCE' INTEGER," + // 6: distance
                "'PLACE_NAME' TEXT," + // 7: place_name
                "'ID_OBSERVER' INTEGER," + // 8: id_observer
                "'OBSERVER_NAME' TEXT," + // 9: observer_name
                "'ESTIMATION_CODE' TEXT," + // 10: estimation_code
                "'QUANTITY' INTEGER," + // 11: quantity
                "'REMARK' TEXT," + // 12: remark
                "'PROTECTED_REMARK' TEXT," + // 13: protected_remark
                "'ATLAS_CODE' INTEGER," + // 14: atlas_code
                "'SOURCE' TEXT," + // 15: source
                "'ID_FORM' TEXT," + // 16: id_form
                "'ADMIN_HIDDEN' INTEGER," + // 17: admin_hidden
                "'HIDDEN' INTEGER," + // 18: hidden
                "'SENT' INTEGER," + // 19: sent
                "'NO_TIME' INTEGER," + // 20: no_time
                "'GPS_LON' REAL," + // 21: gps_lon
                "'GPS_LAT' REAL," + // 22: gps_lat
                "'ID_SPECIE' INTEGER NOT NULL ," + // 23: id_specie
                "'FINISHED' INTEGER," + // 24: finished
                "'ADMIN_HIDDEN_TYPE' TEXT," + // 25: admin_hidden_type
                "'FORM_READY' INTEGER," + // 26: form_ready
                "'ID_PROJECT' TEXT);"); // 27: id_project
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // For example, ifExists = true gives "DROP TABLE IF EXISTS 'mb_observation'".
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'mb_observation'";
        db.execSQL(sql);
    }

    @Override
    public void bindValues(SQLiteStatement stmt, Observation entity) {
        // The statement is reused between entities. Clearing first means every parameter skipped
        // below because its field is null is bound as SQL NULL, instead of keeping the previous
        // entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // SQLite bind indexes start at 1, so each index is the property ordinal plus one (Id,
            // ordinal 0, binds at 1). A null id leaves the column NULL, so SQLite assigns a rowid
            // on insert.
            stmt.bindLong(1, id);
        }
 
        Long observated_at = entity.getObservated_at();
        if (observated_at != null) {
            stmt.bindLong(2, observated_at);
        }
 
        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(3, longitude);
        }
 
        Double latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindDouble(4, latitude);
        }
 
        Float accuracy = entity.getAccuracy();
        if (accuracy != null) {
            // The Float is widened to double because the column is REAL and the statement only
            // binds doubles.
            stmt.bindDouble(5, accuracy);
        }
 
        Float azimuth = entity.getAzimuth();
        if (azimuth != null) {
            stmt.bindDouble(6, azimuth);
        }
 
        Integer distance = entity.getDistance();
        if (distance != null) {
            stmt.bindLong(7, distance);
        }
 
        String place_name = entity.getPlace_name();
        if (place_name != null) {
            stmt.bindString(8, place_name);
        }
 
        Integer id_observer = entity.getId_observer();
        if (id_observer != null) {
            stmt.bindLong(9, id_observer);
        }
 
        String observer_name = entity.getObserver_name();
        if (observer_name != null) {
            stmt.bindString(10, observer_name);
        }
 
        String estimation_code = entity.getEstimation_code();
        if (estimation_code != null) {
            stmt.bindString(11, estimation_code);
        }
 
        Integer quantity = entity.getQuantity();
        if (quantity != null) {
            stmt.bindLong(12, quantity);
        }
 
        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(13, remark);
        }
 
        String protected_remark = entity.getProtected_remark();
        if (protected_remark != null) {
            stmt.bindString(14, protected_remark);
        }
 
        Integer atlas_code = entity.getAtlas_code();
        if (atlas_code != null) {
            stmt.bindLong(15, atlas_code);
        }
 
        String source = entity.getSource();
        if (source != null) {
            stmt.bindString(16, source);
        }
 
        String id_form = entity.getId_form();
        if (id_form != null) {
            stmt.bindString(17, id_form);
        }
 
        Boolean admin_hidden = entity.getAdmin_hidden();
        if (admin_hidden != null) {
            // Booleans are written as 1L for true and 0L for false, and readEntity reads any
            // non-zero value back as true.
            stmt.bindLong(18, admin_hidden ? 1L: 0L);
        }
 
        Boolean hidden = entity.getHidden();
        if (hidden != null) {
            stmt.bindLong(19, hidden ? 1L: 0L);
        }
 
        Boolean sent = entity.getSent();
        if (sent != null) {
            stmt.bindLong(20, sent ? 1L: 0L);
        }
 
        Boolean no_time = entity.getNo_time();
        if (no_time != null) {
            stmt.bindLong(21, no_time ? 1L: 0L);
        }
 
        Double gps_lon = entity.getGps_lon();
        if (gps_lon != null) {
            stmt.bindDouble(22, gps_lon);
        }
 
        Double gps_lat = entity.getGps_lat();
        if (gps_lat != null) {
            stmt.bindDouble(23, gps_lat);
        }
        // Bound without a null check because the value is a primitive long and the column is NOT
        // NULL.
        stmt.bindLong(24, entity.getId_specie());
 
        Boolean finished = entity.getFinished();
        if (finished != null) {
            stmt.bindLong(25, finished ? 1L: 0L);
        }
 
        String admin_hidden_type = entity.getAdmin_hidden_type();
        if (admin_hidden_type != null) {
            stmt.bindString(26, admin_hidden_type);
        }
 
        Boolean form_ready = entity.getForm_ready();
        if (form_ready != null) {
            stmt.bindLong(27, form_ready ? 1L: 0L);
        }
 
        String id_project = entity.getId_project();
        if (id_project != null) {
            stmt.bindString(28, id_project);
        }
    }

    @Override
    public void attachEntity(Observation entity) {
        super.attachEntity(entity);
        // Gives the entity this DAO's session so that its relationship getters and its delete,
        // update and refresh methods can reach the database.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Observation entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean isEntityUpdateable() {
        return true;
    }
    
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column within the cursor row, so the key is
        // read at offset + 0; a NULL key becomes null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
    
    /** @inheritdoc */
    @Override
    public Observation readEntity(Cursor cursor, int offset) {
        // Arguments follow property order. Each nullable column is tested with isNull first so
        // that NULL becomes null instead of a zero value. Booleans use getShort != 0, for example
        // stored 1 → true and 0 → false. id_specie is read directly because its column is NOT
        // NULL.
        Observation entity = new Observation( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // observated_at
            cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2), // longitude
            cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3), // latitude
            cursor.isNull(offset + 4) ? null : cursor.getFloat(offset + 4), // accuracy
            cursor.isNull(offset + 5) ? null : cursor.getFloat(offset + 5), // azimuth
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // distance
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // place_name
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // id_observer
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // observer_name
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // estimation_code
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // quantity
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // remark
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // protected_remark
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // atlas_code
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // source
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // id_form
            cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0, // admin_hidden
            cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0, // hidden
            cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0, // sent
            cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0, // no_time
            cursor.isNull(offset + 21) ? null : cursor.getDouble(offset + 21), // gps_lon
            cursor.isNull(offset + 22) ? null : cursor.getDouble(offset + 22), // gps_lat
            cursor.getLong(offset + 23), // id_specie
            cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0, // finished
            cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25), // admin_hidden_type
            cursor.isNull(offset + 26) ? null : cursor.getShort(offset + 26) != 0, // form_ready
            cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27) // id_project
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Observation entity, int offset) {
        // Applies the same column-to-field mapping as the constructor above, but overwrites an
        // existing instance in place, so the two must keep identical offsets.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setObservated_at(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setLongitude(cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2));
        entity.setLatitude(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
        entity.setAccuracy(cursor.isNull(offset + 4) ? null : cursor.getFloat(offset + 4));
        entity.setAzimuth(cursor.isNull(offset + 5) ? null : cursor.getFloat(offset + 5));
        entity.setDistance(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setPlace_name(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setId_observer(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setObserver_name(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setEstimation_code(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setQuantity(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setRemark(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setProtected_remark(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setAtlas_code(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setSource(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setId_form(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setAdmin_hidden(cursor.isNull(offset + 17) ? null : cursor.getShort(offset + 17) != 0);
        entity.setHidden(cursor.isNull(offset + 18) ? null : cursor.getShort(offset + 18) != 0);
        entity.setSent(cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0);
        entity.setNo_time(cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0);
        entity.setGps_lon(cursor.isNull(offset + 21) ? null : cursor.getDouble(offset + 21));
        entity.setGps_lat(cursor.isNull(offset + 22) ? null : cursor.getDouble(offset + 22));
        entity.setId_specie(cursor.getLong(offset + 23));
        entity.setFinished(cursor.isNull(offset + 24) ? null : cursor.getShort(offset + 24) != 0);
        entity.setAdmin_hidden_type(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setForm_ready(cursor.isNull(offset + 26) ? null : cursor.getShort(offset + 26) != 0);
        entity.setId_project(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Observation entity, long rowId) {
        // The rowid returned by the insert becomes the entity's id, so later updates and deletes
        // of this object address the new row.
        entity.setId(rowId);
        return rowId;
    }
    
    public String getSelectDeep() {
        if (selectDeep == null) {
            // Builds "SELECT <T columns>,<T0 columns> FROM mb_observation T LEFT JOIN mb_species
            // T0 ON T.'ID_SPECIE'=T0.'_id' ". The observation columns come first, an order
            // loadCurrentDeep depends on. The LEFT JOIN keeps observations that have no matching
            // species. The trailing space lets callers append "WHERE ..." directly.
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getSpecieDao().getAllColumns());
            builder.append(" FROM mb_observation T");
            builder.append(" LEFT JOIN mb_species T0 ON T.'ID_SPECIE'=T0.'_id'");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    public Observation loadCurrentDeep(Cursor cursor, boolean lock) {
        // Reads the observation from column 0 onward. loadDeep passes lock = true, while
        // loadAllDeepFromCursor passes false because it already holds the identity-scope lock for
        // the whole loop.
        Observation entity = loadCurrent(cursor, 0, lock);
        // The species columns start right after the observation's own columns: with 28 columns
        // here, the first Specie column is at index 28.
        int offset = getAllColumns().length;

        Specie specie = loadCurrentOther(daoSession.getSpecieDao(), cursor, offset);
        // Only a non-null Specie is set, so the entity's existing specie is left as it was
        // otherwise.
        if (specie != null) {
            entity.setSpecie(specie);
        }

        return entity;    
    }
    
    public Observation loadDeep(Long key) {
        // The key below is bound as a single argument, so the table must have exactly one
        // primary-key column.
        assertSinglePk();
        // A null key returns null without running a query.
        if (key == null) { return null; }
        
        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends an equality test between the T-qualified primary-key column and a ? placeholder,
        // which keyArray fills.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row returns null. More than one row throws an IllegalStateException with the row
            // count, for example "count was 2". Exactly one row is loaded with locking.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            return loadCurrentDeep(cursor, true);
        } finally {
            // Runs on every path, including the early return and the exception, so the cursor
            // never stays open.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Observation objects. */
    public List<Observation> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        // The list is presized to the row count. An empty cursor fails moveToFirst and returns
        // this empty list without touching the identity scope.
        List<Observation> list = new ArrayList<Observation>(count);
        
        if (cursor.moveToFirst()) {
            // The scope is locked once for the whole loop and room is reserved for count entries,
            // which is why loadCurrentDeep is called with lock = false. The finally block unlocks
            // it even if reading a row throws.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    public List<Observation> loadDeepAllAndCloseCursor(Cursor cursor) {
        // The cursor is closed whether loading returns normally or throws.
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    
    
    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Observation> queryDeep(String where, String... selectionArg) {
        // The where string is appended verbatim after the cached SELECT's trailing space, so it
        // must contain its own "WHERE" keyword, name columns through the aliases T and T0, and use
        // ? placeholders that selectionArg fills in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
