package mongodb.query;

/**
 * Thrown when a query cannot be translated for MongoDB.
 */
public class MongoBuilderFatalException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries a message only; no cause is chained.
	 */
	public MongoBuilderFatalException(String message) {
		super(message);
	}
}
