package unity.operators;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicInteger;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.jdbc.UnityDriver;
import unity.predicates.JoinPredicate;
import unity.query.GQDatabaseRef;
import unity.query.GlobalQuery;

/**
 * Distributed inner join that moves data into the delayed input's database: the distinct values
 * of the other input's first join attribute are inserted into a temporary table there, and the
 * placeholder ? in the delayed query is replaced with a subquery on that table. Autocommit is off
 * while the table is in use, so its rows survive temporary tables that delete rows on commit.
 * The table is dropped when the operator is closed.
 */
public class DistributedJoinSQL extends DistributedJoin {
    private static final long serialVersionUID = 1L;

    private static final AtomicInteger tableCount = new AtomicInteger();

    protected GQDatabaseRef db;
    private transient Connection tempCon;   // Connection holding the temporary table
    private String tempTable;
    private boolean restoreAutoCommit;

    /**
     * @param inputs  the two inputs; inputs[swap ? 0 : 1] is a ResultSetScan with delayed execution
     * @param pred    join predicate, input 0 on the left
     * @param swap    true when input 0 is the delayed input
     * @param gq      global query, whose connection runs the delayed query
     * @param db      database of the join node, where the delayed query runs
     */
    public DistributedJoinSQL(Operator[] inputs, JoinPredicate pred, boolean swap, GlobalQuery gq, GQDatabaseRef db) {
        super(inputs, pred, swap, gq);
        this.db = db;
    }

    /**
     * Creates the temporary table, inserts the values with a batch of parameterised inserts and
     * returns a subquery that reads them.
     */
    protected String pushValues(Connection con, LinkedHashSet<Object> values, ArrayList<Object> params)
                                throws SQLException {
        // The column type follows the values; strings get the length of the longest one.
        Object first = values.iterator().next();
        Attribute attr = new Attribute("V", Attribute.getType(first), 0);
        if (attr.getType() == Types.VARCHAR || attr.getType() == Types.CHAR) {
            int len = 1;
            for (Object v : values)
                len = Math.max(len, v.toString().length());
            attr.setType(Types.VARCHAR);
            attr.setLength(len);
        } else if (attr.getType() == Types.DECIMAL) {
            // A DECIMAL column without precision may have no fraction digits.
            for (Object v : values)
                if (v instanceof BigDecimal && ((BigDecimal) v).scale() > 0)
                    attr.setType(Types.DOUBLE);
        }
        String name = "UNITY_DJ_" + tableCount.incrementAndGet();
        String ddl = Relation.createTableDDL(new Relation(new Attribute[] {attr}), name, true, false, db);

        tempCon = con;
        restoreAutoCommit = con.getAutoCommit();
        if (restoreAutoCommit)
            con.setAutoCommit(false);
        Statement stmt = con.createStatement();
        try {
            UnityDriver.debug("Distributed join temporary table: " + ddl);
            stmt.execute(ddl);
        } finally {
            stmt.close();
        }
        tempTable = name;

        PreparedStatement ps = con.prepareStatement("INSERT INTO " + name + " VALUES (?)");
        try {
            int count = 0;
            for (Object v : values) {
                ps.setObject(1, v);
                ps.addBatch();
                if (++count % 1000 == 0)
                    ps.executeBatch();
            }
            if (count % 1000 != 0)
                ps.executeBatch();
        } finally {
            ps.close();
        }
        return "(SELECT V FROM " + name + ")";
    }

    /**
     * Closes the inputs, then drops the temporary table and restores autocommit.
     */
    public void close() throws SQLException {
        try {
            super.close();
        } finally {
            if (tempCon != null) {
                Connection con = tempCon;
                tempCon = null;
                try {
                    if (tempTable != null) {
                        // Declared temporary tables (HSQLDB, DB2) are in the SESSION schema.
                        if (!dropTable(con, tempTable) && !dropTable(con, "SESSION." + tempTable))
                            UnityDriver.debug("Could not drop temporary table " + tempTable);
                    }
                    con.commit();
                } finally {
                    tempTable = null;
                    if (restoreAutoCommit)
                        con.setAutoCommit(true);
                }
            }
        }
    }

    /**
     * Drops a table, returning false on an error: a temporary table also ends with the session.
     */
    private static boolean dropTable(Connection con, String name) {
        try (Statement stmt = con.createStatement()) {
            stmt.execute("DROP TABLE " + name);
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    public String getName() {
        return "DISTRIBUTED JOIN (data moved by SQL)";
    }
}
