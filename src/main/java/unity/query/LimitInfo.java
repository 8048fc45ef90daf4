package unity.query;

import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * Holds LIMIT / TOP clause information
 */
public class LimitInfo {

    /**
     * Returns true if the parsed query had a limit clause
     */
    public boolean hasLimit;
    /**
     * The number of rows allowed to be returned by query
     */
    public int rowCount;
    /**
     * Returns true if the query had an offset additionally
     * to a limit clause
     */
    public boolean hasOffset;
    /**
     * The index to start at when a query contains both
     * a limit and an offset
     */
    public int startRow;
    
    /**
     * Position of LIMIT in the uppercased query. It is -1 when LIMIT is found but is not a
     * separate word, and it stays 0 when LIMIT is absent.
     */
    public int limitLoc;
    
    // represents the first n records or TOP-n limit clause
    public boolean isTop;
    
    // Returns the LIMIT / OFFSET clause, or an empty string if there is no limit
    public String toString() {
        StringBuffer buf = new StringBuffer();
        if (this.hasLimit) {
            buf.append("LIMIT ");
            buf.append(this.rowCount);

            if (this.hasOffset) {
                buf.append(" OFFSET ");
                buf.append(this.startRow);
            }
        }
        return buf.toString();
    }
    
    public static LimitInfo parse(String query) throws SQLException {
        LimitInfo limit = new LimitInfo();
        
        try {
            query = query.toUpperCase();
            
            // The last occurrence is used, so "SELECT * FROM t LIMIT 10 OFFSET 5;" gives rowCount
            // 10 and startRow 5.
            int idx = query.lastIndexOf("LIMIT");
            
            // check if the keyword LIMIT is like something else like SELECTION LIMITATIONS.
            if (idx > 0) {
                // A LIMIT that ends the query makes charAt(idx + 5) throw. The catch then returns
                // with hasLimit still false.
                if (query.charAt(idx - 1) == ' ' && query.charAt(idx+5) == ' ') {
                    limit.limitLoc = idx;
                    int endIdx = query.length();
                    
                    // A trailing semicolon is dropped so that "LIMIT 10;" parses as 10.
                    if (query.charAt(query.length() - 1) == ';') endIdx--;
                    
                    query = query.substring(idx, endIdx);
                
                    // get the limit string
                    StringTokenizer st = new StringTokenizer(query);
                    String token;

                    limit.hasLimit = true;
                    while (st.hasMoreTokens()) {
                        token = st.nextToken();

                        if (token.equals("LIMIT")) {
                            // get number
                            limit.rowCount = Integer.parseInt(st.nextToken());
                        }
                        else if (token.equals("OFFSET")) {
                            limit.hasOffset = true;
                            limit.startRow = Integer.parseInt(st.nextToken());
                        }
                    }
                }
                else limit.limitLoc = -1;
            }
            return limit;
        } 
        catch (Exception e) {
            // A LIMIT that is not read as numbers, such as "LIMIT 1, 2" or the word inside a quoted
            // text, is taken as no limit clause.
            limit.hasLimit = false;
            return limit;
        }
    }
    
}
