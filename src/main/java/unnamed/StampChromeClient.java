package unnamed;

import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import nz.evravan.stampcamera.MainActivity;

/** Opens the file chooser for the page's file inputs and grants the page's geolocation prompt. */
public class StampChromeClient extends WebChromeClient {

    private final MainActivity activity;

    public StampChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // MainActivity.onActivityResult answers request code 77.
        activity.fileChooserCallback = callback;
        activity.startActivityForResult(params.createIntent(), 77);
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        callback.invoke(origin, true, false);
    }
}
