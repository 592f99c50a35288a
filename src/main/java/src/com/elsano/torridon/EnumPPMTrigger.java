package src.com.elsano.torridon;

/**
 * What starts a new record, as sent in RECord:TRIGger:MODE.
 */
public enum EnumPPMTrigger {
	MANUAL, POWER, PATTERN, EXTERNAL, THRESHOLD
}
