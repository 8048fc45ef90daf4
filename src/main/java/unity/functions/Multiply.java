/*
 * Builds a multiplication node whose result type is fixed at construction by Plus.numericType,
 * which rejects string operands, and evaluates it per tuple through Plus.compute, giving null when
 * either operand is null.
 */
package unity.functions;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * Multiplies two numbers, with the type rules of Plus.
 */
public class Multiply
        extends Expression
{
	private static final long serialVersionUID = 1L;

	public Multiply( Expression expr1, Expression expr2 ) throws SQLException
	{
		children = new ArrayList<>(2);
		children.add( expr1 );
		children.add( expr2 );
		returnType = Plus.numericType( expr1, expr2, "*" );
	}

	public Object evaluate( Tuple tuple ) throws SQLException
	{
		Object obj1 = children.get(0).evaluate( tuple );
		if( obj1 == null )
			return null;
		Object obj2 = children.get(1).evaluate( tuple );
		if( obj2 == null )
			return null;
		// Arithmetic uses returnType, not the operands' runtime classes; with INTEGER, 3 * 4 goes
		// through intValue and gives 12.
		return Plus.compute( obj1, obj2, '*', returnType );
	}

	public String toString( Relation rel )
	{
		return children.get(0).toString(rel) + " * " + children.get(1).toString(rel);
	}
}
