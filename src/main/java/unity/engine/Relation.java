package unity.engine;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import unity.annotation.SourceField;
import unity.annotation.SourceTable;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.mapping.DatabaseMapping;
import unity.mapping.TypeInfo;
import unity.query.GQDatabaseRef;
import unity.query.LQExprNode;
import unity.util.Convert;
import unity.util.StringFunc;

/**
 * Represents a Relation, i.e. table of information, which is a collection
 * of Attributes.
 */
public class Relation implements Serializable {
	/**
	 * Bumping this changes the serial form that Java serialization checks, so older serialized
	 * relations stop loading.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Null until set. getNumAttributes and toString treat null as empty, but most index-based
	 * accessors expect it to be set.
	 */
	private Attribute[] attributes;
	private HashMap<String,String> properties;
	
	/**
	 * Initializes Relation without any attributes.  Not valid 
	 * until setAttributes() is called.
	 */
	public Relation() {
		// getNumAttributes reports 0 for this state.
		attributes = null;
	}

	/**
	 * Initializes Relation using the given Attribute objects.
	 *
	 * @param attributes Attribute objects that represent each column.
	 */
	public Relation(Attribute[] attributes) {
		this.attributes = attributes;
	}

	/**
	 * Create Relation instance from byte array
	 *
	 * @param b The byte array representing the Relation object.
	 */
	public Relation(byte[] b) {
		// Shared read position. toStringWithLen moves it forward itself, while the fixed-width
		// reads below move it forward by hand.
		AtomicInteger offset = new AtomicInteger();
		
		// first string is for properties
		String propString = Convert.toStringWithLen(b, offset);
		// Reverses convertToBytes: pairs are written as "key=value," with a trailing comma. Keys
		// and values must not contain '=' or ',', or the pairing shifts. A key left without a
		// value is dropped.
		if ( propString.length() > 0) {
			StringTokenizer tok = new StringTokenizer(propString, "=,");
			while (tok.hasMoreTokens()) {
				String key = tok.nextToken();
				if (tok.hasMoreTokens()) {
					setProperty(key, tok.nextToken());
				}
			}
		}
		
	
		// Attribute count is a 4-byte int that comes right after the length-prefixed properties
		// string.
		int attribs = Convert.toInt(b, offset.get());
		offset.addAndGet(4);

		attributes = new Attribute[attribs];

		for (int i = 0; i < attributes.length; i++) {
			attributes[i] = new Attribute();
			// convertAttribute returns the offset just past the attribute it read, so each
			// attribute starts where the previous one ended.
			offset.set(Attribute.convertAttribute(attributes[i], b, offset.get()));
		}
	}


	/**
	 * Creates Relation object from a given result set metadata. It uses the
	 * attributes and there corresponding properties in this object.
	 *
	 * @param metaData ResultSetMetaData object with metadata about result.
	 * @throws java.sql.SQLException
	 */
	public Relation(ResultSetMetaData metaData) throws SQLException {
		int numColumns = metaData.getColumnCount();
		attributes = new Attribute[numColumns];

		// JDBC metadata columns are 1-based, while attributes are 0-based.
		for (int i = 0; i < numColumns; i++) {
			attributes[i] = new Attribute(metaData.getColumnLabel(i + 1),
				metaData.getColumnType(i + 1),
				metaData.getColumnDisplaySize(i + 1));
		}

	}

	/**
	 * Creates Relation object from a map of SourceFields.
	 *
	 * @param fields Map with SourceFields that represent each attribute.
	 * @throws java.sql.SQLException
	 */
	public Relation(HashMap<String,SourceField> fields) throws SQLException {
		int numColumns = fields.size();
		attributes = new Attribute[numColumns];

		int	index = 0;
		// Attribute order follows HashMap iteration order, not the order the fields were inserted.
		for (SourceField sf : fields.values()) {
			if ( index < numColumns )
				attributes[index] = new Attribute(sf.getColumnName(), sf.getDataType(),
					sf.getColumnDisplaySize(), sf);
			else
				break;
			index++;
		}
		
	}


	/**
	 * Creates Relation object from the fields of a SourceTable.
	 *
	 * @param table SourceTable whose fields represent each attribute.
	 * @throws java.sql.SQLException
	 */
	public Relation(SourceTable table) throws SQLException {
		int numColumns = table.getNumFields();
		attributes = new Attribute[numColumns];

		Iterator<SourceField> fieldIter = table.fieldIterator();
		int	index = 0;
		// Stops at whichever ends first, getNumFields or the iterator. If the iterator yields
		// fewer fields, the trailing slots stay null.
		while ( fieldIter.hasNext() && index < attributes.length) {
			SourceField sf = fieldIter.next();
			attributes[index] = new Attribute(sf.getColumnName(), sf.getDataType(),
					sf.getColumnDisplaySize(), sf);
			index++;
		}
		
	}

	/**
	 * Create Relation instance from another Relation
	 *
	 * @param old Relation object to copy
	 */
	public Relation(Relation old) {
		// Each Attribute is copied, but properties are not carried over. A null attribute array
		// stays null.
		if (old.attributes != null) {
			attributes = new Attribute[old.attributes.length];

			for (int i = 0; i < attributes.length; i++) {
				attributes[i] = new Attribute(old.attributes[i]);
			}
		}
	}

	/**
	 * Returns the datatype of the indiciated attribute.
	 *
	 * @param attribute Index of attribute for which to return datatype.
	 * @return int representing the datatype.  See java.sql.Types.
	 */
	public int getAttributeType(int attribute) {
		return attributes[attribute].getType();
	}

	/**
	 * Set the datatype of the indiciated attribute.
	 *
	 * @param attribute Index of attribute for which to set datatype.
	 * @param type New datatype.  See java.sql.Types.
	 */
	public void setAttributeType(int attribute, int type) {
		attributes[attribute].setType(type);
	}

	/**
	 * Returns the number of attributes in the Relation.
	 *
	 * @return Number of attributes.
	 */
	public int getNumAttributes() {
		if ( attributes == null )
			return 0;
		else
			return attributes.length;
	}

	/**
	 * Returns an Attribute object representing the information about
	 * attribute at location index.
	 *
	 * @param index Index of attribute to return.
	 * @return Specified Attribute object.
	 */
	public Attribute getAttribute(int index) {
		return attributes[index];
	}

	/**
	 * Sets the information for the attribute specified by index.
	 *
	 * @param index Index of attribute to set.
	 * @param attribute Attribute object representing new information for
	 *        given column.
	 */
	public void setAttribute(int index, Attribute attribute) {
		attributes[index] = attribute;
	}

	/**
	 * Sets the attributes for this Relation to be the array specified.
	 *
	 * @param attributes
	 */
	public void setAttributes(Attribute[] attributes) {
		this.attributes = attributes;
	}

	/**
	 * Returns the Attribute objects associated with this Relation in an array.
	 *
	 * @return Array of Attribute objects in this Relation.
	 */
	public Attribute[] getAttributes() {
		return attributes;
	}

	/**
	 * Returns the index of the given String name.  This name
	 * corresponds to what is set via setName for the attributes.
	 *
	 * @param name Name of attribute to search for.
	 * @return Index of the attribute with the given name.
	 */
	public int getAttributeIndexByName(String name) {
		for (int ii = 0; ii < attributes.length; ii++) {
			if (attributes[ii] != null && StringFunc.equalIds(attributes[ii].getName(), name)) {
				return ii;
			}
		}
		return -1;
	}

	/**
	 * Matches first the attribute whose reference is toFind or toFind's reference object, else
	 * the first attribute with a reference whose string form equals toFind's or that of toFind's
	 * content (SUM(T1.ID) and SUM(T2.ID) print alike). Null slots and attributes without a
	 * reference are skipped.
	 */
	public int getAttributeIndexByContents(LQExprNode toFind) {
		if (attributes == null) {
			return -1;
		}
		for (int ii = 0; ii < attributes.length; ii++) {
			if (attributes[ii] != null && attributes[ii].getReference() != null
					&& (attributes[ii].getReference() == toFind || attributes[ii].getReference() == toFind.getReference())) {
				return ii;
			}
		}
		for (int ii = 0; ii < attributes.length; ii++) {
			if (attributes[ii] != null && attributes[ii].getReference() != null) {
				if (attributes[ii].getReference().toString().equals(toFind.toString())) {
					return ii;
				}
				if (toFind.getContent() != null) {
					if (attributes[ii].getReference().toString().equals(toFind.getContent().toString())) {
						return ii;
					}
				}
			}
		}
		// column isn't part of this relation
		return -1;
	}

	/**
	 * Returns the index of the attribute whose reference object is the given one.
	 *
	 * @param reference Reference object associated with attribute to search for.
	 * @return Index of the attribute with the given reference.
	 */
	public int getAttributeIndex(Object reference) {
		for (int ii = 0; ii < attributes.length; ii++) {
			if (attributes[ii] != null && attributes[ii].getReference() == reference) {
				return ii;
			}
		}

		return -1;
	}


	/**
	 * Substring match against each reference's generated SQL, so the first attribute whose SQL
	 * merely contains toFind wins. Only LQExprNode references are considered.
	 */
	public int getAttributeIndexByReferenceString(String toFind) {
		if ( attributes == null )
			return -1;
		for (int attribIndex=0; attribIndex < attributes.length; attribIndex++) {
			Object or = attributes[attribIndex].getReference();
			if ( or != null && or instanceof LQExprNode) {
				LQExprNode attrib = (LQExprNode) or;
				String buf = attrib.generateSQL();
				if ( buf.indexOf(toFind) >= 0 )
					return attribIndex;
			}
		}
		return -1;
	}
	
	/**
	 * Merges two Relations by creating a Relation which
	 * contains the attributes of both original relations.  Those from
	 * the original relation and those from the supplied parameter.
	 *
	 * @param r Relation object to be merged with this one.
	 */
	public void mergeRelation(Relation r) {
		// Only array slots are copied. The merged relation shares the Attribute objects of both
		// inputs, so changing one is visible through the other.
		if (attributes == null) {
			attributes = new Attribute[r.attributes.length];
			System.arraycopy(r.attributes, 0, attributes, 0, r.attributes.length);
		} else {
			Attribute[] a = new Attribute[attributes.length + r.attributes.length];

			System.arraycopy(attributes, 0, a, 0, attributes.length);
			System.arraycopy(r.attributes, 0, a, attributes.length,
				r.attributes.length);

			this.attributes = a;
		}
	}

	/**
	 * Returns a String representation of this instance. The attributes
	 * are separated by spaces, followed by any properties.
	 *
	 * @return Representation as a String of this object.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();

		if (attributes != null) {
			for (int i = 0; i < attributes.length; i++) {
				result.append(attributes[i]);
				result.append(' ');
			}
		}
		if ( this.properties != null ) {
			result.append("Properties: ");
			
			for (Map.Entry<String,String> entry : properties.entrySet()) {
				result.append( entry.getKey() +':' + entry.getValue() + ' ');
			}
		}
		
		return result.toString();
	}

	public String outputFieldNames() {
		StringBuffer result = new StringBuffer();

		if (attributes != null && attributes.length > 0) {
			for (int i = 0; i < attributes.length - 1; i++) {
				result.append(attributes[i].getName());
				result.append(',');
			}
			result.append(attributes[attributes.length-1].getName());
		}
		return result.toString();
	}

	/**
	 * Checks if these two relations are union compatible, meaning that
	 * the both relations have the same number of attributes of the
	 * same types.
	 * @param r1 The first Relation object.
	 * @param r2 The second Relation object.
	 * @param expr1 Cast expressions for the first relation.
	 * @param expr2 Cast expressions for the second relation.
	 * @param implicitNeeded Whether implicit casts are needed for each of the two relations.
	 * @return Relation object that represents the resulting relation.
	 * @throws java.sql.SQLException If the relations are not union-compatible.
	 */
	public static Relation unionCompatible(Relation r1, Relation r2, Expression[] expr1, Expression[] expr2,
			boolean[] implicitNeeded) throws SQLException {

		// make sure that both relations have the same number of attributes
		if (r1.getNumAttributes() != r2.getNumAttributes()) {
			throw new SQLException("Relations are not union-compatible " +
				"because they do not have the same number of attributes.");
		}

		// Reset so callers can reuse the flag array. Each flag becomes true once any column of
		// that side needs a cast.
		implicitNeeded[0] = false;
		implicitNeeded[1] = false;

		Expression[] casts = new Expression[2];
		boolean[] impNeeded = new boolean[2];

		Relation finalResult = new Relation(r1);

		// make sure that both are the same type
		for (int i = 0; i < r1.getNumAttributes(); i++) {
			Attribute result = Attribute.unionCompatible(r1.getAttribute(i),
				r2.getAttribute(i), impNeeded, casts, i);

			// On the first column needing a cast, all earlier slots of expr1 are filled with plain
			// extractions. From then on every column has an expression: a cast where needed, an
			// extraction otherwise.
			if (implicitNeeded[0] || impNeeded[0]) {
				if ( !implicitNeeded[0] ) {
					implicitNeeded[0] = true;
					for (int z = 0; z < i; z++) {
						expr1[z] = new ExtractAttribute(z, finalResult.getAttribute(z).getType());
					}
				}
				
				if (impNeeded[0]) {
					// r1 is changed in place to the unified type of this column.
					r1.setAttributeType(i, result.getType());

					expr1[i] = casts[0];
				} else {
					expr1[i] = new ExtractAttribute(i, result.getType());
				}
			}


			if (implicitNeeded[1] || impNeeded[1]) {
				if ( implicitNeeded[1] == false ) {
					implicitNeeded[1] = true;
					for (int z = 0; z < i; z++) {
						expr2[z] = new ExtractAttribute(z, finalResult.getAttribute(z).getType());
					}
				}
				
				if (impNeeded[1]) {
					// r2 is changed in place, the same as r1 above.
					r2.setAttributeType(i, result.getType());

					expr2[i] = casts[1];
				} else {
					expr2[i] = new ExtractAttribute(i, result.getType());
				}
			}

			// The result starts as a copy of r1, and each column is replaced with the unified
			// attribute.
			finalResult.setAttribute(i, result);
		}

		return finalResult;
	}

	/**
	 * Return the estimated size of a row of this Relation in bytes. Attributes
	 * without a size count as 10 bytes and each attribute counts at most
	 * 10000 bytes.
	 *
	 * @return Number of bytes representing this Relation object.
	 */
	public int calculateSize() {
		int result = 0;

		for (int i = 0; i < this.getNumAttributes(); i++) {
			int tmp = attributes[i].getByteSize();

			// Example: byte sizes 0, 4 and 20000 count as 10 + 4 + 10000 = 10024.
			if (tmp == 0) {
				tmp = 10;
			}

			if (tmp > 10000) {
				tmp = 10000;
			}

			result += tmp;
		}

		return result;
	}

	/**
	 * Utility method to get a randomly generated Relation object
	 * with attributes of random type.
	 *
	 * @param f Random object for use with random number generation.
	 * @param minAttribs The minimum number of attributes in the Relation object.
	 * @param maxAttribs The maximum number of attributes in the Relation object.
	 * @return Randomly generated Relation object.
	 */
	public static Relation generateRandomRelation(Random f, int minAttribs,
		int maxAttribs) {
		Relation tmp = null;

		// Gives a count from minAttribs to maxAttribs inclusive. For example, 2 and 5 give
		// nextInt(4), so 2 to 5 attributes. maxAttribs must be at least minAttribs, or nextInt
		// throws IllegalArgumentException.
		int num = minAttribs + f.nextInt(maxAttribs - minAttribs + 1);

		Attribute[] a = new Attribute[num];

		for (int i = 0; i < a.length; i++) {
			a[i] = Attribute.generateRandom(f, "A" + i);
		}

		tmp = new Relation(a);

		return tmp;
	}

	/**
	 * Convert Relation object to byte array.
	 *
	 * @param relation The relation to convert.
	 * @return Byte array representation of Relation object.
	 */
	public static byte[] convertToBytes(Relation relation) {
		// Layout: length-prefixed property string, then a 4-byte attribute count, then each
		// attribute's bytes in order. Relation(byte[]) reads it back in this order.
		StringBuilder	propsStr = new StringBuilder();
		// first property bytes
		
		if ( relation.properties != null ) {
			for (Map.Entry<String,String> entry : relation.properties.entrySet()) {
				propsStr.append(entry.getKey());
				propsStr.append( "=");
				propsStr.append( entry.getValue() );
				propsStr.append( ",");
			}
		}
		
		byte[] propBytes = Convert.toByteWithLen(propsStr.toString());
		
		byte[][] result = new byte[relation.getNumAttributes()][];
		// Example: two attributes of 12 and 8 bytes with 10 property bytes give 4 + 20 + 10 = 34
		// bytes.
		int size = 4; // int for num attribs

		for (int i = 0; i < relation.getNumAttributes(); i++) {
			result[i] = Attribute.convertToBytes(relation.getAttribute(i));
			size += result[i].length;
		}

		byte[] b = new byte[size+propBytes.length];

		System.arraycopy(propBytes, 0, b, 0, propBytes.length);
		
		int offset = propBytes.length;
		
		Convert.toByte(relation.getNumAttributes(), b, offset);
		offset += 4;

		for (int i = 0; i < relation.getNumAttributes(); i++) {
			System.arraycopy(result[i], 0, b, offset, result[i].length);
			offset += result[i].length;
		}

		return b;
	}

	/**
	 * Creates the DDL necessary to create the given table.  This method is
	 * used by various components of the system to generate similar DDL.
	 *
	 * @param relation Relation from which to create DDL.
	 * @param tableName Name of the table to be created.
	 * @param temporary Boolean value that determines whether we should make a temporary table.
	 * @param external Boolean value that determines whether we should make an external table.
	 * @param dbRef Database reference used to look up the create command.
	 *
	 * @return String containing the DDL necessary to create the table.
	 */
	public static String createTableDDL(Relation relation, String tableName,
		boolean temporary, boolean external, GQDatabaseRef dbRef) {
	
		StringBuilder result = new StringBuilder(200);
	
		String createCommand = null;
		// create the table as external or temporary if a mapping exists
		if ( temporary && external )
			createCommand = DatabaseMapping.getMappingText("#CREATE_TEMP_EXTERNAL_TABLE#", dbRef, null);
		if ( temporary && createCommand == null )
			createCommand = DatabaseMapping.getMappingText("#CREATE_TEMP_TABLE#", dbRef, null);
		if ( external && createCommand == null )
			createCommand = DatabaseMapping.getMappingText("#CREATE_EXTERNAL_TABLE#", dbRef, null);
		// normal create table
		if ( createCommand == null )
			createCommand = DatabaseMapping.getMappingText("#CREATE_TABLE#", dbRef, null);
		
		result.append(createCommand);
		result.append(' ');

		result.append(tableName);
		result.append(" (\n");

		int dbID = 99;
		if ( dbRef != null && dbRef.getDatabase() != null ) {
			dbID = dbRef.getDatabase().getDatabaseId();
		}
		
		for (int i = 0; i < relation.getNumAttributes(); i++) {
			Attribute theAttr = relation.getAttribute(i);
			result.append("   ");
			result.append(theAttr.getName());
			result.append(' ');
			int type = theAttr.getType();
			
			TypeInfo typeInfo = DatabaseMapping.getDatabaseType(type, dbID);
			if ( typeInfo != null ) {
				result.append(typeInfo.getSqlName());
			} else
				result.append(Attribute.getTypeName(type));

			// A VARCHAR needs a length in the DDL, so a length of 0 is written as 255.
			if (theAttr.getType() == Types.VARCHAR) {
				if (theAttr.getLength() != 0) {
					result.append("(" + theAttr.getLength() + ")");
				} else {
					result.append("(255)");
				}
			}

			// The last column gets no comma before the closing parenthesis.
			if (i < relation.getNumAttributes() - 1) {
				result.append(",");
			}

			result.append("\n");
		}

		result.append(")");

		return result.toString();
	}

	public String getProperty(String key) {
		if ( properties == null )
			return null;
		else
			return properties.get(key);
	}
	
	
	public void setProperty(String key, String val) {
		if ( properties == null )
			properties = new HashMap<String,String>();
		properties.put(key, val);
	}
	

	/**
	 * Create the Relation object when there are no attribute types available.  The
	 * attribute names are added to this Relation, but the type is unknown by this
	 * method (type 0).  The collection passed in assumes to include the names, while
	 * this method creates a Relation object.
	 * @param relation The Relation object which will hold the attribute names and types.
	 * @param resultSpec Collection of the attributes to pre-create for this Relation object.
	 */
	public static void createRelationNoTypes(Relation relation, Collection<String> resultSpec) {
		// Names keep the collection's iteration order. Type and size are 0, which
		// verifyAttributeTypes later treats as unset.
		Attribute[] attributes = new Attribute[resultSpec.size()];
		int index = 0;
		for (String attribName : resultSpec) {
			attributes[index] = new Attribute(attribName, Attribute.TYPE_UNSET, 0);
			index++;
		}
		relation.setAttributes(attributes);
	}

	/**
	 * Verifies that all types are set for the attributes of this Relation.  If
	 * any type is not set (i.e. the type is 0), then that type
	 * will be converted to a VARCHAR type.  The defaultSize is used when the length
	 * is needed for the VARCHAR type.
	 * @param relation The Relation to verify the types.
	 * @param defaultSize The size of the the VARCHAR for any unknown attribute.
	 */
	public static void verifyAttributeTypes(Relation relation, int defaultSize) {
		Attribute[] attributes = relation.getAttributes();
		if (attributes == null) {
			return;
		}
		for (int i=0; i < attributes.length; i++) {
			if (attributes[i] == null) {
				continue;
			}
			// Type 0 marks an attribute whose type was never set, as created by
			// createRelationNoTypes.
			if ( attributes[i].getType() == Attribute.TYPE_UNSET) {
				attributes[i].setType(Types.VARCHAR);
				// get the size for a string
				attributes[i].setSizeByType(defaultSize);
			}
		}
	}
}
