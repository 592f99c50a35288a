package src.com.elsano.torridon;

/**
 * PPM averaging: the value at index n averages 2^n samples. toString() is the text the module
 * takes in RECord:AVEraging and gives back to RECord:AVEraging?.
 */
public enum EnumPPMAverage {
	AVE_1("1"), AVE_2("2"), AVE_4("4"), AVE_8("8"), AVE_16("16"), AVE_32("32"), AVE_64("64"),
	AVE_128("128"), AVE_256("256"), AVE_512("512"), AVE_1K("1K"), AVE_2K("2K"), AVE_4K("4K"),
	AVE_8K("8K"), AVE_16K("16K"), AVE_32K("32K");

	private final String text;

	private EnumPPMAverage(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}

	/**
	 * The texts in order, for the averaging drop down.
	 */
	public static String[] Strings() {
		String[] strings = new String[values().length];
		for (EnumPPMAverage thisAverage : values()) {
			strings[thisAverage.ordinal()] = thisAverage.text;
		}
		return strings;
	}

	/**
	 * The value for a text, or null when none matches.
	 */
	public static EnumPPMAverage getPPMAverageEnum(String text) {
		for (EnumPPMAverage thisAverage : values()) {
			if (thisAverage.text.equals(text)) {
				return thisAverage;
			}
		}
		return null;
	}
}
