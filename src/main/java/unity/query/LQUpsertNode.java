/*
 * Renders an upsert as SQL text from the table, field list and value list inherited from the
 * insert node; toString appends the subquery SQL on a following line.
 */
package unity.query;

/**
 * Represents an UPSERT statement: inserts a tuple, or updates it if it
 * already exists in the table.
 */
public class LQUpsertNode extends LQInsertNode implements Cloneable {

	private static final long serialVersionUID = 1L;

	public LQUpsertNode() {
		type = 25;
	}
	
	public String toString() {
		StringBuffer str = new StringBuffer(100);
		str.append(this.generateSQL());
		str.append('\n');
		str.append(this.generateSubQuerySQL());
		return str.toString();
	}
	
	public String generateSQL() {
		StringBuffer str = new StringBuffer(100);
		
		// With no source table the name stays empty, so the statement reads "UPSERT INTO " with no
		// table.
		String tblName = "";
		if (sourceTable != null) {
			tblName = sourceTable.getLocalName();
		}
	
		str.append("UPSERT INTO ");
		str.append(tblName);
		
		if(this.insertFields != null && insertFields.size() > 0) {
			str.append(" (");
			// Every column but the last is followed by ", " and the last closes the list, so
			// fields a and b give " (a, b)"; a null or empty list leaves out the parentheses
			// entirely.
			for(int i=0; i<(insertFields.size()-1); i++) {
				str.append(insertFields.get(i).getField().getSQLColumnName());
				str.append(", ");
			}
			str.append(insertFields.get(insertFields.size()-1).getField().getSQLColumnName());	
			str.append(')');
		}
		// Each value is rendered by its own expression's generateSQL and joined the same way as
		// the columns.
		if(this.insertValues != null && insertValues.size() > 0) {
			str.append(" VALUES (");
			for(int i=0; i<(insertValues.size()-1); i++) {
				str.append(((LQExprNode)insertValues.get(i)).generateSQL());
				str.append(", ");
			}
				
			str.append(((LQExprNode)insertValues.get(insertValues.size()-1)).generateSQL());	
			str.append(')');
		}
		return str.toString();
	}
}
