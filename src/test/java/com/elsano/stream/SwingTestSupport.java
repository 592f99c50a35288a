package com.elsano.stream;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuListener;

/**
 * Helpers for the window tests: reaching the windows' private parts, running on the Swing thread,
 * waiting, and answering the program's dialogs.
 */
class SwingTestSupport {

	/** A private field of the owner or of its superclasses. */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(owner);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** Calls a private method with no arguments. */
	static void call(Object owner, String name) {
		try {
			Method method = owner.getClass().getDeclaredMethod(name);
			method.setAccessible(true);
			method.invoke(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void onEdt(Runnable runnable) throws Exception {
		SwingUtilities.invokeAndWait(runnable);
	}

	/** Opens the program's window as Stream.main does. */
	static Stream openStream() throws Exception {
		Stream[] stream = new Stream[1];
		onEdt(() -> stream[0] = new Stream());
		return stream[0];
	}

	static void close(Stream stream) throws Exception {
		ChartFacade chart = field(stream, "chartFacade");
		onEdt(() -> {
			if (stream.isStreamRunning()) {
				button(chart, "Stop Stream").doClick();
			}
			if (stream.ppmDataImage.isConnected()) {
				stream.disconnect();
			}
			chart.dispose();
			stream.terminalFacade.dispose();
		});
	}

	/** Opens the PPM drop down, which lists the modules anew, and picks one (or keeps the selection). */
	static void select(ChartFacade chart, String serial) throws Exception {
		JComboBox<String> list = field(chart, "cbPPMList");
		onEdt(() -> {
			for (PopupMenuListener listener : list.getPopupMenuListeners()) {
				listener.popupMenuWillBecomeVisible(null);
			}
			if (serial != null) {
				list.setSelectedItem(serial);
			}
		});
	}

	/** A button of the window by its text, ignoring surrounding spaces. */
	static AbstractButton find(Container container, String text) {
		for (Component component : container.getComponents()) {
			if ((component instanceof AbstractButton && ((AbstractButton) component).getText().trim().equals(text))) {
				return (AbstractButton) component;
			}
			if (component instanceof Container) {
				AbstractButton found = find((Container) component, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A button of the chart window by its text. */
	static AbstractButton button(ChartFacade chart, String text) {
		return find(chart.getContentPane(), text);
	}

	static void clickLater(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	static void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Waits for the program's message dialog with this title, closes it and returns its message. */
	static String answerDialog(String title) throws Exception {
		JDialog[] dialog = new JDialog[1];
		waitFor("dialog " + title, 10000, () -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
					dialog[0] = (JDialog) window;
				}
			}
			return dialog[0] != null;
		});
		JOptionPane pane = (JOptionPane) dialog[0].getContentPane().getComponent(0);
		String message = String.valueOf(pane.getMessage());
		onEdt(dialog[0]::dispose);
		return message;
	}

	/** The rows now in the three chart panels, as ChartFacade fills them. */
	static List<List<Double>> series(ChartFacade chart, String panel) {
		return field(field(chart, panel), "series");
	}
}
