/*
 * Maps MapLayers objects to the mb_map_layers table for greenDAO's AbstractDao. bindValues copies
 * twenty-two fields into a prepared statement for writes, and the two readEntity methods copy a
 * cursor row back into a new or existing object. Every column is reached through one position, 0
 * to 21, which must agree across Properties, the CREATE TABLE column list, the 1-based bind
 * indices and the cursor offsets. Integer and Long fields travel as SQLite INTEGER, doubles as
 * REAL and strings as TEXT, and NULL always maps to a null field.
 */
package ch.drareren.naturalist.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "mb_map_layers".
*/
public class MapLayersDao extends AbstractDao<MapLayers, Long> {

    /**
     * createTable and dropTable spell out the same name as a literal instead of using this
     * constant, so a rename must change all three.
     */
    public static final String TABLENAME = "mb_map_layers";

    /**
     * Properties of entity MapLayers.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Property arguments are ordinal, Java type, field name, primary-key flag and column name;
         * only Id is marked as the primary key, and its column _id is the one readKey reads.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Extension = new Property(2, String.class, "extension", false, "EXTENSION");
        public final static Property Min_x = new Property(3, Double.class, "min_x", false, "MIN_X");
        public final static Property Min_y = new Property(4, Double.class, "min_y", false, "MIN_Y");
        public final static Property Max_x = new Property(5, Double.class, "max_x", false, "MAX_X");
        public final static Property Max_y = new Property(6, Double.class, "max_y", false, "MAX_Y");
        public final static Property Resolutions = new Property(7, String.class, "resolutions", false, "RESOLUTIONS");
        public final static Property Srs_code = new Property(8, String.class, "srs_code", false, "SRS_CODE");
        public final static Property Bbox_code = new Property(9, String.class, "bbox_code", false, "BBOX_CODE");
        public final static Property Zoom_min = new Property(10, Integer.class, "zoom_min", false, "ZOOM_MIN");
        public final static Property Zoom_max = new Property(11, Integer.class, "zoom_max", false, "ZOOM_MAX");
        public final static Property Is_base_layer = new Property(12, Integer.class, "is_base_layer", false, "IS_BASE_LAYER");
        public final static Property Url1 = new Property(13, String.class, "url1", false, "URL1");
        public final static Property Url2 = new Property(14, String.class, "url2", false, "URL2");
        public final static Property Url3 = new Property(15, String.class, "url3", false, "URL3");
        public final static Property Layer_key = new Property(16, String.class, "layer_key", false, "LAYER_KEY");
        public final static Property Attribution = new Property(17, String.class, "attribution", false, "ATTRIBUTION");
        public final static Property Mime_type = new Property(18, String.class, "mime_type", false, "MIME_TYPE");
        public final static Property Offline_right = new Property(19, Integer.class, "offline_right", false, "OFFLINE_RIGHT");
        public final static Property Layer_type = new Property(20, Long.class, "layer_type", false, "LAYER_TYPE");
        public final static Property Server_resolutions = new Property(21, String.class, "server_resolutions", false, "SERVER_RESOLUTIONS");
    };

    public MapLayersDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes only to the base class; no field keeps it and attachEntity is not
     * overridden.
     */
    public MapLayersDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ifNotExists adds IF NOT EXISTS, so a second call on an existing table does nothing
        // instead of raising an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns are listed in ordinal order and none is NOT NULL. The bind index is the ordinal
        // + 1; for example, SERVER_RESOLUTIONS is ordinal 21 and bind index 22.
        db.execSQL("CREATE TABLE " + constraint + "'mb_map_layers' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'EXTENSION' TEXT," + // 2: extension
                "'MIN_X' REAL," + // 3: min_x
                "'MIN_Y' REAL," + // 4: min_y
                "'MAX_X' REAL," + // 5: max_x
                "'MAX_Y' REAL," + // 6: max_y
                "'RESOLUTIONS' TEXT," + // 7: resolutions
                "'SRS_CODE' TEXT," + // 8: srs_code
                "'BBOX_CODE' TEXT," + // 9: bbox_code
                "'ZOOM_MIN' INTEGER," + // 10: zoom_min
                "'ZOOM_MAX' INTEGER," + // 11: zoom_max
                "'IS_BASE_LAYER' INTEGER," + // 12: is_base_layer
                "'URL1' TEXT," + // 13: url1
                "'URL2' TEXT," + // 14: url2
                "'URL3' TEXT," + // 15: url3
                "'LAYER_KEY' TEXT," + // 16: layer_key
                "'ATTRIBUTION' TEXT," + // 17: attribution
                "'MIME_TYPE' TEXT," + // 18: mime_type
                "'OFFLINE_RIGHT' INTEGER," + // 19: offline_right
                "'LAYER_TYPE' INTEGER," + // 20: layer_type
                "'SERVER_RESOLUTIONS' TEXT);"); // 21: server_resolutions
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, dropping a table that is absent raises an error; the table's rows are
        // gone either way.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'mb_map_layers'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, MapLayers entity) {
        // Statement bindings outlive a single execution. Clearing them first makes a field skipped
        // below go in as NULL rather than as the previous layer's value in that slot.
        stmt.clearBindings();
 
        // An unbound id leaves _id NULL on insert, so SQLite chooses the rowid and
        // updateKeyAfterInsert copies it into the entity.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String extension = entity.getExtension();
        if (extension != null) {
            stmt.bindString(3, extension);
        }
 
        // Doubles go in with bindDouble and come back with getDouble, so coordinates keep full
        // double precision in the REAL columns.
        Double min_x = entity.getMin_x();
        if (min_x != null) {
            stmt.bindDouble(4, min_x);
        }
 
        Double min_y = entity.getMin_y();
        if (min_y != null) {
            stmt.bindDouble(5, min_y);
        }
 
        Double max_x = entity.getMax_x();
        if (max_x != null) {
            stmt.bindDouble(6, max_x);
        }
 
        Double max_y = entity.getMax_y();
        if (max_y != null) {
            stmt.bindDouble(7, max_y);
        }
 
        String resolutions = entity.getResolutions();
        if (resolutions != null) {
            stmt.bindString(8, resolutions);
        }
 
        String srs_code = entity.getSrs_code();
        if (srs_code != null) {
            stmt.bindString(9, srs_code);
        }
 
        String bbox_code = entity.getBbox_code();
        if (bbox_code != null) {
            stmt.bindString(10, bbox_code);
        }
 
        // Integer values are widened to long for bindLong and read back with getInt; a zoom_min of
        // 5 is stored as 5 and loads as Integer 5.
        Integer zoom_min = entity.getZoom_min();
        if (zoom_min != null) {
            stmt.bindLong(11, zoom_min);
        }
 
        Integer zoom_max = entity.getZoom_max();
        if (zoom_max != null) {
            stmt.bindLong(12, zoom_max);
        }
 
        // Bound as its raw number with no 0/1 conversion, unlike the Boolean columns in FormDao,
        // so a stored 2 reads back as 2.
        Integer is_base_layer = entity.getIs_base_layer();
        if (is_base_layer != null) {
            stmt.bindLong(13, is_base_layer);
        }
 
        String url1 = entity.getUrl1();
        if (url1 != null) {
            stmt.bindString(14, url1);
        }
 
        String url2 = entity.getUrl2();
        if (url2 != null) {
            stmt.bindString(15, url2);
        }
 
        String url3 = entity.getUrl3();
        if (url3 != null) {
            stmt.bindString(16, url3);
        }
 
        String layer_key = entity.getLayer_key();
        if (layer_key != null) {
            stmt.bindString(17, layer_key);
        }
 
        String attribution = entity.getAttribution();
        if (attribution != null) {
            stmt.bindString(18, attribution);
        }
 
        String mime_type = entity.getMime_type();
        if (mime_type != null) {
            stmt.bindString(19, mime_type);
        }
 
        Integer offline_right = entity.getOffline_right();
        if (offline_right != null) {
            stmt.bindLong(20, offline_right);
        }
 
        // Already a Long and read back with getLong, so it is the only field besides id that keeps
        // a 64-bit value on load.
        Long layer_type = entity.getLayer_type();
        if (layer_type != null) {
            stmt.bindLong(21, layer_type);
        }
 
        String server_resolutions = entity.getServer_resolutions();
        if (server_resolutions != null) {
            stmt.bindString(22, server_resolutions);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is always the first of this entity's columns; offset says where those columns
        // start when the cursor row also holds other columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MapLayers readEntity(Cursor cursor, int offset) {
        // Builds a new instance from columns offset to offset + 21; with offset 0, for example,
        // url1 comes from column 13 and layer_type from column 20. Each isNull check keeps NULL as
        // a null field instead of reading it as a number.
        MapLayers entity = new MapLayers( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // extension
            cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3), // min_x
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // min_y
            cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5), // max_x
            cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6), // max_y
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // resolutions
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // srs_code
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // bbox_code
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // zoom_min
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // zoom_max
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // is_base_layer
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // url1
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // url2
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // url3
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // layer_key
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // attribution
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // mime_type
            cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // offline_right
            cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20), // layer_type
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21) // server_resolutions
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MapLayers entity, int offset) {
        // Overwrites every field of the given instance in place and writes null where a column is
        // NULL, so no earlier value survives a reload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setExtension(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMin_x(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
        entity.setMin_y(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
        entity.setMax_x(cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5));
        entity.setMax_y(cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6));
        entity.setResolutions(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setSrs_code(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setBbox_code(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setZoom_min(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setZoom_max(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setIs_base_layer(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setUrl1(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setUrl2(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setUrl3(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setLayer_key(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setAttribution(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setMime_type(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setOffline_right(cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19));
        entity.setLayer_type(cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20));
        entity.setServer_resolutions(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(MapLayers entity, long rowId) {
        // The rowid returned by the insert equals _id because _id is the INTEGER PRIMARY KEY; once
        // it is set, getKey returns the new row's key for this object.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MapLayers entity) {
        // A null entity, or one not yet inserted, gives null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean isEntityUpdateable() {
        // Returning true tells the base class that MapLayers objects may be changed after
        // creation, which the setId in updateKeyAfterInsert relies on.
        return true;
    }
    
}
