/*
 * Maps Form objects to rows of the mb_form_data table for greenDAO's AbstractDao, which drives
 * inserts, queries and updates through the methods here. A Form's twelve fields go out through
 * bindValues into a prepared statement and come back through readEntity from a cursor, always in
 * the same column order. Booleans are kept as 0/1 integers, and every column may be NULL, matching
 * the wrapper types of the fields. The DAO also keeps the session it was built with and hands it
 * to each entity it attaches.
 */
package ch.drareren.naturalist.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "mb_form_data".
*/
public class FormDao extends AbstractDao<Form, Long> {

    public static final String TABLENAME = "mb_form_data";

    /**
     * Properties of entity Form.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property holds the ordinal, Java type, field name, primary-key flag and column
         * name. The ordinal is the column's position in createTable, its bind index minus one and
         * its cursor offset in readEntity, so these four places must change together.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Time_start = new Property(1, Long.class, "time_start", false, "TIME_START");
        public final static Property Time_stop = new Property(2, Long.class, "time_stop", false, "TIME_STOP");
        public final static Property Is_full = new Property(3, Boolean.class, "is_full", false, "IS_FULL");
        public final static Property Comment = new Property(4, String.class, "comment", false, "COMMENT");
        public final static Property Id_form = new Property(5, String.class, "id_form", false, "ID_FORM");
        public final static Property Longitude = new Property(6, Double.class, "longitude", false, "LONGITUDE");
        public final static Property Latitude = new Property(7, Double.class, "latitude", false, "LATITUDE");
        public final static Property Sent = new Property(8, Boolean.class, "sent", false, "SENT");
        public final static Property Id_taxo_group = new Property(9, Long.class, "id_taxo_group", false, "ID_TAXO_GROUP");
        public final static Property Protocol_data = new Property(10, String.class, "protocol_data", false, "PROTOCOL_DATA");
        public final static Property Trace = new Property(11, String.class, "trace", false, "TRACE");
    };

    /**
     * Only the two-argument constructor sets this field; with the one-argument constructor it
     * stays null, and attachEntity then passes that null on.
     */
    private DaoSession daoSession;

    public FormDao(DaoConfig config) {
        super(config);
    }
    
    public FormDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No column is NOT NULL, so any field may be stored as NULL. _id, as INTEGER PRIMARY KEY,
        // is the SQLite rowid and is filled in when an insert leaves it NULL. IF NOT EXISTS turns
        // a repeat call into a no-op instead of an error.
        db.execSQL("CREATE TABLE " + constraint + "'mb_form_data' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'TIME_START' INTEGER," + // 1: time_start
                "'TIME_STOP' INTEGER," + // 2: time_stop
                "'IS_FULL' INTEGER," + // 3: is_full
                "'COMMENT' TEXT," + // 4: comment
                "'ID_FORM' TEXT," + // 5: id_form
                "'LONGITUDE' REAL," + // 6: longitude
                "'LATITUDE' REAL," + // 7: latitude
                "'SENT' INTEGER," + // 8: sent
                "'ID_TAXO_GROUP' INTEGER," + // 9: id_taxo_group
                "'PROTOCOL_DATA' TEXT," + // 10: protocol_data
                "'TRACE' TEXT);"); // 11: trace
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an error; either way all form rows
        // are lost.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'mb_form_data'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Form entity) {
        // Bindings on a prepared statement persist between executions. Clearing them first makes
        // every field skipped below go in as NULL rather than keeping the previous entity's value.
        stmt.clearBindings();
 
        // A null id is left unbound, so SQLite assigns a rowid, which updateKeyAfterInsert writes
        // back into the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long time_start = entity.getTime_start();
        if (time_start != null) {
            stmt.bindLong(2, time_start);
        }
 
        Long time_stop = entity.getTime_stop();
        if (time_stop != null) {
            stmt.bindLong(3, time_stop);
        }
 
        Boolean is_full = entity.getIs_full();
        if (is_full != null) {
            // Stored as 1 for true and 0 for false; a null Boolean stays NULL, so the column has
            // three states.
            stmt.bindLong(4, is_full ? 1L: 0L);
        }
 
        String comment = entity.getComment();
        if (comment != null) {
            stmt.bindString(5, comment);
        }
 
        String id_form = entity.getId_form();
        if (id_form != null) {
            stmt.bindString(6, id_form);
        }
 
        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(7, longitude);
        }
 
        Double latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindDouble(8, latitude);
        }
 
        Boolean sent = entity.getSent();
        if (sent != null) {
            stmt.bindLong(9, sent ? 1L: 0L);
        }
 
        Long id_taxo_group = entity.getId_taxo_group();
        if (id_taxo_group != null) {
            stmt.bindLong(10, id_taxo_group);
        }
 
        String protocol_data = entity.getProtocol_data();
        if (protocol_data != null) {
            stmt.bindString(11, protocol_data);
        }
 
        String trace = entity.getTrace();
        if (trace != null) {
            stmt.bindString(12, trace);
        }
    }

    @Override
    public void attachEntity(Form entity) {
        super.attachEntity(entity);
        // The base class attaches first; the entity then receives this DAO's session, which is
        // null if the one-argument constructor built the DAO.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor, so its columns may
        // follow others in a wider row; the key is always the column at offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Form readEntity(Cursor cursor, int offset) {
        // Builds a new Form from twelve consecutive columns starting at offset; with offset 3, for
        // example, id comes from column 3 and trace from column 14. Booleans read any nonzero
        // number as true, so a stored 2 comes back as true.
        Form entity = new Form( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // time_start
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // time_stop
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // is_full
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // comment
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // id_form
            cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6), // longitude
            cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7), // latitude
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // sent
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // id_taxo_group
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // protocol_data
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11) // trace
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Form entity, int offset) {
        // Overwrites every field of an existing Form, setting it to null where the column is NULL,
        // so nothing from the entity's earlier state survives.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTime_start(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setTime_stop(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setIs_full(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setComment(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setId_form(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLongitude(cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6));
        entity.setLatitude(cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7));
        entity.setSent(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setId_taxo_group(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setProtocol_data(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setTrace(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Form entity, long rowId) {
        // rowId is the new row's rowid, which equals _id for an INTEGER PRIMARY KEY column, so the
        // entity ends up with the key it was stored under.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Form entity) {
        // Gives null both for a null entity and for one not yet inserted, whose id is still null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean isEntityUpdateable() {
        // Tells the base class that Form instances can be changed after creation, which the setId
        // in updateKeyAfterInsert relies on.
        return true;
    }
    
}
