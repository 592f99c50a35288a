package src.com.elsano.graphics;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

/**
 * A strip chart. Each series is a list of y values whose place is their index; all series are
 * trimmed together. The newest point sits at the right edge and zoomFactor is points per pixel,
 * so 0.25 spreads a point over four pixels and 8 packs eight into one.
 */
public class GraphPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final int LEFT_MARGIN = 60;		// room for the Y labels
	private static final int RIGHT_MARGIN = 10;
	private static final int TOP_MARGIN = 4;
	private static final int BOTTOM_MARGIN = 16;	// room for the X labels
	private static final int X_LABEL_SPACING = 100;	// pixels between X axis labels
	private static final DecimalFormat LABEL_FORMAT = new DecimalFormat("0.###");
	private static final DecimalFormat X_LABEL_FORMAT = new DecimalFormat("0.######");

	public int displayMode;
	public double zoomFactor = 1;
	public int maxZoomFactor = 8;

	private final List<List<Double>> series = new ArrayList<List<Double>>();
	private final Map<Integer, Color> colors = new HashMap<Integer, Color>();
	private int maxXPoints = Integer.MAX_VALUE;
	private double axisXMultiplier = 1;
	private long scaleDelayMs = 0;
	private boolean yMinZero = false;
	private boolean trackMouseOver = false;
	private boolean dots = false;
	private int mouseX = -1;	// -1 while the mouse is outside the chart

	// Y scale: it grows at once to fit the data, and shrinks to the smaller range the data has
	// kept to since heldSince once that has lasted scaleDelayMs.
	boolean scaled = false;
	double scaleMin;
	double scaleMax;
	private long heldSince;
	private double heldMin;
	private double heldMax;

	public GraphPanel(int displayMode) {
		this.displayMode = displayMode;
		MouseAdapter mouseTracker = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				mouseX = e.getX();
				repaint();
			}

			@Override
			public void mouseExited(MouseEvent e) {
				mouseX = -1;
				repaint();
			}
		};
		addMouseListener(mouseTracker);
		addMouseMotionListener(mouseTracker);
	}

	/**
	 * Appends point[1] to the series; point[0] is not used, a point's place is its index.
	 */
	public void addPoint(int seriesIndex, double[] point) {
		while (series.size() <= seriesIndex) {
			series.add(new ArrayList<Double>());
		}
		List<Double> values = series.get(seriesIndex);
		values.add(point[1]);
		if (values.size() > maxXPoints) {
			values.remove(0);
		}
	}

	public int PointCount() {
		return series.isEmpty() ? 0 : series.get(0).size();
	}

	public void deleteOldestPoint() {
		deletePoint(0);
	}

	public void deletePoint(int index) {
		for (List<Double> values : series) {
			if (index < values.size()) {
				values.remove(index);
			}
		}
	}

	public void clear() {
		for (List<Double> values : series) {
			values.clear();
		}
		scaled = false;
	}

	public void SetMaxXPoints(int maxXPoints) {
		this.maxXPoints = maxXPoints;
		while (PointCount() > maxXPoints) {
			deleteOldestPoint();
		}
	}

	/**
	 * The width in pixels of the plot area.
	 */
	public int getChartWidth() {
		Insets insets = getInsets();
		return Math.max(0, getWidth() - insets.left - insets.right - LEFT_MARGIN - RIGHT_MARGIN);
	}

	/**
	 * Seconds per point, for the X axis labels.
	 */
	public void SetAxisXMultiplier(double axisXMultiplier) {
		this.axisXMultiplier = axisXMultiplier;
	}

	public void SetScaleDelayMax(int seconds) {
		scaleDelayMs = seconds * 1000L;
	}

	public void setYMinZero(boolean yMinZero) {
		this.yMinZero = yMinZero;
	}

	public void setTrackMouseOver(boolean trackMouseOver) {
		this.trackMouseOver = trackMouseOver;
	}

	public void setColor(int seriesIndex, Color color) {
		colors.put(seriesIndex, color);
	}

	public void drawDots(boolean dots) {
		this.dots = dots;
	}

	/**
	 * Fits the Y scale to the visible data range lo..hi at time now (ms).
	 */
	void autoScale(double lo, double hi, long now) {
		if (!scaled || lo < scaleMin || hi > scaleMax) {
			scaleMin = scaled ? Math.min(scaleMin, lo) : lo;
			scaleMax = scaled ? Math.max(scaleMax, hi) : hi;
			scaled = true;
			heldSince = now;
			heldMin = lo;
			heldMax = hi;
			return;
		}
		heldMin = Math.min(heldMin, lo);
		heldMax = Math.max(heldMax, hi);
		if (heldMin <= scaleMin && heldMax >= scaleMax) {	// the data still fills the scale
			heldSince = now;
			heldMin = lo;
			heldMax = hi;
		}
		if (now - heldSince >= scaleDelayMs) {
			scaleMin = heldMin;
			scaleMax = heldMax;
			heldSince = now;
			heldMin = lo;
			heldMax = hi;
		}
	}

	/**
	 * The Y axis {min, max}: the scale with 5% headroom, starting at zero when yMinZero is set.
	 */
	double[] axisY() {
		double yMin = scaled ? scaleMin : 0;
		double yMax = scaled ? scaleMax : 1;
		double span = yMax - yMin;
		if (span <= 0) {
			span = Math.max(Math.abs(yMax), 1) * 0.1;	// a flat line sits mid chart
			yMin -= span / 2;
			yMax += span / 2;
		}
		yMax += span * 0.05;
		yMin = yMinZero ? Math.min(0, yMin) : yMin - span * 0.05;
		return new double[] { yMin, yMax };
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Insets insets = getInsets();
		int left = insets.left + LEFT_MARGIN;
		int top = insets.top + TOP_MARGIN;
		int width = getChartWidth();
		int height = getHeight() - insets.bottom - BOTTOM_MARGIN - top;
		if (width <= 0 || height <= 0) {
			return;
		}
		int right = left + width;
		int bottom = top + height;
		int count = PointCount();
		int visible = Math.min(count, (int) Math.ceil(width * zoomFactor) + 1);

		double lo = Double.MAX_VALUE;
		double hi = -Double.MAX_VALUE;
		for (List<Double> values : series) {
			for (int i = Math.max(0, values.size() - visible); i < values.size(); i++) {
				lo = Math.min(lo, values.get(i));
				hi = Math.max(hi, values.get(i));
			}
		}
		if (lo <= hi) {
			autoScale(lo, hi, System.currentTimeMillis());
		}
		double[] axisY = axisY();
		double yMin = axisY[0];
		double yPerPixel = (axisY[1] - yMin) / height;

		g.setColor(Color.BLACK);
		g.fillRect(left, top, width, height);

		// axes: five Y labels, and X labels in seconds before the newest point
		int textAscent = g.getFontMetrics().getAscent();
		for (int i = 0; i <= 4; i++) {
			int y = bottom - i * height / 4;
			g.setColor(Color.DARK_GRAY);
			g.drawLine(left, y, right, y);
			g.setColor(getForeground());
			String label = LABEL_FORMAT.format(yMin + (bottom - y) * yPerPixel);
			g.drawString(label, left - 4 - g.getFontMetrics().stringWidth(label), y + textAscent / 2);
		}
		for (int x = right; x >= left; x -= X_LABEL_SPACING) {
			g.setColor(Color.DARK_GRAY);
			g.drawLine(x, top, x, bottom);
			g.setColor(getForeground());
			String label = X_LABEL_FORMAT.format(-(right - x) * zoomFactor * axisXMultiplier) + "s";
			g.drawString(label, x - g.getFontMetrics().stringWidth(label) / 2, bottom + textAscent + 1);
		}
		g.setColor(getForeground());
		g.drawRect(left, top, width, height);

		// the series, newest point at the right edge, clipped on a copy so the border still paints
		g = g.create();
		g.clipRect(left, top, width + 1, height + 1);
		for (int s = 0; s < series.size(); s++) {
			List<Double> values = series.get(s);
			int n = Math.min(values.size(), visible);
			int[] xs = new int[n];
			int[] ys = new int[n];
			for (int j = 0; j < n; j++) {
				int index = values.size() - n + j;
				xs[j] = right - (int) Math.round((values.size() - 1 - index) / zoomFactor);
				ys[j] = bottom - (int) Math.round((values.get(index) - yMin) / yPerPixel);
			}
			g.setColor(colors.getOrDefault(s, Color.WHITE));
			g.drawPolyline(xs, ys, n);
			if (dots) {
				for (int j = 0; j < n; j++) {
					g.fillOval(xs[j] - 2, ys[j] - 2, 4, 4);
				}
			}
		}

		// the cursor: a line under the mouse with each series' value there
		if (trackMouseOver && mouseX >= left && mouseX <= right && count > 0) {
			g.setColor(Color.LIGHT_GRAY);
			g.drawLine(mouseX, top, mouseX, bottom);
			int back = (int) Math.round((right - mouseX) * zoomFactor);
			int textX = (mouseX > right - 80) ? mouseX - 80 : mouseX + 4;
			for (int s = 0; s < series.size(); s++) {
				List<Double> values = series.get(s);
				int index = values.size() - 1 - back;
				if (index >= 0 && index < values.size()) {
					g.setColor(colors.getOrDefault(s, Color.WHITE));
					g.drawString(LABEL_FORMAT.format(values.get(index)), textX, top + textAscent * (s + 1) + 2);
				}
			}
		}
		g.dispose();
	}
}
