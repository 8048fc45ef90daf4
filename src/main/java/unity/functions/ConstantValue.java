/*
 * Holds a literal value, passed through computeType at construction, which evaluate returns for
 * any tuple. changeType converts the stored value in place through F_Cast, and toString prints it
 * as SQL literal text.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import unity.engine.Attribute;
import unity.engine.Tuple;

/**
 *ConstantValue represents a single value in a relation
 */

public class ConstantValue extends Expression {

	private static final long serialVersionUID = 1L;

    private Object value;

    public ConstantValue(Object val) {
        value = computeType(val);
    }

    public Object evaluate(Tuple t) {
        return value;
    }

    public void changeType(int type) throws SQLException {
        if (type == returnType)
            return;

        // A target of NULL leaves both value and type as they are, just as a target equal to the
        // current type does.
        if (type == Types.NULL)
            return;

        // returnType is updated only after the conversion, so a cast that throws leaves both
        // fields unchanged.
        value = F_Cast.changeType(value, returnType, type);
        returnType = type;
    }

    public String toString() {
        if (value == null)
            return "NULL";
        // Strings are quoted whatever returnType says, and numbers print bare. Dates use the
        // pattern of their type, with any other date type printed as a full timestamp; everything
        // else is quoted text.
        if (value instanceof String)
            return "'" + value.toString() + "'";
        else if (Attribute.isNumberType(returnType))
            return value.toString();
        else if (Attribute.isDateType(returnType)) {
            if (returnType == Types.DATE) {
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                return "'" + formatter.format(value) + "'";
            }
            else if (returnType == Types.TIME) {
                DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                return "'" + formatter.format(value) + "'";
            }
            else { 
                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                return "'" + formatter.format(value) + "'";
            }
        }

        return "'" + value.toString() + "'";
    }
}
