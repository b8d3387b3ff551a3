package com.ibm.ts.citi.plugin.hamlet.tapeMapFormatter;

import com.ibm.ts.citi.model.DataBean;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes the text of the event "Tape Map Raw Data" (the bean's _EVENT_ORDER):
 *
 * <pre>
 * Structure Version: 1
 * ERP Valid Bit: 0                        lowest ERP flag bit that is shown (default 0)
 * ERP Flag 0x00000001: Read retry         name of an ERP flag (optional)
 * Block 0x0000 Tape Filling               per wrap "WRAP: percent ..." of each region
 * 00: 100 100 40 0
 * Block 0x0100 Tape Map                   per wrap "WRAP: errors ..." of each region
 * 00: 0 2 0 0
 * Block 0x0200 Speed and ERP              per wrap "WRAP: speed/flags ..." of each region
 * 00: 4/0 4/0x00000003 2/0 0/0
 * </pre>
 *
 * Numbers are decimal or, with "0x", hexadecimal.
 */
public class TapeMapFormatter {

	public static final int MAX_LPOS_REGIONS = 128;
	public static final int SUPPORTED_STRUCTURE_VERSION = 1;

	private static final Pattern VERSION = Pattern.compile("Structure Version\\s*:\\s*(\\d+)");
	private static final Pattern VALID_BIT = Pattern.compile("(?m)^\\s*ERP Valid Bit\\s*:\\s*(\\d+)");
	private static final Pattern FLAG = Pattern.compile("(?m)^\\s*ERP Flag\\s+(0x[0-9A-Fa-f]+)\\s*:\\s*(.*?)\\s*$");
	private static final Pattern BLOCK = Pattern.compile("^\\s*Block\\s+(0x[0-9A-Fa-f]{4}).*");
	private static final Pattern ROW = Pattern.compile("^\\s*(\\d+)\\s*:(.*)$");

	private final TreeMap<Integer, WrapData> wraps = new TreeMap<Integer, WrapData>();
	private final TreeMap<Long, String> flagNames = new TreeMap<Long, String>();
	private int regions = 0;
	private int validBits = 0;

	/**
	 * The dump must name its Model and Link Level, and the raw data must have a structure
	 * version this formatter knows.
	 */
	public static boolean isSupported(DataBean content) {
		String ll = content.getStringValue("Link Level", 0);
		String model = content.getStringValue("Model", 0);
		String data = content.getStringValue("_EVENT_ORDER", 0);
		if (ll == null || ll.trim().length() == 0 || model == null || model.trim().length() == 0 || data == null) {
			return false;
		}
		Matcher m = VERSION.matcher(data);
		return m.find() && Integer.parseInt(m.group(1)) == SUPPORTED_STRUCTURE_VERSION;
	}

	/** Decodes the raw data; false when it holds no wrap or more regions than supported. */
	public boolean initialize(DataBean content) {
		String data = content.getStringValue("_EVENT_ORDER", 0);
		if (data == null) {
			return false;
		}
		Matcher m = VALID_BIT.matcher(data);
		if (m.find()) {
			validBits = Integer.parseInt(m.group(1));
		}
		m = FLAG.matcher(data);
		while (m.find()) {
			flagNames.put(Long.decode(m.group(1)), m.group(2));
		}
		String block = null;
		try {
			for (String line : data.split("\n")) {
				Matcher b = BLOCK.matcher(line);
				Matcher r = ROW.matcher(line);
				if (b.matches()) {
					block = b.group(1);
				} else if (block != null && r.matches()) {
					String[] values = r.group(2).trim().split("\\s+");
					if (values.length > MAX_LPOS_REGIONS) {
						return false;
					}
					regions = Math.max(regions, values.length);
					int wrap = Integer.parseInt(r.group(1));
					WrapData wd = wraps.get(wrap);
					if (wd == null) {
						wd = new WrapData(MAX_LPOS_REGIONS);
						wd.wrap = wrap;
						wraps.put(wrap, wd);
					}
					for (int i = 0; i < values.length; i++) {
						if (block.equals("0x0000")) {
							wd.usage[i] = Integer.decode(values[i]);
						} else if (block.equals("0x0100")) {
							wd.tapeMap[i] = Integer.decode(values[i]);
						} else if (block.equals("0x0200")) {
							String[] pair = values[i].split("/");
							wd.speed[i] = Integer.decode(pair[0]);
							wd.erpDetail[i] = pair.length > 1 ? Long.decode(pair[1]) : 0;
						}
					}
				}
			}
		} catch (NumberFormatException e) {
			return false;
		}
		return !wraps.isEmpty();
	}

	/** Wraps are numbered from 0 up to the highest wrap in the data. */
	public int getWrapCount() {
		return wraps.isEmpty() ? 0 : wraps.lastKey() + 1;
	}

	public int getRegionCount() {
		return regions;
	}

	public int getERPValidBitLength() {
		return validBits;
	}

	/** Copies wrap number wrap into wd; a wrap the data lacks gives zeros. */
	public void getWrapData(int wrap, WrapData wd) {
		WrapData src = wraps.get(wrap);
		wd.wrap = wrap;
		for (int i = 0; i < wd.erpDetail.length; i++) {
			wd.usage[i] = src == null ? 0 : src.usage[i];
			wd.tapeMap[i] = src == null ? 0 : src.tapeMap[i];
			wd.speed[i] = src == null ? 0 : src.speed[i];
			wd.erpDetail[i] = src == null ? 0 : src.erpDetail[i];
		}
	}

	/** Every single-bit ERP flag set in some region, lowest first. */
	public List<Long> getERPFlags() {
		long all = 0;
		for (WrapData wd : wraps.values()) {
			for (long v : wd.erpDetail) {
				all |= v;
			}
		}
		List<Long> flags = new ArrayList<Long>();
		for (int bit = 0; bit < 32; bit++) {
			if ((all & (1L << bit)) != 0) {
				flags.add(1L << bit);
			}
		}
		return flags;
	}

	/** The name the data gives the flag, else its hex value. */
	public String getERPFlagName(long flag) {
		String name = flagNames.get(flag);
		return name != null ? name : String.format("0x%08X", flag);
	}
}
