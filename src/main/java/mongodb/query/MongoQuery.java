package mongodb.query;

import com.mongodb.DB;

/**
 * A query translated for MongoDB: it prints itself in MongoDB shell syntax and runs against a
 * database.
 */
public abstract class MongoQuery {

	/** Name of the collection the query works on. */
	protected String collectionName;

	/**
	 * Return the MongoDB shell string for this query.
	 * @throws MongoBuilderFatalException if the query cannot be expressed
	 */
	public abstract String toMongoString() throws MongoBuilderFatalException;

	/**
	 * Runs the query on the given database and returns its result, or null if it has none.
	 */
	public abstract Object run(DB db) throws Exception;
}
