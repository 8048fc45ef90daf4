package unity.query;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.operators.Operator;

/**
 *  Logical Query Create View node - used in parsing CREATE command for creating a view 
 * 
 *
 */

public class LQCreateViewNode extends LQNode  implements Cloneable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * View fields will be blank if none are were explicitly authored by the user
	 */
	private ArrayList<GQFieldRef> viewFields;
	
	/**
	 * The query that defines the view
	 */
	private GlobalQuery nestedQuery;
	
	/**
	 * NOTE: the view Name may or may not be prepended with the database name that the view will eventually reside on
	 */
	private String viewName;
	
	private String query;
	
	public LQCreateViewNode()
	{
		super();
		type = 50;
		viewFields = new ArrayList<GQFieldRef>();
		nestedQuery = null;
	}
	public ArrayList<GQFieldRef> getViewFields()
	{
		return viewFields;
	}
	
	public void setNestedQuery(GlobalQuery pQuery)
	{
		nestedQuery = pQuery;
	}
	
	public void addField(GQFieldRef pRef)
	{
		viewFields.add(pRef);
	}
	
	/**
	 * A null list makes generateSQL skip the column list, but addField would then throw.
	 */
	public void setFields(ArrayList<GQFieldRef> pFields)
	{
		viewFields = pFields;
	}
	
	 /**
	  * generateSQL already contains the nested query SQL, so it appears a second time after the
	  * newline.
	  */
	 public String toString() 
	 {
	    	StringBuffer result = new StringBuffer(100) ;
	    	result.append(this.generateSQL()) ;
	    	result.append('\n') ;
	    	result.append(this.generateSubQuerySQL());
	        return result.toString() ;
	  }
	
	 public String generateSubQuerySQL()
	 {
		 // Without a nested query this yields an empty string, leaving "CREATE VIEW name AS " with
		 // nothing after it.
		 if(nestedQuery != null)
		 {
			 return Optimizer.buildSQL(nestedQuery.getLogicalQueryTree().getRoot());
		 }
		 else
		 {
			 return "";
		 }
	 }
    public String generateSQL(){
    
			StringBuffer result = new StringBuffer(100) ;
			result.append("CREATE VIEW ");
			result.append(viewName);
			// The column list appears only when fields exist; fields a and b give " (a, b)". The
			// loop writes all but the last with a separator.
			if(viewFields != null && viewFields.size() > 0)
			{
				result.append(" (");
				for(int x = 0; x < viewFields.size() - 1; x++)
				{
						result.append(viewFields.get(x).getName());
						result.append(", ");
				}
				result.append(viewFields.get(viewFields.size() - 1).getName());
				result.append(')');
			}
			result.append(" AS ");
			result.append(generateSubQuerySQL());
			return result.toString();
    }
    
	/**
	 * No operator is built for a view definition.
	 */
	public Operator buildOperator(Operator[] children, GlobalQuery query, SubQuery subq) throws SQLException
    {
    	return null;
    }

	/**
	 * @return Returns the viewName.
	 */
	public String getViewName() {
		return viewName;
	}
	/**
	 * @param pViewName The viewName to set.
	 */
	public void setViewName(String pViewName) {
		viewName = pViewName;
	}
	public String getQuery() {
		return query;
	}
	public void setQuery(String query) {
		this.query = query;
	}
	public void computeCost()
	{
		super.setCost(0.0);
	}
    
}
