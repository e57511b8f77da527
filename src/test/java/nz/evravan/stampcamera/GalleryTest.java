package nz.evravan.stampcamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class GalleryTest extends AppHost {

    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
    private static final String IMAGE = "content://media/external/images/media/1";

    @Before
    public void forgetTheLaunchRequest() {
        shadowOf(activity).clearNextStartedActivities(); // the permission request of onCreate
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent inner(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void savePublishesThePhotoInTheGallery() throws Exception {
        long date = new GregorianCalendar(2026, 11, 16, 10, 20, 30).getTimeInMillis();
        bridge.save(Base64.encodeToString(PHOTO, Base64.DEFAULT), date, -36.8485, 174.7633);
        String prefix = "window.onSaved&&window.onSaved(true,'";
        assertTrue(idleUntil(() -> lastScript().startsWith(prefix)));
        String script = lastScript();
        Uri uri = Uri.parse(script.substring(prefix.length(), script.length() - 2));
        String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.IS_PENDING};
        try (Cursor row = activity.getContentResolver().query(uri, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Stamp-20261216-102030.jpg", row.getString(0));
            assertTrue(row.getString(1).startsWith("Pictures/RPcam"));
            assertEquals(date, row.getLong(2));
            assertEquals(0, row.getInt(3));
        }
        assertArrayEquals(PHOTO, activity.getContentResolver().openInputStream(uri).readAllBytes());

        bridge.save("AAAAA", date, 0, 0);
        assertTrue(idleUntil(() -> lastScript().equals("window.onSaved&&window.onSaved(false,'')")));
    }

    @Test
    public void shareOffersThePhotoThroughTheFileProvider() throws Exception {
        bridge.share(Base64.encodeToString(PHOTO, Base64.DEFAULT));
        Uri uri = inner(started()).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("nz.evravan.stampcamera.share", uri.getAuthority());
        assertArrayEquals(PHOTO, activity.getContentResolver().openInputStream(uri).readAllBytes());
    }

    @Test
    public void shareWaSendsMediaUrisToWhatsAppOrAChooser() {
        bridge.shareWa("[\"" + IMAGE + "\"]");
        Intent one = inner(started());
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("image/jpeg", one.getType());
        bridge.shareWa("[\"" + IMAGE + "\",\"content://media/external/video/media/2\",\"file:///sdcard/a.jpg\"]");
        Intent two = inner(started());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, two.getAction());
        assertEquals("*/*", two.getType());
        assertEquals(2, two.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).size());
        bridge.shareWa("[\"file:///sdcard/a.jpg\"]");
        assertNull(started());
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(activity.getPackageManager()).installPackage(whatsApp);
        bridge.shareWa("[\"" + IMAGE + "\"]");
        assertEquals("com.whatsapp", started().getPackage());
    }

    @Test
    public void linksOpenOnlyTheAllowedSitesAndGalleryVideos() {
        for (String url : List.of("https://partner.example/a", "https://maker.example/b")) {
            bridge.openUrl(url);
            assertEquals(Uri.parse(url), started().getData());
        }
        bridge.openUrl("https://elsewhere.example/");
        assertNull(started());
        bridge.openVideo("content://media/external/video/media/2");
        assertEquals("video/mp4", started().getType());
        bridge.openVideo("file:///sdcard/a.mp4");
        assertNull(started());
    }

    @Test
    public void toExifCoordinateGivesDegreesMinutesSecondsWithoutTheSign() {
        assertEquals("36/1,50/1,546000/10000", MainActivity.toExifCoordinate(36.8485));
        assertEquals("36/1,50/1,546000/10000", MainActivity.toExifCoordinate(-36.8485));
    }
}
