/*
 * Maps ObservationDetail objects to and from the eleven-column mb_observation_detail table for
 * greenDAO's AbstractDao, and lists the details of one observation by id_observation. The column
 * order is fixed in four places: the Properties ordinals, the CREATE TABLE statement, the 1-based
 * bindValues indexes and the readEntity offsets. A new or moved column must be changed in all
 * four. Every column is nullable except the key and ID_OBSERVATION. ID_OBSERVATION sits in the
 * middle at ordinal 6 and is the one value always bound and read without a null check. Like the
 * other relation DAOs, this one passes its session to attached entities and caches a
 * per-observation query that is copied per thread.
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
 * DAO for table "mb_observation_detail".
*/
public class ObservationDetailDao extends AbstractDao<ObservationDetail, Long> {

    public static final String TABLENAME = "mb_observation_detail";

    /**
     * Properties of entity ObservationDetail.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 10 give each column's position. Index in bindValues is ordinal + 1, and
         * the cursor column is offset + ordinal.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Integer, so a missing quantity is null and stored as NULL, not 0.
         */
        public final static Property Quantity = new Property(1, Integer.class, "quantity", false, "QUANTITY");
        public final static Property Age = new Property(2, String.class, "age", false, "AGE");
        public final static Property Gender = new Property(3, String.class, "gender", false, "GENDER");
        public final static Property Condition = new Property(4, String.class, "condition", false, "CONDITION");
        public final static Property Flowermaturity = new Property(5, String.class, "flowermaturity", false, "FLOWERMATURITY");
        /**
         * Primitive long.class: never null, matching the NOT NULL column at position 6.
         */
        public final static Property Id_observation = new Property(6, long.class, "id_observation", false, "ID_OBSERVATION");
        public final static Property Distance = new Property(7, String.class, "distance", false, "DISTANCE");
        public final static Property Contact = new Property(8, String.class, "contact", false, "CONTACT");
        public final static Property Section = new Property(9, String.class, "section", false, "SECTION");
        /**
         * Id_detail is a TEXT column separate from the primary key Id; this DAO never uses it as a
         * key.
         */
        public final static Property Id_detail = new Property(10, String.class, "id_detail", false, "ID_DETAIL");
    };

    /**
     * Stays null with the one-argument constructor. Attached details then receive a null session.
     */
    private DaoSession daoSession;

    /**
     * Created on the first call to _queryObservation_ObservationDetail and reused afterwards.
     */
    private Query<ObservationDetail> observation_ObservationDetailQuery;

    public ObservationDetailDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * This constructor is needed for entities to get a session on attach.
     */
    public ObservationDetailDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // ifNotExists true makes creation a no-op when the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id INTEGER PRIMARY KEY lets SQLite assign the id when it is bound as NULL. QUANTITY
        // holds the Integer as an INTEGER column.
        db.execSQL("CREATE TABLE " + constraint + "'mb_observation_detail' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'QUANTITY' INTEGER," + // 1: quantity
                "'AGE' TEXT," + // 2: age
                "'GENDER' TEXT," + // 3: gender
                "'CONDITION' TEXT," + // 4: condition
                "'FLOWERMATURITY' TEXT," + // 5: flowermaturity
                "'ID_OBSERVATION' INTEGER NOT NULL ," + // 6: id_observation
                "'DISTANCE' TEXT," + // 7: distance
                "'CONTACT' TEXT," + // 8: contact
                "'SECTION' TEXT," + // 9: section
                "'ID_DETAIL' TEXT);"); // 10: id_detail
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'mb_observation_detail'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, ObservationDetail entity) {
        // Clearing resets all eleven parameters to NULL, so any field skipped below is stored as
        // NULL instead of a value left from an earlier row.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer quantity = entity.getQuantity();
        if (quantity != null) {
            // The Integer is widened to long for binding, and readEntity narrows it back with
            // getInt.
            stmt.bindLong(2, quantity);
        }
 
        String age = entity.getAge();
        if (age != null) {
            stmt.bindString(3, age);
        }
 
        String gender = entity.getGender();
        if (gender != null) {
            stmt.bindString(4, gender);
        }
 
        String condition = entity.getCondition();
        if (condition != null) {
            stmt.bindString(5, condition);
        }
 
        String flowermaturity = entity.getFlowermaturity();
        if (flowermaturity != null) {
            stmt.bindString(6, flowermaturity);
        }
        // Always bound, even when unset, in which case 0 is stored, because the field is a
        // primitive long.
        stmt.bindLong(7, entity.getId_observation());
 
        // Parameter numbering continues past id_observation, so distance is 8, contact 9, section
        // 10 and id_detail 11.
        String distance = entity.getDistance();
        if (distance != null) {
            stmt.bindString(8, distance);
        }
 
        String contact = entity.getContact();
        if (contact != null) {
            stmt.bindString(9, contact);
        }
 
        String section = entity.getSection();
        if (section != null) {
            stmt.bindString(10, section);
        }
 
        String id_detail = entity.getId_detail();
        if (id_detail != null) {
            stmt.bindString(11, id_detail);
        }
    }

    @Override
    public void attachEntity(ObservationDetail entity) {
        super.attachEntity(entity);
        // The base attach runs before the entity receives this DAO's session.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column at offset; a NULL _id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ObservationDetail readEntity(Cursor cursor, int offset) {
        // Reads offset+0 through offset+10 in ordinal order. Example: if a joined row places these
        // columns after three others, offset is 3 and id_observation is read at column 9.
        ObservationDetail entity = new ObservationDetail( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // quantity
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // age
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // gender
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // condition
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // flowermaturity
            cursor.getLong(offset + 6), // id_observation
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // distance
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // contact
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // section
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // id_detail
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ObservationDetail entity, int offset) {
        // Same eleven-column rules as the constructing overload, writing into an existing instance
        // instead of a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        // A NULL quantity stays null rather than becoming 0.
        entity.setQuantity(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setAge(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setGender(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCondition(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFlowermaturity(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setId_observation(cursor.getLong(offset + 6));
        entity.setDistance(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setContact(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setSection(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setId_detail(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(ObservationDetail entity, long rowId) {
        // The SQLite row id becomes the entity's id after insert, so later updates and deletes
        // target that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ObservationDetail entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean isEntityUpdateable() {
        // Returning true marks these entities as updatable by the base class.
        return true;
    }
    
    /** Internal query to resolve the "ObservationDetail" to-many relationship of Observation. */
    public List<ObservationDetail> _queryObservation_ObservationDetail(long id_observation) {
        // Only the one-time build is synchronized; later calls go straight to the per-thread copy.
        synchronized (this) {
            if (observation_ObservationDetailQuery == null) {
                QueryBuilder<ObservationDetail> queryBuilder = queryBuilder();
                // eq(null) leaves parameter 0 open for setParameter on each call.
                queryBuilder.where(Properties.Id_observation.eq(null));
                observation_ObservationDetailQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives the caller a private copy, so parallel lookups with different ids
        // do not overwrite each other's parameter.
        Query<ObservationDetail> query = observation_ObservationDetailQuery.forCurrentThread();
        query.setParameter(0, id_observation);
        // Example: _queryObservation_ObservationDetail(12) returns all detail rows with
        // ID_OBSERVATION 12. An id with no rows gives an empty list.
        return query.list();
    }

}
