/*
 * Builds a user agent string with ExoPlayer's Util, using the google string resource as the
 * application name.
 */
package app.util;

import android.content.Context;

import com.cn.quatator.downloader.R;
import com.google.android.exoplayer2.util.Util;

public class UserAgentUtils {
    public static String getUserAgent(Context context){
        return Util.getUserAgent(context, context.getString(R.string.google));
    }
}
