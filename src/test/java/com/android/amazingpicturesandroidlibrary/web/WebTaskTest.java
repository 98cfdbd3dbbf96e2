/*
 * Runs WebTask commands against the album service and checks the broadcast each sends under
 * ACTION_LOGIN_USER, along with the credentials it leaves in AmazingPictureSettings. run() waits
 * for the task, lets the main looper deliver its result and reads the newest broadcast as "command
 * result errorCode". enter() saves typed credentials and empties the UCV pair, which a successful
 * VerifyAccount fills, so each check starts unverified.
 */
package com.android.amazingpicturesandroidlibrary.web;

import android.content.Intent;
import android.os.Looper;

import com.android.amazingpicturesandroidlibrary.StandInTest;
import com.android.amazingpicturesandroidlibrary.prefs.AmazingPictureSettings;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class WebTaskTest extends StandInTest {

    /** Runs the command as a host app does and returns "command result errorCode" of its broadcast. */
    private String run(WebTask.Commands command) throws Exception {
        // get() only waits for the background work; idling the main looper then runs what was
        // posted to it, and only after that is the broadcast read.
        new WebTask(app).execute(command).get();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> results = broadcasts(WebTask.ACTION_LOGIN_USER);
        // Broadcasts pile up across runs within one test, so the last one belongs to this command.
        return describe(results.get(results.size() - 1));
    }

    private static String describe(Intent result) {
        return result.getStringExtra(WebTask.EXTRA_COMMAND) + " " + result.getStringExtra(WebTask.EXTRA_RESULT)
                + " " + result.getStringExtra(WebTask.EXTRA_ERROR_CODE);
    }

    private void enter(String email, String password) {
        AmazingPictureSettings settings = new AmazingPictureSettings(app);
        settings.setCVEmail(email);
        settings.setCVPassword(password);
        settings.setUCVEmail("");
        settings.setUCVPassword("");
        settings.saveSettings();
    }

    @Test
    public void verifyAccountPromotesTheEnteredCredentials() throws Exception {
        enter("ben@example.com", "harbour");
        assertEquals("VerifyAccount SUCCESSFUL NONE", run(WebTask.Commands.VerifyAccount));
        // A new settings object reads what WebTask saved rather than values held in memory by this
        // test.
        AmazingPictureSettings settings = new AmazingPictureSettings(app);
        assertEquals("ben@example.com", settings.getUCVEmail());
        assertEquals("harbour", settings.getUCVPassword());
    }

    @Test
    public void verifyAccountTellsAWrongPasswordFromAnUnknownEmail() throws Exception {
        enter("ben@example.com", "wrong");
        // A known email with the wrong password and an unknown email get different error codes.
        assertEquals("VerifyAccount NOT_SUCCESSFUL INCORRECT_PASSWORD", run(WebTask.Commands.VerifyAccount));
        enter("nobody@example.com", "harbour");
        assertEquals("VerifyAccount NOT_SUCCESSFUL INCORRECT_EMAIL", run(WebTask.Commands.VerifyAccount));
        // After both failures the UCV email is still the empty string enter() left, so nothing was
        // promoted.
        assertEquals("", new AmazingPictureSettings(app).getUCVEmail());
    }

    @Test
    public void registerAccountCreatesANewAccountOnce() throws Exception {
        signIn("carla@example.com", "meadow");
        assertEquals("RegisterAccount SUCCESSFUL NONE", run(WebTask.Commands.RegisterAccount));
        // Registering the same address again is refused with EMAIL_EXISTS_ALREADY.
        assertEquals("RegisterAccount NOT_SUCCESSFUL EMAIL_EXISTS_ALREADY", run(WebTask.Commands.RegisterAccount));
        // GetAlbum succeeds yet still reports EMAIL_EXISTS_ALREADY, so that code comes with
        // success as well as failure.
        assertEquals("GetAlbum SUCCESSFUL EMAIL_EXISTS_ALREADY", run(WebTask.Commands.GetAlbum));
    }

    @Test
    public void sendEmailPasswordMailsKnownAccountsOnly() throws Exception {
        // No credentials are set here, so the account is whatever the test starts with; the
        // service records each address it mails.
        assertEquals("SendEmailPassword SUCCESSFUL NONE", run(WebTask.Commands.SendEmailPassword));
        assertEquals("[ann@example.com]", service.getSentMails().toString());
        signIn("nobody@example.com", "x");
        // Unlike VerifyAccount, an unknown address here fails with no INCORRECT_EMAIL code.
        assertEquals("SendEmailPassword NOT_SUCCESSFUL NONE", run(WebTask.Commands.SendEmailPassword));
    }

    @Test
    public void tasksRunBackToBackEachReportTheirOwnCommand() throws Exception {
        enter("ben@example.com", "harbour");
        // Both tasks finish before the looper is idled, so both broadcasts are delivered together
        // and their order is checked.
        new WebTask(app).execute(WebTask.Commands.VerifyAccount).get();
        new WebTask(app).execute(WebTask.Commands.SendEmailPassword).get();
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> results = broadcasts(WebTask.ACTION_LOGIN_USER);
        assertEquals("VerifyAccount SUCCESSFUL NONE", describe(results.get(0)));
        assertEquals("SendEmailPassword SUCCESSFUL NONE", describe(results.get(1)));
    }

    @Test
    public void aServiceThatCannotBeReachedIsNotSuccessful() throws Exception {
        // Stopping closes the service's HTTP sockets and its FTP server, so GetAlbum cannot
        // connect and reports NOT_SUCCESSFUL with no error code.
        standin.AlbumService.stop();
        assertEquals("GetAlbum NOT_SUCCESSFUL NONE", run(WebTask.Commands.GetAlbum));
    }
}
