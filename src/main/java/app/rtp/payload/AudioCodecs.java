package app.rtp.payload;

/**
 * The class {@code AudioCodecs} defines codecs as 24 bit integer. Audio data specification
 * AAC 3210752, Speex 4780311, MP3 3207552, AC3 11712, Nellymoser Asao 3424978,
 * Pulse Code Modulation (PCM mu-law) 3941140.
 */

public final class AudioCodecs {
	
	/**
	 * Private constructor: the class only holds constants and is never instantiated.
	 */
	private AudioCodecs() {
		// empty
		
	}
	
	/**
	 * {@code AAC} = 3210752.
	 */
	public final static int AAC = 3210752;
	/**
	 * {@code AC3} = 11712.
	 */
	public final static int AC3 = 11712;
	/**
	 * {@code AMR} = 50240.
	 */
	public final static int AMR = 50240;
	/**
	 * {@code MP3} = 3207552.
	 */
	public final static int MP3 = 3207552;
	/**
	 * {@code MP3_ALT} = 3207552, same value as {@code MP3}.
	 */
	public final static int MP3_ALT = 3207552;
	/**
	 * {@code NELLYMOSER} = 3424978.
	 */
	public final static int NELLYMOSER = 3424978;
	/**
	 * {@code PCM} = 3941120.
	 */
	public final static int PCM = 3941120;
	/**
	 * {@code PCM_ALAW} = 3941121.
	 */
	public final static int PCM_ALAW = 3941121;
	/**
	 * {@code PCM_MULAW} = 3941140.
	 */
	public final static int PCM_MULAW = 3941140;
	/**
	 * {@code SPEEX} = 4780311.
	 */
	public final static int SPEEX = 4780311;
	
	/**
	 * Returns a human-readable version of a codec where recognized.
	 * 
	 * @param codec
	 *        the 24-bits integer describing a codec
	 */
	public static String codecName(final int codec) {
		// PCM and any unlisted value give null, so callers must handle it. MP3_ALT needs no case
		// because it equals MP3, and adding one would not compile as a duplicate label.
		switch (codec) {
			case PCM_ALAW:
				return "PCM A-law";
			case PCM_MULAW:
				return "PCM mu-law";
			case AAC:
				return "AAC";
			case SPEEX:
				return "Speex";
			case MP3:
				return "MP3";
			case AC3:
				return "AC3";
			case NELLYMOSER:
				return "Nellymoser Asao";
			case AMR:
				return "AMR";
			default:
				return null;
		}
	}
}
