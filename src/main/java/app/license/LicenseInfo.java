/*
 * Mutable licence record as saved locally; the tests fill timestamp in seconds and expiresAt in
 * milliseconds.
 */
package app.license;

/**
 * 服务器授予的授权信息（由 saveLicense 写入本地）
 */
public class LicenseInfo {

    public String packageName;
    public String markCode;
    public String checkCode;
    public long timestamp;
    public String key;
    public String signature;
    public long expiresAt;
}
