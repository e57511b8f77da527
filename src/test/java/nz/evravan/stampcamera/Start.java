/*
 * Launches the app under Robolectric against a loopback server for the stubs/web folder, then
 * prints what a user would see: whether the update finished, the URL the WebView last loaded, the
 * web root's file names and the app's answer for index.html. The server closes when the try block
 * ends.
 */
package nz.evravan.stampcamera;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start (README): RPcam on Robolectric and the stand-ins, as a user gets it. Not in the test run. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        try (WebAppServer server = new WebAppServer(new File("stubs/web"))) {
            MainActivity activity = AppHost.launch(server, AppHost.PERMISSIONS);
            System.out.println("update from " + server.baseUrl() + ": "
                    + (AppHost.idleUntil(() -> activity.isNewApp) ? "done" : "not done"));
            System.out.println("WebView loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
            String[] files = activity.webRoot().list();
            // File.list gives names in no set order, so sorting keeps the printed line the same
            // between runs.
            Arrays.sort(files);
            System.out.println("files/web: " + String.join(", ", files));
            WebResourceResponse page = AppHost.serve(activity, "https://stamp.local/index.html");
            // Only the body's first line is printed, or nothing when the body is empty.
            System.out.println("https://stamp.local/index.html: " + page.getStatusCode() + " " + page.getMimeType()
                    + ", " + new String(page.getData().readAllBytes()).lines().findFirst().orElse(""));
        }
    }
}
