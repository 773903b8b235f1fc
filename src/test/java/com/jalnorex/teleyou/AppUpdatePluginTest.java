/*
 * Tests the AppUpdate plugin against a local HTTPS server that serves 700 000 seeded random bytes
 * as /App.apk. A PKCS12 key from the test resources is both the server's key and the trusted
 * certificate, and it is installed as the JVM's default HTTPS socket factory so the app's
 * connections accept it. The tests cover the install permission and its settings screen, a checked
 * download with progress events, and the install intent, along with the refusal of a wrong hash,
 * plain http and a missing hash.
 */
package com.jalnorex.teleyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AppUpdatePluginTest extends AppTest {
    /**
     * Password for the test keystore resource.
     */
    private static final char[] PASSWORD = "testpass".toCharArray();
    private final byte[] apk = new byte[700_000];
    private HttpsServer server;
    private String url;
    private String sha256;

    /** An https server on this machine, with a self-signed certificate that the test trusts. */
    @Before
    public void serve() throws Exception {
        // The setting is the device's, and Robolectric keeps it from one test to the next.
        device.act(new JSONObject().put("allowInstalls", false));
        // device already exists here, because JUnit runs the superclass's @Before first. The fixed
        // seed makes the bytes, and so the hash, the same on every run.
        new Random(7).nextBytes(apk);
        // Signum 1 keeps the number positive, and %064x pads the hex to 64 lowercase digits even
        // when the digest starts with zero bytes.
        sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk)));
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The same store is used below for both the key managers and the trust managers, which is
        // how the self-signed certificate comes to be trusted.
        try (InputStream in = getClass().getResourceAsStream("/localhost.p12")) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // This is JVM-wide, so it also covers the app's connections made inside the test.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 lets the system pick a free port, which is read back when url is built.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/App.apk", exchange -> {
            // Always sends the whole file with 200, whatever Range is asked for.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        url = "https://127.0.0.1:" + server.getAddress().getPort() + "/App.apk";
    }

    @After
    public void stop() {
        // JUnit runs this before AppTest's finish.
        server.stop(0);
    }

    private JSONObject answer(String method, JSONObject options) throws Exception {
        return device.answer(device.call("AppUpdate", method, options));
    }

    private File downloaded() {
        // The location the plugin is expected to download to.
        return new File(device.application.getCacheDir(), "updates/App.apk");
    }

    @Test
    public void canInstallFollowsTheSettingWhoseScreenOpens() throws Exception {
        // Starts out false because of the reset in @Before.
        assertFalse(answer("canInstall", null).getJSONObject("data").getBoolean("allowed"));
        device.act(new JSONObject().put("allowInstalls", true));
        assertTrue(answer("canInstall", null).getJSONObject("data").getBoolean("allowed"));

        assertTrue(answer("openInstallSettings", null).getBoolean("success"));
        // The settings intent names this app's package as data and has no type.
        assertTrue(device.shown.contains("started: android.settings.MANAGE_UNKNOWN_APP_SOURCES package:com.jalnorex.teleyou null"));

        // With no matching activity, the plugin reports failure.
        shadowOf(device.application.getPackageManager()).removeActivity(device.installSettings);
        assertFalse(answer("openInstallSettings", null).getBoolean("success"));
    }

    @Test
    public void downloadsTheCheckedApkAndHandsItToTheInstaller() throws Exception {
        // Registered before the download, so that every progress event is recorded under this
        // callbackId.
        String progress = device.call("AppUpdate", "addListener", new JSONObject().put("eventName", "progress"));
        // The hash is sent in uppercase, so a pass means case is ignored when hashes are compared.
        JSONObject done = answer("download", new JSONObject().put("url", url).put("sha256", sha256.toUpperCase()));
        String path = done.getJSONObject("data").getString("path");
        assertEquals(downloaded().getCanonicalPath(), new File(path).getCanonicalPath());
        assertEquals(apk.length, new File(path).length());
        List<JSONObject> events = device.answers(progress);
        JSONObject last = events.get(events.size() - 1).getJSONObject("data");
        assertEquals(apk.length, last.getLong("received"));
        assertEquals(apk.length, last.getLong("total"));

        JSONObject options = new JSONObject().put("path", path);
        assertFalse("installs not allowed yet", answer("install", options).getBoolean("success"));
        device.act(new JSONObject().put("allowInstalls", true));
        // Refused even though installs are allowed now, because this path is not the finished
        // download.
        assertFalse(answer("install", new JSONObject().put("path", path + ".part")).getBoolean("success"));
        assertTrue(answer("install", options).getBoolean("success"));
        // Gives the loop one more step to record the installer's activity start.
        device.run(20);
        assertTrue(device.shown.contains("started: android.intent.action.VIEW "
                + "content://com.jalnorex.teleyou.fileprovider/updates/App.apk application/vnd.android.package-archive"));
    }

    @Test
    public void refusesBadDownloads() throws Exception {
        // Every occurrence of the first hex digit is swapped for another digit, which always
        // yields a different hash.
        String wrong = sha256.replace(sha256.charAt(0), sha256.charAt(0) == '0' ? '1' : '0');
        JSONObject corrupt = answer("download", new JSONObject().put("url", url).put("sha256", wrong));
        assertFalse(corrupt.getBoolean("success"));
        assertFalse(downloaded().exists());

        // The same server over plain http.
        String plain = url.replace("https:", "http:");
        assertFalse(answer("download", new JSONObject().put("url", plain).put("sha256", sha256)).getBoolean("success"));
        // A download without sha256 is refused.
        assertFalse(answer("download", new JSONObject().put("url", url)).getBoolean("success"));
        assertFalse(downloaded().exists());
    }
}
