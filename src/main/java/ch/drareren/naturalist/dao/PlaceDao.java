/*
 * Maps Place objects to the eighteen-column mb_place table for greenDAO's AbstractDao, which calls
 * bindValues to write a row and readEntity to build or refill an object from a query cursor. A
 * field's Properties index, its CREATE TABLE position, its cursor offset and its bind parameter
 * minus one are the same number, so adding, removing or reordering a column means changing all
 * four places together. Booleans are stored as INTEGER 1 or 0 and read back as nonzero meaning
 * true. Null fields stay null in both directions because every non-key column is nullable.
 * createTable must run before the first insert or query.
 */
package ch.drareren.naturalist.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "mb_place".
*/
public class PlaceDao extends AbstractDao<Place, Long> {

    public static final String TABLENAME = "mb_place";

    /**
     * Properties of entity Place.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The only key column; readKey, getKey and updateKeyAfterInsert all use it.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Id_unique_mobile = new Property(1, String.class, "id_unique_mobile", false, "ID_UNIQUE_MOBILE");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Lat = new Property(3, Double.class, "lat", false, "LAT");
        public final static Property Lon = new Property(4, Double.class, "lon", false, "LON");
        public final static Property Description = new Property(5, String.class, "description", false, "DESCRIPTION");
        public final static Property Life_span = new Property(6, Integer.class, "life_span", false, "LIFE_SPAN");
        public final static Property Height = new Property(7, Integer.class, "height", false, "HEIGHT");
        public final static Property Orientation = new Property(8, Integer.class, "orientation", false, "ORIENTATION");
        public final static Property Picture_url = new Property(9, String.class, "picture_url", false, "PICTURE_URL");
        public final static Property Picture_mark_x = new Property(10, Integer.class, "picture_mark_x", false, "PICTURE_MARK_X");
        public final static Property Picture_mark_y = new Property(11, Integer.class, "picture_mark_y", false, "PICTURE_MARK_Y");
        public final static Property Radius = new Property(12, Integer.class, "radius", false, "RADIUS");
        public final static Property Fields_json = new Property(13, String.class, "fields_json", false, "FIELDS_JSON");
        public final static Property Type = new Property(14, Integer.class, "type", false, "TYPE");
        /**
         * Declared Boolean here while the column type is INTEGER; the conversion happens in
         * bindValues and readEntity.
         */
        public final static Property Finished = new Property(15, Boolean.class, "finished", false, "FINISHED");
        public final static Property Picture_sent = new Property(16, Boolean.class, "picture_sent", false, "PICTURE_SENT");
        /**
         * Unlike finished and picture_sent, sent is an Integer property and is stored and read as
         * a plain number.
         */
        public final static Property Sent = new Property(17, Integer.class, "sent", false, "SENT");
    };

    public PlaceDao(DaoConfig config) {
        super(config);
    }
    
    public PlaceDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With ifNotExists true, CREATE TABLE IF NOT EXISTS leaves an existing table and its rows
        // untouched instead of raising an error. No column except _id has a constraint, so any
        // field may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "'mb_place' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'ID_UNIQUE_MOBILE' TEXT," + // 1: id_unique_mobile
                "'NAME' TEXT," + // 2: name
                "'LAT' REAL," + // 3: lat
                "'LON' REAL," + // 4: lon
                "'DESCRIPTION' TEXT," + // 5: description
                "'LIFE_SPAN' INTEGER," + // 6: life_span
                "'HEIGHT' INTEGER," + // 7: height
                "'ORIENTATION' INTEGER," + // 8: orientation
                "'PICTURE_URL' TEXT," + // 9: picture_url
                "'PICTURE_MARK_X' INTEGER," + // 10: picture_mark_x
                "'PICTURE_MARK_Y' INTEGER," + // 11: picture_mark_y
                "'RADIUS' INTEGER," + // 12: radius
                "'FIELDS_JSON' TEXT," + // 13: fields_json
                "'TYPE' INTEGER," + // 14: type
                "'FINISHED' INTEGER," + // 15: finished
                "'PICTURE_SENT' INTEGER," + // 16: picture_sent
                "'SENT' INTEGER);"); // 17: sent
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // ifExists true avoids an error when the table is absent; either way all rows are lost.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'mb_place'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Place entity) {
        // Clears all eighteen parameters first; each null field below is then simply skipped and
        // stays NULL, instead of carrying a value bound for a previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Skipping a null id leaves parameter 1 NULL, which makes SQLite pick a fresh rowid on
        // insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String id_unique_mobile = entity.getId_unique_mobile();
        if (id_unique_mobile != null) {
            stmt.bindString(2, id_unique_mobile);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        Double lat = entity.getLat();
        if (lat != null) {
            // Double goes through bindDouble into the REAL column; e.g. lat 46.5 is stored as
            // 46.5.
            stmt.bindDouble(4, lat);
        }
 
        Double lon = entity.getLon();
        if (lon != null) {
            stmt.bindDouble(5, lon);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(6, description);
        }
 
        Integer life_span = entity.getLife_span();
        if (life_span != null) {
            // Integer values are widened to long for bindLong; e.g. life_span 30 becomes 30L.
            stmt.bindLong(7, life_span);
        }
 
        Integer height = entity.getHeight();
        if (height != null) {
            stmt.bindLong(8, height);
        }
 
        Integer orientation = entity.getOrientation();
        if (orientation != null) {
            stmt.bindLong(9, orientation);
        }
 
        String picture_url = entity.getPicture_url();
        if (picture_url != null) {
            stmt.bindString(10, picture_url);
        }
 
        Integer picture_mark_x = entity.getPicture_mark_x();
        if (picture_mark_x != null) {
            stmt.bindLong(11, picture_mark_x);
        }
 
        Integer picture_mark_y = entity.getPicture_mark_y();
        if (picture_mark_y != null) {
            stmt.bindLong(12, picture_mark_y);
        }
 
        Integer radius = entity.getRadius();
        if (radius != null) {
            stmt.bindLong(13, radius);
        }
 
        String fields_json = entity.getFields_json();
        if (fields_json != null) {
            // Parameter 14 matches property index 13, and readEntity reads the same value at
            // offset+13.
            stmt.bindString(14, fields_json);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(15, type);
        }
 
        Boolean finished = entity.getFinished();
        if (finished != null) {
            // true is bound as 1 and false as 0; readEntity reverses this with getShort != 0.
            stmt.bindLong(16, finished ? 1L: 0L);
        }
 
        Boolean picture_sent = entity.getPicture_sent();
        if (picture_sent != null) {
            stmt.bindLong(17, picture_sent ? 1L: 0L);
        }
 
        Integer sent = entity.getSent();
        if (sent != null) {
            // sent is bound as-is, so a stored 2 reads back as 2 rather than as a flag.
            stmt.bindLong(18, sent);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the row; in a cursor where another
        // table's three columns come first, offset is 3 and the key is column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Place readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first so SQL NULL becomes a null field instead of 0,
        // 0.0 or false. finished and picture_sent turn any nonzero value into true, e.g. a stored
        // 1 or 5 both read as true and 0 as false.
        Place entity = new Place( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // id_unique_mobile
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3), // lat
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // lon
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // description
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // life_span
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // height
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // orientation
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // picture_url
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // picture_mark_x
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // picture_mark_y
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // radius
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // fields_json
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // type
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0, // finished
            cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0, // picture_sent
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17) // sent
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Place entity, int offset) {
        // Same positions and conversions as the constructing readEntity, but fills an object the
        // caller already holds, replacing every field including the id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setId_unique_mobile(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setLat(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
        entity.setLon(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
        entity.setDescription(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLife_span(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setHeight(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setOrientation(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setPicture_url(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setPicture_mark_x(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setPicture_mark_y(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setRadius(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setFields_json(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setType(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        // A NULL column sets the field to null rather than false, keeping the three states apart.
        entity.setFinished(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0);
        entity.setPicture_sent(cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0);
        entity.setSent(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Place entity, long rowId) {
        // Stores the rowid SQLite returned for the insert, e.g. 12, in the object and hands it
        // back to the base class as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Place entity) {
        // Returns null for a null entity, and also for an entity not yet inserted, since its id is
        // still null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean isEntityUpdateable() {
        // true lets the base class update existing rows from changed objects, not only insert new
        // ones.
        return true;
    }
    
}
