/*
 * Runs the launch test below as a console program. main runs it through JUnit, and the test builds
 * BootActivity from a launcher intent under Robolectric. It then drives the main looper until a
 * dialog appears or about five seconds pass, and prints the launch option, the data file path, the
 * visible dialog and the next started screen. The exit status is 0 only when the test passes.
 */
package com.valvirio.change;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from its launcher, BootActivity, in Robolectric as Android would, and prints
 * what the screen then shows. -Dlaunch.uri=... adds a data URI to the launch intent.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // Runs only the launch method through JUnitCore, so RobolectricTestRunner still sets up
        // the Android sandbox as it would for any test.
        Result result = new JUnitCore().run(Request.method(Start.class, "launch"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // An empty default means no data URI is set on the intent.
        String uri = System.getProperty("launch.uri", "");
        if (!uri.isEmpty()) {
            intent.setData(Uri.parse(uri));
        }
        // The device has its shared storage, where the OBB folder lies.
        ShadowEnvironment.addExternalDir("sdcard");
        // setup drives the activity through create, start and resume.
        BootActivity boot = Robolectric.buildActivity(BootActivity.class, intent).setup().get();
        System.out.println("screen: BootActivity");
        System.out.println("launch option: " + MainActivity.getLaunchOption());
        System.out.println("data file: " + BootActivity.getObbPath());
        // The licence check runs on its own thread and answers on the UI thread.
        for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            // Each round sleeps and then runs what the main looper has queued, so an answer posted
            // from the check's thread can show its dialog.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(ShadowAlertDialog.getLatestAlertDialog());
        Intent next = shadowOf(boot).getNextStartedActivity();
        System.out.println("next screen: " + (next == null ? "none" : next.getComponent().getClassName()));
    }

    /**
     * Prints nothing for a missing or dismissed dialog; otherwise prints the title, the message,
     * and each visible positive or negative button in brackets.
     */
    private static void print(AlertDialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        StringBuilder line = new StringBuilder("dialog: ");
        line.append(shadowOf(dialog).getTitle()).append(" | ").append(shadowOf(dialog).getMessage());
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == Button.VISIBLE) {
                line.append(" [").append(button.getText()).append("]");
            }
        }
        System.out.println(line);
    }
}
