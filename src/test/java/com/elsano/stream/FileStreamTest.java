/*
 * Tests saving streamed data to files. Before each test the window is opened, the simulated
 * QTL1824 is connected at 1K averaging, and the file path is pointed at a temporary folder. The
 * window tests stream with To File ticked and compare the rows read back from the CSV or binary
 * file with the rows left on the voltage and current charts. Other tests drive FileStreamer and
 * TextFileStreamerTask directly to check the decimal mark, the writing of queued rows on stop, and
 * the numbering of files.
 */
package com.elsano.stream;

import static com.elsano.stream.SwingTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import javax.swing.JComboBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import src.com.elsano.graphics.GraphPanel;

/**
 * Saving the stream to file, and the file layouts it rests on.
 */
public class FileStreamTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Stream stream;
	private ChartFacade chart;

	@Before
	public void connect() throws Exception {
		stream = openStream();
		chart = field(stream, "chartFacade");
		// The 1K averaging chosen here is why streamFolder() expects "Average: 1024" in the header
		// by default.
		select(chart, "QTL1824");
		onEdt(() -> {
			button(chart, "Connect").doClick();
			((JComboBox<?>) field(chart, "cbAveraging")).setSelectedItem("1K");
		});
		// Every file the tests write lands under the temporary folder, which the rule removes
		// after each test.
		stream.setStreamFilePath(folder.getRoot().getPath());
	}

	@After
	public void closeWindow() throws Exception {
		close(stream);
	}

	/** Streams with To File ticked and the given file options until the charts hold rows, then unticks it. */
	private List<double[]> streamToFile(String format, boolean power) throws Exception {
		return streamToFile(format, power, true);
	}

	/** The same, or with untickFirst false streams on two seconds and stops with To File still ticked. */
	private List<double[]> streamToFile(String format, boolean power, boolean untickFirst) throws Exception {
		// The format and power options are set before To File and Start Stream are clicked, so the
		// file is opened with them.
		onEdt(() -> {
			button(chart, format).doClick();
			button(chart, "Inc. Power").setSelected(power);
			button(chart, "To File").doClick();
			button(chart, "Start Stream").doClick();
		});
		GraphPanel voltagePanel = field(chart, "voltagePanel");
		waitFor("rows", 10000, () -> voltagePanel.PointCount() >= 20);
		if (untickFirst) {
			// Unticking To File before Stop ends the file while the charts go on taking rows,
			// which is why assertRowsMatch needs fewer file rows than chart rows.
			onEdt(() -> button(chart, "To File").doClick());
			Thread.sleep(300);
		} else {
			Thread.sleep(2000);	// long enough for rows to queue up behind the file writer
		}
		List<double[]> rows = new ArrayList<double[]>();
		onEdt(() -> {
			button(chart, "Stop Stream").doClick();
			List<List<Double>> volts = series(chart, "voltagePanel");
			List<List<Double>> amps = series(chart, "currentPanel");
			for (int i = 0; i < volts.get(0).size(); i++) {
				double[] row = { volts.get(0).get(i), amps.get(0).get(i), volts.get(1).get(i), amps.get(1).get(i) };
				// Row layout: rail 1 volts and amps, rail 2 volts and amps, then the two products
				// as power columns; comparisons without power use only the first four.
				rows.add(new double[] { row[0], row[1], row[2], row[3], row[0] * row[1], row[2] * row[3] });
			}
		});
		return rows;
	}

	/** The one stream folder under ElsanoData/QStreams-date/, checking its Header.txt. */
	private File streamFolder() throws Exception {
		return streamFolder("1024");
	}

	private File streamFolder(String average) throws Exception {
		File[] days = new File(folder.getRoot(), "ElsanoData").listFiles();
		// Exactly one day folder and one stream folder are expected, named by date and by time.
		assertEquals(1, days.length);
		assertTrue(days[0].getName().matches("QStreams-\\d{4}-\\d\\d-\\d\\d"));
		File[] streams = days[0].listFiles();
		assertEquals(1, streams.length);
		assertTrue(streams[0].getName().matches("QStream-\\d\\d-\\d\\d-\\d\\d"));
		List<String> header = Files.readAllLines(new File(streams[0], "Header.txt").toPath());
		assertEquals(10, header.size());
		assertTrue(header.get(0).matches("File Start: \\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d"));
		assertEquals("Family: Power Profiling Module", header.get(1));
		assertEquals("Part#: QTL1824", header.get(3));
		assertTrue(header.get(6).startsWith("FPGA 1: "));
		assertEquals(Arrays.asList("HeaderID: 1", "Measure: 15", "Average: " + average), header.subList(7, 10));
		return streams[0];
	}

	/** Checks that the file's rows are a run of the chart's rows, at most a row or two in. */
	private static void assertRowsMatch(List<double[]> file, List<double[]> chart, int columns, double tolerance) {
		assertTrue(file.size() >= 10 && file.size() < chart.size());
		int offset = 0;
		// The file may start up to two rows after the chart's first row; rows are lined up by rail
		// 1 current. At offset 2 the loop stops without a match and the row checks below decide.
		while (Math.abs(chart.get(offset)[1] - file.get(0)[1]) > tolerance && offset < 2) {
			offset++;
		}
		for (int i = 0; i < file.size(); i++) {
			// copyOf trims the chart row to the file's column count, dropping the power products
			// when the file has four columns.
			assertArrayEquals(Arrays.copyOf(chart.get(offset + i), columns), file.get(i), tolerance);
		}
	}

	private void streamToCsv(boolean power) throws Exception {
		List<double[]> chartRows = streamToFile("CSV File", power);
		// 0.00005 is half the last of the four decimal places the CSV writes.
		assertRowsMatch(csvRows(streamFolder(), power), chartRows, power ? 6 : 4, 0.00005);
	}

	/** The rows of QStream00001.csv, checking each line's index and fields. */
	private static List<double[]> csvRows(File streamFolder, boolean power) throws Exception {
		List<String> lines = Files.readAllLines(new File(streamFolder, "QStream00001.csv").toPath());
		List<double[]> fileRows = new ArrayList<double[]>();
		for (int i = 0; i < lines.size(); i++) {
			String[] fields = lines.get(i).split(",");
			// Field 0 must be the line number counting from zero, and field 1 must have exactly
			// four decimals after a point.
			assertEquals(Integer.toString(i), fields[0]);
			assertEquals(power ? 7 : 5, fields.length);
			assertTrue(lines.get(i), fields[1].matches("\\d+\\.\\d{4}"));
			double[] row = new double[fields.length - 1];
			for (int c = 0; c < row.length; c++) {
				row[c] = Double.parseDouble(fields[c + 1]);
			}
			fileRows.add(row);
		}
		return fileRows;
	}

	@Test
	public void csvFileWithPowerHoldsTheChartsRows() throws Exception {
		streamToCsv(true);
	}

	@Test
	public void csvFileWithoutPowerHoldsTheChartsRows() throws Exception {
		streamToCsv(false);
	}

	@Test
	public void binFileHoldsTheChartsRowsAsIndexAndDoubles() throws Exception {
		List<double[]> chartRows = streamToFile("BIN File", true);
		// Each record is 40 bytes: a little-endian long index, then four doubles with no power
		// columns. Because the doubles are stored whole, the rows must match with tolerance 0.
		ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(new File(streamFolder(), "QStream00001.qbf").toPath()))
				.order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(0, bytes.limit() % 40);
		List<double[]> fileRows = new ArrayList<double[]>();
		for (long index = 0; bytes.hasRemaining(); index++) {
			assertEquals(index, bytes.getLong());
			fileRows.add(new double[] { bytes.getDouble(), bytes.getDouble(), bytes.getDouble(), bytes.getDouble() });
		}
		assertRowsMatch(fileRows, chartRows, 4, 0);
	}

	/** Stop ends the rows before it closes the file, and writes every row still queued. */
	@Test
	public void stopWithToFileTickedWritesEveryRowAndOpensNoOtherFile() throws Exception {
		onEdt(() -> ((JComboBox<?>) field(chart, "cbAveraging")).setSelectedItem("16"));
		// With untickFirst false, Stop is pressed while To File is still ticked.
		List<double[]> chartRows = streamToFile("CSV File", true, false);
		Thread.sleep(200);
		// After Stop the stream holds no file writer.
		assertNull(field(stream, "fileStreamer"));
		List<double[]> fileRows = csvRows(streamFolder("16"), true);
		int offset = 0;
		// The file can begin before the chart's oldest kept row, so the chart's first row is found
		// in the file by matching both currents. The file must then hold every chart row after
		// that point in order.
		while (offset < fileRows.size() && (Math.abs(fileRows.get(offset)[1] - chartRows.get(0)[1]) > 0.00005
				|| Math.abs(fileRows.get(offset)[3] - chartRows.get(0)[3]) > 0.00005)) {
			offset++;
		}
		assertTrue(offset + " + " + chartRows.size() + " of " + fileRows.size(), offset + chartRows.size() <= fileRows.size());
		for (int i = 0; i < chartRows.size(); i++) {
			assertArrayEquals(chartRows.get(i), fileRows.get(offset + i), 0.00005);
		}
	}

	@Test
	public void stopWritesEveryQueuedRowWithAPointAsDecimalMark() throws Exception {
		Locale locale = Locale.getDefault();
		// German formatting uses a comma as the decimal mark. The expected line uses points, so
		// the writer must not follow the default locale. The finally block restores the locale for
		// the tests that follow.
		Locale.setDefault(Locale.GERMANY);
		try {
			FileStreamer streamer = new FileStreamer(FileStreamer.streamModeText);
			streamer.setBaseFilePathRoot(folder.getRoot().getPath());
			streamer.StartStreamer();
			// All 2000 rows are queued and StopStreamer is called at once, so the count of 2000
			// lines shows that stopping writes every row still queued.
			for (int i = 0; i < 2000; i++) {
				streamer.StreamDouble4(new double[] { i, 0.5, 12, 1.25 });
			}
			streamer.StopStreamer();
			List<String> lines = Files.readAllLines(new File(streamer.getFullFilePath(), "QStream00001.csv").toPath());
			assertEquals(2000, lines.size());
			assertEquals("1999,1999.0000,0.5000,12.0000,1.2500", lines.get(1999));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aPathThatCannotBeWrittenSaysSo() throws Exception {
		// A plain file sits where a folder is needed, so the stream path below it cannot be
		// created.
		File notAFolder = folder.newFile("file");
		stream.setStreamFilePath(new File(notAFolder, "streams").getPath());
		onEdt(() -> {
			button(chart, "To File").doClick();
			button(chart, "Start Stream").doClick();
		});
		String message = answerDialog("alert");
		assertEquals("Error: Invalid File Path \"" + stream.getStreamFilePath() + "\"", message);
	}

	@Test
	public void aNewNumberedFileFollowsEachMaxFileRecords() throws Exception {
		BlockingQueue<FileStreamDoubleData> queue = new LinkedBlockingDeque<FileStreamDoubleData>();
		FileStreamerTask task = new TextFileStreamerTask(folder.getRoot().getPath(), "QStream", "csv", queue);
		// Setting maxFileRecords to 2 splits the five records 2, 2 and 1 over QStream00001 to
		// QStream00003.
		Field maxFileRecords = FileStreamerTask.class.getDeclaredField("maxFileRecords");
		maxFileRecords.setAccessible(true);
		maxFileRecords.setInt(task, 2);
		for (int i = 0; i < 5; i++) {
			FileStreamDoubleData4 data = new FileStreamDoubleData4();
			data.data[0] = i;
			queue.add(data);
		}
		Thread writer = new Thread(task);
		writer.start();
		// An empty queue can still leave the last record being written, so the test waits another
		// 100 ms before Stop and then joins the writer thread.
		waitFor("the queue to drain", 5000, queue::isEmpty);
		Thread.sleep(100);
		task.Stop();
		writer.join();
		// The index carries on across files (2 opens the second file), and the data entries that
		// are not set are written as zero.
		String[] expected = { "0,0.0000,0.0000,0.0000,0.0000\n1,1.0000,0.0000,0.0000,0.0000\n",
				"2,2.0000,0.0000,0.0000,0.0000\n3,3.0000,0.0000,0.0000,0.0000\n", "4,4.0000,0.0000,0.0000,0.0000\n" };
		for (int file = 1; file <= 3; file++) {
			byte[] content = Files.readAllBytes(new File(folder.getRoot(), "QStream0000" + file + ".csv").toPath());
			assertEquals(expected[file - 1], new String(content, "US-ASCII"));
		}
	}
}
