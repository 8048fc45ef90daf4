package unity.query;

import java.sql.SQLException;
import java.util.HashSet;

import unity.engine.Relation;
import unity.mapping.DatabaseMapping;
import unity.operators.MergeSort;
import unity.operators.Operator;
import unity.operators.SortEliminator;
import unity.predicates.SortComparator;

/**
 * LQNode to specify Duplicate Elimination.
 * 
 */
public class LQDupElimNode extends LQNode
{
    private static final long serialVersionUID = 1L;

    public LQDupElimNode()
    {
        type = 16;
    }

    public String generateSQL()
    {
        return "DISTINCT";
    }

    public String toString()
    {
        StringBuffer ret = new StringBuffer(50);
        ret.append(generateSQL());
        ret.append(' ');
        ret.append(super.toString());

        return ret.toString();
    }

    /**
     * The default operator tree structure is a MergeSort followed by a sort
     * eliminator.
     */
    public Operator buildOperator(Operator[] children, GlobalQuery query, SubQuery sub)
            throws SQLException
    {
        // Duplicate Elimination does not alter relation structure
        outputRelation = new Relation(children[0].getOutputRelation());

        // setup for comparator
        boolean[] flags = new boolean[outputRelation.getNumAttributes()];
        // Every attribute is sorted ascending, so only tuples equal on all columns end up next to
        // each other.
        int[] indexes = new int[outputRelation.getNumAttributes()];

        for (int ii = 0; ii < outputRelation.getNumAttributes(); ++ii)
        {
            indexes[ii] = ii;
            flags[ii] = true;
        }

        // create the sort comparator
        SortComparator sc = new SortComparator(indexes, flags);
        // connect in a sort & sort eliminator
        MergeSort ms = new MergeSort(children[0], getMemorySize(), sc, this);
        // The eliminator depends on the sorted order from the MergeSort. Given unsorted input, it
        // would keep duplicates that are not adjacent.
        SortEliminator se = new SortEliminator(ms, sc);

        return se;
    }

    public int numTuples()
    {
        return children.get(0).numTuples();
    }

    public int tupleSize()
    {
        if (getNumChildren() == 1) { return children.get(0).tupleSize(); }
        return 0;
    }
    @Override
    public void computeCost()
    {
        
        long r = getChild(0).getRows();
        // Cost grows with rows and tuple width. For example, 1000 rows of 100 bytes give 1000 *
        // 3.0 * 1.5 = 4500.
        cost = r * 3.0 * (1 + 0.005 *  getChild(0).tupleSize());
        // The estimate assumes no duplicates, so the row count passes through unchanged.
        rows = r;
    }
    /* Falls back to the PelveLin engine when the source cannot perform the DISTINCT itself */
    @Override
    protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef path, boolean deAggregateFunctions)
    {
        HashSet<GQDatabaseRef> hs = new HashSet<GQDatabaseRef>(5);
        
    	// This branch runs only when the source cannot do DISTINCT. Otherwise an empty set is
    	// returned.
    	if (DatabaseMapping.isSupported("#DISTINCT#", database, null) != 1)
    	{
    		boolean bFallbackToCluster = true;
    		if(getNumChildren() == 1)
        	{
        		// A single projected plain field (type 100) may still be handled by a source that
        		// supports only a one-field DISTINCT.
        		LQNode p = this.findNodeType(LQ_PROJ);
        		if(p!=null && p instanceof LQProjNode)
            	{
        			LQProjNode pn = (LQProjNode)p;
        			if(pn.getExpressions().size() == 1)
                	{
                		LQExprNode en = pn.getExpressions().get(0);
                		
            			if(en.getType() == LQ_FIELD)
            			{
            				if( DatabaseMapping.isSupported("#DISTINCT_ONE_FIELD#", database, null) == 1)
            				{
            					bFallbackToCluster = false;
            				}
            				
            			}
                	}
            	}
        		
        		// MongoDB sources always fall back to the PelveLin engine
        		p = this.findNodeType(LQ_PROJ);
        		if(p!=null && database!=null && database.getDatabase()!=null)
        		{
        			String sURL = database.getDatabase().getURL();
        			// Any source whose URL contains "mongo" is forced back to the PelveLin
        			// engine, even after the one-field check above passed.
        			if(sURL.contains("mongo"))
        			{
        				bFallbackToCluster = true;
        			}
        		}
        	}
    		
    		if(bFallbackToCluster)
    		{
    			// This overwrites the node's database, so later calls see the PelveLin reference.
    			database = GQDatabaseRef.PELVELIN_DBREF;
    		}
    		hs.add(database);
    		return hs;
    	}
    	return hs;
    }
    
}
