/*
 * Represents a MongoDB remove request: toMongoString renders it as shell text of the form
 * db.<collection>.remove(...), and run performs the same removal on the given DB and returns the
 * driver's WriteResult.
 */
package mongodb.query;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.WriteResult;

//////////////////////////////////////////////////////////////////////////////////
//
//  Removes the documents of a collection that match the query.
//
//////////////////////////////////////////////////////////////////////////////////
public class MongoDeleteQuery extends MongoQuery {
	/**
	 * Filter document for the removal; left empty it matches every document, so run clears the
	 * collection and the shell text shows remove({ }).
	 */
	public BasicDBObject query = new BasicDBObject();
	
	public MongoDeleteQuery() {
	}
	
	private String removeToString() {
		StringBuffer buf = new StringBuffer();
		
		buf.append("remove(");
		if(query.size()>0) {
			buf.append(query.toString());
		} else {
			buf.append("{ }");
		}
		buf.append(")");
		
		return buf.toString();
	}
	
	@Override
	public String toMongoString() throws MongoBuilderFatalException {
		StringBuffer buf = new StringBuffer();
		
		buf.append("db.");
		buf.append(super.collectionName);
		buf.append(".");
		
		buf.append(removeToString());
		
		return buf.toString();
	}

	@Override
	public Object run(DB db) throws Exception {
		DBCollection coll = db.getCollection(super.collectionName);
	
		WriteResult result = coll.remove(query);
		
		return result;
	}
	
}
