package unity.functions;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.jdbc.UnityDriver;

/**
 * Computes the remainder of two integers. Defined as a function with children
 * (as opposed to a pure Tree with two children) for easy future extensibility.
 *
 *
 */
public class Modulus
        extends Expression
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Only INTEGER on both sides is accepted. DECIMAL, DOUBLE and the other numeric types raise
	 * SQLException when the expression is built.
	 */
	public Modulus( Expression expr1, Expression expr2 ) throws SQLException
	{
		children = new ArrayList<>(2);
		children.add( expr1 );
		children.add( expr2 );

        int expr1Type = expr1.getReturnType();
        int expr2Type = expr2.getReturnType();

        /* both operands must be integers */
        if ((expr1Type == Types.INTEGER) && (expr2Type == Types.INTEGER))
            returnType = Types.INTEGER;
        else
            throw new SQLException(UnityDriver.i18n.getString("Modulus.Error") +
                expr1.toString() + " % " + expr2.toString());
	}
	
	public Object evaluate( Tuple tuple )
        throws SQLException
	{
		Expression expr1 = children.get(0);
		Expression expr2 = children.get(1);
		
		Object obj1 = expr1.evaluate( tuple );
		if( obj1 == null )
			return null;
		
		Object obj2 = expr2.evaluate( tuple );
		if( obj2 == null )
			return null;
		
		Integer result = null;
		
		if( returnType == Types.INTEGER )
		{
			int int1 = ((Number)obj1).intValue();
			int int2 = ((Number)obj2).intValue();
			// Java's % takes the dividend's sign: -7 % 3 is -1 and 7 % -3 is 1. A zero divisor
			// is an SQL error, as in Divide.
			if( int2 == 0 )
				throw new SQLException("Division by zero");
			result = new Integer( (int1 % int2) );
		}
		
		return result;
	}
	
	public String toString( Relation rel )
	{		
		return children.get(0).toString(rel) + " % " + children.get(1).toString(rel);
	}
}
