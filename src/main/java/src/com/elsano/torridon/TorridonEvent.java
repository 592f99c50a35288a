package src.com.elsano.torridon;

import java.util.EventObject;

/**
 * Sent to TorridonUSBEventListeners; its source is the sender, an ElsanoPPM or a
 * TorridonUSB.StreamProcessor, whose status the listener reads.
 */
public class TorridonEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public TorridonEvent(Object source) {
		super(source);
	}
}
