package unity.query;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.functions.Expression;
import unity.mapping.DatabaseMapping;
import unity.operators.MergeSort;
import unity.operators.Operator;
import unity.predicates.SortComparator;

/**
 * LQNode to specify Set Except.  
 */
public class LQExceptNode extends LQNode
{
    private static final long serialVersionUID = 1L;

    public LQExceptNode()
    {
        type = 12;
    }

    public String generateSQL()
    {
        
    	return DatabaseMapping.getMappingText("EXCEPT", database, null);
    }

    public unity.operators.Operator buildOperator(unity.operators.Operator[] children, GlobalQuery query, SubQuery sub)
        throws SQLException
    {

        //****** Setup the relation for the Except output
        Relation rel1 = children[0].getOutputRelation();
        Relation rel2 = children[1].getOutputRelation();
        

        Expression[] exp1 = new Expression[rel1.getNumAttributes()];
        Expression[] exp2 = new Expression[rel2.getNumAttributes()];
        boolean[] addProj = new boolean[2];

        // unionCompatible fills exp1, exp2 and addProj. It marks which child needs a projection so
        // that both inputs match the output layout.
        this.outputRelation = Relation.unionCompatible(rel1, rel2, exp1, exp2, addProj);

        if (addProj[0])  // add child 1 projection
        {
            // The projection replaces the entry in the caller's children array, and the sort below
            // reads that wrapped child.
            children[0] = new unity.operators.Projection(children[0], exp1, rel1, this);
        }

        if (addProj[1])  // add child 2 projection
        {
            children[1] = new unity.operators.Projection(children[1], exp2, rel2, this);
        }

        //****** Sort both inputs on all attributes
        boolean[] flags = new boolean[outputRelation.getNumAttributes()];
        int[] indexes = new int[flags.length];

        for (int ii = 0; ii < flags.length; ++ii)
        {
            flags[ii] = true;
            indexes[ii] = ii;
        }

        SortComparator sc = new SortComparator(indexes, flags);

        // Both inputs are sorted with the same comparator. SetExcept walks them in step, so the
        // orders must agree.
        MergeSort sort1 = new MergeSort(children[0], this.getMemorySize(), sc, this);
        MergeSort sort2 = new MergeSort(children[1], this.getMemorySize(), sc, this);

        Operator q = new unity.operators.SetExcept(new Operator[]{sort1, sort2}, sc, outputRelation);

        return q;
    }

    public String toString()
    {
        StringBuilder ret = new StringBuilder(50);

        ret.append("EXCEPT ");
        ret.append(super.toString());

        return ret.toString();
    }
    @Override
    public void computeCost()
    {
        /*
         * The estimated cost of Except, since we need to examine each record in both
         * subtrees, so just add the sizes of each of these together. 
         * 
         * estimated rows - same as cost
         */

        long r1 = getChild(0).getRows();
        long r2 = getChild(1).getRows();
        // The estimate is the sum of both inputs. For example, 300 + 200 gives 500 for both cost
        // and rows, even though EXCEPT can only return fewer rows.
        long x = r1 + r2;

        cost = x * 1.0;
        rows = x;
    }
    

}
