package unity.generic.query;

import java.sql.SQLException;

/**
 * Thrown when a query cannot be translated into the language of a source system.
 */
public class TranslateException extends SQLException
{
	/**
	 * Fixed serial version, so serialized instances stay compatible while the fields are
	 * unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with the given message.
	 */
	public TranslateException(String message)
	{
		super(message);
	}
}
