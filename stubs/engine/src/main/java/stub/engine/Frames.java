/*
 * Turns a byte stream of length-and-tag frames into Bean maps and turns Bean maps back into
 * frames. On reading, the tag picks the value's Java type; on writing, the Java class picks the
 * tag. Boolean, Byte, Integer, Long, Short, byte[] and String values come back as the same types.
 * Any other object is written as its toString text and read back as a String. A null value is
 * written with the INVALID tag and read back as null under its key.
 */
package stub.engine;

// Stand-in for the engine's side of the bean protocol: reads and writes the frames the program's
// DataBeanProtocolConverter uses (a 4-byte big-endian length that counts itself, a 4-byte tag,
// then the content). A bean is START, KEY + value frames per key, END.

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Frames {

    static final int START = 1, END = 2, KEY = 3;
    static final int STRING = 0x1000001, BOOLEAN = 0x1000002, BYTE = 0x1000003, ULONG = 0x1000004,
            USHORT = 0x1000005, BINARY = 0x1000008, ULONG_LONG = 0x1000009, INVALID = 0x1010000;

    private Frames() {
    }

    /** A bean: keys in order, each with its list of values. */
    public static class Bean extends LinkedHashMap<String, List<Object>> {
        private static final long serialVersionUID = 1L;

        public Bean add(String key, Object value) {
            computeIfAbsent(key, k -> new ArrayList<Object>()).add(value);
            return this;
        }

        public Bean set(String key, Object value) {
            remove(key);
            return add(key, value);
        }

        public Object first(String key) {
            List<Object> values = get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        public String str(String key) {
            Object value = first(key);
            return value == null ? null : value.toString().trim();
        }

        public int num(String key, int dflt) {
            Object value = first(key);
            try {
                return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
            }
            catch (RuntimeException e) {
                return dflt;
            }
        }
    }

    /** Reads one bean; null at the end of the stream before a START. */
    public static Bean read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        Bean bean = null;
        String key = null;
        while (true) {
            int length;
            try {
                length = in.readInt();
            }
            catch (java.io.EOFException e) {
                if (bean == null) {
                    return null;
                }
                throw e;
            }
            if (length < 8) {
                throw new IOException("Invalid frame length " + length);
            }
            byte[] body = new byte[length - 8];
            int tag = in.readInt();
            in.readFully(body);
            if (tag == START) {
                bean = new Bean();
                key = null;
            }
            else if (tag == END && bean != null) {
                return bean;
            }
            else if (tag == KEY) {
                key = new String(body, StandardCharsets.UTF_8);
            }
            else if (bean != null && key != null) {
                bean.add(key, value(tag, body));
            }
        }
    }

    private static Object value(int tag, byte[] b) {
        switch (tag) {
            case STRING: return new String(b, StandardCharsets.UTF_8);
            case BOOLEAN: return b.length > 0 && b[0] != 0;
            case BYTE: return b.length > 0 ? b[0] : null;
            case ULONG: return b.length >= 4 ? ((b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff)) : null;
            case USHORT: return b.length >= 2 ? (short) ((b[0] & 0xff) << 8 | (b[1] & 0xff)) : null;
            case ULONG_LONG:
                long l = 0;
                for (int i = 0; i < 8 && i < b.length; i++) {
                    l = l << 8 | (b[i] & 0xff);
                }
                return l;
            case BINARY: return b;
            default: return null;
        }
    }

    /** The frames of a whole bean. */
    public static byte[] write(Map<String, List<Object>> bean) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            frame(out, START, new byte[0]);
            for (Map.Entry<String, List<Object>> e : bean.entrySet()) {
                frame(out, KEY, e.getKey().getBytes(StandardCharsets.UTF_8));
                for (Object v : e.getValue()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    DataOutputStream d = new DataOutputStream(body);
                    int tag;
                    if (v instanceof Boolean) { tag = BOOLEAN; d.writeBoolean((Boolean) v); }
                    else if (v instanceof Byte) { tag = BYTE; d.writeByte((Byte) v); }
                    else if (v instanceof Integer) { tag = ULONG; d.writeInt((Integer) v); }
                    else if (v instanceof Long) { tag = ULONG_LONG; d.writeLong((Long) v); }
                    else if (v instanceof Short) { tag = USHORT; d.writeShort((Short) v); }
                    else if (v instanceof byte[]) { tag = BINARY; d.write((byte[]) v); }
                    else if (v == null) { tag = INVALID; }
                    else { tag = STRING; d.write(v.toString().getBytes(StandardCharsets.UTF_8)); }
                    frame(out, tag, body.toByteArray());
                }
            }
            frame(out, END, new byte[0]);
        }
        catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    private static void frame(DataOutputStream out, int tag, byte[] body) throws IOException {
        out.writeInt(body.length + 8);
        out.writeInt(tag);
        out.write(body);
    }
}
