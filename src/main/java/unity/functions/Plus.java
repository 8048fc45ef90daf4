package unity.functions;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Adds two numbers. The type rules are those of Minus: double if any one is double, decimal if
 * any one is decimal, bigint if any one is bigint, integer otherwise.
 */
public class Plus
        extends Expression
{
	private static final long serialVersionUID = 1L;

	public Plus( Expression expr1, Expression expr2 ) throws SQLException
	{
		children = new ArrayList<>(2);
		children.add( expr1 );
		children.add( expr2 );
		// a date plus an interval (either order) is a date of the date's type
		if( expr2.getReturnType() == Attribute.TYPE_INTERVAL || expr1.getReturnType() == Attribute.TYPE_INTERVAL )
			returnType = expr2.getReturnType() == Attribute.TYPE_INTERVAL ? expr1.getReturnType() : expr2.getReturnType();
		else
			returnType = numericType( expr1, expr2, "+" );
	}

	/**
	 * Returns the result type of an arithmetic operation on the two expressions; strings are
	 * rejected.
	 */
	static int numericType( Expression expr1, Expression expr2, String op ) throws SQLException
	{
		int t1 = expr1.getReturnType();
		int t2 = expr2.getReturnType();
		if( Attribute.isStringType( t1 ) || Attribute.isStringType( t2 ) )
			throw new SQLException( "Operator " + op + " needs numbers: " + expr1.toString() + ", " + expr2.toString() );
		return Attribute.widerNumber( t1, t2 );
	}

	/**
	 * Applies op ('+' or '*') to two non-null numbers in the given result type.
	 */
	static Number compute( Object obj1, Object obj2, char op, int type )
	{
		Number n1 = (Number)obj1;
		Number n2 = (Number)obj2;
		if( type == Types.DOUBLE )
			return op == '+' ? n1.doubleValue() + n2.doubleValue() : n1.doubleValue() * n2.doubleValue();
		if( type == Types.DECIMAL )
		{
			// Building from the text keeps the written digits: a double 0.1 gives exactly 0.1, not
			// the binary value of 0.1.
			BigDecimal d1 = new BigDecimal( obj1.toString() );
			BigDecimal d2 = new BigDecimal( obj2.toString() );
			return op == '+' ? d1.add( d2 ) : d1.multiply( d2 );
		}
		if( type == Types.BIGINT )
			return op == '+' ? n1.longValue() + n2.longValue() : n1.longValue() * n2.longValue();
		return op == '+' ? n1.intValue() + n2.intValue() : n1.intValue() * n2.intValue();
	}

	public Object evaluate( Tuple tuple ) throws SQLException
	{
		Object obj1 = children.get(0).evaluate( tuple );
		if( obj1 == null )
			return null;
		Object obj2 = children.get(1).evaluate( tuple );
		if( obj2 == null )
			return null;
		// Intervals are checked before compute, which casts both values to Number; the other
		// operand must then be a Date.
		if( obj2 instanceof Interval )
			return ((Interval)obj2).add( (java.util.Date)obj1, true );
		if( obj1 instanceof Interval )
			return ((Interval)obj1).add( (java.util.Date)obj2, true );
		return compute( obj1, obj2, '+', returnType );
	}

	public String toString( Relation rel )
	{
		return children.get(0).toString(rel) + " + " + children.get(1).toString(rel);
	}
}
