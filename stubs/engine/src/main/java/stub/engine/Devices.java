/*
 * Reads the devices file once in the constructor: library and drive lines go into a map keyed by
 * serial in file order, and each cartridge line is placed in a library slot or a drive that an
 * earlier line must already have defined. scan and action are synchronized, so device actions
 * cannot interleave with each other or with the H-B-T-L lookup in cartridge. LOAD and UNLOAD move
 * a Cartridge between a library's slot map and a drive. copy gives each copy a new id from 4001
 * upward and registers a one-element abort flag in running. It then works on its own daemon
 * thread, which abort only signals through that flag and which checks it after each tenth of the
 * data. That thread sends progress beans (_ID 3) and then one final bean (_ID 203) whose DIAG
 * RESULT is 0 on success, 1 on a failed verify or an exception, and 2 when aborted.
 */
package stub.engine;

// Stand-in for the tape devices behind the engine: drives, libraries and cartridges read from a
// plain devices file; a cartridge's data lives in <store>/<VOLTAG>.img (made from a seeded pattern
// when absent). The scan, the device actions, the physical copy (which really moves the bytes) and
// its abort work on this state.

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Devices {

    /** Where replies go: the connection that sent the request. */
    public interface Replies {
        void send(Frames.Bean bean) throws IOException;
    }

    static class Device {
        String serial, model, changer = "", driver, microcode, loadId;
        int host, bus, scsi, lun;
        boolean library;
        /** Library: cartridges by storage address. */
        final TreeMap<Integer, Cartridge> slots = new TreeMap<Integer, Cartridge>();
        /** Drive: the cartridge inside, whether it is loaded, and its home address. */
        Cartridge cartridge;
        boolean loaded;
        int home;
    }

    static class Cartridge {
        String volTag;
        int density, partitions, partitionGb;
        boolean ltfs;
        File data;
    }

    private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    private final File store;
    private final Map<Long, boolean[]> running = new ConcurrentHashMap<Long, boolean[]>();
    private final AtomicLong threadIds = new AtomicLong(4000);
    /** Milliseconds per tenth of a copy. */
    long copyDelay = Long.getLong("engine.copyDelay", 200);

    public Devices(File file, File store) throws IOException {
        this.store = store;
        store.mkdirs();
        for (String line : Files.readAllLines(file.toPath())) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("library") || f[0].equals("drive")) {
                Device d = new Device();
                d.library = f[0].equals("library");
                int i = 1;
                d.serial = f[i++];
                d.model = f[i++];
                if (!d.library) {
                    d.changer = f[i].equals("-") ? "" : f[i];
                    i++;
                }
                d.host = Integer.parseInt(f[i++]);
                d.bus = Integer.parseInt(f[i++]);
                d.scsi = Integer.parseInt(f[i++]);
                d.lun = Integer.parseInt(f[i++]);
                d.driver = f[i++];
                d.microcode = f[i++];
                d.loadId = f[i];
                devices.put(d.serial, d);
            }
            else if (f[0].equals("cartridge")) {
                Cartridge c = new Cartridge();
                c.volTag = f[1];
                c.density = Integer.decode(f[2]);
                c.partitions = Integer.parseInt(f[3]);
                c.partitionGb = Integer.parseInt(f[4]);
                c.ltfs = f[5].equalsIgnoreCase("yes");
                c.data = new File(store, c.volTag + ".img");
                if (!c.data.exists()) {
                    byte[] bytes = new byte[Integer.parseInt(f[6]) * 1024];
                    new Random(c.volTag.hashCode()).nextBytes(bytes);
                    Files.write(c.data.toPath(), bytes);
                }
                String[] where = f[7].split(":");
                Device d = devices.get(where[0]);
                if (d.library) {
                    d.slots.put(Integer.valueOf(where[1]), c);
                }
                else {
                    d.cartridge = c;
                    d.loaded = true;
                    d.home = where.length > 1 ? Integer.parseInt(where[1]) : 0;
                }
            }
        }
    }

    int count() {
        return devices.size();
    }

    static void sid(Frames.Bean request, Frames.Bean reply) {
        if (request.containsKey("SID")) {
            reply.set("SID", request.first("SID"));
        }
    }

    /** The scan: one row per device. */
    synchronized Frames.Bean scan(Frames.Bean request) {
        Frames.Bean reply = new Frames.Bean().add("_VALID", Boolean.TRUE).add("_ID", 201).add("_TARGET", 0)
                .add("_SOURCE", 1).add("_CONFIG_NAME", "seq_METRO-SCAN-RESPONSE");
        sid(request, reply);
        for (Device d : devices.values()) {
            reply.add("SERIAL_NO", d.serial).add("MODEL_NAME", d.model).add("CHANGER_NAME", d.changer)
                    .add("DEVICE_TYPE", d.library ? "8" : "1").add("HOST", String.valueOf(d.host))
                    .add("BUS", String.valueOf(d.bus)).add("SCSI", String.valueOf(d.scsi))
                    .add("LUN", String.valueOf(d.lun)).add("DRIVE_DRIVER_NAME", d.driver)
                    .add("MICROCODE", d.microcode).add("LOAD ID", d.loadId);
        }
        return reply;
    }

    /** _ID 419: TUR, INVENTORY, LOAD, UNLOAD, FINISHED; the reply keeps the request's keys. */
    synchronized Frames.Bean action(Frames.Bean request) {
        Frames.Bean reply = new Frames.Bean();
        reply.putAll(request);
        reply.set("_ID", request.num("_RESPONSE_ID", 420)).set("_TARGET", 0).set("_SOURCE", 3);
        String action = String.valueOf(request.str("_ACTION")).toUpperCase();
        Device d = devices.get(String.valueOf(request.str("SERIAL_NO")));
        String sense = null;
        if (action.equals("FINISHED")) {
            // only marks the end of a batch of requests
        }
        else if (d == null) {
            sense = "05/25/00";
        }
        else if (action.equals("INVENTORY") && d.library) {
            reply.remove("VOL_TAG");
            reply.remove("IO_ADDRESS");
            for (Map.Entry<Integer, Cartridge> e : d.slots.entrySet()) {
                reply.add("VOL_TAG", e.getValue().volTag).add("IO_ADDRESS", e.getKey());
            }
            reply.computeIfAbsent("VOL_TAG", k -> new ArrayList<Object>());
            reply.computeIfAbsent("IO_ADDRESS", k -> new ArrayList<Object>());
        }
        else if (action.equals("TUR") && !d.library) {
            if (d.cartridge == null) {
                sense = "02/3A/00";
            }
            else if (!d.loaded) {
                sense = "02/04/02";
            }
            else {
                reply.set("VOL_TAG", d.cartridge.volTag).set("SOURCE_ADDRESS", d.home);
            }
        }
        else if (action.equals("LOAD") && !d.library) {
            Device lib = devices.get(String.valueOf(request.str("CHANGER_NAME")));
            if (lib == null || !lib.library) {
                // a standalone drive (or a library drive holding an unloaded cartridge)
                if (d.cartridge == null) {
                    sense = "02/3A/00";
                }
                d.loaded = d.cartridge != null;
            }
            else {
                int address = request.num("IO_ADDRESS", -1);
                Cartridge c = lib.slots.get(address);
                if (c == null) {
                    sense = "05/3B/0E";
                }
                else if (d.cartridge != null) {
                    sense = "05/3B/0D";
                }
                else {
                    lib.slots.remove(address);
                    d.cartridge = c;
                    d.loaded = true;
                    d.home = address;
                }
            }
        }
        else if (action.equals("UNLOAD") && !d.library) {
            Device lib = devices.get(String.valueOf(request.str("CHANGER_NAME")));
            if (d.cartridge == null) {
                sense = "02/3A/00";
            }
            else if (lib == null || !lib.library) {
                d.loaded = false;
            }
            else {
                int address = request.num("IO_ADDRESS", d.home);
                if (lib.slots.containsKey(address)) {
                    sense = "05/3B/0D";
                }
                else {
                    lib.slots.put(address, d.cartridge);
                    d.cartridge = null;
                    d.loaded = false;
                }
            }
        }
        else {
            sense = "05/20/00";
        }
        reply.set("DIAG RESULT", sense == null ? 0 : 1);
        if (sense != null) {
            reply.set("SENSE_KEYS", sense);
        }
        return reply;
    }

    /** Stops the copy with that id, or every copy when id is null. */
    void abort(Long id) {
        for (Map.Entry<Long, boolean[]> e : running.entrySet()) {
            if (id == null || id.equals(e.getKey())) {
                e.getValue()[0] = true;
            }
        }
    }

    /** An image: data, and the cartridge's description (null for a plain file). */
    static class Image {
        byte[] data;
        Cartridge meta;
    }

    private static final Pattern HBTL = Pattern.compile("H(\\d+)-B(\\d+)-T(\\d+)-L(\\d+)");

    /** The cartridge loaded in the drive that FILE names by H-B-T-L, or null for a file. */
    synchronized Cartridge cartridge(String name) throws IOException {
        Matcher m = HBTL.matcher(name);
        if (!m.matches()) {
            return null;
        }
        for (Device d : devices.values()) {
            if (!d.library && d.host == Integer.parseInt(m.group(1)) && d.bus == Integer.parseInt(m.group(2))
                    && d.scsi == Integer.parseInt(m.group(3)) && d.lun == Integer.parseInt(m.group(4))) {
                if (d.cartridge == null || !d.loaded) {
                    throw new IOException("no cartridge loaded in " + d.serial);
                }
                return d.cartridge;
            }
        }
        throw new IOException("no drive at " + name);
    }

    /** Reads a cartridge, or a file with or without the image trailer. */
    Image read(String name) throws IOException {
        Image image = new Image();
        Cartridge c = cartridge(name);
        if (c != null) {
            image.data = Files.readAllBytes(c.data.toPath());
            image.meta = c;
            return image;
        }
        byte[] all = Files.readAllBytes(new File(name).toPath());
        String tail = new String(all, Math.max(0, all.length - 400), Math.min(all.length, 400), StandardCharsets.ISO_8859_1);
        long byteCount = tag(tail, "byteCount");
        image.data = all;
        if (byteCount > 0 && byteCount < all.length) {
            String trailer = new String(all, (int) byteCount, all.length - (int) byteCount, StandardCharsets.ISO_8859_1);
            int vci = (int) Math.max(0, tag(trailer, "vcilength"));
            image.data = Arrays.copyOf(all, (int) byteCount - vci);
            image.meta = new Cartridge();
            image.meta.volTag = new File(name).getName();
            image.meta.ltfs = new String(all, (int) byteCount - vci, vci, StandardCharsets.ISO_8859_1).contains("LTFS");
            image.meta.density = (int) tag(trailer, "densityCode");
            image.meta.partitions = (int) Math.max(1, tag(trailer, "partitionCount"));
            image.meta.partitionGb = (int) tag(trailer, "partitionSize_0");
        }
        return image;
    }

    private static long tag(String s, String tag) {
        int start = s.lastIndexOf("<" + tag + ">");
        int end = s.lastIndexOf("</" + tag + ">");
        return start < 0 || end < start ? -1 : Long.parseLong(s.substring(start + tag.length() + 2, end).trim());
    }

    /** The VCI block and the XML trailer written after the data of an image file. */
    static byte[] trailer(Image image) {
        Cartridge c = image.meta;
        byte[] vci = Arrays.copyOf(("VCI " + c.volTag + (c.ltfs ? " LTFS" : "")).getBytes(StandardCharsets.ISO_8859_1), 64);
        StringBuilder xml = new StringBuilder("<image><partitionCount>" + c.partitions + "</partitionCount>");
        for (int i = 0; i < c.partitions; i++) {
            xml.append("<partitionSize_" + i + ">" + c.partitionGb + "</partitionSize_" + i + ">");
        }
        xml.append("<partitionUnitSize>9</partitionUnitSize><vcilength>" + vci.length + "</vcilength><densityCode>"
                + c.density + "</densityCode><byteCount>" + (image.data.length + vci.length) + "</byteCount></image>");
        byte[] text = xml.toString().getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = Arrays.copyOf(vci, vci.length + text.length);
        System.arraycopy(text, 0, all, vci.length, text.length);
        return all;
    }

    /** _ID 200 SEQ_PHYSICAL_COPY: MODE tapephcp, ltfsphcp or verify, from FILE 0 to FILE 1. */
    void copy(Frames.Bean request, Replies replies) {
        long id = threadIds.incrementAndGet();
        boolean[] aborted = new boolean[1];
        running.put(id, aborted);
        Thread t = new Thread(() -> {
            int result = 1;
            String text;
            try {
                text = runCopy(request, id, aborted, replies);
                result = aborted[0] ? 2 : text.startsWith("Verify failed") ? 1 : 0;
            }
            catch (IOException | RuntimeException e) {
                text = "Copy failed: " + e.getMessage();
            }
            running.remove(id);
            try {
                replies.send(progress(request, id, text));
                Frames.Bean end = new Frames.Bean().add("_VALID", Boolean.TRUE).add("_ID", 203).add("_TARGET", 0)
                        .add("_SOURCE", 1).add("_CONFIG_NAME", "SEQ_PHYSICAL_COPY").add("_SEQ_THREAD_ID", id)
                        .add("DIAG RESULT", result);
                sid(request, end);
                replies.send(end);
            }
            catch (IOException e) {
                Engine.log("copy reply lost: " + e.getMessage());
            }
        }, "engine-copy-" + id);
        t.setDaemon(true);
        t.start();
    }

    private Frames.Bean progress(Frames.Bean request, long id, String text) {
        Frames.Bean bean = new Frames.Bean().add("_VALID", Boolean.TRUE).add("_ID", 3).add("_TARGET", 0)
                .add("_SOURCE", 1).add("_CONFIG_NAME", "SEQ_PHYSICAL_COPY").add("TAPEUTIL_INFO", text)
                .add("_SEQ_THREAD_ID", id);
        sid(request, bean);
        return bean;
    }

    private String runCopy(Frames.Bean request, long id, boolean[] aborted, Replies replies) throws IOException {
        List<Object> files = request.getOrDefault("FILE", new ArrayList<Object>());
        if (files.size() < 2) {
            throw new IOException("FILE needs a source and a target");
        }
        String source = String.valueOf(files.get(0)), target = String.valueOf(files.get(1));
        String mode = String.valueOf(request.str("MODE"));
        Image image = read(source);
        if (mode.equalsIgnoreCase("ltfsphcp") && (image.meta == null || !image.meta.ltfs)) {
            throw new IOException(source + " holds no LTFS cartridge image");
        }
        boolean verify = mode.equalsIgnoreCase("verify");
        byte[] other = verify ? read(target).data : null;
        replies.send(progress(request, id, (verify ? "Verifying " : "Copying ") + source + " -> " + target));
        Cartridge targetCartridge = verify ? null : cartridge(target);
        File out = targetCartridge != null ? targetCartridge.data : new File(target);
        int size = image.data.length;
        try (OutputStream os = verify ? OutputStream.nullOutputStream() : new FileOutputStream(out)) {
            for (int step = 1; step <= 10; step++) {
                int from = size * (step - 1) / 10, to = size * step / 10;
                if (verify) {
                    for (int i = from; i < to; i++) {
                        if (i >= other.length || other[i] != image.data[i]) {
                            return "Verify failed: first difference at byte " + i;
                        }
                    }
                }
                else {
                    os.write(image.data, from, to - from);
                }
                sleep();
                if (aborted[0]) {
                    return (verify ? "Verify" : "Copy") + " aborted at " + (step * 10) + "%";
                }
                replies.send(progress(request, id, (step * 10) + "% (" + to + " of " + size + " bytes)"));
            }
            if (verify) {
                return other.length == size ? "Verify passed: " + size + " bytes equal"
                        : "Verify failed: the lengths differ (" + size + " and " + other.length + " bytes)";
            }
            if (targetCartridge != null) {
                targetCartridge.ltfs = image.meta != null && image.meta.ltfs;
            }
            else if (image.meta != null) {
                os.write(trailer(image));
            }
        }
        return "Copy completed: " + size + " bytes";
    }

    private void sleep() {
        try {
            Thread.sleep(copyDelay);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
