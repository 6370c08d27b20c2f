/*
 * Starts a PlatformServer on the port of the app's pmc_server_url string, serving
 * stubs/server/data, then launches the activity the manifest resolves for a launcher intent under
 * Robolectric. After the main looper idles, it prints the server's URL, the activity's class and,
 * through print, the visible screen. The finally block stops the server even when the launch
 * throws.
 */
package com.lanritec.mobileclient.web;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.lanritec.mobileclient.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

import server.PlatformServer;

/**
 * The README's start command, not a test: starts the stand-in server on the port of {@code pmc_server_url}, starts
 * the app and the launcher activity of its manifest under Robolectric, and prints what the screen shows.
 */
@RunWith(AppTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The resource is found by name through getIdentifier.
        String serverUrl = context.getString(context.getResources()
                .getIdentifier("pmc_server_url", "string", context.getPackageName()));
        // Only the URL's port is used; a URL without an explicit port gives -1.
        PlatformServer server = PlatformServer.start(java.net.URI.create(serverUrl).getPort(), Paths.get("stubs/server/data"));
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            // With no launcher activity in the manifest this is null, and the next line throws.
            ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
            launcher.setClassName(context, info.activityInfo.name);
            Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name)
                    .asSubclass(Activity.class), launcher).setup().get();
            // Idling runs the work posted during setup, so the printed views include it.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("server:   " + server.baseUrl());
            System.out.println("activity: " + activity.getClass().getName());
            print(activity.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    /** Prints the visible texts and the URL each WebView loaded. */
    static void print(View view) {
        // Returning here skips the whole subtree, since children of a hidden view are not shown
        // either.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text:     " + ((TextView) view).getText());
        }
        if (view instanceof WebView) {
            // The Robolectric shadow records the last URL given to the WebView; it is null when
            // none was loaded.
            System.out.println("webview:  " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
