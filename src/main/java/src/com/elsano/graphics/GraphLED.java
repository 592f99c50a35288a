/*
 * Draws a circle of widthLED by heightLED pixels centred in the panel, filled green after
 * setState(true) and dark grey otherwise, with a black outline.
 */
package src.com.elsano.graphics;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * A small round lamp, lit green when its state is true and dark when false.
 */
public class GraphLED extends JPanel {

	private static final long serialVersionUID = 1L;

	private boolean state;
	private int widthLED = 10;
	private int heightLED = 10;

	public void setState(boolean state) {
		this.state = state;
		repaint();
	}

	public void setWidthLED(int widthLED) {
		this.widthLED = widthLED;
	}

	public void setHeightLED(int heightLED) {
		this.heightLED = heightLED;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// A 30-pixel-wide panel and the default 10-pixel lamp give x = (30 - 10) / 2 = 10; a panel
		// narrower than the lamp gives a negative offset.
		int x = (getWidth() - widthLED) / 2;
		int y = (getHeight() - heightLED) / 2;
		g.setColor(state ? Color.GREEN : Color.DARK_GRAY);
		g.fillOval(x, y, widthLED, heightLED);
		g.setColor(Color.BLACK);
		g.drawOval(x, y, widthLED, heightLED);
	}
}
