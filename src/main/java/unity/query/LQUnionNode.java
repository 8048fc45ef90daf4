package unity.query;

import java.sql.SQLException;
import java.util.HashSet;

import unity.engine.Relation;
import unity.functions.Expression;
import unity.mapping.DatabaseMapping;
import unity.operators.AppendOp;
import unity.operators.MergeSort;
import unity.operators.Operator;
import unity.operators.Projection;
import unity.operators.SetUnion;
import unity.predicates.SortComparator;

/**
 * Represents the relational algebra union operation.  Operands to this 
 * union are the two children queries.  keepDuplicates maps to the SQL
 * "union all" function, and implies that no duplicate removal will take place.
 */
public class LQUnionNode extends LQNode {

	private static final long serialVersionUID = 1L;

	private boolean keepDuplicates;
	
	/**
	 * Creates a union node; transferDuplicates selects UNION ALL.
	 */
	public LQUnionNode(boolean transferDuplicates) {
		this.keepDuplicates = transferDuplicates;
		type = 10;
	}
	
	public String generateSQL() {
		if(keepDuplicates) {
			return "UNION ALL";
		}
		else {
			return "UNION";
		}
	}
    
    
    public Operator buildOperator(Operator[] inputs, GlobalQuery query, SubQuery enclosingSQ) throws SQLException {
        Operator op;
        // unionCompatible sets flags[i] when input i needs a projection to match the common
        // output relation.
        Relation left = inputs[0].getOutputRelation();
        Relation right = inputs[1].getOutputRelation();
        Expression[] leftProj = new Expression[left.getNumAttributes()];
        Expression[] rightProj = new Expression[right.getNumAttributes()];
        boolean[] flags = new boolean[2];
        outputRelation = Relation.unionCompatible(left, right, leftProj, rightProj, flags);
        //create projection operators as needed
        if(flags[0]) {
            inputs[0] = new Projection(inputs[0], leftProj, left, this);
        }
        if(flags[1]) {
            inputs[1] = new Projection(inputs[1], rightProj, right, this);
        }
        //UNION ALL only appends the inputs
        if(keepDuplicates) {
            op = new AppendOp(inputs[0], inputs[1]);
            op.setQueryNode(this);
            return op;
        }
        //Create a MergeSort-SetUnion combination
        else {
            // UNION removes duplicates by sorting both inputs on every column and merging them.
            //build a sort comparator
            boolean[] asc = new boolean[outputRelation.getNumAttributes()];
            int[] fieldPos = new int[asc.length];
            for(int i=0; i<asc.length; i++) {
                asc[i] = true;
                fieldPos[i] = i;
            }
            SortComparator comp = new SortComparator(fieldPos, asc);
            //create a Sort operator
            LQOrderByNode left_temp = new LQOrderByNode();
            left_temp.setDatabase(this.getDatabase());
            left_temp.addChild(this.getChild(0));
            left_temp.calculateCosts();
            MergeSort leftSorted = new MergeSort(inputs[0], this.getMemorySize(), comp, left_temp);
            
            LQOrderByNode right_temp = new LQOrderByNode();
            right_temp.setDatabase(this.getDatabase());
            right_temp.addChild(this.getChild(1));
            right_temp.calculateCosts();
            MergeSort rightSorted = new MergeSort(inputs[1], this.getMemorySize(), comp, right_temp);

            Operator union = new SetUnion(new Operator[]{leftSorted,rightSorted}, comp, this.outputRelation);
            union.setQueryNode(this);
            return union;
        }
    }

	public String toString() {
		StringBuilder temp = new StringBuilder(50);
		temp.append("UNION ");
		if(keepDuplicates) {
            temp.append("ALL ");
		}
        temp.append(super.toString());
		return temp.toString();
	}	
    
    
    @Override
    public void computeCost() 
    {
        long nrows; 
        
        nrows = this.getChild(0).getRows() + this.getChild(1).getRows(); 
        
        // The union's cost counts only the combined rows of both children. For example, 100 + 300
        // rows give a cost of 400.
        this.cost = (nrows * 1.0);//Proportional to the size of the table
        this.rows = nrows;        
    }
    
    public boolean isUnionAll()
    {
    	return this.keepDuplicates;
    }

    /**
     * When the source supports UNION, an empty set is returned. Otherwise the union is run in the
     * local engine.
     */
    public HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef previous, boolean reset) 
	{
		HashSet<GQDatabaseRef> dbList = new HashSet<GQDatabaseRef>(2);
		
		if (!unionSupported())
		{
			database = GQDatabaseRef.PELVELIN_DBREF;
			dbList.add(database);
			return dbList;
		}
		
		return dbList;
	}
    
    private boolean unionSupported()
    {
    	return DatabaseMapping.isSupported("UNION", database, null) == 1;
    }
}
