package unity.functions;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.jdbc.UnityDriver;

/**
 * Subtracts two numbers. Defined as a function with children
 * (as opposed to a pure Tree with two children) for easy future extensibility.
 *
 *
 */
public class Minus
        extends Expression
{
	private static final long serialVersionUID = 1L;
	
	public Minus( Expression expr1, Expression expr2 ) throws SQLException
	{
		// Index 0 is the minuend and index 1 the subtrahend. Both evaluate and toString depend on
		// this order.
		children = new ArrayList<>(2);
		children.add( expr1 );
		children.add( expr2 );

        int expr1Type = expr1.getReturnType();
        int expr2Type = expr2.getReturnType();

        /* strings cannot be subtracted */
        boolean expr1IsDouble = Attribute.isDoubleType( expr1Type );
        boolean expr2IsDouble = Attribute.isDoubleType( expr2Type );
        boolean expr1IsString = Attribute.isStringType( expr1Type );
        boolean expr2IsString = Attribute.isStringType( expr2Type );
        // Types are checked when the tree is built, so string operands fail once at that point,
        // not on every row.
        // a date minus an interval is a date of the date's type
        if (expr2Type == Attribute.TYPE_INTERVAL) {
            this.returnType = expr1Type;
            return;
        }
        if (expr1IsString || expr2IsString)
            throw new SQLException(UnityDriver.i18n.getString("Minus.StringSubtractError") +
                    expr1.toString() + ", " + expr2.toString());

        /* Type rules: double if any one is double, decimal if any one is decimal, bigint if any one is bigint. Integer otherwise. */
        if( expr1IsDouble || expr2IsDouble )
        	this.returnType = Types.DOUBLE;
        else if( expr1Type == Types.DECIMAL || expr2Type == Types.DECIMAL || expr1Type == Types.NUMERIC || expr2Type == Types.NUMERIC )
        	this.returnType = Types.DECIMAL;
        else if( expr1Type == Types.BIGINT || expr2Type == Types.BIGINT )
        	this.returnType = Types.BIGINT;
        else
        	this.returnType = Types.INTEGER;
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
		
		if( obj2 instanceof Interval )
			return ((Interval)obj2).add( (java.util.Date)obj1, false );
		Number result = null;
		
		// INTEGER uses int arithmetic, which wraps on overflow: Integer.MIN_VALUE - 1 gives
		// Integer.MAX_VALUE. intValue also truncates long operands.
		if( returnType == Types.INTEGER )
		{
			int int1 = ((Number)obj1).intValue();
			int int2 = ((Number)obj2).intValue();
			result = new Integer( (int1 - int2) );
		}
		else if( returnType == Types.BIGINT )
			result = ((Number)obj1).longValue() - ((Number)obj2).longValue();
		else if( returnType == Types.DOUBLE )
		{
			double d1 = ((Number)obj1).doubleValue();
			double d2 = ((Number)obj2).doubleValue();
			result = new Double( d1 - d2 );
        }
        else if (returnType == Types.DECIMAL) {
            // Parsing each operand's toString keeps the exact digits of any Number subclass. Text
            // that is not a number throws NumberFormatException.
            BigDecimal bigDecObj1 =
                    new BigDecimal(obj1.toString());
            BigDecimal bigDecObj2 =
                    new BigDecimal(obj2.toString());
            result = bigDecObj1.subtract(bigDecObj2);
        }
		
		return result;
	}
	
	public String toString( Relation rel )
	{		
		Expression right = children.get(1);
		String rightText = right.toString(rel);
		if( right instanceof Minus || right instanceof Plus )
			rightText = "(" + rightText + ")";
		return children.get(0).toString(rel) + " - " + rightText;
	}
}
