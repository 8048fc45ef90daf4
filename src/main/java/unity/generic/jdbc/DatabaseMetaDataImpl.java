package unity.generic.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Pattern;

import unity.annotation.GlobalSchema;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.annotation.SourceForeignKey;
import unity.annotation.SourceKey;
import unity.annotation.SourceTable;
import unity.annotation.SourceView;
import unity.engine.Attribute;
import unity.engine.IServerConnection;
import unity.jdbc.LocalResultSet;
import unity.util.StringFunc;

/**
 * DatabaseMetaData over a schema: the tables, columns, keys and indexes of its databases, read
 * from the SourceDatabase, SourceTable and SourceField objects and returned as LocalResultSets
 * with the columns JDBC defines. Without a schema, the schema is the database of the server
 * connection. Names are returned without delimiters. Result sets are read-only and transactions
 * are not supported.
 */
public class DatabaseMetaDataImpl implements DatabaseMetaData {

	/**
	 * Connection that created this object
	 */
	protected Connection conn;

	/**
	 * Connection to the server, may be null
	 */
	protected IServerConnection server;

	/**
	 * Schema described
	 */
	protected GlobalSchema schema;

	/**
	 * Builds the metadata of a connection.
	 * @param conn connection returned by getConnection
	 * @param server connection to the server; its database is described when schema is null
	 * @param schema schema to describe, or null
	 */
	public DatabaseMetaDataImpl(Connection conn, IServerConnection server, GlobalSchema schema) {
		this.conn = conn;
		this.server = server;
		this.schema = schema;
		if (this.schema == null) {
			this.schema = new GlobalSchema();
			if (server != null && server.getDatabase() != null) {
				this.schema.addDatabase(server.getDatabase());
			}
		}
	}

	/* ---------------- identity of the product and the driver ---------------- */

	/* The first database of the schema, or null. */
	protected SourceDatabase firstDatabase() {
		ArrayList<?> dbs = schema.getAnnotatedDatabases();
		return (dbs == null || dbs.isEmpty()) ? null : (SourceDatabase) dbs.get(0);
	}

	public String getDatabaseProductName() throws SQLException {
		SourceDatabase db = firstDatabase();
		return db == null ? null : db.getDatabaseProductName();
	}

	public String getDatabaseProductVersion() throws SQLException {
		SourceDatabase db = firstDatabase();
		return db == null ? null : db.getDatabaseProductVersion();
	}

	public String getDriverName() throws SQLException {
		SourceDatabase db = firstDatabase();
		return db == null ? null : db.getDriverName();
	}

	public String getDriverVersion() throws SQLException {
		return getDatabaseProductVersion();
	}

	public int getDriverMajorVersion() { return versionPart(0); }
	public int getDriverMinorVersion() { return versionPart(1); }
	public int getDatabaseMajorVersion() throws SQLException { return versionPart(0); }
	public int getDatabaseMinorVersion() throws SQLException { return versionPart(1); }

	/* The n-th number of the version text, or 0. */
	protected int versionPart(int n) {
		try {
			String[] parts = getDriverVersion().split("[^0-9]+");
			int found = 0;
			for (String p : parts) {
				if (!p.equals("") && found++ == n) {
					return Integer.parseInt(p);
				}
			}
		} catch (Exception e) {
			// no version known
		}
		return 0;
	}

	public String getURL() throws SQLException {
		SourceDatabase db = firstDatabase();
		return db == null ? null : db.getURL();
	}

	public String getUserName() throws SQLException {
		return server == null ? null : server.getUserName();
	}

	public Connection getConnection() throws SQLException {
		return conn;
	}

	public boolean isReadOnly() throws SQLException {
		return conn != null && conn.isReadOnly();
	}

	public String getIdentifierQuoteString() throws SQLException {
		SourceDatabase db = firstDatabase();
		char c = (db == null) ? '"' : db.getDelimitChar();
		return (c == 0 || c == ' ') ? " " : String.valueOf(c);
	}

	/* ---------------- the schema ---------------- */

	/* The name without its delimiters. */
	protected static String plain(String name) {
		if (name == null) {
			return null;
		}
		return StringFunc.undelimitName(StringFunc.undelimitName(name, '"'), '`');
	}

	/**
	 * The catalog a table is shown in: its own catalog.
	 */
	protected String catalogOf(SourceDatabase db, SourceTable table) {
		return plain(table.getCatalogName());
	}

	/* True when the value matches the JDBC pattern (% and _, null matches all), ignoring case. */
	protected static boolean matches(String pattern, String value) {
		if (pattern == null || pattern.equals("%")) {
			return true;
		}
		if (value == null) {
			return pattern.equals("");
		}
		StringBuilder re = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '\\' && i + 1 < pattern.length()) {
				re.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
			} else if (c == '%') {
				re.append(".*");
			} else if (c == '_') {
				re.append('.');
			} else {
				re.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
	}

	/* True when the value equals the given name (null matches all), ignoring case. */
	protected static boolean same(String name, String value) {
		return name == null || name.equalsIgnoreCase(value == null ? "" : value);
	}

	/* Every table of the schema as {database, table}, in the order of the databases. */
	protected ArrayList<Object[]> allTables() {
		ArrayList<Object[]> list = new ArrayList<Object[]>();
		ArrayList<?> dbs = schema.getAnnotatedDatabases();
		for (int i = 0; dbs != null && i < dbs.size(); i++) {
			SourceDatabase db = (SourceDatabase) dbs.get(i);
			for (SourceTable t : db.getSourceTablesByName()) {
				list.add(new Object[] { db, t });
			}
		}
		return list;
	}

	/* The tables with the given catalog and schema names (null: all) and table name pattern. */
	protected ArrayList<Object[]> findTables(String catalog, String schemaPattern, String tablePattern, boolean patterns) {
		ArrayList<Object[]> list = new ArrayList<Object[]>();
		for (Object[] dt : allTables()) {
			SourceDatabase db = (SourceDatabase) dt[0];
			SourceTable t = (SourceTable) dt[1];
			String tableName = plain(t.getTableName());
			String schemaName = plain(t.getSchemaName());
			if (same(catalog, catalogOf(db, t))
					&& (patterns ? matches(schemaPattern, schemaName) : same(schemaPattern, schemaName))
					&& (patterns ? matches(tablePattern, tableName) : same(tablePattern, tableName))) {
				list.add(dt);
			}
		}
		return list;
	}

	/* A result column: its name and java.sql.Types type. */
	protected static SourceField column(String name, int type, int ordinal) {
		int size = (type == Types.VARCHAR) ? 128 : 0;
		return new SourceField(null, null, null, name, type, Attribute.getTypeName(type), size, 0, 0,
				DatabaseMetaData.columnNullable, "", null, 0, ordinal, "YES");
	}

	/*
	 * A result set with the given rows and columns. Columns are given as names, each followed
	 * by its type when it is not VARCHAR.
	 */
	protected static ResultSet result(ArrayList<ArrayList<Object>> rows, Object... cols) throws SQLException {
		ArrayList<SourceField> fields = new ArrayList<SourceField>();
		for (int i = 0; i < cols.length; i++) {
			String name = (String) cols[i];
			int type = Types.VARCHAR;
			if (i + 1 < cols.length && cols[i + 1] instanceof Integer) {
				type = (Integer) cols[++i];
			}
			fields.add(column(name, type, fields.size() + 1));
		}
		return new LocalResultSet(rows, null, fields);
	}

	protected static ArrayList<Object> row(Object... values) {
		return new ArrayList<Object>(Arrays.asList(values));
	}

	public ResultSet getCatalogs() throws SQLException {
		TreeSet<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (Object[] dt : allTables()) {
			String c = catalogOf((SourceDatabase) dt[0], (SourceTable) dt[1]);
			if (c != null) {
				names.add(c);
			}
		}
		ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
		for (String c : names) {
			rows.add(row(c));
		}
		return result(rows, "TABLE_CAT");
	}

	public ResultSet getSchemas() throws SQLException {
		return getSchemas(null, null);
	}

	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		TreeSet<String> names = new TreeSet<String>();
		for (Object[] dt : findTables(catalog, schemaPattern, null, true)) {
			String s = plain(((SourceTable) dt[1]).getSchemaName());
			if (s != null && !s.equals("")) {
				String c = catalogOf((SourceDatabase) dt[0], (SourceTable) dt[1]);
				names.add(s + '\u0000' + (c == null ? "" : c));
			}
		}
		ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
		for (String n : names) {
			String[] p = n.split("\u0000", -1);
			rows.add(row(p[0], p[1].equals("") ? null : p[1]));
		}
		return result(rows, "TABLE_SCHEM", "TABLE_CATALOG");
	}

	public ResultSet getTableTypes() throws SQLException {
		ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
		rows.add(row("TABLE"));
		rows.add(row("VIEW"));
		return result(rows, "TABLE_TYPE");
	}

	public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
			throws SQLException {
		ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
		for (Object[] dt : findTables(catalog, schemaPattern, tableNamePattern, true)) {
			SourceTable t = (SourceTable) dt[1];
			String type = (t instanceof SourceView) ? "VIEW" : "TABLE";
			boolean wanted = (types == null);
			for (int i = 0; types != null && i < types.length; i++) {
				wanted |= type.equalsIgnoreCase(types[i]);
			}
			if (wanted) {
				rows.add(row(catalogOf((SourceDatabase) dt[0], t), plain(t.getSchemaName()), plain(t.getTableName()),
						type, t.getRemarks(), null, null, null, null, null));
			}
		}
		return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS", "TYPE_CAT",
				"TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION");
	}

	public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
			throws SQLException {
		ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
		for (Object[] dt : findTables(catalog, schemaPattern, tableNamePattern, true)) {
			SourceTable t = (SourceTable) dt[1];
			int ordinal = 0;
			for (Iterator<SourceField> it = t.fieldIterator(); it.hasNext();) {
				SourceField f = it.next();
				ordinal++;
				if (!matches(columnNamePattern, plain(f.getColumnName()))) {
					continue;
				}
				rows.add(row(catalogOf((SourceDatabase) dt[0], t), plain(t.getSchemaName()), plain(t.getTableName()),
						plain(f.getColumnName()), f.getDataType(), f.getDataTypeName(), f.getColumnSize(), null,
						f.getDecimalDigits(), f.getNumberPrecisionRadix(), f.getNullable(), f.getRemarks(),
						f.getColumnDefault(), null, null, f.getCharacterOctetLength(),
						f.getOrdinalPosition() > 0 ? f.getOrdinalPosition() : ordinal, f.getIsNullable(),
						null, null, null, null, "NO", "NO"));
			}
		}
		return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", Types.INTEGER,
				"TYPE_NAME", "COLUMN_SIZE", Types.INTEGER, "BUFFER_LENGTH", Types.INTEGER, "DECIMAL_DIGITS",
				Types.INTEGER, "NUM_PREC_RADIX", Types.INTEGER, "NULLABLE", Types.INTEGER, "REMARKS", "COLUMN_DEF",
				"SQL_DATA_TYPE", Types.INTEGER, "SQL_DATETIME_SUB", Types.INTEGER, "CHAR_OCTET_LENGTH", Types.INTEGER,
				"ORDINAL_POSITION", Types.INTEGER, "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE",
				"SOURCE_DATA_TYPE", Types.SMALLINT, "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN");
	}

	public ResultSet getPrimaryKeys(String catalog, String schemaName, String table) throws SQLException {
		return result(primaryKeyRows(catalog, schemaName, table, false), "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", Types.SMALLINT,
				"PK_NAME");
	}

	public ResultSet getImportedKeys(String catalog, String schemaName, String table) throws SQLException {
		return keys(null, null, null, catalog, schemaName, table);
	}

	public ResultSet getExportedKeys(String catalog, String schemaName, String table) throws SQLException {
		return keys(catalog, schemaName, table, null, null, null);
	}

	public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
			String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
		return keys(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable);
	}

	/* The foreign key columns from the given foreign key tables to the given primary key tables. */
	protected ResultSet keys(String pkCatalog, String pkSchema, String pkTable, String fkCatalog, String fkSchema,
			String fkTable) throws SQLException {
		ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
		for (Object[] dt : findTables(fkCatalog, fkSchema, fkTable, false)) {
			SourceTable t = (SourceTable) dt[1];
			for (SourceForeignKey fk : t.getForeignKeys()) {
				SourceTable to = fk.getToSourceTable();
				String toCatalog = null;
				String toSchema = null;
				String toTable = plain(fk.getToTableName());
				String pkName = null;
				if (to != null) {
					toCatalog = catalogOf(to.getParentDatabase() != null ? to.getParentDatabase() : (SourceDatabase) dt[0], to);
					toSchema = plain(to.getSchemaName());
					toTable = plain(to.getTableName());
					pkName = (to.getPrimaryKey() == null) ? null : to.getPrimaryKey().getName();
				}
				if (!same(pkCatalog, toCatalog) || !same(pkSchema, toSchema) || !same(pkTable, toTable)) {
					continue;
				}
				ArrayList<SourceField> fields = fk.getFields();
				ArrayList<String> toFields = fk.getFieldNames();
				for (int i = 0; fields != null && i < fields.size(); i++) {
					SourceField f = fields.get(i);
					String toField = (toFields != null && i < toFields.size()) ? plain(toFields.get(i)) : null;
					rows.add(row(toCatalog, toSchema, toTable, toField, catalogOf((SourceDatabase) dt[0], t),
							plain(t.getSchemaName()), plain(t.getTableName()), f == null ? null : plain(f.getColumnName()),
							(short) (i + 1), (short) fk.getUpdateRule(), (short) fk.getDeleteRule(), fk.getName(), pkName,
							(short) fk.getDeferrability()));
				}
			}
		}
		return result(rows, "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_CAT",
				"FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", Types.SMALLINT, "UPDATE_RULE",
				Types.SMALLINT, "DELETE_RULE", Types.SMALLINT, "FK_NAME", "PK_NAME", "DEFERRABILITY", Types.SMALLINT);
	}

	/**
	 * The schema knows no indexes but the primary keys: each is reported as a unique index.
	 */
	public ResultSet getIndexInfo(String catalog, String schemaName, String table, boolean unique, boolean approximate)
			throws SQLException {
		return result(primaryKeyRows(catalog, schemaName, table, true), "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "NON_UNIQUE", Types.BOOLEAN,
				"INDEX_QUALIFIER", "INDEX_NAME", "TYPE", Types.SMALLINT, "ORDINAL_POSITION", Types.SMALLINT,
				"COLUMN_NAME", "ASC_OR_DESC", "CARDINALITY", Types.BIGINT, "PAGES", Types.BIGINT, "FILTER_CONDITION");
	}

	/* One row per primary key column of the matching tables: getIndexInfo's columns if index, else getPrimaryKeys'. */
	private ArrayList<ArrayList<Object>> primaryKeyRows(String catalog, String schemaName, String table, boolean index) {
		ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
		for (Object[] dt : findTables(catalog, schemaName, table, false)) {
			SourceTable t = (SourceTable) dt[1];
			SourceKey pk = t.getPrimaryKey();
			if (pk == null || pk.getFields() == null) {
				continue;
			}
			short seq = 0;
			for (SourceField f : pk.getFields()) {
				seq++;
				if (f == null) {
					continue;
				}
				String cat = catalogOf((SourceDatabase) dt[0], t);
				if (index) {
					rows.add(row(cat, plain(t.getSchemaName()), plain(t.getTableName()), false, null, pk.getName(),
							(short) tableIndexOther, seq, plain(f.getColumnName()), "A", (long) t.getNumTuples(), 0L, null));
				} else {
					rows.add(row(cat, plain(t.getSchemaName()), plain(t.getTableName()), plain(f.getColumnName()), seq,
							pk.getName()));
				}
			}
		}
		return rows;
	}

	/**
	 * The primary key identifies a row best.
	 */
	public ResultSet getBestRowIdentifier(String catalog, String schemaName, String table, int scope, boolean nullable)
			throws SQLException {
		ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
		for (Object[] dt : findTables(catalog, schemaName, table, false)) {
			SourceKey pk = ((SourceTable) dt[1]).getPrimaryKey();
			for (int i = 0; pk != null && pk.getFields() != null && i < pk.getFields().size(); i++) {
				SourceField f = pk.getFields().get(i);
				if (f != null) {
					rows.add(row((short) bestRowSession, plain(f.getColumnName()), f.getDataType(),
							f.getDataTypeName(), f.getColumnSize(), null, (short) f.getDecimalDigits(),
							(short) bestRowNotPseudo));
				}
			}
		}
		return result(rows, "SCOPE", Types.SMALLINT, "COLUMN_NAME", "DATA_TYPE", Types.INTEGER, "TYPE_NAME",
				"COLUMN_SIZE", Types.INTEGER, "BUFFER_LENGTH", Types.INTEGER, "DECIMAL_DIGITS", Types.SMALLINT,
				"PSEUDO_COLUMN", Types.SMALLINT);
	}

	/**
	 * The types of values the engine handles.
	 */
	public ResultSet getTypeInfo() throws SQLException {
		int[] types = { Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.BOOLEAN, Types.SMALLINT, Types.INTEGER,
				Types.BIGINT, Types.REAL, Types.DOUBLE, Types.DECIMAL, Types.DATE, Types.TIME, Types.TIMESTAMP,
				Types.VARBINARY, Types.BLOB, Types.CLOB };
		ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
		for (int type : types) {
			boolean text = Attribute.isStringType(type);
			boolean number = Attribute.isNumberType(type);
			rows.add(row(Attribute.getTypeName(type), type, 0, text ? "'" : null, text ? "'" : null, null,
					(short) typeNullable, text, (short) (type == Types.BLOB || type == Types.CLOB ? typePredNone
							: typeSearchable), !number, false, false, null, (short) 0, (short) 0, null, null,
					number ? 10 : null));
		}
		return result(rows, "TYPE_NAME", "DATA_TYPE", Types.INTEGER, "PRECISION", Types.INTEGER, "LITERAL_PREFIX",
				"LITERAL_SUFFIX", "CREATE_PARAMS", "NULLABLE", Types.SMALLINT, "CASE_SENSITIVE", Types.BOOLEAN,
				"SEARCHABLE", Types.SMALLINT, "UNSIGNED_ATTRIBUTE", Types.BOOLEAN, "FIXED_PREC_SCALE", Types.BOOLEAN,
				"AUTO_INCREMENT", Types.BOOLEAN, "LOCAL_TYPE_NAME", "MINIMUM_SCALE", Types.SMALLINT, "MAXIMUM_SCALE",
				Types.SMALLINT, "SQL_DATA_TYPE", Types.INTEGER, "SQL_DATETIME_SUB", Types.INTEGER, "NUM_PREC_RADIX",
				Types.INTEGER);
	}

	/* ---------------- objects the schema does not have: empty results ---------------- */

	private static ResultSet none(Object... cols) throws SQLException {
		return result(new ArrayList<ArrayList<Object>>(), cols);
	}

	public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
		return none("PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "RESERVED1", "RESERVED2", "RESERVED3",
				"REMARKS", "PROCEDURE_TYPE", Types.SMALLINT, "SPECIFIC_NAME");
	}

	public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
			String columnNamePattern) throws SQLException {
		return none("PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", Types.SMALLINT,
				"DATA_TYPE", Types.INTEGER, "TYPE_NAME", "PRECISION", Types.INTEGER, "LENGTH", Types.INTEGER, "SCALE",
				Types.SMALLINT, "RADIX", Types.SMALLINT, "NULLABLE", Types.SMALLINT, "REMARKS", "COLUMN_DEF",
				"SQL_DATA_TYPE", Types.INTEGER, "SQL_DATETIME_SUB", Types.INTEGER, "CHAR_OCTET_LENGTH", Types.INTEGER,
				"ORDINAL_POSITION", Types.INTEGER, "IS_NULLABLE", "SPECIFIC_NAME");
	}

	public ResultSet getColumnPrivileges(String catalog, String schemaName, String table, String columnNamePattern)
			throws SQLException {
		return none("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE",
				"IS_GRANTABLE");
	}

	public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
			throws SQLException {
		return none("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE");
	}

	public ResultSet getVersionColumns(String catalog, String schemaName, String table) throws SQLException {
		return none("SCOPE", Types.SMALLINT, "COLUMN_NAME", "DATA_TYPE", Types.INTEGER, "TYPE_NAME", "COLUMN_SIZE",
				Types.INTEGER, "BUFFER_LENGTH", Types.INTEGER, "DECIMAL_DIGITS", Types.SMALLINT, "PSEUDO_COLUMN",
				Types.SMALLINT);
	}

	public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types)
			throws SQLException {
		return none("TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "CLASS_NAME", "DATA_TYPE", Types.INTEGER, "REMARKS",
				"BASE_TYPE", Types.SMALLINT);
	}

	public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
		return none("TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SUPERTYPE_CAT", "SUPERTYPE_SCHEM", "SUPERTYPE_NAME");
	}

	public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
		return none("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "SUPERTABLE_NAME");
	}

	public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern,
			String attributeNamePattern) throws SQLException {
		return none("TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "ATTR_NAME", "DATA_TYPE", Types.INTEGER, "ATTR_TYPE_NAME",
				"ATTR_SIZE", Types.INTEGER, "DECIMAL_DIGITS", Types.INTEGER, "NUM_PREC_RADIX", Types.INTEGER,
				"NULLABLE", Types.INTEGER, "REMARKS", "ATTR_DEF", "SQL_DATA_TYPE", Types.INTEGER, "SQL_DATETIME_SUB",
				Types.INTEGER, "CHAR_OCTET_LENGTH", Types.INTEGER, "ORDINAL_POSITION", Types.INTEGER, "IS_NULLABLE",
				"SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE", Types.SMALLINT);
	}

	public ResultSet getClientInfoProperties() throws SQLException {
		return none("NAME", "MAX_LEN", Types.INTEGER, "DEFAULT_VALUE", "DESCRIPTION");
	}

	public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
			throws SQLException {
		return none("FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME", "REMARKS", "FUNCTION_TYPE", Types.SMALLINT,
				"SPECIFIC_NAME");
	}

	public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern,
			String columnNamePattern) throws SQLException {
		return none("FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME", "COLUMN_NAME", "COLUMN_TYPE", Types.SMALLINT,
				"DATA_TYPE", Types.INTEGER, "TYPE_NAME", "PRECISION", Types.INTEGER, "LENGTH", Types.INTEGER, "SCALE",
				Types.SMALLINT, "RADIX", Types.SMALLINT, "NULLABLE", Types.SMALLINT, "REMARKS", "CHAR_OCTET_LENGTH",
				Types.INTEGER, "ORDINAL_POSITION", Types.INTEGER, "IS_NULLABLE", "SPECIFIC_NAME");
	}

	public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
			String columnNamePattern) throws SQLException {
		return none("TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", Types.INTEGER,
				"COLUMN_SIZE", Types.INTEGER, "DECIMAL_DIGITS", Types.INTEGER, "NUM_PREC_RADIX", Types.INTEGER,
				"COLUMN_USAGE", "REMARKS", "CHAR_OCTET_LENGTH", Types.INTEGER, "IS_NULLABLE");
	}

	/* ---------------- capabilities ---------------- */

	// Result sets: forward-only or scroll-insensitive, read-only, changes of others not visible.
	public boolean supportsResultSetType(int type) throws SQLException {
		return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE;
	}
	public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
		return supportsResultSetType(type) && concurrency == ResultSet.CONCUR_READ_ONLY;
	}
	public boolean supportsResultSetHoldability(int holdability) throws SQLException {
		return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}
	public int getResultSetHoldability() throws SQLException { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
	public boolean ownUpdatesAreVisible(int type) throws SQLException { return false; }
	public boolean ownDeletesAreVisible(int type) throws SQLException { return false; }
	public boolean ownInsertsAreVisible(int type) throws SQLException { return false; }
	public boolean othersUpdatesAreVisible(int type) throws SQLException { return false; }
	public boolean othersDeletesAreVisible(int type) throws SQLException { return false; }
	public boolean othersInsertsAreVisible(int type) throws SQLException { return false; }
	public boolean updatesAreDetected(int type) throws SQLException { return false; }
	public boolean deletesAreDetected(int type) throws SQLException { return false; }
	public boolean insertsAreDetected(int type) throws SQLException { return false; }
	public boolean supportsMultipleResultSets() throws SQLException { return false; }
	public boolean supportsMultipleOpenResults() throws SQLException { return false; }
	public boolean supportsPositionedDelete() throws SQLException { return false; }
	public boolean supportsPositionedUpdate() throws SQLException { return false; }
	public boolean supportsSelectForUpdate() throws SQLException { return false; }
	public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return false; }
	public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
	public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return false; }
	public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return false; }
	public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }

	// Transactions: none.
	public int getDefaultTransactionIsolation() throws SQLException { return Connection.TRANSACTION_NONE; }
	public boolean supportsTransactions() throws SQLException { return false; }
	public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
		return level == Connection.TRANSACTION_NONE;
	}
	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
	public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
	public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
	public boolean supportsSavepoints() throws SQLException { return false; }
	public boolean supportsMultipleTransactions() throws SQLException { return false; }
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }

	// Statements.
	public boolean supportsBatchUpdates() throws SQLException { return true; }
	public boolean supportsGetGeneratedKeys() throws SQLException { return true; }
	public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
	public boolean supportsNamedParameters() throws SQLException { return false; }
	public boolean supportsStatementPooling() throws SQLException { return false; }
	public boolean supportsStoredProcedures() throws SQLException { return false; }
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
	public boolean allProceduresAreCallable() throws SQLException { return false; }
	public boolean allTablesAreSelectable() throws SQLException { return true; }
	public boolean locatorsUpdateCopy() throws SQLException { return true; }
	public int getSQLStateType() throws SQLException { return sqlStateSQL; }
	public int getJDBCMajorVersion() throws SQLException { return 4; }
	public int getJDBCMinorVersion() throws SQLException { return 2; }

	// SQL supported: SELECT with joins, outer joins, grouping, ordering, subqueries and unions.
	public boolean supportsAlterTableWithAddColumn() throws SQLException { return false; }
	public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
	public boolean supportsColumnAliasing() throws SQLException { return true; }
	public boolean nullPlusNonNullIsNull() throws SQLException { return true; }
	public boolean supportsConvert() throws SQLException { return true; }
	public boolean supportsConvert(int fromType, int toType) throws SQLException { return true; }
	public boolean supportsTableCorrelationNames() throws SQLException { return true; }
	public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
	public boolean supportsExpressionsInOrderBy() throws SQLException { return true; }
	public boolean supportsOrderByUnrelated() throws SQLException { return true; }
	public boolean supportsGroupBy() throws SQLException { return true; }
	public boolean supportsGroupByUnrelated() throws SQLException { return true; }
	public boolean supportsGroupByBeyondSelect() throws SQLException { return true; }
	public boolean supportsLikeEscapeClause() throws SQLException { return false; }
	public boolean supportsNonNullableColumns() throws SQLException { return true; }
	public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
	public boolean supportsCoreSQLGrammar() throws SQLException { return false; }
	public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
	public boolean supportsANSI92EntryLevelSQL() throws SQLException { return true; }
	public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
	public boolean supportsANSI92FullSQL() throws SQLException { return false; }
	public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
	public boolean supportsOuterJoins() throws SQLException { return true; }
	public boolean supportsFullOuterJoins() throws SQLException { return true; }
	public boolean supportsLimitedOuterJoins() throws SQLException { return true; }
	public boolean supportsSubqueriesInComparisons() throws SQLException { return true; }
	public boolean supportsSubqueriesInExists() throws SQLException { return true; }
	public boolean supportsSubqueriesInIns() throws SQLException { return true; }
	public boolean supportsSubqueriesInQuantifieds() throws SQLException { return true; }
	public boolean supportsCorrelatedSubqueries() throws SQLException { return true; }
	public boolean supportsUnion() throws SQLException { return true; }
	public boolean supportsUnionAll() throws SQLException { return true; }
	public String getSQLKeywords() throws SQLException { return "LIMIT,OFFSET,TOP,UPSERT,EXPLAIN"; }
	public String getNumericFunctions() throws SQLException { return ""; }
	public String getStringFunctions() throws SQLException { return ""; }
	public String getSystemFunctions() throws SQLException { return ""; }
	public String getTimeDateFunctions() throws SQLException { return ""; }
	public String getSearchStringEscape() throws SQLException { return "\\"; }
	public String getExtraNameCharacters() throws SQLException { return ""; }

	// Names: a catalog is qualified at the start with '.', identifiers keep their case.
	public String getSchemaTerm() throws SQLException { return "schema"; }
	public String getProcedureTerm() throws SQLException { return "procedure"; }
	public String getCatalogTerm() throws SQLException { return "database"; }
	public boolean isCatalogAtStart() throws SQLException { return true; }
	public String getCatalogSeparator() throws SQLException { return "."; }
	public boolean supportsSchemasInDataManipulation() throws SQLException { return true; }
	public boolean supportsSchemasInProcedureCalls() throws SQLException { return false; }
	public boolean supportsSchemasInTableDefinitions() throws SQLException { return true; }
	public boolean supportsSchemasInIndexDefinitions() throws SQLException { return true; }
	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
	public boolean supportsCatalogsInDataManipulation() throws SQLException { return true; }
	public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }
	public boolean supportsCatalogsInTableDefinitions() throws SQLException { return true; }
	public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return true; }
	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
	public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
	public boolean storesUpperCaseIdentifiers() throws SQLException { return false; }
	public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
	public boolean storesMixedCaseIdentifiers() throws SQLException { return true; }
	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return true; }
	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return true; }

	// Sorting of nulls depends on the sources; files are not used.
	public boolean nullsAreSortedHigh() throws SQLException { return false; }
	public boolean nullsAreSortedLow() throws SQLException { return true; }
	public boolean nullsAreSortedAtStart() throws SQLException { return false; }
	public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
	public boolean usesLocalFiles() throws SQLException { return false; }
	public boolean usesLocalFilePerTable() throws SQLException { return false; }

	// Limits: 0 means no known limit.
	public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
	public int getMaxCharLiteralLength() throws SQLException { return 0; }
	public int getMaxColumnNameLength() throws SQLException { return 0; }
	public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
	public int getMaxColumnsInIndex() throws SQLException { return 0; }
	public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
	public int getMaxColumnsInSelect() throws SQLException { return 0; }
	public int getMaxColumnsInTable() throws SQLException { return 0; }
	public int getMaxConnections() throws SQLException { return 0; }
	public int getMaxCursorNameLength() throws SQLException { return 0; }
	public int getMaxIndexLength() throws SQLException { return 0; }
	public int getMaxSchemaNameLength() throws SQLException { return 0; }
	public int getMaxProcedureNameLength() throws SQLException { return 0; }
	public int getMaxCatalogNameLength() throws SQLException { return 0; }
	public int getMaxRowSize() throws SQLException { return 0; }
	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
	public int getMaxStatementLength() throws SQLException { return 0; }
	public int getMaxStatements() throws SQLException { return 0; }
	public int getMaxTableNameLength() throws SQLException { return 0; }
	public int getMaxTablesInSelect() throws SQLException { return 0; }
	public int getMaxUserNameLength() throws SQLException { return 0; }

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		try {
			return iface.cast(this);
		} catch (ClassCastException cce) {
			throw new SQLException("ERROR: Failed to wrap to " + iface.toString());
		}
	}
}
