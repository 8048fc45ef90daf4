/*
 * Logical-plan node for a DROP INDEX statement that keeps the index name and an optional table
 * name and turns them into SQL text. It builds no operator and its cost is always zero.
 */
package unity.query;

import java.sql.SQLException;

import unity.operators.Operator;

public class LQDropIndexNode extends LQNode implements Cloneable {

	private static final long serialVersionUID = 1L;
	private String indexName;
	private String tableName;
	
	
	/**
	 * @see unity.query.LQNode#LQNode()
	 */
	public LQDropIndexNode(){
		type = 61;
	}
	


	public String toString() {
		StringBuffer str = new StringBuffer(100);
		
		str.append(generateSQL());
		return str.toString();
	}


	public String generateSQL() {
		StringBuffer str = new StringBuffer(100);
		str.append("DROP INDEX ");
		str.append(indexName);
		
		// The ON clause is added only when a table name was set. For example, index ix on table t
		// gives "DROP INDEX ix ON t"; without a table it gives "DROP INDEX ix".
		if(tableName != null){
			str.append(" ON ");
			str.append(tableName);
		}
		
		return str.toString();
	}


	/**@see unity.query.LQNode#buildOperator(unity.operators.Operator[],unity.query.GlobalQuery,unity.query.SubQuery)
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



	public String getIndexName() {
		return indexName;
	}



	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}



	public void computeCost() {
		setCost(0.0);
	}
}
