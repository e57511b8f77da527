/* Stand-in for camera-effects' Frame (see OverlayEffect): a canvas to draw on and its size. */
package androidx.camera.effects;

import android.graphics.Canvas;
import android.util.Size;

public class Frame {

    private final Canvas overlayCanvas;
    private final Size size;

    public Frame(Canvas overlayCanvas, Size size) {
        this.overlayCanvas = overlayCanvas;
        this.size = size;
    }

    public Canvas getOverlayCanvas() {
        return overlayCanvas;
    }

    public Size getSize() {
        return size;
    }
}
