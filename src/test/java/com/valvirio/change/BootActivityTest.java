/*
 * Drives BootActivity under Robolectric through its licence check and checks which dialog or next
 * screen each outcome leads to. Tests answer the check themselves through allow and dontAllow.
 * Left alone, the check ends in the ERROR refusal, and each test relies on AppTestSupport
 * resetting the static state between runs.
 */
package com.valvirio.change;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.google.android.vending.licensing.Policy;
import com.valvirio.android_googleplay.ffl2j.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootActivityTest extends AppTestSupport {

    @Test
    public void launchTakesTheOptionAndPathThenTheRefusalClosesOnOk() throws Exception {
        // The launcher intent's data URI becomes MainActivity's launch option.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setData(Uri.parse("game://event/42"));
        BootActivity boot = Robolectric.buildActivity(BootActivity.class, launcher).setup().get();

        assertEquals("game://event/42", MainActivity.getLaunchOption());
        // Set during setup: the OBB folder plus a main.1.<package>.obb file name.
        assertEquals(app().getObbDir() + "/main.1.com.valvirio.android_googleplay.ffl2j.obb", BootActivity.getObbPath());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(string(R.string.CONNECTING), shadowOf(progress).getMessage().toString());

        // No allow call comes, so the check answers with the ERROR refusal on its own.
        AlertDialog error = waitForAlert();
        assertEquals(string(R.string.ERROR), message(error));
        assertFalse(BootActivity.getEndSucceeded());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(boot.isFinishing());
        assertNull(shadowOf(boot).getNextStartedActivity());
    }

    @Test
    public void retryAnswerOffersAnotherCheckOrCloses() throws Exception {
        BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
        waitForAlert();
        // A RETRY answer brings up the DOWNLOAD_ERROR dialog, which offers another try.
        boot.dontAllow(Policy.RETRY);
        idle();
        AlertDialog retry = waitForAlert();
        assertEquals(string(R.string.DOWNLOAD_ERROR), message(retry));

        // YES checks again; the server refuses again.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(string(R.string.ERROR), message(waitForAlert()));
        assertFalse(boot.isFinishing());

        boot.dontAllow(Policy.RETRY);
        idle();
        // NO on the retry dialog closes the screen.
        waitForAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(boot.isFinishing());
    }

    @Test
    public void allowStartsTheNextScreenAndLaterLaunchesSkipTheCheck() throws Exception {
        BootActivity boot = passLicenceCheck();
        assertEquals(DLActivity.class.getName(), shadowOf(boot).getNextStartedActivity().getComponent().getClassName());
        assertTrue(boot.isFinishing());

        // Counts the dialogs so far. The second launch must add none, since the static success
        // flag from the first launch skips the check.
        int dialogs = ShadowDialog.getShownDialogs().size();
        BootActivity again = Robolectric.buildActivity(BootActivity.class).setup().get();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(DLActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void allowGoesStraightToTheGameWhenTheDataFileIsValid() throws Exception {
        BootActivity first = Robolectric.buildActivity(BootActivity.class).setup().get();
        // The header's identifier and declared length match a 64-byte file, so allow skips the
        // download screen.
        writeDataFile(0x31435241, 64, 64);
        first.allow(Policy.LICENSED);
        waitFor(BootActivity::getEndSucceeded);
        assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancellingTheProgressDialogClosesWithoutStarting() throws Exception {
        BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
        // Cancels the CONNECTING progress dialog, the first dialog shown.
        ShadowDialog.getShownDialogs().get(0).cancel();
        idle();
        assertTrue(boot.isFinishing());
        boot.allow(Policy.LICENSED);
        // A late licence answer after closing must neither mark success nor start a screen; the
        // sleep gives any background work time to run.
        Thread.sleep(300);
        idle();
        assertFalse(BootActivity.getEndSucceeded());
        assertNull(shadowOf(boot).getNextStartedActivity());
    }
}
