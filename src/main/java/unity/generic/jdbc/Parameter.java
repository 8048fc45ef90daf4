package unity.generic.jdbc;

import unity.engine.Attribute;
import unity.query.GQFieldRef;
import unity.query.LQNode;

/**
 * This class holds the values of parameters used in the target language
 */

public class Parameter
{

	/**
	 * Index of the parameter for the PreparedStatement
	 */
	private int index;
	
	/**
	 * Object that holds the value of the parameter.
	 * This will be initially set to ?
	 */
	private Object value = "?";

	/**
	 * Field reference whose query tree node receives this parameter.
	 */
	private GQFieldRef fieldRef;
	
	/**
	 * Value for the SQLtype (i.e. VARCHAR, BIGINT)
	 */
	private int SQLtype;
	
	/**
	 * Constructor for the parameter using the index value for the 
	 * parameter in the prepared statement
	 * @param index as int value
	 */
	public Parameter(int index){
		this.index = index;
	}	

	/**
	 * Returns the current value of the parameter
	 * @return Object that holds the value
	 */
	public Object getValue(){
		return value;
	}
	
	/**
	 * Assign the object value and type to this parameter, also update the query tree
	 * @param val - Object holding the value
	 * @param sqlType - int value describing the SQL Type
	 */
	public void setValue(Object val, int sqlType){
		this.value = val;
		this.SQLtype = sqlType;
		
		// The tree is updated after both fields are set. The node receives this Parameter itself,
		// so it sees the new value and type.
		updateQueryTree();
	}
	
	/**
	 * Replace the value of the object extracted from the query tree
	 * with the value of the parameters
	 */
	public void updateQueryTree(){
		// Does nothing when no field reference is set or the reference is not an LQNode.
		if(fieldRef != null){
			Object reference = fieldRef.getReference();
			if(reference != null){
				if(reference instanceof LQNode){
					((LQNode)reference).setContent(this);
				}
			}
		}
	}
	
	/**
	 * Sets the value of the parameter to null
	 * @param sqlType - int value to denote the SQL Type.
	 */
	public void setNullValue(int sqlType){
		// A null value is rendered by toSQLString as the unquoted word null, whatever the type.
		setValue(null,sqlType);
	}

	/**
	 * Returns the index of the parameter
	 * @return parameter index
	 */
	public int getIndex(){
		return index;
	}
	
	/**
	 * Returns the SQL type of the parameter
	 * @return SQL type
	 */
	public int getType(){
		return SQLtype;
	}
	
	/**
	 * Sets the SQL type of the parameter
	 * @param sqlType SQL type
	 */
	public void setType(int sqlType){
		this.SQLtype = sqlType;
	}
	
	/**
	 * Get the field reference
	 * @return GQFieldRef object
	 */
	public GQFieldRef getFieldRef(){
		return fieldRef;
	}
	
	/**
	 * Set the field reference 
	 */
	public void setFieldRef(GQFieldRef fieldRef){
		this.fieldRef = fieldRef;
	}
	
	@Override
	public String toString(){
		// Example: index 2 holding 5 prints "?2 Value: 5". Before setValue, the value shown is
		// "?".
		return "?" + index + " Value: " + value;
	}
	
	/**
	 * Returns the String value of the Object.
	 * @return String value of the value
	 */
	public String toSQLString()
	{
		// Null is checked first, so a null string or date parameter becomes null rather than
		// 'null'.
		if (value == null)
		{
			return "null";
		}
		else if (Attribute.isStringType(SQLtype) || Attribute.isDateType(SQLtype))
		{
			// embedded single quotes are doubled so the literal cannot be terminated early
			return "\'"+ value.toString().replace("'", "''") +"\'";
		}
		else
		{
			// Non-string, non-date types such as numbers are emitted unquoted, using their
			// toString().
			return value.toString();
		}
	}

	
    /**
     * Returns the value held by the given object if it is a Parameter.
     *
     * @param value - Object for the search condition value tree
     * @return Object holding the value, otherwise null if not class type Parameter
     */
    public static Object retrieveParameterValue(Object value)
    {
    	// Returns null for null input, for a non-Parameter, and for a Parameter holding null.
    	// Callers cannot tell these cases apart.
    	if (value == null)
    	{
    		// if value is null, then this has no value
    		return null;
    	}
    	else if (value instanceof Parameter)
    	{
    		return ((Parameter)value).getValue();
    	}
        return null;
    }

}
