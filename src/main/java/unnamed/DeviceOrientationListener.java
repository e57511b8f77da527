package unnamed;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.Surface;

import nz.evravan.stampcamera.MainActivity;

/** The activity stays portrait; captures follow the way the device is held. */
public class DeviceOrientationListener extends OrientationEventListener {

    // Turning the device clockwise by 90, 180 or 270 degrees turns the picture's top the other way.
    private static final int[] ROTATIONS = {Surface.ROTATION_0, Surface.ROTATION_270, Surface.ROTATION_180, Surface.ROTATION_90};

    private final MainActivity activity;

    public DeviceOrientationListener(Context context, MainActivity activity) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void onOrientationChanged(int degrees) {
        if (degrees == ORIENTATION_UNKNOWN) return;
        int rotation = ROTATIONS[(degrees + 45) / 90 % 4];
        if (activity.imageCapture != null) activity.imageCapture.setTargetRotation(rotation);
        if (activity.videoCapture != null) activity.videoCapture.setTargetRotation(rotation);
    }
}
