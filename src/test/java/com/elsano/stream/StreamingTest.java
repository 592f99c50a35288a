/*
 * Tests the window against the simulated modules QTL1455 and QTL1824: the module list, connecting
 * and disconnecting, streaming both rails, the over-temperature stop, refusal dialogs, normalised
 * streaming and the terminal. Each test opens a fresh window and checks the chart window's
 * controls and the rows on its voltage, current and power charts. rows() rebuilds each charted
 * point as volts, amps and watts for both rails at the same index.
 */
package com.elsano.stream;

import static com.elsano.stream.SwingTestSupport.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import src.com.elsano.graphics.GraphLED;
import src.com.elsano.graphics.GraphPanel;
import src.com.elsano.torridon.ElsanoPPM;

/**
 * Listing, connecting, streaming, normalising and the terminal on the simulated modules, as the
 * window runs them.
 */
public class StreamingTest {

	private Stream stream;
	private ChartFacade chart;

	@Before
	public void open() throws Exception {
		stream = openStream();
		chart = field(stream, "chartFacade");
	}

	@After
	public void closeWindow() throws Exception {
		close(stream);
	}

	private JComboBox<String> ppmList() {
		return field(chart, "cbPPMList");
	}

	private String status() {
		return ((JLabel) field(chart, "lblStreamStatus")).getText();
	}

	private void connect(String serial) throws Exception {
		select(chart, serial);
		onEdt(button(chart, "Connect")::doClick);
		// The click must leave the shared data image reporting a connection.
		assertTrue(stream.ppmDataImage.isConnected());
	}

	private void startStream(String average, String normalise) throws Exception {
		onEdt(() -> {
			((JComboBox<?>) field(chart, "cbAveraging")).setSelectedItem(average);
			((JComboBox<?>) field(chart, "cbNormTime")).setSelectedItem(normalise);
			button(chart, "Start Stream").doClick();
		});
	}

	/** Waits for rows on the charts and returns them as the stream thread made them. */
	private List<double[]> rows(int count) throws Exception {
		GraphPanel voltagePanel = field(chart, "voltagePanel");
		waitFor(count + " rows", 20000, () -> voltagePanel.PointCount() >= count);
		List<double[]> rows = new ArrayList<double[]>();
		onEdt(() -> {
			List<List<Double>> volts = series(chart, "voltagePanel");
			List<List<Double>> amps = series(chart, "currentPanel");
			List<List<Double>> watts = series(chart, "powerPanel");
			for (int i = 0; i < volts.get(0).size(); i++) {
				// Series 0 is rail 1 and series 1 is rail 2 on each of the three charts.
				rows.add(new double[] { volts.get(0).get(i), amps.get(0).get(i), volts.get(1).get(i),
						amps.get(1).get(i), watts.get(0).get(i), watts.get(1).get(i) });
			}
		});
		return rows;
	}

	@Test
	public void dropDownListsTheAttachedModulesAndKeepsTheSelection() throws Exception {
		select(chart, "QTL1455");
		JComboBox<String> list = ppmList();
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getItemCount(); i++) {
			items.add(list.getItemAt(i));
		}
		// Sorting makes the check independent of listing order. After select is called with null,
		// the earlier choice of QTL1455 must still be selected.
		items.sort(null);
		assertEquals(Arrays.asList("QTL1455", "QTL1824"), items);
		select(chart, null);
		assertEquals("QTL1455", list.getSelectedItem());
	}

	@Test
	public void connectLocksTheListLightsTheLedAndPollsUntilDisconnect() throws Exception {
		JToggleButton toggle = (JToggleButton) button(chart, "Connect");
		GraphLED led = field(chart, "panelConnectStatus");
		connect("QTL1824");
		assertEquals("Disconnect", toggle.getText());
		assertTrue(toggle.isSelected());
		assertFalse(ppmList().isEnabled());
		assertTrue((Boolean) field(led, "state"));
		Thread pollThread = field(stream.thisPPM, "dataPoll");
		Thread replyThread = field(pollThread, "replyThread");
		// Polling must be running: within 10 s the reply thread must hold the status reply the
		// simulator sends.
		waitFor("a polled status reply", 10000, () -> "\002}".equals(field(replyThread, "s")));

		// A second click disconnects. Both threads must end within 5 s each, the button reverts,
		// the list unlocks, the LED goes dark and thisPPM is cleared.
		onEdt(toggle::doClick);
		pollThread.join(5000);
		replyThread.join(5000);
		assertFalse(pollThread.isAlive() || replyThread.isAlive());
		assertEquals("Connect", toggle.getText());
		assertFalse(toggle.isSelected());
		assertTrue(ppmList().isEnabled());
		assertFalse((Boolean) field(led, "state"));
		assertNull(stream.thisPPM);

		JComboBox<String> list = ppmList();
		// Connecting to a serial that is not attached must leave the button unselected and nothing
		// connected.
		onEdt(() -> {	// a module that is gone by the time Connect is pressed
			list.addItem("QTL9999");
			list.setSelectedItem("QTL9999");
			toggle.doClick();
		});
		assertFalse(toggle.isSelected());
		assertFalse(stream.ppmDataImage.isConnected());
	}

	private void streamBothRails(String serial, double voltageTolerance) throws Exception {
		connect(serial);
		startStream("1K", "Off");
		assertEquals("Stream Running", status());
		List<double[]> rows = rows(40);
		double lowest = Double.MAX_VALUE;
		double highest = 0;
		for (double[] row : rows) {
			assertEquals(5.0, row[0], voltageTolerance);
			assertEquals(12.0, row[2], voltageTolerance);
			// The currents must stay inside these bands, rail 1 between 140 and 460 and rail 2
			// between 490 and 1110. Each power column must equal volts times amps within 1e-9.
			assertTrue(row[1] > 140 && row[1] < 460);
			assertTrue(row[3] > 490 && row[3] < 1110);
			assertEquals(row[0] * row[1], row[4], 1e-9);
			assertEquals(row[2] * row[3], row[5], 1e-9);
			lowest = Math.min(lowest, row[1]);
			highest = Math.max(highest, row[1]);
		}
		assertTrue("the traces move", highest > lowest);
		onEdt(button(chart, "Stop Stream")::doClick);
		assertEquals("Stream User Stop", status());
		assertNotNull(button(chart, "Start Stream"));
	}

	@Test
	public void streamPlotsBothRailsOfTheXlcModule() throws Exception {
		streamBothRails("QTL1824", 0);
	}

	@Test
	public void streamPlotsBothRailsOfTheCalibratedModule() throws Exception {
		// This module is allowed 4 mV off its set voltage, while QTL1824 must match exactly.
		streamBothRails("QTL1455", 0.004);
	}

	@Test
	public void overTemperatureFromTheModuleEndsTheStream() throws Exception {
		connect("QTL1824");
		startStream("1K", "Off");
		rows(5);
		try {
			// Both voltage settings are raised to 16000, and the stream is expected to end with
			// the over-temperature status. The finally block puts back 5000 and 12000, the
			// settings that stream as 5 V and 12 V.
			stream.thisPPM.setV5VoltageSetting(16000);
			stream.thisPPM.setV12VoltageSetting(16000);
			waitFor("the stream to end", 10000, () -> !stream.isStreamRunning());
			assertEquals("Stream Over Temperature", status());
			assertNotNull(button(chart, "Start Stream"));
		} finally {
			stream.thisPPM.setV5VoltageSetting(5000);
			stream.thisPPM.setV12VoltageSetting(12000);
		}
	}

	@Test
	public void startWithNoModuleSaysItFailed() throws Exception {
		onEdt(() -> {
			ppmList().setSelectedIndex(-1);
		});
		// The click is queued so that this thread can read and answer the alert it raises.
		clickLater(button(chart, "Start Stream"));
		assertEquals("Error: Failed to Start Stream", answerDialog("alert"));
		waitFor("the window to settle", 5000, () -> stream.thisPPM == null);
		assertFalse(stream.isStreamRunning());
	}

	@Test
	public void normalisedStreamKeepsTheRailsOwnValues() throws Exception {
		connect("QTL1824");
		startStream("4K", "0.5s");
		for (double[] row : rows(3)) {
			assertEquals(5.0, row[0], 1e-9);
			assertEquals(12.0, row[2], 1e-9);
		}
		// With 0.5 s windows each chart point stands for 0.5 s, so the X axis multiplier must be
		// 0.5.
		assertEquals(0.5, (Double) field(field(chart, "voltagePanel"), "axisXMultiplier"), 0);
	}

	@Test
	public void averageAboveAQuarterOfTheNormalisedTimeIsRefused() throws Exception {
		// 32K averaging with 0.5 s windows must be refused before any stream starts.
		onEdt(() -> {
			((JComboBox<?>) field(chart, "cbAveraging")).setSelectedItem("32K");
			((JComboBox<?>) field(chart, "cbNormTime")).setSelectedItem("0.5s");
		});
		clickLater(button(chart, "Start Stream"));
		assertEquals("Error: Average Too High for Selected Normalised Time", answerDialog("alert"));
		assertFalse(stream.isStreamRunning());
	}

	@Test
	public void normalisingASteadySignalKeepsItsValueInEveryWindow() throws Throwable {
		// 32K averaging (131 ms samples) in 5 s windows, so each window ends inside a sample and
		// currents times the sample count pass the range of an int
		stream.thisPPM = new ElsanoPPM("QTL1824", stream.ppmDataImage);
		java.lang.reflect.Field average = ElsanoPPM.class.getDeclaredField("streamAverage");
		average.setAccessible(true);
		// Index 15 is AVE_32K, which averages 2^15 samples.
		average.setByte(stream.thisPPM, (byte) 15);
		stream.normaliseTimeMs = 5000;
		ConcurrentLinkedQueue<int[]> samples = new ConcurrentLinkedQueue<int[]>();
		Stream.TorridonUSBEventListenerClass listener = stream.new TorridonUSBEventListenerClass(samples);
		try {
			for (int i = 0; i < 120; i++) {
				// The rows must equal each sample divided by 1000, giving 5 and 300 for rail 1 and
				// 12 and 800 for rail 2, with powers 5 × 300 = 1500 and 12 × 800 = 9600. 120
				// samples of about 131 ms make about 15.7 s, so three 5 s windows are expected.
				samples.add(new int[] { 5000, 300000, 12000, 800000 });
			}
			waitFor("three windows", 5000, () -> stream.swingSyncList.size() == 3);
			for (double[] row : stream.swingSyncList) {
				assertArrayEquals(new double[] { 5, 300, 12, 800, 1500, 9600 }, row, 1e-6);
			}
		} finally {
			// finalize is called directly so the listener stops reading the sample queue before
			// thisPPM is cleared.
			listener.finalize();
			stream.thisPPM = null;
		}
	}

	@Test
	public void terminalSendsTypedCommandsToTheConnectedModule() throws Exception {
		TerminalFacade terminal = stream.terminalFacade;
		JTextField command = field(terminal, "txtCommand");
		JTextArea output = field(terminal, "txtOutput");
		onEdt(button(chart, "Terminal")::doClick);
		assertTrue(terminal.isShowing());
		onEdt(() -> {
			command.setText("RUN:POWer?");
			command.postActionEvent();
		});
		// With no module connected, the command is echoed and followed by the notice.
		assertEquals(">RUN:POWer?\nNo PPM connected\n", output.getText());

		connect("QTL1455");
		onEdt(() -> {
			output.setText("");
			command.setText("*idn?");
			command.postActionEvent();
			command.setText("RUN:POWer?");
			command.postActionEvent();
		});
		String[] lines = output.getText().split("\n");
		// Nine lines are expected: the echo of *idn?, six titled identity lines, the echo of
		// RUN:POWer?, and then ON or OFF.
		assertEquals(9, lines.length);
		assertEquals(">*idn?", lines[0]);
		String[] titles = { "Family: ", "Name: ", "Part#: ", "Processor: ", "Bootloader: ", "FPGA 1: " };
		for (int i = 0; i < titles.length; i++) {
			assertTrue(lines[i + 1], lines[i + 1].startsWith(titles[i]));
		}
		assertEquals(">RUN:POWer?", lines[7]);
		assertTrue(lines[8], lines[8].equals("ON") || lines[8].equals("OFF"));

		// A second click on Terminal hides the window again.
		onEdt(button(chart, "Terminal")::doClick);
		assertFalse(terminal.isShowing());
	}
}
