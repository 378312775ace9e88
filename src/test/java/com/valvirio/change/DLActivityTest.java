/*
 * Tests DLActivity, the screen that checks the data file at BootActivity's path and otherwise
 * downloads it through CustomDownloaderService. setUp fixes that path and acts for the system by
 * creating the service and binding it for the downloader stub. Helpers grant the storage
 * permission, press YES on the download question, and hand over the service start the activity
 * asked for. The tests then check the dialogs for each downloader state, the header check on
 * written files, and which screen comes next.
 */
package com.valvirio.change;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.valvirio.android_googleplay.ffl2j.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DLActivityTest extends AppTestSupport {
    /**
     * The header identifier that writeDataFile stamps and initFileTable accepts; ID + 1 is
     * refused.
     */
    private static final int ID = 0x31435241;
    private CustomDownloaderService service;

    @Before
    public void setUp() {
        // get() builds the activity without running its lifecycle; initObbPath alone sets the
        // static path the data file goes to.
        Robolectric.buildActivity(BootActivity.class).get().initObbPath();
        // The system's part: it creates the downloader service and binds it for the stub.
        service = Robolectric.buildService(CustomDownloaderService.class).create().get();
        // Any bind to CustomDownloaderService now receives this service's binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), CustomDownloaderService.class), service.onBind(null));
    }

    private DLActivity startWithPermission() {
        // With the permission granted up front, no request is made and the download question shows
        // at once.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        DLActivity activity = Robolectric.buildActivity(DLActivity.class).setup().get();
        idle();
        return activity;
    }

    /** YES on the "download?" dialog. */
    private DLActivity startDownloading() {
        DLActivity activity = startWithPermission();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return activity;
    }

    /** The system starts the service that startDownloadServiceIfRequired asked for. */
    private void deliverServiceStart() {
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(CustomDownloaderService.class.getName(), started.getComponent().getClassName());
        // Delivered by hand with start id 1, since Robolectric only records the start.
        service.onStartCommand(started, 0, 1);
        idle();
    }

    private static String nextActivity(DLActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Null when the activity started no screen.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void downloadAskedThenTheUnlicensedServiceGivesTheRetryDialog() throws Exception {
        DLActivity activity = startWithPermission();
        AlertDialog ask = latestAlert();
        assertEquals(string(R.string.DOWNLOAD_START), message(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ProgressDialog progress = activity.dlg;
        assertTrue(progress.isShowing());
        // The service's licence check is refused in the test, which brings up the DOWNLOAD_ERROR
        // retry dialog.
        deliverServiceStart();
        AlertDialog retry = latestAlert();
        assertEquals(string(R.string.DOWNLOAD_ERROR), message(retry));

        // The dots move once a second.
        waitFor(() -> shadowOf(progress).getMessage().toString().equals(string(R.string.DOWNLOAD_DATA) + "."));

        // YES asks the service to go on; it checks the licence again and is refused again.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(latestAlert() != retry);
        assertEquals(string(R.string.DOWNLOAD_ERROR), message(latestAlert()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void headerCheck() throws Exception {
        // No file yet, so the check fails.
        assertFalse(DLActivity.initFileTable());
        writeDataFile(ID, 100, 100);
        assertTrue(DLActivity.initFileTable());
        writeDataFile(ID + 1, 100, 100);
        assertFalse(DLActivity.initFileTable());
        // Declared 100 but only 99 bytes written: the lengths must match.
        writeDataFile(ID, 100, 99);
        assertFalse(DLActivity.initFileTable());
        // An 8-byte file gets only the first 8 header bytes. Though declared and actual lengths
        // match, a file shorter than the 16-byte header is refused.
        writeDataFile(ID, 8, 8);
        assertFalse(DLActivity.initFileTable());
    }

    @Test
    public void validDataFileGoesStraightToTheGame() throws Exception {
        writeDataFile(ID, 32, 32);
        DLActivity activity = Robolectric.buildActivity(DLActivity.class).setup().get();
        // A valid file skips the download and goes straight to MainActivity.
        assertEquals(MainActivity.class.getName(), nextActivity(activity));
        assertTrue(activity.isFinishing());

        // startDownload with delete removes the file and sends the player to the download.
        DLActivity.startDownload(activity, true);
        assertFalse(new File(BootActivity.getObbPath()).exists());
        assertEquals(DLActivity.class.getName(), nextActivity(activity));

        // Reopened from the notification in a new process: the boot screen sets the path again.
        writeDataFile(ID, 32, 32);
        // Clears the path as a new process would have it, so DLActivity sends the player back to
        // BootActivity first.
        setStatic(BootActivity.class, "obbPath", null);
        DLActivity reopened = Robolectric.buildActivity(DLActivity.class).setup().get();
        assertEquals(BootActivity.class.getName(), nextActivity(reopened));
        assertTrue(reopened.isFinishing());
    }

    @Test
    public void permissionIsAskedAndTheAnswerCarriesOn() throws Exception {
        // Without the permission, it is requested and no dialog shows yet.
        DLActivity activity = Robolectric.buildActivity(DLActivity.class).setup().get();
        assertNull(latestAlert());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // A grant for request 1 leaves the progress dialog showing.
        assertTrue(activity.dlg.isShowing());

        DLActivity denied = Robolectric.buildActivity(DLActivity.class).setup().get();
        // Empty results count as a refusal, and the screen closes.
        denied.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(denied.isFinishing());

        // A download begun earlier in this process resumes without asking.
        DLActivity resumed = startWithPermission();
        assertTrue(resumed.dlg.isShowing());
    }

    @Test
    public void serviceStatesUpdateTheProgress() throws Exception {
        DLActivity activity = startDownloading();
        activity.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE);
        idle();
        // A missing SD card shows SAVE_ERROR.
        assertEquals(string(R.string.SAVE_ERROR), message(latestAlert()));

        // A pause by request resumes: the service checks again and is refused.
        activity.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
        idle();
        assertEquals(string(R.string.DOWNLOAD_ERROR), message(latestAlert()));

        activity.onDownloadStateChanged(IDownloaderClient.STATE_CONNECTING);
        // Connecting shows an indeterminate bar, and downloading switches to a measured one.
        assertTrue(activity.dlg.isIndeterminate());
        activity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
        assertFalse(activity.dlg.isIndeterminate());
    }

    @Test
    public void completionRechecksTheFile() throws Exception {
        DLActivity activity = startDownloading();
        // Completion with no data file written fails the recheck with ERROR.
        activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        waitFor(() -> latestAlert() != null
                && string(R.string.ERROR).equals(message(latestAlert())));

        DLActivity second = startDownloading();
        writeDataFile(ID, 40, 40);
        // With a valid file in place, completion opens the game and closes the screen.
        second.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        waitFor(second::isFinishing);
        assertEquals(MainActivity.class.getName(), nextActivity(second));
    }

    @Test
    public void backKeyAsksToCloseAndHoldsTheResume() throws Exception {
        DLActivity activity = startDownloading();
        // Back on the progress dialog asks whether to close the app.
        activity.dlg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog close = latestAlert();
        assertEquals(string(R.string.CLOSE_APP), message(close));

        // While it is open, a pause by request is not resumed.
        int dialogs = ShadowDialog.getShownDialogs().size();
        activity.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
        idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // YES closes the screen.
        close.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alarmRestartsTheDownloaderService() {
        // The alarm receiver restarts the downloader service from an empty intent.
        new CustomAlarmReceiver().onReceive(app(), new Intent());
        assertEquals(CustomDownloaderService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }
}
