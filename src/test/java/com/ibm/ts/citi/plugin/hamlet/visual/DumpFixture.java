/*
 * Gives the hamlet tests a shared dump text, a new temporary citi directory and an 800 x 600
 * shell. The constructor sets the citi, log and config directory properties to that directory and
 * to the bundle configs. Because these are JVM-wide, each new fixture replaces the last one's
 * values. write records every path it writes, and dispose removes the BlobCommand kept for each of
 * those paths before disposing the shell. The static helpers build beans and formatters the same
 * way updateUiBlob does, so tests can check tab content without opening the view.
 */
package com.ibm.ts.citi.plugin.hamlet.visual;

import com.ibm.ts.citi.model.DataBean;
import com.ibm.ts.citi.plugin.hamlet.blobIO.BlobCommand;
import com.ibm.ts.citi.plugin.hamlet.tapeMapFormatter.TapeMapFormatter;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** Dumps in the stand-in format, a temporary citi directory and a shell for the tests. */
public class DumpFixture {

	public static final String DUMP = "@DUMP\n"
			+ "@EVENT DUMP Header\nModel : ULT3580-TD6\nLINK Level : 2.1.0\nSerial No : YX1013000123\n"
			+ "@EVENT VPD\nLoad ID : A1B2\nMR Head 00: 510\nMR Head 01: 512\nMR Head 02: 505\nMR Head 03: 520\n"
			+ "Servo Head 00: 300\nServo Head 01: 306\n"
			+ "@EVENT VPD MR Resistance Cal. Block\nMR Head 00: 500\nMR Head 01: 502\nMR Head 02: 500\nMR Head 03: 510\n"
			+ "Servo Head 00: 298\nServo Head 01: 301\n"
			+ "@EVENT VPD REPLICA MR Resistance Cal. Block\nMR Head 00: 501\nMR Head 01: 503\nMR Head 02: 499\n"
			+ "MR Head 03: 511\nServo Head 00: 299\nServo Head 01: 302\n"
			+ "@EVENT Error Log\nEntry 1: Write ERROR at LPOS 1200\nEntry 2: Read retry recovered\n"
			+ "@EVENT SCSI Message\n# Time Stamp\n1 2026-12-16 14:03:04 500 Msg A\n"
			+ "@EVENT SCSI Sense Data\n# Time Stamp\n1 20.100 (0 days 00:00:20.100) Sense: 70\n"
			+ "@EVENT SCSI CDB Nexus\n# Time Stamp\n1 0d 00h:00m:10s 5 CDB: 0A\nOpcode: READ\n2 0d 00h:00m:30s 5 CDB: 08\n"
			+ "@EVENT LIB Messages\n# Time Stamp\n1 2026-12-16 14:03:04123 Msg B\n"
			+ "@EVENT Tape Map Raw Data\nStructure Version: 1\nERP Flag 0x00000004: Write retry\n"
			+ "Block 0x0000 Tape Filling\n0: 100 100 50 0\n1: 20 0 0 0\n"
			+ "Block 0x0100 Tape Map\n0: 0 7 0 0\n1: 0 0 0 0\n"
			+ "Block 0x0200 Speed and ERP\n0: 4/0 4/0x1 3/0 0/0\n1: 2/0x4 0/0 0/0 0/0\n"
			+ "@EVENT CM Tape Directory\nWrap | Records\n0 | 1200\n1 | 800\n"
			+ "@EVENT SYSTEM TEST\nServo test: PASSED\nHead test: FAILED\n"
			+ "@EVENT Nested DUMP 1\n@@DUMP\n@@EVENT DUMP Header\nSerial No : YX1013000124\n";

	public File dir;
	public Shell shell;
	/**
	 * These are the paths that dispose visits to remove their BlobCommand instances.
	 */
	private final List<String> written = new ArrayList<String>();

	static {
		// Outside the framework "platform:" URLs (the corrupted-file icon) need a handler.
		try {
			// A JVM allows only one URL stream handler factory, and a second call throws an Error,
			// which is caught so that loading this class again does no harm. Returning null for
			// other protocols keeps the default handlers. The platform handler's null connection
			// lets such URLs be built but not opened.
			URL.setURLStreamHandlerFactory(protocol -> !"platform".equals(protocol) ? null : new URLStreamHandler() {
				protected URLConnection openConnection(URL u) {
					return null;
				}
			});
		} catch (Error alreadySet) {
		}
	}

	/** A fresh citi directory (with PRESELECTION.xml when selected are given) and a shell. */
	public DumpFixture(String... selected) throws IOException {
		dir = Files.createTempDirectory("hamlet").toFile();
		System.setProperty("citi.dir", dir.getPath());
		System.setProperty("citi.log.dir", dir.getPath());
		System.setProperty("citi.config.dir", System.getProperty("citi.bundle.dir") + File.separator + "configs");
		// PRESELECTION.xml is written only when selections are given, each one as a SELECT value,
		// for example ("A") gives <databean><value key="SELECT">A</value></databean>.
		if (selected.length > 0) {
			StringBuffer sb = new StringBuffer("<databean>");
			for (String s : selected) {
				sb.append("<value key=\"SELECT\">").append(s).append("</value>");
			}
			write("PRESELECTION.xml", sb.append("</databean>").toString());
		}
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(800, 600);
	}

	public String write(String name, String text) throws IOException {
		File f = new File(dir, name);
		// ISO-8859-1 writes each char as one byte, so the dump bytes match the Java text for these
		// characters.
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		written.add(f.getPath());
		return f.getPath();
	}

	/** The bean updateUiBlob is given for the dump: _FILENAME, _EVENT_LIST and more pairs. */
	public static DataBean dumpBean(String file, String... pairs) {
		DataBean bean = new DataBean();
		DataBean config = new DataBean();
		config.addValue("_ACTION", "readEventList");
		BlobCommand.getInstance(file).execute(config, bean);
		bean.addValue("_FILENAME", file);
		// Pairs are read as name then value; an odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < pairs.length; i += 2) {
			bean.addValue(pairs[i], pairs[i + 1]);
		}
		return bean;
	}

	/** The event read by name, as updateUiBlob reads it before building a gated tab. */
	public static DataBean event(BlobCommand blob, String name) {
		DataBean content = new DataBean();
		DataBean config = new DataBean();
		content.addValue("_EVENT_NUMBER", "-1");
		content.addValue("_EVENT_NAME", name);
		config.addValue("_ACTION", "readEvent");
		blob.execute(config, content);
		return content;
	}

	/** The tape map formatter as updateUiBlob makes it, or null where it would add no map tab. */
	public static TapeMapFormatter formatter(DataBean tapeMap) {
		// The link level and model are added to the bean that was passed in, because isSupported
		// refuses an empty link level.
		tapeMap.addValue("Link Level", "2.1.0");
		tapeMap.addValue("Model", "ULT3580-TD6");
		TapeMapFormatter tmf = new TapeMapFormatter();
		// Because of the && short-circuit, initialize runs only on a supported map, and a failed
		// initialize also gives null.
		return TapeMapFormatter.isSupported(tapeMap) && tmf.initialize(tapeMap) ? tmf : null;
	}

	/**
	 * Searches depth first, checking the root before its children in getChildren order, so get(0)
	 * is the first match in that order.
	 */
	public static <T> List<T> find(Control root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Composite) {
			for (Control c : ((Composite) root).getChildren()) {
				found.addAll(find(c, type));
			}
		}
		return found;
	}

	/** Disposes the shell and drops the BlobCommand of every file written. */
	public void dispose() {
		// Removing each instance by the same path it was created under comes before the shell is
		// disposed.
		for (String file : written) {
			BlobCommand.removeInstance(file);
		}
		shell.dispose();
	}
}
