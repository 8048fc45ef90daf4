package unity.query;

import java.util.BitSet;

/**
 * 
 * This class contains additional information about 
 * join plans beyond that stored in the LQNode class.
 */

public class DPNode {
    private LQNode root;
    private BitSet joins;

    public DPNode(LQNode r, int numnodes) {

	root = r;
	// The size is only a capacity hint; the set starts with no joins.
	joins = new BitSet(numnodes);

    }

    public DPNode(HGNode n) {

	root = n.getRelation().getNode();
	// Keeps the HGNode's own BitSet, so bits set through either object show up in both.
	joins = n.getJoins();	
    }

    public LQNode getRoot() {
	return root;
    }

    public void setRoot(LQNode r) {
	root = r;
    }

    public BitSet getJoins() {
	return joins;
    }

    public void setJoins(BitSet biggerone) {
	joins = biggerone;
    }

    @Override
	public String toString() {
	return "Cost: " + root.getCost();
    }

}
