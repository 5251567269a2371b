/*
 * Maps Media objects to and from the mb_media table for greenDAO's AbstractDao, and answers the
 * observation-to-media lookup by id_observation. The Properties ordinals, the CREATE TABLE order,
 * the bindValues indexes and the readEntity offsets all follow the same five-column order and must
 * change together. When the DAO is built with a DaoSession, it hands that session to every entity
 * it attaches, so Media.delete() works. The per-observation query is built once, cached, and
 * copied per calling thread before its parameter is set.
 */
package ch.drareren.naturalist.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/** 
 * DAO for table "mb_media".
*/
public class MediaDao extends AbstractDao<Media, Long> {

    public static final String TABLENAME = "mb_media";

    /**
     * Properties of entity Media.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Image_url = new Property(1, String.class, "image_url", false, "IMAGE_URL");
        /**
         * long.class rather than Long.class matches the primitive field and the NOT NULL column.
         */
        public final static Property Id_observation = new Property(2, long.class, "id_observation", false, "ID_OBSERVATION");
        public final static Property Sent = new Property(3, Boolean.class, "sent", false, "SENT");
        public final static Property Hidden = new Property(4, Boolean.class, "hidden", false, "HIDDEN");
    };

    /**
     * Stays null when the one-argument constructor is used. Attached entities then get a null
     * session and cannot delete themselves.
     */
    private DaoSession daoSession;

    /**
     * Built lazily by _queryObservation_Media and reused by every later call. It is created under
     * this object's monitor.
     */
    private Query<Media> observation_MediaQuery;

    public MediaDao(DaoConfig config) {
        super(config);
    }
    
    public MediaDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ID_OBSERVATION is NOT NULL, so every media row must name an observation.
        db.execSQL("CREATE TABLE " + constraint + "'mb_media' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'IMAGE_URL' TEXT," + // 1: image_url
                "'ID_OBSERVATION' INTEGER NOT NULL ," + // 2: id_observation
                "'SENT' INTEGER," + // 3: sent
                "'HIDDEN' INTEGER);"); // 4: hidden
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'mb_media'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Media entity) {
        // Resets all five parameters to NULL, so a null id, URL or flag below is stored as NULL
        // and not as a stale value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String image_url = entity.getImage_url();
        if (image_url != null) {
            stmt.bindString(2, image_url);
        }
        // Bound unconditionally because a primitive long cannot be null; an unset value is stored
        // as 0.
        stmt.bindLong(3, entity.getId_observation());
 
        Boolean sent = entity.getSent();
        if (sent != null) {
            // true binds 1 and false binds 0. readEntity maps any non-zero value back to true.
            stmt.bindLong(4, sent ? 1L: 0L);
        }
 
        Boolean hidden = entity.getHidden();
        if (hidden != null) {
            stmt.bindLong(5, hidden ? 1L: 0L);
        }
    }

    @Override
    public void attachEntity(Media entity) {
        // Runs the base attach first, then gives the entity this DAO's session so its delete() can
        // reach a DAO.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Media readEntity(Cursor cursor, int offset) {
        // Columns are read at offset+0 through offset+4. id_observation is read without a null
        // check, relying on the NOT NULL column.
        Media entity = new Media( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // image_url
            cursor.getLong(offset + 2), // id_observation
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // sent
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0 // hidden
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Media entity, int offset) {
        // Same column rules as the constructing overload, but overwrites the fields of the given
        // instance.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setImage_url(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setId_observation(cursor.getLong(offset + 2));
        entity.setSent(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setHidden(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Media entity, long rowId) {
        // Stores the SQLite row id in the entity, so later delete calls locate this row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Media entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "Media" to-many relationship of Observation. */
    public List<Media> _queryObservation_Media(long id_observation) {
        // Only the construction of the shared query is synchronized, so two first callers cannot
        // both build and overwrite it.
        synchronized (this) {
            if (observation_MediaQuery == null) {
                QueryBuilder<Media> queryBuilder = queryBuilder();
                // eq(null) reserves parameter 0 as a placeholder that setParameter fills on each
                // call.
                queryBuilder.where(Properties.Id_observation.eq(null));
                observation_MediaQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns the calling thread's own copy. Setting its parameter therefore
        // does not disturb another thread using the cached query.
        Query<Media> query = observation_MediaQuery.forCurrentThread();
        query.setParameter(0, id_observation);
        // Example: _queryObservation_Media(7) returns every row whose ID_OBSERVATION is 7; an id
        // with no rows gives an empty list.
        return query.list();
    }

}
