package src.com.elsano.graphics;

import static org.junit.Assert.assertEquals;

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

		panel.autoScale(2, 5, 1000);
		panel.autoScale(3, 6, 2999);
		panel.autoScale(3, 4, 3999);
		assertScale(panel, 0, 10);
		panel.autoScale(3, 4, 4000);
		assertScale(panel, 2, 6);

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
		assertEquals(3.9, panel.axisY()[0], 1e-9);

		panel.clear();
		panel.autoScale(5, 5, 0);	// a flat line
		assertEquals(5, (panel.axisY()[0] + panel.axisY()[1]) / 2, 1e-9);
	}
}
