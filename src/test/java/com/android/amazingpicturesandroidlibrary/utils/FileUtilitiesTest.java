/*
 * Checks that FileUtilities downloads, copies and writes icons under external storage, and that
 * all four writes return false while storage is unmounted. Each mounted test sets the storage
 * state through Robolectric's ShadowEnvironment first, then compares what was written with its
 * source. Downloaded bytes are checked against a second fetch of the same URL, copied text byte
 * for byte, and the icon by its decoded size. The download with a Context is also checked for its
 * final notification and the activity that notification opens.
 */
package com.android.amazingpicturesandroidlibrary.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.StandInTest;
import com.android.amazingpicturesandroidlibrary.home.FullImageActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FileUtilitiesTest extends StandInTest {

    private String photoUrl() {
        // Builds the photo address from the configured web service URL by swapping its cv/ segment
        // for photos/1002/full.jpg, so the rest of the URL is kept.
        return app.getString(R.string.cv_webservice_url).replace("cv/", "photos/1002/full.jpg");
    }

    private byte[] served() throws Exception {
        // Fetches the photo a second time, apart from FileUtilities, to get the expected bytes;
        // try-with-resources closes the stream.
        try (InputStream in = new URL(photoUrl()).openStream()) {
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies chunk by chunk until read returns -1 at the end of the stream; with a non-empty
        // buffer read does not return 0, so n > 0 stops only there.
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static File external(String path) {
        // Resolves a relative path against the external storage root, which is where the
        // assertions look for FileUtilities' output.
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    @Test
    public void downloadFileSavesThePhotoUnderExternalStorage() throws Exception {
        // Storage must be marked mounted first; the last test shows the same calls return false
        // otherwise.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(FileUtilities.downloadFile(photoUrl(), "Pictures/AP/1002.jpg"));
        assertArrayEquals(served(), Files.readAllBytes(external("Pictures/AP/1002.jpg").toPath()));
    }

    @Test
    public void downloadFileWithProgressEndsOnANotificationThatOpensTheViewer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(FileUtilities.downloadFile(photoUrl(), "Pictures/AP/copy.jpg", app));
        assertArrayEquals(served(), Files.readAllBytes(external("Pictures/AP/copy.jpg").toPath()));

        // Reads the notification posted under id 12 from the shadow NotificationManager; its
        // content text must report the download as complete.
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12);
        assertEquals("Download complete", shadowOf(done).getContentText().toString());
        // The pending intent can hold several saved intents; only the last one is checked for its
        // target activity.
        Intent[] opens = shadowOf(done.contentIntent).getSavedIntents();
        assertEquals(FullImageActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
    }

    @Test
    public void copyFileAndCopyIconWriteUnderExternalStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The source goes in the app's cache directory, which is internal storage, so creating it
        // does not depend on the external storage state.
        File source = new File(app.getCacheDir(), "source.txt");
        Files.write(source.toPath(), "the bytes".getBytes(StandardCharsets.UTF_8));
        assertTrue(FileUtilities.copyFile(source.getPath(), "AP/copy.txt"));
        assertEquals("the bytes", new String(Files.readAllBytes(external("AP/copy.txt").toPath()), StandardCharsets.UTF_8));

        // A 48 by 32 bitmap has unequal sides, so the decoded file proves that width and height
        // were kept and not swapped.
        Bitmap icon = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        assertTrue(FileUtilities.copyIcon(new BitmapDrawable(app.getResources(), icon), "AP/icon.png"));
        Bitmap written = BitmapFactory.decodeFile(external("AP/icon.png").getPath());
        assertEquals(48, written.getWidth());
        assertEquals(32, written.getHeight());
    }

    @Test
    public void nothingIsWrittenWhileStorageIsNotMounted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        File source = new File(app.getCacheDir(), "source.txt");
        Files.write(source.toPath(), "the bytes".getBytes(StandardCharsets.UTF_8));
        // The inputs are built as in the mounted tests, so the storage state is the only thing
        // this test changes.
        BitmapDrawable icon = new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

        assertFalse(FileUtilities.downloadFile(photoUrl(), "AP/a.jpg"));
        assertFalse(FileUtilities.downloadFile(photoUrl(), "AP/b.jpg", app));
        assertFalse(FileUtilities.copyFile(source.getPath(), "AP/c.txt"));
        assertFalse(FileUtilities.copyIcon(icon, "AP/d.png"));
        // Checks that not even the AP folder was created, not just that each call returned false.
        assertFalse(external("AP").exists());
    }
}
