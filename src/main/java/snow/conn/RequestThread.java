/*
 * Fetches one table's schema document from a URL on its own thread, SAX-parses it into fields,
 * builds an AnnotatedSourceTable from them, rebinds the primary and foreign key fields to those
 * parsed field objects, and adds the table to a map shared with other threads. Any failure is only
 * logged, so a table whose schema cannot be fetched or parsed is left out of the map.
 */
package snow.conn;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.annotation.SourceForeignKey;
import unity.annotation.SourceKey;
import unity.annotation.SourceTable;
import unity.jdbc.UnityDriver;

public class RequestThread extends Thread {

	private String url;
	private LinkedHashMap<String, SourceTable> tables;
	private SourceKey pkey;
	private ArrayList<SourceForeignKey> fkeys;
	private String tableName;
	private SourceDatabase database;
	
	public RequestThread(SourceDatabase database, String tableName, String url, LinkedHashMap<String, SourceTable> tables, SourceKey pkey, ArrayList<SourceForeignKey> fkeys) {
		this.url = url;
		this.tables = tables;
		this.pkey = pkey;
		this.fkeys = fkeys;
		this.tableName = tableName;
		this.database = database;
		
	}
	
	@Override
	public void run() {
		
		try {
			UnityDriver.debug("Extracting: " + url);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Do not resolve external entities in the downloaded document
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			WSDLParser handler = new WSDLParser(tableName);
			URL u = new URL(url);
			URLConnection connection = u.openConnection();
			connection.connect();
			saxParser.parse(connection.getInputStream(), handler);
			HashMap<String, SourceField> fields = handler.getFields();
			AnnotatedSourceTable table = new AnnotatedSourceTable("servicenow", null, tableName, null, fields, pkey);
			table.setSourceFields(fields);
			if (pkey != null) {
				ArrayList<SourceField> keyFields = pkey.getFields();
				// Only the first key field is rebound, looked up by column name in the parsed
				// fields; a key column absent from the document becomes null.
				keyFields.set(0, fields.get(keyFields.get(0).getColumnName()));
				pkey.setTable(table);
			}

			for (int j = 0; j < fkeys.size(); j++)
			{
				SourceForeignKey key = fkeys.get(j);
				ArrayList<SourceField> keyFields = key.getFields();
				for (int k = 0; k < keyFields.size(); k++) {
					// Each placeholder field is swapped for the parsed field with the same column
					// name, keeping its position in the key.
					keyFields.set(k, fields.get(keyFields.get(k).getColumnName()));
				}
				key.setTable(table);
			}
			table.setParentDatabase(database);
			table.setForeignKeys(fkeys);
			
			// The map is shared with other threads, so the insert locks on the map itself.
			synchronized (tables){
				tables.put(tableName, table);
			}
			
			UnityDriver.debug("Done extract: " + url);
		} catch (Exception ex) {
			UnityDriver.debug("WARNING. Unable to retrieve schema information for " + tableName + " using URL: " + url + " Exception: " + ex);
		}
		
	}
}
