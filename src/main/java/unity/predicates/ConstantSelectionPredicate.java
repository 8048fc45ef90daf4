/*
 * Tests one attribute of a tuple, read by index, against a fixed value using a given comparison
 * predicate, and prints that test as the attribute name, the operator and the constant.
 */
package unity.predicates;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;

public class ConstantSelectionPredicate extends SelectionPredicate
{
	private static final long serialVersionUID = 1L;
	private int attr1Index;
	private Object constValue;
	private Predicate predicate;
	
	public ConstantSelectionPredicate(int attr1Index, Object constValue, Predicate predicate)
	{
		this.attr1Index = attr1Index;
		this.constValue = constValue;
		this.predicate = predicate;
	}
	
	public boolean evaluate(Tuple tuple1) throws SQLException
	{
		Object value = tuple1.getObject(attr1Index);
		
		// The tuple's value is the left operand and the constant is the right, matching the
		// printed order.
		return predicate.evaluate(value, constValue);
	}

        public String toString(Relation relation)
        {
                return relation.getAttribute(attr1Index).getName() + ' ' + predicate.toString() + ' ' + constValue.toString();
        }
}
