/*
 * Logical-plan node for a DROP TABLE statement: it holds only the table name, renders it as SQL
 * text, builds no operator and reports zero cost.
 */
package unity.query;

/**
 * Used to drop tables from databases.
 *
 */
public class LQDropNode extends LQNode implements Cloneable
{
    private static final long serialVersionUID = 1L;

    private String name;

    public LQDropNode()
    {
        type = 60;
    }

    public String toString()
    {
        StringBuffer ret = new StringBuffer(100);
        ret.append(generateSQL());

        return ret.toString();
    }

    public String generateSQL()
    {
        StringBuffer ret = new StringBuffer(100);
        
        ret.append("DROP TABLE ");
        // The name is appended unquoted; an unset name prints as "DROP TABLE null".
        ret.append(name);
        
        return ret.toString();
    }


    public unity.operators.Operator buildOperator(unity.operators.Operator[] children, GlobalQuery query, SubQuery sub) throws java.sql.SQLException
    {
        // No operator tree is built; callers receive null.
        return null;
    }
    
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void computeCost()
    {
        setCost(0);
    }
}
