/*
 * Runs a list of Pig operations as one script on a MapReduce Pig server, stores the last
 * statement's alias to a timestamped path under /tmp, and later deletes that path. Call execute
 * before close or getOutputPath, since only execute sets outputPath.
 */
package pig.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.apache.pig.ExecType;
import org.apache.pig.PigServer;

public class PigQuery {
	
	/**
	 * Operations in script order; the last one's alias names the stored result.
	 */
	private ArrayList<PigOperation> statements;
	private String outputPath;
	
	public PigQuery(ArrayList<PigOperation> statements) {
		this.statements = statements;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(1000);
		
		if (statements != null) {
			for (PigOperation op : statements) {
				builder.append(op.toString());
				builder.append('\n');
			}
		}
		
		return builder.toString();
	}
	
    public void execute() throws SQLException {
    	System.out.println("Executing Pig Query script");
    			
    	Properties prop = new Properties();
        prop.put("fs.default.name", "hdfs://localhost");
        prop.put("mapred.job.tracker", "localhost:9001");
        try {
			PigServer pigServer = new PigServer(ExecType.MAPREDUCE, prop);
			
			Date currentDate = new Date();
			// A time of 12345 ms gives "/tmp/pig_12345"; deleting first clears anything already
			// there.
			outputPath = "/tmp/pig_" + currentDate.getTime();
			pigServer.deleteFile(outputPath);
			
			// The result of the last statement is the one that gets stored
			String lastAlias = "";
			StringBuilder buf = new StringBuilder();
		 	// Unlike toString, this assumes statements is not null; if it is empty, an empty alias
		 	// is stored.
		 	for (int i = 0; i < statements.size(); i++) {
		 		buf.append(statements.get(i));
		 		buf.append("\n");
		 		lastAlias = statements.get(i).getAlias();
		 	}
		 	
		 	pigServer.registerQuery(buf.toString());

			pigServer.store(lastAlias, outputPath);

			pigServer.shutdown();

        } catch (Exception e) {
        	// Any Pig or filesystem failure reaches callers only as SQLException.
        	throw new SQLException(e);
        }
    	
        
    }
	
    public void close() throws SQLException {
    	Properties prop = new Properties();
        prop.put("fs.default.name", "hdfs://localhost");
        prop.put("mapred.job.tracker", "localhost:9001");
        try {
			PigServer pigServer = new PigServer(ExecType.MAPREDUCE, prop);
			
			// Needs a new server because execute shut its own down.
			pigServer.deleteFile(outputPath);
			
			pigServer.shutdown();
		} catch (Exception e) {
			throw new SQLException(e);
		}
    	
    }
    
    public String getOutputPath() {
    	return this.outputPath;
    }
}
