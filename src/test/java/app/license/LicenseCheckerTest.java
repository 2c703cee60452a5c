package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.wy.shelllauncher.AuthResult;
import com.wy.shelllauncher.MainActivity;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

    private static final String APP_KEY = "test-app-key";
    private static final String RC4_KEY = "test-rc4-key";

    /**
     * Runs before every test because KeyMaterial reads these properties on each call rather than
     * once.
     */
    @Before
    public void settings() {
        System.setProperty("shelllauncher.appKey", APP_KEY);
        System.setProperty("shelllauncher.rc4Key", RC4_KEY);
    }

    private static byte[] json(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void storedLicenseIsReadBackButForgedSignatureIsNotLicensed() throws Exception {
        // setup() runs onCreate, which checks the licence once before anything is saved.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LicenseInfo li = new LicenseInfo();
        li.packageName = activity.getPackageName();
        li.markCode = "MARK-123456";
        li.checkCode = "0123456789abcdef";
        li.timestamp = System.currentTimeMillis() / 1000L;
        li.key = "0123456789abcdef0123456789abcdef";
        // A signature not produced from the other fields, so of the saved values the signature is
        // what the check should refuse.
        li.signature = "0".repeat(64);
        // One day ahead: 86,400,000 ms is 24 hours, so the licence has not expired by this
        // measure.
        li.expiresAt = System.currentTimeMillis() + 86_400_000L;
        LicenseChecker.saveLicense(activity, li, "KAMI-0001");

        // The mark reads back even though the licence as a whole is refused.
        assertEquals("MARK-123456", LicenseChecker.readStoredMark(activity));
        assertFalse(LicenseChecker.checkLicense(activity, new ExpectedConfig(activity.getPackageName())));
    }

    @Test
    public void fetchValueGetsTheServersRefusal() throws Exception {
        // Port 0 lets the OS choose a free port, read back from getAddress to build apiUrl.
        HttpServer server = LicenseServer.start(0, APP_KEY, RC4_KEY);
        System.setProperty("shelllauncher.apiUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/api.php");
        try {
            AuthResult r = LicenseChecker.fetchValue("KAMI-0001", "MARK-123456", MainActivity.DOWNLOAD_VALUE);
            assertFalse(r.ok);
            assertEquals(202, r.code);
            assertEquals("卡密不存在：KAMI-0001", r.msg);

            assertEquals("参数不完整", LicenseChecker.fetchValue("KAMI-0001", "MARK", MainActivity.DOWNLOAD_VALUE).msg);
        } finally {
            server.stop(0);
        }
        // With the server stopped the connection fails, and fetchValue returns its network-error
        // message instead of throwing.
        assertEquals("网络异常", LicenseChecker.fetchValue("KAMI-0001", "MARK-123456", MainActivity.DOWNLOAD_VALUE).msg);
    }

    @Test
    public void getValueResponseRules() {
        // Seconds, matching the time field of the server's replies.
        long now = System.currentTimeMillis() / 1000L;
        AuthResult refused = LicenseChecker.parseGetValueResponse(json("{\"code\":201,\"msg\":\"签名错误\"}"));
        assertEquals(201, refused.code);
        assertEquals("签名错误", refused.msg);
        // A response 121 seconds old is refused as expired.
        assertEquals("响应已过期", LicenseChecker.parseGetValueResponse(json(
                "{\"code\":200,\"msg\":\"https://a/b.apk\",\"time\":" + (now - 121) + ",\"check\":\"0123456789abcdef\"}")).msg);
        // A 15-character check is refused, while the 16-character one in the good case passes.
        assertEquals("回包校验字段缺失", LicenseChecker.parseGetValueResponse(json(
                "{\"code\":200,\"msg\":\"https://a/b.apk\",\"time\":" + now + ",\"check\":\"0123456789abcde\"}")).msg);
        // An ftp address is rejected, whereas the https one below passes.
        assertEquals("变量不是有效下载地址", LicenseChecker.parseGetValueResponse(json(
                "{\"code\":200,\"msg\":\"ftp://a/b.apk\",\"time\":" + now + ",\"check\":\"0123456789abcdef\"}")).msg);
        AuthResult good = LicenseChecker.parseGetValueResponse(json(
                "{\"code\":200,\"msg\":\"https://a/b.apk\",\"time\":" + now + ",\"check\":\"0123456789abcdef\"}"));
        // On success msg holds the download URL itself.
        assertTrue(good.ok);
        assertEquals("https://a/b.apk", good.msg);
    }

    @Test
    public void verifyResponseWithoutCodeIsUnreadable() throws Exception {
        // A reply with no code field counts as unreadable even though it has a msg.
        AuthResult r = LicenseChecker.parseVerifyResponse(json("{\"msg\":\"ok\"}"), "KAMI-0001", "1", "u", "d");
        assertFalse(r.ok);
        assertEquals("响应无法解析", r.msg);
    }
}
