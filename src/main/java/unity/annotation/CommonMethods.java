package unity.annotation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import unity.util.EncryptDecrypt;
import unity.util.StringFunc;

/**
 * Static helpers shared by the XML readers and writers of the schema and the mapping files, and the
 * name comparison rules of the schema lookups.
 */
public class CommonMethods {

    /** Unity's identifier delimiter. */
    public static final char UNITY_DELIMITER = '"';

    /**
     * Returns the trimmed text content of an element, or "" for an empty element.
     * @param n the node
     * @return the text of the node, never null
     */
    public static String getName(Node n) {
        // " 42 " gives "42"; an element with no text gives "".
        return getText(n).trim();
    }

    /**
     * Returns the text content of an element parsed as an integer.
     * @param n the node
     * @return the integer value
     * @throws NumberFormatException if the text is not an integer
     */
    public static int getIntName(Node n) {
        // Surrounding white space is allowed, so " 42 " gives 42. An empty element throws
        // NumberFormatException.
        return Integer.parseInt(getName(n));
    }

    /**
     * Returns the untrimmed text content of a node, or "" if it has none.
     * @param n the node
     * @return the text, never null
     */
    public static String getText(Node n) {
        // A null node gives "", so a getChild result can be passed in without a check.
        if (n == null)
            return "";
        String s = n.getTextContent();
        return s == null ? "" : s;
    }

    /**
     * Returns the first child element with the given name, or null.
     * @param e the parent element
     * @param name the element name
     * @return the child element or null
     */
    public static Element getChild(Element e, String name) {
        // Only direct children are searched. Text and comment nodes are skipped, and a deeper
        // element with the same name is not found.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals(name))
                return (Element) n;
        return null;
    }

    /**
     * Returns all child elements with the given name, in document order.
     * @param e the parent element (may be null)
     * @param name the element name
     * @return the list of child elements, never null
     */
    public static ArrayList<Element> getChildren(Element e, String name) {
        ArrayList<Element> list = new ArrayList<Element>();
        if (e != null)
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element && n.getNodeName().equals(name))
                    list.add((Element) n);
        return list;
    }

    /**
     * Returns the trimmed text of a child element ("" if empty), or null if the element is absent.
     * @param e the parent element
     * @param name the child element name
     * @return the text or null
     */
    public static String getString(Element e, String name) {
        Element c = getChild(e, name);
        // An absent child gives null, while an empty one such as <a/> gives "". Writers rely on
        // this distinction.
        if (c == null)
            return null;
        return getName(c);
    }

    /**
     * Returns the integer text of a child element, or a default when it is absent, empty or not a number.
     * @param e the parent element
     * @param name the child element name
     * @param def the default value
     * @return the value
     */
    public static int getInt(Element e, String name, int def) {
        String s = getString(e, name);
        try {
            // " 7 " gives 7 because getString trims it. "x", "" and an absent element all give
            // def.
            return s == null || s.length() == 0 ? def : Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    /**
     * Escapes a value for XML text or attribute content. Characters outside ASCII are written as
     * character references so the text survives any writer charset.
     * @param s the value (null gives "")
     * @return the escaped text
     */
    public static String escapeXML(String s) {
        if (s == null)
            return "";
        StringBuilder buf = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                // Apostrophes are left as is, so attribute values written with this must use
                // double quotes.
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                default:
                    // DEL (127), characters above it, and control characters other than newline
                    // and tab become numeric references. "é" becomes "&#233;", and a carriage
                    // return becomes "&#13;".
                    if (c > 126 || (c < 32 && c != '\n' && c != '\t')) {
                        // codePointAt joins a surrogate pair into one code point, and i++ skips
                        // its low half. U+1F600 becomes "&#128512;" rather than two references.
                        int cp = s.codePointAt(i);
                        if (Character.isSupplementaryCodePoint(cp))
                            i++;
                        buf.append("&#").append(cp).append(';');
                    } else
                        buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Appends an element with text content, followed by a new line; a null value writes nothing,
     * so that a reader tells null (absent) from "" (empty element).
     * @param buf the buffer
     * @param indent the indentation
     * @param name the element name
     * @param value the value
     */
    public static void appendElement(StringBuilder buf, String indent, String name, Object value) {
        // The element name is written unescaped; only the value is escaped.
        if (value != null)
            buf.append(indent).append('<').append(name).append('>').append(escapeXML(value.toString()))
                    .append("</").append(name).append(">\n");
    }

    /**
     * Reads a whole XML file, plain or encrypted with {@link EncryptDecrypt}, and parses it. A file
     * whose first character (after an optional byte-order mark and white space) is '&lt;' is taken as
     * plain text; otherwise it is decrypted with the password.
     * @param in the stream, closed by this method
     * @param password the password, or null/"" if none was given
     * @param what the file's name for error messages
     * @return the parsed document
     * @throws IOException if reading, decrypting or parsing fails
     */
    public static Document readXML(InputStream in, String password, String what) throws IOException {
        byte[] data;
        try {
            // The whole stream is read into memory before the format is decided. The stream is
            // closed even if reading fails.
            data = readAll(in);
        } finally {
            in.close();
        }
        boolean hasPassword = password != null && password.length() > 0;
        int i = 0;
        // Skips a UTF-8 byte-order mark (EF BB BF) before looking for '<'.
        if (data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF)
            i = 3;
        // Bytes above 0x7F cast to chars that are never white space, so the scan stops at them.
        while (i < data.length && Character.isWhitespace((char) data[i]))
            i++;
        if (i < data.length && data[i] == '<') {
            try {
                return parse(data);
            } catch (IOException e) {
                if (!hasPassword)
                    throw e;
                // a random salt may begin with '<': try decrypting below
            }
        }
        // Reached when the data does not start with '<', or when it does, a password is given, and
        // parsing failed.
        if (!hasPassword)
            throw new IOException("The file " + what + " is encrypted or not XML: a password is needed to read it.");
        try {
            // Decryption starts at byte 0 of the data, before any mark or white space that was
            // skipped above.
            InputStream dec = new EncryptDecrypt(password).getDecryptStream(new ByteArrayInputStream(data));
            return parse(readAll(dec));
        } catch (IOException e) {
            throw new IOException("Unable to read " + what + " (wrong password or damaged file): " + e.getMessage(), e);
        } catch (Exception e) {
            throw new IOException("Unable to decrypt " + what + ": " + e, e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Stops at end of stream, where read returns -1.
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Document parse(byte[] data) throws IOException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // A document with a DOCTYPE is refused and reported as invalid XML, so no entity
            // declarations are ever read.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setErrorHandler(null);
            return db.parse(new ByteArrayInputStream(data));
        } catch (Exception e) {
            throw new IOException("Invalid XML: " + e.getMessage(), e);
        }
    }

    /**
     * Removes one enclosing pair of delimiters (", `, or [ ]) from an identifier.
     * @param s the identifier (may be null)
     * @return the identifier without delimiters
     */
    public static String undelimit(String s) {
        // Only one pair is removed: "\"\"a\"\"" gives "\"a\"". Mismatched ends such as "[a\"" are
        // returned unchanged, as are null and single characters.
        if (s == null || s.length() < 2)
            return s;
        char a = s.charAt(0), b = s.charAt(s.length() - 1);
        if ((a == '"' && b == '"') || (a == '`' && b == '`') || (a == '[' && b == ']'))
            return s.substring(1, s.length() - 1);
        return s;
    }

    /**
     * Tells whether an identifier is enclosed in delimiters.
     * @param s the identifier
     * @return true if delimited
     */
    public static boolean isDelimited(String s) {
        // True for "\"x\"", "[x]" and "[]"; false for "x" and null.
        return s != null && !s.equals(undelimit(s));
    }

    /**
     * Compares a stored name with a requested name: equal texts match, and otherwise the names
     * without delimiters are compared ignoring case.
     * @param stored the stored name (may be null)
     * @param request the requested name (may be null)
     * @return true if they match
     */
    public static boolean sameName(String stored, String request) {
        if (stored == null || request == null)
            return false;
        // Identical texts match first. Otherwise "\"Name\"" matches NAME and [name], ignoring
        // case.
        if (stored.equals(request))
            return true;
        return undelimit(stored).equalsIgnoreCase(undelimit(request));
    }

    /**
     * Splits a dotted identifier on dots outside delimiters, keeping the delimiters.
     * @param id the identifier, e.g. a."b.c"
     * @return the components (empty array for null or "")
     */
    public static String[] splitId(String id) {
        // null and "" give an empty array without calling divideId.
        if (id == null || id.length() == 0)
            return new String[0];
        return StringFunc.divideId(id);
    }

    /**
     * Converts a name stored with unity's delimiter to the delimiter of a source database. An
     * undelimited name is returned unchanged.
     * @param name the stored name
     * @param delim the source's delimiter; a space or 0 means the source has none
     * @return the name for SQL sent to the source
     */
    public static String toSourceName(String name, char delim) {
        // Only names wrapped in '"' are converted. [x] and `x` are returned as they are.
        if (name == null || name.length() < 2 || name.charAt(0) != UNITY_DELIMITER
                || name.charAt(name.length() - 1) != UNITY_DELIMITER)
            return name;
        String bare = name.substring(1, name.length() - 1);
        // For "\"Order Id\"": '"' keeps it, '`' gives "`Order Id`", '[' gives "[Order Id]", and a
        // space or 0 gives "Order Id".
        if (delim == UNITY_DELIMITER)
            return name;
        if (delim == 0 || delim == ' ')
            return bare;
        if (delim == '[')
            return '[' + bare + ']';
        return delim + bare + delim;
    }
}
