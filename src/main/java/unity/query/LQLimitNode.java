/*
 * A logical query-tree node for LIMIT/OFFSET that holds start and count expressions and builds a
 * Limit operator over its single child. It renders itself as SQL, either directly or through the
 * database mapping for its signature. generateSQL_Limit records which mapped form was produced in
 * limitType, which is read afterwards through getLimitType. getDatabaseRefs may rewrite the tree
 * when the mapping carries #TOPO#.
 */
package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

import unity.engine.Relation;
import unity.mapping.DatabaseFunction;
import unity.mapping.DatabaseMapping;
import unity.operators.Limit;
import unity.operators.Operator;

/**
 * Class represents a limit in the logical query tree.
 */
public class LQLimitNode extends LQNode
{
	private static final long serialVersionUID = 1;
	private LQExprNode start;
	private LQExprNode count;

	private int limitType;
	
	public static final int TYPE_LIMIT = 1;
	public static final int TYPE_TOP = 2;
	public static final int TYPE_OVER = 3;
	public static final int TYPE_ROWNUM = 4;
	
	/**
	* Constructor for start and count argument
	*/
	public LQLimitNode(LQExprNode start, LQExprNode count)
	{
	    type = 18;
	    this.start = start;
	    this.count = count;
	}

	/**
	 * @return   SQL representation of this node
	 */
	public String generateSQL()
	{
		// With only a count this yields "LIMIT 10"; with only a start, " OFFSET 5" with a leading
		// space.
		StringBuffer sqllimit = new StringBuffer(100);
		if(count != null)
			sqllimit.append("LIMIT " + count);
		if(start != null) 
			sqllimit.append(" OFFSET " + start);
		
		return sqllimit.toString();
	}

	
	public String generateSQL_Limit() {
		ArrayList<String> values = new ArrayList<String>(2);
		// Values go in the order count, then start; a null expression becomes the text "null"
		// through concatenation.
		values.add(count+"");
		values.add(start+"");
		String signature=getSignature();
		
		// Reset before each conversion so that a marker seen by an earlier call does not carry
		// over.
		this.limitType=TYPE_LIMIT;
		String ret=DatabaseMapping.convert(signature, this, values, null);
		

		// Each marker is cut off by its own length: 5 characters for #TOP#, 6 for #TOPO# and
		// #OVER#, and 8 for #ROWNUM#.
		if (ret != null && ret.contains("#")){
			if (ret.contains("#TOP#")){
				this.limitType=TYPE_TOP;
				return ret.substring(5);
			}else if (ret.contains("#TOPO#")){
				this.limitType=TYPE_TOP;
				return ret.substring(6);
			}else if (ret.contains("#OVER#")){
				this.limitType=TYPE_OVER;
				return ret.substring(6);
			}else if (ret.contains("#ROWNUM#")){
				this.limitType=TYPE_ROWNUM;
				return ret.substring(8);
			} 
			
			
		}
		
		// A missing mapping, or one that yields "null", falls back to the plain LIMIT/OFFSET
		// syntax.
		if (ret == null || ret.equals("null"))
			return generateSQL();
		else return ret;
	}
	
	public String getSignature(){
		if (start!=null){
			return "#LIMIT_OFFSET#";
		}else{
			return "#LIMIT#";
		}
	}
	
	public boolean hasOffset(){
		return start!=null;
	}



	/**
	 * @return  String representation of this node
	 */
	public String toString()
	{
		return generateSQL() + super.toString();
	}

	public Operator buildOperator(Operator [] children, GlobalQuery gq, SubQuery sq)
		throws SQLException
	{
		outputRelation = new Relation(children[0].getOutputRelation());
		int startNum = getIntValue(start);
		int countNum = getIntValue(count);

        return new Limit(children[0], startNum, countNum);
	}

	/**
	 * An absent expression counts as 0; text that is not an integer throws NumberFormatException.
	 */
	private int getIntValue(LQExprNode node)
    {
        if(node == null) return 0;
        return Integer.parseInt(node.toString());
    }

    public int getStart()
    {
        return getIntValue(start);
    }

    public int getCount()
    {
        return getIntValue(count);
    }

	protected HashSet<GQDatabaseRef> getDatabaseRefs(GQDatabaseRef hDB, boolean inChildren)
	{
		HashSet<GQDatabaseRef> DBs = new HashSet<GQDatabaseRef>(2);
		DatabaseFunction limit = DatabaseMapping.getMapping(this.getSignature(),this.getDatabase(),null);
		
		
		if (limit==null){
			DBs.add(GQDatabaseRef.PELVELIN_DBREF);
		}else if(limit.getExprText().contains("#TOPO#")){
			//push a child limit of count+start to the database, apply this limit locally
			LQLimitNode childLimit = new LQLimitNode(null,LQExprNode.buildIntExprNode((int) Math.min((long) getCount() + getStart(), Integer.MAX_VALUE)));
			childLimit.addChild(getChild(0));
			childLimit.setDatabase(this.getDatabase());
			// The new child limit replaces the original child beneath this node.
			this.removeChild(0);
			this.addChild(childLimit);
			this.setDatabase(GQDatabaseRef.PELVELIN_DBREF);
			DBs.add(childLimit.getDatabase());
			DBs.add(GQDatabaseRef.PELVELIN_DBREF);
		}
		
		return DBs;
	}
	
	public int getLimitType(){
		return limitType;
		
	}

	public void computeCost() {
		// uses the row count of the child as cost
		cost = getChild(0).getRows()*1.0;
		// rows is 0 when no count is set.
		rows = getCount();
		
	}

}
