package unity.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

import unity.jdbc.UnityDriver;

/**
 * Static helpers for opening, closing and naming the files the driver reads and writes: sources and
 * schema files (paths or URLs such as <code>file:</code> and <code>jar:</code>) and the temporary
 * files of the operators.
 */
public class FileManager
{
	/**
	 * Keeps fallback temp names distinct within the JVM even when two are made in the same
	 * nanosecond.
	 */
	private static final AtomicLong tempCounter = new AtomicLong();

	/**
	 * Returns true if the name starts with a URL scheme of two or more letters (so that a Windows
	 * drive letter such as "C:" is still a path).
	 */
	private static boolean isURL(String name)
	{
		// A colon at index 0 or 1 cannot end a scheme of two letters, so "C:\data.xml" stays a
		// path.
		int colon = name.indexOf(':');
		if (colon < 2)
			return false;
		// Before the colon only letters, digits, '+', '-' and '.' may appear, as in URI schemes;
		// anything else, as in "dir/a:b", means a path.
		for (int i = 0; i < colon; i++)
		{
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.')
				return false;
		}
		// A scheme must start with a letter, so "1a:x" is a path.
		return Character.isLetter(name.charAt(0));
	}

	/**
	 * Opens a file or URL for reading.
	 */
	public static BufferedInputStream openInputFile(String name) throws IOException
	{
		InputStream in;
		if (isURL(name))
			in = new URL(name).openStream();
		else
			in = new FileInputStream(name);
		return new BufferedInputStream(in);
	}

	/**
	 * Opens a file (or a <code>file:</code> URL) for writing, replacing its contents.
	 */
	public static BufferedOutputStream openOutputFile(String name) throws IOException
	{
		// toFile turns a file: URL into a local path; any other name is used as a path.
		return new BufferedOutputStream(new FileOutputStream(toFile(name)));
	}

	/**
	 * Closes a stream; a null stream is ignored.
	 */
	public static void closeFile(Closeable file) throws IOException
	{
		if (file != null)
			file.close();
	}

	/**
	 * Returns the path of a new, unique file in the temporary directory whose name starts with the
	 * given prefix. The file is removed when the JVM exits if nobody deleted it before.
	 */
	public static String createTempFileName(String prefix)
	{
		// Characters other than letters, digits, '_', '.' and '-' become '_', so "a/b" gives
		// "a_b".
		String safe = prefix == null ? "unity" : prefix.replaceAll("[^A-Za-z0-9_.-]", "_");
		// File.createTempFile needs a prefix of at least three characters; "ab" is padded to
		// "ab___".
		if (safe.length() < 3)
			safe = safe + "___";
		File f;
		try
		{
			f = File.createTempFile(safe + "_", ".tmp");
		}
		catch (IOException e)
		{
			// Fallback when the temp file cannot be created: only a name is built, nothing is
			// created on disk, and nanoTime plus the counter keep names apart.
			f = new File(System.getProperty("java.io.tmpdir"), safe + "_" + System.nanoTime() + "_"
					+ tempCounter.incrementAndGet() + ".tmp");
		}
		// Registered in both cases, so a fallback file created later is also removed at exit.
		f.deleteOnExit();
		return f.getPath();
	}

	/**
	 * Deletes the file; returns false if it could not be deleted.
	 */
	public static boolean deleteFile(String name)
	{
		// A null or empty name has nothing to delete and is reported as a failure.
		if (name == null || name.equals(""))
			return false;
		return toFile(name).delete();
	}

	/**
	 * Finds an XML file by name: the name itself if it exists on disk, else the URL of the classpath
	 * resource of that name (a <code>jar:</code> or <code>file:</code> URL), else the name unchanged.
	 */
	public static String getXMLFile(String name, ClassLoader cl)
	{
		if (name == null)
			return "";
		// A URL or an existing file wins over a classpath resource of the same name.
		if (isURL(name) || new File(name).exists())
			return name;
		if (cl == null)
			cl = FileManager.class.getClassLoader();
		// ClassLoader.getResource takes names without a leading slash, so "/a.xml" is looked up as
		// "a.xml".
		String res = name.startsWith("/") ? name.substring(1) : name;
		URL url = cl.getResource(res);
		if (url != null)
			return url.toString();
		return name;
	}

	/**
	 * Resolves a schema file named in a sources file. The sources location may be given as a
	 * <code>jdbc:unity://</code> URL or as a bare path or URL. Absolute paths and URLs are returned
	 * unchanged; a relative name is tried next to the sources file, then relative to the working
	 * directory, then as a classpath resource. If none exists, the path next to the sources file is
	 * returned.
	 */
	public static String getSourcesPath(String sourcesURL, String schemaFile)
	{
		// A null sources URL gives an empty location; the prefix and query string are stripped.
		String loc = sourcesURL == null ? "" : UnityDriver.getURLFilePath(sourcesURL);
		// Without a schema file the sources location itself is returned.
		if (schemaFile == null || schemaFile.equals(""))
			return loc;
		if (isURL(schemaFile) || new File(schemaFile).isAbsolute())
			return schemaFile;

		String besideSources;
		if (isURL(loc))
		{
			try
			{
				// Resolved relative to the sources URL: "file:/d/s.xml" with "t.xml" gives
				// "file:/d/t.xml".
				besideSources = new URL(new URL(loc), schemaFile).toString();
				if (urlExists(besideSources))
					return besideSources;
			}
			catch (IOException e)
			{
				// MalformedURLException is an IOException; the bare name is then the fallback
				// result.
				besideSources = schemaFile;
			}
		}
		else
		{
			// For a bare file name getParentFile is null, and new File(null, name) is just the
			// name.
			File parent = new File(loc).getParentFile();
			besideSources = new File(parent, schemaFile).getPath();
			if (new File(besideSources).exists())
				return besideSources;
		}
		if (new File(schemaFile).exists())
			return schemaFile;
		URL res = FileManager.class.getClassLoader().getResource(schemaFile);
		if (res != null)
			return res.toString();
		// Nothing exists: the caller gets the location next to the sources file.
		return besideSources;
	}

	private static boolean urlExists(String url)
	{
		// Existence means the stream opens; it is closed at once.
		try (InputStream in = new URL(url).openStream())
		{
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private static File toFile(String name)
	{
		if (name.startsWith("file:"))
		{
			try
			{
				// Going through a URI decodes escapes such as %20 in the path.
				return new File(new URL(name).toURI());
			}
			catch (IOException | URISyntaxException | IllegalArgumentException e)
			{
				// A file: URL that is not a valid URI is cut after "file:" and used as a path.
				return new File(name.substring(5));
			}
		}
		return new File(name);
	}
}
