/*
 * Exercises MainActivity's Play Games calls through its static entry points: sign-in state and the
 * autoSignIn preference, achievements, cloud save and load with their status strings, sign-in and
 * connection errors, and snapshot conflicts. Each test begins at startGame, with the licence check
 * passed, the game screen created and the player signed in, as the first assertions show.
 * Background saves and loads are polled with waitFor until their status string changes.
 */
package com.valvirio.change;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.valvirio.android_googleplay.ffl2j.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudTest extends AppTestSupport {
    /**
     * The snapshot name the app's save uses, so tests can open and commit it directly.
     */
    private static final String SAVE = "saveclouddata";

    private static boolean autoSignIn(Activity activity) {
        // Reads the preference MainActivity stores, counting a missing value as on.
        return activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getBoolean("autoSignIn", true);
    }

    @Test
    public void signInTogglesAndLogincheckTells() throws Exception {
        MainActivity main = startGame();
        // Status codes as asserted here: OK means signed in, IOX signed out, and NOCONNECT no
        // active network. Each signIn call flips both the state and the preference.
        assertEquals("OK", MainActivity.logincheck());
        MainActivity.signIn();
        assertEquals("IOX", MainActivity.logincheck());
        assertFalse(autoSignIn(main));
        MainActivity.signIn();
        idle();
        assertEquals("OK", MainActivity.logincheck());
        assertTrue(autoSignIn(main));
        // Removing the active network makes logincheck report NOCONNECT even while signed in.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("NOCONNECT", MainActivity.logincheck());

        assertEquals("OK", MainActivity.cloud_logout());
        assertEquals("IOX", MainActivity.logincheck());
        // With auto sign-in off, the next start stays signed out.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertFalse(MainActivity.isOKAchievement());
    }

    @Test
    public void achievementsUnlockOnlyWhenSignedIn() throws Exception {
        MainActivity main = startGame();
        MainActivity.signIn();
        // Dropped while signed out: the later list holds first_win alone, and this
        // showAchievements starts nothing.
        MainActivity.unlockAchievement("early");
        MainActivity.showAchievements();
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        MainActivity.signIn();
        idle();
        assertTrue(MainActivity.isOKAchievement());
        MainActivity.unlockAchievement("first_win");
        MainActivity.showAchievements();
        ShadowActivity.IntentForResult shown = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.RC_SHOW_ACHIEVE, shown.requestCode);
        // The achievements screen receives the unlocked names under the extra "unlocked".
        assertEquals("[first_win]", shown.intent.getStringArrayListExtra("unlocked").toString());

        // Signing out in the achievements screen signs out here too.
        shadowOf(main).receiveResult(shown.intent, GamesActivityResultCodes.RESULT_SIGN_OUT, null);
        assertFalse(MainActivity.isOKAchievement());
        assertFalse(autoSignIn(main));
    }

    @Test
    public void saveThenLoadGivesTheSameBytes() throws Exception {
        startGame();
        byte[] data = {1, 2, 3, 4, 5};
        // ST means the save has started; cloud_save_check turns OK once the data is written.
        assertEquals("ST", MainActivity.savearr(data));
        waitFor(() -> "OK".equals(MainActivity.cloud_save_check()));

        assertEquals("OK", MainActivity.cloud_load_first());
        // NG while the load runs in the background, then OK when its bytes are ready for loadarr.
        assertEquals("NG", MainActivity.cloud_load_second());
        waitFor(() -> "OK".equals(MainActivity.cloud_load_second()));
        assertArrayEquals(data, MainActivity.loadarr());
    }

    @Test
    public void saveResultFromTheSavedGamesScreenWritesTheBuffer() throws Exception {
        MainActivity main = startGame();
        MainActivity.savearr(new byte[] {7});
        waitFor(() -> "OK".equals(MainActivity.cloud_save_check()));

        // Clears the last save result so the check below waits for the new one.
        setStatic(MainActivity.class, "savesnapret", null);
        MainActivity.save_data = new byte[] {8};
        // Answers as the saved-games screen would, with the chosen save's metadata; the app writes
        // save_data into it.
        main.onActivityResult(9004, Activity.RESULT_OK,
                new Intent().putExtra("snapshotmeta", new SnapshotMetadata(SAVE, 0, null)));
        waitFor(() -> "OK".equals(MainActivity.cloud_save_check()));
        MainActivity.cloud_load_first();
        waitFor(() -> "OK".equals(MainActivity.cloud_load_second()));
        assertArrayEquals(new byte[] {8}, MainActivity.loadarr());

        // A save whose open fails is reported as an error, not as saved.
        setStatic(MainActivity.class, "savesnapret", null);
        main.onActivityResult(9004, Activity.RESULT_OK,
                new Intent().putExtra("snapshotmeta", new SnapshotMetadata("deleted", 0, null)));
        waitFor(() -> "ERRR".equals(MainActivity.cloud_save_check()));
    }

    @Test
    public void loadBeforeSignInRunsOnceConnected() throws Exception {
        startGame();
        MainActivity.signIn();
        // NG because the load waits for sign-in, then finishes once connected. With nothing saved,
        // loadarr gives no bytes.
        assertEquals("NG", MainActivity.cloud_load_first());
        waitFor(() -> "OK".equals(MainActivity.cloud_load_second()));
        assertTrue(MainActivity.isOKAchievement());
        assertArrayEquals(new byte[0], MainActivity.loadarr());
    }

    @Test
    public void signedOutSavesAndLoadsFail() throws Exception {
        MainActivity main = startGame();
        MainActivity.signIn();
        MainActivity.savearr(new byte[] {1});
        waitFor(() -> "ERRR".equals(MainActivity.cloud_save_check()));
        // While signed out, this load ends as LOGINNG.
        MainActivity.cloud_load_first2();
        waitFor(() -> "LOGINNG".equals(MainActivity.cloud_load_second()));

        // A sign-in that a load waits for fails: the load reports LOGINNG and the player is told.
        setStatic(MainActivity.class, "cloud_load_start", 0);
        assertEquals("NG", MainActivity.cloud_load_first());
        // RESULT_SIGN_IN_FAILED shows signin_failure through BaseGameUtils and turns auto sign-in
        // off, and the waiting load ends as LOGINNG.
        main.onActivityResult(MainActivity.RC_SIGN_IN, GamesActivityResultCodes.RESULT_SIGN_IN_FAILED, null);
        assertEquals("LOGINNG", MainActivity.cloud_load_second());
        assertEquals(string(R.string.signin_failure), message(latestAlert()));
        assertFalse(autoSignIn(main));
        // Any other result code shows signin_other_error.
        main.onActivityResult(MainActivity.RC_SIGN_IN, Activity.RESULT_CANCELED, null);
        assertEquals(string(R.string.signin_other_error), message(latestAlert()));
    }

    @Test
    public void withoutPlayServicesTheCloudCallsGiveNoSignIn() throws Exception {
        // As onCreate leaves it when Play services are missing: no client.
        startGame().googleApiClient = null;
        // With no client, a load cannot start and returns NG.
        assertEquals("NG", MainActivity.cloud_load_first());
        MainActivity.signIn();
        assertEquals("OK", MainActivity.cloud_logout());
        assertEquals("IOX", MainActivity.logincheck());
    }

    @Test
    public void connectionFailureIsShownOnceWithoutAResolution() throws Exception {
        MainActivity main = startGame();
        // A result with no pending intent has no resolution, so the fallback alert shows. A second
        // failure adds no dialog, as the unchanged latest alert shows.
        main.onConnectionFailed(new ConnectionResult(4, null));
        AlertDialog shown = latestAlert();
        assertEquals(string(R.string.signin_other_error), message(shown));
        main.onConnectionFailed(new ConnectionResult(4, null));
        assertSame(shown, latestAlert());
    }

    /** Commits copies opened at the same version: the first is kept, the others become conflicts. */
    private static void commitConcurrently(GoogleApiClient client, int copies) throws InterruptedException {
        // All copies open before any commit, so each starts from the same version. Copy i writes
        // 'A'+i, and the 5 ms sleep orders the commit times.
        Snapshot[] opened = new Snapshot[copies];
        for (int i = 0; i < copies; i++) {
            opened[i] = Games.Snapshots.open(client, SAVE, true).await().getSnapshot();
        }
        for (int i = 0; i < copies; i++) {
            opened[i].getSnapshotContents().writeBytes(new byte[] {(byte) ('A' + i)});
            Games.Snapshots.commitAndClose(client, opened[i], new SnapshotMetadataChange.Builder().build());
            Thread.sleep(5);
        }
    }

    @Test
    public void conflictsKeepTheNewerUpToThreeResolves() throws Exception {
        GoogleApiClient client = startGame().googleApiClient;
        // A then B, C: B is newer than A; the resolved B, written after C, is newer than C.
        commitConcurrently(client, 3);
        // Reopening brings up the conflicts; processSnapshotOpenResult resolves them and returns
        // the snapshot it keeps.
        Snapshot resolved = MainActivity.processSnapshotOpenResult(0, Games.Snapshots.open(client, SAVE, true).await(), 0);
        assertArrayEquals(new byte[] {'B'}, resolved.getSnapshotContents().readFully());

        commitConcurrently(client, 4);
        // Four copies give more conflicts than it resolves, so it returns null.
        assertNull(MainActivity.processSnapshotOpenResult(0, Games.Snapshots.open(client, SAVE, true).await(), 0));
    }
}
