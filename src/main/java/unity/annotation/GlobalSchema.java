package unity.annotation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unity.io.FileManager;
import unity.query.GQTableRef;
import unity.util.EncryptDecrypt;

/**
 * The global schema: the source databases of a sources file in order, with their tables, and the
 * mapping and caching rules. It is read by {@link #importSources(String, String)} from a sources file
 * that lists each database with its schema file, and written back by {@link #exportSources()}.
 */
public class GlobalSchema {

    /** The element names of connection values a sources entry may override. */
    private static final String[] OVERRIDES = { "URL", "JavaDriverClassName", "JavaDriverUrl", "UserId", "Password" };

    private static final String URL_PREFIX = "jdbc:unity://";

    private ArrayList<SourceDatabase> databases = new ArrayList<SourceDatabase>();
    private ArrayList<MappingRule> mappingRules = new ArrayList<MappingRule>();
    private ArrayList<CachingRule> cachingRules = new ArrayList<CachingRule>();
    /** Connection values given in the sources file, by lower-case database name. */
    private HashMap<String, LinkedHashMap<String, String>> overrides = new HashMap<String, LinkedHashMap<String, String>>();
    private String sourcesURL;
    /** The password the files were read with, used to encrypt the sources file again. */
    private String password;

    /**
     * Creates an empty schema.
     */
    public GlobalSchema() {
    }

    /**
     * Loads a sources file and the schema file of each database it lists, and links foreign keys
     * and joins. Files may be plain or encrypted with the password. A schema file is found next to
     * the sources file, else relative to the working directory, else on the classpath.
     * @param sourcesURL the JDBC URL (jdbc:unity://location[?k=v]) or the bare location (path or URL)
     *     of the sources file; "virtual" gives an empty schema
     * @param password the password of encrypted files, or null/"" for none
     * @return the schema, whose getSourcesURL() is the given sourcesURL
     * @throws IOException if a file cannot be read or is invalid
     */
    public static GlobalSchema importSources(String sourcesURL, String password) throws IOException {
        // A null URL is rejected here so getLocation never sees it, and the caller gets an
        // IOException like any other unreadable sources file.
        if (sourcesURL == null)
            throw new IOException("No sources file given.");
        GlobalSchema gs = new GlobalSchema();
        gs.sourcesURL = sourcesURL;
        // An empty password is stored as null, so readFile reads plain files and
        // exportSources(String) writes plain text, the same as for no password.
        gs.password = password == null || password.length() == 0 ? null : password;
        String location = getLocation(sourcesURL);
        // The test ignores case, so VIRTUAL also yields an empty schema without reading any file;
        // sourcesURL and password are still set.
        if (location.equalsIgnoreCase("virtual"))
            return gs;
        Element root = gs.readFile(location).getDocumentElement();
        if (!root.getNodeName().equals("Sources"))
            throw new IOException("Not a sources file (root element Sources expected): " + location);
        for (Element e : CommonMethods.getChildren(root, "Database")) {
            String name = CommonMethods.getString(e, "DatabaseName");
            String file = CommonMethods.getString(e, "SchemaFile");
            if (file == null || file.length() == 0)
                throw new IOException("No SchemaFile given for database " + name + " in " + location);
            Element dbe = gs.readFile(FileManager.getSourcesPath(sourcesURL, file)).getDocumentElement();
            SourceDatabase db = SourceDatabase.fromXML(dbe);
            // The name in the sources file wins over the one in the schema file; without it the
            // schema file's name is kept.
            if (name != null)
                db.setDatabaseName(name);
            // Kept as given, not resolved, so exportSources writes back the same relative path.
            db.setSchemaFile(file);
            // Insertion order follows OVERRIDES, so exportSources writes the values in a fixed
            // order.
            LinkedHashMap<String, String> o = new LinkedHashMap<String, String>();
            for (String key : OVERRIDES) {
                String v = CommonMethods.getString(e, key);
                if (v != null)
                    o.put(key, v);
            }
            // The database is renamed before it is added and before its overrides are stored. Both
            // steps key by the final name, and a same-named earlier entry is replaced in its
            // position.
            gs.addDatabase(db);
            // An empty map also drops overrides left by an earlier entry of the same name.
            gs.setOverrides(db, o);
        }
        for (Element e : CommonMethods.getChildren(CommonMethods.getChild(root, "MappingRules"), "MappingRule")) {
            // A missing or empty Operation means every operation. Other text is upper-cased before
            // valueOf, so "select" works. An unknown name throws IllegalArgumentException, which
            // is reported as an IOException.
            String op = CommonMethods.getString(e, "Operation");
            try {
                gs.addMappingRule(new MappingRule(CommonMethods.getString(e, "TableName"),
                        op == null || op.length() == 0 ? null : MappingRule.Operation.valueOf(op.toUpperCase()),
                        CommonMethods.getString(e, "DatabaseName")));
            } catch (IllegalArgumentException ex) {
                throw new IOException("Invalid mapping rule operation: " + op);
            }
        }
        for (Element e : CommonMethods.getChildren(CommonMethods.getChild(root, "CachingRules"), "CachingRule")) {
            // A missing Time gives 0; text that is not a whole number, e.g. "10s", fails the whole
            // import.
            String t = CommonMethods.getString(e, "Time");
            try {
                gs.addCachingRule(new CachingRule(CommonMethods.getString(e, "TableName"),
                        t == null ? 0 : Long.parseLong(t)));
            } catch (NumberFormatException ex) {
                throw new IOException("Invalid caching rule time: " + t);
            }
        }
        // Linking runs only after every database is loaded, so a foreign key may reference a table
        // of a database listed later in the file.
        gs.linkForeignKeysAndJoinsAll();
        return gs;
    }

    /** Strips the JDBC prefix (ignoring case) and the parameters from a sources URL. */
    private static String getLocation(String url) {
        String s = url;
        if (s.regionMatches(true, 0, URL_PREFIX, 0, URL_PREFIX.length()))
            s = s.substring(URL_PREFIX.length());
        // Parameters start at the first '?'; everything after it is dropped.
        int q = s.indexOf('?');
        return q >= 0 ? s.substring(0, q) : s;
    }

    /** Opens a file or URL (else a classpath resource) and parses it, decrypting it if needed. */
    private Document readFile(String location) throws IOException {
        InputStream in;
        try {
            in = FileManager.openInputFile(location);
        } catch (IOException e) {
            in = GlobalSchema.class.getClassLoader().getResourceAsStream(
                    location.startsWith("/") ? location.substring(1) : location);
            if (in == null)
                throw e;
        }
        return CommonMethods.readXML(in, password, location);
    }

    /** Applies a sources entry's connection values to a database and keeps them for exportSources. */
    private void setOverrides(SourceDatabase db, LinkedHashMap<String, String> o) {
        // A null name becomes the key "null" instead of throwing. Lower-casing matches the
        // case-insensitive replacement in addDatabase.
        String key = String.valueOf(db.getDatabaseName()).toLowerCase();
        if (o.isEmpty()) {
            overrides.remove(key);
            return;
        }
        overrides.put(key, o);
        // Only values the sources entry gives overwrite the schema file's; the others keep what
        // the schema file says.
        if (o.containsKey("URL"))
            db.setURL(o.get("URL"));
        if (o.containsKey("JavaDriverClassName"))
            db.setJavaDriverClassName(o.get("JavaDriverClassName"));
        if (o.containsKey("JavaDriverUrl"))
            db.setJavaDriverUrl(o.get("JavaDriverUrl"));
        if (o.containsKey("UserId"))
            db.setUserId(o.get("UserId"));
        if (o.containsKey("Password"))
            db.setPassword(o.get("Password"));
    }

    /**
     * Reads one schema file and returns its database, without adding it to this schema. The file may
     * be encrypted with the password this schema was loaded with.
     * @param in the stream of the schema file, closed by this method
     * @return the database
     * @throws IOException if the file cannot be read or is invalid
     */
    public SourceDatabase importSchema(InputStream in) throws IOException {
        // The password the schema was loaded with is used, so a schema file encrypted like its
        // sources file can be read.
        Element root = CommonMethods.readXML(in, password, "schema file").getDocumentElement();
        if (!root.getNodeName().equals("Database"))
            throw new IOException("Not a schema file (root element Database expected).");
        return SourceDatabase.fromXML(root);
    }

    /** @return the location the schema was loaded from, as given to importSources, or null */
    public String getSourcesURL() { return sourcesURL; }

    /**
     * Adds a database, or replaces the database with the same name (ignoring case) in its place.
     * @param db the database
     */
    public void addDatabase(SourceDatabase db) {
        // A replacement keeps the old position, so database order still follows the sources file.
        // Stored overrides are left as they are.
        for (int i = 0; i < databases.size(); i++)
            if (CommonMethods.sameName(databases.get(i).getDatabaseName(), db.getDatabaseName())) {
                databases.set(i, db);
                return;
            }
        databases.add(db);
    }

    /**
     * Removes a database by name; an unknown name is ignored.
     * @param name the database name
     * @return true if a database was removed
     */
    public boolean removeDatabase(String name) {
        // Only AnnotatedSourceDatabase entries are found by getDB, so only they can be removed by
        // name.
        SourceDatabase db = getDB(name);
        if (db == null)
            return false;
        // Overrides are dropped so a database added later under the same name does not inherit
        // them.
        overrides.remove(String.valueOf(db.getDatabaseName()).toLowerCase());
        return databases.remove(db);
    }

    /**
     * Finds a database by name: the exact name, else ignoring case and delimiters.
     * @param name the name
     * @return the database or null
     */
    public AnnotatedSourceDatabase getDB(String name) {
        if (name == null)
            return null;
        // The exact pass runs first so an exact match wins when two names differ only in case or
        // delimiters.
        for (SourceDatabase db : databases)
            if (name.equals(db.getDatabaseName()) && db instanceof AnnotatedSourceDatabase)
                return (AnnotatedSourceDatabase) db;
        for (SourceDatabase db : databases)
            if (CommonMethods.sameName(db.getDatabaseName(), name) && db instanceof AnnotatedSourceDatabase)
                return (AnnotatedSourceDatabase) db;
        return null;
    }

    /**
     * Returns the databases in the order of the sources file (the live list of
     * {@link AnnotatedSourceDatabase} objects).
     * @return the databases
     */
    @SuppressWarnings("rawtypes")
    public ArrayList getAnnotatedDatabases() {
        // The live list is returned, so changes by the caller change this schema.
        return databases;
    }

    /**
     * Finds the tables named by a dotted identifier such as orderdb.lineitem or lineitem.
     * @param key the identifier
     * @return the matching tables (empty if none)
     */
    public ArrayList findTable(String key) {
        return findTable(CommonMethods.splitId(key));
    }

    /**
     * Finds the tables named by identifier components. If the first of several components names a
     * database, the rest is matched in that database; otherwise (or if that finds nothing) all
     * components are matched as the end of [catalog.][schema.]table in every database. Names are
     * compared without delimiters, ignoring case.
     * @param comps the components
     * @return the distinct matching tables (more than one means ambiguous)
     */
    public ArrayList findTable(String[] comps) {
        ArrayList<SourceTable> list = new ArrayList<SourceTable>();
        if (comps == null || comps.length == 0)
            return list;
        // Only a name with several components can begin with a database name.
        if (comps.length > 1) {
            SourceDatabase db = getDB(comps[0]);
            if (db != null)
                list.addAll(db.findTables(comps, 1));
        }
        // If the first component named no database, or nothing matched there, every component is
        // matched in every database, each table kept once.
        if (list.isEmpty())
            for (SourceDatabase db : databases)
                for (SourceTable t : db.findTables(comps, 0))
                    if (!list.contains(t))
                        list.add(t);
        return list;
    }

    /**
     * Returns every field of the schema with the given column name (compared without delimiters,
     * ignoring case).
     * @param name the column name
     * @return the fields, each with its parent table set
     */
    public ArrayList<AnnotatedSourceField> findField(String name) {
        ArrayList<AnnotatedSourceField> list = new ArrayList<AnnotatedSourceField>();
        for (SourceDatabase db : databases)
            for (SourceTable t : db.getSourceTables())
                for (SourceField f : t.getSourceFields())
                    if (f instanceof AnnotatedSourceField && CommonMethods.sameName(f.getColumnName(), name))
                        list.add((AnnotatedSourceField) f);
        return list;
    }

    /**
     * Tells whether a database has a table of that name.
     * @param dbName the database name
     * @param tableName the table name
     * @return true if the table exists
     */
    public boolean tableExists(String dbName, String tableName) {
        SourceDatabase db = getDB(dbName);
        return db != null && db.getTable(tableName) != null;
    }

    /**
     * Makes a table added after its database (e.g. a view) findable: adds it to its parent database
     * if missing, and that database to the schema if missing.
     * @param t the table, with its parent database set
     */
    public void addTableIdentifiers(SourceTable t) {
        SourceDatabase db = t.getParentDatabase();
        if (db == null)
            return;
        if (!db.getSourceTables().contains(t))
            db.addTable(t);
        if (!databases.contains(db))
            addDatabase(db);
    }

    /** @return the number of mapping rules */
    public int getNumMappings() { return mappingRules.size(); }
    /** @param r the mapping rule to add */
    private void addMappingRule(MappingRule r) { mappingRules.add(r); }
    /** @return the caching rules, never null */
    public ArrayList<CachingRule> getCachingRules() { return cachingRules; }
    /** @param r the caching rule to add */
    private void addCachingRule(CachingRule r) { cachingRules.add(r); }

    /**
     * Narrows candidate tables of an ambiguous name with the mapping rules: keeps the candidates whose
     * database a rule for this operation and table names. If no rule applies, or the rules leave
     * several, candidates whose database is already used by another table of the statement are
     * preferred. The candidates are returned unchanged if nothing narrows them.
     * @param candidates the candidate tables
     * @param op the statement's operation
     * @param tableRefs the table references of the statement (may be null)
     * @return the remaining candidates
     */
    public ArrayList applyRules(ArrayList candidates, MappingRule.Operation op, HashMap<String, GQTableRef> tableRefs) {
        ArrayList<SourceTable> result = new ArrayList<SourceTable>();
        // Rules form the outer loop, so the result follows rule order first and candidate order
        // second.
        for (MappingRule r : mappingRules)
            for (Object o : candidates) {
                SourceTable t = (SourceTable) o;
                // The rule's database is compared by name ignoring delimiters and case. A
                // candidate with no parent database never matches a rule.
                if (!result.contains(t) && r.appliesTo(t, op) && t.getParentDatabase() != null
                        && CommonMethods.sameName(t.getParentDatabase().getDatabaseName(), r.getDatabaseName()))
                    result.add(t);
            }
        // No rule matched, so all candidates remain for the tie-break below.
        if (result.isEmpty())
            for (Object o : candidates)
                result.add((SourceTable) o);
        // Parent databases are compared by identity. References whose table has a "matches"
        // property are skipped. The result may still hold several tables.
        if (result.size() > 1 && tableRefs != null) {
            ArrayList<SourceTable> used = new ArrayList<SourceTable>();
            for (SourceTable t : result)
                for (GQTableRef tr : tableRefs.values())
                    if (tr != null && tr.getTable() != null && tr.getTable().getProperty("matches") == null
                            && tr.getTable().getParentDatabase() == t.getParentDatabase() && !used.contains(t))
                        used.add(t);
            if (!used.isEmpty())
                return used;
        }
        return result;
    }

    /**
     * Binds every foreign key of every table to the table and primary key it references (found by
     * name in the same database, else in any database) and to its own table's fields, and builds the
     * join from the foreign key to the primary key (type 3) and its reverse join (type 2). Joins
     * built before are removed first.
     */
    public void linkForeignKeysAndJoinsAll() {
        // All joins are cleared before any are built. Clearing inside the linking loop would erase
        // reverse joins already added to tables visited later, and a second call would duplicate
        // joins.
        for (SourceDatabase db : databases)
            for (SourceTable t : db.getSourceTables())
                if (t instanceof AnnotatedSourceTable)
                    ((AnnotatedSourceTable) t).clearJoins();
        for (SourceDatabase db : databases)
            for (SourceTable t : db.getSourceTables())
                for (SourceForeignKey fk : t.getForeignKeys()) {
                    // The owning table is set only when missing.
                    if (fk.getTable() == null)
                        fk.setTable(t);
                    fk.bindFields(t);
                    SourceTable to = findReferencedTable(db, fk.getToTableName());
                    fk.setToSourceTable(to);
                    // An unresolved reference also clears the key, so no key from an earlier link
                    // survives.
                    if (to == null) {
                        fk.setToKey(null);
                        continue;
                    }
                    // A foreign key is assumed to reference the primary key of the target table.
                    fk.setToKey(to.getPrimaryKey());
                    if (t instanceof AnnotatedSourceTable && to instanceof AnnotatedSourceTable) {
                        AnnotatedSourceTable from = (AnnotatedSourceTable) t, target = (AnnotatedSourceTable) to;
                        AnnotatedSourceKey pk = target.getPrimaryKey();
                        // Joins are named by their tables, e.g. lineitem->orders, with the reverse
                        // named orders->lineitem.
                        AnnotatedSourceJoin join = new AnnotatedSourceJoin(fk, pk,
                                from.getTableName() + "->" + target.getTableName(), AnnotatedSourceJoin.MANY_TO_ONE);
                        AnnotatedSourceJoin reverse = new AnnotatedSourceJoin(pk, fk,
                                target.getTableName() + "->" + from.getTableName(), AnnotatedSourceJoin.ONE_TO_MANY);
                        join.setReverseJoin(reverse);
                        reverse.setReverseJoin(join);
                        from.addJoin(join);
                        target.addJoin(reverse);
                    }
                }
    }

    /** Finds the table a foreign key references: by full name, else by name, in its database first. */
    private SourceTable findReferencedTable(SourceDatabase db, String name) {
        if (name == null)
            return null;
        // The key's own database is searched first, by full name and then by name.
        SourceTable t = db.getTable(name);
        if (t != null)
            return t;
        String[] comps = CommonMethods.splitId(name);
        // Leading components are dropped one at a time, e.g. salesdb.orders is tried whole and
        // then as orders. Each length is tried in every database before a shorter one, and the
        // first table found wins.
        for (int start = 0; start < comps.length; start++)
            for (SourceDatabase d : databases) {
                ArrayList<SourceTable> list = d.findTables(comps, start);
                if (!list.isEmpty())
                    return list.get(0);
            }
        return null;
    }

    /**
     * Returns the sources file text: each database with its name, its schema file and the connection
     * values the sources file gave for it, then the mapping and caching rules.
     * @return the XML text
     */
    public String exportSources() {
        StringBuilder buf = new StringBuilder(1024);
        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Sources>\n");
        for (SourceDatabase db : databases) {
            buf.append("  <Database>\n");
            CommonMethods.appendElement(buf, "    ", "DatabaseName", db.getDatabaseName());
            CommonMethods.appendElement(buf, "    ", "SchemaFile", db.getSchemaFile());
            // Only values the sources file gave are written back; all other connection data stays
            // in the schema files.
            Map<String, String> o = overrides.get(String.valueOf(db.getDatabaseName()).toLowerCase());
            if (o != null)
                for (Map.Entry<String, String> e : o.entrySet())
                    CommonMethods.appendElement(buf, "    ", e.getKey(), e.getValue());
            buf.append("  </Database>\n");
        }
        // Empty rule sections are left out; importSources reads a missing section as no rules.
        if (!mappingRules.isEmpty()) {
            buf.append("  <MappingRules>\n");
            for (MappingRule r : mappingRules) {
                buf.append("    <MappingRule>\n");
                CommonMethods.appendElement(buf, "      ", "TableName", r.getTableName());
                CommonMethods.appendElement(buf, "      ", "Operation", r.getOperation());
                CommonMethods.appendElement(buf, "      ", "DatabaseName", r.getDatabaseName());
                buf.append("    </MappingRule>\n");
            }
            buf.append("  </MappingRules>\n");
        }
        if (!cachingRules.isEmpty()) {
            buf.append("  <CachingRules>\n");
            for (CachingRule r : cachingRules) {
                buf.append("    <CachingRule>\n");
                CommonMethods.appendElement(buf, "      ", "TableName", r.getTableName());
                CommonMethods.appendElement(buf, "      ", "Time", r.getTime());
                buf.append("    </CachingRule>\n");
            }
            buf.append("  </CachingRules>\n");
        }
        buf.append("</Sources>\n");
        return buf.toString();
    }

    /**
     * Writes the sources file text to a file, encrypted if the schema was loaded with a password.
     * @param path the file path
     * @throws IOException if writing or encrypting fails
     */
    public void exportSources(String path) throws IOException {
        // os is reassigned below so that finally closes the outermost stream. If creating the
        // encrypting stream fails, the plain file stream is still closed.
        OutputStream os = FileManager.openOutputFile(path);
        try {
            if (password != null)
                os = new EncryptDecrypt(password).getEncryptStream(os);
            os.write(exportSources().getBytes(StandardCharsets.UTF_8));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("Unable to encrypt " + path + ": " + e, e);
        } finally {
            os.close();
        }
    }
}
