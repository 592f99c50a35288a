/*
 * Exercises ElsanoPPM against two modules on the USB bus, QTL1824 (an XLC) and QTL1455 (a
 * calibrated module): recording, settings, command replies, a module held by another connection
 * and a stream that goes silent. Each module test disconnects in finally and puts back the
 * settings it changed, because ElsanoPPM.myUSB is one static connection that every test shares.
 * The decoder tests call the private byte decoders directly with hand-built streams.
 */
package src.com.elsano.torridon;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.usb4java.BufferUtils;
import org.usb4java.DeviceHandle;
import org.usb4java.LibUsb;

/**
 * Recording and module settings through ElsanoPPM's own calls, and the stream decoding they rest
 * on.
 */
public class ElsanoPPMTest {

	/** Records a short while at averaging 32, a sample period of 128 us, and downloads it. */
	private void recordAndDownload(String serial, int v5, int v12, int stepUa) throws Exception {
		// v5 and v12 are the exact mV every sample must show; stepUa is the step every current
		// must be a multiple of, 1 uA for the XLC and 1000 for the calibrated module.
		ElsanoPPM ppm = new ElsanoPPM(serial);
		try {
			assertTrue(ppm.setAveraging(EnumPPMAverage.AVE_32));
			assertTrue(ppm.setTrigger(EnumPPMTrigger.MANUAL));
			assertTrue(ppm.setPowerState(true));
			assertTrue(ppm.startRecord());
			// At 128 us per sample, 200 ms gives about 1560 samples, well over the 1000 checked
			// below.
			Thread.sleep(200);
			assertTrue(ppm.stopRecord());
			ElsanoPPM.DataSet recording = ppm.getData();

			// The timebase is 4 us times the averaging of 32.
			assertEquals(128, recording.Timebase);
			assertArrayEquals(new String[] { "V5Voltage", "V5Current", "V12Voltage", "V12Current" }, recording.Name);
			assertArrayEquals(new boolean[] { true, true, true, true }, recording.Enabled);
			assertTrue(recording.size() > 1000);
			for (int i = 0; i < recording.size(); i++) {
				assertEquals(v5, recording.data[0].get(i));
				assertEquals(v12, recording.data[2].get(i));
				int i5 = recording.data[1].get(i);
				int i12 = recording.data[3].get(i);
				// The bounds leave 10 mA of room around the load's 150 to 450 mA on 5 V and its
				// 500 to 1100 mA on 12 V.
				assertTrue(i5 + " uA", i5 > 140000 && i5 < 460000 && i5 % stepUa == 0);
				assertTrue(i12 + " uA", i12 > 490000 && i12 < 1110000 && i12 % stepUa == 0);
			}
		} finally {
			// Averaging goes back to 32K so that later tests meet the module as it starts.
			ppm.setAveraging(EnumPPMAverage.AVE_32K);
			ppm.disconnect();
		}
	}

	@Test
	public void recordingOnTheXlcModuleDownloadsEachRail() throws Exception {
		recordAndDownload("QTL1824", 5000, 12000, 1);
	}

	@Test
	public void recordingOnTheCalibratedModuleDownloadsEachRail() throws Exception {
		recordAndDownload("QTL1455", 4999, 11998, 1000);
	}

	@Test
	public void settingsReadBackAsSetAndReachTheStream() throws Exception {
		ElsanoPPM ppm = new ElsanoPPM("QTL1824");
		try {
			assertTrue(ppm.setPowerState(false));
			assertFalse(ppm.getPowerState());
			assertEquals("\nOFF", ppm.ExecuteCommand("RUN:POWer?"));
			assertTrue(ppm.setPowerState(true));
			assertTrue(ppm.getPowerState());
			assertTrue(ppm.setV5VoltageSetting(4500));
			assertTrue(ppm.setV12VoltageSetting(11000));
			assertEquals(4500, ppm.getV5VoltageSetting());
			assertEquals(11000, ppm.getV12VoltageSetting());
			assertTrue(ppm.setAveraging(EnumPPMAverage.AVE_2K));
			assertEquals(EnumPPMAverage.AVE_2K, ppm.getAveraging());
			ppm.FetchIDNInfo();
			List<String> idn = ppm.GetIDNStrings();
			assertEquals(6, idn.size());
			assertEquals("QTL1824", idn.get(2));
			// The two-argument ExecuteCommand on the shared connection reports whether the reply
			// matches the expected text.
			assertTrue(ElsanoPPM.myUSB.ExecuteCommand("RUN:POWer?", "ON"));

			assertTrue(ppm.startStream());
			// Polls for up to 5 s for the first streamed sample, whose rails must show the new
			// voltage settings.
			long deadline = System.currentTimeMillis() + 5000;
			while (ppm.DataBuffer.isEmpty() && System.currentTimeMillis() < deadline) {
				Thread.sleep(10);
			}
			int[] sample = ppm.DataBuffer.poll();
			assertEquals(4500, sample[0]);
			assertEquals(11000, sample[2]);
			assertTrue(ppm.stopStream());
		} finally {
			ppm.setV5VoltageSetting(5000);
			ppm.setV12VoltageSetting(12000);
			ppm.setAveraging(EnumPPMAverage.AVE_32K);
			ppm.disconnect();
		}
	}

	@Test
	public void anUnknownCommandIsNotAnsweredAsExpected() throws Exception {
		ElsanoPPM ppm = new ElsanoPPM("QTL1455");
		try {
			assertFalse(ElsanoPPM.myUSB.ExecuteCommand("RECord:NOTHING 1", "OK"));
		} finally {
			ppm.disconnect();
		}
	}

	@Test
	public void writeWithCallbackHandsTheBytesToTheModuleAsACommand() throws Exception {
		ElsanoPPM ppm = new ElsanoPPM("QTL1824");
		try {
			assertTrue(ppm.setPowerState(true));
			Field handleField = TorridonUSB.class.getDeclaredField("TorridonDeviceHandle");
			handleField.setAccessible(true);
			DeviceHandle handle = (DeviceHandle) handleField.get(ElsanoPPM.myUSB);
			AtomicInteger completed = new AtomicInteger();
			// The completion callback only counts, so a count of 1 shows that it ran once for the
			// one write.
			TorridonUSB.writeUSBWithCallback(handle, "RUN:POWer DOWN".getBytes(), transfer -> completed.incrementAndGet());
			long deadline = System.currentTimeMillis() + 5000;
			while (completed.get() == 0 && System.currentTimeMillis() < deadline) {
				Thread.sleep(10);
			}
			assertEquals(1, completed.get());

			// the module's reply to that command waits on the command endpoint until read
			List<String> reply = new ArrayList<String>();
			ByteBuffer packet = BufferUtils.allocateByteBuffer(64);
			IntBuffer transferred = BufferUtils.allocateIntBuffer();
			// Reads reply packets from the command IN endpoint 0x82 until one starts with '>',
			// which ends a reply, or until a read fails.
			while (LibUsb.bulkTransfer(handle, (byte) 0x82, packet, transferred, 1000) == LibUsb.SUCCESS
					&& packet.get(0) != '>') {
				byte[] line = new byte[64];
				// The relative get moved the position to 64; rewind sets it back to 0 so the next
				// transfer fills the buffer from its start.
				packet.get(line).rewind();
				reply.add(new String(line, "US-ASCII").trim());
			}
			assertEquals(Arrays.asList("OK"), reply);
			assertFalse(ppm.getPowerState());
		} finally {
			ppm.disconnect();
		}
	}

	@Test
	public void aModuleHeldElsewhereIsNeitherListedNorLeftListening() throws Exception {
		TorridonUSB shared = ElsanoPPM.myUSB;
		TorridonUSB elsewhere = new TorridonUSB();
		// The second connection opens QTL1455 first, so the program's own connection cannot claim
		// it.
		assertTrue(elsewhere.OpenTorridonDevice("QTL1455"));
		try {
			// Clearing myUSB makes the next call set up the shared connection anew; finally puts
			// the original back.
			ElsanoPPM.myUSB = null;	// the program starts while another holds QTL1455
			assertEquals(Arrays.asList("QTL1824"), ElsanoPPM.listPPMs());
			ElsanoPPM ppm = new ElsanoPPM("QTL1455");
			assertFalse(ppm.connect());
			// The failed connect must leave no listener on the shared connection.
			assertEquals(0, ElsanoPPM.myUSB.listenerList.getListenerCount());
		} finally {
			elsewhere.CloseTorridonDevice("QTL1455");
			ElsanoPPM.myUSB = shared;
		}
	}

	@Test
	public void aStreamThatGoesSilentEndsWithinSecondsAndDisconnects() throws Exception {
		ElsanoPPM ppm = new ElsanoPPM("QTL1824");
		try {
			// Starts reading the stream with no stream command sent, so no data comes; the program
			// must give up and disconnect within the 10 s deadline.
			ElsanoPPM.myUSB.startStream(1);	// the module was never told to stream
			long deadline = System.currentTimeMillis() + 10000;
			while (ppm.ppmDataImage.isConnected() && System.currentTimeMillis() < deadline) {
				Thread.sleep(10);
			}
			assertFalse(ppm.ppmDataImage.isConnected());
			assertEquals(-4, ppm.streamStatus);
		} finally {
			ppm.disconnect();
		}
	}

	/** Feeds stream bytes through the decoder the program picks for the module. */
	private static List<int[]> decode(boolean isXLC, int... bytes) throws Exception {
		ElsanoPPM ppm = new ElsanoPPM(isXLC ? "QTL1824" : "QTL1455", new PPMDataImage());
		ppm.isXLC = isXLC;
		Method decoder = ElsanoPPM.class.getDeclaredMethod(isXLC ? "XLCProcessByte" : "PPMProcessByte", byte.class);
		decoder.setAccessible(true);
		for (int b : bytes) {
			// BytesReceived is raised before each byte, so it counts the bytes fed so far, this
			// one included.
			ppm.BytesReceived++;
			decoder.invoke(ppm, (byte) b);
		}
		return new ArrayList<int[]>(ppm.DataBuffer);
	}

	@Test
	public void xlcStreamDecodesMillivoltsAndMicroamps() throws Exception {
		// A four-byte header, then one sample of six big-endian 16-bit words: each voltage in mV,
		// and each current in uA split into two 12-bit halves, high first.
		List<int[]> samples = decode(true, 0x01, 0x00, 0x0F, 0x05,
				0x13, 0x88, 0x00, 0x54, 0x06, 0x4E, 0x2E, 0xE0, 0x01, 0x2D, 0x06, 0x87);
		assertEquals(1, samples.size());
		assertArrayEquals(new int[] { 5000, 345678, 12000, 1234567 }, samples.get(0));
	}

	@Test
	public void calibratedStreamTakesTheFirstPointWhoseLimitIsAboveTheCount() throws Exception {
		// The 64-byte header is four bytes, then six 10-byte points, each a little-endian short
		// limit, float offset and float multiplier, with the 12 V points first.
		ByteBuffer header = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		header.put(new byte[] { 0x13, 0x00, 0x0F, 0x05 });
		float[][] points = { { 1500, 0, 1.0f }, { 3000, 100, 1.5f }, { 4095, 200, 2.0f },	// 12 V
				{ 1000, 10, 0.2f }, { 2000, 500, 0.4f }, { 4095, 1200, 0.8f } };	// 5 V
		for (float[] point : points) {
			header.putShort((short) point[0]).putFloat(point[1]).putFloat(point[2]);
		}
		int[] bytes = new int[64 + 16];
		for (int i = 0; i < 64; i++) {
			bytes[i] = header.get(i);
		}
		// counts: 5 V 1413 and 999, 12 V 3391 and 2999; then 1413, 1000, 3391, 3000
		int[] samples = { 0x05, 0x85, 0x03, 0xE7, 0x0D, 0x3F, 0x0B, 0xB7, 0x05, 0x85, 0x03, 0xE8, 0x0D, 0x3F, 0x0B, 0xB8 };
		System.arraycopy(samples, 0, bytes, 64, 16);
		List<int[]> decoded = decode(false, bytes);
		// The first 5 V current count, 999, is below the limit 1000, giving (999 − 10) × 0.2 =
		// 197.8 mA; 1000 is not below it, so the next point gives (1000 − 500) × 0.4 = 200 mA. On
		// 12 V, 2999 gives (2999 − 100) × 1.5 = 4348.5 mA and 3000 gives (3000 − 200) × 2 = 5600
		// mA.
		assertEquals(2, decoded.size());
		assertArrayEquals(new int[] { 4999, 197800, 11998, 4348500 }, decoded.get(0));
		assertArrayEquals(new int[] { 4999, 200000, 11998, 5600000 }, decoded.get(1));
	}
}
