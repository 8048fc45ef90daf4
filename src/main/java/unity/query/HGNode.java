package unity.query;

import java.io.Serializable;
import java.util.BitSet;

/**
 * Properly, we should be storing IDs not 
 * references, but too much work to clean up right now.
 * 
 *
 */

public class HGNode implements Serializable
{
	private static final long serialVersionUID = 1L;

	private GQTableRef relation;
    private BitSet nodes;
    private int position;
    private BitSet jnodes;

    public HGNode(GQTableRef rel, int numgroups) {
		relation = rel;
		nodes = new BitSet(numgroups);
		// Registers this node with its table ref, so the ref can find its node.
		rel.setHGNode(this);
    }

    /**
     * Need this guy around when there's a possibility of self joins
     * Warning: don't forget to set this first!
     */
    public void setJoinSize(int groups) {
	// Until this runs jnodes is null: addEdge and addJoin throw, and getJoins returns null.
	jnodes = new BitSet(groups);
    }

    public void setPosition(int pos) {
	position = pos;
    }

    public int getPosition() {
	return position;
    }

    //The provided indexes are the relation mapped to which would 
    //be set, and the link number in between this guy and his children.
    public void addEdge(int group, int joinLink) {
	// group is the relation on the other side; joinLink is the join number.
	nodes.set(group);
	jnodes.set(joinLink);
    }

    public GQTableRef getRelation() {
	return relation;
    }

    public BitSet getNodes() {
	return nodes;
    }
    
    public void addJoin(int join) {
    	jnodes.set(join);
    }
    
    public BitSet getJoins() {
    	return jnodes;
    }

    public String toString() {
	return position + ": " + relation;
    }
}
