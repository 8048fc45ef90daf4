package unity.annotation;

import java.io.Serializable;

/**
 * A rule that decides which database's table a statement uses when a table name is found in
 * several databases: for an operation on tables of that name, use the table of the given database.
 */
public class MappingRule implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The statement operations a rule applies to. */
    public enum Operation {
        /** SELECT queries. */
        SELECT,
        /** INSERT statements. */
        INSERT,
        /** UPDATE (and upsert) statements. */
        UPDATE,
        /** DELETE statements. */
        DELETE
    }

    private String tableName;
    private Operation operation;
    private String databaseName;

    /**
     * Creates a rule.
     * @param tableName the table name the rule applies to (null or "" for every table)
     * @param operation the operation the rule applies to (null for every operation)
     * @param databaseName the database whose table is chosen
     */
    public MappingRule(String tableName, Operation operation, String databaseName) {
        this.tableName = tableName;
        this.operation = operation;
        this.databaseName = databaseName;
    }

    /** @return the table name the rule applies to, or null for every table */
    public String getTableName() { return tableName; }
    /** @return the operation the rule applies to, or null for every operation */
    public Operation getOperation() { return operation; }
    /** @return the database whose table is chosen */
    public String getDatabaseName() { return databaseName; }

    /**
     * Tells whether the rule applies to a table for an operation.
     * @param t the candidate table
     * @param op the operation
     * @return true if the rule applies
     */
    public boolean appliesTo(SourceTable t, Operation op) {
        // Null on either side means no restriction, so a rule without an operation applies to
        // every statement, and a null op matches every rule.
        if (operation != null && op != null && operation != op)
            return false;
        // A dotted name is split and matched from its first component, e.g. sales.orders; a null
        // or empty name applies to every table.
        return tableName == null || tableName.length() == 0 || t.matchesName(CommonMethods.splitId(tableName), 0);
    }
}
