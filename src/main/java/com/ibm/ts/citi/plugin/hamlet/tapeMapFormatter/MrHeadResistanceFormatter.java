package com.ibm.ts.citi.plugin.hamlet.tapeMapFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes the MR head resistances of three events: the current values of the "VPD", the "VPD MR
 * Resistance Cal. Block" and the "VPD REPLICA MR Resistance Cal. Block". Each holds one line per
 * head, read/write heads as "MR Head NN: value" and servo heads as "Servo Head NN: value"; the
 * first half of each kind are forward heads, the second half backward heads. The VPD sets the
 * head count.
 */
public class MrHeadResistanceFormatter {

	private static final Pattern HEAD = Pattern.compile("(?m)^\\s*(MR|Servo) Head\\s+\\d+\\s*:\\s*(-?\\d+)");

	private int[] vpd;
	private int[] calBlock;
	private int[] replica;
	private int servoHeads;
	private boolean replicaValid;

	public MrHeadResistanceFormatter(String vpdText, String calBlockText, String replicaText) {
		List<Integer> servo = new ArrayList<Integer>();
		vpd = parse(vpdText, servo);
		servoHeads = servo.size();
		calBlock = fit(parse(calBlockText, null));
		int[] rep = parse(replicaText, null);
		replicaValid = rep.length == vpd.length;
		replica = fit(rep);
	}

	/** Read/write heads first, then servo heads; servo collects the servo values if given. */
	private static int[] parse(String text, List<Integer> servo) {
		List<Integer> rw = new ArrayList<Integer>();
		List<Integer> sv = servo != null ? servo : new ArrayList<Integer>();
		if (text != null) {
			Matcher m = HEAD.matcher(text);
			while (m.find()) {
				(m.group(1).equals("MR") ? rw : sv).add(Integer.parseInt(m.group(2)));
			}
		}
		rw.addAll(sv);
		int[] values = new int[rw.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = rw.get(i);
		}
		return values;
	}

	private int[] fit(int[] values) {
		int[] out = new int[vpd.length];
		System.arraycopy(values, 0, out, 0, Math.min(values.length, out.length));
		return out;
	}

	public int getHeadCount() {
		return vpd.length;
	}

	public int getServoHeadCount() {
		return servoHeads;
	}

	/** Forward heads are the first half of the read/write heads and of the servo heads. */
	public boolean isForwardHead(int head) {
		int rwHeads = vpd.length - servoHeads;
		if (head < rwHeads) {
			return head < rwHeads / 2;
		}
		return head < rwHeads + servoHeads / 2;
	}

	public boolean isVpdReplicaValid() {
		return replicaValid;
	}

	public int[] getVpdMrResistanceValues() {
		return vpd;
	}

	public int[] getVpdMrResistanceCalBlockValues() {
		return calBlock;
	}

	public int[] getVpdReplicaMrResistanceCalBlockValues() {
		return replica;
	}

	public int[] getVpdMrResistanceDiff2VpdReplicaCalBlockValues() {
		return diff(replica);
	}

	public int[] getVpdMrResistanceDiff2VpdCalBlockValues() {
		return diff(calBlock);
	}

	private int[] diff(int[] other) {
		int[] d = new int[vpd.length];
		for (int i = 0; i < d.length; i++) {
			d[i] = vpd[i] - other[i];
		}
		return d;
	}

	/** Average of the differences to the replica over count heads from first (within range). */
	public double getVpdMrResistanceDiffAverageValue(int first, int count) {
		return average(getVpdMrResistanceDiff2VpdReplicaCalBlockValues(), first, count);
	}

	/** Average of the differences to the cal. block over count heads from first (within range). */
	public double getVpdMrResistanceCalBlockDiffAverageValue(int first, int count) {
		return average(getVpdMrResistanceDiff2VpdCalBlockValues(), first, count);
	}

	private static double average(int[] values, int first, int count) {
		double sum = 0;
		int n = 0;
		for (int i = first; i < first + count && i < values.length; i++) {
			sum += values[i];
			n++;
		}
		return n == 0 ? 0 : sum / n;
	}

	/** The lowest absolute value, less a margin of 5% of the range (at least 1). */
	public double getMinValue() {
		return min(vpd, calBlock, replica) - margin(vpd, calBlock, replica);
	}

	public double getMaxValue() {
		return max(vpd, calBlock, replica) + margin(vpd, calBlock, replica);
	}

	/** The lowest difference (0 included), less the margin. */
	public double getMinDiffValue() {
		int[] a = getVpdMrResistanceDiff2VpdReplicaCalBlockValues();
		int[] b = getVpdMrResistanceDiff2VpdCalBlockValues();
		return Math.min(0, min(a, b)) - margin(a, b, new int[1]);
	}

	public double getMaxDiffValue() {
		int[] a = getVpdMrResistanceDiff2VpdReplicaCalBlockValues();
		int[] b = getVpdMrResistanceDiff2VpdCalBlockValues();
		return Math.max(0, max(a, b)) + margin(a, b, new int[1]);
	}

	private static double margin(int[]... series) {
		return Math.max(1, (max(series) - min(series)) * 0.05);
	}

	private static int min(int[]... series) {
		int min = Integer.MAX_VALUE;
		for (int[] s : series) {
			for (int v : s) {
				min = Math.min(min, v);
			}
		}
		return min == Integer.MAX_VALUE ? 0 : min;
	}

	private static int max(int[]... series) {
		int max = Integer.MIN_VALUE;
		for (int[] s : series) {
			for (int v : s) {
				max = Math.max(max, v);
			}
		}
		return max == Integer.MIN_VALUE ? 0 : max;
	}
}
