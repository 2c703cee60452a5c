/*
 * Validates a locally stored license and fetches a remote value, using shared static helpers.
 * checkLicense requires isEnvironmentSafe (no debugger, a signature digest of at least 16 bytes, a
 * clean /proc/self/maps scan) and verifyStoredLicense, which recomputes two HMAC-SHA256 tags over
 * the stored fields with the key from buildSessionKey. fetchValue sends an MD5-signed,
 * RC4-encrypted, hex-encoded query by GET and passes the RC4-decrypted reply to
 * parseGetValueResponse. The signature digest and the maps-scan result are cached in volatile
 * statics, so only the first call of each does the real work.
 */
package app.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;

import com.wy.shelllauncher.AuthResult;
import com.wy.shelllauncher.MainActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 卡密授权校验
 *
 * 安全模型：
 *  - 请求携带 t(时间戳) + sign(MD5 签名)，请求数据用 RC4 加密
 *  - 响应包含 check + time，本地回算 check 并校验时间窗口
 *  - 授权信息写入 SharedPreferences，并用由 APK 签名派生的密钥做 HMAC 校验，
 *    防止直接改 SharedPreferences 伪造“已授权”状态
 *  - 环境检测：调试器 / hook 框架内存特征，命中则拒绝授权
 */
public abstract class LicenseChecker {

    /**
     * Name of the private preferences file that saveLicense writes and readStoredMark and
     * verifyStoredLicense read; renaming it makes previously saved licenses unreadable.
     */
    private static final String PREF = "nx";
    /**
     * Milliseconds of the last real maps scan; starting at 0 means the first isMapsClean call
     * always scans, since the current time is far beyond 8000.
     */
    public static volatile long lastCheckTime = 0;
    public static volatile boolean lastCheckResult = true;

    /**
     * Set by the first getSignatureDigest call and returned on later calls; nothing here clears
     * it.
     */
    public static volatile byte[] cachedSignature; // 缓存签名摘要

    /**
     * Returns the mark code under "wm", or the empty string when none is saved; checkLicense needs
     * at least 6 characters.
     */
    public static String readStoredMark(MainActivity a) {
        return a.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString("wm", "");
    }

    /** 获取 APK 签名摘要（SHA-256） */
    public static byte[] getSignatureDigest(MainActivity a)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        // The volatile field is read once into a local; two threads racing here both compute and
        // store an equal digest.
        byte[] cached = cachedSignature;
        if (cached != null) return cached;

        PackageManager pm = a.getPackageManager();
        Signature[] signatures;

        // With several signers only the current signers are hashed; with one signer the signing
        // certificate history is hashed, so rotated keys also feed the digest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Android 9.0+ 使用 SigningInfo
            PackageInfo pi = pm.getPackageInfo(a.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            if (pi.signingInfo != null && pi.signingInfo.hasMultipleSigners()) {
                signatures = pi.signingInfo.getApkContentsSigners();
            } else if (pi.signingInfo != null) {
                signatures = pi.signingInfo.getSigningCertificateHistory();
            } else {
                // A missing signingInfo gives an empty array, so the digest becomes SHA-256 of no
                // input instead of an error.
                signatures = new Signature[0];
            }
        } else {
            // 旧版本使用 PackageInfo.signatures
            PackageInfo pi = pm.getPackageInfo(a.getPackageName(), PackageManager.GET_SIGNATURES);
            signatures = pi.signatures;
        }

        // Certificates are fed in array order into one SHA-256, so the 32-byte result depends on
        // both the set and the order; a null array hashes to the empty-input digest.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        if (signatures != null) {
            for (Signature sig : signatures) {
                md.update(sig.toByteArray());
            }
        }
        byte[] result = md.digest();
        cachedSignature = result;
        return result;
    }

    /**
     * Any throwable, such as a package lookup failure, counts as unsafe.
     */
    public static boolean isEnvironmentSafe(MainActivity a) {
        try {
            if (Debug.isDebuggerConnected()) return false;
            byte[] sig = getSignatureDigest(a);
            if (sig == null || sig.length < 16) return false;
            // 内存映射特征检测（hook框架常驻特征）
            return isMapsClean();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The key goes into the regex unescaped, so it must contain no regex metacharacters; the first
     * match anywhere in the text wins, and a number beyond int range throws NumberFormatException.
     * Example: {"code": -3} with key code gives -3.
     */
    public static Integer parseJsonInt(String json, String key) {
        Pattern p = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?\\d+)");
        Matcher m = p.matcher(json);
        return m.find() ? Integer.parseInt(m.group(1)) : null;
    }

    /**
     * Captures up to the next quote without decoding escapes, e.g. "msg":"a\"b" yields a\ followed
     * by nothing more.
     */
    public static String parseJsonString(String json, String key) {
        Pattern p = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"");
        Matcher m = p.matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Two characters per byte, e.g. "0aff" gives {10, -1}; odd length throws
     * IllegalArgumentException and non-hex characters throw NumberFormatException, which
     * fetchValue catches to treat the reply as plain text.
     */
    public static byte[] hexToBytes(String hex) {
        int len = hex.length();
        if ((len & 1) != 0) throw new IllegalArgumentException("bad hex");
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            out[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return out;
    }

    /** ---- 主校验入口 ---- */
    public static boolean checkLicense(MainActivity a, ExpectedConfig cfg) {
        // A null config fails at once; otherwise both the environment check and the stored-license
        // check run before either result is consulted.
        if (cfg == null) return false;

        // 先验环境（仅拒绝，不自动确权）
        boolean envOk = isEnvironmentSafe(a);

        // 再验本地授权信息（含签名绑定 v2 + 标记码）
        boolean stored = verifyStoredLicense(a, cfg);
        if (!envOk) return false;

        if (!stored) return false;

        // 标记码长度校验
        String mark = readStoredMark(a);
        // Re-reads "wm" and repeats the 6-character minimum that verifyStoredLicense also applies
        // to it.
        if (mark == null || mark.length() < 6) return false;
        return true;
    }

    // ---- GET 取变量（getvalue&data=RC4(kami=...&markcode=...&t=...&sign=...&value=...)）----
    public static AuthResult fetchValue(String kami, String markCode, String valueName) {
        try {
            // A failed RC4 round trip or MD5 length check stops before any network work, with code
            // -1.
            if (!selfTest()) {
                return AuthResult.failure("加密自检失败", -1);
            }
            String appKey = KeyMaterial.getAppKey();
            byte[] rc4Key = KeyMaterial.getRc4Key();
            // All whitespace is stripped from the card key while mark and value name are only
            // trimmed; a null argument throws and ends up as the generic network failure below.
            String k = kami.replaceAll("\\s+", "");
            String m = markCode.trim();
            String v = valueName.trim();
            if (k.isEmpty() || m.length() < 6 || v.isEmpty()) {
                return AuthResult.failure("参数不完整", -1);
            }
            // Unix seconds. The sign is MD5 over kami, markcode and t joined by & plus the app
            // key; value is appended after sign, so the sign does not cover it.
            String t = String.valueOf(System.currentTimeMillis() / 1000L);
            String query = "kami=" + k + "&markcode=" + m + "&t=" + t + "&sign="
                    + md5Hex("kami=" + k + "&markcode=" + m + "&t=" + t + "&" + appKey) + "&value=" + v;
            // RC4 keeps the byte length, so the hex parameter is twice the UTF-8 length of the
            // query.
            String data = bytesToHex(rc4Crypt(query.getBytes(StandardCharsets.UTF_8), rc4Key));
            String url = KeyMaterial.buildApiUrl("getvalue") + "&data=" + data;

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(true);
            InputStream in;
            // Status 400 or higher reads the error stream so the server body is still parsed; that
            // stream may be null, handled next.
            if (conn.getResponseCode() >= 400) {
                in = conn.getErrorStream();
            } else {
                in = conn.getInputStream();
            }
            if (in == null) {
                return AuthResult.failure("网络无响应", -1);
            }
            // Disconnect happens only after a full read; any exception before it goes to the outer
            // catch, which maps every failure to one generic message.
            byte[] raw = readStream(in);
            conn.disconnect();

            // Example: a reply "\"0a 1b\"" becomes 0a1b.
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            // 去掉首尾引号及空白
            String hex = (text.startsWith("\"") && text.endsWith("\"") && text.length() >= 2
                    ? text.substring(1, text.length() - 1) : text).replaceAll("\\s+", "");
            byte[] body;
            try {
                // RC4 is symmetric, so the request key also decrypts; a JSON body contains braces,
                // is not valid hex, and so reaches the plain-text fallback.
                body = rc4Crypt(hexToBytes(hex), rc4Key);
            } catch (Exception e) {
                // 非 hex 密文时按明文处理
                body = hex.getBytes(StandardCharsets.UTF_8);
            }
            return parseGetValueResponse(body);
        } catch (Exception e) {
            return AuthResult.failure("网络异常", -1);
        }
    }

    // ---- 密钥协商 ----
    public static byte[] buildSessionKey(MainActivity a)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        byte[] sig = getSignatureDigest(a);
        byte[] t = KeyMaterial.getAppKey().getBytes(StandardCharsets.UTF_8);
        byte[] p = KeyMaterial.getRc4Key();
        // Mixes the app key and RC4 key, each cycled by index, with (i*17+90) & 0xFF; at i=2 that
        // third term is 124. An empty key array makes the modulo throw ArithmeticException.
        byte[] mix = new byte[32];
        for (int i = 0; i < 32; i++) {
            mix[i] = (byte) ((t[i % t.length] & 0xFF) ^ (p[i % p.length] & 0xFF) ^ ((i * 17 + 90) & 0xFF));
        }
        // SHA-256 over signature digest, a '|' byte, the mix and the app key again, so a
        // differently signed APK gets a different key and stored HMACs stop matching.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(sig);
        md.update((byte) '|');
        md.update(mix);
        md.update(KeyMaterial.getAppKey().getBytes(StandardCharsets.UTF_8));
        return md.digest();
    }

    // ---- HMAC-SHA256 hex ----
    public static String hmacSha256Hex(byte[] key, String data)
            throws InvalidKeyException, NoSuchAlgorithmException {
        // Yields 64 lowercase hex characters.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return bytesToHexAlt(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    // ---- 内存映射检测 ----
    public static boolean isMapsClean() {
        long now = System.currentTimeMillis();
        // lastCheckTime is set before scanning, so a concurrent caller inside the 8000 ms window
        // gets the previous result.
        if (now - lastCheckTime < 8000) return lastCheckResult;
        lastCheckTime = now;
        boolean clean = true;
        // Each line is lowercased and tested against a fixed substring list, stopping at the first
        // hit; if the file cannot be read, clean stays true.
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = br.readLine()) != null) {
                String low = line.toLowerCase();
                if (low.contains("frida") || low.contains("gadget") || low.contains("xposed")
                        || low.contains("lsposed") || low.contains("substrate") || low.contains("libsandhook")) {
                    clean = false; break;
                }
            }
        } catch (Throwable ignored) {}
        lastCheckResult = clean;
        return clean;
    }

    // ---- MD5 hex ----
    public static String md5Hex(String s) throws NoSuchAlgorithmException {
        // Always 32 lowercase hex characters, which selfTest checks.
        return bytesToHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    // ---- 拼接签名字段 ----
    public static String joinFields(String a, String b, String c, long d, String e) {
        // d is written in decimal; saving and verifying must join the same fields in the same
        // order (package, mark, check, timestamp, key) or the HMACs differ.
        return a + "\n" + b + "\n" + c + "\n" + d + "\n" + e;
    }

    /** 解析验证响应并验签 */
    public static AuthResult parseVerifyResponse(byte[] body, String k, String t,
                                                 String userId, String deviceKey)
            throws NoSuchAlgorithmException {

        String json = new String(body, StandardCharsets.UTF_8);
        Integer code = parseJsonInt(json, "code");
        String msg = parseJsonString(json, "msg");
        if (msg == null) msg = "";

        // A missing code is reported as -1, separate from any server code.
        if (code == null) return AuthResult.failure("响应无法解析", -1);
        // 成功码延迟解码并缓存
        int successCode = KeyMaterial.successCode;
        // Integer.MIN_VALUE means not yet decoded; the decoded value is written back so later
        // calls skip decoding.
        if (successCode == Integer.MIN_VALUE) {
            successCode = Integer.parseInt(KeyMaterial.decode(287454020, 153, KeyMaterial.encodedSuccessCode));
            KeyMaterial.successCode = successCode;
        }
        if (code != successCode) {
            return AuthResult.failure(msg.isEmpty() ? "验证失败 code=" + code : msg, code);
        }

        // time must fit in an int because parseJsonInt uses Integer.parseInt.
        Long respTime = parseJsonInt(json, "time") == null ? null : parseJsonInt(json, "time").longValue();
        String check = parseJsonString(json, "check");

        if (respTime == null || check == null || check.length() < 16) {
            return AuthResult.failure("回包校验字段缺失", -1);
        }

        // Expected check is MD5 of decimal time, card key and request timestamp with no separator,
        // e.g. time 100, k "ab", t "5" hashes "100ab5".
        String expYsbt = md5Hex(respTime + k + t);
        if (expYsbt == null || expYsbt.length() != check.length() || !constantTimeEquals(expYsbt, check)) {
            return AuthResult.failure("数据校验未通过", -1);
        }

        // A reply more than 120 seconds from the device clock either way is refused, e.g. now 1000
        // accepts times 880 to 1120.
        long now = System.currentTimeMillis() / 1000L;
        if (Math.abs(respTime - now) > 120) {
            return AuthResult.failure("响应已过期", -1);
        }

        // bindSign binds check to user, device key, request timestamp and response time with '|'
        // separators and is returned alongside check.
        String bindBase = check + "|" + userId + "|" + deviceKey + "|" + t + "|" + respTime;
        String bindSign = md5Hex(bindBase);

        return new AuthResult(true, msg.isEmpty() ? "验证成功" : msg, code, check,
                respTime, t, bindSign);
    }

    public static AuthResult parseGetValueResponse(byte[] body) {
        String json = new String(body, StandardCharsets.UTF_8);
        Integer code = parseJsonInt(json, "code");
        String msg = parseJsonString(json, "msg");
        if (msg == null) msg = "";

        if (code == null) return AuthResult.failure("响应无法解析", -1);

        // Success here is the literal 200; check only needs to exist with 16 or more characters
        // and is not recomputed.
        if (code != 200) {
            return AuthResult.failure(msg.isEmpty() ? "取变量失败 code=" + code : msg, code);
        }

        Long respTime = parseJsonInt(json, "time") == null ? null : parseJsonInt(json, "time").longValue();
        String check = parseJsonString(json, "check");

        if (respTime == null || check == null || check.length() < 16) {
            return AuthResult.failure("回包校验字段缺失", -1);
        }

        long now = System.currentTimeMillis() / 1000L;
        if (Math.abs(respTime - now) > 120) {
            return AuthResult.failure("响应已过期", -1);
        }

        if (msg.isEmpty() || (!msg.startsWith("http://") && !msg.startsWith("https://"))) {
            return AuthResult.failure("变量不是有效下载地址", -1);
        }

        return new AuthResult(true, msg, code, check, respTime, "", check);
    }

    // ---- 授权成功后保存到 SharedPreferences（含 HMAC 保护，防伪造） ----
    public static void saveLicense(MainActivity a, LicenseInfo li, String uk)
            throws PackageManager.NameNotFoundException, InvalidKeyException, NoSuchAlgorithmException {
        // ws2 is the HMAC of the joined fields plus "|v2", the form verifyStoredLicense
        // recomputes; ws is stored from li.signature as given, and verification requires it to
        // equal the HMAC of the fields without the suffix.
        byte[] session = buildSessionKey(a);
        String p = li.packageName;
        String m = li.markCode;
        String apiLegacy = hmacSha256Hex(session, joinFields(p, m, li.checkCode, li.timestamp, li.key) + '|' + "v2");

        a.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putString("ws", li.signature)
                .putString("wp", p)
                .putString("wm", m)
                .putString("wc", li.checkCode)
                .putLong("wt", li.timestamp)
                .putString("wk", li.key)
                .putLong("we", li.expiresAt)
                .putBoolean("wy_ok", false)
                .putString("kami", uk == null ? "" : uk)
                .putString("mark", m)
                .putString("wy_pkg", p)
                .apply();
        // 单独写入 v2 HMAC
        a.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putString("ws2", apiLegacy)
                .apply();
    }

    // ---- RC4 ----
    public static byte[] rc4Crypt(byte[] data, byte[] key) {
        // Key scheduling shuffles a 256-entry permutation with the key cycled by index; an empty
        // key throws ArithmeticException.
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            int tmp = s[i];
            j = (j + tmp + (key[i % key.length] & 0xFF)) & 0xFF;
            s[i] = s[j];
            s[j] = tmp;
        }
        byte[] out = new byte[data.length];
        int x = 0;
        int y = 0;
        // Each output byte is data XOR the next keystream byte, and the state is local, so a
        // second call with the same key restores the input, which selfTest checks and fetchValue
        // uses for decryption.
        for (int i = 0; i < data.length; i++) {
            x = (x + 1) & 0xFF;
            int tmp = s[x];
            y = (y + tmp) & 0xFF;
            s[x] = s[y];
            s[y] = tmp;
            out[i] = (byte) (s[(s[x] + tmp) & 0xFF] ^ data[i]);
        }
        return out;
    }

    // ---- 读流 ----
    public static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Collects everything until end of stream in memory; the stream is not closed here.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---- 自检 ----
    public static boolean selfTest() {
        try {
            // Any throwable, such as a missing MD5 provider, counts as failure.
            byte[] k = "selftest-key-01".getBytes(StandardCharsets.UTF_8);
            byte[] data = "wy-auth-selftest".getBytes(StandardCharsets.UTF_8);
            byte[] enc = rc4Crypt(data, k);
            byte[] dec = rc4Crypt(enc, k);
            if (!Arrays.equals(data, dec)) return false;
            String h = md5Hex("kami=a&markcode=b&t=1&k");
            return h != null && h.length() == 32;
        } catch (Throwable t) {
            return false;
        }
    }

    // ---- 常量时间比较 ----
    public static boolean constantTimeEquals(String a, String b) {
        // Null a is unequal and b must not be null; equal lengths are compared without an early
        // exit, e.g. "ab" vs "ac" ORs 0 and 1, giving diff 1.
        if (a == null) return false;
        byte[] x = a.getBytes(StandardCharsets.UTF_8);
        byte[] y = b.getBytes(StandardCharsets.UTF_8);
        if (x.length != y.length) return false;
        int diff = 0;
        for (int i = 0; i < x.length; i++) {
            diff |= x[i] ^ y[i];
        }
        return diff == 0;
    }

    // ---- 辅助 ----
    public static String bytesToHex(byte[] b) {
        // Lowercase with leading zeros, e.g. {-1, 10} gives "ff0a".
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(String.format("%02x", x & 0xFF));
        return sb.toString();
    }

    /**
     * Same output as bytesToHex; hmacSha256Hex uses this one.
     */
    public static String bytesToHexAlt(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(String.format("%02x", x & 0xFF));
        return sb.toString();
    }

    // ---- 读本地授权验证 ----
    public static boolean verifyStoredLicense(MainActivity a, ExpectedConfig cfg) {
        try {
            if (!isEnvironmentSafe(a)) return false;

            SharedPreferences sp = a.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            String ws = sp.getString("ws", "");
            String wp = sp.getString("wp", "");
            String wm = sp.getString("wm", "");
            String wc = sp.getString("wc", "");
            String wk = sp.getString("wk", "");
            long wt = sp.getLong("wt", 0);
            long we = sp.getLong("we", 0);
            // Defaults of "" and 0 make an empty store fail here; ws and wk need 32 characters, wc
            // 16, wm 6.
            if (ws.length() < 32 || wp.isEmpty() || wm.length() < 6 || wc.length() < 16 || wk.length() < 32) {
                return false;
            }

            // 包名绑定
            if (!cfg.packageName.equals(wp)) return false;
            // 过期检查
            if (System.currentTimeMillis() > we) return false;
            // The expiry check just above compares we with System.currentTimeMillis, so we must be
            // epoch milliseconds; wt only has to be positive.
            if (wt <= 0) return false;

            // Both tags use the signature-derived key, so editing any field or re-signing the APK
            // makes them mismatch.
            byte[] session = buildSessionKey(a);
            String expected = hmacSha256Hex(session, joinFields(wp, wm, wc, wt, wk));
            if (!constantTimeEquals(expected, ws)) return false;

            // v2 签名 = HMAC(字段 + "|v2")
            String expected2 = hmacSha256Hex(session, joinFields(wp, wm, wc, wt, wk) + "|v2");
            String stored2 = sp.getString("ws2", "");
            // Returning true here relies on ws having matched above.
            if (stored2.isEmpty()) {
                // 缺失时补写
                sp.edit().putString("ws2", expected2).apply();
                return true;
            }
            return constantTimeEquals(expected2, stored2);
        } catch (Throwable t) {
            return false;
        }
    }

}
