/*
 * Holds one hyperedge of a join hypergraph: the relation sets on its left and right sides as
 * BitSets, an integer position, and a connection state for each side. Callers mark each side
 * connected on its own and collect BitSets for each side; the edge counts as connected only after
 * both sides are marked, and nothing in this class clears a flag once it is set.
 */
package unity.query;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * This is the HyperEdge that connects hg nodes.
 */

public class HGHyperEdge {

    private BitSet leftRelations;
    private BitSet rightRelations;

    private int position;

    /**
     * Both flags start false in the constructor, and only the two setters change them.
     */
    private boolean leftConnected, rightConnected;
    
    private ArrayList<BitSet> leftSets, rightSets;

    public HGHyperEdge(BitSet left, BitSet right, int pos) {

	leftRelations = left;
	rightRelations = right;
	position = pos;
	leftConnected = false;
	rightConnected = false;
	leftSets = new ArrayList<BitSet>();
	rightSets = new ArrayList<BitSet>();

    }

    public BitSet getLeftRelations() {
	return leftRelations;
    }

    public BitSet getRightRelations() {
	return rightRelations;
    }
    
    public int getPosition() {
	return position;
    }

    public boolean isConnected() {
	return leftConnected && rightConnected;
    }

    public void setLeftConnected() {
	leftConnected = true;
    }

    public void setRightConnected() {
	rightConnected = true;
    }

    public boolean isLeftConnected() {
	return leftConnected;
    }

    public boolean isRightConnected() {
	return rightConnected;
    }

    public void addLeftSet(BitSet set) {
	leftSets.add(set);
    }

    public void addRightSet(BitSet set) {
	rightSets.add(set);
    }

    public ArrayList<BitSet> getLeftSets() {
	return leftSets;
    }

    public ArrayList<BitSet> getRightSets() {
	return rightSets;
    }

}
