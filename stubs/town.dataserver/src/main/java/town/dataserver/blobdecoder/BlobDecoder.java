// Stand-in for town.dataserver's BlobDecoder of the dump decoder library, which cannot be had.
package town.dataserver.blobdecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the dump decoder of the library town.dataserver, which cannot be had, and with it
 * the drives' own dump formats. It decodes this plain dump format instead:
 *
 * <pre>
 * &#64;DUMP                      first line: marks the file as a dump
 * &#64;EVENT DUMP Header         starts an event named "DUMP Header"; the lines up to the next
 * Model : ULT3580-TD6        &#64;EVENT (or the end) are its text
 * &#64;&#64;DUMP                     a text line starting with "&#64;" is written with "&#64;&#64;"
 * </pre>
 *
 * Any other line starting with "&#64;" is an unknown directive; lines before the first event are
 * outside any event. An event whose name contains "Nested DUMP", "READ_DUMP" or "READ BUFFER 3584
 * PAGE CODE:" holds a whole dump as its text; detachNestedDumps writes those out. A SCSI trace
 * stream is an event whose text has a "#" index line followed by entries, each starting with an
 * index and a time stamp in one of the forms "3d 04h:05m:06s 123", "93784.5 (1 days
 * 02:03:04.5)" or "2026-12-16 14:03:04 123"; see DataFormat.convertStringToDouble.
 * <p>
 * The field formatting of an event is computed from its text: in a line "name: value" whose name
 * begins with a letter the name is blue and bold; the words FAILED, ERROR and WARNING are red and bold.
 * <p>
 * After the file's events the decoder adds "ITDT Parsing Summary" with the counts it met and
 * "Result: PASSED", "Result: WARNING" (lines outside events or unknown directives) or "Result:
 * FAILED" (no "&#64;DUMP" line or no event).
 */
public class BlobDecoder {

    public static final String MAGIC = "@DUMP";
    public static final String SUMMARY = "ITDT Parsing Summary";
    private static final String[] NESTED = { "Nested DUMP", "READ_DUMP", "READ BUFFER 3584 PAGE CODE:" };
    private static final Pattern FIELD = Pattern.compile("^(\\s*[A-Za-z](?:[^:\\n]*\\S)?)[ \\t]*:");
    private static final Pattern ALERT = Pattern.compile("\\b(FAILED|ERROR|WARNING)\\b");

    private final File file;
    private final List<String> names = new ArrayList<String>();
    private final List<String> texts = new ArrayList<String>();

    /** Reads and decodes the file. */
    public BlobDecoder(File file) throws IOException {
        this.file = file;
        String[] lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).split("\r?\n", -1);
        boolean magic = lines.length > 0 && lines[0].trim().startsWith(MAGIC);
        int outside = 0;
        int unknown = 0;
        StringBuilder text = null;
        for (int i = magic ? 1 : 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith("@EVENT ")) {
                if (text != null) {
                    texts.add(text.toString());
                }
                names.add(line.substring(7).trim());
                text = new StringBuilder();
            } else if (line.startsWith("@@")) {
                if (text == null) {
                    outside++;
                } else {
                    text.append(line.substring(1)).append('\n');
                }
            } else if (line.startsWith("@")) {
                unknown++;
            } else if (text != null) {
                // the split leaves one empty string after a final line break
                if (i < lines.length - 1 || line.length() > 0) {
                    text.append(line).append('\n');
                }
            } else if (line.trim().length() > 0) {
                outside++;
            }
        }
        if (text != null) {
            texts.add(text.toString());
        }
        String result = (!magic || names.isEmpty()) ? "FAILED" : (outside + unknown > 0 ? "WARNING" : "PASSED");
        names.add(SUMMARY);
        texts.add("File: " + file.getName() + "\nDump marker: " + (magic ? "found" : "missing") + "\nEvents: "
                + (names.size() - 1) + "\nLines outside events: " + outside + "\nUnknown directives: " + unknown
                + "\nResult: " + result + "\n");
    }

    /** Whether the file begins with the dump marker. */
    public static boolean isDump(File file) {
        byte[] head = new byte[MAGIC.length()];
        try (java.io.InputStream in = Files.newInputStream(file.toPath())) {
            return in.read(head) == head.length && MAGIC.equals(new String(head, StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            return false;
        }
    }

    public int getEventCount() {
        return names.size();
    }

    public String getEventName(int number) {
        return names.get(number);
    }

    public String getEventText(int number) {
        return texts.get(number);
    }

    /** The number of the first event of that name, or -1. */
    public int findEvent(String name) {
        return names.indexOf(name);
    }

    /** The formatting of an event's text, ordered by offset and not overlapping. */
    public LinkedList<FieldFormattingData> getFieldFormatting(int number) {
        LinkedList<FieldFormattingData> list = new LinkedList<FieldFormattingData>();
        String text = texts.get(number);
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            int from = 0;
            Matcher m = FIELD.matcher(line);
            if (m.find()) {
                list.add(new FieldFormattingData(start, m.end(1), 2, 255, 1));
                from = m.end();
            }
            m = ALERT.matcher(line);
            while (m.find(from)) {
                list.add(new FieldFormattingData(start + m.start(), m.end() - m.start(), 1, 255, 1));
                from = m.end();
            }
            start = end + 1;
        }
        return list;
    }

    /**
     * Writes the text of every nested dump next to the dump as NAME_nestedN.dmp and returns the
     * names written; none when the dump holds no nested dump.
     */
    public List<String> detachNestedDumps() throws IOException {
        List<String> written = new ArrayList<String>();
        String base = file.getName();
        if (base.lastIndexOf('.') > 0) {
            base = base.substring(0, base.lastIndexOf('.'));
        }
        for (int i = 0; i < names.size(); i++) {
            for (String marker : NESTED) {
                if (names.get(i).toUpperCase().contains(marker.toUpperCase())) {
                    String name = base + "_nested" + (written.size() + 1) + ".dmp";
                    try (OutputStream out = new FileOutputStream(new File(file.getAbsoluteFile().getParentFile(), name))) {
                        out.write(texts.get(i).getBytes(StandardCharsets.ISO_8859_1));
                    }
                    written.add(name);
                    break;
                }
            }
        }
        return written;
    }
}
