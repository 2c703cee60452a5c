/*
 * 替身授权服务器（stand-in）：真正的授权服务器在这里拿不到，这只是本地回环上的一个小 HTTP 服务，
 * 供 LicenseChecker.fetchValue 联调与测试。它只认 api=getvalue，并且总是拒绝：
 * 签名不对回 201，签名对但卡密未知回 202（它不知道任何卡密）。
 * 启动：java -Dshelllauncher.appKey=... -Dshelllauncher.rc4Key=... stubs/server/LicenseServer.java PORT
 * 解密、加密与 MD5 用 JDK 自带的 ARCFOUR / MD5，不用项目代码，客户端的错误因此会暴露出来。
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LicenseServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]),
                System.getProperty("shelllauncher.appKey"), System.getProperty("shelllauncher.rc4Key"));
        System.out.println("stand-in licence server on http://127.0.0.1:" + server.getAddress().getPort() + "/api.php");
    }

    public static HttpServer start(int port, String appKey, String rc4Key) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, appKey, rc4Key));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, String appKey, String rc4Key) throws IOException {
        byte[] out;
        try {
            out = HexFormat.of().formatHex(rc4(reply(exchange.getRequestURI().getRawQuery(), appKey, rc4Key)
                    .getBytes(StandardCharsets.UTF_8), rc4Key)).getBytes(StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** 读出 getvalue 请求并拒绝它：签名错误，或卡密未知 */
    private static String reply(String rawQuery, String appKey, String rc4Key) {
        Map<String, String> query = parse(rawQuery);
        if (!"getvalue".equals(query.get("api"))) return answer(404, "未知接口");
        try {
            Map<String, String> req = parse(new String(rc4(HexFormat.of().parseHex(query.get("data")), rc4Key),
                    StandardCharsets.UTF_8));
            String base = "kami=" + req.get("kami") + "&markcode=" + req.get("markcode") + "&t=" + req.get("t") + "&";
            String sign = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                    .digest((base + appKey).getBytes(StandardCharsets.UTF_8)));
            return sign.equals(req.get("sign")) ? answer(202, "卡密不存在：" + req.get("kami")) : answer(201, "签名错误");
        } catch (Exception e) {
            return answer(400, "数据无法解析");
        }
    }

    private static String answer(int code, String msg) {
        return "{\"code\":" + code + ",\"msg\":\"" + msg + "\",\"time\":" + System.currentTimeMillis() / 1000L + "}";
    }

    private static byte[] rc4(byte[] data, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("ARCFOUR");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "ARCFOUR"));
        return cipher.doFinal(data);
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return map;
    }
}
