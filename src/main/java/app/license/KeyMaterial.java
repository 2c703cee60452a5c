/*
 * Reads deployment settings from system properties on every call, so tests can set the API URL and
 * both keys before each case.
 */
package app.license;

import java.nio.charset.StandardCharsets;

/**
 * 接口地址与密钥：属于部署，不写在代码里，从系统属性读取
 *  - shelllauncher.apiUrl  接口地址，例如 http://127.0.0.1:8080/api.php
 *  - shelllauncher.appKey  签名用的 appkey
 *  - shelllauncher.rc4Key  请求/响应的 RC4 密钥
 */
public final class KeyMaterial {

    /** 成功码，首次使用时由 encodedSuccessCode 解码 */
    public static int successCode = Integer.MIN_VALUE;

    /** 成功码密文：本构建中为空占位 */
    public static final String encodedSuccessCode = "";

    private KeyMaterial() {}

    public static String getAppKey() {
        return System.getProperty("shelllauncher.appKey");
    }

    public static byte[] getRc4Key() {
        // An unset rc4Key property gives null here and getBytes then throws NullPointerException;
        // the key is used as its UTF-8 bytes.
        return System.getProperty("shelllauncher.rc4Key").getBytes(StandardCharsets.UTF_8);
    }

    public static String buildApiUrl(String api) {
        return System.getProperty("shelllauncher.apiUrl") + "?api=" + api;
    }

    /** 本构建不含成功码的解码器 */
    public static String decode(int seed, int salt, String encoded) {
        throw new UnsupportedOperationException("success code decoder is not part of this build");
    }
}
