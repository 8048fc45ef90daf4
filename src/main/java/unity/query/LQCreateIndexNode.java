/*
 * Logical-plan node that holds the parts of a CREATE INDEX statement: the target table, the index
 * name, an optional index method, a unique flag and a list of indexed expressions, each paired
 * with an ordering. generateSQL rebuilds the statement text from these fields, and toString
 * returns the same text. No operator is built for it and its cost is set to zero.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.operators.Operator;

public class LQCreateIndexNode extends LQNode implements Cloneable {

	private static final long serialVersionUID = 1L;
	private ArrayList<LQExprNode> expressions;
	private ArrayList<String> orderings;
	private String tableName;
	private String indexName;
	private String indexType;
	private boolean unique;
	
	
	/**
	 * @see unity.query.LQNode#LQNode()
	 */
	public LQCreateIndexNode(){
		type = 51;
	}
	
	
	/**
	 * @return Returns the expressions.
	 */
	public ArrayList<LQExprNode> getExpressions() {
		return expressions;
	}
	
	
	/**
	 * @return Returns the orderings.
	 */
	public ArrayList<String> getOrderings() {
		return orderings;
	}


	/**
	 * Both lists are created on the first call and always appended together, so position i in
	 * orderings belongs to position i in expressions. A null ordering adds no ordering word for
	 * that field.
	 */
	public void addField(LQExprNode field, String ordering) {
		if(expressions == null) {
			expressions = new ArrayList<LQExprNode>();
			orderings = new ArrayList<String>();
		}
		
		expressions.add(field);
		orderings.add(ordering);
	}


	public String toString() {
		return generateSQL();
	}


	public String generateSQL() {
		StringBuffer str = new StringBuffer(100);
		str.append("CREATE ");
		
		if(unique)
			str.append("UNIQUE ");
		str.append("INDEX ");
		str.append(indexName);
		str.append(" ON ");
		str.append(tableName);
		
		if(expressions != null) {
			str.append(" (");
			int i = 0;
			// The loop stops one short of the end so the last field can be appended after it with
			// no trailing comma. For example, field a with ASC and field b with a null ordering
			// give " (a ASC, b )". The lists are only created by addField, so when non-null they
			// hold at least one field.
			for(; i < expressions.size()-1; i++){
				str.append(expressions.get(i));
				str.append(" ");
				String ord = orderings.get(i);
				if(ord != null) {
					str.append(ord);
				}
				str.append(", ");
			}
			
			str.append(expressions.get(i));
			str.append(" ");
			String ord = orderings.get(i);
			if(ord != null) {
				str.append(ord);
			}
			str.append(')');
		}
		
		if(indexType != null) {
			str.append(" USING ");
			str.append(indexType);
		}
		
		return str.toString();
	}


	/**
	 * @see unity.query.LQNode#buildOperator(unity.operators.Operator[],unity.query.GlobalQuery,unity.query.SubQuery)
	 */
	public Operator buildOperator(Operator[] children, GlobalQuery glq, SubQuery sq)
			throws SQLException {
		return null;
	}


	public String getTableName() {
		return tableName;
	}


	public void setTableName(String tableName) {
		this.tableName = tableName;
	}


	public String getIndexType() {
		return indexType;
	}


	public void setIndexType(String indexType) {
		this.indexType = indexType;
	}


	public String getIndexName() {
		return indexName;
	}


	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}


	public void computeCost() {
		setCost(0.0);
	}


	public boolean isUnique() {
		return unique;
	}


	public void setUnique(boolean unique) {
		this.unique = unique;
	}
}
