/*
 * Tests DataBeanProtocolConverter, which writes a DataBean as a byte stream of frames (start, key,
 * one or more values, end) and reads it back. The first test round-trips one value of each type.
 * The second builds streams by hand from the frame getters joined with appendBuffer, to check how
 * reading behaves on stray, truncated and malformed frames. Reading keeps what it parsed before
 * the problem instead of failing.
 */
package com.ibm.ts.citi.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.util.InvalidDataValue;

import java.util.Arrays;

import org.junit.Test;

public class DataBeanProtocolConverterTest {

    /**
     * Joins the frames in the given order, starting from an empty array.
     */
    private static byte[] frames(byte[]... parts) {
        byte[] data = new byte[0];
        for (byte[] part : parts) {
            data = DataBeanProtocolConverter.appendBuffer(data, part);
        }
        return data;
    }

    @Test
    public void everyValueTypeSurvivesTheFrames() {
        DataBean bean = new DataBean();
        bean.addValue("_ID", Integer.valueOf(121));
        bean.addValue("_SEQ_THREAD_ID", Long.valueOf(1L << 40));
        bean.addValue("_VALID", Boolean.TRUE);
        bean.addValue("B", Byte.valueOf((byte) 7));
        bean.addValue("S", Short.valueOf((short) 555));
        bean.addValue("PACKAGE NAME", "CITI ü");
        // A second value under the same key that is null; it must come back as InvalidDataValue,
        // not as null.
        bean.addValue("PACKAGE NAME", null);
        // A byte array must come back with the same content.
        bean.addValue("RAW", new byte[] { 1, 2, 3 });
        bean.addValue("F", Float.valueOf(0.5f));
        byte[] data = DataBeanProtocolConverter.dataBean2ByteArray(bean);
        DataBean back = DataBeanProtocolConverter.byteArray2DataBean(data);

        assertEquals(Integer.valueOf(121), back.getValue("_ID", 0));
        assertEquals(Long.valueOf(1L << 40), back.getValue("_SEQ_THREAD_ID", 0));
        assertEquals(Boolean.TRUE, back.getValue("_VALID", 0));
        assertEquals(Byte.valueOf((byte) 7), back.getValue("B", 0));
        assertEquals(Short.valueOf((short) 555), back.getValue("S", 0));
        // The non-ASCII character survives the round trip.
        assertEquals("CITI ü", back.getValue("PACKAGE NAME", 0));
        assertTrue(back.getValue("PACKAGE NAME", 1) instanceof InvalidDataValue);
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) back.getValue("RAW", 0));
        // A Float does not come back as a Float: it comes back as the string "0.5".
        assertEquals("0.5", back.getValue("F", 0));
        // A 12-byte Integer frame: its length counts itself.
        assertEquals(12, DataBeanProtocolConverter.getDATABEAN_VALUE(Integer.valueOf(555)).length);
        // Byte 3 is the low byte of the big-endian length field, and the length counts the whole
        // frame, including the field itself.
        assertEquals(12, DataBeanProtocolConverter.getDATABEAN_VALUE(Integer.valueOf(555))[3]);
    }

    @Test
    public void truncatedAndMalformedInputKeepsWhatWasRead() {
        byte[] start = DataBeanProtocolConverter.getDATABEAN_START();
        byte[] key = DataBeanProtocolConverter.getDATABEAN_KEY("K");
        byte[] value = DataBeanProtocolConverter.getDATABEAN_VALUE("v");
        byte[] end = DataBeanProtocolConverter.getDATABEAN_END();

        // A null array gives an empty bean.
        assertEquals(0, DataBeanProtocolConverter.byteArray2DataBean(null).size());
        // A value before any key is dropped; the bytes after END are ignored.
        DataBean bean = DataBeanProtocolConverter.byteArray2DataBean(
                frames(start, value, key, value, end, key, value, end));
        assertEquals(Arrays.asList("v"), bean.getAllValues("K"));

        // Cut in the middle of the second value: the first one stays.
        byte[] whole = frames(start, key, value, value, end);
        // Cutting off END and the last two bytes of the second value leaves the first value
        // intact.
        bean = DataBeanProtocolConverter.byteArray2DataBean(Arrays.copyOf(whole, whole.length - end.length - 2));
        assertEquals(Arrays.asList("v"), bean.getAllValues("K"));

        // A length field under 4, and one longer than the data, end the parsing.
        byte[] bad = frames(start, key, value, new byte[] { 0, 0, 0, 3, 0, 0, 0, 0 }, value, end);
        assertEquals(1, DataBeanProtocolConverter.byteArray2DataBean(bad).getAllValues("K").size());
        // A length of 99 runs past the data, so parsing stops and K gets no value.
        bad = frames(start, key, new byte[] { 0, 0, 0, 99, 1, 0, 0, 1 }, end);
        assertEquals(0, DataBeanProtocolConverter.byteArray2DataBean(bad).getAllValues("K").size());

        // A value frame too short for its type decodes to nothing.
        assertEquals(null, DataBeanProtocolConverter.getValue(new byte[] { 1, 0, 0, 4, 0 }));
    }
}
