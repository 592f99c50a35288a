/*
 * Stand-in, built only with -Pstubs (see README, stubs/): a simulated power profiling module on
 * the USB bus. It answers the commands that TorridonUSB and ElsanoPPM send, and streams and
 * records samples computed from its own rails.
 */
package org.usb4java;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SimulatedPPM {
	static final int STREAM_IN = 0x81;
	static final int COMMAND_OUT = 0x02;
	static final int COMMAND_IN = 0x82;

	private static final int PACKET = 64;
	private static final int BUFFERED_SAMPLES = 16384;	// stream samples held before the stream overruns
	private static final int RECORD_SAMPLES = 32768;	// samples a recording keeps at most
	private static final double MAX_POWER_MW = 20000;	// more than this on both rails is over temperature
	private static final double MV_PER_VOLTAGE_COUNT = 3.538305666;
	// calibration points of a calibrated module, limits rising: {limit, offset, 5 V multiplier};
	// the 12 V points double the multiplier
	private static final float[][] CALIBRATION = { { 1024, 20, 0.25f }, { 2048, 522, 0.5f }, { 4096, 1285, 1f } };
	private static final String[] AVERAGES = { "1", "2", "4", "8", "16", "32", "64", "128", "256", "512", "1K",
			"2K", "4K", "8K", "16K", "32K" };
	private static final List<String> TRIGGERS = Arrays.asList("MANUAL", "POW", "PATTERN", "EXTERNAL", "THRESHOLD");
	private static final String[][] KEYWORDS = { { "RECORD", "REC" }, { "AVERAGING", "AVE" }, { "POWER", "POW" },
			{ "SIGNAL", "SIG" }, { "VOLTAGE", "VOLT" }, { "CURRENT", "CUR" }, { "MEASURE", "MEAS" },
			{ "OUTPUTS", "OUT" }, { "TRIGGER", "TRIG" } };
	private static final Pattern WORD = Pattern.compile("[A-Z]+");
	private static final long EPOCH = System.nanoTime();

	private final String serial;
	private final boolean calibrated;
	private boolean open = false;
	private final BlockingQueue<byte[]> commandReplies = new LinkedBlockingQueue<byte[]>();

	// what the module has been told
	private boolean powered = false;
	private int v5SettingMv = 5000;
	private int v12SettingMv = 12000;
	private int averaging = 15;	// one sample every 4 us << averaging

	// samples fall due at nextSampleNs while the module streams or records
	private long nextSampleNs;
	private boolean streaming = false;
	private final ArrayDeque<byte[]> streamItems = new ArrayDeque<byte[]>();	// header, samples, status
	private boolean recording = false;
	private final List<int[]> recorded = new ArrayList<int[]>();

	SimulatedPPM(String serial, boolean calibrated) {
		this.serial = serial;
		this.calibrated = calibrated;
	}

	synchronized boolean open() {
		if (open) {
			return false;
		}
		open = true;
		commandReplies.clear();
		return true;
	}

	synchronized void close() {
		open = false;
	}

	/**
	 * One packet written to the command endpoint: a control packet or a text command.
	 */
	void write(byte[] packet) {
		if (packet[0] == 0x02) {	// lock into or unlock from USB streaming mode
			byte[] reply = new byte[PACKET];
			reply[0] = 0x02;
			reply[2] = 0x01;
			commandReplies.add(reply);
			return;
		}
		int end = 0;
		while (end < packet.length && packet[end] != 0) {
			end++;
		}
		String command = new String(packet, 0, end, StandardCharsets.US_ASCII);
		synchronized (this) {
			catchUp();
			commandReplies.addAll(execute(command));
		}
	}

	/**
	 * The next packet on an IN endpoint, or null when none comes within timeout ms.
	 */
	byte[] read(int endpoint, long timeout) {
		if (endpoint == COMMAND_IN) {
			try {
				return commandReplies.poll(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				return null;
			}
		}
		long deadline = System.nanoTime() + timeout * 1000000L;
		while (true) {
			long wait;
			synchronized (this) {
				catchUp();
				if (!streamItems.isEmpty()) {
					// a header or a status goes alone, samples as many as fill a packet
					byte[] first = streamItems.poll();
					ByteBuffer packet = ByteBuffer.allocate(PACKET - PACKET % first.length).put(first);
					while (first.length < PACKET && streamItems.peek() != null
							&& streamItems.peek().length == first.length && packet.hasRemaining()) {
						packet.put(streamItems.poll());
					}
					return Arrays.copyOf(packet.array(), packet.position());
				}
				wait = streaming ? nextSampleNs - System.nanoTime() : Long.MAX_VALUE;
			}
			long left = deadline - System.nanoTime();
			if (left <= 0) {
				return null;
			}
			LockSupport.parkNanos(Math.max(0, Math.min(wait, left)));
		}
	}

	/**
	 * Takes the samples that have fallen due since the last call.
	 */
	private void catchUp() {
		long now = System.nanoTime();
		for (; (streaming || recording && recorded.size() < RECORD_SAMPLES) && nextSampleNs <= now;
				nextSampleNs += 4000L << averaging) {
			int[] rails = rails(nextSampleNs);
			if (recording && recorded.size() < RECORD_SAMPLES) {
				recorded.add(rails);
			}
			if (streaming) {
				streamItems.add(words(rails, ByteOrder.BIG_ENDIAN, 0));
				if (streamItems.size() > BUFFERED_SAMPLES) {
					endStream(1);	// the reader has fallen behind: overrun
				} else if ((double) rails[0] * rails[1] / 1e6 + (double) rails[2] * rails[3] / 1e6 > MAX_POWER_MW) {
					endStream(2);	// over temperature
				}
			}
		}
		if (nextSampleNs < now) {	// nothing is taking samples
			nextSampleNs = now;
		}
	}

	private void endStream(int status) {
		streaming = false;
		if (status == 1) {
			streamItems.clear();
		}
		streamItems.add(new byte[] { (byte) status });
	}

	/**
	 * The rails at time t (ns): {5 V mV, 5 V uA, 12 V mV, 12 V uA}. The load draws currents in
	 * slow waves, scaled with the rail voltage.
	 */
	private int[] rails(long t) {
		if (!powered) {
			return new int[4];
		}
		double seconds = (t - EPOCH) / 1e9;
		double i5 = (300 + 150 * Math.sin(2 * Math.PI * seconds / 4)) * v5SettingMv / 5000;
		double i12 = (800 + 300 * Math.sin(2 * Math.PI * seconds / 7)) * v12SettingMv / 12000;
		return new int[] { v5SettingMv, (int) Math.round(i5 * 1000), v12SettingMv, (int) Math.round(i12 * 1000) };
	}

	/**
	 * A sample as 16-bit words ORed with mark: an XLC sends each voltage in mV and each current
	 * in uA as two 12-bit halves, high first; a calibrated module sends four 12-bit counts.
	 */
	private byte[] words(int[] rails, ByteOrder order, int mark) {
		ByteBuffer sample = ByteBuffer.allocate(calibrated ? 8 : 12).order(order);
		for (int rail = 0; rail < 4; rail += 2) {
			if (calibrated) {
				sample.putShort((short) (Math.round(rails[rail] / MV_PER_VOLTAGE_COUNT) | mark));
				sample.putShort((short) (currentCount(rails[rail + 1] / 1000.0, rail == 0 ? 1 : 2) | mark));
			} else {
				sample.putShort((short) (rails[rail] | mark));
				sample.putShort((short) ((rails[rail + 1] >> 12) | mark));
				sample.putShort((short) ((rails[rail + 1] & 0xFFF) | mark));
			}
		}
		return sample.array();
	}

	/**
	 * The count of a current in mA: from the first calibration point that gives a count below
	 * its limit.
	 */
	private static int currentCount(double mA, int scale) {
		for (float[] point : CALIBRATION) {
			int count = (int) Math.round(mA / (point[2] * scale) + point[1]);
			if (count < point[0]) {
				return count;
			}
		}
		return 4095;
	}

	/**
	 * Six points, each a little-endian short limit, float offset and float multiplier: three for
	 * 12 V, then three for 5 V.
	 */
	private static byte[] calibrationBytes() {
		ByteBuffer bytes = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN);
		for (int scale = 2; scale >= 1; scale--) {
			for (float[] point : CALIBRATION) {
				bytes.putShort((short) point[0]).putFloat(point[1]).putFloat(point[2] * scale);
			}
		}
		return bytes.array();
	}

	/**
	 * The command in upper case with each keyword in its short form.
	 */
	private static String canonical(String command) {
		Matcher word = WORD.matcher(command.trim().toUpperCase(Locale.ROOT));
		StringBuffer result = new StringBuffer();
		while (word.find()) {
			String replacement = word.group();
			for (String[] keyword : KEYWORDS) {
				if (keyword[0].equals(replacement)) {
					replacement = keyword[1];
				}
			}
			word.appendReplacement(result, replacement);
		}
		return word.appendTail(result).toString();
	}

	/**
	 * The reply packets to a text command: its lines, or the bulk packets of a dump, then '>'.
	 */
	private List<byte[]> execute(String command) {
		String[] parts = canonical(command).split("\\s+", 2);
		String argument = parts.length > 1 ? parts[1] : "";
		List<byte[]> packets = new ArrayList<byte[]>();
		List<String> lines = new ArrayList<String>();
		int[] rails = rails(System.nanoTime());
		switch (parts[0]) {
		case "*SERIAL?":
			lines.add(serial);
			break;
		case "*IDN?":
			lines.addAll(Arrays.asList("Family: Power Profiling Module", "Name: Simulated PPM",
					"Part#: QTL" + serial, "Processor: SIM 1.0", "Bootloader: SIM 1.0", "FPGA 1: SIM 1.0"));
			break;
		case "RUN:POW":
			if (argument.equals("UP") || argument.equals("DOWN")) {
				powered = argument.equals("UP");
				lines.add("OK");
			}
			break;
		case "RUN:POW?":
			lines.add(powered ? "ON" : "OFF");
			break;
		case "SIG:5V:VOLT":
		case "SIG:12V:VOLT":
			if (argument.matches("\\d{1,5}") && Integer.parseInt(argument) < 16384) {
				if (parts[0].startsWith("SIG:5V")) {
					v5SettingMv = Integer.parseInt(argument);
				} else {
					v12SettingMv = Integer.parseInt(argument);
				}
				lines.add("OK");
			}
			break;
		case "SIG:5V:VOLT?":
			lines.add(v5SettingMv + "mV");
			break;
		case "SIG:12V:VOLT?":
			lines.add(v12SettingMv + "mV");
			break;
		case "REC:AVE":
			if (Arrays.asList(AVERAGES).contains(argument)) {
				averaging = Arrays.asList(AVERAGES).indexOf(argument);
				lines.add("OK");
			}
			break;
		case "REC:AVE?":
			lines.add(AVERAGES[averaging]);
			break;
		case "REC:TRIG:MODE":
			if (TRIGGERS.contains(argument)) {
				lines.add("OK");
			}
			break;
		case "REC:STREAM":
			streamItems.clear();
			streamItems.add(calibrated
					? ByteBuffer.allocate(64).put(new byte[] { 0x13, 0, 0x0F, (byte) averaging }).put(calibrationBytes()).array()
					: new byte[] { 0x01, 0, 0x0F, (byte) averaging });
			streaming = true;
			lines.add("OK");
			break;
		case "REC":
			if (argument.equals("RUN")) {
				recorded.clear();
				recording = true;
				lines.add("OK");
			} else if (argument.equals("STOP")) {
				recording = false;
				if (streaming) {
					endStream(0);
				}
				lines.add("OK");
			}
			break;
		case "REC:DUMP":
			ByteBuffer dump = ByteBuffer.allocate(68 + recorded.size() * (calibrated ? 8 : 12))
					.order(ByteOrder.LITTLE_ENDIAN);
			dump.put((byte) 0x0F).putInt(4 << averaging);
			if (calibrated) {
				dump.put(new byte[] { (byte) 0xFF, (byte) 0xFF, 0x01 }).put(calibrationBytes());
			}
			for (int[] sample : recorded) {
				dump.put(words(sample, ByteOrder.LITTLE_ENDIAN, 0x8000));
			}
			// byte 0 counts itself and the data after it, 0x40 for a full packet
			for (int start = 0; start <= dump.position(); start += PACKET - 1) {
				int length = Math.min(PACKET - 1, dump.position() - start);
				byte[] packet = new byte[PACKET];
				packet[0] = (byte) (length + 1);
				System.arraycopy(dump.array(), start, packet, 1, length);
				packets.add(packet);
				if (length < PACKET - 1) {
					break;
				}
			}
			break;
		case "MEAS:VOLT":
		case "MEAS:CUR":
		case "MEAS:POW":
			if (argument.equals("5V?") || argument.equals("12V?")) {
				int rail = argument.equals("5V?") ? 0 : 2;
				lines.add(parts[0].equals("MEAS:VOLT") ? rails[rail] + "mV"
						: parts[0].equals("MEAS:CUR") ? String.format(Locale.ROOT, "%.1fmA", rails[rail + 1] / 1000.0)
								: String.format(Locale.ROOT, "%.1fmW", rails[rail] * (double) rails[rail + 1] / 1e6));
			}
			break;
		case "MEAS:OUT?":
			lines.add(String.format(Locale.ROOT, "5V: %dmV %.1fmA", rails[0], rails[1] / 1000.0));
			lines.add(String.format(Locale.ROOT, "12V: %dmV %.1fmA", rails[2], rails[3] / 1000.0));
			break;
		default:
		}
		if (lines.isEmpty() && packets.isEmpty()) {
			lines.add("FAIL: unknown command " + command.trim());
		}
		for (String line : lines) {
			packets.add(Arrays.copyOf(line.getBytes(StandardCharsets.US_ASCII), PACKET));
		}
		packets.add(Arrays.copyOf(new byte[] { '>' }, PACKET));
		return packets;
	}
}
