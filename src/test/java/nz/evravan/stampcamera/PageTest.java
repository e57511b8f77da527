package nz.evravan.stampcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import unnamed.BackgroundTask;
import unnamed.HttpResult;

public class PageTest extends AppHost {

    private void write(String name, String text) throws IOException {
        Files.writeString(new File(site, name).toPath(), text);
    }

    private String installed(String name) throws IOException {
        return Files.readString(new File(activity.webRoot(), name).toPath());
    }

    private int reloads() {
        return shadowOf(activity.webView).getReloadInvocations();
    }

    @Test
    public void launchLoadsThePageExposesNativeAsksPermissionsAndStartsTheUpdater() throws Exception {
        assertEquals("https://stamp.local/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertNotNull(bridge);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(5, asked.requestCode);
        assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION), List.of(asked.requestedPermissions));
        assertTrue(idleUntil(() -> new File(activity.webRoot(), "index.html").isFile()));
    }

    @Test
    public void updateDownloadsEveryFileThenOnlyWhatChanged() throws Exception {
        assertTrue(idleUntil(() -> activity.isNewApp));
        for (String name : MainActivity.WEB_FILES) assertEquals(name + " 1", installed(name));
        assertTrue(bridge.newApp());
        assertEquals(1, reloads());
        activity.isNewApp = false;
        new BackgroundTask(activity, 0).run();
        assertFalse(activity.isNewApp);
        write("app.js", "app.js 2");
        new BackgroundTask(activity, 0).run();
        assertTrue(activity.isNewApp);
        assertEquals("app.js 2", installed("app.js"));
        assertEquals(2, reloads());
    }

    @Test
    public void failedUpdateKeepsEveryFile() throws Exception {
        assertTrue(idleUntil(() -> activity.isNewApp));
        activity.isNewApp = false;
        write("app.js", "app.js 2");
        new File(site, "rm.js").delete();
        new BackgroundTask(activity, 0).run();
        server.close();
        write("rm.js", "rm.js 2");
        new BackgroundTask(activity, 0).run();
        assertEquals("app.js 1", installed("app.js"));
        assertEquals("rm.js 1", installed("rm.js"));
        assertFalse(activity.isNewApp);
        assertFalse(new File(activity.getFilesDir(), "web-staging").exists());
    }

    @Test
    public void reloadWaitsForTheRecordingToClose() throws Exception {
        assertTrue(idleUntil(() -> activity.isNewApp));
        bridge.mode("video");
        bridge.start("environment");
        assertTrue(idleUntil(() -> activity.camera != null));
        bridge.record(0, 0, null);
        write("app.js", "app.js 2");
        new BackgroundTask(activity, 0).run();
        activity.onPause();
        activity.onResume();
        assertTrue(activity.needsReload);
        assertEquals(1, reloads());
        bridge.stopRecord();
        assertTrue(idleUntil(() -> activity.activeRecording == null));
        activity.onPause();
        activity.onResume();
        assertFalse(activity.needsReload);
        assertEquals(2, reloads());
    }

    @Test
    public void pageIsServedFromFilesWebAndShotFromShotFile() throws Exception {
        assertTrue(idleUntil(() -> activity.isNewApp));
        Files.writeString(activity.shotFile.toPath(), "jpeg");
        WebResourceResponse page = serve(activity, "https://stamp.local/index.html");
        assertEquals("text/html", page.getMimeType());
        assertEquals("index.html 1", new String(page.getData().readAllBytes()));
        assertEquals("text/javascript", serve(activity, "https://stamp.local/app.js").getMimeType());
        WebResourceResponse shot = serve(activity, "https://stamp.local/shot.jpg?t=1");
        assertEquals("image/jpeg", shot.getMimeType());
        assertEquals("jpeg", new String(shot.getData().readAllBytes()));
        assertEquals(404, serve(activity, "https://stamp.local/none.js").getStatusCode());
        assertNull(serve(activity, "https://partner.example/index.html"));
    }

    @Test
    public void chromeClientAnswersTheFileChooserOnceAndAllowsGeolocation() {
        List<Uri[]> answers = new ArrayList<>();
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, answers::add,
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[]{"image/*"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
                });
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(77, chooser.requestCode);
        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{picked.getData()}, answers.get(0));

        List<Object> allowed = new ArrayList<>();
        shadowOf(activity.webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://stamp.local",
                (origin, allow, retain) -> allowed.addAll(List.of(origin, allow)));
        assertEquals(List.of("https://stamp.local", true), allowed);
    }

    @Test
    public void backGoesBackInThePageThenLeaves() {
        shadowOf(activity.webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rootIsPaddedByTheSystemBars() {
        View root = (View) activity.webView.getParent();
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
        assertArrayEquals(new int[]{1, 2, 3, 4},
                new int[]{root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()});
    }

    @Test
    public void staticHelpers() throws Exception {
        HttpResult first = MainActivity.download(server.baseUrl() + "app.js", null);
        assertEquals(200, first.code);
        assertEquals("app.js 1", new String(first.body));
        HttpResult again = MainActivity.download(server.baseUrl() + "app.js", first.etag);
        assertEquals(304, again.code);
        assertNull(again.body);

        File tree = temp.newFolder("tree");
        new File(tree, "a/b").mkdirs();
        new File(tree, "a/b/c.txt").createNewFile();
        MainActivity.deleteRecursively(tree);
        assertFalse(tree.exists());

        String[] types = ("a.html text/html a.js text/javascript a.css text/css a.json application/json"
                + " a.webmanifest application/json a.svg image/svg+xml a.png image/png a.jpg image/jpeg"
                + " a.PNG application/octet-stream").split(" ");
        for (int i = 0; i < types.length; i += 2) assertEquals(types[i + 1], MainActivity.mimeTypeOf(types[i]));
    }
}
