/*
 * Hosts a web page in a transparent WebView layered over a live camera preview, and lets that page
 * drive the camera, video recording, saving and sharing through a JavaScript bridge named Native.
 * Bridge calls arrive off the UI thread, so most of them hop to it with runOnUiThread before
 * touching the camera state held in the activity fields. Results go back to the page as scripts
 * run by runScript, which call optional window handlers such as onShot, onSaved, onRecDone and
 * onCamError. startCamera gates everything on the camera permission and then continues
 * asynchronously once the shared camera provider is ready. Static helpers handle conditional HTTP
 * fetches by ETag, MIME lookup by file extension, recursive deletion and EXIF coordinate strings.
 */
package nz.evravan.stampcamera;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.effects.OverlayEffect;
import androidx.camera.lifecycle.LifecycleCamera;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.MediaStoreOutputOptions;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.util.Preconditions;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.BackHandler;
import unnamed.BackgroundTask;
import unnamed.DeviceOrientationListener;
import unnamed.HttpResult;
import unnamed.InsetsListener;
import unnamed.ProviderReadyTask;
import unnamed.RecordEventListener;
import unnamed.StampChromeClient;
import unnamed.StampWebViewClient;

/**
 * Single activity whose public fields are the shared state read and written by the bridge, the
 * lifecycle callbacks and the helper objects constructed with this activity.
 */
public class MainActivity extends ComponentActivity {

    // Names of the web app's files.
    public static final String[] WEB_FILES = {"index.html", "app.js", "stamp.js", "reseal.js",
            "rm.js", "store.js", "style.css", "reseal-default.json", "logo.png", "icon.svg"};
    public boolean frontCamera = false;
    public boolean cameraWanted = false;   // web asked for the live viewfinder
    public boolean videoMode = false;      // web asked for video recording rather than photos
    public boolean permissionRequested = false; // we already raised the permission dialog
    public VideoCapture<Recorder> videoCapture;
    public Recording activeRecording;       // video recording in progress (only one at a time)
    public PreviewView previewView;
    public WebView webView;
    public ProcessCameraProvider cameraProvider;
    public ImageCapture imageCapture;
    public LifecycleCamera camera;   // bound camera, for the torch
    public File shotFile;
    public ValueCallback fileChooserCallback;
    public DeviceOrientationListener orientationListener;
    /**
     * Anti-aliasing and bitmap filtering give smooth edges and smooth scaling to whatever is drawn
     * with this shared paint.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * The volatile fields are read and written from bridge and worker threads as well as the UI
     * thread, so each write must be visible to those threads without locking.
     */
    public volatile boolean isNewApp = false;
    public volatile boolean needsReload = false;
    public volatile boolean bannerOnTop;
    public int retryCount;
    public int lastErrorCode;
    public long startTime;
    /**
     * Replaced wholesale by banner on the bridge thread; a failed decode there leaves the previous
     * bitmap in place.
     */
    public volatile Bitmap bannerBitmap;
    public HandlerThread handlerThread;
    public OverlayEffect overlayEffect;

    /**
     * Builds a new File handle on each call under the app-private files directory; nothing is
     * created on disk here.
     */
    public final File webRoot() {
        return new File(getFilesDir(), "web");
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked, so the answer to the audio request (code 6) also
        // re-enters startCamera; if the camera is still denied, that second pass reports it as
        // blocked.
        if (cameraWanted) startCamera(); // bring the viewfinder up now the user has answered the dialog
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Not every device has an orientation sensor, so the listener is enabled only when it can
        // detect orientation; onPause disables it again so it does not run in the background.
        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
        // A pending reload is held back while a recording is open and is tried again on a later
        // resume.
        if (needsReload && activeRecording == null) {
            needsReload = false;
            webView.reload();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 77 is the request code for the page's file picker; the stored callback gets the parsed
        // result and is then cleared, so each pick is answered exactly once.
        if (requestCode == 77 && fileChooserCallback != null) {
            fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileChooserCallback = null;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (orientationListener != null) orientationListener.disable();
    }

    public final void startCamera() {
        // Flow example: on the first call without the camera permission the dialog is raised and
        // the method returns; once the user answers, onRequestPermissionsResult calls back in; if
        // the camera is still denied, the flag is set, so the page gets onCamError instead of a
        // second dialog.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Ask once; if the camera is still not granted on the next call, report it as blocked.
            if (!permissionRequested) {
                permissionRequested = true;
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 5);
            } else {
                permissionRequested = false; // let a deliberate retry ask once more
                runScript("window.onCamError&&window.onCamError('The camera is blocked. Allow Camera for RPcam in the phone settings, then try again.')");
            }
            return;
        }
        // Reset on success so that a later loss of the permission gets a fresh dialog.
        permissionRequested = false;

        // Get or create the shared camera provider future, then continue once it resolves.
        ListenableFuture<ProcessCameraProvider> readyFuture = ProcessCameraProvider.getInstance(this);
        // The continuation runs on the main executor, so the camera binding it does stays on the
        // UI thread.
        readyFuture.addListener(new ProviderReadyTask(this, 7, readyFuture), ContextCompat.getMainExecutor(this));
    }

    public final void runScript(String js) {
        // evaluateJavascript must run on the UI thread, so this is the one route for worker and
        // bridge threads to call into the page; the null callback discards the script's result.
        runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    @android.annotation.SuppressLint({"SetJavaScriptEnabled"})
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Photos taken with ImageCapture and frames from grab are both written to this single
        // cache file, so each shot overwrites the previous one.
        shotFile = new File(getCacheDir(), "shot.jpg");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.setOnApplyWindowInsetsListener(new InsetsListener());
        previewView = new PreviewView(this);
        // COMPATIBLE makes the preview a TextureView, which composites like an ordinary view
        // beneath the transparent WebView and lets getBitmap read frames; FILL_CENTER crops the
        // preview to fill the screen.
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        root.addView(previewView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        webView = new WebView(this);
        // A transparent background lets the live preview show through wherever the page draws
        // nothing.
        webView.setBackgroundColor(Color.TRANSPARENT);
        root.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // File URLs are turned off; the page is loaded from a fixed https origin instead.
        settings.setAllowFileAccess(false);
        // Page scripts reach the Bridge methods as window.Native; only methods annotated with
        // JavascriptInterface are exposed.
        webView.addJavascriptInterface(new Bridge(), "Native");

        webView.setWebViewClient(new StampWebViewClient(this));

        webView.setWebChromeClient(new StampChromeClient(this));

        getOnBackPressedDispatcher().addCallback(this, new BackHandler(this));

        orientationListener = new DeviceOrientationListener(this, this);

        // The permissions are asked for up front without setting permissionRequested, so the first
        // startCamera after a denial still raises the dialog one more time.
        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 5);

        webView.loadUrl("https://stamp.local/index.html");
        // Marked after the page load has been requested, so it records when loading began.
        startTime = System.currentTimeMillis();

        new Thread(new BackgroundTask(this, 0)).start();
    }

    /**
     * Conditional GET: when an etag is given, a server with unchanged content may answer 304 and
     * send no body, so callers must check code before they use body.
     */
    public static HttpResult download(String urlStr, String etag) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlStr).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(15000);
        // Caches are bypassed so that the If-None-Match comparison is done by the server and not
        // answered from a local cache.
        connection.setUseCaches(false);
        if (etag != null) {
            connection.setRequestProperty("If-None-Match", etag);
        }
        HttpResult result = new HttpResult();
        result.code = connection.getResponseCode();
        // The ETag header is recorded for every response code, so a caller can store it for the
        // next request.
        result.etag = connection.getHeaderField("ETag");
        if (result.code == HttpURLConnection.HTTP_OK) {
            try (InputStream is = connection.getInputStream()) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int n;
                // The body is read in 16 KiB chunks until the end of the stream; it is kept only
                // for a 200, and any I/O failure propagates as IOException.
                while ((n = is.read(buf)) > 0) {
                    baos.write(buf, 0, n);
                }
                result.body = baos.toByteArray();
            }
        }
        connection.disconnect();
        return result;
    }

    /**
     * Matching is case-sensitive on the suffix: "logo.png" gives image/png, but "LOGO.PNG" falls
     * through to application/octet-stream.
     */
    public static String mimeTypeOf(String name) {
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".js")) return "text/javascript";
        if (name.endsWith(".css")) return "text/css";
        if (name.endsWith(".json") || name.endsWith(".webmanifest")) return "application/json";
        if (name.endsWith(".svg")) return "image/svg+xml";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        return "application/octet-stream";
    }

    /**
     * Children are deleted before their parent because File.delete fails on a directory that is
     * not empty; listFiles returns null for a plain file, so a file passed in is simply deleted.
     */
    public static void deleteRecursively(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) deleteRecursively(child);
                child.delete();
            }
        }
        f.delete();
    }

    /**
     * Methods the page calls through window.Native. They run on a WebView worker thread, which is
     * why camera and activity work is posted to the UI thread, and file or network work is moved
     * to a new thread.
     */
    public class Bridge {

        @JavascriptInterface
        public boolean newApp() {
            return isNewApp;
        }

        @JavascriptInterface
        public void start(String facing) {
            runOnUiThread(() -> {
                cameraWanted = true;
                // Any facing other than the exact string "user", including null, selects the back
                // camera.
                frontCamera = "user".equals(facing);
                startCamera();
            });
        }

        @JavascriptInterface
        public void mode(String media) {
            runOnUiThread(() -> {
                boolean wantsVideo = "video".equals(media);
                // No mode switch while a recording is open.
                if (wantsVideo == videoMode || activeRecording != null) return;
                videoMode = wantsVideo;
                // The audio permission is asked for (code 6) but not waited on. record checks it
                // again and calls pending.withAudioEnabled() only when it is granted.
                if (wantsVideo && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 6);
                }
                // When the viewfinder is not up yet, the new mode only takes effect at the next
                // start call.
                if (cameraWanted) startCamera(); // swap the use case once the viewfinder is up
            });
        }

        @JavascriptInterface
        public void record(double latitude, double longitude, String overlayLabel) {
            runOnUiThread(() -> {
                // Only one recording at a time: a second start, or one made before the video use
                // case is bound, fails straight away through onRecStartFailed.
                if (videoCapture == null || activeRecording != null) {
                    runScript("window.onRecStartFailed&&window.onRecStartFailed('the camera is not ready')");
                    return;
                }
                try {
                    ContentValues values = new ContentValues();
                    // Keep only file-name safe characters of the label, at most 60 of them.
                    String tail = "";
                    if (overlayLabel != null) {
                        // Example: the label "Site #4/North!" becomes "Site 4 North", since
                        // disallowed characters turn into spaces, runs of spaces collapse to one
                        // and the ends are trimmed; it is then cut to 60 characters and trimmed
                        // again.
                        tail = overlayLabel.replaceAll("[^A-Za-z0-9 ._-]", " ").replaceAll("\\s+", " ").trim();
                    }
                    if (tail.length() > 60) tail = tail.substring(0, 60).trim();
                    // The file name is the fixed prefix, the local time to the second, then the
                    // label if any, for example "…-HHmmss Site 4 North.mp4".
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, "RPcam-" +
                            new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date())
                            + (tail.isEmpty() ? "" : (" " + tail)) + ".mp4");
                    values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/RPcam");
                    MediaStoreOutputOptions.Builder builder = new MediaStoreOutputOptions.Builder(
                            getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    builder.setContentValues(values);
                    // The geotag is attached only for coordinates inside the valid ranges; NaN
                    // fails both comparisons, so a missing fix passed as NaN or as an out-of-range
                    // value such as 999 simply records no location.
                    if (Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180) {
                        Location fix = new Location(LocationManager.GPS_PROVIDER);
                        fix.setLatitude(latitude);
                        fix.setLongitude(longitude);
                        Preconditions.checkArgument(
                                fix.getLatitude() >= -90.0 && fix.getLatitude() <= 90.0, "Latitude must be in the range [-90, 90]");
                        Preconditions.checkArgument(
                                fix.getLongitude() >= -180.0 && fix.getLongitude() <= 180.0, "Longitude must be in the range [-180, 180]");
                        builder.setLocation(fix);
                    }
                    Recorder recorder = videoCapture.getOutput();
                    MediaStoreOutputOptions options = builder.build();
                    PendingRecording pending = recorder.prepareRecording(MainActivity.this, options);
                    // Audio is enabled only if RECORD_AUDIO is granted at this moment; otherwise
                    // the video is recorded without sound instead of failing.
                    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        pending.withAudioEnabled();
                    }
                    // Recording events are delivered on the main executor to the listener;
                    // activeRecording is set only here and cleared in the catch below.
                    activeRecording = pending.start(ContextCompat.getMainExecutor(MainActivity.this),
                            new RecordEventListener(0, MainActivity.this));
                } catch (Exception e) {
                    // Any failure while building or starting the recording leaves no open
                    // recording and tells the page with an empty reason.
                    activeRecording = null;
                    runScript("window.onRecStartFailed&&window.onRecStartFailed('')");
                }
            });
        }

        @JavascriptInterface
        public void stopRecord() {
            runOnUiThread(() -> {
                if (activeRecording != null) {
                    // Closing the recording stops and finalizes the file; when nothing is
                    // recording, the page is told at once with onRecDone(false,'') so it does not
                    // wait forever.
                    activeRecording.close();
                } else {
                    runScript("window.onRecDone&&window.onRecDone(false,'')");
                }
            });
        }

        @JavascriptInterface
        public void shoot() {
            runOnUiThread(() -> {
                // The field is read once into a local, so the null check and the capture use the
                // same instance.
                ImageCapture ic = imageCapture;
                if (ic == null) {
                    runScript("window.onShot&&window.onShot(false)");
                    return;
                }
                // The JPEG goes to shotFile, and the outcome reaches the page only through
                // ShotSavedCallback as onShot(true) or onShot(false).
                ic.takePicture(new ImageCapture.OutputFileOptions.Builder(shotFile).build(),
                        ContextCompat.getMainExecutor(MainActivity.this), new ShotSavedCallback(this));
            });
        }

        /**
         * Fallback capture straight from the preview; it must be called on the UI thread (see
         * grab), and getBitmap returns null while no preview frame is available.
         */
        private void grabFrame() {
            Bitmap frame = previewView.getBitmap();
            if (frame == null) {
                runScript("window.onShot&&window.onShot(false)");
                return;
            }
            // JPEG encoding and the file write are moved off the UI thread.
            new Thread(() -> saveShot(frame)).start();
        }

        private void saveShot(Bitmap frame) {
            boolean ok = false;
            try (FileOutputStream out = new FileOutputStream(shotFile)) {
                // compress returns false if encoding fails, and an exception from opening or
                // writing the file also leaves ok false; either way the page receives onShot with
                // the outcome.
                ok = frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
            } catch (Exception e) {
                // camera frame write failed
            }
            runScript("window.onShot&&window.onShot(" + ok + ")");
        }

        @JavascriptInterface
        public void banner(String base64, boolean onTop) {
            try {
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                bannerBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                bannerOnTop = onTop;
            } catch (Exception e) {
                // malformed base64; keep the previous banner
            }
        }

        @JavascriptInterface
        public void openUrl(String url) {
            // Only the two allowed sites may be opened.
            if (url != null && (url.startsWith("https://partner.example/") || url.startsWith("https://maker.example/"))) {
                runOnUiThread(() -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception ignored) {
                    }
                });
            }
        }

        @JavascriptInterface
        public void openVideo(String uri) {
            try {
                Uri videoUri = Uri.parse(uri);
                // Only MediaStore content uris are opened.
                boolean fromRecorder = "content".equals(videoUri.getScheme())
                        && "media".equals(videoUri.getAuthority());
                if (!fromRecorder) return;
                Intent view = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(videoUri, "video/mp4")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                runOnUiThread(() -> {
                    try {
                        startActivity(view);
                    } catch (Exception ignored) {
                    }
                });
            } catch (Exception ignored) {
            }
        }

        @JavascriptInterface
        public void save(String base64, long dateMs, double latitude, double longitude) {
            // The whole save runs on a new thread because it decodes, writes through the content
            // resolver and edits EXIF, all of which block.
            new Thread(() -> {
                boolean ok = false;
                String uri = "";
                try {
                    byte[] data = Base64.decode(base64, Base64.DEFAULT);
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, "Stamp-" +
                            new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date(dateMs)) + ".jpg");
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/RPcam");
                    values.put(MediaStore.MediaColumns.DATE_TAKEN, dateMs);
                    // pending until the bytes and EXIF are written
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    // If insert returns null, openOutputStream throws, so the outer catch reports
                    // failure with an empty uri.
                    Uri imageUri = getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    try (OutputStream os = getContentResolver().openOutputStream(imageUri)) {
                        os.write(data);
                    }
                    try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(imageUri, "rw")) {
                        // EXIF is edited in place through a read-write file descriptor on the
                        // stored item, after the JPEG bytes have been fully written and closed.
                        ExifInterface exif = new ExifInterface(pfd.getFileDescriptor());
                        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL,
                                new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(dateMs)));
                        // Same range gate as record: NaN or an out-of-range coordinate skips all
                        // four GPS tags. Each sign moves into its N/S or E/W reference, since
                        // toExifCoordinate drops it.
                        if (Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180) {
                            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifCoordinate(latitude));
                            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude >= 0 ? "N" : "S");
                            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifCoordinate(longitude));
                            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude >= 0 ? "E" : "W");
                        }
                        exif.saveAttributes();
                    } catch (Exception e) {
                        // image is already on disk, just tag-less
                    }
                    values.clear();
                    // Clearing IS_PENDING publishes the item; this runs whether or not the EXIF
                    // step succeeded.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    getContentResolver().update(imageUri, values, null, null);
                    ok = true;
                    uri = imageUri.toString();
                } catch (Exception e) {
                    // ok stays false → failure callback below
                }
                // The page gets onSaved with the outcome and the content URI as a string, which it
                // can later pass to openVideo or shareWa.
                runScript("window.onSaved&&window.onSaved(" + ok + ",'" + uri + "')");
            }).start();
        }

        @JavascriptInterface
        public void share(String base64) {
            try {
                File dir = new File(getCacheDir(), "share");
                dir.mkdirs();
                // A millisecond timestamp name keeps successive shares from overwriting each other
                // in the cache share directory.
                File file = new File(dir, "Stamp-" + System.currentTimeMillis() + ".jpg");
                try (FileOutputStream os = new FileOutputStream(file)) {
                    os.write(Base64.decode(base64, Base64.DEFAULT));
                }
                // The authority is the package name plus ".share", so it must match the
                // FileProvider declared for this app or getUriForFile throws and the share fails
                // into the catch.
                Uri uri = FileProvider.getUriForFile(
                        MainActivity.this, getPackageName() + ".share", file);
                Intent intent = new Intent(Intent.ACTION_SEND)
                        .setType("image/jpeg")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                runOnUiThread(() -> startActivity(Intent.createChooser(intent, "Send photo")));
            } catch (Exception e) {
                runScript("window.toast&&0");
            }
        }

        @JavascriptInterface
        public void shareWa(String json) {
            try {
                org.json.JSONArray arr = new org.json.JSONArray(json);
                java.util.ArrayList<Uri> uris = new java.util.ArrayList<Uri>();
                boolean hasImage = false, hasVideo = false;
                for (int i = 0; i < arr.length(); i++) {
                    Uri u = Uri.parse(arr.getString(i));
                    if ("content".equals(u.getScheme()) && "media".equals(u.getAuthority())) {
                        uris.add(u);
                        if (u.toString().contains("/video/")) hasVideo = true; else hasImage = true;
                    }
                }
                if (uris.isEmpty()) return;
                // Mixed batches need a wildcard type.
                String mime = (hasImage && hasVideo) ? "*/*" : hasVideo ? "video/mp4" : "image/jpeg";
                Intent inner;
                if (uris.size() == 1) {
                    inner = new Intent(Intent.ACTION_SEND)
                            .putExtra(Intent.EXTRA_STREAM, uris.get(0));
                } else {
                    inner = new Intent(Intent.ACTION_SEND_MULTIPLE)
                            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
                inner.setType(mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The first installed WhatsApp variant gets the intent; otherwise a chooser.
                String pkg = null;
                for (String p : new String[]{"com.whatsapp", "com.whatsapp.w4b"}) {
                    // getPackageInfo throws when the package is not installed, so the first of the
                    // two listed packages that resolves becomes the target.
                    try { getPackageManager().getPackageInfo(p, 0); pkg = p; break; } catch (Exception ignored) {}
                }
                // setPackage changes inner itself, which is why the fallback below resets it with
                // setPackage(null) before it builds the chooser.
                final Intent t = pkg != null ? inner.setPackage(pkg)
                        : Intent.createChooser(inner, "Send");
                runOnUiThread(() -> {
                    try {
                        startActivity(t);
                    } catch (Exception e) {
                        try {
                            startActivity(Intent.createChooser(inner.setPackage(null), "Send"));
                        } catch (Exception ignored) {
                        }
                    }
                });
            } catch (Exception e) { }
        }

        @JavascriptInterface
        public void torch(boolean on) {
            runOnUiThread(() -> {
                // Ignored until a camera is bound; the torch state is applied through that
                // camera's control.
                if (camera != null) camera.getCameraControl().enableTorch(on);
            });
        }

        @JavascriptInterface
        public void grab() {
            // PreviewView.getBitmap must be called on the main thread, so the frame grab is posted
            // there from the bridge thread.
            runOnUiThread(this::grabFrame);
        }
    }

    /** Tells the page whether the capture that the bridge asked for reached shotFile. */
    public class ShotSavedCallback implements ImageCapture.OnImageSavedCallback {

        public ShotSavedCallback(Bridge bridge) {
        }

        @Override
        public void onImageSaved(ImageCapture.OutputFileResults results) {
            runScript("window.onShot&&window.onShot(true)");
        }

        @Override
        public void onError(ImageCaptureException e) {
            runScript("window.onShot&&window.onShot(false)");
        }
    }

    /** Converts signed decimal degrees to the d/1,m/1,s*10000/10000 string EXIF expects. */
    public static String toExifCoordinate(double degrees) {
        double absolute = Math.abs(degrees);
        int deg = (int) absolute;
        double minutesFull = (absolute - deg) * 60;
        int min = (int) minutesFull;
        long sec = Math.round((minutesFull - min) * 60 * 10000);
        return deg + "/1," + min + "/1," + sec + "/10000";
    }
}
