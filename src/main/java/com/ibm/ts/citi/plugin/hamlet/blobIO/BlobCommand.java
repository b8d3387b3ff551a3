package com.ibm.ts.citi.plugin.hamlet.blobIO;

import com.ibm.ts.citi.common.CitiCommand;
import com.ibm.ts.citi.logging.LoggerCommand;
import com.ibm.ts.citi.model.DataBean;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import town.dataserver.blobdecoder.BlobDecoder;

/**
 * Reads one dump through the decoder; one instance per file name.
 * <p>
 * execute(config, content) by config _ACTION:
 * <ul>
 * <li>readEvent: the event _EVENT_NUMBER, or when that is -1 the first event named _EVENT_NAME;
 * puts its text as _EVENT_ORDER and its field formatting (a LinkedList of FieldFormattingData) as
 * EVENT_FORMATTING, neither when there is no such event.</li>
 * <li>readEventList: the names of all events as _EVENT_LIST, only when the file is a dump.</li>
 * <li>detachNestedDumps: writes the nested dumps next to the dump and lists their names as
 * DETACHED_FILES, none when nothing was written.</li>
 * </ul>
 */
public class BlobCommand implements CitiCommand {

    private static Hashtable<String, BlobCommand> instances = new Hashtable<String, BlobCommand>();

    private final BlobDecoder decoder;
    private final boolean dump;

    private BlobCommand(File file) throws IOException {
        decoder = new BlobDecoder(file);
        dump = BlobDecoder.isDump(file);
    }

    /**
     * The reader of that file, made on first use; null when the file cannot be read.
     */
    public static synchronized BlobCommand getInstance(String fileName) {
        BlobCommand command = instances.get(fileName);
        if (command == null) {
            try {
                command = new BlobCommand(new File(fileName));
                instances.put(fileName, command);
            } catch (IOException e) {
                LoggerCommand.getInstance().execute("SEVERE", "BlobCommand", "getInstance", fileName + ": " + e);
            }
        }
        return command;
    }

    /** Forgets the reader of that file; the next getInstance reads the file again. */
    public static synchronized void removeInstance(String fileName) {
        instances.remove(fileName);
    }

    public void execute(DataBean config, DataBean content) {
        String action = config.getStringValue("_ACTION", 0);
        if ("readEvent".equals(action)) {
            readEvent(content);
        } else if ("readEventList".equals(action)) {
            content.clear("_EVENT_LIST");
            if (dump) {
                for (int i = 0; i < decoder.getEventCount(); i++) {
                    content.addValue("_EVENT_LIST", decoder.getEventName(i));
                }
            }
        } else if ("detachNestedDumps".equals(action)) {
            content.clear("DETACHED_FILES");
            try {
                List<String> files = decoder.detachNestedDumps();
                for (String name : files) {
                    content.addValue("DETACHED_FILES", name);
                }
            } catch (IOException e) {
                LoggerCommand.getInstance().execute("SEVERE", "BlobCommand", "detachNestedDumps", e.toString());
            }
        }
    }

    private void readEvent(DataBean content) {
        content.clear("_EVENT_ORDER");
        content.clear("EVENT_FORMATTING");
        int number = -1;
        String value = content.getStringValue("_EVENT_NUMBER", 0);
        if (value != null) {
            number = Integer.parseInt(value.trim());
        }
        if (number == -1) {
            String name = content.getStringValue("_EVENT_NAME", 0);
            number = name == null ? -1 : decoder.findEvent(name);
        }
        if (number < 0 || number >= decoder.getEventCount()) {
            return;
        }
        content.addValue("_EVENT_ORDER", decoder.getEventText(number));
        content.addValue("EVENT_FORMATTING", decoder.getFieldFormatting(number));
    }
}
