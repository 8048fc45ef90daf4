/*
 * Loads an XML mapping document into static lookup tables and uses them to turn function calls in
 * logical query expression trees into SQL or Pig text for a particular source database. load must
 * run before any lookup, because every other method reads only the maps it fills. To translate a
 * call, the code first resolves the name to a global function, trying an entry for that argument
 * count before the bare name. It then looks for a database-specific version by walking the
 * database's parent-dialect chain, and falls back to the global template and finally to the
 * literal call. Type lookups follow the same dialect chain, and getDatabase picks a loaded
 * database entry from a source's reported product name and version.
 */
package unity.mapping;

import java.io.BufferedReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import unity.annotation.CommonMethods;
import unity.annotation.SourceDatabase;
import unity.engine.Relation;
import unity.jdbc.UnityDriver;
import unity.query.GQDatabaseRef;
import unity.query.LQExprNode;
import unity.query.LQGroupByNode;
import unity.query.LQNode;
import unity.query.LQOrderByNode;
import unity.query.LQTreeConstants;

public class DatabaseMapping
{
	/**
	 * Global functions keyed by GlobalFunction.getKey; getFunction looks them up either as
	 * NAME-argcount or as the bare upper-cased NAME.
	 */
	private static HashMap<String, GlobalFunction> functions = new HashMap<String, GlobalFunction>();
	/**
	 * Loaded databases by id; also the target of the parent-dialect links followed by
	 * findDatabaseFunction and findDatabaseType.
	 */
	private static HashMap<Integer, Database> databases = new HashMap<Integer, Database>();
	/**
	 * A TreeMap, so getDrivers yields the drivers in name order.
	 */
	private static TreeMap<String, Driver> drivers = new TreeMap<String, Driver>();
	/**
	 * Database-specific functions, looked up in findDatabaseFunction by the key database id, a
	 * dash, then unity function id.
	 */
	private static HashMap<String, DatabaseFunction> dbfunctions = new HashMap<String, DatabaseFunction>();
	/**
	 * Unity types by unity id; these are the fallback when no database or dialect defines its own
	 * type.
	 */
	private static HashMap<Integer, TypeInfo> types = new HashMap<Integer, TypeInfo>();
	
	//loads the mappings from the given xml reader
	public static void load(BufferedReader xmlReader) throws SQLException
	{
		// Sections are read by position from the root's children: types, databases, drivers,
		// global functions, then database-specific functions. The maps are never cleared, so a
		// second load adds to the earlier entries and overwrites those with equal keys.
		Document doc = null;
		try
		{
			// Any failure in configuring the factory or in parsing, including a feature name the
			// parser rejects, is caught below and rethrown as SQLException.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			doc = factory.newDocumentBuilder().parse(new InputSource(xmlReader));
		} catch (Exception e)
		{
			// The localized prefix is followed by the cause's own text, so the parser's message
			// reaches the caller.
			throw new SQLException(UnityDriver.i18n.getString("DatabaseMapping.ReadFileError") + e.toString());
		}
		// Exactly one leading text node is skipped; the node after it must be the types section
		// element, and the same rule holds before each later section.
		Node section = doc.getDocumentElement().getFirstChild();
		if (section.getNodeType() == Node.TEXT_NODE)
			section = section.getNextSibling();
		
		Node n = section.getFirstChild();
		while (n != null)
		{
			if (n.getNodeName().equals("UnityType"))
			{
				TypeInfo type = new TypeInfo();
				type.importXML(n);
				// A later type with the same unity id replaces an earlier one.
				types.put(type.getUnityId(), type);
			}
			n = n.getNextSibling();
		}

		section = section.getNextSibling();
		if (section.getNodeType() == Node.TEXT_NODE)
			section = section.getNextSibling();
		n = section.getFirstChild();
		while (n != null)
		{
			if (n.getNodeName().equals("Database"))
			{
				Database db = new Database();
				db.importXML(n);
				databases.put(db.getDatabaseId(), db);
			}
			n = n.getNextSibling();
		}

		section = section.getNextSibling();
		if (section.getNodeType() == Node.TEXT_NODE)
			section = section.getNextSibling();
		n = section.getFirstChild();
		while (n != null)
		{
			if (n.getNodeName().equals("Driver"))
			{
				Driver drvr = new Driver();
				drvr.importXML(n);
				drivers.put(drvr.getName(), drvr);
			}
			n = n.getNextSibling();
		}

		section = section.getNextSibling();
		if (section.getNodeType() == Node.TEXT_NODE)
			section = section.getNextSibling();
		n = section.getFirstChild();
		while (n != null)
		{
			if (n.getNodeName().equals("Function"))
			{
				GlobalFunction func = new GlobalFunction();
				func.importXML(n);
				functions.put(func.getKey(), func);
			}
			n = n.getNextSibling();
		}
		
		// Database-specific functions come last because each entry names a database id that must
		// already be in databases.
		section = section.getNextSibling();
		if (section.getNodeType() == Node.TEXT_NODE)
			section = section.getNextSibling();
		n = section.getFirstChild();
		while (n != null)
		{
			if (n.getNodeName().equals("Database"))
			{
				Node n1 = n.getFirstChild();
				if (n1.getNodeType() == Node.TEXT_NODE)
					n1 = n1.getNextSibling();
				// The first element child gives the database id through CommonMethods.getName;
				// non-numeric text throws NumberFormatException, which is not wrapped as
				// SQLException.
				Database db = databases.get(Integer.parseInt(CommonMethods.getName(n1)));
				// Entries for database ids that were not loaded are skipped silently.
				if (db != null)
				{
					n1 = n1.getNextSibling();
					if (n1.getNodeType() == Node.TEXT_NODE)
						n1 = n1.getNextSibling();
					// The second element child holds the Function entries for this database.
					n1 = n1.getFirstChild();
					while (n1 != null)
					{
						if (n1.getNodeName().equals("Function"))
						{
							DatabaseFunction df = new DatabaseFunction(db);
							df.importXML(n1);
							dbfunctions.put(df.getKey(), df);
						}
						n1 = n1.getNextSibling();
					}
				}
			}
			n = n.getNextSibling();
		}
	}
	
	//converts the given LQExprNode to it's database system equivalent
	//creates a string buffer of length 100 to build the result
	//returns the resulting string
	public static String convert(LQExprNode expr)
	{
		// Three levels are tried in order: a database-specific mapping, the global template with
		// rendered children, then the call written out literally.
		StringBuffer wrk = new StringBuffer(100);
		GQDatabaseRef db = expr.getDatabase();
		// Lookup uses the upper-cased name, but the literal fallback below writes the content as
		// given.
		String name = expr.getContent().toString().toUpperCase();
		// A mapping defined by the database or inherited from a parent dialect takes precedence
		// over the global template.
		DatabaseFunction df = getMapping(name, db, expr);
		if (df != null)
			return df.generate(expr);
		GlobalFunction func = getFunction(name, expr);
		if (func != null)
		{
			ArrayList<String> params = DatabaseFunction.generateChildren(expr);
			return DatabaseFunction.generate(func.getExprText(), expr, params);
		}
		// With no mapping at all, the call is emitted as written; for example name f with children
		// a and b gives f(a,b). Children that are not LQExprNode are left out.
		wrk.append(expr.getContent() + "(");
		if (expr.getNumChildren() > 0)
		{
			LQNode n = expr.getChild(0);
			if (n instanceof LQExprNode)
				wrk.append(((LQExprNode)n).generateSQL());
			for (int i = 1; i < expr.getNumChildren(); i++)
				if (expr.getChild(i) instanceof LQExprNode)
					wrk.append(',' + ((LQExprNode)expr.getChild(i)).generateSQL());
		}
		wrk.append(')');
		return wrk.toString();
	}
	
	public static void addOver(LQExprNode expr, StringBuilder sql)
	{
		String order = null, partition = null;

		int i = 0;
		int count = expr.getNumChildren();
		boolean over = false;
		// The loop has an empty body: it only advances i past the argument children, stopping at
		// the first non-expression child, where a group-by and then an order-by may follow.
		for (; i < count && expr.getChild(i) instanceof LQExprNode; i++);
		// group by node giving the partition
		if (i < expr.getNumChildren() && expr.getChild(i).getType() == LQTreeConstants.LQ_GROUPBY)
		{
			partition = ((LQGroupByNode)expr.getChild(i)).toStringPartitionBy();
			i++;
			// over records that partition text precedes the order, so ORDER BY then needs a
			// leading space.
			over = true;
		}
		// order by node
		if (i < expr.getNumChildren() && expr.getChild(i).getType() == LQTreeConstants.LQ_ORDERBY)
			order = ((LQOrderByNode)expr.getChild(i)).generateSQL();
		// Generated text containing WITHIN GROUP gets its order inside parentheses, for example X
		// WITHIN GROUP becomes X WITHIN GROUP (ORDER BY o) OVER (p). A match at index 0 is not
		// counted.
		if (sql.indexOf("WITHIN GROUP") > 0)
		{
			sql.append(" (ORDER BY ");
			if (order != null)
				sql.append(order);
			sql.append(") OVER (");
			if (partition != null)
				sql.append(partition);
			sql.append(')');
		} else
		{
			// Otherwise, partition p with order o gives " OVER (p ORDER BY o)", order alone gives
			// " OVER (ORDER BY o)", and neither gives " OVER ()".
			sql.append(" OVER (");
			if (partition != null)
				sql.append(partition);
			if (order != null)
			{
				if (!over)
					sql.append("ORDER BY ");
				else
					sql.append(" ORDER BY ");
				sql.append(order);
			}
			sql.append(')');
		}
	}
	
	//converts the given table function to it's database system equivalent
	//creates a string builder of length 100 to build the result
	//returns the resulting string
	public static String convertTableFunction(LQExprNode expr)
	{
		// Uses the same three-level lookup as convert, but addOver appends an OVER clause to every
		// result, even when no partition or order child exists.
		StringBuilder sql = new StringBuilder(100);
		GQDatabaseRef db = expr.getDatabase();
		String name = expr.getContent().toString().toUpperCase();
		DatabaseFunction df = getMapping(name, db, expr);
		if (df != null)
		{
			sql.append(df.generate(expr));
			addOver(expr, sql);
			return sql.toString();
		}
		GlobalFunction func = getFunction(name, expr);
		if (func != null)
		{
			ArrayList<String> params = DatabaseFunction.generateChildren(expr);
			sql.append(DatabaseFunction.generate(func.getExprText(), expr, params));
			addOver(expr, sql);
			return sql.toString();
		}
		sql.append(expr.getContent() + "(");
		if (expr.getNumChildren() > 0)
		{
			LQNode n = expr.getChild(0);
			if (n instanceof LQExprNode)
				sql.append(((LQExprNode)n).generateSQL());
			for (int i = 1; i < expr.getNumChildren(); i++)
				if (expr.getChild(i) instanceof LQExprNode)
					sql.append(',' + ((LQExprNode)expr.getChild(i)).generateSQL());
		}
		sql.append(')');
		addOver(expr, sql);
		return sql.toString();
	}
	
	//converts the given LQExprNode to it's database system equivalent
	//the LQExprNode is expected to be from pig grammar
	//creates a string buffer of length 100 to build the result
	//returns the resulting string
	public static String convertPig(LQExprNode expr, Relation relation)
	{
		// Only the global-template and literal paths render children against the relation; a
		// database mapping is rendered by df.generate exactly as in convert.
		StringBuffer wrk = new StringBuffer(100);
		GQDatabaseRef db = expr.getDatabase();
		String name = expr.getContent().toString().toUpperCase();
		DatabaseFunction df = getMapping(name, db, expr);
		if (df != null)
			return df.generate(expr);
		GlobalFunction func = getFunction(name, expr);
		if (func != null)
		{
			ArrayList<String> params = DatabaseFunction.generateChildrenPig(expr, relation);
			return DatabaseFunction.generate(func.getExprText(), expr, params);
		}
		wrk.append(expr.getContent() + "(");
		if (expr.getNumChildren() > 0)
		{
			// Every child must be an LQExprNode here; any other node type makes the cast throw
			// ClassCastException.
			LQExprNode n = (LQExprNode)expr.getChild(0);
			wrk.append(n.generatePig(relation));
			for (int i = 1; i < expr.getNumChildren(); i++)
				wrk.append(',' + ((LQExprNode)expr.getChild(i)).generatePig(relation));
		}
		wrk.append(')');
		return wrk.toString();
	}

	//converts the given function to its equivalent in the database of parent
	//uses the given parameter strings
	//returns the content of parent if there is no mapping
	public static String convert(String key, LQNode parent, ArrayList<String> params, LQExprNode expr)
	{
		// There is no global fallback here. When neither the database nor its parent dialects map
		// key, the parent node's content is returned unchanged and params is ignored.
		StringBuffer wrk = new StringBuffer(100);
		DatabaseFunction f = getMapping(key, parent.getDatabase(), expr);
		if (f == null)
		{
			wrk.append(parent.getContent());
			return wrk.toString();
		}
		else
			return DatabaseFunction.generate(f.getExprText(), parent, params);
	}

	//converts the given function using its mapping text
	//falls back to the unity mapping if the database has none
	public static String convertUnity(String key, LQNode n, ArrayList<String> params, LQExprNode expr)
	{		
		// The text is the database mapping if there is one, else the global template, else empty;
		// it is expanded with the given params in every case.
		String f = getMappingText(key, n.getDatabase(), expr);		
		return DatabaseFunction.generate(f, n, params);
	}
	
	//checks to see if the given function is supported by the given database
	//returns 2 if it is not supported, 0 if there is no mapping and 1 if it is supported
	public static int isSupported(String name, GQDatabaseRef dbRef, LQExprNode expr)
	{
		// Returns 0 only when no global function exists. Returns 2 for a null reference, a missing
		// source database, an unloaded database id, no mapping anywhere in the dialect chain, or a
		// mapping marked unsupported.
		GlobalFunction gf = getFunction(name, expr);
		if (gf == null)
			return 0;
		if (dbRef == null)
			return 2;
		SourceDatabase sd = dbRef.getDatabase();
		if (sd == null)
			return 2;
		Database db = databases.get(sd.getDatabaseId());
		if (db == null)
			return 2;
		DatabaseFunction df = findDatabaseFunction(db, gf.getUnityId());
		if (df != null)
			return 1;
		return 2;
	}
	
	public static DatabaseFunction findDatabaseFunction(Database db, int unityId)
	{
		// Walks from db up through its parent dialects, stopping at a database whose parent id is
		// 0.
		while (true)
		{
			// For example, database 7 and unity function 12 give the key "7-12".
			String key = db.getDatabaseId() + "-" + unityId;
			DatabaseFunction df = dbfunctions.get(key);
			if (df != null)
			{
				// The nearest mapping decides: an entry marked unsupported returns null without
				// looking at parent dialects.
				if (df.isSupported())
					return df;
				return null;
			}
			if (db.getParentDialect() == 0)
				break;
			db = databases.get(db.getParentDialect());
		}
		return null;
	}

	//looks for mapping of the specified GQDatabaseRef and Name
	//returns null if there is no mapping
	public static DatabaseFunction getMapping(String name, GQDatabaseRef db, LQExprNode expr)
	{
		// Applies the same guards as isSupported but returns the DatabaseFunction itself, or null
		// where isSupported would return 0 or 2.
		GlobalFunction gf = getFunction(name, expr);
		if (gf == null)
			return null;
		if (db == null)
			return null;
		SourceDatabase sd = db.getDatabase();
		if (sd == null)
			return null;
		Database d = databases.get(sd.getDatabaseId());
		if (d == null)
			return null;
		return findDatabaseFunction(d, gf.getUnityId());
	}
	
	public static TypeInfo getUnityType(int typeId)
	{
		return types.get(typeId);
	}
	
	public static TypeInfo getDatabaseType(int typeId, int dbId)
	{
		// Order of lookup: the database's own types, then its parent dialects, then the unity
		// type. An unknown dbId goes straight to the unity type.
		Database db = databases.get(dbId);
		if (db != null)
		{
			TypeInfo ti = findDatabaseType(typeId, db);
			if (ti != null)
				return ti;
		}
		return types.get(typeId);
	}
	
	public static TypeInfo findDatabaseType(int typeId, Database db)
	{
		// Follows the same parent-dialect walk as findDatabaseFunction, returning the first type
		// any dialect in the chain defines.
		while (true)
		{
			TypeInfo ti = db.getType(typeId);
			if (ti != null)
				return ti;
			if (db.getParentDialect() == 0)
				break;
			db = databases.get(db.getParentDialect());
		}
		return null;
	}
	
	//gets the text for the mapping of the given name and database
	//if there is no mapping, goes to the general mapping
	//returns empty string if there is no general mapping
	public static String getMappingText(String name, GQDatabaseRef db, LQExprNode expr)
	{
		// With no database reference, or no mapping in the dialect chain, the global template text
		// is used; the result is empty only when the name is unknown globally.
		if (db == null)
		{
			GlobalFunction gf = getFunction(name, expr);
			if (gf == null)
				return "";
			return gf.getExprText();
		}
		DatabaseFunction df = getMapping(name, db, expr);
		if (df == null)
		{
			GlobalFunction gf = getFunction(name, expr);
			if (gf == null)
				return "";
			return gf.getExprText();
		}
		return df.getExprText();
	}
	
	//get the global function of the given name
	//returns null if there is no function
	public static GlobalFunction getFunction(String name, LQExprNode expr)
	{
		name = name.toUpperCase();
		if (expr != null)
		{
			// The arity-specific entry is tried first; for example name substr with three children
			// tries "SUBSTR-3" before "SUBSTR". With a null expr, only the bare name is tried.
			String key = name + '-' + expr.getNumChildren();
			GlobalFunction f = functions.get(key);
			if (f != null)
				return f;
		}
		GlobalFunction f = functions.get(name);
		if (f != null)
			return f;
		return null;
	}
	
	public static Database getDatabase(SourceDatabase sd)
	{
		Database d = null;
		// The lower-cased product name is tested against each branch's token in turn, and the
		// first match wins. Versions are also matched by substring, with a default entry in most
		// branches. The result is null when no branch matches or the chosen name is not among the
		// loaded databases.
		String productName = sd.getDatabaseProductName().toLowerCase();
		String productVersion = sd.getDatabaseProductVersion();
		if (productName.contains("microsoft sql"))
		{
			// The version is split on dots; the first token is the major version, and for one
			// major the second token chooses between two entries. For example, "11.0.2100" yields
			// major "11".
			StringTokenizer st = new StringTokenizer(productVersion, ".");
			String major = st.nextToken();
			String minor = st.nextToken();
			if (major != null && minor != null)
			{
				if (major.equals("6"))
					d = findDatabase("Microsoft SQL Server 6.5");
				else if (major.equals("7"))
					d = findDatabase("Microsoft SQL Server 7.0");
				else if (major.equals("8"))
					d = findDatabase("Microsoft SQL Server 2000");
				else if (major.equals("9"))
					d = findDatabase("Microsoft SQL Server 2005");
				else if (major.equals("10") && minor.equals("00"))
					d = findDatabase("Microsoft SQL Server 2008");
				else if (major.equals("10") && minor.equals("5"))
					d = findDatabase("Microsoft SQL Server 2010");
				else if (major.equals("11"))
					d = findDatabase("Microsoft SQL Server 2012");
				else if (major.equals("12"))
					d = findDatabase("Microsoft SQL Server 2014/Azure SQL");
				else if (major.equals("13"))
					d = findDatabase("Microsoft SQL Server 2016");
				else if (major.equals("14"))
					d = findDatabase("Microsoft SQL Server 2017");
				else if (major.equals("15"))
					d = findDatabase("Microsoft SQL Server 2019");
			}
			else
				d = findDatabase("Microsoft SQL Server 2019");
			// Unknown major versions, or names missing from the loaded databases, fall back to
			// this branch's default entry.
			if (d == null)
				d = findDatabase("Microsoft SQL Server 2019");
		}
		else if (productName.contains("access"))
		{
			d = findDatabase("Microsoft Access 2019");
			if (productVersion.contains("16.1") || productVersion.contains("2019"))
				d = findDatabase("Microsoft Access 2019");
			else if (productVersion.contains("16.0") || productVersion.contains("2016"))
				d = findDatabase("Microsoft Access 2016");
			if (productVersion.contains("15.0") || productVersion.contains("2013"))
				d = findDatabase("Microsoft Access 2013");
			else if (productVersion.contains("5.0"))
				d = findDatabase("Microsoft Access 2010");
			else if (productVersion.contains("4.0"))
				d = findDatabase("Microsoft Access 2007");
			else if (productVersion.contains("2003"))
				d = findDatabase("Microsoft Access 2003");
			else if (productVersion.contains("2002"))
				d = findDatabase("Microsoft Access 2002");
			else if (productVersion.contains("2000"))
				d = findDatabase("Microsoft Access 2000");
			else if (productVersion.contains("3.5"))
				d = findDatabase("Microsoft Access 97");
		}
		else if (productName.contains("excel"))
		{
			d = findDatabase("Microsoft Excel 2019");
			if (productVersion.contains("12"))
				d = findDatabase("Microsoft Excel 2010");
		}
		else if (productName.contains("mysql"))
		{
			if (productVersion.contains("8.0"))
				d = findDatabase("MySQL 8");
			else if (productVersion.contains("5.7"))
				d = findDatabase("MySQL 5.7");
			else if (productVersion.contains("5.5"))
				d = findDatabase("MySQL 5.5");
			else if (productVersion.contains("5.1"))
				d = findDatabase("MySQL 5.1");
			else 
				d = findDatabase("MySQL 8");
		}
		else if (productName.contains("mariadb"))
			d = findDatabase("MariaDB 10");
		else if (productName.contains("mongo"))
		{
			if (productVersion.contains("4"))
				d = findDatabase("MongoDB v4");
			else if (productVersion.contains("3"))
				d = findDatabase("MongoDB v3");
			else if (productVersion.contains("2"))
				d = findDatabase("MongoDB 2.4");
			else
				d = findDatabase("MongoDB v4");
		}
		else if (productName.contains("postgres"))
		{
			// An empty version goes to the default. Otherwise two-digit substrings are checked
			// before the first character; for example "9.6.3" contains none of them and is chosen
			// by its leading '9'.
			if (productVersion != null && productVersion.length() > 0)
			{
				if (productVersion.contains("12"))
					d = findDatabase("PostgreSQL 12");
				else if (productVersion.contains("11"))
					d = findDatabase("PostgreSQL 11");
				else if (productVersion.contains("10"))
					d = findDatabase("PostgreSQL 10");
				else if (productVersion.charAt(0) == '9')
					d = findDatabase("PostgreSQL 9");
				else if (productVersion.charAt(0) == '8')
					d = findDatabase("PostgreSQL 8");
				else if (productVersion.charAt(0) == '7')
					d = findDatabase("PostgreSQL 7");
				else if (productVersion.charAt(0) == '6')
					d = findDatabase("PostgreSQL 6");
				else
					d = findDatabase("PostgreSQL 12");
			}
			else
				d = findDatabase("PostgreSQL 12");
		}
		else if (productName.contains("hsql"))
		{
			// For example, "2.3.4" contains none of the listed minor versions, so startsWith("2.")
			// picks the newest 2.x entry; any other version gets the oldest listed entry.
			if (productVersion.contains("2.5"))
				d = findDatabase("HSQLDB 2.5");
			else if (productVersion.contains("2.2"))
				d = findDatabase("HSQLDB 2.2");
			else if (productVersion.contains("2.1"))
				d = findDatabase("HSQLDB 2.1");
			else if (productVersion.startsWith("2."))
				d = findDatabase("HSQLDB 2.5");
			else 
				d = findDatabase("HSQLDB 1.8");
		}
		else if (productName.contains("teradata"))
		{
			if (productVersion.contains("16"))
				d = findDatabase("Teradata 16");
			else if (productVersion.contains("15"))
				d = findDatabase("Teradata 15");
			else if (productVersion.contains("14"))
				d = findDatabase("Teradata 14");
			else if (productVersion.contains("13"))
				d = findDatabase("Teradata 13");
			else if (productVersion.contains("12"))
				d = findDatabase("Teradata 12");
			else 
				d = findDatabase("Teradata 16");
		}
		else if (productName.contains("anywhere"))
		{
			if (productVersion.contains("12"))
				d = findDatabase("Sybase SQL Anywhere 12");
			else if (productVersion.contains("11"))
				d = findDatabase("Sybase SQL Anywhere 11");
			else if (productVersion.contains("10"))
				d = findDatabase("Sybase SQL Anywhere 10");
			else if (productVersion.contains("9"))
				d = findDatabase("Sybase SQL Anywhere 9");
			else if (productVersion.contains("8"))
				d = findDatabase("Sybase SQL Anywhere 8");
			else if (productVersion.contains("7"))
				d = findDatabase("Sybase SQL Anywhere 7");
			else 
				d = findDatabase("Sybase SQL Anywhere 12");
		}
		else if (productName.contains("adaptive"))
			d = findDatabase("Sybase Adaptive Enterprise Server 15.5");
		else if (productName.contains("oracle"))
		{
			if (productVersion.contains("19"))
				d = findDatabase("Oracle19c");
			else if (productVersion.contains("18"))
				d = findDatabase("Oracle18c");
			else if (productVersion.contains("12"))
				d = findDatabase("Oracle12c");
			else if (productVersion.contains("11"))
				d = findDatabase("Oracle11g");
			else if (productVersion.contains("10"))
				d = findDatabase("Oracle10g");
			else if (productVersion.contains("9"))
				d = findDatabase("Oracle9i");
			else if (productVersion.contains("8"))
				d = findDatabase("Oracle8i");
			else 
				d = findDatabase("Oracle19c");
		}
		else if (productName.contains("pervasive"))
		{
			if (productVersion.contains("11"))
				d = findDatabase("Pervasive PSQL v11/12");
			else if (productVersion.contains("10"))
				d = findDatabase("Pervasive PSQL v10");
			else if (productVersion.contains("9"))
				d = findDatabase("Pervasive PSQL v9");
			else if (productVersion.contains("8"))
				d = findDatabase("Pervasive.SQL v8");
			else if (productVersion.contains("7"))
				d = findDatabase("Pervasive.SQL 7");
			else 
				d = findDatabase("Pervasive PSQL v11/12");
		}
		else if (productName.contains("db2"))
		{
			if (productVersion.contains("10"))
				d = findDatabase("IBM DB2 10");
			else if (productVersion.contains("9"))
				d = findDatabase("IBM DB2 9");
			else 
				d = findDatabase("IBM DB2 10");
		}
		else if (productName.contains("sqlite"))
		{
			if (productVersion.contains("3"))
				d = findDatabase("SQLite v3");
			else if (productVersion.contains("2"))
				d = findDatabase("SQLite v2");
			else if (productVersion.contains("1"))
				d = findDatabase("SQLite v1");
			else 
				d = findDatabase("SQLite v3");
		}
		else if (productName.contains("firebird"))
			d = findDatabase("Firebird v2");
		else if (productName.contains("service"))
			d = findDatabase("ServiceNow");
		else if (productName.contains("mongo"))
			d = findDatabase("MongoDB 2.2");
		else if (productName.contains("parstream"))
			d = findDatabase("ParStream");
		else if (productName.contains("cassandra"))
			d = findDatabase("Cassandra");
		else if (productName.contains("splunk"))
			d = findDatabase("Splunk");
		else if (productName.contains("greenplum"))
			d = findDatabase("Greenplum");
		else if (productName.contains("quandl"))
			d = findDatabase("Quandl");
		// Null when no branch matched or findDatabase found no loaded entry with that name.
		return d;
	}
	
	public static int getDatabaseId(SourceDatabase sd)
	{
		Database d = getDatabase(sd);
		if (d != null)
			return d.getDatabaseId();
		// 1000 is returned whenever getDatabase finds no loaded database.
		return 1000;
	}
	
	//finds the database of the given name
	//returns null if the database isn't found
	public static Database findDatabase(String name)
	{
		// A linear scan that compares product names case-insensitively; if two databases share a
		// name, the one returned depends on HashMap iteration order.
		for (Map.Entry<Integer, Database> entry : databases.entrySet())
		{
			Database tmp = entry.getValue();
			if (tmp.getProductName().equalsIgnoreCase(name))
				return tmp;
		}
		return null;
	}
	
	//get the database with the given Id
	//returns null if the database isn't present
	public static Database getDatabase(int Id)
	{
		return databases.get(Id);
	}
	
	//gets the list of driver mappings
	public static Map<String, Driver> getDrivers()
	{
		// The shared TreeMap itself is returned, so changes made by the caller alter the loaded
		// mappings.
		return drivers;
	}
	
	/**
	 * Used to determine if a source database is MongoDB or not
	 * @param sd the source database object to test
	 * @return true if the source database is MongoDB, false otherwise
	 */
	public static boolean isMongo(SourceDatabase sd)
	{
		if (sd == null)
			return false;
		String driverName = sd.getDriverName();
		// A case-sensitive substring test on the driver name, not on the product name that
		// getDatabase uses.
		return driverName.contains("mongo");
	}
}
