package unity.operators;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.jdbc.LocalResultSet;
import unity.jdbc.UnityDriver;
import unity.query.GQDatabaseRef;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.GlobalQuery;
import unity.query.LQCondNode;
import unity.query.LQJoinNode;
import unity.query.LQNode;
import unity.query.LQProjNode;
import unity.query.LQSubQueryNode;
import unity.query.LocalQuery;
import unity.query.Optimizer;
import unity.util.StringFunc;

/**
 * Scans the result of a distributed join whose query string is completed at run time
 * with the values retrieved from the left side of the join.
 */
public class ResultSetJoinScan extends ResultSetScan
{
	private static final long serialVersionUID = 	1L;
	protected GlobalQuery globalQuery;
	protected LQJoinNode joinNode;
	protected LQNode originalLeftProjNode;
	protected Relation leftRelation;
	protected Relation rightRelation;
	protected int numValues = 0;
	
	public ResultSetJoinScan(GlobalQuery globalQuery, LocalQuery query, 
                             LQNode queryNode, Operator input[]) throws SQLException
	{
		super(query, queryNode);
		this.input = input;
		delayedExecution = true;
		this.globalQuery = globalQuery;
		LQNode lqn;
		boolean project_join = false;
		
		// Figure out what kind of LQNode this is.
		if(queryNode instanceof LQProjNode)
		{
			outputRelation = ((LQProjNode)queryNode).buildOutputRelation(globalQuery); 
			project_join = true;
			ArrayList joins = queryNode.getJoinNodes();
			if(joins != null)
				joinNode = (LQJoinNode)joins.get(0);			
		}
		else if(queryNode instanceof LQJoinNode)
		{
			joinNode = (LQJoinNode)queryNode;
		}
		
		// Find the left side of the join.
		lqn = joinNode.getChild(0);
		// Descends through first children until a projection or subquery node is reached; that
		// node's output relation supplies the column positions used when reading left tuples.
		while(	lqn != null &&
				!(lqn instanceof LQProjNode) &&
				!(lqn instanceof LQSubQueryNode))
			{
				lqn = lqn.getChild(0);
			}		
		if(lqn != null)
		{
			if(lqn instanceof LQProjNode)
			{
				// Save the left side relation for building query strings.
				leftRelation = ((LQProjNode) lqn).buildOutputRelation(globalQuery);
			}
			else 
			{
				// A subquery node is replaced by the node it references, which may be a projection
				// or another subquery.
				lqn = (LQNode) lqn.getReference();
				if(lqn instanceof LQProjNode)
				{
					leftRelation = ((LQProjNode) lqn).buildOutputRelation(globalQuery);
				}
				else
				{
					leftRelation = ((LQSubQueryNode) lqn).buildOutputRelation(globalQuery, null);
				}
			}
			originalLeftProjNode = lqn;
		}
		
		// Find the right side of the join.
		lqn = joinNode.getChild(1);
		while(	lqn != null &&
				!(lqn instanceof LQProjNode) &&
				!(lqn instanceof LQSubQueryNode))
			{
				lqn = lqn.getChild(0);
			}		
		if(lqn != null)
		{
			if(lqn instanceof LQProjNode)
			{
				rightRelation = ((LQProjNode)lqn).buildOutputRelation(globalQuery);
			}
			else
			{
				rightRelation = ((LQSubQueryNode)lqn).buildOutputRelation(globalQuery, null);
			}
		}
		
		// For a bare join the output is the right columns followed by the left columns, in that
		// order.
		if(project_join == false)
		{
			outputRelation = new Relation();
			outputRelation.mergeRelation(rightRelation);
			outputRelation.mergeRelation(leftRelation);
		}
	}

    /**
	 * Runs the left side of the join, inserts its values into the query string and executes the query.
	 */
	public void init()
		throws SQLException
	{		
		ArrayList queryList = new ArrayList(1);
		queryList.add(originalLeftProjNode);
		// The left side is planned as its own execution tree so its rows can be read before the
		// main query string is finished.
		Operator temp = Optimizer.buildExecTree(originalLeftProjNode, globalQuery.getLocalQueries(), queryList, globalQuery, subquery);
		
		if(temp instanceof ResultSetScan)
		{
			LocalQuery tempQuery = ((ResultSetScan)temp).getQuery();
			tempQuery.execute(globalQuery.getConnection());
			((ResultSetScan)temp).setResultSet(tempQuery.getResultSet());		
		}
		
		temp.init();
		
		String str;
		numValues = 0;
		// 302 is the equi-join type.
		if(joinNode.getJoinType() == 302)
			str = buildValueString(temp);
		else
			str = buildFromValueString(temp);
		// Only the first 1000 characters go to the debug log; a string of 40 characters is logged
		// whole.
		int max = 1000;
		if(str.length() < max)
			max = str.length();
		UnityDriver.debug("Values retrieved from smaller relation in distributed join: " + str.substring(0, max));		
		
		// Execute the original query
		if(numValues == 0)
		{
			ArrayList emptyArrayList = new ArrayList();
			rs = new LocalResultSet(emptyArrayList, null, null);
		}
		else
		{
			query.setSQLQueryString(sqlQueryString);
			// The query string now holds real values, so it can run immediately instead of waiting
			// for a runtime predicate.
			delayedExecution = false;
			query.execute(globalQuery.getConnection());
	
			rs = query.getResultSet();
				
			// Output query.
			try
			{
				metadata = rs.getMetaData();
				numCols = metadata.getColumnCount();
			}
			catch(Exception e)
			{
				throw new SQLException(UnityDriver.i18n.getString("ResultSetScan.ErrorInit") + e);
			}
		}
		
	}

	/**
	 * buildFromValueString - builds a FROM clause string: FROM (VALUES(attribute_value), (attribute_value) ...),
	 * or a UNION ALL SELECT list for MySQL.
	 * @param root - operator
	 * @return the generated value string
	 * @throws SQLException
	 */
	protected String buildFromValueString(Operator root) throws SQLException
	{
	
		ArrayList leftFields = new ArrayList(1);
		ArrayList rightFields = new ArrayList(1);
		numValues = 0;
		LQCondNode.getJoinFields(joinNode.getCondition(),
								 leftFields,
								 rightFields,
								 leftRelation,
								 rightRelation);
		// Run the left query.
		// TODO: It would be better to determine which side of the join is the smaller
		// side and scan that value first (perhaps through optimization by comparing estimated costs.)
		String tempStr;
		HashMap valueList = new HashMap();
		Relation tempRel = root.getOutputRelation();
		Tuple tempTup = new Tuple(tempRel);
		GQFieldRef lField;
		boolean firstValue = true;
		int fieldNum;
		StringBuilder valueString = new StringBuilder();
		boolean mysql = false;
		
		Object temp = leftRelation.getAttribute(0).getReference();
		if(temp != null && temp instanceof GQFieldRef)
		{
			temp = ((GQFieldRef)temp).getTable();
			if(temp != null && temp instanceof GQTableRef)
			{
				temp = ((GQTableRef)temp).getParentDB();
				if(temp != null && temp instanceof GQDatabaseRef)
				{
					GQDatabaseRef dbRef = (GQDatabaseRef)temp;
					if(dbRef.getDatabase() != null)
					{
						mysql = dbRef.getDatabase().isMySQL();
					}	
				}
			}
		}
		
		if(!mysql)
		{
			valueString.append("* FROM (VALUES( ");
			lField = (GQFieldRef)leftFields.get(0);
			fieldNum = leftRelation.getAttributeIndex(lField);
			while(root.next(tempTup))
			{			
				// Rows are grouped by the string form of the join field, so values whose toString
				// matches count as one distinct value and are emitted once.
				if(tempTup.getObject(fieldNum) == null)
					continue;
				tempStr = tempTup.getObject(fieldNum).toString();
				ArrayList list;
				if((list = (ArrayList)valueList.get(tempStr)) == null)
				{
					list = new ArrayList(1);
					// Reduce the number of string values concatenated by only concatenating
					// the new unique values.
					if(!firstValue)
						valueString.append(", ");
					valueString.append(tempTup.toSQLString());
					firstValue = false;
				}
				// Each row is copied because tempTup is reused on every call to next.
				Tuple cloneTup = new Tuple();
				cloneTup.copy(tempTup);
				list.add(cloneTup); 
				
				valueList.put(tempStr, list);			
			}
			valueString.append(")");
		}
		else // use mysql UNION ALL format
		{
			lField = (GQFieldRef)leftFields.get(0);
			fieldNum = leftRelation.getAttributeIndex(lField);
			while(root.next(tempTup))
			{			
				if(tempTup.getObject(fieldNum) == null)
					continue;
				tempStr = tempTup.getObject(fieldNum).toString();
				ArrayList list;
				if((list = (ArrayList)valueList.get(tempStr)) == null)
				{
					list = new ArrayList(1);
					// Reduce the number of string values concatenated by only concatenating
					// the new unique values.
					if(!firstValue)	
						valueString.append(" UNION ALL SELECT ");
					// The first row also names the columns with AS aliases.
					if(firstValue)
						for(int x = 0;x < tempTup.getNumFields(); x++)
						{
							if(x > 0)
								valueString.append(", ");
							valueString.append(StringFunc.formatSQLValue(tempTup.getObject(x)));
							valueString.append(" as " + tempRel.getAttribute(x).getName());
						}
					else
						for(int x = 0;x < tempTup.getNumFields(); x++)
						{
							if(x > 0)
								valueString.append(", ");
							valueString.append(StringFunc.formatSQLValue(tempTup.getObject(x)));
						}
					firstValue = false;
				}
				Tuple cloneTup = new Tuple();
				cloneTup.copy(tempTup);
				list.add(cloneTup); 
				
				valueList.put(tempStr, list);			
			}			
		}
		// The join placeholder is the join's generated SQL wrapped in question marks; the whole
		// placeholder is replaced by the value list.
		String joinConstraint = "?" + joinNode.generateSQL() + "?";
		int origStringLeft = sqlQueryString.indexOf(joinConstraint);
		// numValues counts distinct join values, not rows; it stays 0 when the left side is empty.
		numValues = valueList.size();
		
		if(mysql){
			// Remove the first parenthesized part after the join placeholder.
			int s = sqlQueryString.indexOf('(', origStringLeft);
			int e = sqlQueryString.indexOf(')', s);
			String res = sqlQueryString.substring(s, e+1);
			sqlQueryString = sqlQueryString.replace(res, "");
		}
			
		sqlQueryString = sqlQueryString.replace(joinConstraint, valueString.toString());
			
		return valueString.toString();	
				
	}
	
	/**
	 * buildValueString - builds a VALUES clause string, IN clause: (attribute_value, attribute_value ...)
	 * @param root - operator
	 * @return the generated value string
	 * @throws SQLException
	 */
	protected String buildValueString(Operator root) throws SQLException
	{
	
		ArrayList leftFields = new ArrayList(1);
		ArrayList rightFields = new ArrayList(1);
		
		LQCondNode.getJoinFields(joinNode.getCondition(),
								 leftFields,
								 rightFields,
								 leftRelation,
								 rightRelation);
		// Run the left query.
		// TODO: It would be better to determine which side of the join is the smaller
		// side and scan that value first (perhaps through optimization by comparing estimated costs.)
		String tempStr;
		HashMap valueList = new HashMap();
		Relation tempRel = root.getOutputRelation();
		Tuple tempTup = new Tuple(tempRel);
		GQFieldRef lField;
		boolean firstValue = true;
		int fieldNum;
		StringBuilder valueString = new StringBuilder();
		valueString.append("(");
		lField = (GQFieldRef)leftFields.get(0);
		fieldNum = leftRelation.getAttributeIndex(lField);
		// Rows with a null join value are skipped, since null never matches in an equi-join.
		while(root.next(tempTup))
		{
			Object valObj = tempTup.getObject(fieldNum);
			if(valObj == null)
				continue;
			tempStr = valObj.toString();
			ArrayList list;
			if((list = (ArrayList)valueList.get(tempStr)) == null)
			{
				list = new ArrayList(1);
				// Reduce the number of string values concatenated by only concatenating
				// the new unique values.
				if(!firstValue)
					valueString.append(",");
				valueString.append(StringFunc.formatSQLValue(valObj));
				firstValue = false;
			}
			
			Tuple cloneTup = new Tuple();
			cloneTup.copy(tempTup);
			list.add(cloneTup); 
			
			valueList.put(tempStr, list);			
		}
		valueString.append(")");
		numValues = valueList.size();
	
		// Every question mark in the query string is replaced, not only the first, including any
		// inside literals.
		sqlQueryString = sqlQueryString.replace("?", valueString.toString());
		
		return valueString.toString();	
				
	}
	
	public String getName()
	{
		return "RESULTSETJOIN SCAN";
	}
	
	
	public String toString()
	{
		// Output the database name and the query, truncated to 1000 characters.
		StringBuilder toReturn = new StringBuilder(250); // for better efficiency set the length so it wont need to resize from default 16
		toReturn.append(getName());
		toReturn.append(": Database=");
		if(query == null)
		   toReturn.append("unknown");
		else 
		   toReturn.append(query.getDatabaseName());
		if(sqlQueryString != null)
		{
			// The query text is cut to 1000 characters so very long value lists do not flood the
			// output.
			int queryLen = 1000;
			if(sqlQueryString.length() > queryLen)
				toReturn.append(" ; Query: " + StringFunc.oneLineSQL(sqlQueryString.substring(0,queryLen)));
			else
				toReturn.append(" ; Query: " + StringFunc.oneLineSQL(sqlQueryString));
		}
		return toReturn.toString();
	}
	
}
