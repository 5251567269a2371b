/*
 * Holds one mb_keywords row as an id plus the langu and keyword strings. The no-argument
 * constructor leaves all three null, so inserting such an instance lets SQLite assign the id.
 */
package ch.drareren.naturalist.dao;

/**
 * Entity mapped to table mb_keywords.
 */
public class Keywords {

    private Long id;
    private String langu;
    private String keyword;

    public Keywords() {
    }

    public Keywords(Long id, String langu, String keyword) {
        this.id = id;
        this.langu = langu;
        this.keyword = keyword;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLangu() {
        return langu;
    }

    public void setLangu(String langu) {
        this.langu = langu;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

}
