package unity.engine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Random;

import unity.jdbc.UnityDriver;
import unity.util.Convert;
import unity.util.StringFunc;

/** This class represents a tuple.
 */

public class Tuple
{
    // A tuple has the following structure:
    // (FLAGS) (ID) (NEXT) (LEN) (NUM_FIELDS)
    // (OFFSET_1) (OFFSET_2) ... (OFFSET_n) (DATA_1) (DATA_2) ... (DATA_n)
    // Note that the tuple's header (FLAGS, ID, NEXT, LEN, NUM_FIELDS) always exist in that order.
    protected boolean validObjects, validBytes;
    protected Object[] values;
    protected byte[] data;
    protected Relation relation;
    protected boolean headerExpanded;
    protected byte firstOffset, offsetSize;
    protected int dataOffset, numFields, recordLength;
    protected byte status;

    public static final byte STATUS_CLEAR = 0;
    public static final byte STATUS_WAS_NULL = 1;

    public boolean wasNull;

    protected final static byte ID_OFFSET = 0x01;
    protected final static byte NEXT_OFFSET = 0x05;
    protected final static byte LEN_OFFSET = ID_OFFSET + 8;

    protected final static byte FLAG_BIT = 5;

    // Bit positions within the flag byte:
    protected final static byte
      INTEGER_RECORD_LENGTH_BIT       = 4,  // Record length is an integer (vs. short or byte int)
      SHORT_RECORD_LENGTH_BIT         = 3,  // Record length is a short (vs. byte int)
      SHORT_FIELDS_LENGTH_BIT         = 2,  // There are 255 or more fields
      INTEGER_OFFSETS_BIT             = 1,  // Offsets are stored as integers
      SHORT_OFFSETS_BIT               = 0;  // Offsets are stored as shorts

    public Tuple ()
    {
        values = null;
        data = null;
        validObjects = false;
        validBytes = false;
        relation = null;
    }

    public Tuple (Relation relation)
    {
        this ();
        this.relation = relation;
    }

    public Tuple (Object[] values, Relation relation)
    {
        this.values = values;
        this.data = null;
        this.validObjects = true;
        this.validBytes = false;
        this.relation = relation;
    }

    public Tuple (byte[] data, Relation relation)
    {
        this.data = data;
        this.values = null;
        this.relation = relation;
        this.validObjects = false;
        this.validBytes = true;
        this.headerExpanded = false;
    }

    // This method is similar to a copy constructor.
    public void copy (Tuple tup)
    {
        // The data and values arrays are shared, not duplicated. Changes to one tuple's arrays are
        // seen by the other.
        this.data = tup.data;
        this.values = tup.values;
        this.validObjects = tup.validObjects;
        this.validBytes = tup.validBytes;
        this.headerExpanded = tup.headerExpanded;
        this.relation = tup.relation;
        this.firstOffset = tup.firstOffset;
        this.dataOffset = tup.dataOffset;
        this.numFields = tup.numFields;
        this.offsetSize = tup.offsetSize;
        this.status = tup.status;
    }

    /** Convenience function that returns an attribute given an index.
     * @param index Index of attribute to obtain.
     */
    public Object getObject (int index) throws SQLException
    {
        if (validObjects) {
            try
            {
                return values[index];
            }
            catch (Exception ex)
            {
                UnityDriver.debugException (ex);
                String msg = "Attribute index out of range: " + index +
                    " Num. Values: " + values.length + " Values: " +
                    Arrays.toString(values);

                UnityDriver.debug (msg);
                throw new SQLException(msg);
            }
        } else if (validBytes) {
            int offset = getOffset (index);
            if (offset == 0) return null;

            // The stored offset is one more than the data position, hence the - 1.
            return Attribute.convertToObject (data, dataOffset + offset - 1, relation.getAttributeType (index));
        }
        return null;
    }

    /** Convenience function that returns an int attribute given an index.
     * @param index Index of attribute to obtain.
     */
    public int getInt (int index) throws SQLException
    {
        if (validBytes) {
            int offset = getOffset (index);
            // wasNull is left public and set on every call, so callers can tell a stored 0 from a
            // NULL.
            wasNull = (offset == 0);
            if (wasNull) return 0;

            // INTEGER and BIGINT columns are read in place; BIGINT values are narrowed to int by
            // the cast. Other types are decoded and converted.
            if (relation.getAttribute (index).getType () == Types.INTEGER) {
                return Convert.toInt (data, dataOffset + offset - 1);
            } else if (relation.getAttribute (index).getType () == Types.BIGINT)
                return (int) Convert.toLong (data, dataOffset + offset - 1);
            try {
                return Convert.convertObjectToInt (getObject (index));
            } catch (Exception e) {
                throw new SQLException(e);
            }

        } else if (validObjects) {
            wasNull = values[index] == null;
            if (wasNull) return 0;
            try {
                return Convert.convertObjectToInt (values[index]);
            } catch (Exception e) {
                throw new SQLException(e);
            }
        }
        wasNull = true;
        return 0;
    }

    /** Convenience function that returns an attribute given an index.
     * @param index Index of attribute to obtain.
     */
    public String getString (int index) throws SQLException
    {
        return (getObject (index) != null) ? getObject (index).toString () : null;
    }

    /** Checks to see whether the attribute at the given index was null.
     * @param index Index of attribute to obtain.
     */
    public boolean isNull (int index)
    {
        if (validObjects) return values[index] == null;
        else if (validBytes) return getOffset (index) == 0;
        return true;
    }

    /** Convenience function that returns the number of fields in this tuple.
     */
    public int getNumFields ()
    {
        if (validObjects) return values.length;
        else if (validBytes) {
            // Expanding the header is what fills numFields. getOffset(0) is called only for that
            // side effect.
            if (headerExpanded) return numFields;
            else {
                // The header hasn't been expanded (offsets, etc.) so expand it to obtain the number
                // of fields that are in the header.
                getOffset (0);
                return numFields;
            }
        }
        return 0;
    }

    /** Sets the relation to which this tuple belongs.
     * @param relation The relation to which this tuple belongs.
     */
    public void setRelation (Relation relation)
    {
        this.relation = relation;
    }

    /** This function returns the relation object for this tuple.
     */
    public Relation getRelation ()
    {
        return relation;
    }

    /** Sets the ID of this tuple.  This is stored in the internal data structure.
      * Contents are manually modified.
      */
    public void setId (int id) throws SQLException
    {
        // Setting the id forces the byte form to exist, because the id lives only in the header
        // bytes. The object values are left as they are.
        if (!validBytes) convertToBytes (relation);
        setId (data, id);
    }

    /** Retrieves the ID field from the tuple's header, and returns it.
      * @return The ID field from the tuple's header.
      */
    public int getId ()
    {
        // A tuple held only as objects has no header, so its id reads as 0.
        if (validBytes) return getId (data);
        return 0;
    }

    /** Returns the status flag associated with this tuple.
     * @return The status flag.
     */
    public byte getStatus ()
    {
        return status;
    }

    /** Sets the status flag associated with this tuple.
     * @param status The new status flag.
     */
    public void setStatus (byte status)
    {
        this.status = status;
    }

    /** Returns the tuple's data as a byte array.
      */
    public byte[] getBytes () throws SQLException
    {
        if (!validBytes) convertToBytes (relation);
        return data;
    }

    /** Returns the tuple's size.
      */
    public long getSize () throws SQLException
    {
        return this.getBytes ().length;
    }

    /** Sets the tuple's data to the given byte array.
      * @param data The byte array of the tuple's data
      */
    public void setBytes (byte[] data)
    {
        // Assigning a new buffer invalidates the cached values and the decoded header, since
        // offsets and widths may differ.
        this.data = data;
        this.validBytes = true;
        this.validObjects = false;
        this.headerExpanded = false;
    }

    /** Converts this tuple's stored values into an internal byte representation.
      * @param relation The relation descriptor for this table.
      */
    public byte[] convertToBytes (Relation relation) throws SQLException
    {
        // The object values stay valid as well, so afterwards both representations describe the
        // same tuple.
        data = convertToBytes (values, relation);
        validBytes = true;
        headerExpanded = false;
        return data;
    }

    /** Converts this tuple's stored values into an internal byte representation.
      * @param offsets Buffer used for storing attribute offset values.
      * @param bytes Buffer used for storing byte representations of each attribute's value.
      */
    public byte[] convertToBytes (int[] offsets, byte[][] bytes) throws SQLException
    {
        // The caller's offsets and bytes arrays are reused as scratch space. They need at least as
        // many entries as there are values.
        data = convertToBytes (values, relation, offsets, bytes);
        validBytes = true;
        headerExpanded = false;
        return data;
    }

    /** Returns the list of values in this Tuple, in Object format.
      */
    public Object[] getValues () throws SQLException
    {
        if (validObjects) return values;
        values = convertToObjects (data, relation);
        validObjects = true;
        return values;
    }

    /** Sets the list of values in this Tuple, in Object format.
     * @param values New list of values
     */
    public void setValues (Object[] values)
    {
        // Dropping data forces the byte form to be rebuilt from these values the next time it is
        // needed.
        this.values = values;
        validObjects = true;
        this.validBytes = false;
        this.data = null;
    }

    /** Expands the tuple header if needed and returns the offset value of the attribute
      * at the given index (0 if the attribute is null).
      * @param index Attribute index used to identify the attribute within the tuple.
      */
    public int getOffset (int index)
    {
        // The header is decoded only once per buffer. setBytes, convertToBytes and read reset
        // headerExpanded so a new buffer is decoded again.
        if (headerExpanded) return convertOffset (index);

        // Get the flag byte, so we will know if we're using a 4-byte record length
        byte flags = data[0];

        // Get this tuple's length
        int loc = LEN_OFFSET;
        if (Convert.isBitSet (flags, INTEGER_RECORD_LENGTH_BIT))
        {
            recordLength = Convert.toInt (data, loc);
            loc += 4;
        }
        else if (Convert.isBitSet (flags, SHORT_RECORD_LENGTH_BIT))
        {
            recordLength = Convert.toShort (data, loc);
            loc += 2;
        }
        else recordLength = (int) data[loc++] & 0x00FF;

        // Expand the the tuple header to determine the number of fields
        if (Convert.isBitSet (flags, SHORT_FIELDS_LENGTH_BIT))
        {
            numFields = Convert.toShort (data, loc);
            loc += 2;
        }
        else
        {
            numFields = (int) data[loc] & 0x00FF;
            loc++;
        }

        headerExpanded = true;

        // Determine offset field sizes
        firstOffset = (byte) loc;

        // Use the flag byte to figure out if we're using a 4-byte offset.
        offsetSize = 1;
        if (Convert.isBitSet (flags, INTEGER_OFFSETS_BIT)) offsetSize = 4;
        else if (Convert.isBitSet (flags, SHORT_OFFSETS_BIT)) offsetSize = 2;

        // Record the data offset (starting location of attribute data)
        dataOffset = firstOffset + (numFields * offsetSize);

        // Return this field's offset
        return convertOffset (index);
    }

    /** Uses quick array indexing to retrieve the offset value for the given attribute index.
      * @param index Attribute index used to identify the attribute within the tuple.
      */
    protected int convertOffset (int index)
    {
        // Make sure the requested index isn't beyond the end of the number of fields.
        if (index < 0 || index > numFields - 1) return 0;

        // This finds the offset of the attribute's value for a particular index.  The offset is the
        // location of the attrib's value, relative to the start of the attributes data.  Remember
        // that the attribute's data is stored only if the attribute isn't NULL.
        // The offset is offset by 1.  Offset value 0 is a NULL value.
        if (offsetSize == 1) return (int) data[firstOffset + (index * offsetSize)] & 0x00FF;
        else if (offsetSize == 2) return Convert.toShort (data, firstOffset + (index * offsetSize));
        else return Convert.toInt (data, firstOffset + (index * offsetSize));
    }

    /** Reads the next link value from the tuple's raw byte buffer.
      */
    public static int getNext (byte[] data)
    {
        return Convert.toInt (data, NEXT_OFFSET);
    }

    /** Reads the next link value from the tuple's raw byte buffer.
      * @param offset Offset within the buffer to start reading `next' from.
      */
    public static int getNext (byte[] data, int offset)
    {
        // This overload reads a tuple embedded in a larger buffer that starts at offset.
        return Convert.toInt (data, offset + NEXT_OFFSET);
    }

    /** Reads the temporary id value for this tuple from the raw byte buffer.
      */
    public static int getId (byte[] data)
    {
        return Convert.toInt (data, ID_OFFSET);
    }

    /** Sets the temporary id value for this tuple's raw byte buffer.
      */
    public static void setId (byte[] data, int id)
    {
        Convert.toByte (id, data, ID_OFFSET);
    }

    /** Sets the next location value for this tuple's raw byte buffer.
      * @param data The raw data of this tuple.
      * @param value The new next location.
      */
    public static void setNext (byte[] data, int value)
    {
        Convert.toByte (value, data, NEXT_OFFSET);
    }

    /** Sets the next location value for this tuple's raw byte buffer.
      * @param data The raw data of this tuple.
      * @param offset Offset within the buffer to start writing `next' to.
      * @param value The new next location.
      */
    public static void setNext (byte[] data, int offset, int value)
    {
        Convert.toByte (value, data, offset + NEXT_OFFSET);
    }

    /** Reads the flag bit from the tuple's data.
      */
    public static boolean getFlag (byte data[])
    {
        // FLAG_BIT is bit 5 of the first byte. It does not overlap the width bits 0 to 4 used for
        // the length, count and offsets.
        return Convert.isBitSet (data[0], FLAG_BIT);
    }

    /** Reads the flag bit from the tuple's data.
      * @param offset Offset of the tuple within the buffer.
      */
    public static boolean getFlag (byte data[], int offset)
    {
        return Convert.isBitSet (data[0 + offset], FLAG_BIT);
    }

    /** Sets the flag bit in the tuple's data.
      * @param flag The flag
      */
    public static void setFlag (byte data[], boolean flag)
    {
        data[0] = Convert.setBit (data[0], FLAG_BIT, flag);
    }

    /** Sets the flag bit in the tuple's data.
      * @param offset Offset of the tuple within the buffer.
      * @param flag The flag
      */
    public static void setFlag (byte data[], int offset, boolean flag)
    {
        // Only FLAG_BIT is changed. The width bits in the same byte are kept.
        data[offset + 0] = Convert.setBit (data[offset + 0], FLAG_BIT, flag);
    }

    /** Converts raw data from the data to an object array of the attributes in this tuple.
      * @param row The data as a byte array.
      * @param relation The relation to which this tuple belongs.
      * @return Values in this Tuple, in Object format.
      */
    public static Object[] convertToObjects (byte[] row, Relation relation) throws SQLException
    {
        if (row == null) return null;

        // Get the flag byte, so we will know if we're using a 4-byte record length
        byte flags = row[0];

        // Get this tuple's length
        int loc = LEN_OFFSET;
        int len;
        if (Convert.isBitSet (flags, INTEGER_RECORD_LENGTH_BIT))
        {
            len = Convert.toInt (row, loc);
            loc += 4;
        }
        else if (Convert.isBitSet (flags, SHORT_RECORD_LENGTH_BIT))
        {
            len = Convert.toShort (row, loc);
            loc += 2;
        }
        else len = (int) row[loc++] & 0x00FF;

        // The length stored in the header must equal the array length. A buffer holding extra
        // bytes or several tuples is rejected.
        if (len != row.length)
            throw new SQLException ("Error reading row.  Invalid row length.");

        // Expand the the tuple header to determine the number of fields
        int numFields;
        if (Convert.isBitSet (flags, SHORT_FIELDS_LENGTH_BIT))
        {
            numFields = (int) Convert.toShort (row, loc);
            loc += 2;
        }
        else
        {
            numFields = row[loc] & 0x00FF;
            loc++;
        }

        // Determine offset field sizes
        int firstOffset = loc;

        // Use the flag byte to figure out if we're using a 4-byte offset.
        int offsetSize = 0;
        // Here offsetSize is a width code, not a byte count: 0 means byte offsets, 1 means short
        // and 2 means int. getOffset instead keeps the real width of 1, 2 or 4.
        if (Convert.isBitSet (flags, INTEGER_OFFSETS_BIT)) offsetSize = 2;
        else if (Convert.isBitSet (flags, SHORT_OFFSETS_BIT)) offsetSize = 1;

        // Each offset gives the attribute's location relative to the start of the attribute
        // data, plus one.  An offset of 0 means the attribute is NULL.

        // For speed, a different path is used for different expansion types.
        Object[] vals = new Object[numFields];
        int dataOffset, value;

        if (offsetSize == 0)
        {
            dataOffset = firstOffset + numFields;
            for (int i = 0; i < numFields; i++)
                if (row[firstOffset + i] == 0)
                    vals[i] = null;
                else
                    vals[i] = Attribute.convertToObject
                        (row, dataOffset + ((int)row[firstOffset + i] & 0x00FF) - 1, relation.getAttributeType (i));
        }
        else if (offsetSize == 1)
        {
            dataOffset = firstOffset + (numFields * 2);
            for (int i = 0; i < numFields; i++)
            {
                value = (int) Convert.toShort (row, firstOffset + (i * 2));
                if (value == 0) vals[i] = null;
                else vals[i] = Attribute.convertToObject (row, dataOffset + value - 1, relation.getAttributeType (i));
            }
        }
        else
        {
            dataOffset = firstOffset + (numFields * 4);
            for (int i = 0; i < numFields; i++)
            {
                value = Convert.toInt (row, firstOffset + (i *4));
                if (value == 0) vals[i] = null;
                else vals[i] = Attribute.convertToObject (row, dataOffset + value - 1, relation.getAttributeType (i));
            }
        }
        return vals;
    }

    public static byte[] convertToBytes (Object[] vals, Relation relation) throws SQLException
    {
        if (vals == null)
            return null;

        int[] offsets = new int[vals.length];
        byte[][] bytes = new byte[vals.length][];

        return convertToBytes (vals, relation, offsets, bytes);
    }

    /** Converts an array of attribute values to the internal byte representation of a tuple.
      * This method does not allocate new offset and bytes arrays, but instead uses the
      * arrays passed in to save on excessive allocations.
      * On return from this method offsets[] contains the offset of each attributes data
      * and the attribute's data is a member of bytes[].
      */
    public static byte[] convertToBytes (Object[] vals, Relation relation, int[] offsets, byte[][] bytes) throws SQLException
    {
        // Builds the layout described at the top of the class. Worked example: three values whose
        // encodings take 4 bytes, nothing (null) and 3 bytes give offsets {1, 0, 5} and totSize 7.
        // The header is 9 + 1 count byte + 3 one-byte offsets = 13. The size is 13 + 7 + 1 length
        // byte = 21. The length byte sits at 9, the count at 10, the offsets at 11..13, and the
        // data starts at 14.
        if (vals == null) return null;

        int totSize = 0, previousSize = 0;
        int len, i;

        // This determines the size and length of the attribute data, NOT including the NULL entries.
        for (i = 0; i < vals.length; i++)
        {
            // A null value gets offset 0 and contributes no data bytes. Non-null offsets are the
            // data position plus one, so 0 can always mean NULL.
            if (vals[i] == null) offsets[i] = 0;
            else
            {
                // previousSize ends as the start of the last non-null value, so the largest stored
                // offset is previousSize + 1. It picks the offset width below.
                previousSize = totSize;
                offsets[i] = totSize + 1;
                bytes[i] = Attribute.convertToBytes (relation.getAttributeType (i), vals[i]);
                totSize += bytes[i].length;
            }
        }

        // This determines the offset type.
        boolean hasSmallOffsets = false, hasLargeOffsets = false;
        byte flags = 0x00;

        // All row headers start with the flag byte, the id (4 bytes) and the next link (4 bytes).
        int tupleHeaderLen = 9;

        // The field count uses one byte below 255 fields and two bytes with
        // SHORT_FIELDS_LENGTH_BIT set otherwise. Readers check that bit.
        if (vals.length < 255)
            tupleHeaderLen++; // numFields counter (1 byte)
        else
        {
            flags = Convert.setBit (flags, SHORT_FIELDS_LENGTH_BIT, true);
            tupleHeaderLen += 2; // numFields counter (2 bytes)
        }

        // With previousSize below 0xFF, the largest offset (previousSize + 1) is at most 0xFF and
        // fits an unsigned byte.
        if (previousSize < 0xFF)
        {
            hasSmallOffsets = true;
            flags = Convert.setBit (flags, SHORT_OFFSETS_BIT, false);
            flags = Convert.setBit (flags, INTEGER_OFFSETS_BIT, false);
            tupleHeaderLen += vals.length;
        }
        else
        {
            hasSmallOffsets = false;
            if (previousSize < 0x7FFE)
            {
                flags = Convert.setBit (flags, SHORT_OFFSETS_BIT, true);
                flags = Convert.setBit (flags, INTEGER_OFFSETS_BIT, false);
                tupleHeaderLen += (vals.length * 2);
                hasLargeOffsets = false;
            }
            else
            {
                flags = Convert.setBit (flags, SHORT_OFFSETS_BIT, false);
                flags = Convert.setBit (flags, INTEGER_OFFSETS_BIT, true);
                tupleHeaderLen += (vals.length * 4);
                hasLargeOffsets = true;
            }
        }

        // Figure out final tuple size.
        int tupleSize = tupleHeaderLen + totSize;
        // The record length counts its own bytes, so that width is added after choosing it from
        // the rest of the size.
        if (tupleSize < 0xFE)
        {
            tupleSize++; // Take record length byte into account
        }
        else if (tupleSize < 0x7FFD)
        {
            flags = Convert.setBit (flags, SHORT_RECORD_LENGTH_BIT, true);
            tupleSize += 2; // Take record length bytes into account
        }
        else
        {
            flags = Convert.setBit (flags, INTEGER_RECORD_LENGTH_BIT, true);
            tupleSize += 4; // Take record length bytes into account
        }

        byte[] tuple = new byte[tupleSize];

        // The temporary id and next link are ZERO intially
        len = LEN_OFFSET;

        tuple[0] = flags;

        // Write the tuple's length
        if (tupleSize <= 255)
        {
            tuple[len] = (byte) tupleSize;
            len++;
        }
        else if (tupleSize <= 0x7FFF)
        {
            Convert.toByte ((short) tupleSize, tuple, len);
            len += 2;
        }
        else
        {
            Convert.toByte (tupleSize, tuple, len);
            len += 4;
        }

        // Write the numFields counter, using two bytes if there are 255 or more fields in the tuple
        if (vals.length < 255)
        {
            tuple[len] = (byte) vals.length;
            len++;
        }
        else
        {
            Convert.toByte ((short) vals.length, tuple, len);
            len += 2;
        }

        // Write in the byte, short or integer offsets
        if (hasSmallOffsets)
        {
            for (i = 0; i < vals.length; i++)
            {
                tuple[len] = (byte) offsets[i];
                len++;
            }
        }
        else if (!hasLargeOffsets)
        {
            for (i = 0; i < vals.length; i++)
            {
                Convert.toByte ((short) offsets[i], tuple, len);
                len += 2;
            }
        }
        else
        {
            for (i = 0; i < vals.length; i++)
            {
                Convert.toByte (offsets[i], tuple, len);
                len += 4;
            }
        }

        // Write in the attribute values
        for (i = 0; i < vals.length; i++)
            if (vals[i] != null)
            {
                System.arraycopy (bytes[i], 0, tuple, len, bytes[i].length);
                len += bytes[i].length;
            }

        return tuple;
    }

    /** Merges the two given tuples and copies to this tuple's data and values.
      * This is used in join operations.
      * @param tup1 First tuple in join.
      * @param tup2 Second tuple in join.
      * @param relation The relation to which this tuple belongs.
      * @param full If false, merge operations are bypassed.
      */
    public void mergeTuple (Tuple tup1, Tuple tup2, Relation relation, boolean full) throws SQLException
    {
        this.relation = relation;
        // When full is false, only the relation is set. Values and data are left as they were.
        if (full)
        {
            // If there are no values, then convert to that representation.
            if (!tup1.validObjects) tup1.values = convertToObjects (tup1.getBytes (), tup1.relation);

            // If there are no values, then convert to that representation.
            if (!tup2.validObjects) tup2.values = convertToObjects (tup2.getBytes (), tup2.relation);

            // The merged values are the first tuple's fields followed by the second's. The result
            // has no byte form until convertToBytes is called.
            values = new Object[tup1.values.length + tup2.values.length];

            System.arraycopy (tup1.values, 0, values, 0, tup1.values.length);
            System.arraycopy (tup2.values, 0, values, tup1.values.length, tup2.values.length);

            validObjects = true;
            validBytes = false;
        }
    }

    @Override
    public String toString ()
    {
        try
        {
            // A tuple with neither representation prints as an empty string.
            if (!validObjects && !validBytes) return "";
            if (!validObjects) values = convertToObjects (data, relation);

            StringBuffer s = new StringBuffer ();
            if (values.length > 0) s.append (getObject (0));
            for (int i = 1; i < values.length; i++) s.append (", " + getObject (i));
            return s.toString ();
        }
        catch (SQLException e)
        {
            return "TUPLE ERROR";
        }
    }

    public String toSQLString ()
    {
        try
        {
            if (!validObjects && !validBytes) return "";
            if (!validObjects) values = convertToObjects (data, relation);

            StringBuffer s = new StringBuffer ();
            s.append ("(");
            // Each value is formatted as an SQL literal and the row is wrapped in parentheses.
            if (values.length > 0) s.append (StringFunc.formatSQLValue (getObject (0)));
            for (int i = 1; i < values.length; i++) s.append (", " + StringFunc.formatSQLValue (getObject (i)));
            s.append (")");
            return s.toString ();
        }
        catch (SQLException e)
        {
            return "TUPLE ERROR";
        }
    }

    /** Generates a tuple with randomly generated values.
     * @param rand Random number generator used to generate random data.
     * @param relation Relation to which this Tuple belongs.
     */
    public static Tuple generateRandomTuple (Random rand, Relation relation)
    {
        int numFields = relation.getNumAttributes ();
        Object[] vals = new Object[numFields];
        for (int i = 0; i < numFields; i++)
            vals[i] = Attribute.generateRandomValueOrNull (rand, relation.getAttributeType (i));
        return new Tuple (vals, relation);
    }

    /** Reads the tuple from an input stream in its internal byte representation.
      * @param is The stream from which to read the data
      * @return false if no data was read on this tuple.
      */
    public boolean read (BufferedInputStream is) throws SQLException
    {
        try
        {
            int firstInt = is.read ();
            values = null;
            // Both representations are cleared before the end-of-stream check, so a false return
            // leaves the tuple with no data.
            data = null;

            // End of the stream.
            if (firstInt == -1) return false;

            // Get the flag byte, so we will know if we're using a 4-byte record length
            byte flags = (byte) firstInt;

            // Get this tuple's length - if using an integer length, this requires a bigger array.
            int loc = LEN_OFFSET; // Length
            recordLength = 0;
            byte[] b;
            if (Convert.isBitSet (flags, INTEGER_RECORD_LENGTH_BIT))
            {
                // The flag byte is already consumed, so b starts at byte 1 and holds the id (4),
                // next (4) and the 4-byte length. The length therefore sits at LEN_OFFSET - 1 in
                // b.
                b = new byte[loc + 3]; // id, next and length (flag byte already read)
                readFully (is, b, 0, b.length);
                recordLength = Convert.toInt (b, LEN_OFFSET - 1);
                loc += 4;
            }
            else if (Convert.isBitSet (flags, SHORT_RECORD_LENGTH_BIT))
            {
                b = new byte[loc + 1]; // id, next and length (flag byte already read)
                readFully (is, b, 0, b.length);
                recordLength = Convert.toShort (b, LEN_OFFSET - 1);
                loc += 2;
            }
            else
            {
                // Here b holds the id, next and a single length byte, which is 9 bytes. loc then
                // becomes 10, the index where the field count starts.
                b = new byte[loc]; // id, next and length (flag byte already read)
                readFully (is, b, 0, b.length);
                recordLength = (int) b[LEN_OFFSET - 1] & 0x00FF;
                loc++;
            }

            // Verify the tuple length
            if (recordLength <= 0) throw new SQLException ("Invalid row length");
            byte[] data = new byte[recordLength];
            data[0] = flags;
            // Rebuilds the header in the full record: flag at 0, then the loc - 1 bytes already
            // read from b. The rest of the stream is read starting at loc.
            System.arraycopy (b, 0, data, 1, loc - 1);

            // Read in the remainder of the tuple
            readFully (is, data, loc, recordLength - loc);

            this.data = data;
            values = null;
            validBytes = true;
            validObjects = false;
            headerExpanded = false;
        }
        catch (Exception e)
        {
            throw new SQLException (e);
        }
        return true;
    }

    private static void readFully (BufferedInputStream is, byte[] b, int off, int len) throws IOException
    {
        while (len > 0)
        {
            int n = is.read (b, off, len);
            if (n < 0) throw new IOException ("Unexpected end of stream");
            off += n;
            len -= n;
        }
    }

    /** Writes the tuple to an output stream in its internal byte representation.
      * @param os The stream to which to write the data
      */
    public boolean write (BufferedOutputStream os) throws SQLException
    {
        try
        {
            // When the bytes are missing or stale, they are rebuilt from the values before
            // writing.
            if (data == null || !validBytes) data = convertToBytes (values, relation);
            os.write (data, 0, data.length);
        }
        catch (IOException e) { throw new SQLException (e); }
        return true;
    }

    /** Reads the tuple from an input stream in its text format.
      * @param is The stream from which to read the data
      * @return false if no data was read on this tuple.
      */
    public boolean readText (BufferedReader is) throws IOException
    {
        String l = is.readLine ();
        if (l == null) return false;

        // writeText ends every field with a tab, so the text after the last tab is not a field.
        // Empty fields are kept.
        String[] fields = l.split ("\t", -1);
        int len = fields.length - 1;
        values = new Object[len];
        validBytes = false;
        validObjects = true;

        String token;
        for (int i = 0; i < len; i++)
        {
            token = fields[i];
            // ##NULL## is the marker writeText uses for a null value.
            if (token.equals ("##NULL##")) values[i] = null;
            else
            {
                // Only INTEGER columns are parsed. Every other type is kept as the raw String. The
                // relation must be set before this is called.
                if (relation.getAttributeType (i) == Types.INTEGER)
                    values[i] = new Integer (Integer.parseInt (token));
                else values[i] = token;
            }
        }
        return true;
    }

    /** Writes the tuple in its text format to an output stream.
      * @param os The stream to which to write the data
      */
    public void writeText (PrintWriter os) throws SQLException
    {
        if (!validObjects && !validBytes) return;
        if (!validObjects) values = convertToObjects (data, relation);

        for (int i = 0; i < values.length; i++)
            if (getObject (i) == null) os.print ("##NULL##\t");
            else os.print (getObject (i) + "\t");
        os.println ();
    }
}
