package nz.evravan.stampcamera;

import static android.view.Surface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.util.Base64;
import android.util.Size;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.TorchState;
import androidx.camera.effects.Frame;
import androidx.camera.lifecycle.ProcessCameraProvider;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest extends AppHost {

    private static final String NOT_READY = "window.onRecStartFailed&&window.onRecStartFailed('the camera is not ready')";
    private static final String NO_SHOT = "window.onShot&&window.onShot(false)";
    private static final String NO_VIDEO = "window.onRecDone&&window.onRecDone(false,'')";

    @After
    public void shutDown() throws Exception {
        // CameraX keeps its cameras between tests otherwise.
        assertTrue(idleUntil(ProcessCameraProvider.shutdown()::isDone));
    }

    private void bind(Runnable call) throws InterruptedException {
        activity.camera = null;
        call.run();
        assertTrue(idleUntil(() -> activity.camera != null));
    }

    /** What the page is told after call, waiting for a later answer. */
    private String answer(Runnable call) throws InterruptedException {
        activity.webView.evaluateJavascript("", null);
        call.run();
        idleUntil(() -> !lastScript().isEmpty());
        return lastScript();
    }

    @Test
    public void startBindsTheBackOrTheFrontCamera() throws Exception {
        bind(() -> bridge.start("environment"));
        assertNotNull(activity.cameraProvider);
        assertNotNull(activity.imageCapture);
        assertEquals(CameraSelector.LENS_FACING_BACK, activity.camera.getCameraInfo().getLensFacing());
        bind(() -> bridge.start("user"));
        assertEquals(CameraSelector.LENS_FACING_FRONT, activity.camera.getCameraInfo().getLensFacing());
    }

    @Test
    public void startReportsABlockedOrMissingCamera() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // Robolectric answers the request at once, as a user who denies it.
        assertTrue(answer(() -> bridge.start("environment")).contains("The camera is blocked."));
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cameras = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).removeCamera("0");
        shadowOf(cameras).removeCamera("1");
        assertTrue(answer(() -> bridge.start("environment")).startsWith("window.onCamError&&window.onCamError('"));
        assertNull(activity.camera);
    }

    @Test
    public void modeSwitchesBetweenVideoAndPhotoButNotWhileRecording() throws Exception {
        bind(() -> bridge.start("environment"));
        bind(() -> bridge.mode("video"));
        assertNull(activity.imageCapture);
        assertTrue(activity.camera.isBound(activity.videoCapture));
        assertNotNull(activity.overlayEffect);
        assertEquals(6, shadowOf(activity).getLastRequestedPermission().requestCode);
        bridge.record(0, 0, null);
        bridge.mode("photo");
        assertTrue(activity.videoMode);
        assertEquals(NO_VIDEO, answer(bridge::stopRecord));
        bind(() -> bridge.mode("photo"));
        assertNull(activity.videoCapture);
        assertTrue(activity.camera.isBound(activity.imageCapture));
    }

    @Test
    public void shootAnswersFalseWithoutACaptureOrAFrame() throws Exception {
        assertEquals(NO_SHOT, answer(bridge::shoot));
        bind(() -> bridge.start("environment"));
        assertEquals("", answer(bridge::shoot));
        // Rebinding closes the pending capture, which gets no frame from the stand-in camera.
        assertEquals(NO_SHOT, answer(() -> bridge.start("user")));
    }

    @Test
    public void grabAnswersFalseWithoutAPreviewFrame() throws Exception {
        assertEquals(NO_SHOT, answer(bridge::grab));
    }

    @Test
    public void recordOpensOneRecordingAndStopFinalizesIt() throws Exception {
        assertEquals(NOT_READY, answer(() -> bridge.record(0, 0, null)));
        assertEquals(NO_VIDEO, answer(bridge::stopRecord));
        bridge.mode("video");
        bind(() -> bridge.start("environment"));
        bridge.record(-36.8485, 174.7633, "Site #4 / Gate*");
        assertNotNull(activity.activeRecording);
        assertEquals(NOT_READY, answer(() -> bridge.record(0, 0, null)));
        assertEquals(NO_VIDEO, answer(bridge::stopRecord));
        assertNull(activity.activeRecording);
    }

    @Test
    public void bannerIsDrawnAcrossTheFrameAtTheTopOrTheBottom() throws Exception {
        Bitmap red = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        String banner = Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
        bridge.banner(banner, true);
        Bitmap kept = activity.bannerBitmap;
        bridge.banner("AAAAA", false);
        assertSame(kept, activity.bannerBitmap);
        assertTrue(activity.bannerOnTop);
        bridge.mode("video");
        bind(() -> bridge.start("environment"));
        for (boolean onTop : new boolean[]{true, false}) {
            bridge.banner(banner, onTop);
            Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.BLUE);
            activity.overlayEffect.onDrawListener.apply(new Frame(new Canvas(frame), new Size(8, 8)));
            assertEquals(onTop ? Color.RED : Color.TRANSPARENT, frame.getPixel(7, 0));
            assertEquals(onTop ? Color.TRANSPARENT : Color.RED, frame.getPixel(0, 7));
        }
    }

    @Test
    public void torchIsIgnoredBeforeACameraThenTurnsOn() throws Exception {
        bridge.torch(true);
        bind(() -> bridge.start("environment"));
        bridge.torch(true);
        assertTrue(idleUntil(() -> activity.camera.getCameraInfo().getTorchState().getValue() == TorchState.ON));
    }

    @Test
    public void orientationTurnsTheCaptureRotation() throws Exception {
        bind(() -> bridge.start("environment"));
        int[][] cases = {{0, ROTATION_0}, {90, ROTATION_270}, {180, ROTATION_180}, {270, ROTATION_90}};
        for (int[] c : cases) {
            activity.orientationListener.onOrientationChanged(c[0]);
            assertEquals(c[1], activity.imageCapture.getTargetRotation());
        }
        bind(() -> bridge.mode("video"));
        activity.orientationListener.onOrientationChanged(90);
        assertEquals(ROTATION_270, activity.videoCapture.getTargetRotation());
    }
}
