/*
 * Base for the Robolectric tests: it launches MainActivity through the package's launcher intent
 * and takes its WebView as the first child of the content view. It calls the page's PMAndroid
 * interface by reflection. A WebView shadow appends every evaluateJavascript script to a static
 * list that is cleared before each test. awaitJs polls that list while draining the main looper,
 * so work posted from background threads becomes visible. Loopback HTTP and HTTPS servers answer
 * fixed routes, count hits per path and are stopped after each test.
 */
package com.tallavia.music;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Test helpers: the activity as the launcher starts it, its WebView, the page's calls into PMAndroid, and a loopback server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.JsLog.class)
public abstract class AppTest {
    /** The WebView's JavaScript, recorded in order: the page's side of evaluateJavascript. */
    @Implements(WebView.class)
    public static class JsLog extends ShadowWebView {
        /**
         * Static, so every WebView shadow appends to one list; it must be cleared between tests.
         */
        static final List<String> scripts = new ArrayList<>();
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> cb) {
            scripts.add(script);
            // Hands the script on to the standard shadow after recording it.
            super.evaluateJavascript(script, cb);
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    /**
     * Every server started by serve, stopped in stopServers.
     */
    final List<HttpServer> servers = new ArrayList<>();

    @Before public void clearJs() { JsLog.scripts.clear(); }
    @After public void stopServers() { for (HttpServer s : servers) s.stop(0); }

    MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.tallavia.music");
        // setup() drives the activity through create, start and resume; the looper is then drained
        // so posted work finishes.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        // Depends on the WebView being the first child of the content view.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        idle();
        return activity;
    }

    /** The first activity started with this action (null: none), taking the started ones off the list. */
    Intent started(String action) {
        // Drains the whole started-activity queue, so a later call sees only activities started
        // after this one.
        Intent found = null;
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
            if (found == null && java.util.Objects.equals(action, i.getAction())) found = i;
        return found;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until some evaluated JavaScript contains the text, for work done on other threads. */
    static boolean awaitJs(String text) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds, before returning false.
        for (int i = 0; i < 500; i++) {
            idle();
            if (js().contains(text)) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Joins all recorded scripts with newlines, so contains checks match text from any of them.
     */
    static String js() { synchronized (JsLog.scripts) { return String.join("\n", JsLog.scripts); } }

    /** Calls PMAndroid the way the page does, by reflection through the WebView's interface. */
    Object bridge(String name, Object... args) throws Exception {
        // Takes the first public method with this name and argument count; overloads with the same
        // count are not told apart by type.
        Object b = shadowOf(web).getJavascriptInterface("PMAndroid");
        for (Method m : b.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(b, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * A main-frame GET with a gesture for feeding the WebView client's request hooks; null headers
     * become an empty map.
     */
    static WebResourceRequest request(final String url, final Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers == null ? new HashMap<String, String>() : headers; }
        };
    }

    /** A loopback server answering each path with the status and body given; hits counts its requests. */
    final Map<String, Integer> hits = new HashMap<>();
    String serve(final Map<String, Object[]> routes) throws Exception {
        // Port 0 lets the system pick a free port; the returned origin includes it.
        return serve(routes, HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http://127.0.0.1:");
    }

    /** The same over TLS as https://cloud-host.example:port (the test hosts file maps it to loopback; its certificate is trusted). */
    String serveCloud(final Map<String, Object[]> routes) throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // The same PKCS12 store serves as both the server's key and the client's trust store.
        try (InputStream in = AppTest.class.getResourceAsStream("/cloud.p12")) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Replaces the process-wide default HTTPS socket factory, so later HttpsURLConnection
        // calls in this JVM trust the test certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server uses the same TLS context as the clients.
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        return serve(routes, s, "https://cloud-host.example:");
    }

    private String serve(final Map<String, Object[]> routes, HttpServer server, String origin) {
        servers.add(server);
        // Each request counts its path, then answers with the route's status and body, or 404 with
        // no body for an unknown path.
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            // Handler threads update hits under its lock.
            synchronized (hits) { hits.merge(p, 1, Integer::sum); }
            Object[] r = routes.get(p);
            byte[] body = r == null ? new byte[0] : (byte[]) r[1];
            // Length -1 sends no body, which an empty body needs; any other length is sent as
            // fixed.
            ex.sendResponseHeaders(r == null ? 404 : (Integer) r[0], body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return origin + server.getAddress().getPort();
    }
}
