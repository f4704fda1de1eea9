/*
 * Shared constants: Integer yes/no/unknown flags, the app folder name used for storage paths and
 * as the MediaStore artist, a JSON content-type value, notification ids and media type keys.
 */
package app.util;

public class AppConstants {

    public static Integer YES = 1;
    public static Integer NO = 0;
    public static Integer UNKNOWN = -1;

    /**
     * 应用根目录名称
     */
    public static String APP_DIR_NAME = "123XZW";

    public static String APPLICATION_JSON_UTF8_VALUE = "application/json; charset=utf-8";

    /**
     * Distinct ids let download and conversion notifications be shown and updated separately.
     */
    public static final int DOWNLOAD_NOTIFICATION_ID = 0x1;

    public static final int VIDEO_CONVERT_NOTIFICATION_ID = 0x2;

    public static final String IMAGE = "image";

    public static final String VIDEO = "video";

    public static final String MULTI_IMG = "multi_img";

    public static final String SINGLE_VIDEO = "single_video";

    public static final String MULTI_VIDEO = "multi_video";

    public static final String MULTI_FORMAT_VIDEO = "multi_format_video";

    public static final String MULTI_FORMAT_M3U8 = "multi_format_m3u8";


}
