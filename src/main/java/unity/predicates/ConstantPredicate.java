package unity.predicates;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * This predicate class is used to store a constant predicate constructed
 * from a tuple expression.  The constant predicate is either true or false.
 */
public class ConstantPredicate extends SelectionPredicate
{
    private static final long serialVersionUID = 1L;
	
    /**
     * Value returned for every tuple, whatever the tuple holds.
     */
    private boolean constant;		// Boolean value to indicate whether the predicate is true or false

    /**
     * Creates a predicate object given a boolean expresson.
     * @param booleanExp is the boolean expression as either constant true or false.
     */
    public ConstantPredicate(boolean booleanExp)
    {
        constant = booleanExp;
    }

    /**
     * This method evalutes the constant predicate.
     * @param tuple is the input tuple.
     * @return true if the precidate is true; false otherwise.
     */
    public boolean evaluate(Tuple tuple)
        throws SQLException
    {
        // The tuple is never read, so the result does not depend on its contents.
        return constant;
    }

    /**
     * Generates the string representation of this predicate.
     * @param schema is the input schema.
     * @return the string representation of this predicate.
     */
    public String toString(Relation schema)
    {
        // Renders as "true" or "false"; the schema is not used.
        return "" + constant;
    }
}
