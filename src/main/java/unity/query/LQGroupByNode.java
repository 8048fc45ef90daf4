package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.functions.Aggregate_Function;
import unity.functions.Expression;
import unity.mapping.DatabaseMapping;
import unity.operators.MergeSort;
import unity.operators.Operator;
import unity.operators.SortGrouper;
import unity.predicates.ExprSortComparator;
import unity.predicates.SortComparator;

/**
 * Node representing a GROUP BY operation. Each GROUP BY has two parts. The
 * first is a list of expressions making up the grouping attributes. The second
 * is a list of aggregated functions ( COUNT, AVG, etc. ) that operate over
 * those groups.
 */
public class LQGroupByNode extends LQNode
{
    private static final long serialVersionUID = 1L;
	// grouping expressions and aggregate functions
    private ArrayList<LQExprNode> groupList = new ArrayList<LQExprNode>();
    private ArrayList<LQExprNode> functionList = new ArrayList<LQExprNode>();

    public LQGroupByNode()
    {
        type = LQ_GROUPBY;
    }

    public void addGroupByExpression(LQExprNode exp)
    {
        groupList.add(exp);
    }

    /**
     * Matching is by SQL text, whose fields are qualified by their tables, so expressions that mean
     * the same thing but print differently are not found. Returns null when nothing matches.
     */
    public LQExprNode findAggregateFunction(LQExprNode exp)
    {
        String exps = exp.generateSQL();
        for (int ii = 0; ii < functionList.size(); ++ii)
        {
            LQExprNode node = functionList.get(ii);
            if (node.generateSQL().equals(exps))
            {
                return node;
            }
        }
        return null;
    }

    public void addAggregateFunction(LQExprNode func)
    {
        functionList.add(func);
    }

    /**
     * Checks GroupList and FunctionList size. Will report empty for a query
     * like SELECT 5 FROM table WHERE x;
     * 
     * @return true if there are no grouping expressions and no functions
     */
    public boolean isEmpty()
    {
        return (groupList.size() == 0) && (functionList.size() == 0);
    }

    public boolean isEmptyGrouping()
    {
        return groupList.size() == 0;
    }

    /**
     * For single function only
     */
    public boolean isOnlyCountStar()
    {
        if (functionList == null || functionList.size() == 0)
            return false;

        if (functionList.size() > 1)
            return false;

        LQExprNode node =  functionList.get(0);
        String e =node.toString();
        // This is an exact text match: any other spelling or argument, such as COUNT(1), returns
        // false.
        return e.equals("COUNT(*)");
    }

    /**
     * The expression is first compared by its toString() with the grouping
     * expressions.
     * 
     * For each aggregate function (AVG, SUM, etc.) all its used fields must
     * exist in the GROUP BY clause. Or, it must be a constant expression. This
     * is the method which finds the Fields, and verifies they are present in
     * the Grouping list. If a Field is not present, this will add it's
     * AggregateExprNode representation, and add to the Function List.
     * 
     * @param exp
     * @return the new AggregateExprNode if created, the parameter otherwise.
     */
    public LQExprNode validateField(LQExprNode exp) throws SQLException
    {
        // First, check the easy situation which will occur during parse time.
        // Just compare the toString()
        
        int ii = 0;
        String name;
        
        for (; ii < groupList.size(); ++ii)
        {
            LQExprNode node = groupList.get(ii);
            if (node.toString().equals(exp.toString())) // are equal, return
                // found 
                return exp;

            // For type 103 the expression also counts as grouped when either of its first two
            // children prints the same as a grouping expression, ignoring case.
            if (exp.getType() == LQ_ALIAS)
            {
                name = exp.getChild(0).toString();
                
                if(name.equalsIgnoreCase(node.toString()))
                { // contains the field directly
                	return exp;
                }
                name = exp.getChild(1).toString();
                
                if(name.equalsIgnoreCase(node.toString()))
                { // contains the field directly
                	return exp;
                }
            }
        }

        // collect the field references used by the expression
        Stack<LQExprNode> ns = new Stack<LQExprNode>();
        ns.push(exp);

        ArrayList<Object> fields = new ArrayList<Object>();

        while (ns.empty() == false)
        {
            LQExprNode node = ns.pop();

            if (node.getType() == LQ_FIELD)
            {
                fields.add(node.getContent());
               
            }
            else if(node.getType() == LQ_ALIAS)
            {
            	
            	// For type 103 only the first child is searched for fields.
            	ns.push(  (LQExprNode) node.getChild(0));
            }
            else if(node.getType() == LQ_SUBQUERY || node.getType() == LQ_AGGREGATE)
            {
            	// Types 17 and 125 are not descended into, so fields inside them do not force new
            	// aggregates.
            	;
            }
            else
            {
                for (ii = 0; ii < node.getNumChildren(); ++ii)
                {
                    if (node.getChild(ii) instanceof LQExprNode)
                        ns.push((LQExprNode) node.getChild(ii));
                }
            }
            

        }
        
        GQFieldRef thisfield = null;
        // Only the first field decides the result. If it is not grouped, one aggregate is built
        // for it and returned at once, and the remaining fields are not checked.
        for (ii = 0; ii < fields.size(); ++ii)
        {
            thisfield = (GQFieldRef) fields.get(ii);
            // check if this field belongs in the group by statement
            for (int jj = 0; jj < groupList.size(); ++jj)
            {
                // Fields are compared by identity, not by name.
                if (groupList.get(jj).getContent() == thisfield)
                    return exp;  //found it in a group field - return expression
            }

            LQExprNode groupX = LQExprNode.buildAggExprNode(exp);
            groupX.getChild(1).setReference(thisfield);
            functionList.add(groupX);

            return groupX;
        }

        return exp;
    }

    public static boolean isAggregateFunction(String funcName)
    {
        if (funcName.equalsIgnoreCase("COUNT") || funcName.equalsIgnoreCase("MAX") || funcName.equalsIgnoreCase("MIN") || funcName.equalsIgnoreCase("AVG") || funcName.equalsIgnoreCase("SUM") || funcName.equalsIgnoreCase("GROUP_CONCAT") || funcName.equalsIgnoreCase("STD")  || funcName.equalsIgnoreCase("STDDEV")  || funcName.equalsIgnoreCase("STDDEV_POP")  || funcName.equalsIgnoreCase("STDDEV_SAMP")  || funcName.equalsIgnoreCase("VARIANCE")  || funcName.equalsIgnoreCase("VAR_POP")  || funcName.equalsIgnoreCase("VAR_SAMP") || funcName.equalsIgnoreCase("BIT_AND") || funcName.equalsIgnoreCase("BIT_OR") || funcName.equalsIgnoreCase("BIT_XOR") )
            return true;
        // Names outside the fixed list count as aggregates only when a class named "A_" plus the
        // formatted name exists and is an Aggregate_Function subclass.
        Class cl = LQExprNode.findClass("A_" + LQExprNode.formatFunctionName(funcName));
        if (cl != null)
        {
            try
            {
                cl.asSubclass(unity.functions.Aggregate_Function.class);
            }
            catch (ClassCastException ce)
            {

                return false;
            }
        }
        return cl != null;
    }

    public String generateSQL()
    {
        // With no grouping expressions this returns an empty string, never null. The null return
        // below is never reached.
        if (groupList == null || groupList.size() == 0) { return ""; }
        String sql = null;
        if (groupList.size() <= 0)
            return sql;
        LQExprNode child = groupList.get(0);
        sql = child.generateSQL();

        for (int i = 1; i < groupList.size(); i++)
        {
            child = groupList.get(i);
            sql += ", " + child.generateSQL();
        }
        return sql;
    }

    public String toString()
    {
        String grp_by = generateSQL();

        if (grp_by.equals("")) grp_by = "(no grouping attributes)";
        String fnNames = "";
        for (int ii = 0; ii < functionList.size(); ++ii)
        {
            LQExprNode node = functionList.get(ii);
            fnNames += node.generateSQL() + " ";
        }
        return "GROUPBY" + ": " + grp_by + " Computed functions: " + fnNames + super.toString();
    }

    public String toStringPartitionBy()
    {
        
        String ret = generateSQL();
        if (ret.equals(""))
        	return ret;
        
        StringBuffer sb = new StringBuffer();
        // The grouping expressions are joined with spaces, not commas.
        sb.append("PARTITION BY"); //partitioning by is needed by the window function
       
        for (int i =0 ;i< groupList.size(); i++)
        {
            LQExprNode child = groupList.get(i);
            sb.append(" ");
            sb.append(child.generateSQL());
        }
        return sb.toString();
    }
    
    public Operator buildOperator(Operator[] children, GlobalQuery query, SubQuery sub) throws SQLException
    {
        
        // build the Relation info
        Attribute[] attrs = new Attribute[groupList.size() + functionList.size()];

        Relation rel = this.children.get(0).getOutputRelation();
        Expression[] groupExps = new Expression[groupList.size()];
        LQExprNode exprNode = null;
        SortComparator sc = null;

        for (int ii = 0; ii < groupList.size(); ++ii)
        {
            exprNode = groupList.get(ii);

            attrs[ii] = new Attribute();
            groupExps[ii] = exprNode.buildExpression(rel, attrs[ii], query, sub, null);

        }

        Aggregate_Function[] funcs = new Aggregate_Function[functionList.size()];

        for (int ii = 0; ii < functionList.size(); ++ii)
        {
            attrs[ii + groupList.size()] = new Attribute();
            funcs[ii] = (Aggregate_Function) functionList.get(ii).buildExpression(rel, attrs[ii + groupList.size()], query, sub, null);
        }

        outputRelation = new Relation(attrs);

        Operator q = null;
        if (groupList.size() > 0)
        {
            // build the sort comparator for the comparisons
            boolean[] flags = new boolean[groupList.size()];

            for (int ii = 0; ii < groupList.size(); ++ii)
            {
                flags[ii] = true;
            }

            ExprSortComparator exprSC = new ExprSortComparator(groupExps, flags);
            sc = exprSC;

            // setup the sort & grouper
            MergeSort msort = new MergeSort(children[0], 10000000, sc, this);
            
            q = new SortGrouper(msort, sc, groupExps, funcs, outputRelation, this);
        }
        else
        // degenerate instance with single return values
        {
            // sort comparator is null
            q = new SortGrouper(children[0], null, groupExps, funcs, outputRelation, this);
        }

        setOperator(q);
        return q;
    }

    public SortComparator buildSortComparator(Relation rel, GlobalQuery query, SubQuery sub) throws SQLException
    {
        if (groupList == null || groupList.size() == 0) return null;

        int[] indexes = new int[groupList.size()];
        boolean[] flags = new boolean[groupList.size()];
        LQExprNode exprNode = null;
        SortComparator sc = null;
        // check if it can use just a regular SortComparator
        boolean uses_indexes = true;

        for (int ii = 0; ii < groupList.size(); ++ii)
        {
            exprNode = groupList.get(ii);

            if (exprNode.getType() == LQ_FIELD)
            {
                if (uses_indexes)
                    indexes[ii] = rel.getAttributeIndex(exprNode.getContent()); // assumes field content

            }
            else
            {
                uses_indexes = false;  // field isn't a simple value ( is a function or calculation )
            }

            flags[ii] = true;
        }

        if (uses_indexes == false)
        {
            Expression[] exps = new Expression[groupList.size()];

            for (int ii = 0; ii < groupList.size(); ++ii)
            {
                exps[ii] = groupList.get(ii).buildExpression(rel, new Attribute(), query, sub, null);
            }

            sc = new ExprSortComparator(exps, flags);

        }
        else
        // quicker indexed SortComparator check
        {
            sc = new SortComparator(indexes, flags);
        }
        return sc;
    }

    public ArrayList<Object> getProjectedFields(ArrayList<Object> exps)
    {
        // first add any fields from the Group expressions
        for (int ii = 0; ii < groupList.size(); ++ii)
        {
            LQExprNode exprNode = groupList.get(ii);
            if (exprNode.getType() == LQ_FIELD)
            {
                exps.add(exprNode.getContent());

            }
        }
        return exps;
    }

    public ArrayList<Object> getProjectedFunctionExpr(ArrayList<Object> exps)
    {
        for (int ii = 0; ii < functionList.size(); ++ii)
            exps.addAll(functionList.get(ii).getRequiredFields());
        return exps;
    }

    public ArrayList<LQExprNode>  getExpressions()
    {
        return this.groupList;
    }

    public ArrayList<Object> getRequiredFields()
    {
        ArrayList<Object> ret = new ArrayList<Object>();
        getProjectedFields(ret);
        getProjectedFunctionExpr(ret);
        return ret;
    }

    public int numTuples()
    {
        // same number of groups returned as tuples given
        if (getNumChildren() == 1) { return children.get(0).numTuples(); }
        return 0;
    }

    public int tupleSize()
    {
        // sums the byte sizes of the required fields
        ArrayList<Object> refs = getRequiredFields();
        int size = 0;
        int ii = 0;
        int sz ;
        GQFieldRef fieldRef = null;

        for (; ii < refs.size(); ii++)
        {
            // This cast assumes every required field is a GQFieldRef. Fields with no resolved
            // field count as 4 bytes.
            fieldRef = (GQFieldRef)refs.get(ii);
            if (fieldRef.getField() != null)
            {
                sz = fieldRef.getField().getByteSize();

            }
            else
            {
                sz = 4;

            }
            size += sz;
        }

        return size;
    }
    public ArrayList<LQExprNode> getFunctionList()
    {
        return this.functionList;
    }
    public ArrayList<LQExprNode> getGroupList()
    {
        return this.groupList;
    }
    

        /* Falls back to the PelveLin engine when the source cannot perform the grouping itself */
        @Override
        protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef path,
                        boolean deAggregateFunctions){
        	HashSet<GQDatabaseRef> hs = new HashSet<GQDatabaseRef>(5);
            // A node without its own database takes the path's database. The fallback below may
            // then replace it.
            if(database == null)
                   database = path;
            if ( DatabaseMapping.isSupported("#GROUPBY#", database, null) != 1 ){
            	boolean bFallbackToCluster = true;
            	// A source that cannot GROUP BY may still run a lone COUNT with no grouping, if it
            	// supports COUNT_STAR.
            	if(groupList.size() == 0 && functionList.size() == 1)
            	{
            		String expr = functionList.get(0).getContent().toString();
                	// capture situation where they ONLY have COUNT(x) query
                    if (expr.startsWith("COUNT("))
                       {
                    	if( DatabaseMapping.isSupported("COUNT_STAR", database, null) == 1 )
                    	{
                    		// select count(x) from table - rules out select count(1) col1 from table since that is an aggregate function with constant value
                            LQExprNode countExpr =  functionList.get(0);
                            // The check looks for "COUNT(*" in the text, then for a plain field
                            // (type 100) as the first child. COUNT of a constant stays on the
                            // fallback.
                            if(countExpr.toString().contains("COUNT(*"))
                            {
                            	bFallbackToCluster = false;
                            }
                        	else if ( countExpr.getChild(0).getType() == LQ_FIELD )
                            {
                        		bFallbackToCluster = false;
                            }
                    	}
                       }
            	}
            	
            	if(bFallbackToCluster)
            		database = GQDatabaseRef.PELVELIN_DBREF;
            	hs.add(database);
            	return hs;
            
            }
            else{
            	GQDatabaseRef tmp = null;

            	for(int i =0 ;i < groupList.size(); i++){
            		// When the source can group, each expression reports its own database, and
            		// null results are left out.
            		tmp =  (groupList.get(i)).setDatabase(getDatabase(), deAggregateFunctions);
            		
            		if(tmp!=null)
            			hs.add(tmp);
            	}
            	
            	for(int i =0 ;i < functionList.size(); i++){
            		tmp =  (functionList.get(i)).setDatabase(getDatabase(), deAggregateFunctions);
            		
            		if(tmp!=null)
            			hs.add(tmp);
            	}
            }
            return hs;
        }
        @Override
    public void computeCost()
    {
        long r = getChild(0).getRows();
        cost = r * 3.0 * (1 + 0.005 *  getChild(0).tupleSize());
        rows = r;
    }
    
    /**
     * Builds a node with no grouping and one COUNT(*) aggregate, so isOnlyCountStar returns true
     * for it.
     */
    public static LQGroupByNode createCountStarGroupNode() {
        LQGroupByNode node = new LQGroupByNode();
        LQExprNode funcExpr = new LQExprNode();
        funcExpr.setType(LQ_AGGREGATE);
        funcExpr.setContent("COUNT");
        LQExprNode argumentExpr = new LQExprNode();
        argumentExpr.setContent("*");
        argumentExpr.setType(LQ_TEXT);
        funcExpr.addChild(argumentExpr);
        argumentExpr.setReference(node);
        node.addAggregateFunction(funcExpr);

        return node;
    }
    
}
