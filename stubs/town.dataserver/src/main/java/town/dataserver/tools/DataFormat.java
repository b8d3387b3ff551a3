// Stand-in for town.dataserver's DataFormat of the dump decoder library, which cannot be had.
package town.dataserver.tools;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for town.dataserver.tools.DataFormat of the decoder library, which cannot be had:
 * conversions of raw bytes and of the texts found in decoded dumps.
 */
public class DataFormat {

    private static final Pattern DHMS = Pattern.compile("(\\d+)d\\s+(\\d+)h:(\\d+)m:(\\d+)s.*");
    private static final Pattern DAYS = Pattern.compile("([0-9.]+)\\s+\\((\\d+) days (\\d+):(\\d+):(\\d+)(\\.\\d*)?\\).*");
    private static final Pattern DATE = Pattern.compile("(\\d+)-(\\d+)-(\\d+)\\s+(\\d+):(\\d+):(\\d{2}).*");

    /**
     * The value of a text: a number in the radix (a "0x" prefix means 16), or, in whole seconds, a
     * time stamp in one of the forms of the trace streams: "3d 04h:05m:06s", "93784.5  (1 days
     * 02:03:04.5)" (the days form counts from its bracket) and "2026-12-16 14:03:04" (UTC seconds
     * since 1970; digits after the two of the seconds are ignored).
     *
     * @throws NumberFormatException for any other text
     */
    public static double convertStringToDouble(String text, int radix) {
        String s = text.trim();
        Matcher m = DHMS.matcher(s);
        if (m.matches()) {
            return seconds(m.group(1), m.group(2), m.group(3), m.group(4));
        }
        m = DAYS.matcher(s);
        if (m.matches()) {
            return seconds(m.group(2), m.group(3), m.group(4), m.group(5));
        }
        m = DATE.matcher(s);
        if (m.matches()) {
            return LocalDateTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
                    Integer.parseInt(m.group(6))).toEpochSecond(ZoneOffset.UTC);
        }
        if (s.toLowerCase().startsWith("0x")) {
            return Long.parseLong(s.substring(2), 16);
        }
        if (radix == 10) {
            return Double.parseDouble(s);
        }
        return Long.parseLong(s, radix);
    }

    private static double seconds(String d, String h, String m, String s) {
        return Long.parseLong(d) * 86400L + Long.parseLong(h) * 3600L + Long.parseLong(m) * 60L + Long.parseLong(s);
    }

    /** length bytes from offset as ASCII text, cut at the first NUL and trimmed. */
    public static String getFixedString(byte[] data, int offset, int length) {
        String s = new String(data, offset, length, StandardCharsets.US_ASCII);
        int nul = s.indexOf('\0');
        return (nul >= 0 ? s.substring(0, nul) : s).trim();
    }

    /** Four bytes from offset as a big-endian ("Motorola") int. */
    public static int getValueAsIntMoto(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }
}
