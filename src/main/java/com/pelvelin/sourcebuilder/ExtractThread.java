package com.pelvelin.sourcebuilder;

import unity.annotation.AnnotatedSourceDatabase;

/**
 * Extracts the schema of one source database with AnnotatedExtractor, reporting into an
 * ExtractStatus that is always completed at the end, with the error when the extraction fails.
 */
public class ExtractThread extends Thread {

	private final ExtractStatus status;
	private final String driverClass, url, user, password, dbName, schema, tableInclude, tableExclude,
			catalogInclude;
	private final int statsLevel;
	private volatile AnnotatedSourceDatabase database;

	public ExtractThread(ExtractStatus status, String driverClass, String url, String user,
			String password, String dbName, String schema, String tableInclude, String tableExclude,
			String catalogInclude, int statsLevel) {
		this.status = status;
		this.driverClass = driverClass;
		this.url = url;
		this.user = user;
		this.password = password;
		this.dbName = dbName;
		this.schema = schema;
		this.tableInclude = tableInclude;
		this.tableExclude = tableExclude;
		this.catalogInclude = catalogInclude;
		this.statsLevel = statsLevel;
	}

	/**
	 * Returns the extracted database, or null when the extraction failed or has not finished.
	 * 
	 * @return the database
	 */
	public AnnotatedSourceDatabase getDatabase() {
		return database;
	}

	/**
	 * database is written before complete, and both are volatile. A reader that sees isComplete
	 * true therefore also sees the database or the error.
	 */
	public void run() {
		try {
			AnnotatedSourceDatabase db = new AnnotatedExtractor(status).extract(driverClass, url, user,
					password, null, dbName, schema, tableInclude, tableExclude, catalogInclude, statsLevel);
			// The extractor keeps no catalog pattern; it is stored so that Update Source shows it.
			db.setCatalogInclude(catalogInclude);
			database = db;
		} catch (Throwable t) {
			status.addMessage(t.toString());
			status.setError(t.toString());
		} finally {
			// Runs on every path, so a reader polling isComplete never waits forever.
			status.setComplete(true);
		}
	}
}
