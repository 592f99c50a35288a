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
}
