/*
 * Robolectric tests that drive MainActivity through its static entry points and instance methods,
 * then read the results back through Robolectric shadows: decor-view flags, started intents,
 * dialogs, video state, window flags, cookies and the clipboard. Every test except the one about
 * the failed check first goes through a helper: startGame, or passLicenceCheck before the activity
 * is built. Static fields of MainActivity, such as the launch option, m_popup and the entered
 * text, carry values from one call to the next within a test. Several tests therefore depend on
 * the order of their calls.
 */
package com.valvirio.change;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.valvirio.android_googleplay.ffl2j.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {
    /**
     * The immersive-sticky full-screen set of flags. Assertions compare the decor view's flags
     * with it exactly, so any extra or missing flag fails them.
     */
    private static final int HIDDEN = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    /**
     * Robolectric removes the intent from its queue of started activities, so each call takes the
     * next one in order, and a call with none left gives null.
     */
    private static Intent nextStarted(MainActivity main) {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void screenShowsTheLayoutAndKeepsTheBarsHidden() throws Exception {
        MainActivity main = startGame();
        assertTrue(main.findViewById(R.id.mainview) instanceof FrameLayout);
        assertTrue(main.findViewById(R.id.videoView) instanceof VideoView);
        View decor = main.getWindow().getDecorView();
        assertEquals(HIDDEN, decor.getSystemUiVisibility());

        // Clearing the flags and then dispatching the change expects the activity's visibility
        // listener to put back the whole of HIDDEN.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(HIDDEN, decor.getSystemUiVisibility());
        // The flags are cleared this time without a dispatch, so only onKeyUp can restore them.
        // Volume up is not consumed, yet it still re-hides the bars.
        decor.setSystemUiVisibility(0);
        assertFalse(main.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertEquals(HIDDEN, decor.getSystemUiVisibility());

        // Back is consumed but does not finish the activity; volume down falls through as
        // unhandled.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertFalse(main.isFinishing());

        MainActivity.openExitDialog();
        AlertDialog exit = latestAlert();
        assertEquals(string(R.string.CLOSE_APP), message(exit));
        assertEquals(string(R.string.OK), exit.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The bars are shown again before the negative button is pressed, so the final assertion
        // proves that cancelling the exit dialog hides them.
        decor.setSystemUiVisibility(0);
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(HIDDEN, decor.getSystemUiVisibility());
    }

    @Test
    public void viewIntentGivesTheLaunchOptionOnce() throws Exception {
        // Without this, the activity leaves for BootActivity, as the next test shows.
        passLicenceCheck();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("game://open/7"))).setup();
        // The VIEW URI is copied into the static launch option, and the intent's data is cleared,
        // so a later resume cannot copy it a second time.
        assertEquals("game://open/7", MainActivity.getLaunchOption());
        assertNull(controller.get().getIntent().getData());
        // Clearing the option before pause and resume makes the null that follows prove that
        // resume does not read the URI again.
        MainActivity.setLaunchOption(null);
        controller.pause().resume();
        assertNull(MainActivity.getLaunchOption());
    }

    @Test
    public void withoutThePassedCheckTheScreenGoesBackToBoot() {
        // The licence check is skipped here, so setup sends the activity to BootActivity and
        // finishes it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(BootActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void appAndDeviceFacts() throws Exception {
        MainActivity main = startGame();
        assertTrue(MainActivity.getUseMemory() > 0);
        assertEquals(BootActivity.getObbPath(), MainActivity.getObbPath());
        // Setting BootActivity's static obbPath to null by reflection forces the fallback, which
        // is main.obb inside the activity's OBB directory.
        setStatic(BootActivity.class, "obbPath", null);
        assertEquals(main.getObbDir() + "/main.obb", MainActivity.getObbPath());
        assertEquals(1, MainActivity.getLanguage());
        String uuid = main.GetUUID();
        // The pattern requires a version-4 UUID in lower-case hex.
        assertTrue(uuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}"));
        // Two calls differ, so a new UUID is made on each call rather than kept.
        assertNotEquals(uuid, main.GetUUID());
        // The path is taken relative to the files directory, and the nested folder saves/slot1 is
        // created in full.
        MainActivity.createFolder("saves/slot1");
        assertTrue(new File(main.getFilesDir(), "saves/slot1").isDirectory());
        assertEquals(1, MainActivity.getVersionCode());
        assertEquals("1.0", MainActivity.getVersionName());
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        // Expects the current year, then month and day of one or two digits, then hours, minutes
        // and seconds, with no zero padding required and an optional plus sign before the hour.
        assertTrue(MainActivity.getCalender().matches(year + "/\\d{1,2}/\\d{1,2} \\+?\\d{1,2}:\\d{1,2}:\\d{1,2}"));
        // The value is wall-clock milliseconds, within one second of System.currentTimeMillis.
        assertTrue(Math.abs(MainActivity.getCurrentTime() - System.currentTimeMillis()) < 1000);
        assertEquals("OK", MainActivity.cl_storage_check());

        assertFalse(MainActivity.getKeyLock());
        // The key lock follows the keyguard's restricted input mode.
        shadowOf(main.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        assertTrue(MainActivity.getKeyLock());

        assertTrue(MainActivity.netWorkCheck(main));
        // With no active network info, the check reports offline.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(MainActivity.netWorkCheck(main));
    }

    @Test
    public void moviesPlayPauseResumeAndStop() throws Exception {
        MainActivity main = startGame();
        VideoView video = main.findViewById(R.id.videoView);
        ShadowVideoView shadow = shadowOf(video);
        // Index 1 plays raw resource movie_00e, and index 0 plays movie_00j. The shadow records a
        // resource path ending in the resource id.
        main.playAssertMedia(1, false);
        assertTrue(main.isPlayMedia());
        assertEquals(View.VISIBLE, video.getVisibility());
        assertTrue(shadow.getVideoPath().endsWith("/" + R.raw.movie_00e));
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

        // The position of 1500 ms set before the pause must still be there after rePlayMedia, and
        // the same file must be reloaded.
        video.seekTo(1500);
        main.pauseMedia();
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
        main.rePlayMedia();
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        assertTrue(shadow.getVideoPath().endsWith("/" + R.raw.movie_00e));
        assertEquals(1500, video.getCurrentPosition());

        main.stopMedia();
        // The view is not yet GONE when stopMedia returns, so the test waits on the condition
        // before checking the stop state.
        waitFor(() -> video.getVisibility() == View.GONE);
        assertEquals(ShadowVideoView.STOP, shadow.getCurrentVideoState());
        assertFalse(main.isPlayMedia());

        main.playAssertMedia(0, false);
        assertTrue(shadow.getVideoPath().endsWith("/" + R.raw.movie_00j));
    }

    @Test
    public void screenIsKeptOnWhileAsked() throws Exception {
        MainActivity main = startGame();
        MainActivity.sleepIdleTimerDisabled(true);
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        MainActivity.sleepIdleTimerDisabled(false);
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void linksOpenTheirPages() throws Exception {
        MainActivity main = startGame();
        String store = "https://play.google.com/store/apps/details?id=";
        // Both store links use the Play Store details URL, but for different ids.
        MainActivity.openFFP();
        String ffp = nextStarted(main).getDataString();
        MainActivity.openChange();
        String change = nextStarted(main).getDataString();
        assertTrue(ffp.startsWith(store) && change.startsWith(store));
        assertNotEquals(ffp, change);
        MainActivity.webTo("https://example.com/news");
        Intent web = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.com/news", web.getDataString());

        // Nothing handles the game's scheme here, so the web address opens.
        shadowOf(app()).checkActivities(true);
        // A browser activity is registered only for https VIEW intents. Only the fallback web
        // address can then resolve, and the gameapp scheme cannot.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, https);
        MainActivity.openLink("gameapp://open", "https://example.com/app");
        assertEquals("https://example.com/app", nextStarted(main).getDataString());
    }

    @Test
    public void textEntryGivesTheTypedOrTheGivenText() throws Exception {
        startGame();
        // Mode 0 gives a plain text field, and mode 1 gives a number field, as checked below.
        MainActivity.createEditText("abc", 0);
        AlertDialog dialog = latestAlert();
        EditText edit = (EditText) shadowOf(dialog).getView();
        assertEquals(InputType.TYPE_CLASS_TEXT, edit.getInputType());
        // The flag stays true while the dialog is open, and either button clears it.
        assertTrue(MainActivity.isEditTextExec());
        // The emoji is a surrogate pair of two chars. It comes back as a single "?", so "x?y"
        // shows that characters outside the basic plane are replaced.
        edit.setText("x\uD83D\uDE00y");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(MainActivity.isEditTextExec());
        assertEquals("x?y", MainActivity.getEditText());

        MainActivity.createEditText("12", 1);
        dialog = latestAlert();
        edit = (EditText) shadowOf(dialog).getView();
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());
        edit.setText("99");
        // Cancelling discards the typed "99" and leaves the text that was passed in, "12".
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(MainActivity.isEditTextExec());
        assertEquals("12", MainActivity.getEditText());
    }

    @Test
    public void textureGivesSizeAndPixelsOrNull() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, 0xFFFF0000);
        bitmap.setPixel(1, 0, 0xFF0000FF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The result is width, then height, then each pixel as ARGB, row by row. For this 2×1
        // image that gives 2, 1, then red, then blue.
        assertArrayEquals(new int[] {2, 1, 0xFFFF0000, 0xFF0000FF}, MainActivity.loadTexture(png.toByteArray()));
        // As on a device, bytes that are no image decode to nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Undecodable bytes give null rather than an exception.
        assertNull(MainActivity.loadTexture(new byte[] {1, 2, 3, 4}));
    }

    @Test
    public void webPopupShowsPagesAndKeepsTheLastOne() throws Exception {
        MainActivity main = startGame();
        // The cookie string is split on "; ", so a and b are stored as separate cookies for the
        // URL.
        MainActivity.popupWebView("https://example.com/news", "a=1; b=2");
        assertTrue(MainActivity.m_popup.isShowing());
        WebView web = (WebView) MainActivity.m_popup.getContentView();
        assertEquals("https://example.com/news", shadowOf(web).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie("https://example.com/news");
        assertTrue(cookies.contains("a=1") && cookies.contains("b=2"));

        // A link in a web page opens in place and is the one popupLastWebView shows again.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/next"));
        assertEquals("https://example.com/next", shadowOf(web).getLastLoadedUrl());
        // A null URL closes the popup, and m_popup is set back to null.
        MainActivity.popupWebView(null, null);
        assertNull(MainActivity.m_popup);
        // The page reopened is the one last navigated to in the popup, not the URL first passed.
        MainActivity.popupLastWebView();
        assertEquals("https://example.com/next",
                shadowOf((WebView) MainActivity.m_popup.getContentView()).getLastLoadedUrl());

        // Inline HTML reads from the assets, and its links go to another app.
        MainActivity.popupWebView("<p>news</p>", null);
        WebView html = (WebView) MainActivity.m_popup.getContentView();
        // Inline HTML is loaded with the assets' Resources folder as its base URL, so relative
        // paths resolve there.
        assertEquals("file:///android_asset/Resources/", shadowOf(html).getLastLoadDataWithBaseURL().baseUrl);
        // The return value is not checked here. What matters is that the link starts an outside
        // activity instead of loading in place.
        shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, "https://example.com/shop");
        assertEquals("https://example.com/shop", nextStarted(main).getDataString());

        // The text is put on the clipboard as the first item of the primary clip.
        MainActivity.copyText("code-123");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
