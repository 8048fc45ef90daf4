package unity.jdbc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;

import unity.annotation.GlobalSchema;
import unity.cache.Cache;
import unity.io.FileManager;
import unity.mapping.DatabaseMapping;
import unity.util.PublicKeyStoreParamImpl;

/**
 * JDBC driver for URLs of the form <code>jdbc:unity://&lt;sources file&gt;[?key=value[&amp;key=value]...]</code>.
 * The sources file names the source databases and their schema files; together they form the
 * global schema that a UnityConnection queries. The special location <code>virtual</code> gives a
 * connection over an empty schema. The driver registers itself with the DriverManager when the class
 * is loaded, and loads the database mapping once.
 * <p>
 * Without a valid licence the driver runs as the free version: one open connection at a time in the
 * whole JVM.
 */
public class UnityDriver implements Driver
{
	/** URL prefix accepted by this driver, matched ignoring case. */
	public static final String URL_PREFIX = "jdbc:unity://";

	/** Location that gives a connection over an empty global schema. */
	public static final String VIRTUAL = "virtual";

	/** Classpath resource holding the database mapping (types, dialects, drivers, functions). */
	public static final String MAPPING_RESOURCE = "resources/unity/DatabaseMapping.xml";

	/**
	 * Reported by getMajorVersion, getMinorVersion and getVersion, which gives them as "1.0".
	 */
	public static final int MAJOR_VERSION = 1;
	public static final int MINOR_VERSION = 0;

	/** Rows returned per result set by an expired trial. */
	private static final int MAX_TRIAL_RESULTS = 100;

	/** Licence subject and key password used to verify a licence key. */
	private static final String LICENSE_SUBJECT = "PelveLin";
	private static final String LICENSE_KEY_PASSWORD = "PelveLin2020";

	/** Messages of the driver and of the classes that use it. */
	public static ResourceBundle i18n;

	/** Turns on debug output for the whole JVM. */
	public static boolean DEBUG = false;

	/** Result cache shared by all connections; created by createCache, dropped by closeCache. */
	private static Cache cache = null;

	/** Error of loading the database mapping, reported by connect; null if it loaded. */
	private static SQLException mappingError = null;

	/**
	 * licenseChecked makes verification run once; license holds its result, null after a failure.
	 * Both are guarded by the lock of getLicenseContent.
	 */
	private static boolean licenseChecked = false;
	private static LicenseContent license = null;

	/**
	 * Order matters: messages load first because loadMapping uses them for its errors, and
	 * registration comes last.
	 */
	static
	{
		i18n = ResourceBundle.getBundle("resources/unity/UnityDriver", Locale.getDefault());
		// Mapping errors are kept, not thrown, so the class still loads and connect reports them.
		loadMapping();
		try
		{
			DriverManager.registerDriver(new UnityDriver());
		}
		catch (SQLException e)
		{
			// A failed registration makes class loading fail.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Creates a driver. All state is static, so this is cheap.
	 */
	public UnityDriver()
	{
	}

	/**
	 * Loads the database mapping from the classpath. A failure is kept and reported by connect.
	 */
	private static void loadMapping()
	{
		// Null when the resource is missing from the classpath.
		InputStream in = UnityDriver.class.getClassLoader().getResourceAsStream(MAPPING_RESOURCE);
		if (in == null)
		{
			mappingError = new SQLException(i18n.getString("DatabaseMapping.ReadFileError") + MAPPING_RESOURCE);
			return;
		}
		// Closing the reader also closes the resource stream.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
		{
			DatabaseMapping.load(reader);
		}
		catch (SQLException e)
		{
			mappingError = e;
		}
		catch (IOException e)
		{
			mappingError = new SQLException(i18n.getString("DatabaseMapping.ReadFileError") + e);
		}
	}

	/**
	 * Connects to the global schema named by the URL. Returns null if the URL is not for this
	 * driver. URL parameters are merged into (and override) the given properties. A non-empty
	 * <code>password</code> property decrypts the sources and schema files.
	 */
	@Override
	public Connection connect(String url, Properties info) throws SQLException
	{
		// JDBC drivers return null for URLs they do not handle, so DriverManager can try the next
		// driver.
		if (!acceptsURL(url))
			return null;
		// The same mapping exception is thrown on every connect.
		if (mappingError != null)
			throw mappingError;

		Properties props = parseProperties(url, info);
		String location = getURLFilePath(url);
		debug("Unity connect: " + location);

		GlobalSchema schema;
		// "virtual" in any case skips the files and the password.
		if (location.equalsIgnoreCase(VIRTUAL))
			schema = new GlobalSchema();
		else
		{
			// A location not found on disk may become a jar: or file: URL of a classpath resource.
			location = FileManager.getXMLFile(location, UnityDriver.class.getClassLoader());
			String password = props.getProperty("password");
			// An empty password counts as none, so the files are read unencrypted.
			if (password != null && password.equals(""))
				password = null;
			try
			{
				// The resolved location is passed as a full Unity URL; URL parameters are not
				// included.
				schema = GlobalSchema.importSources(URL_PREFIX + location, password);
			}
			catch (IOException e)
			{
				debugException(e);
				throw new SQLException(e.getMessage(), e);
			}
		}

		UnityConnection con = new UnityConnection(schema, props);
		// Every connection gets the same shared cache.
		con.setCache(createCache());
		return con;
	}

	/**
	 * Returns one flat Properties: the given properties followed by the <code>?key=value&amp;...</code>
	 * parameters of the URL, which override them. Null values are left out.
	 */
	static Properties parseProperties(String url, Properties info)
	{
		// A new object, so the caller's properties are never changed; stringPropertyNames also
		// includes the defaults of info.
		Properties props = new Properties();
		if (info != null)
		{
			for (String key : info.stringPropertyNames())
			{
				String value = info.getProperty(key);
				if (value != null)
					props.put(key, value);
			}
		}
		int q = url.indexOf('?');
		if (q >= 0)
		{
			// "?user=a&debug&x=1=2" gives user=a, debug="" and x="1=2"; keys are trimmed, values
			// are not, nothing is URL-decoded, and a later duplicate key wins.
			for (String pair : url.substring(q + 1).split("&"))
			{
				if (pair.equals(""))
					continue;
				int eq = pair.indexOf('=');
				if (eq < 0)
					props.put(pair.trim(), "");
				else
					props.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
			}
		}
		return props;
	}

	/**
	 * Returns the sources file location of a Unity URL: the text after <code>jdbc:unity://</code>
	 * (any case) up to the first '?'. A string without the prefix is returned up to its first '?'.
	 */
	public static String getURLFilePath(String url)
	{
		if (url == null)
			return null;
		String path = url;
		int start = url.toLowerCase().indexOf(URL_PREFIX);
		if (start >= 0)
			path = url.substring(start + URL_PREFIX.length());
		int q = path.indexOf('?');
		if (q >= 0)
			path = path.substring(0, q);
		return path;
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException
	{
		return url != null && url.toLowerCase().startsWith(URL_PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
	{
		// A null URL is treated as one with no parameters.
		Properties props = parseProperties(url == null ? "" : url, info);
		String[] names = { "user", "password", "debug", "autoconnect", "sort_buffer_size",
				"join_buffer_size", "pushdownjoin", "cache" };
		DriverPropertyInfo[] result = new DriverPropertyInfo[names.length];
		for (int i = 0; i < names.length; i++)
		{
			result[i] = new DriverPropertyInfo(names[i], props.getProperty(names[i]));
			result[i].required = false;
		}
		// These indexes follow the order of names; reordering names needs them changed too.
		result[1].description = "Password; also decrypts encrypted sources and schema files.";
		result[2].choices = new String[] { "true", "false" };
		result[3].choices = new String[] { "true", "false" };
		result[6].choices = new String[] { "0", "1", "2" };
		return result;
	}

	@Override
	public int getMajorVersion()
	{
		return MAJOR_VERSION;
	}

	@Override
	public int getMinorVersion()
	{
		return MINOR_VERSION;
	}

	/**
	 * Returns the product name and version.
	 */
	public static String getVersion()
	{
		return "PelveLin " + MAJOR_VERSION + "." + MINOR_VERSION;
	}

	@Override
	public boolean jdbcCompliant()
	{
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
		throw new SQLFeatureNotSupportedException(i18n.getString("FeatureNotSupported"));
	}

	/**
	 * Returns the result cache shared by all connections, creating it on first use.
	 */
	public static synchronized Cache createCache()
	{
		// Synchronized, so concurrent connects create only one cache.
		if (cache == null)
			cache = new Cache();
		return cache;
	}

	/**
	 * Closes and drops the shared result cache.
	 */
	public static synchronized void closeCache()
	{
		if (cache != null)
		{
			// Connections still holding the old cache keep that object; the next createCache makes
			// a new one.
			cache.close();
			cache = null;
		}
	}

	/**
	 * Prints the message on standard output when debugging is on.
	 */
	public static void debug(String msg)
	{
		if (DEBUG)
			System.out.println(msg);
	}

	/**
	 * Prints the exception and its stack trace on standard output when debugging is on.
	 */
	public static void debugException(Throwable e)
	{
		if (DEBUG)
			e.printStackTrace(System.out);
	}

	/*
	 * Licence. The licence key is verified once with TrueLicense against the public key store of
	 * PublicKeyStoreParamImpl. Any failure leaves the driver unlicensed, which is the free version.
	 */

	/**
	 * Returns the verified licence, or null if there is none.
	 */
	private static synchronized LicenseContent getLicenseContent()
	{
		// Checked only once; a failure is not retried while this class stays loaded.
		if (!licenseChecked)
		{
			licenseChecked = true;
			try
			{
				LicenseManager manager = new LicenseManager(new DefaultLicenseParam(LICENSE_SUBJECT,
						Preferences.userNodeForPackage(UnityDriver.class), new PublicKeyStoreParamImpl(),
						new DefaultCipherParam(LICENSE_KEY_PASSWORD)));
				license = manager.verify();
			}
			catch (Exception | LinkageError e)
			{
				debug("No valid licence: " + e);
				license = null;
			}
		}
		return license;
	}

	private static boolean isConsumerType(String type)
	{
		LicenseContent lc = getLicenseContent();
		// The consumer type is compared ignoring case.
		return lc != null && type.equalsIgnoreCase(lc.getConsumerType());
	}

	/**
	 * True if no valid licence is installed: one open connection at a time.
	 */
	public static boolean isFreeVersion()
	{
		return getLicenseContent() == null;
	}

	/**
	 * True if the licence is a client licence, which limits the number of open connections.
	 */
	public static boolean isClientVersion()
	{
		return isConsumerType("client");
	}

	/**
	 * True if the licence is a trial licence.
	 */
	public static boolean isTrial()
	{
		return isConsumerType("trial");
	}

	/**
	 * True if the licence is a trial licence whose period has ended; result sets are then cut to
	 * getMaxResults() rows.
	 */
	public static boolean isExpiredTrial()
	{
		if (!isTrial())
			return false;
		// Not null here: isTrial is true only with a licence.
		Date end = getLicenseContent().getNotAfter();
		// A licence without an end date never expires.
		return end != null && end.before(new Date());
	}

	/**
	 * Returns the number of connections that may be open at a time: 1 for the free version, the
	 * licensed amount for a client licence, otherwise no limit.
	 */
	public static int getConnectionLimit()
	{
		LicenseContent lc = getLicenseContent();
		if (lc == null)
			return 1;
		if (isClientVersion())
			return Math.max(1, lc.getConsumerAmount());
		return Integer.MAX_VALUE;
	}

	/**
	 * Returns the number of rows a result set returns in an expired trial.
	 */
	public static int getMaxResults()
	{
		return MAX_TRIAL_RESULTS;
	}

	/**
	 * Returns a description of the installed licence.
	 * @throws SQLException if no valid licence is installed
	 */
	public String getLicense() throws SQLException
	{
		LicenseContent lc = getLicenseContent();
		if (lc == null)
			throw new SQLException("No valid licence installed.");
		StringBuilder text = new StringBuilder();
		// The holder may be missing; the line is then left out.
		if (lc.getHolder() != null)
			text.append("Licensed to: ").append(lc.getHolder().getName()).append('\n');
		text.append("Licence type: ").append(lc.getConsumerType());
		if (isClientVersion())
			text.append(" (").append(getConnectionLimit()).append(" connections)");
		if (lc.getNotAfter() != null)
			text.append("\nValid until: ").append(lc.getNotAfter());
		return text.toString();
	}
}
