package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import nz.evravan.stampcamera.MainActivity;

/**
 * The web-app updater: new files are staged, and replace those in webRoot only when every one of
 * WEB_FILES answered 200 or 304.
 */
public class BackgroundTask implements Runnable {

    /** Where the web app's files are fetched from. */
    public static String baseUrl = "https://maker.example/rpcam/";

    private final MainActivity activity;

    public BackgroundTask(MainActivity activity, int kind) {
        this.activity = activity;
    }

    @Override
    public void run() {
        SharedPreferences etags = activity.getSharedPreferences("web", Context.MODE_PRIVATE);
        File root = activity.webRoot();
        File staging = new File(activity.getFilesDir(), "web-staging");
        staging.mkdirs();
        try {
            Map<String, String> changed = new LinkedHashMap<>();
            for (String name : MainActivity.WEB_FILES) {
                boolean have = new File(root, name).isFile();
                HttpResult result = MainActivity.download(baseUrl + name, have ? etags.getString(name, null) : null);
                if (result.code == HttpURLConnection.HTTP_OK) {
                    try (FileOutputStream out = new FileOutputStream(new File(staging, name))) {
                        out.write(result.body);
                    }
                    changed.put(name, result.etag);
                } else if (result.code != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    return;
                }
            }
            if (changed.isEmpty()) return;
            root.mkdirs();
            SharedPreferences.Editor editor = etags.edit();
            for (Map.Entry<String, String> file : changed.entrySet()) {
                new File(staging, file.getKey()).renameTo(new File(root, file.getKey()));
                editor.putString(file.getKey(), file.getValue());
            }
            editor.apply();
            activity.isNewApp = true;
            activity.runOnUiThread(() -> {
                if (activity.activeRecording == null) {
                    activity.webView.reload();
                } else {
                    activity.needsReload = true;
                }
            });
        } catch (IOException e) {
            // offline or the server failed; keep the current files
        } finally {
            MainActivity.deleteRecursively(staging);
        }
    }
}
