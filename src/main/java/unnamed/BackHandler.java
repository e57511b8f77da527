package unnamed;

import androidx.activity.OnBackPressedCallback;

import nz.evravan.stampcamera.MainActivity;

/** Back goes back in the page's history, and leaves the app when there is none. */
public class BackHandler extends OnBackPressedCallback {

    private final MainActivity activity;

    public BackHandler(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        if (activity.webView.canGoBack()) {
            activity.webView.goBack();
        } else {
            activity.finish();
        }
    }
}
