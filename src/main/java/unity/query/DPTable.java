package unity.query;

import java.util.BitSet;

/**
 * 
 * Basically a hashtable to store LQNodes
 * according to the HGNodes they represent.
 *
 * Bit i of the key contributes 2^i to the table index.
 */

public class DPTable {
    
    //Simple array - this could be sparse, unfortunately
    private DPNode [] table;
    
    private int size;
    
    public DPTable(int numbits) {
	// One slot per subset of numbits relations; numbits 3 gives 8 slots, indexes 0 to 7.
	table = new DPNode[1 << numbits];
	size = 1 << numbits;
    }
    
    public void insert(BitSet s, DPNode n) {
	table[keyToIndex(s)] = n;
    }
    
    public static int keyToIndex(BitSet s) {
    //Go along through each set element.  Lookup it's "value" and
    //sum.  Since bitsets don't clip trailing zeros for some reason,
    //this will still be correct.
	int index = 0;
	// Keys {0,2} give 1 + 4 = 5. Every set bit must stay below numbits or the index falls outside
	// the table.
	for (int i = s.nextSetBit(0); i >= 0; i = s.nextSetBit(i+1)) {
	    index += 1 << i;
	}
	return index;
    }
    
    /**
     * Inverse of keyToIndex: 5 gives {0,2}, and 0 gives an empty set.
     */
    public static BitSet indexToKey(int index) {
	int index2 = index;
	BitSet bs = new BitSet();

	int ctr = 0;
	while (index > 0) {
	    if (index2 % 2 == 1) 
		bs.set(ctr);
	    index2 = index / 2;
	    ctr ++;
	    index = index2;
	}
	return bs;
    }

    public DPNode find(BitSet s) {
	return table[keyToIndex(s)];
    }

    /**
     * A DPNode must already be inserted under s.
     */
    public void update(BitSet s, LQNode n) {
	int index = keyToIndex(s);
	table[index].setRoot(n);
    }
    
    public double currentCost(BitSet s) {
	// A slot with no plan reports Double.MAX_VALUE, so any real plan compares cheaper.
	DPNode node = table[keyToIndex(s)];
	LQNode orig = (node == null) ? null : node.getRoot();
	if (orig != null)
	    return orig.getCost();
	else 
	    return Double.MAX_VALUE;
    }

    public int size() {
	return size;
    }

    public int findMin() {
	// Scans from the top, so this returns the largest occupied index, or 0 when the table is
	// empty.
	for (int i = table.length - 1; i >= 0; i--) {
	    if (table[i] != null) {
		return i;
	    }
	}
	return 0;
    }
}
