package unnamed;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import nz.evravan.stampcamera.MainActivity;

/** Serves https://stamp.local/ from webRoot, and shot.jpg from shotFile; other hosts go to the network. */
public class StampWebViewClient extends WebViewClient {

    private final MainActivity activity;

    public StampWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!"stamp.local".equals(url.getHost())) return null;
        String name = url.getPath().substring(1);
        File file = name.equals("shot.jpg") ? activity.shotFile : new File(activity.webRoot(), name);
        try {
            return new WebResourceResponse(MainActivity.mimeTypeOf(name), "UTF-8", 200, "OK", null, new FileInputStream(file));
        } catch (FileNotFoundException e) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
        }
    }
}
