package unity.query;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.operators.Operator;

/**
 * Represents NATIVE PASS THROUGH query node
 */
public class LQNPNode extends LQNode{

    private static final long serialVersionUID = 1L;
    private String databaseName;
    private String text;
    private int numAttributes;

    // Creates a new NATIVE PASSTHROUGH node
    public LQNPNode(String databaseName, String text, int numAttributes, GQDatabaseRef ref) {
        // Type code 24 is also used by LQResultScanNode.
        this.type = 24;

        this.databaseName = databaseName;
        this.text = text;
        this.numAttributes = numAttributes;
        this.reference = ref;
        this.database = ref;
        
        // Using assigned database name's as sub-query aliases
        String tableName;
        GQFieldRef colRef;

        // Initializing table information
        Attribute[] attrs = new Attribute[this.numAttributes];

        // Each output column is named after the database plus its position, e.g. "db1_0", "db1_1".
        // Every column is declared VARCHAR of length 10, whatever the text returns.
        for (int i = 0; i < this.numAttributes; i++) {
            tableName = databaseName + '_' + i;
            colRef = new GQFieldRef(null, tableName, null);

            attrs[i] = new Attribute(tableName, Types.VARCHAR, 10, colRef);
        }

        this.outputRelation = new Relation(attrs);
    }

    public String generateSQL() {
        // Doubled single quotes collapse to one, so it''s becomes it's.
        return text.replaceAll("''", "'"); 
    }

    public Operator buildOperator(Operator[] in, GlobalQuery q, SubQuery sq) throws SQLException {
        

        return null;
    }

    public String toString() {
        StringBuilder buf = new StringBuilder(50);

        buf.append("NP(");
        buf.append(databaseName);

        buf.append(", ");
        buf.append(text);

        buf.append(')');

        return buf.toString();
    }
    
    public void computeCost() {
        // A leaf: the rows the source returns for the text are not known, so cost and rows stay
        // as they are.
    }
    
    public String getDatabaseName() {
        return this.databaseName;
    }
    
    public String getText() {
        return this.text;
    }
    
    public int getNumAttributes() {
        return this.numAttributes;
    }
}
