/*
 * Supports https servers with self-signed certificates. When the caller's switch is on, outgoing
 * HttpsURLConnections get a socket factory whose trust manager accepts any chain, plus a hostname
 * verifier that accepts any host. allowWebView makes the same decision for WebView requests by
 * comparing hosts, and describeHandshake turns handshake error messages into user hints. The
 * factory and verifier are built lazily and cached in static fields.
 */
package io.github.quavalio.strongholdprotocol;

import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * https 验证策略：开关打开时不校验证书与主机名（允许自签证书的服务器）。
 */
final class TlsPolicy {
    private TlsPolicy() {}

    private static SSLSocketFactory factory;   // 信任任意证书
    private static HostnameVerifier verifier;  // 接受任意主机名

    /**
     * Synchronized so that concurrent first calls share one SSLContext. A failed build leaves the
     * field null, so the next call tries again.
     */
    private static synchronized SSLSocketFactory factory() {
        if (factory == null) {
            try {
                TrustManager[] tm = new TrustManager[]{new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] c, String t) {}
                    public void checkServerTrusted(X509Certificate[] c, String t) {}
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                }};
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, tm, new SecureRandom());
                factory = ctx.getSocketFactory();
            } catch (Exception e) {
                factory = null;
            }
        }
        return factory;
    }

    /** 对一条发往 https 目标的出站连接关闭证书与主机名校验。开关 on 才生效；非 https 连接忽略。 */
    static void trust(URLConnection conn, boolean on) {
        // With the switch off, or for a plain http connection, the connection keeps its default
        // checks.
        if (!on || !(conn instanceof HttpsURLConnection)) return;
        HttpsURLConnection c = (HttpsURLConnection) conn;
        SSLSocketFactory f = factory();
        // If no SSLContext could be built, the hostname check is also left untouched.
        if (f == null) return;
        c.setSSLSocketFactory(f);
        // One accept-all verifier is created on first use and reused for every later connection.
        if (verifier == null) verifier = (h, s) -> true;
        c.setHostnameVerifier(verifier);
    }

    /**
     * 开关打开且两个主机相同（忽略大小写）时返回 true，其余情况一律 false。
     */
    static boolean allowWebView(String requestHost, String pageHost, boolean allowSelfSigned) {
        // For example, with the switch on, "A.local" and "a.local" give true, while "b.a.local"
        // against "a.local" gives false.
        if (!allowSelfSigned || requestHost == null || pageHost == null) return false;
        return requestHost.equalsIgnoreCase(pageHost);
    }

    /**
     * 把握手失败的异常信息归成提示：证书不受信 或 协议不对(明文当 TLS)。
     * 其它错误返回 null。
     */
    static String describeHandshake(String msg) {
        // Lower-casing with Locale.ROOT keeps matching independent of the device language. A null
        // message becomes "" and matches nothing, so the result is null.
        String m = msg == null ? "" : msg.toLowerCase(Locale.ROOT);
        if (m.contains("trust anchor") || m.contains("self signed") || m.contains("self-signed")
                || m.contains("pkix") || m.contains("unable to find valid certification path")
                || m.contains("certpathvalidator")) {
            return "https 证书不受信（多半是自签证书）：勾选下面的「允许自签名证书」再连，或改用 http://地址:端口（TCP 隧道通常不需要 TLS）";
        }
        // Checked only after the certificate keywords, so a message containing both "pkix" and
        // "protocol" gets the certificate hint.
        if (m.contains("protocol") || m.contains("wrong version number")) {
            return "这一头不是 https 服务（TLS 握手被当成普通数据）：去掉 https:// 试试 http://地址:端口";
        }
        return null;
    }
}
