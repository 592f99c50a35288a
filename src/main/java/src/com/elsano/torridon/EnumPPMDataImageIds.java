package src.com.elsano.torridon;

/**
 * Which part of a PPMDataImage changed.
 */
public enum EnumPPMDataImageIds {
	CONNECTED
}
