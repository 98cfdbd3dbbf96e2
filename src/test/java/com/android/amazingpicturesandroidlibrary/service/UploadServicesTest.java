/*
 * Tests the upload services against the test album service and its FTP server. UploadImageService
 * sends a merged photo and its original. Retries are driven by alarms when the service or the FTP
 * server is down. XMLCheckService removes confirmed records and re-sends ones the server does not
 * know, and UploadUpdateService reports purchases; the services are also checked for not stopping
 * themselves after handling an intent. Each pending upload is three files in internal storage:
 * name.jpg, name-camera.jpg and a name.xml record whose Uploaded flag the services read and
 * update.
 */
package com.android.amazingpicturesandroidlibrary.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.amazingpicturesandroidlibrary.CVEncrypt;
import com.android.amazingpicturesandroidlibrary.R;
import com.android.amazingpicturesandroidlibrary.StandInTest;
import com.android.amazingpicturesandroidlibrary.models.FTPRequestObject;
import com.android.amazingpicturesandroidlibrary.utils.FileUtilities;

import org.apache.ftpserver.FtpServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.AlbumService;
import standin.AndroidHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadServicesTest extends StandInTest {
    /**
     * Prefix shared by the extra keys that these services read.
     */
    private static final String EXTRA = "com.android.amazingpicturesandroidlibrary.Service.extra.";

    /** A merged and an original photo in the pending-upload folder, with their record. */
    private FTPRequestObject pendingUpload(String name, boolean uploaded) throws Exception {
        // Small text files stand in the place of images, so the FTP checks can compare exact bytes
        // such as "merged p1".
        File dir = FileUtilities.getInternalStorageDire(app);
        File merged = new File(dir, name + ".jpg");
        File original = new File(dir, name + "-camera.jpg");
        Files.write(merged.toPath(), ("merged " + name).getBytes(StandardCharsets.UTF_8));
        Files.write(original.toPath(), ("original " + name).getBytes(StandardCharsets.UTF_8));
        // The email and password are encrypted with a CVEncrypt keyed by TOKEN and base64 encoded
        // once, and the same strings go into both the request and the XML record, so the two
        // agree.
        CVEncrypt encrypt = new CVEncrypt(TOKEN);
        FTPRequestObject request = new FTPRequestObject(merged.getName(), merged.getPath(), original.getName(),
                original.getPath(), 7, encrypt.encryptAsBase64("ann@example.com".getBytes()),
                encrypt.encryptAsBase64("sunrise".getBytes()));
        // The record copies the request's fields; LastUploaded is the current time in
        // milliseconds, and Uploaded comes from the argument.
        String record = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><FTPData><MergedFilename>" + merged.getName()
                + "</MergedFilename><MergedUrl>" + merged.getPath() + "</MergedUrl><UnmergedFilename>" + original.getName()
                + "</UnmergedFilename><CameraUrl>" + original.getPath() + "</CameraUrl><BorderId>7</BorderId><Email>"
                + request.getEmail() + "</Email><Password>" + request.getPassword() + "</Password><LastUploaded>"
                + System.currentTimeMillis() + "</LastUploaded><Uploaded>" + uploaded + "</Uploaded></FTPData>";
        Files.write(new File(dir, name + ".xml").toPath(), record.getBytes(StandardCharsets.UTF_8));
        return request;
    }

    private void upload(FTPRequestObject request) throws Exception {
        app.startService(new Intent(app, UploadImageService.class).putExtra(EXTRA + "FTP_REQUEST_OBJECT", request));
        AndroidHost.runStartedServices();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private void assertOnFtpServer(String... names) throws Exception {
        for (String name : names) {
            // Turns an FTP file name back into the local base name, for example "p1-camera.jpg"
            // into "p1", which expects the content "original p1", while "p1.jpg" expects "merged
            // p1".
            File local = new File(FileUtilities.getInternalStorageDire(app), name.replace(".jpg", "").replace("-camera", ""));
            String prefix = name.endsWith("-camera.jpg") ? "original " : "merged ";
            assertArrayEquals((prefix + local.getName()).getBytes(StandardCharsets.UTF_8),
                    Files.readAllBytes(new File(service.getFtpHome(), name).toPath()));
        }
    }

    @Test
    public void anUploadSendsBothPhotosByFtpAndDeletesTheMergedOne() throws Exception {
        FTPRequestObject request = pendingUpload("p1", false);
        upload(request);

        assertOnFtpServer("p1.jpg", "p1-camera.jpg");
        assertEquals(app.getString(R.string.cv_webservice_url).replace("cv/", "pickup/p1.jpg"),
                broadcasts("com.android.amazingpicturesandroidlibrary.Service.action.SEND_INFO").get(0)
                        .getStringExtra(EXTRA + "PICK_URL"));
        // A successful upload deletes the merged file, sets the record's Uploaded flag to true and
        // leaves no retry alarm.
        assertFalse(new File(request.getMergedUrl()).exists());
        // The record path comes from the merged path by replacing "jpg" with "xml", for example
        // p1.jpg with p1.xml.
        String record = new String(Files.readAllBytes(new File(request.getMergedUrl().replace("jpg", "xml")).toPath()));
        assertTrue(record, record.contains("<Uploaded>true</Uploaded>"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void anUploadWhileTheServiceIsDownIsRetriedByTheAlarm() throws Exception {
        AlbumService.stop();
        upload(pendingUpload("p2", false));
        ShadowAlarmManager.ScheduledAlarm retry = alarms().peekNextScheduledAlarm();
        long delay = retry.getTriggerAtMs() - System.currentTimeMillis();
        // The retry alarm must be set between 25 and 30 seconds ahead; the lower bound leaves room
        // for the time spent between scheduling and this check.
        assertTrue(String.valueOf(delay), delay > 25000 && delay <= 30000);

        // The service is restarted at the same URL so that the upload the alarm triggers can
        // succeed, and firing the alarm must queue exactly one service start.
        service = AlbumService.start(app.getString(R.string.cv_webservice_url));
        alarms().fireAlarm(retry);
        assertEquals(1, AndroidHost.runStartedServices());
        assertOnFtpServer("p2.jpg", "p2-camera.jpg");
    }

    @Test
    public void anUploadTheFtpServerDoesNotTakeIsRetriedByTheAlarm() throws Exception {
        ((FtpServer) ReflectionHelpers.getField(service, "mFtpServer")).stop();
        FTPRequestObject request = pendingUpload("p6", false);
        upload(request);

        // A failed transfer leaves one retry alarm, keeps the merged file and leaves the record's
        // Uploaded flag false.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertTrue(new File(request.getMergedUrl()).exists());
        String record = new String(Files.readAllBytes(new File(request.getMergedUrl().replace("jpg", "xml")).toPath()));
        assertTrue(record, record.contains("<Uploaded>false</Uploaded>"));
    }

    @Test
    public void servicesLeaveTheRequestsQueuedBehindOneToRun() throws Exception {
        // One request for each of three IntentServices, each with the extras that service reads.
        Intent[] requests = {
                new Intent(app, ThumbnailsService.class).putExtra(EXTRA + "COMMAND", EXTRA + "GET_THUBNAILS"),
                new Intent(app, GetOverlayService.class).putExtra(EXTRA + "COMMAND", EXTRA + "GET_OVERLAY")
                        .putExtra("com.android.amazingpicturesandroidlibrary.extra.OVERLAY_BARCODE", "SUMMER26"),
                new Intent(app, CombineImageService.class)};
        for (Intent request : requests) {
            // Each service is created and handles its intent directly, without the
            // started-services queue; isStoppedBySelf must stay false after handling.
            IntentService running = Robolectric.buildIntentService(
                    Class.forName(request.getComponent().getClassName()).asSubclass(IntentService.class), request)
                    .create().handleIntent().get();
            assertFalse(request.getComponent().getClassName(), shadowOf(running).isStoppedBySelf());
        }
    }

    @Test
    public void theBackgroundCheckDeletesConfirmedUploadsAndUploadsUnknownOnesAgain() throws Exception {
        // p3 is really uploaded, so its record says true, while p4's record says true but the
        // server never received it.
        FTPRequestObject confirmed = pendingUpload("p3", false);
        upload(confirmed);
        FTPRequestObject unknown = pendingUpload("p4", true);

        app.startService(new Intent(app, XMLCheckService.class));
        AndroidHost.runStartedServices();
        File confirmedRecord = new File(confirmed.getMergedUrl().replace("jpg", "xml"));
        Intent again = null;
        // The check finishes its work in the background, so this polls up to 200 times, 100 ms
        // apart, until the re-upload intent appears and the confirmed record is gone.
        for (int waited = 0; waited < 200 && (again == null || confirmedRecord.exists()); waited++) {
            Thread.sleep(100);
            if (again == null) {
                // Only the first started service is taken; later rounds only wait for the record
                // to be deleted.
                again = shadowOf(app).getNextStartedService();
            }
        }
        assertFalse(confirmedRecord.exists());
        assertEquals(UploadImageService.class.getName(), again.getComponent().getClassName());
        FTPRequestObject reupload = again.getParcelableExtra(EXTRA + "FTP_REQUEST_OBJECT");
        assertEquals(unknown.getMergedUrl(), reupload.getMergedUrl());
        assertEquals(unknown.getEmail(), reupload.getEmail());
    }

    private void purchase(String mergedName) throws Exception {
        app.startService(new Intent(app, UploadUpdateService.class).putExtra(EXTRA + "MERGED_FILENAME", mergedName));
        AndroidHost.runStartedServices();
    }

    @Test
    public void aPurchaseOfAnUploadedPhotoIsReported() throws Exception {
        upload(pendingUpload("p5", false));
        purchase("p5.jpg");
        // The service's purchase list must hold exactly the one name that was reported.
        assertEquals("[p5.jpg]", service.getPurchases().toString());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void aFailedPurchaseReportIsRetriedByTheUpdateAlarm() throws Exception {
        // A purchase report for a name that was never uploaded fails and schedules an alarm, whose
        // PendingIntent carries the RETRY_UPDATE_UPLOAD action.
        purchase("never-uploaded.jpg");
        ShadowAlarmManager.ScheduledAlarm retry = alarms().peekNextScheduledAlarm();
        Intent fired = shadowOf(retry.operation).getSavedIntent();
        assertEquals("com.android.amazingpicturesandroidlibrary.Receivers.action.RETRY_UPDATE_UPLOAD", fired.getAction());

        alarms().fireAlarm(retry);
        // The broadcast from the fired alarm is handled on the main looper, which starts
        // UploadUpdateService again with the same name; that service is not run, so no purchase is
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals(UploadUpdateService.class.getName(), again.getComponent().getClassName());
        assertEquals("never-uploaded.jpg", again.getStringExtra(EXTRA + "MERGED_FILENAME"));
        assertTrue(service.getPurchases().isEmpty());
    }
}
