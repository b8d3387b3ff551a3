/*
 * Turns a DataBean into a flat byte stream of length-prefixed frames and parses such a stream back
 * into a DataBean. Each frame is a 4-byte big-endian total length that counts itself, then a
 * 4-byte code, then a payload. A bean is a START frame, then for each key a KEY frame followed by
 * one VALUE frame per value, then an END frame. dataBean2ByteArray builds the frames through the
 * getDATABEAN_* helpers, getAsByteArray and addHeader, and joins them with appendBuffer.
 * byteArray2DataBean walks the frames, decodes each body with getValue, and pairs values with the
 * most recent key.
 */
package com.ibm.ts.citi.socket;

import com.ibm.ts.citi.logging.LoggerCommand;
import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.util.InvalidDataValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class DataBeanProtocolConverter
{
  /**
   * Structural frame codes; they are written straight after the length header in place of a value
   * type code.
   */
  public final static int KEY_DATABEAN_START = 1;
  public final static int KEY_DATABEAN_END = 2;
  public final static int KEY_DATABEAN_KEY = 3;
  /**
   * Value type codes that open the body of a VALUE frame; the payload after them uses
   * DataOutputStream's big-endian encoding.
   */
  public final static int KEY_DATABEAN_VALUE_UNKNOWN  = 0x1000000;
  public final static int KEY_DATABEAN_VALUE_STRING   = 0x1000001;
  public final static int KEY_DATABEAN_VALUE_BOOLEAN  = 0x1000002;
  public final static int KEY_DATABEAN_VALUE_BYTE     = 0x1000003;
  public final static int KEY_DATABEAN_VALUE_ULONG    = 0x1000004;
  public final static int KEY_DATABEAN_VALUE_USHORT   = 0x1000005;
  public final static int KEY_DATABEAN_VALUE_FLOAT    = 0x1000006;
  public final static int KEY_DATABEAN_VALUE_DOUBLE   = 0x1000007;
  public final static int KEY_DATABEAN_VALUE_BINARY   = 0x1000008;
  public final static int KEY_DATABEAN_VALUE_ULONG_LONG = 0x1000009;
  public final static int KEY_DATABEAN_VALUE_INVALID  = 0x1010000;

  /**
   * The START frame has no payload: the body is writeInt(1), 4 bytes, and addHeader adds 4 more,
   * so the frame is 8 bytes with a length field of 8.
   */
  public static byte[] getDATABEAN_START()
  {
    return getAsByteArray(KEY_DATABEAN_START, null);
  }

  public static byte[] getDATABEAN_END()
  {
    return getAsByteArray(KEY_DATABEAN_END, null);
  }

  /**
   * The KEY frame is code 3 followed by the key's UTF-8 bytes with no terminator; "the_key" gives
   * a 4+7=11 byte body and a length field of 15.
   */
  public static byte[] getDATABEAN_KEY(String key)
  {
    return getAsByteArray(KEY_DATABEAN_KEY, key);
  }

  public static byte[] getDATABEAN_VALUE(Object value)
  {
    // -1 tells getAsByteArray to write no frame code and to choose a value type code from the
    // runtime class of value.
    return getAsByteArray(-1, value);
  }

  /**
   * Builds a frame body. With a real key it writes that key code and then the raw payload with no
   * type code; with -1 it writes the type code picked by the instanceof chain and then the
   * payload. Integer takes 4 bytes, Long 8, Short 2, Byte and Boolean 1; String and byte[] take
   * their full length with no inner length field. Float, Double and other classes fall to the last
   * branch and travel as toString text under the STRING code.
   */
  private static byte[] getAsByteArray(int key, Object obj)
  {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(byteStream);
    try
    {
      // layout: 4 byte key (or value type if key is -1), followed by the content
      if (key != -1)
      {
        out.writeInt(key);
      }
      if (obj != null)
      {
        if (obj instanceof String)
        {
          if (key == -1)
          {
            out.writeInt(KEY_DATABEAN_VALUE_STRING);
          }
          out.write(((String) obj).getBytes("UTF-8"));
        }
        else if (obj instanceof Boolean)
        {
          if (key == -1)
          {
            out.writeInt(KEY_DATABEAN_VALUE_BOOLEAN);
          }
          out.writeBoolean(((Boolean) obj).booleanValue());
        }
        else if (obj instanceof Byte)
        {
          if (key == -1)
          {
            out.writeInt(KEY_DATABEAN_VALUE_BYTE);
          }
          out.writeByte(((Byte) obj).byteValue());
        }
        else if (obj instanceof Integer)
        {
          if (key == -1)
          {
            out.writeInt(KEY_DATABEAN_VALUE_ULONG);
          }
          out.writeInt(((Integer) obj).intValue());
        }
        else if (obj instanceof Long)
        {
          if (key == -1)
          {
            out.writeInt(KEY_DATABEAN_VALUE_ULONG_LONG);
          }
          out.writeLong(((Long) obj).longValue());
        }
        else if (obj instanceof Short)
        {
          if (key == -1)
          {
            out.writeInt(KEY_DATABEAN_VALUE_USHORT);
          }
          out.writeShort(((Short) obj).shortValue());
        }
        else if (obj instanceof byte[])
        {
          if (key == -1)
          {
            out.writeInt(KEY_DATABEAN_VALUE_BINARY);
          }
          out.write((byte[]) obj);
        }
        else if (obj instanceof InvalidDataValue)
        {
          // Only the INVALID code is written, with no payload; getValue turns this back into a new
          // InvalidDataValue.
          if (key == -1)
            out.writeInt(KEY_DATABEAN_VALUE_INVALID);
        }
        else
        {
          // unknown types are sent the same way as strings
          if (key == -1)
          {
            out.writeInt(KEY_DATABEAN_VALUE_STRING);
          }
          out.write(obj.toString().getBytes("UTF-8"));
        }
      }
      else
      {
        // A null value is sent as INVALID, so the receiving side gets an InvalidDataValue object,
        // not null.
        if (key == -1)
        {
          out.writeInt(KEY_DATABEAN_VALUE_INVALID);
        }
      }
    }
    catch (IOException ioe)
    {
      // Whatever was written before the failure is still framed and returned.
      LoggerCommand.getInstance().execute("WARNING", "DataBeanProtocolConverter", "getAsByteArray", "IOException: " + ioe.getMessage());
    }
    return addHeader(byteStream.toByteArray());
  }

  private static byte[] addHeader(byte[] value)
  {
    // The length counts its own 4 bytes, so a 4-byte body gives 8.
    int length = value.length + 4;
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream(length);
    DataOutputStream out = new DataOutputStream(byteStream);
    try
    {
      out.writeInt(length);
      out.write(value);
    }
    catch (java.io.IOException ioe)
    {}
    return byteStream.toByteArray();
  }

  /**
   * Expects a frame body with the length header already removed, so the first 4 bytes are the
   * code. STRING and KEY take everything after the code as text, fixed-size types read just their
   * width, BINARY copies the rest, and START, END and unknown codes return null. A body too short
   * for its type raises an EOFException, which is logged, and null is returned.
   */
  public static Object getValue(byte[] buffer)
  {
    Object value = null;
    ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
    DataInputStream in = new DataInputStream(byteStream);
    try
    {
      int key = in.readInt();
      // String
      if (key == KEY_DATABEAN_KEY || key == KEY_DATABEAN_VALUE_STRING)
      {
        // The text runs to the end of the buffer, because the frame length is the only thing that
        // bounds it.
        value = new String(buffer, 4, buffer.length - 4, "UTF-8");
      }
      // Boolean
      else if (key == KEY_DATABEAN_VALUE_BOOLEAN)
      {
        value = Boolean.valueOf(in.readBoolean());
      }
      // Byte
      else if (key == KEY_DATABEAN_VALUE_BYTE)
      {
        value = Byte.valueOf(in.readByte());
      }
      // ULONG
      else if (key == KEY_DATABEAN_VALUE_ULONG)
      {
        value = Integer.valueOf(in.readInt());
      }
      //ULONG_LONG (64Bit)
      else if (key == KEY_DATABEAN_VALUE_ULONG_LONG)
      {
        value = Long.valueOf(in.readLong());
      }
      // USHORT
      else if (key == KEY_DATABEAN_VALUE_USHORT)
      {
        value = Short.valueOf(in.readShort());
      }
      // binary
      else if (key == KEY_DATABEAN_VALUE_BINARY)
      {
        byte[] buf = new byte[buffer.length - 4];
        in.read(buf, 0, buf.length);
        value = buf;
      }
      // we got invalid value
      else if (key == KEY_DATABEAN_VALUE_INVALID)
      {
    	  LoggerCommand.getInstance().execute("WARNING", "DataBeanProtocolConverter", "getValue", "SOCKET: INVALID DATAVALUE");
    	  // A marker object is returned instead of null, so byteArray2DataBean still stores an
    	  // entry under the current key.
    	  value = new InvalidDataValue();
      }
    }
    catch (IOException ioe)
    {
      LoggerCommand.getInstance().execute("WARNING", "DataBeanProtocolConverter", "getValue", "IOException: " + ioe.getMessage());
    }
    return value;
  }

  /**
   * Each appendBuffer call copies everything built so far. Each key's frame comes before its
   * values because the parser pairs values with the last key it saw; a key with no values yields a
   * lone KEY frame that adds nothing on decode.
   */
  public static byte[] dataBean2ByteArray(DataBean db)
  {
    byte[] data = getDATABEAN_START();
    // get the keys to traverse
    Enumeration keys = db.getAllKeys();
    while (keys.hasMoreElements())
    {
      // add the key
      String key = (String) keys.nextElement();
      // get all vectors for the given key
      Vector values = db.getAllValues(key);
      // add the current key
      data = appendBuffer(data, getDATABEAN_KEY(key));
      // now add all values for the current key
      for (int i = 0; i < values.size(); i++)
      {
        Object value = values.get(i);
        data = appendBuffer(data, getDATABEAN_VALUE(value));
      }
    }
    // add the end flag
    data = appendBuffer(data, getDATABEAN_END());
    return data;
  }

  /**
   * Reads a length header at offset, checks it against the remaining bytes, copies the body, reads
   * its code and moves offset to the next frame. The loop ends on an END frame; if the data runs
   * out or a length is out of range, it logs a warning and returns whatever was collected so far.
   * A null array gives an empty bean.
   */
  public static DataBean byteArray2DataBean(byte[] data)
  {
    DataBean content = new DataBean();
    boolean end = false;
    byte[] buffer = null;
    int offset = 0;
    DataInputStream input = null;
    String dataBeanKey = null;
    Object dataBeanValue = null;
    while (!end)
    { // as long as databean is not complete
      if (data == null || offset < 0 || data.length - offset < 4)
      {
        LoggerCommand.getInstance().execute("WARNING", "DataBeanProtocolConverter", "byteArray2DataBean", "Incomplete databean data");
        break;
      }
      // read length of next buffer
      input = new DataInputStream(new ByteArrayInputStream(data, offset, 4));
      offset += 4;
      int length = 0;
      try
      {
        length = input.readInt();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      // Rejects lengths smaller than the header alone, and bodies longer than what is left; with
      // 10 bytes left after the header, a length of 20 (a body of 16) stops parsing.
      if (length < 4 || length - 4 > data.length - offset)
      {
        LoggerCommand.getInstance().execute("WARNING", "DataBeanProtocolConverter", "byteArray2DataBean", "Invalid buffer length: " + length);
        break;
      }
      // create new buffer
      buffer = new byte[length - 4];
      // add data to buffer
      for (int i = 0; i < (length - 4); i++)
      {
        buffer[i] = data[offset + i];
      }
      // read the key to determine buffer type
      input = new DataInputStream(new ByteArrayInputStream(data, offset, length - 4));
      // offset is already past the header, so adding length and then subtracting 4 skips exactly
      // the body.
      offset += length;
      offset -= 4;
      int key = 0;
      try
      {
        key = input.readInt();
      }
      catch (IOException e1)
      {
        e1.printStackTrace();
      }
      // get the value from the buffer -> only needed for VALUES
      dataBeanValue = getValue(buffer);
      // end of databean
      if (key == KEY_DATABEAN_END)
      {
        end = true;
      }
      // buffer
      else
      {
        // a key is remembered so that the following values can be paired with it
        if (dataBeanValue != null)
        {
          if (key == KEY_DATABEAN_KEY)
          {
            dataBeanKey = (String) dataBeanValue;
          }
          else
          {
            // now we came to a value and dataBeanKey can be set with the value
            // before
            if (dataBeanKey != null)
            {
              content.addValue(dataBeanKey, dataBeanValue);
            }
          }
        }
      }
    }
    return content;
  }

  /**
   * Returns data unchanged if either argument is null; otherwise it returns a new array holding
   * data followed by appendData.
   */
  static byte[] appendBuffer(byte[] data, byte[] appendData)
  {
    if ((appendData != null) && (data != null))
    {
      byte[] oldData = data;
      data = new byte[data.length + appendData.length];
      for (int i = 0; i < oldData.length; i++)
      {
        data[i] = oldData[i];
      }
      for (int i = oldData.length; i < appendData.length + oldData.length; i++)
      {
        data[i] = appendData[i - oldData.length];
      }
    }
    return data;
  }

  /**
   * Prints the bytes of sample frames and their decoded values to stderr. skipBytes(4) strips the
   * length header because getValue expects the body only; START and END print as null.
   */
  public static void main(String[] args) throws IOException
  {
    DataInputStream in = null;
    byte[] buf = null;
    byte[] b = getDATABEAN_START();
    in = new DataInputStream(new ByteArrayInputStream(b));
    in.skipBytes(4);
    buf = new byte[b.length - 4];
    in.read(buf);
    System.err.println("b.length: " + b.length);
    for (int i = 0; i < b.length; i++)
    {
      System.err.print(b[i]+" ");
    }
    System.err.println("***:" + getValue(buf) + ":***");
    System.err.println();
    b = getDATABEAN_END();
    in = new DataInputStream(new ByteArrayInputStream(b));
    in.skipBytes(4);
    buf = new byte[b.length - 4];
    in.read(buf);
    System.err.println("b.length: " + b.length);
    for (int i = 0; i < b.length; i++)
    {
      System.err.print(b[i]+" ");
    }
    System.err.println("***:" + getValue(buf) + ":***");
    System.err.println();
    b = getDATABEAN_KEY("the_key");
    in = new DataInputStream(new ByteArrayInputStream(b));
    in.skipBytes(4);
    buf = new byte[b.length - 4];
    in.read(buf);
    System.err.println("b.length: " + b.length);
    for (int i = 0; i < b.length; i++)
    {
      System.err.print(b[i]+" ");
    }
    System.err.println("***:" + getValue(buf) + ":***");
    System.err.println();
    b = getDATABEAN_VALUE("the_value");
    in = new DataInputStream(new ByteArrayInputStream(b));
    in.skipBytes(4);
    buf = new byte[b.length - 4];
    in.read(buf);
    System.err.println("b.length: " + b.length);
    for (int i = 0; i < b.length; i++)
    {
      System.err.print(b[i]+" ");
    }
    System.err.println("***:" + getValue(buf) + ":***");
    System.err.println();
    b = getDATABEAN_VALUE(new Integer(555));
    in = new DataInputStream(new ByteArrayInputStream(b));
    in.skipBytes(4);
    buf = new byte[b.length - 4];
    in.read(buf);
    System.err.println("b.length: " + b.length);
    for (int i = 0; i < b.length; i++)
    {
      System.err.print(b[i]+" ");
    }
    System.err.println("***:" + getValue(buf) + ":***");
    System.err.println();
    b = getDATABEAN_VALUE(new Boolean(true));
    in = new DataInputStream(new ByteArrayInputStream(b));
    in.skipBytes(4);
    buf = new byte[b.length - 4];
    in.read(buf);
    System.err.println("b.length: " + b.length);
    for (int i = 0; i < b.length; i++)
    {
      System.err.print(b[i]+" ");
    }
    System.err.println("***:" + getValue(buf) + ":***");
    System.err.println();
  }
}
