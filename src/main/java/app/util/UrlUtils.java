/*
 * Extracts labels from a URL's host and pulls a link out of pasted text. isUploadHtmlSite matches
 * a link against a set of names, first by its third- and second-level labels joined, then by the
 * second-level label alone, so the set may hold either form.
 */
package app.util;

import android.text.TextUtils;

import java.net.URL;
import java.util.Set;

public class UrlUtils {

    public static boolean isUploadHtmlSite(String url, Set<String> uploadHtmlSiteDomains) {
        if (uploadHtmlSiteDomains.contains(getSubDomainNameFromLink(url))) {
            return true;
        }

        return uploadHtmlSiteDomains.contains(getDomainNameFromLink(url));
    }

    /**
     * 获取域名的第二级别名称
     */
    public static String getDomainNameFromLink(String link) {
        try {
            URL url = new URL(link);
            String host = url.getHost();
            String[] domainArr = host.split("\\.");
            if (domainArr.length < 2) {
                return null;
            }

            return domainArr[domainArr.length - 2].toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns an empty string, not null, when the link cannot be parsed.
     */
    public static String getHost(String link) {
        try {
            URL url = new URL(link);
            return url.getHost();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 获取域名的第二级与第三级别名称
     */
    public static String getSubDomainNameFromLink(String link) {
        try {
            URL url = new URL(link);
            String host = url.getHost();
            String[] domainArr = host.split("\\.");
            if (domainArr.length < 3) {
                return null;
            }

            String domain = domainArr[domainArr.length - 3];
            String secondLevel = domainArr[domainArr.length - 2];
            domain = (domain + "." + secondLevel).toLowerCase();

            return domain;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String parseLink(String link) {
        if (TextUtils.isEmpty(link)) {
            return null;
        }
        String httpLink = "http://";
        String httpsLink = "https://";
        int lastHttpIndex = Math.max(link.lastIndexOf(httpLink), link.lastIndexOf(httpsLink));

        if (lastHttpIndex == -1) {
            return null;
        }
        String realLink = link.substring(lastHttpIndex);

        // 截去第一个空格及其后的内容
        int blankIndex = realLink.indexOf(" ");
        if (blankIndex != -1) {
            realLink = realLink.substring(0, blankIndex);
        }

        return realLink;
    }

}
