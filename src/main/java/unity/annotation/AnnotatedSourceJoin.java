package unity.annotation;

import java.io.Serializable;

/**
 * A join between two tables along a foreign key and the primary key it references. Each join has a
 * reverse join in the other direction.
 */
public class AnnotatedSourceJoin implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Join type of a primary key to foreign key join (one-to-many). */
    public static final int ONE_TO_MANY = 2;

    /** Join type of a foreign key to primary key join (many-to-one). */
    public static final int MANY_TO_ONE = 3;

    private SourceKey fromKey;
    private SourceKey toKey;
    private String description;
    private int joinType;
    /**
     * Null until setReverseJoin is called. Setting it on one join does not set it on the other, so
     * both sides of a pair must be linked.
     */
    private AnnotatedSourceJoin reverseJoin;

    /**
     * Creates a join.
     * @param from the key the join starts from
     * @param to the key the join goes to
     * @param description a text such as "t1-&gt;t2"
     * @param joinType {@link #MANY_TO_ONE} or {@link #ONE_TO_MANY}
     */
    public AnnotatedSourceJoin(SourceKey from, SourceKey to, String description, int joinType) {
        // joinType is stored unchecked against ONE_TO_MANY and MANY_TO_ONE.
        this.fromKey = from;
        this.toKey = to;
        this.description = description;
        this.joinType = joinType;
    }

    /** @return the key the join starts from */
    public SourceKey getFromKey() { return fromKey; }
    /** @return the key the join goes to */
    public SourceKey getToKey() { return toKey; }
    /** @return the description */
    public String getDescription() { return description; }
    /** @return the join type */
    public int getJoinType() { return joinType; }
    /** @return the join in the other direction */
    public AnnotatedSourceJoin getReverseJoin() { return reverseJoin; }
    /** @param j the join in the other direction */
    public void setReverseJoin(AnnotatedSourceJoin j) { reverseJoin = j; }

    @Override
    public String toString() {
        // Returns the description itself, null included, so lists and trees show this text.
        return description;
    }
}
