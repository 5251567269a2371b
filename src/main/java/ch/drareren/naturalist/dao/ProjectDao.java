/*
 * Maps Project objects to the fourteen-column mb_project table for greenDAO's AbstractDao, which
 * calls bindValues when inserting or updating and readEntity when loading query results. Each
 * field's Properties index equals its CREATE TABLE position and its cursor offset, and is one less
 * than its bind parameter, so all four must change together. All non-key columns are nullable, and
 * null fields round-trip as null. createTable must run before the first insert or query.
 */
package ch.drareren.naturalist.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "mb_project".
*/
public class ProjectDao extends AbstractDao<Project, Long> {

    public static final String TABLENAME = "mb_project";

    /**
     * Properties of entity Project.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Index 0 with the primary-key flag; readKey, getKey and updateKeyAfterInsert all rely on
         * it.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Id_universal = new Property(1, String.class, "id_universal", false, "ID_UNIVERSAL");
        public final static Property Id_website = new Property(2, Integer.class, "id_website", false, "ID_WEBSITE");
        /**
         * The property name is id_taxogroup while the column is ID_TAXO_GROUP, so queries built
         * from this Property use the column name shown here.
         */
        public final static Property Id_taxogroup = new Property(3, Integer.class, "id_taxogroup", false, "ID_TAXO_GROUP");
        public final static Property Insert_mode = new Property(4, String.class, "insert_mode", false, "INSERT_MODE");
        public final static Property Start_date = new Property(5, Long.class, "start_date", false, "START_DATE");
        public final static Property End_date = new Property(6, Long.class, "end_date", false, "END_DATE");
        public final static Property Json_data = new Property(7, String.class, "json_data", false, "JSON_DATA");
        public final static Property Project_name = new Property(8, String.class, "project_name", false, "PROJECT_NAME");
        public final static Property Project_description = new Property(9, String.class, "project_description", false, "PROJECT_DESCRIPTION");
        public final static Property Project_is_public = new Property(10, Integer.class, "project_is_public", false, "PROJECT_IS_PUBLIC");
        public final static Property Project_radius = new Property(11, Integer.class, "project_radius", false, "PROJECT_RADIUS");
        public final static Property Project_radius_cnt = new Property(12, Integer.class, "project_radius_cnt", false, "PROJECT_RADIUS_CNT");
        public final static Property Project_time_notification = new Property(13, Integer.class, "project_time_notification", false, "PROJECT_TIME_NOTIFICATION");
    };

    public ProjectDao(DaoConfig config) {
        super(config);
    }
    
    public ProjectDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // IF NOT EXISTS is added when ifNotExists is true, making repeated calls harmless for an
        // existing table. The column order here must match the Properties indices, since
        // readEntity reads by position, not by name.
        db.execSQL("CREATE TABLE " + constraint + "'mb_project' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'ID_UNIVERSAL' TEXT," + // 1: id_universal
                "'ID_WEBSITE' INTEGER," + // 2: id_website
                "'ID_TAXO_GROUP' INTEGER," + // 3: id_taxogroup
                "'INSERT_MODE' TEXT," + // 4: insert_mode
                "'START_DATE' INTEGER," + // 5: start_date
                "'END_DATE' INTEGER," + // 6: end_date
                "'JSON_DATA' TEXT," + // 7: json_data
                "'PROJECT_NAME' TEXT," + // 8: project_name
                "'PROJECT_DESCRIPTION' TEXT," + // 9: project_description
                "'PROJECT_IS_PUBLIC' INTEGER," + // 10: project_is_public
                "'PROJECT_RADIUS' INTEGER," + // 11: project_radius
                "'PROJECT_RADIUS_CNT' INTEGER," + // 12: project_radius_cnt
                "'PROJECT_TIME_NOTIFICATION' INTEGER);"); // 13: project_time_notification
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Drops the table and all project rows; ifExists avoids an error when it is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'mb_project'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Project entity) {
        // Resets all fourteen parameters to NULL so that each null field skipped below writes
        // NULL, not a value left from a previous entity on a reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // With a null id parameter 1 stays NULL and SQLite assigns the next rowid on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String id_universal = entity.getId_universal();
        if (id_universal != null) {
            stmt.bindString(2, id_universal);
        }
 
        Integer id_website = entity.getId_website();
        if (id_website != null) {
            // Integer fields are widened to long for bindLong; e.g. id_website 7 is bound as 7L.
            stmt.bindLong(3, id_website);
        }
 
        Integer id_taxogroup = entity.getId_taxogroup();
        if (id_taxogroup != null) {
            stmt.bindLong(4, id_taxogroup);
        }
 
        String insert_mode = entity.getInsert_mode();
        if (insert_mode != null) {
            stmt.bindString(5, insert_mode);
        }
 
        Long start_date = entity.getStart_date();
        if (start_date != null) {
            // start_date and end_date are already Long and bound unchanged into their INTEGER
            // columns.
            stmt.bindLong(6, start_date);
        }
 
        Long end_date = entity.getEnd_date();
        if (end_date != null) {
            stmt.bindLong(7, end_date);
        }
 
        String json_data = entity.getJson_data();
        if (json_data != null) {
            stmt.bindString(8, json_data);
        }
 
        String project_name = entity.getProject_name();
        if (project_name != null) {
            stmt.bindString(9, project_name);
        }
 
        String project_description = entity.getProject_description();
        if (project_description != null) {
            stmt.bindString(10, project_description);
        }
 
        Integer project_is_public = entity.getProject_is_public();
        if (project_is_public != null) {
            // project_is_public is bound as a plain number, so a value such as 2 is stored as 2.
            stmt.bindLong(11, project_is_public);
        }
 
        Integer project_radius = entity.getProject_radius();
        if (project_radius != null) {
            stmt.bindLong(12, project_radius);
        }
 
        Integer project_radius_cnt = entity.getProject_radius_cnt();
        if (project_radius_cnt != null) {
            stmt.bindLong(13, project_radius_cnt);
        }
 
        Integer project_time_notification = entity.getProject_time_notification();
        if (project_time_notification != null) {
            // Parameter 14 is the last one and matches property index 13, read back at offset+13.
            stmt.bindLong(14, project_time_notification);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor row; with offset 0 the
        // key is column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Project readEntity(Cursor cursor, int offset) {
        // Every column is checked with isNull so that SQL NULL becomes a null field rather than 0
        // or an empty value; e.g. with offset 2 the name comes from column 10 and the notification
        // setting from column 15.
        Project entity = new Project( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // id_universal
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // id_website
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // id_taxogroup
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // insert_mode
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // start_date
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // end_date
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // json_data
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // project_name
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // project_description
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // project_is_public
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // project_radius
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // project_radius_cnt
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13) // project_time_notification
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Project entity, int offset) {
        // Refills an existing object from the same positions, overwriting all fourteen fields, the
        // id included.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setId_universal(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setId_website(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setId_taxogroup(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setInsert_mode(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setStart_date(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setEnd_date(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setJson_data(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setProject_name(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setProject_description(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setProject_is_public(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setProject_radius(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setProject_radius_cnt(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setProject_time_notification(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Project entity, long rowId) {
        // Copies the rowid from the insert, e.g. 5, into the object so later updates and deletes
        // address that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Project entity) {
        // Returns null for a null entity and for one not yet inserted, whose id is still null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean isEntityUpdateable() {
        // true allows the base class to update stored projects from changed objects.
        return true;
    }
    
}
