/*
 * Presents a left and a right tuple as one joined row without copying fields. Indexes below the
 * left tuple's field count read from the left tuple, and the rest are shifted down and read from
 * the right. setLeftTuple must run before any read, because it records that count.
 */
package unity.engine;

import java.sql.SQLException;

import unity.util.Convert;

public class JoinTuple extends Tuple {

    protected Tuple leftTuple;
    protected Tuple rightTuple;
    protected int numLeft;
    
    /** Set the left tuple to use for join */
    public void setLeftTuple(Tuple lt) {
        leftTuple = lt;
        numLeft = leftTuple.getNumFields();
    }
    
    /** Set the right tuple to use for join */
    public void setRightTuple(Tuple rt) {
        rightTuple = rt;
    }
    
    public int getInt(int index) throws SQLException {
        try {
            Object o = getObject(index);
            // wasNull is set so that a later wasNull check can report a SQL NULL. Any conversion
            // failure is rethrown as SQLException.
            wasNull = (o == null);
            return Convert.convertObjectToInt(o);
        }
        catch (Exception e) {
            throw new SQLException(e);
        }
    }

    public String getString(int index) throws SQLException {
        Object o = getObject(index);
        return (o == null) ? null : o.toString();
    }

    public Object getObject(int index) throws SQLException {
        // Example: with a 3-field left tuple, index 2 reads left field 2 and index 4 reads right
        // field 1.
        if (index < numLeft)
            return leftTuple.getObject(index);
        else
            return rightTuple.getObject(index - numLeft);
    }
}
