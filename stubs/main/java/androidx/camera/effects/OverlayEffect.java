/*
 * Stand-in for camera-effects' OverlayEffect (not on Maven Central), which draws with OpenGL. This
 * one declines its input, closes its outputs and keeps the draw listener that the app hands it.
 */
package androidx.camera.effects;

import android.os.Handler;

import androidx.arch.core.util.Function;
import androidx.camera.core.CameraEffect;
import androidx.camera.core.SurfaceOutput;
import androidx.camera.core.SurfaceProcessor;
import androidx.camera.core.SurfaceRequest;
import androidx.core.util.Consumer;

public class OverlayEffect extends CameraEffect {

    /** What setOnDrawListener got; the real effect calls it for each frame. */
    public Function<Frame, Boolean> onDrawListener;

    public OverlayEffect(int targets, int queueDepth, Handler handler, Consumer<Throwable> errorListener) {
        super(targets, handler::post, new SurfaceProcessor() {
            @Override
            public void onInputSurface(SurfaceRequest request) {
                request.willNotProvideSurface();
            }

            @Override
            public void onOutputSurface(SurfaceOutput output) {
                output.close();
            }
        }, errorListener);
    }

    public void setOnDrawListener(Function<Frame, Boolean> onDrawListener) {
        this.onDrawListener = onDrawListener;
    }
}
