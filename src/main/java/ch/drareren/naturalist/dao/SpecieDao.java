/*
 * Maps rows of the SQLite table mb_species to Specie objects and back through greenDAO. Each row
 * holds one name column for each of 25 languages, plus atlas range, rarity, last sighting, family
 * link, order and flags. The Properties ordinals, the CREATE TABLE column order, the 1-based
 * indexes in bindValues and the cursor offsets in both readEntity methods all describe the same 35
 * columns in one order, so a column added or moved must change in all four places together. The
 * deep methods join each species to its mb_family row in one query and read the family columns
 * that follow the species columns in the cursor. _queryFamily_Specie lists the species of one
 * family through a query built once and cached.
 */
package ch.drareren.naturalist.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/** 
 * DAO for table "mb_species".
*/
public class SpecieDao extends AbstractDao<Specie, Long> {

    /**
     * The SQL in createTable, dropTable and getSelectDeep spells the table name out instead of
     * reading this constant, so a rename has to touch those strings too.
     */
    public static final String TABLENAME = "mb_species";

    /**
     * Properties of entity Specie.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the primary-key flag make this the entity key. Its column is "_id" rather
         * than an upper-case name like the others, and readKey and getKey read it.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Latin_name = new Property(1, String.class, "latin_name", false, "LATIN_NAME");
        public final static Property English_name = new Property(2, String.class, "english_name", false, "ENGLISH_NAME");
        public final static Property French_name = new Property(3, String.class, "french_name", false, "FRENCH_NAME");
        public final static Property German_name = new Property(4, String.class, "german_name", false, "GERMAN_NAME");
        public final static Property Italian_name = new Property(5, String.class, "italian_name", false, "ITALIAN_NAME");
        public final static Property Spanish_name = new Property(6, String.class, "spanish_name", false, "SPANISH_NAME");
        public final static Property Catalan_name = new Property(7, String.class, "catalan_name", false, "CATALAN_NAME");
        public final static Property Dutch_name = new Property(8, String.class, "dutch_name", false, "DUTCH_NAME");
        public final static Property Czech_name = new Property(9, String.class, "czech_name", false, "CZECH_NAME");
        public final static Property Danish_name = new Property(10, String.class, "danish_name", false, "DANISH_NAME");
        public final static Property Estonian_name = new Property(11, String.class, "estonian_name", false, "ESTONIAN_NAME");
        public final static Property Finnish_name = new Property(12, String.class, "finnish_name", false, "FINNISH_NAME");
        public final static Property Lithuanian_name = new Property(13, String.class, "lithuanian_name", false, "LITHUANIAN_NAME");
        public final static Property Norwegian_name = new Property(14, String.class, "norwegian_name", false, "NORWEGIAN_NAME");
        public final static Property Polish_name = new Property(15, String.class, "polish_name", false, "POLISH_NAME");
        public final static Property Portuguese_name = new Property(16, String.class, "portuguese_name", false, "PORTUGUESE_NAME");
        public final static Property Russian_name = new Property(17, String.class, "russian_name", false, "RUSSIAN_NAME");
        public final static Property Slovak_name = new Property(18, String.class, "slovak_name", false, "SLOVAK_NAME");
        public final static Property Swedish_name = new Property(19, String.class, "swedish_name", false, "SWEDISH_NAME");
        public final static Property Basque_name = new Property(20, String.class, "basque_name", false, "BASQUE_NAME");
        public final static Property Faeroe_name = new Property(21, String.class, "faeroe_name", false, "FAEROE_NAME");
        public final static Property Icelandic_name = new Property(22, String.class, "icelandic_name", false, "ICELANDIC_NAME");
        public final static Property Croatian_name = new Property(23, String.class, "croatian_name", false, "CROATIAN_NAME");
        public final static Property Serbian_name = new Property(24, String.class, "serbian_name", false, "SERBIAN_NAME");
        public final static Property Latvian_name = new Property(25, String.class, "latvian_name", false, "LATVIAN_NAME");
        /**
         * Atlas_start and Atlas_end are nullable Integers stored as SQLite INTEGER; bindValues
         * widens them for bindLong and the readers narrow them back with getInt.
         */
        public final static Property Atlas_start = new Property(26, Integer.class, "atlas_start", false, "ATLAS_START");
        public final static Property Atlas_end = new Property(27, Integer.class, "atlas_end", false, "ATLAS_END");
        public final static Property Rarity = new Property(28, String.class, "rarity", false, "RARITY");
        /**
         * A nullable Long in an INTEGER column, bound with bindLong and read with getLong.
         */
        public final static Property Last_seen_at = new Property(29, Long.class, "last_seen_at", false, "LAST_SEEN_AT");
        /**
         * The only primitive-typed property: a long cannot be null, which matches the NOT NULL
         * column. bindValues therefore always binds it, and both readEntity methods read it
         * without an isNull check.
         */
        public final static Property Id_family = new Property(30, long.class, "id_family", false, "ID_FAMILY");
        public final static Property Sys_order = new Property(31, Integer.class, "sys_order", false, "SYS_ORDER");
        /**
         * SQLite has no boolean type, so is_used and is_deleted are stored as INTEGER 1 or 0, and
         * any non-zero value reads back as true.
         */
        public final static Property Is_used = new Property(32, Boolean.class, "is_used", false, "IS_USED");
        public final static Property Category = new Property(33, String.class, "category", false, "CATEGORY");
        public final static Property Is_deleted = new Property(34, Boolean.class, "is_deleted", false, "IS_DELETED");
    }

    /**
     * Set only by the two-argument constructor; with the one-argument constructor it stays null.
     * attachEntity then hands null to entities, and getSelectDeep and loadCurrentDeep need it set
     * because they call daoSession.getFamilyDao().
     */
    private DaoSession daoSession;

    /**
     * Built on the first call of _queryFamily_Specie while holding the lock on this DAO, then
     * reused by every later call.
     */
    private Query<Specie> family_SpecieQuery;


    public SpecieDao(DaoConfig config) {
        super(config, null);
    }
    
    public SpecieDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, running this against a database that already has the table does
        // nothing instead of failing with an SQL error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The number after each column is its Properties ordinal, which equals its cursor offset
        // in readEntity and is one less than its bind index. _id is INTEGER PRIMARY KEY, which in
        // SQLite makes it an alias of the rowid, so a row inserted with _id unbound gets a fresh
        // id. ID_FAMILY is the only NOT NULL column.
        db.execSQL("CREATE TABLE " + constraint + "'mb_species' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'LATIN_NAME' TEXT," + // 1: latin_name
                "'ENGLISH_NAME' TEXT," + // 2: english_name
                "'FRENCH_NAME' TEXT," + // 3: french_name
                "'GERMAN_NAME' TEXT," + // 4: german_name
                "'ITALIAN_NAME' TEXT," + // 5: italian_name
                "'SPANISH_NAME' TEXT," + // 6: spanish_name
                "'CATALAN_NAME' TEXT," + // 7: catalan_name
                "'DUTCH_NAME' TEXT," + // 8: dutch_name
                "'CZECH_NAME' TEXT," + // 9: czech_name
                "'DANISH_NAME' TEXT," + // 10: danish_name
                "'ESTONIAN_NAME' TEXT," + // 11: estonian_name
                "'FINNISH_NAME' TEXT," + // 12: finnish_name
                "'LITHUANIAN_NAME' TEXT," + // 13: lithuanian_name
                "'NORWEGIAN_NAME' TEXT," + // 14: norwegian_name
                "'POLISH_NAME' TEXT," + // 15: polish_name
                "'PORTUGUESE_NAME' TEXT," + // 16: portuguese_name
                "'RUSSIAN_NAME' TEXT," + // 17: russian_name
                "'SLOVAK_NAME' TEXT," + // 18: slovak_name
                "'SWEDISH_NAME' TEXT," + // 19: swedish_name
                "'BASQUE_NAME' TEXT," + // 20: basque_name
                "'FAEROE_NAME' TEXT," + // 21: faeroe_name
                "'ICELANDIC_NAME' TEXT," + // 22: icelandic_name
                "'CROATIAN_NAME' TEXT," + // 23: croatian_name
                "'SERBIAN_NAME' TEXT," + // 24: serbian_name
                "'LATVIAN_NAME' TEXT," + // 25: latvian_name
                "'ATLAS_START' INTEGER," + // 26: atlas_start
                "'ATLAS_END' INTEGER," + // 27: atlas_end
                "'RARITY' TEXT," + // 28: rarity
                "'LAST_SEEN_AT' INTEGER," + // 29: last_seen_at
                "'ID_FAMILY' INTEGER NOT NULL ," + // 30: id_family
                "'SYS_ORDER' INTEGER," + // 31: sys_order
                "'IS_USED' INTEGER," + // 32: is_used
                "'CATEGORY' TEXT," + // 33: category
                "'IS_DELETED' INTEGER);"); // 34: is_deleted
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, dropping a table that is already gone is a no-op rather than an SQL
        // error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'mb_species'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, Specie entity) {
        // The statement is reused from one entity to the next. Clearing first makes every
        // parameter skipped by a null check below bind as SQL NULL instead of keeping the previous
        // entity's value.
        stmt.clearBindings();
 
        // The bind index is the property ordinal plus one because SQLite parameters count from 1.
        // For example, id (ordinal 0) goes to index 1, latin_name (ordinal 1) to 2, and is_deleted
        // (ordinal 34) to 35. An unbound id leaves _id NULL, so SQLite assigns a new rowid on
        // insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String latin_name = entity.getLatin_name();
        if (latin_name != null) {
            stmt.bindString(2, latin_name);
        }
 
        String english_name = entity.getEnglish_name();
        if (english_name != null) {
            stmt.bindString(3, english_name);
        }
 
        String french_name = entity.getFrench_name();
        if (french_name != null) {
            stmt.bindString(4, french_name);
        }
 
        String german_name = entity.getGerman_name();
        if (german_name != null) {
            stmt.bindString(5, german_name);
        }
 
        String italian_name = entity.getItalian_name();
        if (italian_name != null) {
            stmt.bindString(6, italian_name);
        }
 
        String spanish_name = entity.getSpanish_name();
        if (spanish_name != null) {
            stmt.bindString(7, spanish_name);
        }
 
        String catalan_name = entity.getCatalan_name();
        if (catalan_name != null) {
            stmt.bindString(8, catalan_name);
        }
 
        String dutch_name = entity.getDutch_name();
        if (dutch_name != null) {
            stmt.bindString(9, dutch_name);
        }
 
        String czech_name = entity.getCzech_name();
        if (czech_name != null) {
            stmt.bindString(10, czech_name);
        }
 
        String danish_name = entity.getDanish_name();
        if (danish_name != null) {
            stmt.bindString(11, danish_name);
        }
 
        String estonian_name = entity.getEstonian_name();
        if (estonian_name != null) {
            stmt.bindString(12, estonian_name);
        }
 
        String finnish_name = entity.getFinnish_name();
        if (finnish_name != null) {
            stmt.bindString(13, finnish_name);
        }
 
        String lithuanian_name = entity.getLithuanian_name();
        if (lithuanian_name != null) {
            stmt.bindString(14, lithuanian_name);
        }
 
        String norwegian_name = entity.getNorwegian_name();
        if (norwegian_name != null) {
            stmt.bindString(15, norwegian_name);
        }
 
        String polish_name = entity.getPolish_name();
        if (polish_name != null) {
            stmt.bindString(16, polish_name);
        }
 
        String portuguese_name = entity.getPortuguese_name();
        if (portuguese_name != null) {
            stmt.bindString(17, portuguese_name);
        }
 
        String russian_name = entity.getRussian_name();
        if (russian_name != null) {
            stmt.bindString(18, russian_name);
        }
 
        String slovak_name = entity.getSlovak_name();
        if (slovak_name != null) {
            stmt.bindString(19, slovak_name);
        }
 
        String swedish_name = entity.getSwedish_name();
        if (swedish_name != null) {
            stmt.bindString(20, swedish_name);
        }
 
        String basque_name = entity.getBasque_name();
        if (basque_name != null) {
            stmt.bindString(21, basque_name);
        }
 
        String faeroe_name = entity.getFaeroe_name();
        if (faeroe_name != null) {
            stmt.bindString(22, faeroe_name);
        }
 
        String icelandic_name = entity.getIcelandic_name();
        if (icelandic_name != null) {
            stmt.bindString(23, icelandic_name);
        }
 
        String croatian_name = entity.getCroatian_name();
        if (croatian_name != null) {
            stmt.bindString(24, croatian_name);
        }
 
        String serbian_name = entity.getSerbian_name();
        if (serbian_name != null) {
            stmt.bindString(25, serbian_name);
        }
 
        String latvian_name = entity.getLatvian_name();
        if (latvian_name != null) {
            stmt.bindString(26, latvian_name);
        }
 
        // The Integer is widened to long for bindLong and read back with getInt, so values must
        // stay within int range to round-trip.
        Integer atlas_start = entity.getAtlas_start();
        if (atlas_start != null) {
            stmt.bindLong(27, atlas_start);
        }
 
        Integer atlas_end = entity.getAtlas_end();
        if (atlas_end != null) {
            stmt.bindLong(28, atlas_end);
        }
 
        String rarity = entity.getRarity();
        if (rarity != null) {
            stmt.bindString(29, rarity);
        }
 
        Long last_seen_at = entity.getLast_seen_at();
        if (last_seen_at != null) {
            stmt.bindLong(30, last_seen_at);
        }
        // No null check: getId_family yields the primitive long that Properties declares, so a
        // value is always written and the NOT NULL column is satisfied.
        stmt.bindLong(31, entity.getId_family());
 
        Integer sys_order = entity.getSys_order();
        if (sys_order != null) {
            stmt.bindLong(32, sys_order);
        }
 
        Boolean is_used = entity.getIs_used();
        if (is_used != null) {
            // true is stored as 1 and false as 0, while null leaves the parameter unbound and so
            // NULL, so all three states survive a round trip.
            stmt.bindLong(33, is_used ? 1L: 0L);
        }
 
        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(34, category);
        }
 
        Boolean is_deleted = entity.getIs_deleted();
        if (is_deleted != null) {
            stmt.bindLong(35, is_deleted ? 1L: 0L);
        }
    }

    @Override
    public void attachEntity(Specie entity) {
        // After the base class attaches the entity, it is given this DAO's session, which is null
        // when the one-argument constructor was used.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the key be read when the species columns do not start at cursor column
        // 0; the key is always the first species column.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Specie readEntity(Cursor cursor, int offset) {
        // The constructor arguments must follow the column order exactly. Each nullable column is
        // checked with isNull, so SQL NULL becomes Java null instead of whatever getInt or getLong
        // would return for it. With offset 0, column 28 becomes rarity; with offset 10, rarity is
        // read from column 38.
        Specie entity = new Specie( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // latin_name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // english_name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // french_name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // german_name
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // italian_name
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // spanish_name
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // catalan_name
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // dutch_name
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // czech_name
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // danish_name
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // estonian_name
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // finnish_name
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // lithuanian_name
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // norwegian_name
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // polish_name
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // portuguese_name
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // russian_name
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // slovak_name
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // swedish_name
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // basque_name
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // faeroe_name
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // icelandic_name
            cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23), // croatian_name
            cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24), // serbian_name
            cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25), // latvian_name
            cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26), // atlas_start
            cursor.isNull(offset + 27) ? null : cursor.getInt(offset + 27), // atlas_end
            cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // rarity
            cursor.isNull(offset + 29) ? null : cursor.getLong(offset + 29), // last_seen_at
            cursor.getLong(offset + 30), // id_family
            cursor.isNull(offset + 31) ? null : cursor.getInt(offset + 31), // sys_order
            cursor.isNull(offset + 32) ? null : cursor.getShort(offset + 32) != 0, // is_used
            cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33), // category
            cursor.isNull(offset + 34) ? null : cursor.getShort(offset + 34) != 0 // is_deleted
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Specie entity, int offset) {
        // Refreshes an existing object in place with the same column-to-field mapping as the
        // constructor path, so any change to one must be mirrored in the other.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLatin_name(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setEnglish_name(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFrench_name(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setGerman_name(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setItalian_name(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSpanish_name(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCatalan_name(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setDutch_name(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCzech_name(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setDanish_name(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setEstonian_name(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setFinnish_name(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setLithuanian_name(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setNorwegian_name(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setPolish_name(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setPortuguese_name(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setRussian_name(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setSlovak_name(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setSwedish_name(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setBasque_name(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setFaeroe_name(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setIcelandic_name(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setCroatian_name(cursor.isNull(offset + 23) ? null : cursor.getString(offset + 23));
        entity.setSerbian_name(cursor.isNull(offset + 24) ? null : cursor.getString(offset + 24));
        entity.setLatvian_name(cursor.isNull(offset + 25) ? null : cursor.getString(offset + 25));
        entity.setAtlas_start(cursor.isNull(offset + 26) ? null : cursor.getInt(offset + 26));
        entity.setAtlas_end(cursor.isNull(offset + 27) ? null : cursor.getInt(offset + 27));
        entity.setRarity(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setLast_seen_at(cursor.isNull(offset + 29) ? null : cursor.getLong(offset + 29));
        // Read without an isNull check, relying on the NOT NULL constraint on ID_FAMILY.
        entity.setId_family(cursor.getLong(offset + 30));
        entity.setSys_order(cursor.isNull(offset + 31) ? null : cursor.getInt(offset + 31));
        // getShort(...) != 0 turns the stored 1 or 0 back into a Boolean; a stored 2 would also
        // read as true.
        entity.setIs_used(cursor.isNull(offset + 32) ? null : cursor.getShort(offset + 32) != 0);
        entity.setCategory(cursor.isNull(offset + 33) ? null : cursor.getString(offset + 33));
        entity.setIs_deleted(cursor.isNull(offset + 34) ? null : cursor.getShort(offset + 34) != 0);
     }
    
    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(Specie entity, long rowId) {
        // Because _id is INTEGER PRIMARY KEY, the rowid SQLite returns for an insert is the new
        // _id. Writing it back gives an entity inserted with a null id its assigned key, so rowId
        // 42 becomes id 42.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Specie entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean isEntityUpdateable() {
        // Returning true tells the base class that rows of this entity may be updated and
        // refreshed in place; refreshing goes through readEntity(Cursor, Specie, int).
        return true;
    }
    
    /** Internal query to resolve the to-many relationship of Family. */
    public List<Specie> _queryFamily_Specie(long id_family) {
        // The lock only covers the one-time creation of the cached query. The per-call steps that
        // follow run outside it, on the object returned by forCurrentThread().
        synchronized (this) {
            // eq(null) only reserves a "?" placeholder as parameter 0; the real family id is
            // supplied on every call by setParameter. Building under the lock keeps two threads
            // that arrive first together from each building a query.
            if (family_SpecieQuery == null) {
                QueryBuilder<Specie> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.Id_family.eq(null));
                family_SpecieQuery = queryBuilder.build();
            }
        }
        // forCurrentThread yields a query instance for the calling thread, so setting its
        // parameter does not alter the parameter another thread is using with the shared query.
        Query<Specie> query = family_SpecieQuery.forCurrentThread();
        query.setParameter(0, id_family);
        // For example, _queryFamily_Specie(7) lists every species whose ID_FAMILY is 7, and a
        // family with no species gives an empty list.
        return query.list();
    }

    /**
     * Cached SELECT prefix for the deep methods, built on the first call of getSelectDeep and
     * reused afterwards.
     */
    private String selectDeep;

    public String getSelectDeep() {
        if (selectDeep == null) {
            // Builds a query that selects all species columns under alias T, then all family
            // columns under alias T0, FROM mb_species T LEFT JOIN mb_family T0 where ID_FAMILY
            // equals the family _id. The LEFT JOIN keeps species whose family row is missing;
            // their family columns come back NULL.
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getFamilyDao().getAllColumns());
            builder.append(" FROM mb_species T");
            builder.append(" LEFT JOIN mb_family T0 ON T.'ID_FAMILY'=T0.'_id'");
            // The trailing space lets callers append "WHERE ..." directly, as loadDeep and
            // queryDeep do.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    public Specie loadCurrentDeep(Cursor cursor, boolean lock) {
        // Species columns come first in the deep SELECT, so they are read from offset 0. The lock
        // flag is passed through so the caller decides whether the identity scope is locked per
        // row.
        Specie entity = loadCurrent(cursor, 0, lock);
        // Family columns start right after the species columns: with 35 species columns, the
        // family's first column is at cursor index 35. This depends on getSelectDeep listing the
        // species columns first.
        int offset = getAllColumns().length;

        Family family = loadCurrentOther(daoSession.getFamilyDao(), cursor, offset);
         // setFamily is called only with a non-null result, so a species whose join produced no
         // family keeps whatever family reference it already had.
         if(family != null) {
            entity.setFamily(family);
        }

        return entity;    
    }

    public Specie loadDeep(Long key) {
        // Deep loading by key needs exactly one primary-key column, which _id is, because a single
        // key value is bound below.
        assertSinglePk();
        // A null key returns null without running a query.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends an equality test of T's primary-key column against a ? placeholder. The key is
        // passed as its decimal string, so key 12 is bound as "12".
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            // No row gives null, and more than one row throws IllegalStateException carrying the
            // row count.
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // The lock is true because only one row is loaded. The finally block closes the cursor
            // on every path, including when an exception is thrown.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Specie objects. */
    public List<Specie> loadAllDeepFromCursor(Cursor cursor) {
        // The list is sized to the row count up front, so it is not regrown while rows are added.
        int count = cursor.getCount();
        List<Specie> list = new ArrayList<Specie>(count);
        
        // For an empty cursor, moveToFirst is false, so the identity scope is never locked and an
        // empty list is returned.
        if (cursor.moveToFirst()) {
            // When the session has an identity scope, it is locked once for the whole loop and
            // room is reserved for count entries. Each row is then loaded with lock false because
            // the lock is already held, and the finally block unlocks even if a row fails.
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
    
    /**
     * Closes the cursor whether loading succeeds or throws, so callers must not use the cursor
     * afterwards.
     */
    public List<Specie> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Specie> queryDeep(String where, String... selectionArg) {
        // where is appended right after the deep prefix's trailing space, so it should start with
        // a keyword such as WHERE or ORDER BY and name columns through alias T or T0. For example,
        // queryDeep("WHERE T.'ID_FAMILY'=?", "7") lists family 7's species with their family
        // loaded. selectionArg values fill the ? placeholders in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
