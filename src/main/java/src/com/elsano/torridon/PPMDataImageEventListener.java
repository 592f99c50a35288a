package src.com.elsano.torridon;

import java.util.EventListener;

/**
 * Listens for changes to a PPMDataImage.
 */
public interface PPMDataImageEventListener extends EventListener {
	public void PPMDataImageEventOccurred(PPMDataImageEvent evt);
}
