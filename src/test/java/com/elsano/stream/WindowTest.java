/*
 * Drives the program's main window under JUnit. Each test opens a Stream on the Swing thread,
 * reaches its ChartFacade and private controls by reflection through SwingTestSupport, and checks
 * the titles, the saved path, the About dialog, how the charts fill and the zoom. A
 * stream.properties in the working directory is moved aside before each test and put back after
 * it, so tests neither see nor overwrite one left there.
 */
package com.elsano.stream;

import static com.elsano.stream.SwingTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Image;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import src.com.elsano.graphics.GraphPanel;

/**
 * The window, reading the charts, and About.
 */
public class WindowTest {

	private final File properties = new File("stream.properties");
	private final File saved = new File("stream.properties.saved");
	private Stream stream;

	@Before
	public void keepProperties() throws Exception {
		if (properties.exists()) {
			Files.move(properties.toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@After
	public void restoreProperties() throws Exception {
		if (stream != null) {
			close(stream);
		}
		// Whatever the test wrote goes first; with nothing saved, the directory ends with no
		// properties file.
		properties.delete();
		if (saved.exists()) {
			Files.move(saved.toPath(), properties.toPath());
		}
	}

	@Test
	public void startOpensTheWindowAndReadsTheSavedStreamPath() throws Exception {
		Files.write(properties.toPath(), Arrays.asList("StreamPath=/data/streams"));
		stream = openStream();
		ChartFacade chart = field(stream, "chartFacade");

		assertTrue(chart.isShowing());
		assertEquals("v1.02 Live Streaming", chart.getTitle());
		assertEquals(" Voltage (V)", ((TitledBorder) ((GraphPanel) field(chart, "voltagePanel")).getBorder()).getTitle());
		assertEquals(" Current (mA)", ((TitledBorder) ((GraphPanel) field(chart, "currentPanel")).getBorder()).getTitle());
		assertEquals(" Power (mW)", ((TitledBorder) ((GraphPanel) field(chart, "powerPanel")).getBorder()).getTitle());
		for (String control : new String[] { "Start Stream", "Connect", "Terminal", "Cursor", "Force Y 0", "To File",
				"Inc. Power", "CSV File", "BIN File", "File Path", "About" }) {
			assertNotNull(control, find(chart.getContentPane(), control));
		}
		assertEquals("Stream Stopped", ((JLabel) field(chart, "lblStreamStatus")).getText());
		// Each icon must be twice as wide as the one before, starting at 16; ending at 512 means
		// the last is 256 wide, so there are five icons.
		int size = 16;
		for (Image icon : stream.icons) {
			assertEquals(size, icon.getWidth(null));
			size *= 2;
		}
		assertEquals(256 * 2, size);
		assertEquals("/data/streams", stream.getStreamFilePath());
	}

	@Test
	public void theFilePathIsSavedForTheNextStart() throws Exception {
		stream = openStream();
		// Backslashes in the path come back as forward slashes after saving and reopening.
		stream.setStreamFilePath("C:\\data\\streams");
		stream.saveProperties();
		close(stream);

		stream = openStream();
		assertEquals("C:/data/streams", stream.getStreamFilePath());
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		stream = openStream();
		// The click is queued rather than run through invokeAndWait, so the test thread stays free
		// to find and close the dialog while the click runs.
		clickLater(button(field(stream, "chartFacade"), "About"));
		String message = answerDialog("About");
		assertTrue(message, message.contains("Stream v1.02"));
	}

	@Test
	public void streamedRowsReachAllThreePanelsTrimmedToTheDisplayPoints() throws Exception {
		stream = openStream();
		ChartFacade chart = field(stream, "chartFacade");
		onEdt(() -> {
			// Eight rows go in with five display points, so only rows 3 to 7 remain; column 0
			// holds the row number and each later column adds another 100 to it.
			chart.SelectedMaxDisplayPoints = 5;
			for (int row = 0; row < 8; row++) {
				stream.swingSyncList.add(new double[] { row, 100 + row, 200 + row, 300 + row, 400 + row, 500 + row });
			}
			call(chart, "updateChartDisplay");
		});

		// updateChartDisplay drains the shared list it reads from.
		assertTrue(stream.swingSyncList.isEmpty());
		List<Double> newest = Arrays.asList(3.0, 4.0, 5.0, 6.0, 7.0);
		// Voltage holds columns 0 and 2, current 1 and 3, power 4 and 5.
		assertEquals(Arrays.asList(newest, shift(newest, 200)), series(chart, "voltagePanel"));
		assertEquals(Arrays.asList(shift(newest, 100), shift(newest, 300)), series(chart, "currentPanel"));
		assertEquals(Arrays.asList(shift(newest, 400), shift(newest, 500)), series(chart, "powerPanel"));
	}

	private static List<Double> shift(List<Double> values, double by) {
		Double[] shifted = new Double[values.size()];
		for (int i = 0; i < shifted.length; i++) {
			shifted[i] = values.get(i) + by;
		}
		return Arrays.asList(shifted);
	}

	@Test
	public void zoomSliderSetsFactorAndLabelAndTheBufferFillsTheWidestZoom() throws Exception {
		stream = openStream();
		ChartFacade chart = field(stream, "chartFacade");
		JSlider slider = field(chart, "zoomSlider");
		JLabel label = field(chart, "lblZoomSlider");
		GraphPanel voltagePanel = field(chart, "voltagePanel");
		String[] labels = { " Z:+x4", " Z:+x2", " Z: x1", " Z:-x2", " Z:-x4", " Z:-x8" };
		double[] factors = { 0.25, 0.5, 1, 2, 4, 8 };
		// Slider positions -2 to 3 give zoom factors of 2 to the power of the position, from 0.25
		// to 8.
		for (int value = -2; value <= 3; value++) {
			int position = value;
			onEdt(() -> slider.setValue(position));
			assertEquals(labels[value + 2], label.getText());
			assertEquals(factors[value + 2], chart.SelectedZoomFactor, 0);
		}
		// The panel takes the last factor, 8, only when the display is updated.
		onEdt(() -> call(chart, "updateChartDisplay"));
		assertEquals(8, voltagePanel.zoomFactor, 0);

		// The test waits for the resize because it reaches the chart through later events; after
		// it, the buffer must hold eight times the plot width, enough for the widest zoom.
		onEdt(() -> chart.setSize(1600, 700));
		waitFor("resize", 5000, () -> chart.SelectedMaxDisplayPoints == voltagePanel.getChartWidth() * 8
				&& voltagePanel.getChartWidth() > 1200);
	}
}
