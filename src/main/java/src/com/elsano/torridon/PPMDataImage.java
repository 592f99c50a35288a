package src.com.elsano.torridon;

import javax.swing.event.EventListenerList;

/**
 * General information about a PPM unit: its serial number and whether it is connected. Listeners
 * hear of each change, with dataChanged saying what changed.
 */
public class PPMDataImage {
	private String serialNumber;
	private volatile boolean connected = false;
	public EnumPPMDataImageIds dataChanged;

	protected EventListenerList listenerList = new EventListenerList();

	public void addMyEventListener(PPMDataImageEventListener listener) {
		listenerList.add(PPMDataImageEventListener.class, listener);
	}

	void fireMyEvent(PPMDataImageEvent evt) {
		for (PPMDataImageEventListener listener : listenerList.getListeners(PPMDataImageEventListener.class)) {
			listener.PPMDataImageEventOccurred(evt);
		}
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
		dataChanged = EnumPPMDataImageIds.CONNECTED;
		fireMyEvent(new PPMDataImageEvent(this));
	}
}
