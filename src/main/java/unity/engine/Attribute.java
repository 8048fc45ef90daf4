package unity.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.functions.F_Cast;
import unity.functions.Interval;
import unity.query.GQFieldRef;
import unity.util.Convert;
import unity.util.StringFunc;

/**
 * Describes one column of a Relation: name, type (a java.sql.Types code), length and scale, and
 * the query node or schema field it came from. The static methods map SQL type names and Java
 * classes to type codes and back, and convert values to and from the bytes stored in a Tuple.
 */
public class Attribute implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Type not set (the same value as Types.NULL). */
    public static final int TYPE_UNSET = 0;
    /** Data type of a source field whose type is unknown. */
    public static final int TYPE_UNKNOWN = 90000;
    /** Function parameter that accepts any type (no cast is inserted). */
    public static final int TYPE_SUPER = 99997;
    /** Type of an INTERVAL value. */
    public static final int TYPE_INTERVAL = 99998;
    /** Function parameter of any type (treated as TYPE_SUPER). */
    public static final int TYPE_ANY = 99999;
    /** Document (object) type of a MongoDB field. */
    public static final int TYPE_OBJECT = -2000;
    /** VARCHAR length used for data that has no types. */
    public static final int DEFAULT_UNTYPED_SIZE = 10000000;

    // Tags of the self-describing value encoding used for every type except INTEGER and BIGINT,
    // which are stored as plain 4 and 8 byte numbers so that Tuple.getInt can read them in place.
    private static final byte T_INT = 1, T_LONG = 2, T_DOUBLE = 3, T_FLOAT = 4, T_SHORT = 5,
        T_BYTE = 6, T_BOOLEAN = 7, T_STRING = 8, T_DECIMAL = 9, T_DATE = 10, T_TIME = 11,
        T_TIMESTAMP = 12, T_UTILDATE = 13, T_BYTES = 14, T_BIGINT = 15, T_OBJECT = 16;

    private String name;
    private int type;
    private int length;
    private int scale;
    /** GQFieldRef, LQExprNode or SourceField this column came from; not serialized. */
    private transient Object reference;

    /**
     * Creates an empty attribute to be filled in later.
     */
    public Attribute ()
    {
    }

    /**
     * @param name column name or alias
     * @param type java.sql.Types code (0 if not known)
     * @param size length or display size (0 if not known)
     */
    public Attribute (String name, int type, int size)
    {
        this.name = name;
        this.type = type;
        this.length = size;
    }

    public Attribute (String name, int type, int size, Object reference)
    {
        this (name, type, size);
        this.reference = reference;
    }

    /**
     * Copy constructor. The reference is shared.
     */
    public Attribute (Attribute other)
    {
        // The reference is shared, not copied.
        copy (other);
    }

    /**
     * Copies all fields of src into this attribute.
     */
    public void copy (Attribute src)
    {
        name = src.name;
        type = src.type;
        length = src.length;
        scale = src.scale;
        reference = src.reference;
    }

    public String getName ()                { return name; }
    public void setName (String name)       { this.name = name; }
    public int getType ()                   { return type; }
    public void setType (int type)          { this.type = type; }
    public int getLength ()                 { return length; }
    public void setLength (int length)      { this.length = length; }
    public int getScale ()                  { return scale; }
    public void setScale (int scale)        { this.scale = scale; }
    public Object getReference ()           { return reference; }
    public void setReference (Object ref)   { this.reference = ref; }

    /**
     * Returns the qualified name (table.field) when the column comes from a field reference, and
     * the name otherwise.
     */
    public String getFullName ()
    {
        // Only GQFieldRef references give a qualified name; LQExprNode and SourceField references
        // give the plain name.
        if (reference instanceof GQFieldRef)
            return ((GQFieldRef) reference).getFullName ();
        return name;
    }

    /**
     * Returns the JDBC display size: the length if known, else the usual size of the type.
     */
    public int getDisplaySize ()
    {
        // A length of 0 or less falls back to the type's usual size.
        if (length > 0)
            return length;
        return defaultDisplaySize (type);
    }

    /**
     * Returns the number of digits of a number type, and the display size of other types.
     */
    public int getPrecision ()
    {
        switch (type)
        {
            case Types.TINYINT:     return 3;
            case Types.SMALLINT:    return 5;
            case Types.INTEGER:     return 10;
            case Types.BIGINT:      return 19;
            case Types.REAL:        return 7;
            case Types.FLOAT:
            case Types.DOUBLE:      return 15;
            case Types.DECIMAL:
            // DECIMAL and NUMERIC take their length as precision, or 38 if it is unknown.
            case Types.NUMERIC:     return length > 0 ? length : 38;
            default:                return getDisplaySize ();
        }
    }

    /**
     * Returns the estimated number of bytes of one value, or 0 if unknown.
     */
    public int getByteSize ()
    {
        switch (type)
        {
            case Types.BIT:
            case Types.BOOLEAN:
            // These sizes follow convertToBytes: a 1-byte tag plus the value, except INTEGER and
            // BIGINT, which are untagged. TIMESTAMP is tag + 8 + 4 = 13.
            case Types.TINYINT:     return 2;
            case Types.SMALLINT:    return 3;
            case Types.INTEGER:     return 4;
            case Types.REAL:        return 5;
            case Types.BIGINT:      return 8;
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DATE:
            case Types.TIME:        return 9;
            case Types.TIMESTAMP:   return 13;
            case Types.DECIMAL:
            // DECIMAL of length 20 gives 10 + 10 = 20 bytes; unknown length assumes 8 more.
            case Types.NUMERIC:     return 10 + (length > 0 ? length / 2 : 8);
            // For other types the estimate is the length plus a tag and a 4-byte length prefix.
            default:                return length > 0 ? length + 5 : 0;
        }
    }

    /**
     * Sets the length from the type: string and binary types get defaultSize, other types their
     * display size.
     */
    public void setSizeByType (int defaultSize)
    {
        // Type 0 is sized like a string.
        if (isStringType (type) || type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY
            || type == Types.BLOB || type == 0)
            length = defaultSize;
        else
            length = defaultDisplaySize (type);
    }

    /**
     * Widens the type to also hold values of newType: from no type it takes newType, numbers widen
     * (INTEGER, BIGINT, DECIMAL, DOUBLE), date types widen to TIMESTAMP, and any other mix becomes
     * VARCHAR of defaultSize. A newType of 0 changes nothing.
     */
    public void setTypeNewType (int newType, int defaultSize)
    {
        // Taking the same type again keeps the current length.
        if (newType == 0 || newType == type)
            return;
        if (type == 0)
            type = newType;
        else if (isNumberType (type) && isNumberType (newType))
            type = widerNumber (type, newType);
        else if (isDateType (type) && isDateType (newType))
            type = Types.TIMESTAMP;
        else
            type = Types.VARCHAR;
        // After any change the old length is replaced. INTEGER widened by DATE becomes VARCHAR of
        // defaultSize.
        setSizeByType (defaultSize);
    }

    /**
     * Returns the number type that holds values of both number types: DOUBLE if either is a
     * double type, else DECIMAL if either is DECIMAL or NUMERIC, else BIGINT if either is BIGINT,
     * else INTEGER.
     */
    public static int widerNumber (int t1, int t2)
    {
        // DOUBLE wins over DECIMAL, so DECIMAL with REAL gives DOUBLE. TINYINT with SMALLINT gives
        // INTEGER.
        if (isDoubleType (t1) || isDoubleType (t2))
            return Types.DOUBLE;
        if (t1 == Types.DECIMAL || t1 == Types.NUMERIC || t2 == Types.DECIMAL || t2 == Types.NUMERIC)
            return Types.DECIMAL;
        if (t1 == Types.BIGINT || t2 == Types.BIGINT)
            return Types.BIGINT;
        return Types.INTEGER;
    }

    private static int defaultDisplaySize (int type)
    {
        switch (type)
        {
            case Types.BIT:
            case Types.BOOLEAN:     return 5;
            case Types.TINYINT:     return 4;
            case Types.SMALLINT:    return 6;
            case Types.INTEGER:     return 11;
            case Types.BIGINT:      return 20;
            case Types.REAL:        return 14;
            case Types.FLOAT:
            case Types.DOUBLE:      return 24;
            case Types.DECIMAL:
            case Types.NUMERIC:     return 40;
            case Types.DATE:        return 10;
            case Types.TIME:        return 8;
            case Types.TIMESTAMP:   return 29;
            default:                return 255;
        }
    }

    public String toString ()
    {
        return name;
    }

    // ---------------------------------------------------------------- type families and names

    /** CHAR, VARCHAR, LONGVARCHAR, their N forms, CLOB and NCLOB. */
    public static boolean isStringType (int type)
    {
        return type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR || type == Types.NCHAR
            || type == Types.NVARCHAR || type == Types.LONGNVARCHAR || type == Types.CLOB || type == Types.NCLOB;
    }

    /** Every integer, floating and decimal type. */
    public static boolean isNumberType (int type)
    {
        return type == Types.TINYINT || type == Types.SMALLINT || type == Types.INTEGER || type == Types.BIGINT
            || type == Types.DECIMAL || type == Types.NUMERIC || isDoubleType (type);
    }

    /** FLOAT, REAL and DOUBLE. */
    public static boolean isDoubleType (int type)
    {
        return type == Types.DOUBLE || type == Types.FLOAT || type == Types.REAL;
    }

    /** DATE, TIME and TIMESTAMP (with or without time zone). */
    public static boolean isDateType (int type)
    {
        return type == Types.DATE || type == Types.TIME || type == Types.TIMESTAMP
            || type == Types.TIME_WITH_TIMEZONE || type == Types.TIMESTAMP_WITH_TIMEZONE;
    }

    /**
     * The types whose parameters UnityPreparedStatement sends as streams ('!!BLOB!!').
     */
    public static boolean isStreamType (int type)
    {
        return type == Types.VARBINARY || type == Types.BLOB || type == Types.CLOB || type == Types.NCLOB
            || type == Types.LONGNVARCHAR || type == Types.LONGVARBINARY || type == Types.LONGVARCHAR;
    }

    /**
     * Returns the SQL name of a type, usable in DDL and CAST. Unknown types give VARCHAR.
     */
    public static String getTypeName (int type)
    {
        switch (type)
        {
            case Types.BIT:             return "BIT";
            case Types.BOOLEAN:         return "BOOLEAN";
            case Types.TINYINT:         return "TINYINT";
            case Types.SMALLINT:        return "SMALLINT";
            case Types.INTEGER:         return "INTEGER";
            case Types.BIGINT:          return "BIGINT";
            case Types.REAL:            return "REAL";
            case Types.FLOAT:           return "FLOAT";
            case Types.DOUBLE:          return "DOUBLE";
            case Types.DECIMAL:         return "DECIMAL";
            case Types.NUMERIC:         return "NUMERIC";
            case Types.CHAR:            return "CHAR";
            case Types.NCHAR:           return "NCHAR";
            case Types.NVARCHAR:        return "NVARCHAR";
            case Types.LONGVARCHAR:     return "LONGVARCHAR";
            case Types.LONGNVARCHAR:    return "LONGNVARCHAR";
            case Types.CLOB:            return "CLOB";
            case Types.NCLOB:           return "NCLOB";
            case Types.DATE:            return "DATE";
            case Types.TIME:            return "TIME";
            case Types.TIMESTAMP:       return "TIMESTAMP";
            case Types.BINARY:          return "BINARY";
            case Types.VARBINARY:       return "VARBINARY";
            case Types.LONGVARBINARY:   return "LONGVARBINARY";
            case Types.BLOB:            return "BLOB";
            case Types.ARRAY:           return "ARRAY";
            case Types.JAVA_OBJECT:     return "JAVA_OBJECT";
            case TYPE_INTERVAL:         return "INTERVAL";
            // VARCHAR itself and every unlisted code, such as TYPE_OBJECT or TYPE_UNKNOWN, give
            // "VARCHAR".
            default:                    return "VARCHAR";
        }
    }

    /**
     * Returns the type code of an SQL type name, with synonyms (INT, CHARACTER, DATETIME...); any
     * "(n)" or "(p,s)" suffix is ignored. Unknown names give Types.OTHER.
     */
    public static int getTypeBySQLName (String sqlName)
    {
        if (sqlName == null)
            return Types.OTHER;
        // The suffix is cut before spaces are collapsed. " decimal(10, 2) " gives DECIMAL, and
        // "double   precision" gives DOUBLE PRECISION.
        String n = sqlName.trim ().toUpperCase ();
        int paren = n.indexOf ('(');
        if (paren >= 0)
            n = n.substring (0, paren).trim ();
        n = n.replaceAll ("\\s+", " ");
        switch (n)
        {
            case "INT": case "INTEGER": case "INT4": case "MEDIUMINT":          return Types.INTEGER;
            // SIGNED and UNSIGNED map to BIGINT.
            case "BIGINT": case "INT8": case "LONG": case "SIGNED": case "UNSIGNED": return Types.BIGINT;
            case "SMALLINT": case "INT2":                                        return Types.SMALLINT;
            case "TINYINT":                                                       return Types.TINYINT;
            case "DOUBLE": case "DOUBLE PRECISION": case "FLOAT8":               return Types.DOUBLE;
            case "FLOAT":                                                         return Types.FLOAT;
            case "REAL": case "FLOAT4":                                           return Types.REAL;
            case "DECIMAL": case "DEC": case "NUMBER":                            return Types.DECIMAL;
            case "NUMERIC":                                                       return Types.NUMERIC;
            case "CHAR": case "CHARACTER":                                        return Types.CHAR;
            case "VARCHAR": case "CHARACTER VARYING": case "CHAR VARYING": case "VARCHAR2":
            case "STRING": case "VARCHAR_IGNORECASE":                            return Types.VARCHAR;
            case "NCHAR":                                                         return Types.NCHAR;
            case "NVARCHAR": case "NVARCHAR2":                                    return Types.NVARCHAR;
            case "LONGVARCHAR": case "TEXT": case "LONG VARCHAR":                 return Types.LONGVARCHAR;
            case "LONGNVARCHAR":                                                  return Types.LONGNVARCHAR;
            case "CLOB":                                                          return Types.CLOB;
            case "NCLOB":                                                         return Types.NCLOB;
            case "DATE":                                                          return Types.DATE;
            case "TIME":                                                          return Types.TIME;
            case "TIMESTAMP": case "DATETIME":                                    return Types.TIMESTAMP;
            case "BOOLEAN": case "BOOL":                                          return Types.BOOLEAN;
            case "BIT":                                                           return Types.BIT;
            case "BINARY":                                                        return Types.BINARY;
            case "VARBINARY": case "BINARY VARYING": case "BYTEA":                return Types.VARBINARY;
            case "LONGVARBINARY":                                                 return Types.LONGVARBINARY;
            case "BLOB":                                                          return Types.BLOB;
            case "ARRAY":                                                         return Types.ARRAY;
            case "INTERVAL":                                                      return TYPE_INTERVAL;
            default:                                                              return Types.OTHER;
        }
    }

    /**
     * Returns the type code of a type name: SQL names as getTypeBySQLName, plus OBJECT/DOCUMENT
     * (TYPE_OBJECT) for document databases. Unknown names give VARCHAR.
     */
    public static int getType (String typeName)
    {
        if (typeName == null)
            return Types.VARCHAR;
        String n = typeName.trim ().toUpperCase ();
        if (n.equals ("OBJECT") || n.equals ("DOCUMENT"))
            return TYPE_OBJECT;
        // Unlike getTypeBySQLName, an unknown name gives VARCHAR here, not OTHER.
        int t = getTypeBySQLName (n);
        return t == Types.OTHER ? Types.VARCHAR : t;
    }

    /**
     * Returns the type code of a Java value (0 for null).
     */
    public static int getType (Object value)
    {
        if (value == null)                      return Types.NULL;
        // The order matters: java.sql.Date and Time are tested before java.util.Date, of which
        // they and Timestamp are subclasses, so a Timestamp gives TIMESTAMP.
        if (value instanceof Integer)           return Types.INTEGER;
        if (value instanceof Long)              return Types.BIGINT;
        if (value instanceof Short)             return Types.SMALLINT;
        if (value instanceof Byte)              return Types.TINYINT;
        if (value instanceof Double)            return Types.DOUBLE;
        if (value instanceof Float)             return Types.REAL;
        if (value instanceof BigDecimal || value instanceof BigInteger) return Types.DECIMAL;
        if (value instanceof String)            return Types.VARCHAR;
        if (value instanceof Character)         return Types.CHAR;
        if (value instanceof Boolean)           return Types.BOOLEAN;
        if (value instanceof java.sql.Date)     return Types.DATE;
        if (value instanceof Time)              return Types.TIME;
        if (value instanceof Date)              return Types.TIMESTAMP;
        if (value instanceof byte[])            return Types.VARBINARY;
        if (value instanceof Interval)          return TYPE_INTERVAL;
        if (value instanceof java.sql.Blob)     return Types.BLOB;
        if (value instanceof java.sql.Clob)     return Types.CLOB;
        if (value instanceof java.sql.Array)    return Types.ARRAY;
        return Types.JAVA_OBJECT;
    }

    /**
     * Returns the Java class name of the values of a type.
     */
    public static String getTypeClass (int type)
    {
        switch (type)
        {
            case Types.TINYINT:
            case Types.SMALLINT:
            // TINYINT and SMALLINT report Integer.
            case Types.INTEGER:         return "java.lang.Integer";
            case Types.BIGINT:          return "java.lang.Long";
            case Types.REAL:            return "java.lang.Float";
            case Types.FLOAT:
            case Types.DOUBLE:          return "java.lang.Double";
            case Types.DECIMAL:
            case Types.NUMERIC:         return "java.math.BigDecimal";
            case Types.BIT:
            case Types.BOOLEAN:         return "java.lang.Boolean";
            case Types.DATE:            return "java.sql.Date";
            case Types.TIME:            return "java.sql.Time";
            case Types.TIMESTAMP:       return "java.sql.Timestamp";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:   return "[B";
            case Types.BLOB:            return "java.sql.Blob";
            case Types.CLOB:            return "java.sql.Clob";
            case Types.ARRAY:           return "java.sql.Array";
            case TYPE_INTERVAL:         return "unity.functions.Interval";
            case Types.JAVA_OBJECT:
            case Types.OTHER:           return "java.lang.Object";
            default:                    return "java.lang.String";
        }
    }

    /**
     * Detects the type of a text value (INTEGER, BIGINT, DOUBLE, BOOLEAN, DATE, TIME, TIMESTAMP,
     * else VARCHAR) and puts the type and the parsed value into out. Null text gives type 0 and a
     * null value.
     */
    public static void getTypeByString (String s, TypeValue out)
    {
        // The value starts as the original text, so input no test recognizes ends up as that text
        // with type VARCHAR.
        out.value = s;
        out.type = 0;
        if (s == null)
            return;
        String t = s.trim ();
        out.type = Types.VARCHAR;
        try
        {
            // At most 18 digits always fit a long, so parseLong cannot overflow. "3000000000"
            // gives BIGINT, while a 20-digit number falls to the double pattern and gives DOUBLE.
            if (t.matches ("[-+]?\\d{1,18}"))
            {
                long l = Long.parseLong (t);
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
                {
                    out.value = (int) l;
                    out.type = Types.INTEGER;
                }
                else
                {
                    out.value = l;
                    out.type = Types.BIGINT;
                }
            }
            else if (t.matches ("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?"))
            {
                out.value = Double.valueOf (t);
                out.type = Types.DOUBLE;
            }
            else if (t.equalsIgnoreCase ("true") || t.equalsIgnoreCase ("false"))
            {
                out.value = Boolean.valueOf (t);
                out.type = Types.BOOLEAN;
            }
            else
            {
                // Dates are tried last; a null parsed value keeps VARCHAR.
                TypeValue d = StringFunc.convertStringToDate (t);
                if (d.value != null)
                {
                    out.value = d.value;
                    out.type = d.type;
                }
            }
        }
        catch (NumberFormatException e)
        {
            // A parse failure falls back to the untrimmed text as VARCHAR.
            out.value = s;
            out.type = Types.VARCHAR;
        }
    }

    /**
     * Unifies the types of column colIndex of two union inputs. Sets impNeeded[k] (both are always
     * written) and casts[k] for the input k whose values must be cast to the result type.
     *
     * @return the attribute of the result column (named after a1)
     * @throws SQLException if the two types cannot be unified
     */
    public static Attribute unionCompatible (Attribute a1, Attribute a2, boolean[] impNeeded, Expression[] casts,
        int colIndex) throws SQLException
    {
        // Both outputs are reset first, so arrays reused across columns keep no stale cast.
        impNeeded[0] = false;
        impNeeded[1] = false;
        casts[0] = null;
        casts[1] = null;

        int t1 = a1.getType (), t2 = a2.getType ();
        Attribute result = new Attribute (a1);
        // Length and scale take the larger of the two inputs even when the types differ.
        result.setLength (Math.max (a1.getLength (), a2.getLength ()));
        result.setScale (Math.max (a1.getScale (), a2.getScale ()));

        int rt;
        if (t1 == t2 || t2 == 0)
            rt = t1;
        else if (t1 == 0)
            rt = t2;
        else if (isStringType (t1) && isStringType (t2))
            rt = (t1 == Types.CHAR || t1 == Types.NCHAR) ? t2 : t1;
        else if (isNumberType (t1) && isNumberType (t2))
            rt = widerNumber (t1, t2);
        else if (isDateType (t1) && isDateType (t2))
            rt = Types.TIMESTAMP;
        else if (isStringType (t1) || isStringType (t2))
            rt = Types.VARCHAR;
        else if ((t1 == Types.BIT || t1 == Types.BOOLEAN) && (t2 == Types.BIT || t2 == Types.BOOLEAN))
            rt = Types.BOOLEAN;
        else
            throw new SQLException ("Relations are not union-compatible: column " + (colIndex + 1) + " has types "
                + getTypeName (t1) + " and " + getTypeName (t2) + ".");
        result.setType (rt);

        Attribute[] in = { a1, a2 };
        for (int k = 0; k < 2; k++)
        {
            int t = in[k].getType ();
            // Values of another string type, or of no type, need no conversion.
            if (t == rt || t == 0 || (isStringType (t) && isStringType (rt)))
                continue;
            impNeeded[k] = true;
            // The cast reads column colIndex of input k and converts it from t to rt.
            casts[k] = new F_Cast (new ExtractAttribute (colIndex, t), t, rt);
        }
        return result;
    }

    // ---------------------------------------------------------------- byte conversion

    /**
     * Encodes one attribute: name (length-prefixed), then type, length and scale as 4-byte ints.
     */
    public static byte[] convertToBytes (Attribute a)
    {
        byte[] n = Convert.toByteWithLen (a.name);
        // The layout is the length-prefixed name followed by type, length and scale; the 12 is for
        // those three ints.
        byte[] b = new byte[n.length + 12];
        System.arraycopy (n, 0, b, 0, n.length);
        Convert.toByte (a.type, b, n.length);
        Convert.toByte (a.length, b, n.length + 4);
        Convert.toByte (a.scale, b, n.length + 8);
        return b;
    }

    /**
     * Fills target from the bytes written by convertToBytes(Attribute) at offset.
     *
     * @return the offset just past the attribute
     */
    public static int convertAttribute (Attribute target, byte[] b, int offset)
    {
        // The AtomicInteger carries the offset that toStringWithLen advances past the name.
        AtomicInteger off = new AtomicInteger (offset);
        target.name = Convert.toStringWithLen (b, off);
        int pos = off.get ();
        target.type = Convert.toInt (b, pos);
        target.length = Convert.toInt (b, pos + 4);
        target.scale = Convert.toInt (b, pos + 8);
        return pos + 12;
    }

    /**
     * Encodes a non-null value of a column of the given type. INTEGER and BIGINT columns store the
     * value as a 4 or 8 byte number (Tuple.getInt reads them in place); every other type stores a
     * tag for the value's class and then the value, so the value carries its own length.
     *
     * @throws IllegalArgumentException if an INTEGER or BIGINT value is not a number
     */
    public static byte[] convertToBytes (int type, Object value)
    {
        // INTEGER and BIGINT columns are untagged, so they can be decoded only when
        // convertToObject is given the same column type. The value must not be null.
        if (type == Types.INTEGER || type == Types.BIGINT)
        {
            long v;
            // Fractions are truncated by longValue. For INTEGER the long is then cut to 32 bits:
            // 3000000000 is stored and read back as -1294967296.
            if (value instanceof Number)
                v = ((Number) value).longValue ();
            else if (value instanceof Boolean)
                v = ((Boolean) value).booleanValue () ? 1 : 0;
            else
            {
                try
                {
                    // Text goes through BigDecimal, so " 42.9 " is stored as 42 and "1e3" as 1000.
                    v = new BigDecimal (value.toString ().trim ()).longValue ();
                }
                catch (NumberFormatException e)
                {
                    throw new IllegalArgumentException ("Value " + value + " is not a number of type " + getTypeName (type));
                }
            }
            byte[] b = new byte[type == Types.INTEGER ? 4 : 8];
            if (type == Types.INTEGER)
                Convert.toByte ((int) v, b, 0);
            else
                Convert.toByte (v, b, 0);
            return b;
        }

        byte[] b;
        if (value instanceof Integer)
        {
            // This is the same layout as tagged(T_INT, 4).
            b = new byte[5];
            Convert.toByte (((Integer) value).intValue (), b, 1);
            b[0] = T_INT;
        }
        else if (value instanceof Long)
        {
            b = tagged (T_LONG, 8);
            Convert.toByte (((Long) value).longValue (), b, 1);
        }
        else if (value instanceof Double)
        {
            b = tagged (T_DOUBLE, 8);
            Convert.toByte (Double.doubleToLongBits ((Double) value), b, 1);
        }
        else if (value instanceof Float)
        {
            b = tagged (T_FLOAT, 4);
            Convert.toByte (Float.floatToIntBits ((Float) value), b, 1);
        }
        else if (value instanceof Short)
        {
            b = tagged (T_SHORT, 2);
            Convert.toByte (((Short) value).shortValue (), b, 1);
        }
        else if (value instanceof Byte)
        {
            b = tagged (T_BYTE, 1);
            b[1] = ((Byte) value).byteValue ();
        }
        else if (value instanceof Boolean)
        {
            b = tagged (T_BOOLEAN, 1);
            b[1] = (byte) (((Boolean) value).booleanValue () ? 1 : 0);
        }
        else if (value instanceof String)
            b = withLength (T_STRING, ((String) value).getBytes (StandardCharsets.UTF_8), 0);
        else if (value instanceof BigDecimal)
        {
            BigDecimal d = (BigDecimal) value;
            // The layout is tag, length, unscaled two's-complement bytes, then the scale. For
            // example, 12.34 has unscaled 1234 in 2 bytes and scale 2, giving 1 + 4 + 2 + 4 = 11
            // bytes.
            b = withLength (T_DECIMAL, d.unscaledValue ().toByteArray (), 4);
            Convert.toByte (d.scale (), b, b.length - 4);
        }
        else if (value instanceof BigInteger)
            b = withLength (T_BIGINT, ((BigInteger) value).toByteArray (), 0);
        else if (value instanceof Timestamp)
        {
            // Timestamp must be tested before Date because it is a subclass. Nanos are kept
            // separately, for 13 bytes in total.
            b = tagged (T_TIMESTAMP, 12);
            Convert.toByte (((Timestamp) value).getTime (), b, 1);
            Convert.toByte (((Timestamp) value).getNanos (), b, 9);
        }
        else if (value instanceof Date)
        {
            // java.sql.Date, Time and java.util.Date share one layout; only the tag restores the
            // class.
            byte tag = value instanceof java.sql.Date ? T_DATE : (value instanceof Time ? T_TIME : T_UTILDATE);
            b = tagged (tag, 8);
            Convert.toByte (((Date) value).getTime (), b, 1);
        }
        else if (value instanceof byte[])
            b = withLength (T_BYTES, (byte[]) value, 0);
        else if (value instanceof Serializable)
        {
            try
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream ();
                ObjectOutputStream os = new ObjectOutputStream (bos);
                os.writeObject (value);
                os.close ();
                b = withLength (T_OBJECT, bos.toByteArray (), 0);
            }
            catch (java.io.IOException e)
            {
                b = withLength (T_STRING, value.toString ().getBytes (StandardCharsets.UTF_8), 0);
            }
        }
        else
            b = withLength (T_STRING, value.toString ().getBytes (StandardCharsets.UTF_8), 0);
        return b;
    }

    /**
     * The array holds the tag plus len bytes for the caller to fill from index 1.
     */
    private static byte[] tagged (byte tag, int len)
    {
        byte[] b = new byte[len + 1];
        b[0] = tag;
        return b;
    }

    // tag, 4-byte length, data, then extra bytes for the caller to fill
    private static byte[] withLength (byte tag, byte[] data, int extra)
    {
        byte[] b = new byte[5 + data.length + extra];
        b[0] = tag;
        Convert.toByte (data.length, b, 1);
        System.arraycopy (data, 0, b, 5, data.length);
        return b;
    }

    /**
     * Decodes a value written by convertToBytes(type, value) at offset.
     */
    public static Object convertToObject (byte[] data, int offset, int type)
    {
        // Only INTEGER and BIGINT rely on the type argument. For every other type the tag byte
        // decides the class, whatever the column type says.
        if (type == Types.INTEGER)
            return Convert.toInt (data, offset);
        if (type == Types.BIGINT)
            return Convert.toLong (data, offset);

        int p = offset + 1;
        switch (data[offset])
        {
            case T_INT:         return Convert.toInt (data, p);
            case T_LONG:        return Convert.toLong (data, p);
            case T_DOUBLE:      return Double.longBitsToDouble (Convert.toLong (data, p));
            case T_FLOAT:       return Float.intBitsToFloat (Convert.toInt (data, p));
            case T_SHORT:       return Convert.toShort (data, p);
            case T_BYTE:        return data[p];
            case T_BOOLEAN:     return data[p] != 0;
            case T_DATE:        return new java.sql.Date (Convert.toLong (data, p));
            case T_TIME:        return new Time (Convert.toLong (data, p));
            case T_UTILDATE:    return new Date (Convert.toLong (data, p));
            case T_TIMESTAMP:
            {
                Timestamp ts = new Timestamp (Convert.toLong (data, p));
                ts.setNanos (Convert.toInt (data, p + 8));
                return ts;
            }
            default:
                break;
        }
        // The remaining tags are length-prefixed: a 4-byte data length follows the tag.
        int len = Convert.toInt (data, p);
        p += 4;
        switch (data[offset])
        {
            case T_STRING:      return new String (data, p, len, StandardCharsets.UTF_8);
            case T_DECIMAL:
            {
                byte[] unscaled = new byte[len];
                System.arraycopy (data, p, unscaled, 0, len);
                // The scale sits after the unscaled bytes, at p + len.
                return new BigDecimal (new BigInteger (unscaled), Convert.toInt (data, p + len));
            }
            case T_BIGINT:
            {
                byte[] v = new byte[len];
                System.arraycopy (data, p, v, 0, len);
                return new BigInteger (v);
            }
            case T_BYTES:
            {
                byte[] v = new byte[len];
                System.arraycopy (data, p, v, 0, len);
                return v;
            }
            case T_OBJECT:
                try
                {
                    ObjectInputStream is = new ObjectInputStream (new ByteArrayInputStream (data, p, len));
                    return is.readObject ();
                }
                catch (Exception e)
                {
                    throw new IllegalStateException ("Cannot read stored value: " + e);
                }
            default:
                // An unknown tag is also what appears when untagged INTEGER or BIGINT data is read
                // with another column type.
                throw new IllegalStateException ("Unknown value tag " + data[offset] + " at offset " + offset);
        }
    }

    // ---------------------------------------------------------------- random data for tests

    private static final int[] RANDOM_TYPES = { Types.INTEGER, Types.BIGINT, Types.DOUBLE, Types.DECIMAL,
        Types.VARCHAR, Types.CHAR, Types.DATE, Types.TIMESTAMP, Types.BOOLEAN };

    /**
     * Returns an attribute of a random type.
     */
    public static Attribute generateRandom (Random r, String name)
    {
        int type = RANDOM_TYPES[r.nextInt (RANDOM_TYPES.length)];
        Attribute a = new Attribute (name, type, 0);
        // String types get a length of 1 to 50; other types get their display size.
        a.setSizeByType (1 + r.nextInt (50));
        if (type == Types.DECIMAL)
            a.setScale (2);
        return a;
    }

    /**
     * Returns a random value of the given type, or null (one time in ten).
     */
    public static Object generateRandomValueOrNull (Random r, int type)
    {
        // A null is returned one time in ten.
        if (r.nextInt (10) == 0)
            return null;
        switch (type)
        {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:     return r.nextInt ();
            case Types.BIGINT:      return r.nextLong ();
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:      return r.nextDouble () * 1000000;
            case Types.DECIMAL:
            // Values run from 0.00 to 99999.99 with scale 2.
            case Types.NUMERIC:     return BigDecimal.valueOf (r.nextInt (10000000), 2);
            case Types.BIT:
            case Types.BOOLEAN:     return r.nextBoolean ();
            // Years run from 1970 to 2049, and days stop at 28 so every month is valid.
            case Types.DATE:        return java.sql.Date.valueOf ((1970 + r.nextInt (80)) + "-" + (1 + r.nextInt (12)) + "-" + (1 + r.nextInt (28)));
            // Whole seconds within one day.
            case Types.TIME:        return new Time (r.nextInt (86400) * 1000L);
            // The shift leaves a non-negative value below 2^40 milliseconds, and the division
            // truncates it to whole seconds.
            case Types.TIMESTAMP:   return new Timestamp ((r.nextLong () >>> 24) / 1000 * 1000);
            default:
            {
                StringBuilder buf = new StringBuilder ();
                int len = 1 + r.nextInt (20);
                for (int i = 0; i < len; i++)
                    buf.append ((char) ('a' + r.nextInt (26)));
                return buf.toString ();
            }
        }
    }
}
