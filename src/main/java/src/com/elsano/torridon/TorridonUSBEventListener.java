package src.com.elsano.torridon;

import java.util.EventListener;

/**
 * Listens for stream events from TorridonUSB and ElsanoPPM.
 */
public interface TorridonUSBEventListener extends EventListener {
	public void TorridonEventOccured(TorridonEvent evt);
}
