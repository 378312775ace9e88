package com.valvirio.change;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.google.android.vending.licensing.Policy;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the app's tests share: a device with storage, a fresh process state, and waiting. */
public abstract class AppTestSupport {
    /** Static fields outlive a test in Robolectric's sandbox, as they would a screen in one process. */
    @Before
    public void freshProcess() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        // Robolectric keeps that folder for the whole run: no data file is left from another test.
        for (File left : app().getObbDir().listFiles()) {
            left.delete();
        }
        setStatic(BootActivity.class, "succeeded", false);
        setStatic(BootActivity.class, "obbPath", null);
        setStatic(DLActivity.class, "start", false);
        setStatic(MainActivity.class, "m_launchOption", null);
        setStatic(MainActivity.class, "m_sActivity", null);
        setStatic(MainActivity.class, "first_cloud_set", 0);
        setStatic(MainActivity.class, "cloud_load_start", 0);
        setStatic(MainActivity.class, "savesnapret", null);
        setStatic(MainActivity.class, "load_data", null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static AlertDialog waitForAlert() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    static String string(int id) {
        return app().getString(id);
    }

    /** Starts the launcher and passes its licence check by the test's own call of allow(). */
    static BootActivity passLicenceCheck() throws InterruptedException {
        BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
        boot.allow(Policy.LICENSED);
        waitFor(BootActivity::getEndSucceeded);
        return boot;
    }

    /** Starts the game screen as the app does, behind the passed licence check. */
    static MainActivity startGame() throws InterruptedException {
        passLicenceCheck();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(app()).clearNextStartedActivities();
        return main;
    }

    /** The format's key stream for the header's first 8 bytes, worked out apart from DLActivity. */
    private static final int[] HEADER_KEY = {53, 249, 52, 93, 227, 176, 247, 177};

    /** Writes a data file at BootActivity's path: a 16-byte header with the identifier and length. */
    static File writeDataFile(int identifier, int declaredLength, int fileLength) throws IOException {
        byte[] data = new byte[fileLength];
        byte[] header = new byte[0x10];
        for (int i = 0; i < 4; i++) {
            header[i] = (byte) (identifier >> (8 * i));
            header[4 + i] = (byte) (declaredLength >> (8 * i));
        }
        for (int i = 0; i < HEADER_KEY.length; i++) {
            header[i] ^= HEADER_KEY[i];
        }
        System.arraycopy(header, 0, data, 0, Math.min(header.length, fileLength));
        File file = new File(BootActivity.getObbPath());
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }
}
