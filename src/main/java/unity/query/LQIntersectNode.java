/*
 * Plans an INTERSECT of two child inputs as a sort-merge. Both inputs are made union compatible,
 * projected where needed, sorted on every column in ascending order, and fed to a SetIntersect
 * that uses the same comparator. The node's SQL text is only the keyword, and its cost estimate is
 * the sum of the two children's row counts.
 */
package unity.query;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.functions.Expression;
import unity.operators.MergeSort;
import unity.operators.Operator;
import unity.operators.Projection;
import unity.operators.SetIntersect;
import unity.predicates.SortComparator;

public class LQIntersectNode extends LQNode
{
    private static final long serialVersionUID = 1L;

    public LQIntersectNode()
    {
        type = 11;
    }
    
    /**
     *  Shouldn't need to do this.
     */
    public String generateSQL()
    {
        return "INTERSECT" ;
    }
    
	/**
	 *  Build a set intersect.
	 */
    public Operator buildOperator(Operator[] op, GlobalQuery query, SubQuery subq) throws SQLException
    {
        Relation r1 = op[0].getOutputRelation() ;
        Relation r2 = op[1].getOutputRelation();
        
        // make union compatible
        Expression[] ex1 = new Expression[r1.getNumAttributes()];
        Expression[] ex2 = new Expression[r2.getNumAttributes()];
        boolean [] needProject = new boolean[2];
       
        // unionCompatible fills ex1, ex2 and needProject as out-parameters; a true flag means that
        // side's columns are reshaped by a Projection before sorting.
        outputRelation = Relation.unionCompatible(r1, r2, ex1, ex2, needProject);
        
        if( needProject[0] )
        {
            op[0] = new Projection( op[0] , ex1, r1, this);
        }
        
        if( needProject[1] )
        {
            op[1] = new Projection( op[1] , ex2, r2, this);
        }
        
        boolean[] ascending = new boolean[outputRelation.getNumAttributes()];
        int[] attrIndex = new int[ascending.length];
        
        for(int x=0; x<ascending.length; x++ )
        {
            ascending[x] = true;
            attrIndex[x] = x;
        }
        
        // One comparator over every column in order, all ascending, is shared by both sorts and by
        // SetIntersect, so all three agree on row order.
        SortComparator compare = new SortComparator(attrIndex, ascending);
        
        MergeSort left = new MergeSort(op[0],getMemorySize(),compare, this);
        
        MergeSort right = new MergeSort(op[1],getMemorySize(),compare, this);
        
        Operator[] sorted = new Operator[2];
        sorted[0] = left;
        sorted[1] = right;
        
        return new SetIntersect(sorted,compare,outputRelation);
    }
    
    public String toString()
    {
        StringBuilder result = new StringBuilder(50);
        result.append("INTERSECT ");
        result.append(super.toString());
        return result.toString();
    }
    
	public void computeCost()
	{
		// Example: children of 100 and 40 rows give a cost of 140 and an estimate of 140 rows.
		long leftRow = getChild(0).getRows();
		long rightRow = getChild(1).getRows();
		cost = leftRow + rightRow;
        this.rows = leftRow + rightRow;
	}
}
