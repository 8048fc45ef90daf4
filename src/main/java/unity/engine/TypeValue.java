package unity.engine;

/**
 * Holds a value together with its type (a java.sql.Types code). Used as an output parameter by
 * Attribute.getTypeByString and as the result of StringFunc.convertStringToDate.
 */
public class TypeValue
{
    /** java.sql.Types code of the value */
    public int type;

    /** The value, or null if none was found */
    public Object value;

    /**
     * Leaves type at 0 and value null until the caller fills them.
     */
    public TypeValue ()
    {
    }
}
