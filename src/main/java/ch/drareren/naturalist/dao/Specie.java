/*
 * Specie is a database entity for one species row, with a Latin name, further name columns
 * selected by language ids 1 to 25, atlas bounds, rarity, a family foreign key and status flags.
 * Three parallel switches use the same id numbering: getProperty picks a query column, getRawName
 * reads a name and setName writes one, while getName strips '|' from the read value. The Family
 * relation is loaded lazily through the DaoSession given to __setDaoSession. getFamily (on a cache
 * miss), delete, update and refresh all throw DaoException until a session is attached.
 */
package ch.drareren.naturalist.dao;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.Property;

public class Specie {

    /**
     * Boxed, so it stays null after the no-arg constructor until a value is set.
     */
    private Long id;
    /**
     * Fallback for every unknown id or missing translation in getRawName and getProperty; if this
     * is null too, getRawName returns null and getName throws NullPointerException.
     */
    private String latin_name;
    private String english_name;
    private String french_name;
    private String german_name;
    private String italian_name;
    private String spanish_name;
    private String catalan_name;
    private String dutch_name;
    private String czech_name;
    private String danish_name;

    /**
     * Maps a language id to its column Property, for use in queries, for example getProperty(3)
     * gives French_name. Ids outside 1 to 25, such as 0, negative numbers or 26, fall back to
     * Latin_name, like getRawName does. Unlike getRawName, it does not fall back per row: a query
     * on the chosen column still sees rows whose value there is null.
     */
    public static Property getProperty(int languageId) {
        switch(languageId) {
            case 1: return SpecieDao.Properties.Latin_name;
            case 2: return SpecieDao.Properties.English_name;
            case 3: return SpecieDao.Properties.French_name;
            case 4: return SpecieDao.Properties.German_name;
            case 5: return SpecieDao.Properties.Italian_name;
            case 6: return SpecieDao.Properties.Spanish_name;
            case 7: return SpecieDao.Properties.Catalan_name;
            case 8: return SpecieDao.Properties.Dutch_name;
            case 9: return SpecieDao.Properties.Czech_name;
            case 10: return SpecieDao.Properties.Danish_name;
            case 11: return SpecieDao.Properties.Estonian_name;
            case 12: return SpecieDao.Properties.Finnish_name;
            case 13: return SpecieDao.Properties.Lithuanian_name;
            case 14: return SpecieDao.Properties.Norwegian_name;
            case 15: return SpecieDao.Properties.Polish_name;
            case 16: return SpecieDao.Properties.Portuguese_name;
            case 17: return SpecieDao.Properties.Russian_name;
            case 18: return SpecieDao.Properties.Slovak_name;
            case 19: return SpecieDao.Properties.Swedish_name;
            case 20: return SpecieDao.Properties.Basque_name;
            case 21: return SpecieDao.Properties.Faeroe_name;
            case 22: return SpecieDao.Properties.Icelandic_name;
            case 23: return SpecieDao.Properties.Croatian_name;
            case 24: return SpecieDao.Properties.Serbian_name;
            case 25: return SpecieDao.Properties.Latvian_name;
            default:
                return SpecieDao.Properties.Latin_name;
        }
    }

    /**
     * Same lookup and fallback as getRawName, with every '|' removed.
     */
    public String getName(int languageId) {
        // String.replace here is literal, not a regex, so '|' needs no escaping; a raw value
        // "ab|c" becomes "abc". A null raw name throws NullPointerException at this call.
        String name = getRawName(languageId).replace("|", "");
        return name;
    }

    /** Don't replace '|' */
    public String getRawName(int languageId) {
        // Stays null for ids that no case matches, so the fallback below handles unknown ids and
        // unset columns alike.
        String name = null;

        // The case numbering must stay in step with getProperty and setName, or reads, writes and
        // queries would disagree about which column an id means.
        switch(languageId) {
            case 1: name = getLatin_name(); break;
            case 2: name = getEnglish_name(); break;
            case 3: name = getFrench_name(); break;
            case 4: name = getGerman_name(); break;
            case 5: name = getItalian_name(); break;
            case 6: name = getSpanish_name(); break;
            case 7: name = getCatalan_name(); break;
            case 8: name = getDutch_name(); break;
            case 9: name = getCzech_name(); break;
            case 10: name = getDanish_name(); break;
            case 11: name = getEstonian_name(); break;
            case 12: name = getFinnish_name(); break;
            case 13: name = getLithuanian_name(); break;
            case 14: name = getNorwegian_name(); break;
            case 15: name = getPolish_name(); break;
            case 16: name = getPortuguese_name(); break;
            case 17: name = getRussian_name(); break;
            case 18: name = getSlovak_name(); break;
            case 19: name = getSwedish_name(); break;
            case 20: name = getBasque_name(); break;
            case 21: name = getFaeroe_name(); break;
            case 22: name = getIcelandic_name(); break;
            case 23: name = getCroatian_name(); break;
            case 24: name = getSerbian_name(); break;
            case 25: name = getLatvian_name(); break;
        }

        // Only null triggers the fallback; an empty string is returned as is. For example,
        // getRawName(4) with german_name null returns latin_name, and getRawName(99) also returns
        // latin_name.
        if (name == null) {
            name = getLatin_name();
        }

        return name;
    }

    /**
     * Writes only the in-memory field; call update() to persist it. There is no default case, so
     * an unknown id such as 26 changes nothing and raises no error, unlike the Latin fallback on
     * reads.
     */
    public void setName(int languageId, String value) {
        switch(languageId) {
            case 1: this.latin_name = value; break;
            case 2: this.english_name = value; break;
            case 3: this.french_name = value; break;
            case 4: this.german_name = value; break;
            case 5: this.italian_name = value; break;
            case 6: this.spanish_name = value; break;
            case 7: this.catalan_name = value; break;
            case 8: this.dutch_name = value; break;
            case 9: this.czech_name = value; break;
            case 10: this.danish_name = value; break;
            case 11: this.estonian_name = value; break;
            case 12: this.finnish_name = value; break;
            case 13: this.lithuanian_name = value; break;
            case 14: this.norwegian_name = value; break;
            case 15: this.polish_name = value; break;
            case 16: this.portuguese_name = value; break;
            case 17: this.russian_name = value; break;
            case 18: this.slovak_name = value; break;
            case 19: this.swedish_name = value; break;
            case 20: this.basque_name = value; break;
            case 21: this.faeroe_name = value; break;
            case 22: this.icelandic_name = value; break;
            case 23: this.croatian_name = value; break;
            case 24: this.serbian_name = value; break;
            case 25: this.latvian_name = value; break;
        }
    }

    /**
     * Declared after the methods but still part of the same column set; Java field order here does
     * not affect behavior.
     */
    private String estonian_name;
    private String finnish_name;
    private String lithuanian_name;
    private String norwegian_name;
    private String polish_name;
    private String portuguese_name;
    private String russian_name;
    private String slovak_name;
    private String swedish_name;
    private String basque_name;
    private String faeroe_name;
    private String icelandic_name;
    private String croatian_name;
    private String serbian_name;
    private String latvian_name;
    /**
     * Boxed Integer, so null is possible; callers doing arithmetic must check before unboxing. The
     * same applies to atlas_end.
     */
    private Integer atlas_start;
    private Integer atlas_end;
    private String rarity;
    /**
     * Boxed Long, so null is possible and must be checked before unboxing.
     */
    private Long last_seen_at;
    /**
     * Primitive long, so it can never be null; it is 0 after the no-arg constructor and serves as
     * the key that getFamily loads.
     */
    private long id_family;
    private Integer sys_order;
    /**
     * Boxed Boolean, so null is possible; an unchecked `if (getIs_used())` throws
     * NullPointerException. The same holds for is_deleted.
     */
    private Boolean is_used;
    private String category;
    private Boolean is_deleted;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SpecieDao myDao;

    /**
     * Cache for the to-one relation; family__resolvedKey records which id_family value it was
     * loaded for, and null means it has never been resolved.
     */
    private Family family;
    private Long family__resolvedKey;

    /**
     * Leaves every field null except id_family, which is 0, and the entity stays detached.
     */
    public Specie() {
    }

    public Specie(Long id) {
        this.id = id;
    }

    /**
     * Sets every column field in the order of the parameters, but leaves the session, the DAO and
     * the family cache unset. The entity stays detached until __setDaoSession is called.
     */
    public Specie(Long id, String latin_name, String english_name, String french_name, String german_name, String italian_name, String spanish_name, String catalan_name, String dutch_name, String czech_name, String danish_name, String estonian_name, String finnish_name, String lithuanian_name, String norwegian_name, String polish_name, String portuguese_name, String russian_name, String slovak_name, String swedish_name, String basque_name, String faeroe_name, String icelandic_name, String croatian_name, String serbian_name, String latvian_name, Integer atlas_start, Integer atlas_end, String rarity, Long last_seen_at, long id_family, Integer sys_order, Boolean is_used, String category, Boolean is_deleted) {
        this.id = id;
        this.latin_name = latin_name;
        this.english_name = english_name;
        this.french_name = french_name;
        this.german_name = german_name;
        this.italian_name = italian_name;
        this.spanish_name = spanish_name;
        this.catalan_name = catalan_name;
        this.dutch_name = dutch_name;
        this.czech_name = czech_name;
        this.danish_name = danish_name;
        this.estonian_name = estonian_name;
        this.finnish_name = finnish_name;
        this.lithuanian_name = lithuanian_name;
        this.norwegian_name = norwegian_name;
        this.polish_name = polish_name;
        this.portuguese_name = portuguese_name;
        this.russian_name = russian_name;
        this.slovak_name = slovak_name;
        this.swedish_name = swedish_name;
        this.basque_name = basque_name;
        this.faeroe_name = faeroe_name;
        this.icelandic_name = icelandic_name;
        this.croatian_name = croatian_name;
        this.serbian_name = serbian_name;
        this.latvian_name = latvian_name;
        this.atlas_start = atlas_start;
        this.atlas_end = atlas_end;
        this.rarity = rarity;
        this.last_seen_at = last_seen_at;
        this.id_family = id_family;
        this.sys_order = sys_order;
        this.is_used = is_used;
        this.category = category;
        this.is_deleted = is_deleted;
    }

    /** Attaches this entity to a DAO session, or detaches it when given null. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Derives myDao from the session so that delete, update and refresh can work; passing null
        // clears both, and those calls then throw.
        myDao = daoSession != null ? daoSession.getSpecieDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLatin_name() {
        return latin_name;
    }

    public void setLatin_name(String latin_name) {
        this.latin_name = latin_name;
    }

    public String getEnglish_name() {
        return english_name;
    }

    public void setEnglish_name(String english_name) {
        this.english_name = english_name;
    }

    public String getFrench_name() {
        return french_name;
    }

    public void setFrench_name(String french_name) {
        this.french_name = french_name;
    }

    public String getGerman_name() {
        return german_name;
    }

    public void setGerman_name(String german_name) {
        this.german_name = german_name;
    }

    public String getItalian_name() {
        return italian_name;
    }

    public void setItalian_name(String italian_name) {
        this.italian_name = italian_name;
    }

    public String getSpanish_name() {
        return spanish_name;
    }

    public void setSpanish_name(String spanish_name) {
        this.spanish_name = spanish_name;
    }

    public String getCatalan_name() {
        return catalan_name;
    }

    public void setCatalan_name(String catalan_name) {
        this.catalan_name = catalan_name;
    }

    public String getDutch_name() {
        return dutch_name;
    }

    public void setDutch_name(String dutch_name) {
        this.dutch_name = dutch_name;
    }

    public String getCzech_name() {
        return czech_name;
    }

    public void setCzech_name(String czech_name) {
        this.czech_name = czech_name;
    }

    public String getDanish_name() {
        return danish_name;
    }

    public void setDanish_name(String danish_name) {
        this.danish_name = danish_name;
    }

    public String getEstonian_name() {
        return estonian_name;
    }

    public void setEstonian_name(String estonian_name) {
        this.estonian_name = estonian_name;
    }

    public String getFinnish_name() {
        return finnish_name;
    }

    public void setFinnish_name(String finnish_name) {
        this.finnish_name = finnish_name;
    }

    public String getLithuanian_name() {
        return lithuanian_name;
    }

    public void setLithuanian_name(String lithuanian_name) {
        this.lithuanian_name = lithuanian_name;
    }

    public String getNorwegian_name() {
        return norwegian_name;
    }

    public void setNorwegian_name(String norwegian_name) {
        this.norwegian_name = norwegian_name;
    }

    public String getPolish_name() {
        return polish_name;
    }

    public void setPolish_name(String polish_name) {
        this.polish_name = polish_name;
    }

    public String getPortuguese_name() {
        return portuguese_name;
    }

    public void setPortuguese_name(String portuguese_name) {
        this.portuguese_name = portuguese_name;
    }

    public String getRussian_name() {
        return russian_name;
    }

    public void setRussian_name(String russian_name) {
        this.russian_name = russian_name;
    }

    public String getSlovak_name() {
        return slovak_name;
    }

    public void setSlovak_name(String slovak_name) {
        this.slovak_name = slovak_name;
    }

    public String getSwedish_name() {
        return swedish_name;
    }

    public void setSwedish_name(String swedish_name) {
        this.swedish_name = swedish_name;
    }

    public String getBasque_name() {
        return basque_name;
    }

    public void setBasque_name(String basque_name) {
        this.basque_name = basque_name;
    }

    public String getFaeroe_name() {
        return faeroe_name;
    }

    public void setFaeroe_name(String faeroe_name) {
        this.faeroe_name = faeroe_name;
    }

    public String getIcelandic_name() {
        return icelandic_name;
    }

    public void setIcelandic_name(String icelandic_name) {
        this.icelandic_name = icelandic_name;
    }

    public String getCroatian_name() {
        return croatian_name;
    }

    public void setCroatian_name(String croatian_name) {
        this.croatian_name = croatian_name;
    }

    public String getSerbian_name() {
        return serbian_name;
    }

    public void setSerbian_name(String serbian_name) {
        this.serbian_name = serbian_name;
    }

    public String getLatvian_name() {
        return latvian_name;
    }

    public void setLatvian_name(String latvian_name) {
        this.latvian_name = latvian_name;
    }

    public Integer getAtlas_start() {
        return atlas_start;
    }

    public void setAtlas_start(Integer atlas_start) {
        this.atlas_start = atlas_start;
    }

    public Integer getAtlas_end() {
        return atlas_end;
    }

    public void setAtlas_end(Integer atlas_end) {
        this.atlas_end = atlas_end;
    }

    public String getRarity() {
        return rarity;
    }

    public void setRarity(String rarity) {
        this.rarity = rarity;
    }

    public Long getLast_seen_at() {
        return last_seen_at;
    }

    public void setLast_seen_at(Long last_seen_at) {
        this.last_seen_at = last_seen_at;
    }

    public long getId_family() {
        return id_family;
    }

    /**
     * Does not clear the family cache; getFamily notices the changed key and reloads on its next
     * call.
     */
    public void setId_family(long id_family) {
        this.id_family = id_family;
    }

    public Integer getSys_order() {
        return sys_order;
    }

    public void setSys_order(Integer sys_order) {
        this.sys_order = sys_order;
    }

    public Boolean getIs_used() {
        return is_used;
    }

    public void setIs_used(Boolean is_used) {
        this.is_used = is_used;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Boolean getIs_deleted() {
        return is_deleted;
    }

    public void setIs_deleted(Boolean is_deleted) {
        this.is_deleted = is_deleted;
    }

    /** To-one relationship, reloaded whenever id_family no longer matches the resolved key. */
    public Family getFamily() {
        // Reads the key once, so the comparison and the load both use the same value even if
        // id_family changes meanwhile.
        long __key = this.id_family;
        // Reloads only when nothing is resolved yet or the key has moved. Example: resolved 5 with
        // id_family still 5 returns the cache with no session access, even when detached; setting
        // id_family to 7 makes the next call load key 7.
        if (family__resolvedKey == null || !family__resolvedKey.equals(__key)) {
            // A detached entity throws only on a cache miss; a cached family is still returned.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The load runs outside the lock. Its result is cached and the key is marked resolved
            // even if the result is null, so the same key is not looked up again.
            Family familyNew = daoSession.getFamilyDao().load(__key);
            // Updates the object and its key together under the entity's own monitor, which
            // setFamily also uses, so the two fields are assigned as a pair.
            synchronized (this) {
                family = familyNew;
            	family__resolvedKey = __key;
            }
        }
        return family;
    }

    /**
     * Rejects null because id_family is a non-null primitive column. A valid family sets the key
     * and the cache at once, and nothing is persisted until update().
     */
    public void setFamily(Family family) {
        if (family == null) {
            throw new DaoException("To-one property 'id_family' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.family = family;
            // Marking the new id as resolved lets the next getFamily return this exact object
            // without a database load.
            id_family = family.getId();
            family__resolvedKey = id_family;
        }
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Needs the DAO from __setDaoSession; a detached entity fails fast here instead of with a
        // NullPointerException.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        // Same attachment rule as delete; this writes every in-memory field, including name
        // changes made by setName, back to the stored row.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        // Same attachment rule; refresh reloads the stored values into this object, so any unsaved
        // setter changes are overwritten.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
