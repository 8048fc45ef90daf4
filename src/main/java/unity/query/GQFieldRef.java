package unity.query;

import java.io.Serializable;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.SourceKey;
import unity.annotation.SourceTable;
import unity.util.StringFunc;

/**
 * GlobalQuery representation of a field reference: a field with an optional description further
 * describing its relationship with other parts of the query (such as source or alias name).
 */
public class GQFieldRef implements Serializable {

    /**
     * The fixed version id keeps serialized instances compatible while the class fields stay the
     * same.
     */
    private static final long serialVersionUID = 1L;
    
    /** field reference */
    private AnnotatedSourceField sourceField;
    
    /** name used to describe this field  (could be alias name) */
    private String referenceName;
    
    /** reference to the table associated to this field */
    private GQTableRef tableReference;
    
    private Object reference;
    
    /**
     * Constructor.
     */
    public GQFieldRef(AnnotatedSourceField sourceField, String referenceName, GQTableRef tableReference) {
        this.sourceField = sourceField;
        this.referenceName = referenceName;
        this.tableReference = tableReference;
        // A new reference adds itself to its table's field list, so the table sees every field
        // built against it.
        if (this.tableReference != null)
        	tableReference.addFieldRef(this);
    }
    
    /**
     * Copy Constructor.
     */
    public GQFieldRef(GQFieldRef o) {
    	// The copy shares the source field and table reference. It does not copy the reference
    	// object and is not added to the table's field list.
    	this.sourceField = o.sourceField;
    	this.referenceName = o.referenceName;
    	this.tableReference = o.tableReference;       
        
    }
    
    /**
     * Verifies whether the two fields are related (the first being primary key, second being foreign key). 
     * @return 0 if they are not related, 1 if the second field references a primary key of the first field
     * and 2 is the first field references a primary key of the second field.
     */
    public static int isRelatedByPrimaryKeyForeignKey(GQFieldRef field1, GQFieldRef field2) {
    	AnnotatedSourceField f1 = field1.sourceField;
    	AnnotatedSourceField f2 = field2.sourceField;
    	// A missing field, table reference, table, or both primary keys means the fields are not
    	// related.
    	if (f1 == null || f2 == null) 
    		return 0;
    	
    	GQTableRef t1 = field1.getTableReference();
    	GQTableRef t2 = field2.getTableReference();
    	if (t1 == null || t2 == null)
    		return 0;
    	
    	SourceTable st1 = t1.getTable();
    	SourceTable st2 = t2.getTable();
    	if (st1 == null || st2 == null)
    		return 0;
    	
    	SourceKey pk1 = st1.getPrimaryKey();
    	SourceKey pk2 = st2.getPrimaryKey();
    	
    	if (pk1 == null && pk2 == null)
    		return 0;
    	
    	// check first against second
    	if (pk1 != null && 
    		pk1.matchKeyField(f1) && 
    		st2.isForeignKey(f2, st1))
    		return 1;
    	
    	// check second against first
    	if (pk2 != null && 
    		pk2.matchKeyField(f2) && 
    		st1.isForeignKey(f1, st2))
    		return 2;
    	
    	return 0;
    }

    /**
     * @param referenceName The referenceName to set.
     */
    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }
    
    /**
     * Returns the associated table reference.
     */
    public GQTableRef getTable() {
    	return tableReference;
    }

    /**
     * @return Returns the source field.
     */
    public AnnotatedSourceField getField() {
    	return sourceField;
    }
    
    public void setField(AnnotatedSourceField sourceField) {
    	this.sourceField = sourceField;
    }
    
    public Object getReference() {
    	return reference;
    }
    
    public void setReference(Object o) {
    	reference = o;
    }

    /**
     * Returns short name for the field.
     */
    public String getName() {
        return referenceName;
    }
    
    /**
     * Returns full name for the field.
     */
    public String getFullName() {
    	if (tableReference != null)
    		return tableReference.getName() + "." + StringFunc.delimitName(referenceName, '\"');
    	else
    		return referenceName;
    }
    
    /**
     * Returns the local name of the field.
     */
    public String getLocalName() {
    	if (tableReference == null) // name only - return reference name
    		return referenceName;
    	
    	// default
    	boolean useTableAlias = true;
    	
    	// Get the "use table alias" property - check database if cached
    	Object useAliasProp = null;
    	// Table aliasing is on unless the database property "usetablealias" equals "false",
    	// ignoring case. Any other value, or no property, keeps the alias.
    	GQDatabaseRef dbRef = tableReference.getParentDB();
    	if (dbRef != null && dbRef.getDatabase() != null)
    		useAliasProp = dbRef.getDatabase().getProperty("usetablealias");
    	
    	// if property exists and is set
    	if (useAliasProp != null) {
    		String useAliasPropStr = useAliasProp.toString();
    		if (useAliasPropStr.equalsIgnoreCase("false"))
    			useTableAlias = false;
    	}

    	// When a table reference exists, the source field must be set, because its SQL column name
    	// is used in both forms.
    	if (useTableAlias)
    		return tableReference.getLocalFieldName() + '.' + sourceField.getSQLColumnName();
    	else
    		return sourceField.getSQLColumnName();
    }

    /**
     * Returns a string rep of the fieldRef.
     */
    public String toString() {
        return getName();
    }

	public GQTableRef getTableReference() {
		return tableReference;
	}

	public void setTableReference(GQTableRef tableReference) {
		this.tableReference = tableReference;
	}
    
}
