package com.ibm.ts.citi.plugin.hamlet.tapeMapFormatter;

/**
 * The values of one wrap, one slot per LPOS region; TapeMapFormatter.getWrapData fills it.
 */
public class WrapData {
	public int wrap;
	/** Block 0x0000: how full each region is, in percent. */
	public int[] usage;
	/** Block 0x0100: the error count of each region. */
	public int[] tapeMap;
	/** Block 0x0200: the speed of each region. */
	public int[] speed;
	/** Block 0x0200: the ERP flags of each region, one bit per flag. */
	public long[] erpDetail;

	public WrapData(int regions) {
		usage = new int[regions];
		tapeMap = new int[regions];
		speed = new int[regions];
		erpDetail = new long[regions];
	}
}
