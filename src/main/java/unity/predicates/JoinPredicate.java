package unity.predicates;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;

import unity.engine.JoinTuple;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.functions.F_Cast;
import unity.jdbc.UnityDriver;
import unity.query.LQCondNode;

/**
 * Base join predicate. With no filter every pair of tuples matches, so the join is a cross
 * product; the hash key methods put all tuples in bucket 0.
 */
public class JoinPredicate {
	protected SelectionPredicate filterPredicate;
	protected boolean inverse = false;
	/**
	 * One JoinTuple is reused by every evaluateFilter call, so each call overwrites the sides set
	 * by the previous one.
	 */
	protected JoinTuple filterTuple = new JoinTuple();
	protected LQCondNode queryNode;

	public JoinPredicate() {
	}
	public JoinPredicate( SelectionPredicate filterPredicate ) {
		this();
		this.filterPredicate = filterPredicate;
	}
	/**
	 * @QUERY Override to support this operation
	 */
	public JoinPredicate inversePredicate() {
		return null;
	}
	/**
	 * Returns true when there is no filter, so every left/right pair is treated as a match.
	 */
	public boolean isEqual( Tuple left, Tuple right ) throws SQLException {
		if ( filterPredicate == null )
			return true;
		return evaluateFilter(left,right);
	}
	public boolean isLessThan( Tuple left, Tuple right ) throws SQLException {
		return false;
		
	}
	public boolean evaluateFilter( Tuple left, Tuple right ) throws SQLException {
		// When inverse is set the inputs are swapped, so the filter sees the right tuple as its
		// left side.
		if ( inverse ) {
			filterTuple.setLeftTuple(right);
			filterTuple.setRightTuple(left);
		} else {
			filterTuple.setLeftTuple(left);
			filterTuple.setRightTuple(right);			
		}
		return filterPredicate.evaluate(filterTuple); 
	}
	public boolean hasFilterPredicate() {
		return filterPredicate != null;
	}
	public boolean isEquiJoin() {
		return false;
	}
	public void setFilterPredicate(SelectionPredicate predicate) {
		filterPredicate = predicate;
	}
	/**
	 * @param tuple  Tuple that should contain the values in hash position before input
	 * @return the hash location (index in bucket array; default is zero)
	 * Hash table based delivery is set by calling this function in the status of the input
	 * @throws SQLException
	 */
	public int getHashKeyInput1( Tuple tuple ) throws SQLException {
		// Marks the tuple with status 1 and returns bucket 0, so every input tuple lands in the
		// same bucket.
		tuple.setStatus( (byte) 1 );
		return 0;
	}
	/**
	 * @param tuple  Tuple that should contain the values in hash position before input
	 * @return the hash location (index in bucket array; default is zero)
	 * Hash table based delivery is set by calling this function in the status of the input
	 * @throws SQLException
	 */
	public int getHashKeyInput2( Tuple tuple ) throws SQLException {
		// Same as input 1: status 1 and bucket 0 for every tuple.
		tuple.setStatus( (byte) 1 );
		return 0;
	}
	public String toString()  {
		if ( filterPredicate == null )
			return "CROSS PRODUCT";
		return filterPredicate.toString();
	}	
	public String toString(Relation left, Relation right)  {
		if ( filterPredicate == null )
			return "CROSS PRODUCT";
		Relation temp = new Relation(left);
		temp.mergeRelation(right);
		return filterPredicate.toString(temp);
	}
	/**
	 * Neither argument may be null, because getClass is called on both. Values of the same class
	 * use equals, with strings going through Equal.compareStrings and BigDecimals compared by
	 * value. If one side is a String, both are compared by toString, so 5 and "5" are equal. Dates
	 * go through convertTypes, and unmatched type pairs throw.
	 */
	public static boolean compare( Object left, Object right ) throws SQLException {
		if ( left.getClass() == right.getClass() )  {
			if ( left instanceof String ) {
				if ( !Equal.compareStrings( (String) left, (String) right ) ) 
					return false;
			} else if ( left instanceof BigDecimal ) {
				if ( ( (BigDecimal) left ).compareTo( (BigDecimal) right ) != 0 )
					return false;
			} else if ( !left.equals( right ) )
				return false;						
		} else if ( ( left instanceof String ) || ( right instanceof String ) )  {
			if ( !left.toString().equals( right.toString() ) ) 
				return false;
		} else if ( (left instanceof Number) && (right instanceof Number) ) {
			// As in Equal, a Double, Float or BigDecimal side compares the double values (Double 5.7
			// and Long 5 differ, BigDecimal 31.5 and Double 31.5 are equal); others the long values.
			Number l = (Number) left, r = (Number) right;
			boolean real = l instanceof Double || l instanceof Float || l instanceof BigDecimal
					|| r instanceof Double || r instanceof Float || r instanceof BigDecimal;
			if ( real ? l.doubleValue() != r.doubleValue() : l.longValue() != r.longValue() )
				return false;
		} else if ((left instanceof Date) || (right instanceof Date)) {
			Object[] obj = Predicate.convertTypes(left, right);
			return ((Comparable<Object>) obj[0]).equals(obj[1]);
		} else {
			throw new SQLException( UnityDriver.i18n.getString("JoinPredicate.ErrorImplicitCast") + left.getClass() + " , " + right.getClass() );
		}
		return true;
	}
	/**
	 * @param predicate
	 * @param side  The input side (should be 1 or 2)
	 * @return  Null if this has no knowledge of the attribute tested in the join (expressions can return this)
	 */
	public static int[] getAttributeLocs( JoinPredicate predicate, int side ) {
		if ( predicate instanceof AttrJoinPredicate ) {
			AttrJoinPredicate p = (AttrJoinPredicate) predicate;
			if ( side == 1 )
				return p.getAttr1Locs();
			return p.getAttr2Locs();
		} else if ( predicate instanceof IntJoinPredicate )  {
			IntJoinPredicate p = (IntJoinPredicate) predicate;
			if ( side == 1 )
				return new int[] { p.getAttr1Loc() };
			return new int[] { p.getAttr2Loc() };
		} else if ( predicate instanceof ExprJoinPredicate ) { 
			ExprJoinPredicate p = (ExprJoinPredicate) predicate;
			Expression expr = null;
			// An exception while fetching the expression leaves expr null, which ends in a null
			// result.
			try {
				expr = p.getExpression(side,0);
			} catch (SQLException e)  {				
			}
			if (expr instanceof F_Cast )
				expr = ((F_Cast) expr).getExpression();
			if ( expr instanceof ExtractAttribute )
				return new int[] { ((ExtractAttribute) expr).getAttributeLoc() };
		}
		return null;
	}
	public LQCondNode getQueryNode() {
		return queryNode;
	}
	public void setQueryNode(LQCondNode queryNode) {
		this.queryNode = queryNode;
	}
}
