/*
 * Lists integer codec ids and maps each listed id to a display name; H264Depacketizer builds its
 * frame codec values as H264 shifted left 8 bits plus a NAL type.
 */
package app.rtp.payload;

public final class VideoCodecs {

  public static final int H261 = 2059957;

  public static final int MPEG2_PART2 = 2059958;

  public static final int H263 = 2059959;

  public static final int H263_SORENSON = 4943543;

  public static final int H264 = 2059960;

  public static final int MJPEG = 3207600;

  public static final int MPEG1 = 3207605;

  public static final int MPEG4_PART2 = 3207608;

  public static final int MICROSOFT_RLE = 3216068;

  public static final int QUICKTIME_RLE = 4264644;

  public static final int FLASH_SCREEN_VIDEO_1 = 4804789;

  public static final int FLASH_SCREEN_VIDEO_2 = 4804790;

  public static final int THEORA = 5009678;

  public static final int TECHSMITH_SCREEN_CAPTURE = 5054594;

  public static final int VP8 = 5570304;

  /**
   * Has no case in codecName, so it maps to null like any unknown id.
   */
  public static final int UNLISTED_CODEC = 0x00999999;

  /** Returns the display name of the codec id, or null if it is unknown. */
  public static String codecName(int fourcc) {
    // Every constant except UNLISTED_CODEC has a case here; since case labels must differ, adding
    // an id equal to one already listed stops this switch from compiling.
    switch (fourcc) {
      case H261:
        return "H.261";
      case H263:
        return "H.263";
      case H263_SORENSON:
        return "H.263 Sorenson";
      case H264:
        return "H.264";
      case MJPEG:
        return "MJPEG";
      case MICROSOFT_RLE:
        return "Microsoft RLE";
      case MPEG1:
        return "MPEG1";
      case MPEG2_PART2:
        return "MPEG2 Part 2 (H.262)";
      case MPEG4_PART2:
        return "MPEG4 Part 2";
      case QUICKTIME_RLE:
        return "QuickTime RLE";
      case THEORA:
        return "Theora";
      case VP8:
        return "VP8";
      case TECHSMITH_SCREEN_CAPTURE:
        return "Techsmith Screen Capture Codec";
      case FLASH_SCREEN_VIDEO_1:
        return "Flash Screen Video 1";
      case FLASH_SCREEN_VIDEO_2:
        return "Flash Screen Video 2";
      default:
        return null;
    }
  }

  private VideoCodecs() {
  }

}
