package unity.annotation;

import java.io.Serializable;

/**
 * A rule that says how long query results that read a table stay in the query cache.
 */
public class CachingRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tableName;
    private long time;

    /**
     * Creates a rule.
     * @param tableName the table whose queries the rule applies to (null or "" for every query)
     * @param time how long results stay cached, in milliseconds
     */
    public CachingRule(String tableName, long time) {
        // A null or "" tableName applies the rule to every query. time is stored without a range
        // check.
        this.tableName = tableName;
        this.time = time;
    }

    /** @return the table name, or null for every query */
    public String getTableName() { return tableName; }
    /** @return how long results stay cached, in milliseconds */
    public long getTime() { return time; }
}
