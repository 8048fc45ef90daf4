package unity.operators;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.jdbc.UnityDriver;
import unity.query.LQNode;
import unity.query.LocalQuery;
import unity.util.StringFunc;

/**
 * The ResultSetScan gets an intermediate ResultSet to scan.
 */
public class ResultSetScan extends Operator
{
	private static final long serialVersionUID = 	1L;
	/**
	 * ResultSet that this output.
	 */
	protected ResultSet rs;
	protected ResultSetMetaData metadata;
	protected int numCols;
	protected Object obj[];
	
	/**
	 * Original SQL string.
	 */
	protected String sqlQueryString;
	/**
	 * Set to true if SQL query is not executed until the Operator is initialized.
	 * This is set to true if the predicate for this LocalQuery is generated at runtime.
	 */
	protected boolean delayedExecution = false;
	
	/**
	 * Original Query.
	 */
	protected LocalQuery query;
	
	// Count knows if any rows came from the query.
	private int count = 0;

	/** Creates a new instance of a ResultSetScan */
	public ResultSetScan(LocalQuery query, LQNode queryNode)
	{
		rs = null;
		this.query = query;
		this.sqlQueryString = this.query.getSQLQueryString();
		this.queryNode = queryNode;
	}

	/** Creates a new instance of a ResultSetScan */
	public ResultSetScan(ResultSet rs)
	{
		this.rs = rs;
		outputRelation = buildOutputRelation();
	}
	
	/**
	 * SQL errors are ignored, so the previous outputRelation, possibly null, is returned.
	 */
	public Relation buildOutputRelation()
	{
		try
		{
			metadata = rs.getMetaData();
			numCols = metadata.getColumnCount();
			obj = new Object[numCols];
			Attribute columnNames[] = new Attribute[numCols];
			for (int i = 1; i <= numCols; i++) 
			{
				// Adding meta data info into Attributes.
				columnNames[i-1] = new Attribute(metadata.getColumnName(i), metadata.getColumnType(i), metadata.getColumnDisplaySize(i));
				columnNames[i-1].setScale(metadata.getScale(i));
			}
			// set outputRelation
			outputRelation = new Relation(columnNames);
		}
		catch(SQLException sql){}
		return outputRelation;
	}
	
	public Relation updateOutputRelation(Relation tmpRel)
	{
		try
		{
			if(rs != null){
				metadata = rs.getMetaData();
				numCols = metadata.getColumnCount();
			}else{
				return tmpRel;
			}
			// if same structure then do it otherwise return what was passed in
			
			if(tmpRel.getNumAttributes() == numCols)
			{
				for (int i = 1; i <= numCols; i++) 
				{
					Attribute att = tmpRel.getAttribute(i-1);
					// update meta data info
					att.setScale(metadata.getScale(i));
					att.setLength(metadata.getColumnDisplaySize(i));
					att.setType(metadata.getColumnType(i));
				}
				// set outputRelation
				outputRelation = tmpRel;
			}
		}
		catch(SQLException sql){}
		return tmpRel;
	}

	
	/**
	 * Sets the underlying ResultSet.
	 * @param rs
	 */
	public void setResultSet(ResultSet rs)
	{
		this.rs = rs;
	}
	

    /**
	 * Gets the source database of the query.
     * @return the database name.
     */
	public String getSource()
	{
		return query.getDatabaseName();
	}
	/**
	 * Returns the full SQL query string for the subquery.
	 * @return String SQL Query
	 */
	public String getSQLString()
	{
		return sqlQueryString;
	}
	/**
	 * Sets the full SQL query string for the subquery in case the query string
	 * was modified for distributed join queries.
	 */
	public void setSQLString(String sqlQueryString)
	{
		 this.sqlQueryString = sqlQueryString;
	}
	
	public void setDelayedExecution(boolean flag)
	{
		delayedExecution = flag;
	}
	
	public boolean getDelayedExecution()
	{
		return delayedExecution;
	}
    /**
     * Waits for the ResultSet and reads its metadata.
     */
	public void init()
		throws SQLException
	{
		// Waits for a query that runs on another thread: joins that thread when present, otherwise
		// yields, and fails as soon as the query reports an error.
		while(rs == null)
		{
			// A scan closed after an earlier run (a correlated subquery, once per outer row) runs
			// its query again on the connection of that run, once that run's thread has ended.
			if (query.getUnityConnection() != null && !query.hasErrorMessage()
					&& (query.getExecutionThread() == null || !query.getExecutionThread().isAlive()))
				query.execute(query.getUnityConnection());
			else if(query.getExecutionThread() != null)
			{
				try
					{ query.getExecutionThread().join(); }
				catch(InterruptedException ie)
					{ }
			}
			else
				Thread.yield();
			
			// Check for errors.
			if(query != null && query.hasErrorMessage())
				throw new SQLException(query.getErrorMessage());
		}
			
		// The output relation is built from metadata only when the caller did not supply one;
		// otherwise only the metadata and column count are refreshed.
		if (outputRelation == null)
		{
			UnityDriver.debug("Building output relation");
			try
			{
				metadata = rs.getMetaData();
				numCols = metadata.getColumnCount();
				obj = new Object[numCols];

				Attribute columnNames[] = new Attribute[numCols];
				for (int i = 1; i <= numCols; i++) 
				{
					columnNames[i-1] = new Attribute(	metadata.getColumnName(i),
														metadata.getColumnType(i),
														metadata.getColumnDisplaySize(i));
				}
				// set outputRelation
				outputRelation = new Relation(columnNames);
			}
			catch(SQLException sql)
			{
				throw new SQLException(sql.toString());
			}

		}
		else
		{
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
     *
     * @param tuple
     * @return true if a row was read
     * @throws SQLException
     */
	public boolean next(Tuple tuple) throws SQLException
	{
		try
		{
			if(rs == null)
				throw new SQLException("ERROR: No ResultSet created.");
			if(rs.next())
			{
				count++;
				if(metadata == null)
					throw new SQLException("ERROR: No metadata created.");

				// A new array is made for each row because the tuple keeps a reference to it.
				numCols = metadata.getColumnCount();
				obj = new Object[numCols];
				for (int i = 1; i <= numCols; i++)
				{
					// VARBINARY columns are read as strings.
					if(metadata.getColumnType(i) == Types.VARBINARY)
					{
						obj[i-1] = rs.getString(i);
					}
					else
					{
						obj[i-1] = rs.getObject(i);
					}
				}
				tuple.setValues(obj);
				tuple.setRelation(outputRelation);
				
				incrementRowsOut();
			}
			else{
				// count tells an empty result apart from one that has been read to the end, so
				// only the empty case is logged.
				if(count == 0)
					UnityDriver.debug("Zero results for ResultSet: " + this);
				return false;
			}
		}
		catch(SQLException sql)
		{
			throw new SQLException(sql.toString());
		}
		return true;
	}
	
    /**
     * Closes the statement of the ResultSet, or the ResultSet itself.
     */
	public void close()
		throws SQLException
	{
		try
		{
			if(rs != null)
			{
				// Closing the statement also closes its result set; the result set itself is
				// closed only when no statement is available.
				Statement stmt = rs.getStatement();
				if(stmt != null)
					stmt.close();
				else
					rs.close();
				rs = null;
			}
			UnityDriver.debug("Operation: " + this.toString() + " Rows output: " + rowsOut +
                              " IO bytes: " + IOBytes);
		}
		catch(SQLException sql)
		{
			throw new SQLException(sql.toString());
		}
	}

	/**
	 * Returns Operator information as a string.
	 */
	public String toString()
	{
		// Output the database name and the query.
		StringBuilder toReturn = new StringBuilder(250); // for better efficiency set the length so it wont need to resize from default 16
		toReturn.append(getName());
		toReturn.append(": Database=");
		if(query == null)
		   toReturn.append("unknown");
		else 
		   toReturn.append(query.getDatabaseName());
		if(sqlQueryString != null)
		{
			toReturn.append(" ; Query: " + StringFunc.oneLineSQL(sqlQueryString));
		}
		return toReturn.toString();
	}
	
	public LocalQuery getQuery()
	{
		return query;
	}
	
	/**
	 * Returns the name of the operator.
	 */
	public String getName()
	{
		return "RESULTSET SCAN";
	}
	
	/**
	 * Returns the description of an Operator.
	 */
	public String getDescription()
	{
		return StringFunc.oneLineSQL(query.getSQLQueryString());
	}
	
    /**
     *
     * @return the estimated cost
     */
	public double getCost()	// this get is not Database specific.
	{
		// TODO: Fix the cost.
		return queryNode.getCost()/10.0 + 3000.0 + (getIO()/1000.0) * 100.0;
	}
    /**
     *
     * @return the estimated IO bytes
     */
	public double getIO()
	{
		// TODO: Fix the IO.
		// Estimated number of rows times the tuple size.
		return queryNode.getRows() * queryNode.tupleSize();
	}
	/**
	 * Returns the ResultSet generated from the global query.
	 */
	public ResultSet getResultSet()
	{
		return rs;
	}
}
