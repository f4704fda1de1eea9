/*
 * Holds what one download needs: the source URL, the target directory and file name, optional
 * request headers, and a set of caller-supplied ids. The download task reads these fields and may
 * rewrite the file name once it learns the content type.
 */
package app.download;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DownloadInfo {

    // 接口中定义的，用于标识是哪一条业务的index
    public Set<Long> businessTaskIds = new HashSet<>();

    public String fileName;
    public String url;
    public String filePath;

    public Map<String, String> requestHeaders;


    public Set<Long> getBusinessTaskIdList() { return businessTaskIds; }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public Map<String, String> getRequestHeaderMap() {
        return requestHeaders;
    }

    public String getUrl() {
        return url;
    }


    public void setBusinessTaskIdList(Set<Long> businessTaskIdList) { this.businessTaskIds = businessTaskIdList; }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setRequestHeaderMap(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public DownloadInfo(String url) {

        this.url = url;
    }

    public DownloadInfo(String url, String filePath, String fileName, Map<String, String> headerMap) {
        this.fileName = fileName;
        this.url = url;
        this.filePath = filePath;
        this.requestHeaders = headerMap;
    }

    public DownloadInfo(String url, String filePath, String fileName, Map<String, String> headerMap, Long businessTaskId) {
        this.fileName = fileName;
        this.url = url;
        this.filePath = filePath;
        this.requestHeaders = headerMap;
        // A null businessTaskId is stored as a null element, since HashSet accepts null.
        this.businessTaskIds.add(businessTaskId);
    }
}
