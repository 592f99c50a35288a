package src.com.elsano.torridon;

import java.util.EventObject;

/**
 * Sent by a PPMDataImage, its source, when its data changes.
 */
public class PPMDataImageEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public PPMDataImageEvent(PPMDataImage source) {
		super(source);
	}
}
