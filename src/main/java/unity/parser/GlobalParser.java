package unity.parser;

import java.sql.SQLException;
import java.util.ArrayList;

import unity.annotation.AnnotatedSourceDatabase;
import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.query.GlobalQuery;
import unity.query.GlobalUpdate;
import unity.util.StringFunc;

/**
 * GlobalParser is the parser class which interacts with the uql class generated
 * by JavaCC to generate and validate parse trees for parsing statements.
 * @see uql
 */
public class GlobalParser
{
	private PTreeBuilderValidater ptbv;
        private SimpleNode parseTreeRoot;
	private boolean localExecution = false;
	private boolean schemaValidation = true;

	public GlobalParser(boolean localExec, boolean verify)
	{
		localExecution = localExec;
		schemaValidation = verify;
	}
	
	/**
	 * Parses a query and returns an LQTree for the given SQL query
	 * @param sql the SQL query to be parsed
	 * @param gs Global schema to be used in parsing and validating
	 * @return an LQTree for the given query
	 * @throws SQLException
	 */
	public GlobalQuery parse(String sql, GlobalSchema gs) throws SQLException
	{
		// With validation on, the builder gets only the schema. With it off, it also gets the
		// first annotated database, or null when the schema is null or lists none.
		if (schemaValidation)
			ptbv = new PTreeBuilderValidater(gs, schemaValidation);
		else
		{
			SourceDatabase sdb = null;
			if (gs != null)
			{
				ArrayList aDBs = gs.getAnnotatedDatabases();
				if (aDBs != null && aDBs.size() > 0)
					sdb = (SourceDatabase) aDBs.get(0);
			}
			ptbv = new PTreeBuilderValidater(gs, schemaValidation, (AnnotatedSourceDatabase)sdb);
		}

                // The builder and tree are kept in fields, so each call replaces those of the
                // previous call.
                parseTreeRoot = ptbv.buildPTree(sql);

		// The parse tree must exist before the logical tree can be built from it.
		GlobalQuery query = ptbv.buildLQTree(parseTreeRoot, localExecution);

		// The result always carries the original SQL text as given.
		query.setQueryString(sql);

		return query;
	}

	/**
	 * Validates an Update against the global schema and returns a GlobalUpdate
	 * object that defines the update to be executed.
	 * @param sql the SQL query to be parsed
	 * @param gs Global schema to use for validation
	 * @return an GlobalUpdate for the given query
	 * @throws SQLException
	 */
	public GlobalUpdate parseUpdate(String sql, GlobalSchema gs) throws SQLException
	{
		// Updates always use the two-argument builder, even when schema validation is off.
		ptbv = new PTreeBuilderValidater(gs, schemaValidation);

		parseTreeRoot = ptbv.buildPTree(sql);

		GlobalUpdate query = ptbv.validateUpdate(parseTreeRoot);
		query.setStatement(sql);

		return query;
	}

	/**
	 * Prints one node per line, indented four spaces per level. Every child must be a SimpleNode
	 * or the cast fails.
	 */
	public static void printParseTree(SimpleNode root, int level)
	{
		System.out.println(StringFunc.spaces(level*4) + root.toString());

		for (int i=0; i<root.jjtGetNumChildren(); i++)
			printParseTree((SimpleNode)root.jjtGetChild(i), level+1);
	}
        
        /**
         * Stops after the parse tree; no logical tree is built.
         */
        public SimpleNode testParser(String sqlString, GlobalSchema globalSchema) throws SQLException
        {
                ptbv = new PTreeBuilderValidater(globalSchema, schemaValidation);
                parseTreeRoot = ptbv.buildPTree(sqlString);

                return parseTreeRoot;
        }
}
