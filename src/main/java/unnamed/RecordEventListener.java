package unnamed;

import androidx.camera.video.VideoRecordEvent;
import androidx.core.util.Consumer;

import nz.evravan.stampcamera.MainActivity;

/** Ends a recording: the page learns the video's uri, or that it failed. */
public class RecordEventListener implements Consumer<VideoRecordEvent> {

    private final MainActivity activity;

    public RecordEventListener(int kind, MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(VideoRecordEvent event) {
        if (!(event instanceof VideoRecordEvent.Finalize)) return;
        VideoRecordEvent.Finalize done = (VideoRecordEvent.Finalize) event;
        activity.activeRecording = null;
        String uri = done.hasError() ? "" : done.getOutputResults().getOutputUri().toString();
        activity.runScript("window.onRecDone&&window.onRecDone(" + !done.hasError() + ",'" + uri + "')");
    }
}
