/*
 * Checks GraphPanel's Y axis and painting without a window. autoScale is fed a data range with a
 * time, and the tests read the resulting scaleMin and scaleMax, the bounds from axisY, or the
 * pixels the panel paints into an image.
 */
package src.com.elsano.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import org.junit.Test;

/**
 * The chart's Y scale: it grows at once and shrinks only after the scale delay.
 */
public class GraphPanelTest {

	private static void assertScale(GraphPanel panel, double min, double max) {
		assertEquals(min, panel.scaleMin, 0);
		assertEquals(max, panel.scaleMax, 0);
	}

	@Test
	public void scaleGrowsAtOnceAndShrinksAfterTheDelay() {
		GraphPanel panel = new GraphPanel(1);
		panel.SetScaleDelayMax(3);
		panel.autoScale(0, 10, 0);
		assertScale(panel, 0, 10);

		// The smaller ranges from 1000 on shrink the scale only at 4000, 3 s after the first of
		// them, and then to the extremes seen since, 2 and 6; at 3999 it is still too early.
		panel.autoScale(2, 5, 1000);
		panel.autoScale(3, 6, 2999);
		panel.autoScale(3, 4, 3999);
		assertScale(panel, 0, 10);
		panel.autoScale(3, 4, 4000);
		assertScale(panel, 2, 6);

		// A wider range applies at once.
		panel.autoScale(1, 12, 4100);
		assertScale(panel, 1, 12);

		panel.SetScaleDelayMax(0);
		panel.autoScale(5, 7, 4101);
		assertScale(panel, 5, 7);
	}

	@Test
	public void forceYZeroStartsTheAxisAtZeroAndOtherwiseBelowTheData() {
		GraphPanel panel = new GraphPanel(1);
		panel.autoScale(4, 6, 0);
		panel.setYMinZero(true);
		assertEquals(0, panel.axisY()[0], 0);
		assertEquals(6.1, panel.axisY()[1], 1e-9);
		panel.setYMinZero(false);
		// For data from 4 to 6, each free end of the axis lies 0.1 beyond the data.
		assertEquals(3.9, panel.axisY()[0], 1e-9);

		panel.clear();
		panel.autoScale(5, 5, 0);	// a flat line
		// A flat line still gets an axis centred on its value.
		assertEquals(5, (panel.axisY()[0] + panel.axisY()[1]) / 2, 1e-9);
	}

	@Test
	public void titleOfTheBorderPaintsAboveThePlot() {
		GraphPanel panel = new GraphPanel(1);
		panel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), " Voltage (V)", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel.addPoint(0, new double[] { 0, 5 });
		panel.addPoint(0, new double[] { 1, 6 });
		panel.setSize(300, 120);
		BufferedImage image = new BufferedImage(300, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		panel.paint(g);
		g.dispose();

		int darkPixels = 0;
		// Only the rows above the inner edge are counted, where the title is drawn; a pixel whose
		// channels sum below 200 counts as dark.
		for (int y = 0; y < panel.getInsets().top; y++) {
			for (int x = 0; x < 300; x++) {
				Color pixel = new Color(image.getRGB(x, y));
				darkPixels += pixel.getRed() + pixel.getGreen() + pixel.getBlue() < 200 ? 1 : 0;
			}
		}
		assertTrue("dark title pixels: " + darkPixels, darkPixels > 50);
	}
}
