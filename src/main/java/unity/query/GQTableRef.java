package unity.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.mapping.DatabaseMapping;
import unity.util.StringFunc;

/**
 * A global query reference to a source material table.
 * 
 */
public class GQTableRef implements Serializable{
	
	private static final long serialVersionUID = 1;
	/**
	 * The database annotation for the table,
	 * null (per default) if it is a subquery
	 */
	private AnnotatedSourceTable sourceTable;
	/**
	 * The parsed name of the table or virtual relation.
	 */
	private String name;
	/**
	 * The parsed alias name of the table or virtual relation.
	 * Null if table is not aliased. 
	 */
	private String aliasName;
	/**
	 * The database reference that this table belongs to.
	 */
	private GQDatabaseRef dbReference;
	
	/**
	 * The node that represents the table or a subquery.
	 */
	private LQNode node;
	
	/**
	 * The list of all field references of this table.
	 */
	private ArrayList<GQFieldRef> fieldRefs;
	
	/**
	 * Reference to the hypergraph node created for the table.
	 */
	private HGNode hgNode;
	
	/**
	 * The original position in the FROM clause of this table reference in relation
	 * to other table references.
	 */
	private int position;
	
	/**
	 * Sometimes this table ref needs to store a reference.
	 */
	private Object reference;
	
	/**
	 * The subquery node that defines this table reference.
	 */
	private SubQuery definingSubquery;
	
	/**
	 * The number of components of a tablename.
	 * <br>
	 * 1 would indicate a table only.  2 would indicate schema.table, etc.
	 */
	private int numComponents;
	
	/**
	 * Creates a reference in a global query tree to a table or virtual 
	 * relation in a source database.  If the aliasName is null then there is no
	 * alias, there would only be the tableName.
	 * 
	 * @param tbl
	 * @param tableName The parsed name of the table or virtual relation.
	 * @param aliasName The alias name or null if no alias name.
	 * @param ref
	 */
	public GQTableRef(AnnotatedSourceTable tbl, String tableName, String aliasName, GQDatabaseRef ref) {
		this.sourceTable=tbl;
		this.name=tableName;
		this.aliasName=aliasName;
		this.dbReference=ref;
		
		this.fieldRefs=new ArrayList<GQFieldRef>();
	}
	
	/**
	 * Returns a {@link GQTableRef} for a temporary table that has no
	 * database, schema or fields of its own.
	 * 
	 * @param className The name of the temporary table
	 * @param alias The alias of this temporary table
	 * @return A new table ref for the temporary table
	 */
	public static GQTableRef createTemporaryTableRef(String className, String alias) {
		// The table annotation gets an empty field map rather than null, so field lookups on a
		// temporary table find nothing instead of failing. The null database reference makes the
		// naming methods fall back to their defaults.
		AnnotatedSourceTable tbl = new AnnotatedSourceTable(null,null,className,null,new HashMap<String,SourceField>(),null);
		
		return new GQTableRef(tbl,className,alias,null);
	}
	
	/**
	 * Object references can be useful to use, i.e. an external node
	 * has a reference to another reference
	 * 
	 * @return The reference
	 */
	public Object getReference(){
		return this.reference;
	}
	
	/**
	 * Object references can be useful to use, i.e. an external node
	 * has a reference to another reference
	 * 
	 * @param ref The reference
	 */
	public void setReference(Object ref){
		this.reference = ref;
	}
	
	/**
	 * A GQTableRef can be assigned a value in an arbitrary manner so as long as it
	 * is an instance of SubQuery it will count as a subquery
	 * 
	 * @return true if the reference is a SubQuery
	 */
	public boolean isSubquery(){
		if (this.reference == null) return false;
		// Only the stored reference decides this; sourceTable, node and definingSubquery are not
		// consulted, so a subquery ref whose reference was never set reads as a plain table.
		if (this.reference instanceof SubQuery)
			return true;
		return false;
	}
	
	/**
	 * Returns all field references to this table in this query.
	 * 
	 * @return list of field references
	 */
	public ArrayList<GQFieldRef> getFieldRefs(){
		return fieldRefs;
	}
	
	/**
	 * Add a field reference to the list of field references in that table.
	 */
	public void addFieldRef(GQFieldRef ref){
		fieldRefs.add(ref);
	}
	
	/**
	 * Get the correct field reference object for the given field.
	 * 
	 * @param fld Field to search for.
	 * @return Field reference or null if cannot be found.
	 */
	public GQFieldRef getFieldRef(SourceField fld){
		for (GQFieldRef ref : fieldRefs) {
			// Matches by identity, not equals, so the same SourceField object must be shared
			// between the field ref and the caller.
			if (fld == ref.getField()) {
				return ref;
			}
		}
		return null;
	}
	
	/**
	 * Returns the parsed name of the table or virtual relation.
	 * 
	 * @return The name of the table or virtual relation.
	 */
	public String getName(){return this.name;}

	/**
	 * Set the node that represents this object.
	 */
	public void setNode(LQNode n){
		this.node=n;
	}
	
	/**
	 * Return the corresponding logical query node for this table.
	 */
	public LQNode getNode(){
		return this.node;
	}

	/**
	 * Returns the database reference to which this table belongs.
	 * @return database reference to owner database.
	 */
	public GQDatabaseRef getParentDB(){
		return dbReference;
	}
	
	/**
	 * Returns the table annotation for this table.
	 * 
	 * @return The database annotation for the table, null if it is a subquery.
	 */
	public AnnotatedSourceTable getTable(){
		return this.sourceTable;
	}

	/** 
	 * Returns the fully qualified name of this table as described in the database descriptor
	 * or virtual relation.
	 * 
	 * @return The fully qualified name of the table or virtual relation, minus the alias name,
	 * as they appear in the database descriptor.
	 */
	public String getTableNameOptionalSchema() {
		//default to using schema
		boolean useSchema = true;
		
		//see if schema property is here
		if (dbReference != null) {
			SourceDatabase db = dbReference.getDatabase();
			if (db != null) {
				Object o = db.getProperty("useschema");
				if (o != null && o.equals("false")) {
					useSchema = false;
				}
			}
		}
		
		// sourceTable must be non-null here; a ref built with a null table annotation fails on
		// this call.
		if (useSchema) {
			return this.sourceTable.getSQLTableNameWithSchema();
		}
		else {
			return this.sourceTable.getSQLTableName();
		}
		
	}
	
	/**
	 * Returns the a full name relative to the database.
	 */
	public String getLocalName(){
		SourceDatabase sdb = null;
		String asStr = " ";
		boolean useAlias = false;
		String result = getTableNameOptionalSchema();
		if(dbReference != null && dbReference.getDatabase() != null){
			sdb = dbReference.getDatabase(); //will be used later on
		}
		if(this.aliasName != null){
			// An empty mapping falls back to a single space, giving "tbl a" rather than "tbla".
			asStr = DatabaseMapping.getMappingText("#AS#", dbReference, null);
			if(asStr.equals("")){
				asStr=" ";
			}
			// The alias is written as the columns are qualified (getLocalFieldName), so the two
			// always match, whichever is generated first.
			useAlias=true;
			
			if (sdb != null) {
				//see if appending an alias name is acceptable by the database
				Object alias = sdb.getProperty("usetablealias");
				if (alias != null && alias.toString().equalsIgnoreCase("false")) {
					useAlias = false;
				}
			}
		}
		//Appends the database name in front of table name
		if(this.dbReference != null && this.dbReference.isUseDatabaseName() && sdb != null)
		{
			// The database prefix goes before the schema-qualified name, e.g. "db" + "." + "sch.t"
			// gives "db.sch.t", and the alias is appended after it.
			result = sdb.getDatabaseName() + "." + result;
		}
		if (useAlias){
			return result + asStr + getLocalFieldName();
		} else {
			return result;
		}
	}
	
	/**
	 * Returns the name columns are qualified with: the alias if present, otherwise the table name.
	 * An alias written with double quotes is re-delimited with the database's own delimiter
	 * character.
	 */
	public String getLocalFieldName() {
		if (this.aliasName != null) {
			//need to delimit it if it was delimited originally
			if (StringFunc.isDelimited(this.aliasName,'"')) {
				char delim = '"';
				if (dbReference != null && dbReference.getDatabase() != null) {
					delim = dbReference.getDatabase().getDelimitChar();
				}
				return StringFunc.delimitName(this.aliasName,delim);
			}
			else {
				return this.aliasName;
			}
		}
		else {
			return getTableNameOptionalSchema();
		}
		
	}
	
	/**
	 * Returns the local alias name of the table or null of no alias.
	 */
	public String getAliasName(){
		// Same re-delimiting as getLocalFieldName; an undelimited alias, or null, is returned
		// unchanged.
		if (StringFunc.isDelimited(this.aliasName,'"')) {
			char delim = '"';
			if (dbReference != null && dbReference.getDatabase() != null) {
				delim = dbReference.getDatabase().getDelimitChar();
			}
			return StringFunc.delimitName(this.aliasName,delim);
		}
		else {
			return this.aliasName;
		}
	}
	
	/**
	 * Allows for the alias name to be set.
	 * 
	 * @param aliasName
	 */
	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}
	
	public void setHGNode(HGNode n) {
		this.hgNode = n;
	}
	
	public HGNode getHGNode() {
		return this.hgNode;
	}
	
	public void setPosition(int pos) {
		this.position = pos;
	}
	
	public int getPosition() {
		return this.position;
	}
	
	/**
	 * @return the definingSubquery
	 */
	public SubQuery getDefiningSubquery() {
		return definingSubquery;
	}

	/**
	 * @param definingSubquery the definingSubquery to set
	 */
	public void setDefiningSubquery(SubQuery definingSubquery) {
		this.definingSubquery = definingSubquery;
	}

	/**
	 * @return the numComponents
	 */
	public int getNumComponents() {
		return numComponents;
	}

	/**
	 * @param numComponents the numComponents to set
	 */
	public void setNumComponents(int numComponents) {
		this.numComponents = numComponents;
	}

	/**
	 * Replaces the table annotation of this reference.
	 * 
	 * @param tbl The new table reference
	 */
	public void setTable(AnnotatedSourceTable tbl) {
		this.sourceTable = tbl;
	}
	
	/**
	 * Replaces the database reference of this table.
	 * 
	 * @param ref The new reference to a database
	 */
	public void setDatabase(GQDatabaseRef ref) {
		this.dbReference = ref;
	}
	
	/**
	 * Replaces the name of this table reference.
	 * 
	 * @param nm The name of the table references
	 */
	public void setName(String nm) {
		this.name = nm;
	}
	
	/**
	 * Prints name and alias Name 
	 */
	public String toString(){
		// Uses the raw stored name and alias, with no schema, database prefix or AS keyword.
		StringBuilder result = new StringBuilder();
		result.append(name);
		if(aliasName != null){
			result.append(" ");
			result.append(aliasName);
		}
		
		return result.toString();
	}
}
