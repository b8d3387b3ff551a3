/*
 * Feeds both formatters event text written in the tests. TapeMapFormatter gets a bean holding the
 * text, link level and model; it is checked with isSupported first and must then initialize.
 * MrHeadResistanceFormatter takes three texts, for the VPD, the cal block and the replica, and is
 * asked about head counts, values, differences and averages.
 */
package com.ibm.ts.citi.plugin.hamlet.tapeMapFormatter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.ts.citi.model.DataBean;

import java.util.Arrays;

import org.junit.Test;

public class FormattersTest {

	/**
	 * Builds the bean the tape map formatter reads: the event text under _EVENT_ORDER plus the
	 * Link Level and Model it checks.
	 */
	private static DataBean tapeMap(String ll, String data) {
		DataBean content = new DataBean();
		content.addValue("_EVENT_ORDER", data);
		content.addValue("Link Level", ll);
		content.addValue("Model", "ULT3580-TD6");
		return content;
	}

	@Test
	public void tapeMapDecodesItsBlocks() {
		// Each row "w: a b" is wrap w with one value per region, so the single row 3 gives a wrap
		// count of 4 and two values per row give 2 regions. In 0x0000, 0x10 is usage 16. In
		// 0x0200, "4/0x8" is speed 4 with ERP detail 0x8.
		DataBean content = tapeMap("2.1.0", "Structure Version: 1\nERP Valid Bit: 2\n"
				+ "Block 0x0000\n3: 100 0x10\nBlock 0x0100\n3: 0 9\nBlock 0x0200\n3: 4/0x8 1/0x3\n");
		assertTrue(TapeMapFormatter.isSupported(content));
		TapeMapFormatter tmf = new TapeMapFormatter();
		assertTrue(tmf.initialize(content));
		assertEquals(4, tmf.getWrapCount());
		assertEquals(2, tmf.getRegionCount());
		assertEquals(2, tmf.getERPValidBitLength());
		WrapData wd = new WrapData(TapeMapFormatter.MAX_LPOS_REGIONS);
		tmf.getWrapData(3, wd);
		assertEquals(3, wd.wrap);
		assertEquals(16, wd.usage[1]);
		assertEquals(9, wd.tapeMap[1]);
		assertEquals(4, wd.speed[0]);
		assertEquals(3, wd.erpDetail[1]);
		// The ERP flags are the bits set in the details: 0x8 gives 8 and 0x3 gives 1 and 2, sorted
		// as 1, 2, 8.
		assertEquals(Arrays.asList(1L, 2L, 8L), tmf.getERPFlags());
		// Flag 8 has no "ERP Flag" line in the text, so its name is its own hex value padded to
		// eight digits.
		assertEquals("0x00000008", tmf.getERPFlagName(8));
		// Wrap 0 has no rows in any block and reads as zero usage.
		tmf.getWrapData(0, wd);
		assertEquals(0, wd.usage[0]);
	}

	@Test
	public void tapeMapRefusesUnknownStructuresAndBadData() {
		// Only structure version 1 with a non-empty link level is expected to pass isSupported.
		assertFalse(TapeMapFormatter.isSupported(tapeMap("2.1.0", "Structure Version: 2\n")));
		assertFalse(TapeMapFormatter.isSupported(tapeMap("", "Structure Version: 1\n")));
		// A block header with no rows after it, and the non-numeric "x" in a row with no structure
		// version given, must each make initialize return false.
		assertFalse(new TapeMapFormatter().initialize(tapeMap("2.1.0", "Structure Version: 1\nBlock 0x0100\n")));
		assertFalse(new TapeMapFormatter().initialize(tapeMap("2.1.0", "Block 0x0100\n0: 1 x\n")));
	}

	@Test
	public void mrHeadResistanceDecodesHeadsAndDifferences() {
		MrHeadResistanceFormatter f = new MrHeadResistanceFormatter(
				"Load ID : 1\nMR Head 00: 510\nMR Head 01: 520\nServo Head 00: 300\nMR Head 02: 530\nMR Head 03: 540\nServo Head 01: 310\n",
				"MR Head 00: 500\nMR Head 01: 500\nMR Head 02: 500\nMR Head 03: 500\nServo Head 00: 290\nServo Head 01: 300\n",
				"MR Head 00: 505\nMR Head 01: 515\n");
		// The six heads are 4 MR and 2 servo heads, with the MR values first and the servo values
		// after them, whatever order the lines come in.
		assertEquals(6, f.getHeadCount());
		assertEquals(2, f.getServoHeadCount());
		assertArrayEquals(new int[] { 510, 520, 530, 540, 300, 310 }, f.getVpdMrResistanceValues());
		assertTrue(f.isForwardHead(1) && !f.isForwardHead(2) && f.isForwardHead(4) && !f.isForwardHead(5));
		// The replica lists only two heads, so it is not valid and its missing heads read 0.
		assertFalse(f.isVpdReplicaValid());
		assertArrayEquals(new int[] { 505, 515, 0, 0, 0, 0 }, f.getVpdReplicaMrResistanceCalBlockValues());
		// The differences are VPD minus cal block, for example 510 - 500 = 10 and servo 310 - 300
		// = 10.
		assertArrayEquals(new int[] { 10, 20, 30, 40, 10, 10 }, f.getVpdMrResistanceDiff2VpdCalBlockValues());
		// The arguments are the first head and a count: heads 2 and 3 average (30 + 40) / 2 = 35,
		// and from head 5 only one head exists, so the average is 10.
		assertEquals(35.0, f.getVpdMrResistanceCalBlockDiffAverageValue(2, 2), 0.0);
		assertEquals(10.0, f.getVpdMrResistanceCalBlockDiffAverageValue(5, 3), 0.0);
		// The ranges reach past the data on both sides, below 0 and above the largest value 540.
		assertTrue(f.getMinValue() < 0 && f.getMaxValue() > 540);
		assertTrue(f.getMinDiffValue() < 0 && f.getMaxDiffValue() > 540);
	}
}
