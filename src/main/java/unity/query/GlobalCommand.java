package unity.query;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.generic.jdbc.Parameter;
import unity.jdbc.UnityDriver;
import unity.parser.SimpleNode;

/**
 * GlobalCommand represents a global command against a unity database.
 * GlobalQuery and GlobalUpdate inherit from this class.
 */
public class GlobalCommand implements Serializable {

	private static final long serialVersionUID = 3087997720388186192L;

	protected ArrayList<Parameter> parameters = new ArrayList<Parameter>(1);
	
	/*
	 * Checks the parameters for any that ended up with a 0 type attribute
	 * and defaults them.
	 */
	public void validateParameters() {
		Parameter p;
		if (parameters != null) {
			for (int i=0;i<parameters.size();i++) {
				p = parameters.get(i);
				// A type of 0 means no type was ever set. Such a parameter is reset to VARCHAR and
				// its value is also replaced by 0, so any value set earlier is lost.
				if (p.getType() == 0) {
					try {
						//anything with no type can be defaulted to string
						UnityDriver.debug("Defaulting parameter index: " + (i+1) + " Value: " + p.getValue() + " Type: " + p.getType());
						setParameter(i+1, 0, Types.VARCHAR);
					} catch (SQLException e) {
						// A failure is only printed; validation continues with the remaining
						// parameters.
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Called in parsing stuff to add a parameter. 
	 */
	public void addParameter(SimpleNode parameterNode) {
		Parameter p;
		GQFieldRef fref;
		// Parameter indexes are 1-based, matching JDBC, and follow the order parameters are added
		// during parsing.
		int index = parameters.size() + 1;
		
		// The "?n" field ref links the parse node and the Parameter in both directions, which is
		// how setParameter finds the node to fill.
		fref = new GQFieldRef(null,"?" + index,null);
		parameterNode.setReference(fref);
		
		p = new Parameter(index);
		
		p.setFieldRef(fref);
		fref.setReference(p);
		
		parameters.add(p);
	}
	
	public Parameter getParameter(int index) throws SQLException {
		// The index is 1-based; 0, negative or past-the-end values throw SQLException.
		if (index > 0 && index <= parameters.size()) {
			Parameter p = parameters.get(index - 1);
			if (p != null) {
				return p;
			}
			throw new SQLException("ERROR: Unable to retrieve a parameter with index: " + index);			
		}
		throw new SQLException("Invalid parameter index specified: " + index);
	}
	
	public void setParameter(int index, Object value, int sqlType) throws SQLException {
		UnityDriver.debug("Setting parameter index: " + index + " Value: " + value + " Type: " + sqlType);
		getParameter(index).setValue(value,sqlType);
	}
	
	public void setParameterNull(int index,int sqlType) throws SQLException {
		getParameter(index).setNullValue(sqlType);
	}
		
	public void clearParameters() {
		for (Parameter p : parameters) {
			// Clearing resets every value to the literal "?" as VARCHAR, not to null.
			p.setValue("?",Types.VARCHAR);
		}
	}
	
	public String getDatabaseInfo() {
		return "UNITY";
	}
}
