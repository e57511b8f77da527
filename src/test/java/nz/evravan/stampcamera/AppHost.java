package nz.evravan.stampcamera;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.BackgroundTask;

/** The host's part: MainActivity on the stand-ins, for each test with the camera granted and "NAME 1" served for each of WEB_FILES. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

    static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    File site;
    WebAppServer server;
    MainActivity activity;
    MainActivity.Bridge bridge;

    @Before
    public void launch() throws Exception {
        site = temp.newFolder("site");
        for (String name : MainActivity.WEB_FILES) Files.writeString(new File(site, name).toPath(), name + " 1");
        server = new WebAppServer(site);
        activity = launch(server, Manifest.permission.CAMERA);
        bridge = (MainActivity.Bridge) shadowOf(activity.webView).getJavascriptInterface("Native");
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Builds MainActivity through create, start and resume, its updater pointed at server. */
    static MainActivity launch(WebAppServer server, String... granted) {
        BackgroundTask.baseUrl = server.baseUrl();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        StandInCameras.install();
        StandInWebViewEngine.install();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    String lastScript() {
        return String.valueOf(shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** What the activity's WebViewClient answers to a GET of url. */
    static WebResourceResponse serve(MainActivity activity, String url) {
        return shadowOf(activity.webView).getWebViewClient().shouldInterceptRequest(activity.webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }
}
