/*
 * Maps SpeciesKeywords objects to mb_species_keywords, a table of keyword-id and species-id pairs,
 * through the greenDAO AbstractDao hooks. Property ordinals line up with the createTable column
 * order, the 1-based bind indexes and the cursor offsets.
 */
package ch.drareren.naturalist.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "mb_species_keywords".
*/
public class SpeciesKeywordsDao extends AbstractDao<SpeciesKeywords, Long> {

    public static final String TABLENAME = "mb_species_keywords";

    /**
     * Properties of entity SpeciesKeywords.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Id_keyword = new Property(1, Long.class, "id_keyword", false, "ID_KEYWORD");
        public final static Property Id_species = new Property(2, Long.class, "id_species", false, "ID_SPECIES");
    };

    public SpeciesKeywordsDao(DaoConfig config) {
        super(config);
    }
    
    public SpeciesKeywordsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only _id is constrained; ID_KEYWORD and ID_SPECIES carry no foreign key, unique or
        // not-null rule, so the same pair can be stored twice and either id can be NULL.
        db.execSQL("CREATE TABLE " + constraint + "'mb_species_keywords' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'ID_KEYWORD' INTEGER," + // 1: id_keyword
                "'ID_SPECIES' INTEGER);"); // 2: id_species
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'mb_species_keywords'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, SpeciesKeywords entity) {
        // Resetting all three parameters to NULL means a null id_keyword or id_species is written
        // as NULL and not as the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL, so SQLite picks the next rowid for _id.
            stmt.bindLong(1, id);
        }
 
        Long id_keyword = entity.getId_keyword();
        if (id_keyword != null) {
            stmt.bindLong(2, id_keyword);
        }
 
        Long id_species = entity.getId_species();
        if (id_species != null) {
            stmt.bindLong(3, id_species);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key at offset + 0, without building an entity.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SpeciesKeywords readEntity(Cursor cursor, int offset) {
        // Column offset+1 becomes id_keyword and offset+2 id_species; swapping these indexes would
        // invert every pair without any error.
        SpeciesKeywords entity = new SpeciesKeywords( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // id_keyword
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // id_species
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SpeciesKeywords entity, int offset) {
        // Overwrites all three fields of an existing entity using the same offsets as the method
        // above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setId_keyword(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setId_species(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(SpeciesKeywords entity, long rowId) {
        // Copies the rowid of the new row into id, so the entity holds its key once the insert
        // returns.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SpeciesKeywords entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean isEntityUpdateable() {
        // Returning true lets loaded pairs be changed and written back with an update.
        return true;
    }
    
}
