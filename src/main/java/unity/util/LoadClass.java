package unity.util;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;

/**
 * Loads a JDBC driver class from jar files or URLs that are not on the class path.
 */
public class LoadClass {

    /**
     * Loads className through a class loader over the given jar locations (URLs, or file paths)
     * and returns a new instance of it.
     *
     * @param className driver class name
     * @param jarUrls locations of the jar files holding the driver
     * @return the driver, or null if it cannot be loaded from these locations
     */
    public static Driver load(String className, String[] jarUrls) {
        try {
            URL[] urls = new URL[jarUrls.length];
            for (int i = 0; i < jarUrls.length; i++) {
                String u = jarUrls[i].trim();
                urls[i] = u.contains(":/") && !new File(u).exists() ? new URL(u) : new File(u).toURI().toURL();
            }
            // The parent is this class's loader, so classes already on the class path are found
            // there first.
            URLClassLoader loader = new URLClassLoader(urls, LoadClass.class.getClassLoader());
            return (Driver) Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            // Any failure gives null, including a class that is not a Driver.
            return null;
        }
    }
}
