/*
 * Evaluates two arguments, takes each one's string form and returns the Levenshtein edit distance
 * between them as an Integer; a null argument gives null. LD fills a table in which d[i][j] is the
 * fewest single-character insertions, deletions and substitutions that turn the first i characters
 * of s into the first j of t. Minimum picks the cheapest of the three moves at each cell.
 */
package unity.functions;

import java.sql.SQLException;
import java.sql.Types;

import unity.engine.Relation;
import unity.engine.Tuple;

/**
 * F_Distance : Compute Levenshtein Distance, which is also called 
 * Edit Distance.
 */
public class F_Distance extends Function
{
	


	private static final long serialVersionUID = 1L;


	private Expression expr1;
	private Expression expr2;
	
	public F_Distance(Expression expr1, Expression expr2)
	{
		this.expr1 = expr1; 
		this.expr2 = expr2;
	}
	
	public Object evaluate(Tuple t) throws SQLException
	{
		Object o1 = this.expr1.evaluate(t);
		if(o1 == null) return null;
		
		Object o2 = this.expr2.evaluate(t);
		if(o2 == null) return null;
		
		
		// Using toString lets non-string values, such as numbers, be compared by their text.
		return new Integer(LD(o1.toString(), o2.toString()));
	}
	
	private int Minimum(int a, int b, int c) {
		int mi;

		mi = a;
		if (b < mi) {
			mi = b;
		}
		if (c < mi) {
			mi = c;
		}
		return mi;

	}

	
	
	private int LD( String s, String t ) {
		if(s == null && t == null) 
		{
			return 0;
		}
		
		if(s==null)
		{
			return new Integer(t.length());
		}
		
		if(t==null)
		{
			return new Integer(s.length());
		}
		
		
		int d[][]; // matrix
		int n; // length of s
		int m; // length of t
		int i; // iterates through s
		int j; // iterates through t
		char s_i; // ith character of s
		char t_j; // jth character of t
		int cost; // cost

		// Step 1

		n = s.length();
		m = t.length();
		// An empty string needs as many edits as the other string's length, so the table is
		// skipped.
		if (n == 0) {
			return m;
		}
		if (m == 0) {
			return n;
		}
		d = new int[n + 1][m + 1];

		// Step 2

		for (i = 0; i <= n; i++) {
			// The first column and row hold the cost of turning a prefix into the empty string, or
			// back, which is its length.
			d[i][0] = i;
		}

		for (j = 0; j <= m; j++) {
			d[0][j] = j;
		}

		// Step 3

		for (i = 1; i <= n; i++) {

			s_i = s.charAt(i - 1);

			// Step 4

			for (j = 1; j <= m; j++) {

				t_j = t.charAt(j - 1);

				// Step 5

				if (s_i == t_j) {
					cost = 0;
				} else {
					cost = 1;
				}

				// Step 6

				d[i][j] = Minimum(d[i-1][j] + 1, d[i][j-1] + 1, d[i-1][j-1] + cost);

			}

		}

		// Step 7

		return d[n][m];

	}

	
	public int getReturnType()
	{
		return Types.INTEGER;
	}

	public static int[] getParamListTypes()
	{
		return new int[]{Types.VARCHAR, Types.VARCHAR};
	}

	public static String getFunctionName()
	{
		return "DISTANCE";
	}

	public String toString(Relation r)
	{
		return "DISTANCE(" + this.expr1.toString(r) + ", " + this.expr2.toString(r) + ")";
	}
	
}
