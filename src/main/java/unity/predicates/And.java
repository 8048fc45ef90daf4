/*
 * Combines two selection predicates so that a tuple passes only when both do, and prints them as
 * the two parts joined by AND.
 */
package unity.predicates;

import java.sql.SQLException;

import unity.engine.Relation;
import unity.engine.Tuple;

public class And extends SelectionPredicate
{
	private static final long serialVersionUID = 1L;
	private SelectionPredicate op1;
	private SelectionPredicate op2;
	
	public And(SelectionPredicate op1, SelectionPredicate op2)
	{
		this.op1 = op1;
		this.op2 = op2;
	}
	
	public boolean evaluate(Tuple tuple1) throws SQLException
	{
		// op2 is evaluated only when op1 has already passed.
		if (op1.evaluate(tuple1))
			if (op2.evaluate(tuple1))
				return true;
		
		return false;
	}

        public String toString(Relation relation)
        {
                return op1.toString(relation) + " AND " + op2.toString(relation);
        }
}
