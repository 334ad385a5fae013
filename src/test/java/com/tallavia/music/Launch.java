/*
 * Boots the app the way the device launcher would and prints what came up: the launcher component,
 * the URL the WebView loaded, and whether the PMAndroid JavaScript interface is registered.
 * Nothing is asserted, so the test passes as long as each step runs without throwing.
 */
package com.tallavia.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The start: Robolectric, standing in for the device, launches the manifest's launcher entry. Run: mvn -q test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The launch intent is resolved from the app's own manifest, so the test follows whichever
        // activity is declared as launcher; with no launcher entry this returns null and the next
        // line throws NullPointerException.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, and passing the launcher
        // intent makes getIntent inside the activity match a real launch.
        Activity a = Robolectric.buildActivity(cls, launcher).setup().get();
        // Draining the main looper runs posted work before the view tree is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Expects the WebView to be the first child of the content frame; any other layout throws
        // ClassCastException here.
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView sw = shadowOf(web);
        System.out.println("started " + launcher.getComponent().flattenToShortString());
        System.out.println("WebView loaded " + sw.getLastLoadedUrl());
        System.out.println("JS interface PMAndroid: " + (sw.getJavascriptInterface("PMAndroid") != null ? "registered" : "missing"));
    }
}
