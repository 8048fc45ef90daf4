package mongodb.query;

import com.mongodb.DB;
import com.mongodb.DBCollection;

public class MongoDropIndex extends MongoQuery {
	
	/** Name of the index to drop. */
	private String indexName;
	
	/**
	 * Constructor
	 */
	public MongoDropIndex(String indexName) {
		super();
		this.indexName = indexName;
	}
	
	/**
	 * Return the MongoDB string for this drop index request.
	 * @throws MongoBuilderFatalException
	 */
	@Override
	public String toMongoString() throws MongoBuilderFatalException {
		StringBuffer buf = new StringBuffer();
		buf.append("db.");
		buf.append(super.collectionName);
		buf.append(".");
		buf.append("dropIndex(\"");
		buf.append(indexName);
		buf.append("\")");
		
		return buf.toString();
	}

	@Override
	public Object run(DB db) throws Exception {
		DBCollection coll = db.getCollection(super.collectionName);
	
		coll.dropIndex(indexName);
		
		// Always returns null, as a dropped index gives no result to report.
		return null;
	}
}
