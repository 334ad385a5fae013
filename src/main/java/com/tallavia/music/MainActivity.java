/*
 * Hosts a full-screen WebView that loads the remote music page and answers that page's requests
 * and calls from native code. Requests to the local pseudo-host are served from device files, with
 * byte-range support. Static files under the cloud host's /music/ path are fetched from the
 * network and copied to a private cache; when the fetch fails, the cache and then the bundled
 * assets/web files are used. The page calls the PMAndroid bridge to scan audio, download,
 * self-update, push now-playing data to MusicService and drive HiResEngine. Native code calls back
 * by evaluating small scripts that first check whether the window function exists. State shared
 * across callbacks includes the measured system-bar insets, the last cover URL and its bitmap, and
 * the static inst handle, which is valid from onCreate until onDestroy.
 */
package com.tallavia.music;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no live activity exists;
     * volatile so other threads see the current value without locking.
     */
    public static volatile MainActivity inst;

    /**
     * Request code matched in onRequestPermissionsResult; only the single audio permission is
     * requested with it.
     */
    private static final int    PERM_REQ   = 1001;
    /**
     * Request code matched in onActivityResult to route the picker result back to
     * filePathCallback.
     */
    private static final int    FILE_CHOOSER_REQ = 2001;
    private static final String CLOUD_ORIGIN = "https://cloud-host.example/music/";
    /**
     * Host name parsed once from the origin; shouldOverrideUrlLoading uses it to keep navigation
     * in the WebView, and updateApp uses it to accept or reject an update URL.
     */
    private static final String CLOUD_HOST   = Uri.parse(CLOUD_ORIGIN).getHost();
    /**
     * Pseudo-host whose URL path is an absolute device file path; interceptLocal answers it
     * whenever that path names a readable, non-private file.
     */
    private static final String LOCAL_HOST   = "local.music";

    private WebView web;
    private BroadcastReceiver updateReceiver;
    private Bitmap coverBmp;
    private HiResEngine hiresEngine;
    private long updateDownloadId = -1;
    /**
     * Starts empty, so a first update with no cover matches it and no fetch is attempted, leaving
     * coverBmp null.
     */
    private String lastCover = "";
    private File webCacheDir;
    /**
     * Written by the update download thread before the download starts, and read on the UI thread
     * by installApk once the download has been checked.
     */
    private File pendingUpdateApk;
    /**
     * Holds at most one pending picker callback; it is cleared before a value is delivered so that
     * each callback receives exactly one result.
     */
    private ValueCallback<Uri[]> filePathCallback;

    // 系统栏实测高度，通过 __pmApplySafe 推给页面。
    private int safeTop = 0, safeBottom = 0;
    // 页面是否已首次加载完成。
    private boolean pageReady = false;
    /**
     * True only after onPageFinished has run at least once, so other code can skip JS calls until
     * the page exists.
     */
    public boolean ready() { return pageReady && web != null; }
    // 供外部调用的薄封装
    public void runJs(String s) { js(s); }



    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        inst = this;
        // 首次启动时请求忽略电池优化；已在白名单里则不打扰。
        try {
            SharedPreferences prefs = getSharedPreferences("pm_prefs", MODE_PRIVATE);
            // The flag is stored before the settings screen is opened, so the system prompt is
            // shown at most once per install even if the user backs out.
            if (!prefs.getBoolean("battery_asked", false)) {
                prefs.edit().putBoolean("battery_asked", true).apply();
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                    Intent it = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    it.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(it);
                }
            }
        } catch (Throwable ignore) {}
        // 按机型弹一次后台播放设置引导。
        try { showBatteryGuideOnce(); } catch (Throwable ignore) {}

        Window w = getWindow();
        // From R onward the window draws behind the system bars; older releases get the same
        // effect from the legacy layout flags. In both cases the page pads itself from the values
        // that pushSafeInsets sends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            w.setDecorFitsSystemWindows(false);
        } else {
            w.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        w.setStatusBarColor(Color.TRANSPARENT);
        w.setNavigationBarColor(Color.TRANSPARENT);

        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Lets the page start audio from script without a tap, for example when playback resumes
        // after returning to the foreground.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Android 13+ 关闭算法深色，只渲染页面自己的样式。
        try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) s.setAlgorithmicDarkeningAllowed(false); } catch (Throwable ignore) {}
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Appends an app marker to the default user agent, so requests made by the page can be
        // told apart from a plain browser.
        s.setUserAgentString(s.getUserAgentString() + " PeaceMusic/1.4");
        // 启动时清掉 WebView 自带缓存，静态资源由 interceptStatic 负责。
        try { web.clearCache(true); } catch (Exception ignore) {}
        // 不挂 Service Worker 客户端。
        try {
            ServiceWorkerController.getInstance()
                    .setServiceWorkerClient(null);
        } catch (Throwable ignore) {}
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                String url = req.getUrl().toString(), host = String.valueOf(req.getUrl().getHost());
                // In-app URLs are: any URL on the cloud host, https URLs on the local host, file:
                // and about:. For example, https on the local host stays in the WebView, while
                // http on the local host is not in-app.
                boolean inApp = host.equals(CLOUD_HOST)
                    || (url.startsWith("https://") && host.equals(LOCAL_HOST)) || url.startsWith("file://") || url.startsWith("about:");
                // External web links go to the system browser, and true stops the WebView from
                // loading them itself.
                if (!inApp && (url.startsWith("http://") || url.startsWith("https://"))) {
                    try { Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                          it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(it); }
                    catch (Exception ignore) {}
                    return true;
                }
                // Any other non-app scheme, such as intent: or tel:, is blocked by returning true;
                // in-app URLs return false so the WebView loads them normally.
                return !inApp;
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                // Each interceptor returns null for hosts it does not own, so anything matched by
                // neither goes to the network as usual. This callback runs off the UI thread,
                // which is why interceptStatic can do blocking network I/O here.
                WebResourceResponse r = interceptLocal(req);
                if (r != null) return r;
                return interceptStatic(req);
            }
            // 首页加载完成：记下就绪态，补推一次 safe 边距，并通知页面（页面未实现该函数时静默跳过）。
            @Override public void onPageFinished(WebView v, String u) {
                // Insets may already have been measured before the page defined __pmApplySafe, so
                // they are pushed again once loading has finished.
                pageReady = true;
                pushSafeInsets();
                try {
                    v.evaluateJavascript(
                        "(function(){try{if(window._pmSilenceEngineOnBoot)window._pmSilenceEngineOnBoot();}catch(e){}})();",
                        null);
                } catch (Throwable ignore) {}
            }
        });
        // 支持 <input type=file>：WebView 默认无文件选择器，
        // 拦截 onShowFileChooser → 发选择 Intent → onActivityResult 把 URI 回传给网页。
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb, FileChooserParams fp) {
                // Completes any earlier callback with null first, because the WebView waits for
                // each callback to receive a value before it will open another chooser.
                if (filePathCallback != null) { try { filePathCallback.onReceiveValue(null); } catch (Exception ignore) {} }
                filePathCallback = cb;
                try {
                    startActivityForResult(fp.createIntent(), FILE_CHOOSER_REQ);
                    return true;
                } catch (Exception e) {
                    // When no activity can handle the picker intent, the callback is completed
                    // with null and cleared, and false tells the WebView that no chooser was
                    // shown.
                    if (filePathCallback != null) { try { filePathCallback.onReceiveValue(null); } catch (Exception ignore) {} filePathCallback = null; }
                    return false;
                }
            }
        });
        // Bridge methods are called on a WebView binder thread, not the UI thread. That is why
        // bridge methods that touch views or dialogs go through runOnUiThread, and why scripts are
        // sent back through js.
        web.addJavascriptInterface(new Bridge(), "PMAndroid");

        setContentView(web);

        // 系统栏区：记录实测高度推给页面；软键盘弹出时给 WebView 加底内边距。
        ViewGroup content = findViewById(android.R.id.content);
        content.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Example: a keyboard bottom inset of 900 px with a 120 px navigation bar
                    // gives a bottom padding of 780 px. With the keyboard hidden, ime.bottom is 0
                    // and the padding returns to 0.
                    Insets sysBars = insets.getInsets(WindowInsets.Type.systemBars());
                    Insets ime     = insets.getInsets(WindowInsets.Type.ime());
                    safeTop    = sysBars.top;
                    safeBottom = sysBars.bottom;
                    // 键盘可见时底内边距为键盘高度减去导航栏高度；键盘收起恢复 0。
                    web.setPadding(0, 0, 0, ime.bottom > 0 ? Math.max(0, ime.bottom - sysBars.bottom) : 0);
                } else if (insets != null) {
                    // Before R, only the legacy system-window insets are recorded and no keyboard
                    // padding is applied.
                    safeTop    = insets.getSystemWindowInsetTop();
                    safeBottom = insets.getSystemWindowInsetBottom();
                }
                // The listener runs on the UI thread, so pushSafeInsets may call
                // evaluateJavascript directly here.
                pushSafeInsets(); return insets;
            }
        });

        // The cache directory is created before the first load, because interceptStatic writes
        // fetched files under it.
        webCacheDir = new File(getFilesDir(), "webcache");
        if (!webCacheDir.exists()) webCacheDir.mkdirs();
        web.loadUrl(CLOUD_ORIGIN);
        // The result arrives in onRequestPermissionsResult, which triggers a page rescan only when
        // the permission is granted.
        requestAudioPermission();   // 本地音乐需音频运行时权限，首启即申请。
    }

    /** 后台播放设置引导：所有机型统一 key，每台设备只弹一次。 */
    private void showBatteryGuideOnce() {
        // Manufacturer detection runs before the flag check, but the dialog itself is shown only
        // on the first run.
        final String[] brand = detectBrand();
        SharedPreferences prefs = getSharedPreferences("pm_prefs", MODE_PRIVATE);
        // The flag is stored before the dialog is shown, so the guide appears once per install
        // whether or not the user follows it; openBatteryGuide can show it again later.
        if (prefs.getBoolean("battery_guide_v2_done", false)) return;
        prefs.edit().putBoolean("battery_guide_v2_done", true).apply();
        showBatteryGuide(brand);
    }

    /** 按品牌给出说明：{品牌名, 说明文字, 设置页组件（包名/类名，可为空）}。 */
    private String[] detectBrand() {
        // Guards against a null manufacturer string, so the lowercase substring checks below
        // always have a value to work on.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String maker = manufacturer.toLowerCase();
        // Manufacturer groups are tested in order and the first substring match wins. Each entry
        // holds a dialog title part, the message text, and a "package/class" settings component,
        // where a class starting with "." is relative to the package.
        if (maker.contains("xiaomi") || maker.contains("redmi") || maker.contains("poco"))
            return new String[]{
                "小米 / 红米",
                "检测到小米机型（MIUI / HyperOS）。为保证息屏、切后台后音乐继续播放，请在设置中开启本应用的：\n"
                + "1. 自启动 / 允许后台启动\n"
                + "2. 后台运行权限\n"
                + "3. 省电策略设为「无限制 / 不优化」\n\n"
                + "不同机型入口略有差异，若跳转页找不到，请在「设置-应用管理」中搜索本应用手动开启。",
                "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity" };
        if (maker.contains("huawei") || maker.contains("honor"))
            return new String[]{
                "华为 / 荣耀",
                "检测到华为 / 荣耀机型。为保证息屏、切后台后音乐继续播放，请在设置中开启本应用的：\n"
                + "1. 自启动 / 允许后台启动\n"
                + "2. 后台运行权限\n"
                + "3. 省电策略设为「无限制 / 不优化」\n\n"
                + "不同机型入口略有差异，若跳转页找不到，请在「设置-应用管理」中搜索本应用手动开启。\n\n"
                + "纯血鸿蒙 NEXT 请在「设置-应用和服务-应用启动管理」中关闭本应用的自动管理并手动允许后台活动。",
                "com.huawei.systemmanager/com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity" };
        if (maker.contains("oppo") || maker.contains("oneplus") || maker.contains("realme"))
            return new String[]{
                "OPPO / 一加 / realme",
                "检测到 OPPO 系机型。为保证息屏、切后台后音乐继续播放，请在设置中开启本应用的：\n"
                + "1. 自启动 / 允许后台启动\n"
                + "2. 后台运行权限\n"
                + "3. 省电策略设为「无限制 / 不优化」\n\n"
                + "不同机型入口略有差异，若跳转页找不到，请在「设置-应用管理」中搜索本应用手动开启。",
                "com.coloros.safecenter/.startupapp.StartupAppListActivity" };
        if (maker.contains("vivo") || maker.contains("iqoo"))
            return new String[]{
                "vivo / iQOO",
                "检测到 vivo 机型。为保证息屏、切后台后音乐继续播放，请在设置中开启本应用的：\n"
                + "1. 自启动 / 允许后台启动\n"
                + "2. 后台运行权限\n"
                + "3. 省电策略设为「无限制 / 不优化」\n\n"
                + "不同机型入口略有差异，若跳转页找不到，请在「设置-应用管理」中搜索本应用手动开启。",
                "com.vivo.permissionmanager/.activity.BackgroundPermissionActivity" };
        if (maker.contains("meizu"))
            return new String[]{
                "魅族",
                "检测到魅族机型（Flyme）。为保证息屏、切后台后音乐继续播放，请在设置中开启本应用的：\n"
                + "1. 自启动 / 允许后台启动\n"
                + "2. 后台运行权限\n"
                + "3. 省电策略设为「无限制 / 不优化」\n\n"
                + "不同机型入口略有差异，若跳转页找不到，请在「设置-应用管理」中搜索本应用手动开启。",
                "com.meizu.safe/.permission.SmartBackgroundActivity" };
        // An empty component means no vendor screen is tried, so the button goes straight to the
        // app-details fallback.
        if (maker.contains("nubia") || maker.contains("zte"))
            return new String[]{
                "努比亚 / 中兴",
                "检测到努比亚 / 中兴机型。为保证息屏、切后台后音乐继续播放，请在设置中开启本应用的：\n"
                + "1. 自启动 / 允许后台启动\n"
                + "2. 后台运行权限\n"
                + "3. 省电策略设为「无限制 / 不优化」\n\n"
                + "不同机型入口略有差异，若跳转页找不到，请在「设置-应用管理」中搜索本应用手动开启。",
                "" };
        if (maker.contains("samsung"))
            return new String[]{
                "三星",
                "检测到三星机型。为保证息屏、切后台后音乐继续播放，请在设置中开启本应用的：\n"
                + "1. 自启动 / 允许后台启动\n"
                + "2. 后台运行权限\n"
                + "3. 省电策略设为「无限制 / 不优化」\n\n"
                + "不同机型入口略有差异，若跳转页找不到，请在「设置-应用管理」中搜索本应用手动开启。\n\n"
                + "请在「设置-应用程序-本应用-电池」中设为「不受限制的后台使用」。",
                "" };
        // Used for any manufacturer matched by none of the checks above, with no vendor screen.
        return new String[]{
            "当前设备",
            "为保证息屏、切后台后音乐继续播放，请在设置中开启本应用的：\n"
            + "1. 自启动 / 允许后台启动\n"
            + "2. 后台运行权限\n"
            + "3. 省电策略设为「无限制 / 不优化」\n\n"
            + "不同机型入口略有差异，若跳转页找不到，请在「设置-应用管理」中搜索本应用手动开启。",
            "" };
    }

    /**
     * The positive button tries the vendor settings screen named in info[2] and falls back to the
     * system app-details page; "稍后" just dismisses the dialog.
     */
    private void showBatteryGuide(final String[] info) {
        new AlertDialog.Builder(this)
            .setTitle("后台播放设置（" + info[0] + "）")
            .setMessage(info[1])
            .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dlg, int w) {
                    boolean done = false;
                    if (info[2] != null && info[2].length() > 0) {
                        try {
                            // Example: "pkg/.ui.Act" splits into "pkg" and ".ui.Act", and the
                            // class becomes "pkg.ui.Act"; a class without the leading dot is used
                            // unchanged.
                            String[] parts = info[2].split("/");
                            ComponentName cn = new ComponentName(parts[0],
                                parts[1].startsWith(".") ? (parts[0] + parts[1]) : parts[1]);
                            Intent it = new Intent();
                            it.setComponent(cn);
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // A missing or non-exported component throws here; the exception is
                            // caught and done stays false, so the fallback runs.
                            startActivity(it);
                            done = true;
                        } catch (Throwable e) { done = false; }
                    }
                    // 专属设置页打不开时退到系统应用详情页
                    if (!done) {
                        try {
                            Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            it.setData(Uri.parse("package:" + getPackageName()));
                            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(it);
                        } catch (Throwable ignore) {}
                    }
                }
            })
            .setNegativeButton("稍后", null)
            .setCancelable(true)
            .show();
    }

    /** 从 assets 读取一个文本文件 */
    private String readAsset(String name) {
        // Collects every byte first and decodes as UTF-8 only at the end, so multi-byte characters
        // split across 4096-byte reads stay intact; any failure returns null.
        try {
            InputStream is = getAssets().open(name);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int len;
            while ((len = is.read(buf)) != -1) bos.write(buf, 0, len);
            is.close();
            return bos.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** 向 WebView 执行一段 JS */
    private void js(final String code) {
        // evaluateJavascript must run on the WebView's thread, so the code is posted rather than
        // run directly. Before onCreate creates the WebView, calls are dropped silently.
        if (web == null) return;
        web.post(new Runnable() { @Override public void run() {
            web.evaluateJavascript(code, null);
        }});
    }

    private void requestAudioPermission() {
        // TIRAMISU and later use the media-specific audio permission; earlier releases need
        // external storage read access to query audio files.
        String perm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.READ_MEDIA_AUDIO
            : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{perm}, PERM_REQ);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] res) {
        // Only the first result is checked because exactly one permission is requested. A denial
        // does nothing, and a grant asks the page to rescan.
        if (code == PERM_REQ && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED)
            js("if(window._onNativeScan)window._onNativeScan()");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results arriving after the callback was already cleared or replaced are ignored.
        if (requestCode == FILE_CHOOSER_REQ && filePathCallback != null) {
            ValueCallback<Uri[]> cb = filePathCallback;
            filePathCallback = null;
            Uri[] uris = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    // A single pick arrives as the intent data; multiple picks arrive only in
                    // ClipData, which is read when no data string is present.
                    String one = data.getDataString();
                    if (one != null) uris = new Uri[]{ Uri.parse(one) };
                    else if (data.getClipData() != null) {
                        ClipData cd = data.getClipData();
                        uris = new Uri[cd.getItemCount()];
                        for (int i = 0; i < uris.length; i++) uris[i] = cd.getItemAt(i).getUri();
                    }
                } catch (Exception ignore) {}
            }
            // Delivers null on cancel or on any read error, which the WebView treats as an empty
            // selection.
            cb.onReceiveValue(uris);
        }
    }

    /**
     * Runs on the calling thread, with connect and read timeouts of 8 s each. Returns null when
     * the request fails or the body cannot be decoded as an image.
     */
    private Bitmap fetchBitmap(String url) {
        HttpURLConnection c = null; InputStream is = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestProperty("User-Agent", "PeaceMusic/1.1");
            is = c.getInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(is);
            // Wide images are scaled to 1024 px, keeping the aspect ratio. Example: 3000x2000
            // gives r = 0.3413 and a height of round(682.67) = 683, so 1024x683; images 1024 px
            // wide or less are returned as decoded.
            if (bmp != null && bmp.getWidth() > 1024) {
                float r = 1024f / bmp.getWidth();
                bmp = Bitmap.createScaledBitmap(bmp, 1024, Math.round(bmp.getHeight() * r), true);
            }
            return bmp;
        } catch (Exception e) { return null; }
        finally {
            try { if (is != null) is.close(); } catch (IOException ignore) {}
            if (c != null) c.disconnect();
        }
    }

    /** 判断文件是否位于本应用的私有数据目录内（按规范路径比较）。 */
    private boolean isAppPrivate(File f) {
        try {
            // Canonical paths resolve ".." and symbolic links, so a path that reaches the data
            // directory indirectly is still compared by its real location.
            String p = f.getCanonicalPath();
            String[] roots = {
                getApplicationInfo().dataDir,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getApplicationInfo().deviceProtectedDataDir : null };
            for (String r : roots) {
                if (r == null) continue;
                String base = new File(r).getCanonicalPath();
                // Appending the separator stops a sibling directory whose name merely begins with
                // the base path from counting as inside it.
                if (p.equals(base) || p.startsWith(base + File.separator)) return true;
            }
            return false;
        } catch (IOException e) { return true; }
    }

    /** 拦截 local.music：路径即本机文件路径，按扩展名给出 mime 并返回文件内容。
     *  支持 Range 请求（206 Partial Content）以便寻道；Range 处理失败时退回整文件 200。 */
    private WebResourceResponse interceptLocal(WebResourceRequest req) {
        Uri uri = req.getUrl();
        if (!LOCAL_HOST.equals(uri.getHost())) return null;
        try {
            // The decoded URL path is used directly as the file path. For example, an encoded path
            // of /storage/emulated/0/Music/My%20Song.flac opens "/storage/emulated/0/Music/My
            // Song.flac".
            String raw = URLDecoder.decode(uri.getEncodedPath(), "UTF-8");
            File f = new File(raw);
            // Returning null hands the request back to the WebView's default handling.
            if (!f.exists() || !f.canRead() || isAppPrivate(f)) return null;
            // The type is chosen from the lowercased extension, and any extension not listed below
            // is served as audio/mpeg.
            String mime = "audio/mpeg";
            String low = f.getName().toLowerCase();
            if (low.endsWith(".flac")) mime = "audio/flac";
            else if (low.endsWith(".m4a") || low.endsWith(".mp4")) mime = "audio/mp4";
            else if (low.endsWith(".ogg")) mime = "audio/ogg";
            else if (low.endsWith(".wav")) mime = "audio/wav";
            else if (low.endsWith(".aac")) mime = "audio/aac";

            final long total = f.length();
            Map<String, String> rh = req.getRequestHeaders();
            String range = null;
            if (rh != null) {
                // Both spellings are tried because the key's case in the header map follows
                // whatever the page sent.
                range = rh.get("Range");
                if (range == null) range = rh.get("range");
            }
            String reason = "OK"; int code = HttpURLConnection.HTTP_OK;
            Map<String, String> hdr = new HashMap<>();
            hdr.put("Access-Control-Allow-Origin", "*");
            hdr.put("Accept-Ranges", "bytes");
            InputStream is = null;
            // Range example with total 1000: "bytes=100-" gives 100..999 (900 bytes);
            // "bytes=100-199" gives 100 bytes; "bytes=-200" gives the last 200 bytes, 800..999;
            // "bytes=900-5000" clamps the end to 999.
            if (range != null && range.startsWith("bytes=")) {
                try {
                    String rng = range.substring("bytes=".length()).trim();
                    long start = 0, end = total - 1;
                    int dash = rng.indexOf('-');
                    if (dash >= 0) {
                        String ps = rng.substring(0, dash).trim(), pe = rng.substring(dash + 1).trim();
                        if (!ps.isEmpty()) start = Long.parseLong(ps);
                        if (ps.isEmpty() && !pe.isEmpty()) start = Math.max(0, total - Long.parseLong(pe));
                        else if (!pe.isEmpty()) end = Long.parseLong(pe);
                        // If start exceeds end after clamping, start is set equal to end, so a
                        // one-byte part is returned. For an empty file, end is -1, start becomes
                        // -1, seek throws, and the whole-file path runs.
                        if (start < 0) start = 0; if (end >= total) end = total - 1;
                        if (start > end) start = end;
                    }
                    long partLen = end - start + 1;
                    // The requested span is read fully into memory before the response is built.
                    byte[] all = new byte[(int) partLen];
                    RandomAccessFile raf = null;
                    try {
                        raf = new RandomAccessFile(f, "r");
                        raf.seek(start);
                        raf.readFully(all);
                    } finally { if (raf != null) try { raf.close(); } catch (Exception ignore) {} }
                    is = new ByteArrayInputStream(all);
                    reason = "PARTIAL CONTENT"; code = HttpURLConnection.HTTP_PARTIAL;
                    hdr.put("Content-Range", "bytes " + start + "-" + end + "/" + total);
                    hdr.put("Content-Length", String.valueOf(partLen));
                } catch (Exception e) {
                    is = null; code = HttpURLConnection.HTTP_OK;
                }
            }
            if (is == null) {
                is = new FileInputStream(f);
                hdr.put("Content-Length", String.valueOf(total));
            }
            // Audio is binary, so no text encoding is given; the status code, reason and headers
            // set above go with the stream.
            WebResourceResponse wrr = new WebResourceResponse(mime, null, code, reason, hdr, is);
            wrr.setResponseHeaders(hdr);
            return wrr;
        } catch (Exception e) { return null; }
    }

    /**
     * Runs on the UI thread after updateApp has checked the download. The page receives 'done'
     * once the installer has been launched, not once installation finishes.
     */
    private void installApk(File apk) {
        try {
            if (apk == null || !apk.exists() || apk.length() < 1024) {
                js("window._nativeUpdate && window._nativeUpdate('error')");
                return;
            }
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = Uri.parse("content://" + getPackageName() + ".fileprovider"
                        + "/update/" + apk.getName());
            } else {
                uri = Uri.fromFile(apk);
            }
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(uri, "application/vnd.android.package-archive");
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Read access is granted to every package that can handle the install intent, so
            // whichever installer the user picks can open the URI.
            for (ResolveInfo ri : getPackageManager().queryIntentActivities(it, 0)) {
                grantUriPermission(ri.activityInfo.packageName, uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivity(it);
            js("window._nativeUpdate && window._nativeUpdate('done')");
        } catch (Exception e) {
            js("window._nativeUpdate && window._nativeUpdate('error')");
        }
    }

    /**
     * Rebuilds the page's now-playing JSON as intent extras and restarts MusicService in the
     * foreground on every update. Missing strings become "", and parse or start failures are
     * ignored.
     */
    private void syncService(String json) {
        try {
            JSONObject o = new JSONObject(json);
            Intent it = new Intent(this, MusicService.class);
            it.putExtra("title", o.optString("title"));
            it.putExtra("artist", o.optString("artist"));
            it.putExtra("album", o.optString("album"));
            it.putExtra("playing", o.optBoolean("playing", false));
            it.putExtra("fav", o.optBoolean("fav", false));
            // The page sends seconds and the service receives milliseconds: a position of 12.5
            // becomes 12500.
            it.putExtra("pos", (long) (o.optDouble("position", 0) * 1000));
            it.putExtra("dur", (long) (o.optDouble("duration", 0) * 1000));
            it.putExtra("art", o.optString("coverPath", ""));
            startForegroundService(it);
        } catch (Throwable ignore) {}
    }

    private void stopService() {
        // MusicService.destroyedByUser is already true when the service receives the stop request.
        MusicService.destroyedByUser = true;
        try { stopService(new Intent(this, MusicService.class)); } catch (Throwable ignore) {}
    }

    /** JS 桥 */
    private class Bridge {

        /** openExternal：交给系统处理外链 */
        @JavascriptInterface
        public void openExternal(String url) {
            // Any URI the system can resolve is opened in a new task; failures, including having
            // no handler, are ignored.
            try {
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
            } catch (Exception ignore) {}
        }

        /** readLocalBase64：读取本机文件并返回 base64 字符串。
         *  仅允许可读文件，上限 60MB；失败返回空串。 */
        @JavascriptInterface
        public String readLocalBase64(String path) {
            InputStream is = null;
            try {
                File f = new File(path);
                // The size cap is 60 * 1024 * 1024 = 62,914,560 bytes; base64 output is about four
                // thirds of the input, so a file at the cap yields roughly 84 MB of text.
                if (!f.exists() || !f.canRead() || f.length() > 60 * 1024 * 1024) return "";
                if (isAppPrivate(f)) return "";
                byte[] buf = new byte[(int) f.length()];
                is = new FileInputStream(f);
                int off = 0, n;
                while (off < buf.length && (n = is.read(buf, off, buf.length - off)) > 0) off += n;
                return Base64.encodeToString(buf, Base64.NO_WRAP);
            } catch (Exception e) { return ""; }
            finally { try { if (is != null) is.close(); } catch (IOException ignore) {} }
        }

        /** scanLocal：经 MediaStore 查询时长不少于 30 秒的本地音频（按添加时间倒序，最多 2000 条），
         *  返回 JSON 数组，path 为文件的真实路径。 */
        @JavascriptInterface
        public String scanLocal() {
            JSONArray arr = new JSONArray();
            try {
                // Column positions follow this projection: 1 title, 2 artist, 3 album, 4 duration
                // in milliseconds, 5 file path. _ID at 0 is fetched but not returned.
                String[] proj = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA };
                Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    proj, MediaStore.Audio.Media.DURATION + ">=30000", null,
                    MediaStore.Audio.Media.DATE_ADDED + " DESC");
                if (c != null) {
                    int cap = 2000;
                    // The length check is made each time a row is read, so at most 2000 entries
                    // are collected even when the cursor holds more.
                    while (c.moveToNext() && arr.length() < cap) {
                        try {
                            JSONObject o = new JSONObject();
                            o.put("title", c.getString(1));
                            o.put("artist", c.getString(2));
                            o.put("album", c.getString(3));
                            o.put("duration", c.getLong(4));
                            // A row is added only after its path is stored, and a row that fails
                            // on any column is skipped without ending the scan.
                            try { o.put("path", c.getString(5)); arr.put(o); } catch (Exception ignore) {}
                        } catch (Exception ignore) {}
                    }
                    c.close();
                }
            } catch (Exception ignore) {}
            // Returns "[]" when the query fails or finds nothing, for example when the audio
            // permission has not been granted.
            return arr.toString();
        }

        /** downloadDirect：经系统 DownloadManager 下载，请求带 X-PM-Token 头，
         *  写入公共 Music/PEACE-Music；未给文件名时用 PEACE-时间戳.mp3。 */
        @JavascriptInterface
        public void downloadDirect(String url, String token, String fname) {
            // Success means the download was queued with the system download manager, not that it
            // finished; completion shows only as a system notification.
            try {
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
                req.addRequestHeader("X-PM-Token", token);
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                String f = (fname == null || fname.isEmpty()) ? ("PEACE-" + System.currentTimeMillis() + ".mp3") : fname;
                // Replaces backslash, slash, colon, *, ?, quote, <, > and | with "_", so
                // "a/b:c.mp3" is saved as "a_b_c.mp3" directly inside the PEACE-Music folder.
                f = f.replaceAll("[\\\\/:*?\"<>|]", "_");
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, "PEACE-Music/" + f);
                req.setTitle(f);
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
                js("window._nativeDownload && window._nativeDownload(true)");
            } catch (Exception e) {
                js("window._nativeDownload && window._nativeDownload(false)");
            }
        }



        /** updateApp：原生直接下载 APK 到私有目录，校验后拉起安装 */
        @JavascriptInterface
        public void updateApp(final String url, final String fname) {
            // 'start' is sent on the bridge thread before the worker begins. Later 'progress',
            // plus 'done' from installApk or 'error', follow from the worker thread or the UI
            // thread.
            js("window._nativeUpdate && window._nativeUpdate('start')");
            new Thread(new Runnable() { @Override public void run() {
                HttpURLConnection c = null;
                InputStream in = null; FileOutputStream out = null;
                try {
                    Uri src = Uri.parse(url);
                    // Only https URLs on the cloud host are downloaded; anything else throws into
                    // the single 'error' report below.
                    if (!"https".equals(src.getScheme()) || !CLOUD_HOST.equals(src.getHost()))
                        throw new IOException("更新地址不可信");
                    String name = (fname == null || fname.isEmpty()) ? "PEACE-MUSIC-update.apk" : fname;
                    // 文件名中的非法字符替换为下划线
                    name = name.replaceAll("[\\/:*?\"<>|]", "_");
                    File dir = new File(getFilesDir(), "update");
                    if (!dir.exists()) dir.mkdirs();
                    File apk = new File(dir, name);
                    if (apk.exists()) apk.delete();
                    // Assigned before the download starts so that the UI-thread runnable below
                    // installs exactly this file.
                    pendingUpdateApk = apk;

                    c = (HttpURLConnection) new URL(url).openConnection();
                    c.setConnectTimeout(20000);
                    c.setReadTimeout(30000);
                    c.setInstanceFollowRedirects(true);
                    c.setRequestProperty("User-Agent", "PM-Updater/1.0");
                    c.connect();

                    int code = c.getResponseCode();
                    // Any status outside 200..299 is treated as a failure, before any bytes are
                    // written.
                    if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
                    // The content length is -1 when the server sends none; progress reports and
                    // the length comparison are then skipped, and only the size floor and header
                    // checks apply.
                    long total = c.getContentLengthLong();
                    in = c.getInputStream();
                    out = new FileOutputStream(apk, false);
                    byte[] buf = new byte[16384];
                    int n; long read = 0;
                    int lastPct = -1;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        read += n;
                        if (total > 0) {
                            // Example: 5,000,000 of 20,000,000 bytes read gives 25. A report is
                            // sent only when the whole percentage changes, so at most about 101
                            // scripts are queued however small the reads are.
                            int pct = (int) (read * 100 / total);
                            if (pct != lastPct) {
                                lastPct = pct;
                                js("window._nativeUpdate && window._nativeUpdate('progress'," + pct + ")");
                            }
                        }
                    }
                    // The streams are closed before the checks below, so apk.length() counts every
                    // byte written.
                    out.flush(); out.close(); in.close();

                    // 完整性校验：不小于 1KB，且与 Content-Length 相差不超过 64 字节
                    long got = apk.length();
                    if (got < 1024) throw new IOException("文件过小");
                    // With a declared length of 20,000,000 bytes, 19,999,950 bytes passes and
                    // 19,999,900 bytes fails the 64-byte tolerance.
                    if (total > 0 && Math.abs(got - total) > 64) throw new IOException("文件不完整");
                    // 文件头须为 ZIP 魔数 "PK"
                    InputStream hin = new FileInputStream(apk);
                    int b0 = hin.read(), b1 = hin.read();
                    hin.close();
                    if (b0 != 0x50 || b1 != 0x4B) throw new IOException("安装包格式错误");

                    // 下载完成 → 原生拉起安装界面
                    runOnUiThread(new Runnable() { @Override public void run() {
                        installApk(pendingUpdateApk);
                    }});
                } catch (Exception e) {
                    // Every failure is reported as the same 'error', including a rejected URL, an
                    // HTTP error, a short file or a wrong header.
                    runOnUiThread(new Runnable() { @Override public void run() {
                        js("window._nativeUpdate && window._nativeUpdate('error')");
                    }});
                } finally {
                    try { if (out != null) out.close(); if (in != null) in.close(); } catch (IOException ignore) {}
                    if (c != null) c.disconnect();
                }
            }}).start();
        }

        /** mediaUpdate：网页推来播放信息，取封面后交给前台服务 */
        @JavascriptInterface
        public void mediaUpdate(String info) {
            // Runs on the bridge thread, so a cover fetch blocks this call for up to the fetch
            // timeouts before the service is updated.
            try {
                JSONObject o = new JSONObject(info);
                String cover = o.optString("cover");
                // 封面 URL 变了才重新下载
                if (!cover.equals(lastCover)) {
                    // lastCover is updated before the fetch, so a failed download is not retried
                    // until the page sends a different URL; until then the service gets no
                    // artwork.
                    lastCover = cover;
                    coverBmp = cover.isEmpty() ? null : fetchBitmap(cover);
                }
                // 把封面位图落到本地文件，路径交给服务使用
                String artPath = "";
                if (coverBmp != null) {
                    try {
                        // The same cache file is overwritten on every update with a JPEG at
                        // quality 85, whether or not the cover changed.
                        File f = new File(getCacheDir(), "cover.jpg");
                        OutputStream os = new FileOutputStream(f);
                        coverBmp.compress(Bitmap.CompressFormat.JPEG, 85, os);
                        os.close();
                        artPath = f.getAbsolutePath();
                    } catch (Throwable ignore) {}
                }
                // coverPath stays "" when there is no bitmap, and syncService passes it on to the
                // service as the "art" extra.
                o.put("coverPath", artPath);
                syncService(o.toString());
            } catch (Exception ignore) {}
        }

        /** setTheme：同步状态栏图标深浅 */
        @JavascriptInterface
        public void setTheme(final String mode) {
            // Only the exact value "light" turns on the light status-bar flag, which gives dark
            // icons; any other value clears it. The other decor flags, such as the layout flags
            // set in onCreate, are kept by reading them first.
            runOnUiThread(new Runnable() { @Override public void run() {
                try {
                    Window w = getWindow();
                    View dv = w.getDecorView();
                    int flags = dv.getSystemUiVisibility();
                    // 状态/导航栏保持透明
                    w.setStatusBarColor(Color.TRANSPARENT);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) w.setNavigationBarColor(Color.TRANSPARENT);
                    if ("light".equals(mode)) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    dv.setSystemUiVisibility(flags);
                } catch (Exception ignore) {}
            }});
        }

        // 返回系统当前外观：dark / light
        @JavascriptInterface
        public String getSystemTheme() {
            try {
                // Masks uiMode down to its night bits; any failure reports "dark".
                int nm = getResources().getConfiguration().uiMode
                        & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
                return (nm == android.content.res.Configuration.UI_MODE_NIGHT_YES)
                        ? "dark" : "light";
            } catch (Exception e) { return "dark"; }
        }

        // ── HiResEngine：按需创建 ──
        private HiResEngine engine() {
            // Created on the first engine call from the bridge thread and then reused; onDestroy
            // stops it and clears this field.
            if (hiresEngine == null) hiresEngine = new HiResEngine(MainActivity.this);
            return hiresEngine;
        }
        /**
         * Always reports support; the page learns nothing about the device from this call.
         */
        @JavascriptInterface public boolean hiresSupported() { return true; }
        @JavascriptInterface public void hiresOpen(String id, String opts) {
            try { engine().open(id, opts); } catch (Exception ignore) {}
        }
        @JavascriptInterface public void hiresOpenAt(String id, String opts, int posMs) {
            try { engine().open(id, opts, posMs); } catch (Exception ignore) {}
        }
        @JavascriptInterface public void hiresPlay() { try { engine().play(); } catch (Exception ignore) {} }
        @JavascriptInterface public void hiresPause() { try { engine().pause(); } catch (Exception ignore) {} }
        @JavascriptInterface public void hiresFocus() { try { engine().requestFocus(); } catch (Exception ignore) {} }
        @JavascriptInterface public void hiresStop() { try { engine().stop(); } catch (Exception ignore) {} }
        @JavascriptInterface public void hiresSeek(int ms) { try { engine().seek(ms); } catch (Exception ignore) {} }
        @JavascriptInterface public void hiresSetEQ(String eqJson) { try { engine().setEQ(eqJson); } catch (Exception ignore) {} }
        @JavascriptInterface public void hiresSetVolume(float v) { try { engine().setVolume(v); } catch (Exception ignore) {} }
        /**
         * Returns "{}" when the engine throws, so the page always receives parseable JSON.
         */
        @JavascriptInterface public String hiresState() { try { return engine().getState(); } catch (Exception e) { return "{}"; } }
        // 缓存清理只在引擎已存在时进行；查询大小会按需创建引擎
        @JavascriptInterface public void hiresClearCache() { try { if (hiresEngine != null) hiresEngine.clearCache(); } catch (Exception ignore) {} }
        /**
         * Returns "0" on failure, in the same string form as a real size.
         */
        @JavascriptInterface public String hiresCacheSize() { try { return String.valueOf(engine().cacheSize()); } catch (Exception e) { return "0"; } }
        /** 重新弹出后台播放设置引导（不受首次弹出标记限制）。 */
        @JavascriptInterface
        public void openBatteryGuide() {
            // The dialog must be built on the UI thread, and this path does not check or set the
            // shown-once flag.
            runOnUiThread(new Runnable() { @Override public void run() {
                try { showBatteryGuide(detectBrand()); } catch (Throwable ignore) {}
            }});
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Adds nothing beyond the default; because setIntent is not called, getIntent still
        // returns the launch intent.
        super.onNewIntent(intent);
    }

    // 返回键：先交给网页处理，网页不接管再后退或退出
    @Override public void onBackPressed() {
        // The script's result arrives JSON-encoded, so only a page handler that returns boolean
        // true yields "true". false, null or a missing handler (as "null") fall through to WebView
        // history, and then to finishing the activity.
        web.evaluateJavascript(
            "(function(){try{return window._nativeBack?window._nativeBack():false}catch(e){return false}})()",
            new ValueCallback<String>() {
                @Override public void onReceiveValue(String v) {
                    if (!"true".equals(v)) runOnUiThread(new Runnable() {
                        @Override public void run() {
                            if (web != null && web.canGoBack()) web.goBack(); else finish();
                        }});
                }});
    }

    /** 把系统栏高度（换算为 dp）推给页面的 __pmApplySafe。 */
    private void pushSafeInsets() {
        // Converts pixels to dp for CSS: 96 px at density 3.0 sends 32. Callers run on the UI
        // thread, so the script is evaluated directly rather than posted.
        if (web == null) return;
        final float den = getResources().getDisplayMetrics().density;
        final int t = Math.round(safeTop / den);
        final int b = Math.round(safeBottom / den);
        final String code = "(function(){try{if(window.__pmApplySafe)window.__pmApplySafe("
            + t + "," + b + ");}catch(e){}})();";
        web.evaluateJavascript(code, null);
    }

    @Override protected void onResume() {
        super.onResume();
        if (web == null) return;
        // JavaScript timers in WebView are paused and resumed process-wide, so this restarts
        // timers for every WebView in the app.
        try { web.resumeTimers(); } catch (Throwable ignore) {}
        try { web.evaluateJavascript("(function(){try{if(window._pmResumeHires)window._pmResumeHires();}catch(e){}})();", null); } catch (Throwable ignore) {}
        // 后台期间系统外观可能变了 → 主动同步一次
        try {
            // Same night-mask check as getSystemTheme, so the page learns of a theme change made
            // while the app was in the background.
            String th = (getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES ? "dark" : "light";
            web.evaluateJavascript("(function(){try{if(window._pmSystemThemeChanged)window._pmSystemThemeChanged('"+th+"');}catch(e){}})();", null);
        } catch (Throwable ignore) {}
        // 异步重绘一次
        web.post(new Runnable() { @Override public void run() {
            try { web.invalidate(); } catch (Throwable ignore) {}
        }});
        // 通知网页已回到前台
        try { web.evaluateJavascript("(function(){try{if(window._pmOnForeground)window._pmOnForeground();}catch(e){}})();", null); } catch (Throwable ignore) {}
    }

    // 重新获得焦点时重绘一次
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && web != null) {
            // postInvalidate is used, so the repaint is scheduled instead of drawn inside the
            // focus callback.
            try { web.postInvalidate(); } catch (Throwable ignore) {}
        }
    }

    /** 判断有无可用网络；判断失败按有网处理。 */
    private boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing connectivity service counts as offline, while an exception counts as
            // online, so interceptStatic still tries the network in that case.
            if (cm == null) return false;
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Throwable t) { return true; }
    }

    /**
     * Reads until end of stream and closes the stream it was given, so callers pass streams they
     * do not need again.
     */
    private byte[] readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int len;
        while ((len = is.read(buf)) != -1) bos.write(buf, 0, len);
        is.close();
        return bos.toByteArray();
    }

    /** 写本地 web 缓存（先写 tmp 再 rename）。 */
    private void writeCache(File target, byte[] data) {
        try {
            File dir = target.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            File tmp = new File(target.getAbsolutePath() + ".tmp");
            FileOutputStream fos = new FileOutputStream(tmp);
            fos.write(data); fos.close();
            // The old file is deleted before the rename because File.renameTo is not guaranteed to
            // replace an existing target. The .tmp step means a partly written download never
            // takes the cache file's name.
            if (target.exists()) target.delete();
            tmp.renameTo(target);
        } catch (Throwable ignore) {}
    }

    /** 拦截云端 /music/ 静态资源（/api/ 放行）：有网先拉网络并转存本地缓存；
     *  拉取失败读本地缓存，再无则读 assets/web/；都没有返回 null 交 WebView 自行处理。 */
    private WebResourceResponse interceptStatic(WebResourceRequest req) {
        Uri uri = req.getUrl();
        String host = uri.getHost();
        // The host is matched by substring of the cloud domain, so its subdomains are intercepted
        // too; other hosts return null.
        if (host == null || !host.contains("cloud-host.example")) return null;
        String p = uri.getPath();
        if (p == null) return null;
        if (p.contains("/api/")) return null;        // 动态 API 直通
        if (!p.startsWith("/music/")) return null;
        String n = p.substring("/music/".length());
        // Example: "/music/js/app.js" maps to "js/app.js", and "/music/" maps to index.html.
        if (n.isEmpty() || n.equals("/")) n = "index.html";
        // getPath carries no query, but a decoded %3F would show up here as "?", and everything
        // from it onward is dropped.
        int qi = n.indexOf('?'); if (qi >= 0) n = n.substring(0, qi);
        // Names containing ".." are refused, so the cache file stays under webCacheDir and the
        // asset lookup stays under web/.
        if (n.contains("..")) return null;
        String mime = mimeOf(n);

        File cacheFile = new File(webCacheDir, n);
        byte[] remote = null;

        // 有网 → 先拉网络；成功则转存缓存
        if (isOnline()) {
            HttpURLConnection hc = null;
            try {
                // The request is rebuilt from the fixed origin and the mapped name as a plain GET,
                // without the page's query string or headers. The short timeouts limit how long a
                // slow network delays each resource.
                hc = (HttpURLConnection) new URL(CLOUD_ORIGIN + n).openConnection();
                hc.setConnectTimeout(3500);
                hc.setReadTimeout(6000);
                hc.setRequestMethod("GET");
                // Only a 200 response is cached; any other status leaves remote null, so the
                // cached copy is used instead.
                if (hc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    remote = readAll(hc.getInputStream());
                    writeCache(cacheFile, remote);
                }
            } catch (Throwable t) { remote = null; }
            finally { if (hc != null) hc.disconnect(); }
        }

        // 网络失败 → 本地 web 缓存兜底
        if (remote == null && cacheFile.exists()) {
            try { remote = readAll(new FileInputStream(cacheFile)); }
            catch (Throwable ignore) {}
        }
        // 再无 → 读 APK 内 assets/web/ 兜底
        if (remote == null) {
            try { remote = readAll(getAssets().open("web/" + n)); }
            catch (Throwable ignore) {}
        }
        // With no network copy, cache entry or asset, the WebView loads the URL itself.
        if (remote == null) return null;

        WebResourceResponse wrr = new WebResourceResponse(mime, "UTF-8", new ByteArrayInputStream(remote));
        Map<String, String> hdrs = new HashMap<>();
        hdrs.put("Access-Control-Allow-Origin", "*");
        // no-cache tells the WebView to revalidate before reusing this body, so repeat loads keep
        // coming through this method and its network-first order.
        hdrs.put("Cache-Control", "no-cache");
        wrr.setResponseHeaders(hdrs);
        return wrr;
    }

    private String mimeOf(String n) {
        // Matches lowercased suffixes, so "Fonts/A.WOFF2" is served as font/woff2 and any unlisted
        // type falls back to application/octet-stream.
        String lo = n.toLowerCase();
        if (lo.endsWith(".html") || lo.endsWith("/")) return "text/html";
        if (lo.endsWith(".css")) return "text/css";
        if (lo.endsWith(".js")) return "application/javascript";
        if (lo.endsWith(".json") || lo.endsWith(".webmanifest")) return "application/json";
        if (lo.endsWith(".woff2")) return "font/woff2";
        if (lo.endsWith(".woff")) return "font/woff";
        if (lo.endsWith(".ttf")) return "font/ttf";
        if (lo.endsWith(".png")) return "image/png";
        if (lo.endsWith(".jpg") || lo.endsWith(".jpeg")) return "image/jpeg";
        if (lo.endsWith(".svg")) return "image/svg+xml";
        return "application/octet-stream";
    }

    // 切到后台：通知网页
    @Override protected void onPause() {
        super.onPause();
        // The page is told it is going to the background, but WebView timers are left running.
        try { if (web != null) web.evaluateJavascript("(function(){try{if(window._pmOnBackground)window._pmOnBackground();}catch(e){}})();", null); }
        catch (Throwable ignore) {}
    }

    // 释放 HiResEngine 与 WebView
    @Override protected void onDestroy() {
        // inst is cleared first, so code using MainActivity.inst stops reaching this instance
        // before the engine and the WebView are released.
        inst = null;
        if (hiresEngine != null) { try { hiresEngine.stop(); } catch (Exception ignore) {} hiresEngine = null; }
        if (web != null) { web.destroy(); }
        super.onDestroy();
    }
}
