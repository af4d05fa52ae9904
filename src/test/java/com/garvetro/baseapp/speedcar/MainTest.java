/*
 * Drives Main under Robolectric the way a player would: it taps views, holds buttons pressed and
 * moves the main looper's clock forward by hand. setUp pauses frame timing, clears the static exit
 * flag and the stub's held account, then launches, so every test starts on the menu with nobody
 * signed in. run advances scheduled time in 10 ms steps, while frames calls MOVE directly for an
 * exact frame count, and start empties the road so a test meets only the items it places. Calling
 * launch() again inside a test models a restart. The preferences, the stub account and the stub
 * leaderboard scores of the same process carry over into that restart.
 */
package com.garvetro.baseapp.speedcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ftsdk.identity.ExitActivity;
import com.garvetro.baseapp.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Drives Main as a player would, on a 1080x1920 screen (robolectric.properties). */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Replaced by every launch(); the lifecycle test drives pause, resume and destroy through it.
     */
    ActivityController<Main> controller;
    /**
     * The activity of the latest launch; signButtonSignsInAndOut points it back at an earlier
     * instance to tap that one.
     */
    Main m;

    @Before public void setUp() {
        // Frames come only as the clock moves, so that a run of the game takes the time it says.
        ShadowChoreographer.setPaused(true);
        // The host plays any clip; a long one, as its looping slows down with every loop.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Relaunching does not reset a static field, so it is cleared here before the first
        // launch; assertLeaves changes it.
        GlobalVars.CH_DATE = false;
        // Clears the stub's static account so that a sign-in left from another test cannot make
        // Main start signed in.
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
        launch();
    }

    void launch() {
        // setup() takes the activity through create, start, postCreate, resume and visible in one
        // call.
        controller = Robolectric.buildActivity(Main.class).setup();
        m = controller.get();
        // With frames paused, these 100 ms let the first frames run; a view that has not been laid
        // out reports width 0, and tests read sizes right after launch.
        run(100);
    }

    /** Lets the game run for ms milliseconds, one 10 ms frame at a time. */
    void run(int ms) {
        // ms / 10 truncates, so run(1050) idles 105 times but run(15) only once; each idleFor
        // moves the clock 10 ms and runs everything due by then, frames included.
        for (int i = 0; i < ms / 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Runs exactly n frames of the race, keeping one frame pending as the game does. */
    void frames(int n) {
        // MOVE is called directly, so no clock time passes and the countdown cannot tick; removing
        // the queued MOVE first keeps it from adding one more frame when the test next idles.
        for (int i = 0; i < n; i++) { m.h.removeCallbacks(m.MOVE); m.MOVE.run(); }
    }

    View view(int id) { return m.findViewById(id); }
    String text(int id) { return ((TextView) view(id)).getText().toString(); }
    void tap(int id) { view(id).performClick(); }
    /**
     * Scales expected lengths with Main's own DpToPx, so assertions match its positions whatever
     * that conversion gives.
     */
    float u(float units) { return m.DpToPx(units); }

    void start() {
        // The tap has already placed the items, so the hiding below overrides Main's placement.
        tap(R.id.btn_start);
        // Nothing on the road but what a test puts there.
        for (ImageView v : m.cars) v.setVisibility(View.GONE);
        for (ImageView v : m.coins) v.setVisibility(View.GONE);
        for (ImageView v : m.times) v.setVisibility(View.GONE);
    }

    /**
     * The 4100 ms follow timeUpStopsTheRaceAndShowsTheResult, where the result section is expected
     * after 1050 + 2850 + 200 ms.
     */
    void timeUp() { m.t = 1; run(4100); }

    /**
     * Plays one race that ends on time with the given score; best is the value the result screen
     * should keep, e.g. 15 and then 5 gives Best: 15.
     */
    void assertResult(int score, int best) {
        start();
        m.score = score;
        timeUp();
        assertEquals("Score: " + score, text(R.id.txt_result));
        assertEquals("Best: " + best, text(R.id.txt_high_result));
    }

    /**
     * Takes the activity Main started for a result and answers it; request code 100 is the one
     * Main uses for sign-in, and the stub GoogleSignInApi reads the returned Intent.
     */
    void answerSignIn(int resultCode, Intent data) {
        IntentForResult request = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(100, request.requestCode);
        shadowOf(m).receiveResult(request.intent, resultCode, data);
    }

    /**
     * The account-name extra makes the stub sign that account in, and the same name then keys that
     * account's leaderboard scores.
     */
    void signIn(String name) {
        tap(R.id.btn_sign);
        answerSignIn(Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
    }

    /**
     * Needs an account signed in, because the stub's getLeaderboardsClient calls getDisplayName on
     * it. The stub task completes at once, so best[0] is set before the return. Null means no
     * score was ever submitted for this account.
     */
    Long leaderboardBest() {
        LeaderboardScore[] best = new LeaderboardScore[1];
        Games.getLeaderboardsClient(m, GoogleSignIn.getLastSignedInAccount(m))
                .loadCurrentPlayerLeaderboardScore(m.getString(R.string.leaderboard), 2, 0).addOnSuccessListener(data -> best[0] = data.get());
        return best[0] == null ? null : best[0].getRawScore();
    }

    /**
     * Each pass relaunches with the flag off or on. With it off, the test expects finishing with
     * no next activity; with it on, it expects ExitActivity to be started.
     */
    void assertLeaves(Runnable leave) {
        for (boolean chDate : new boolean[] {false, true}) {
            GlobalVars.CH_DATE = chDate;
            launch();
            leave.run();
            assertTrue(m.isFinishing());
            Intent next = shadowOf(m).getNextStartedActivity();
            assertEquals(chDate ? ExitActivity.class.getName() : null, next == null ? null : next.getComponent().getClassName());
        }
    }

    /**
     * ShadowCloseGuard gathers CloseGuard warnings as Throwables whose stacks show where each
     * resource was opened; the loop below fails on any opened from Main.
     */
    @Config(shadows = ShadowCloseGuard.class)
    @Test public void launchOpensTheMenuWithMusicFontAndScaledViews() {
        assertEquals(View.VISIBLE, view(R.id.main).getVisibility());
        assertFalse(view(R.id.game).isShown());
        assertFalse(view(R.id.result).isShown());
        assertTrue(m.mp.isPlaying());
        // 0.2 is the unmuted music level; the sound and background tests expect the same value.
        assertEquals(0.2f, shadowOf(m.mp).getLeftVolume(), 0);
        assertEquals("CooperBlack.otf", shadowOf(((TextView) view(R.id.txt_time)).getTypeface()).getFontDescription().getFamilyName());
        assertEquals((int) u(50), view(R.id.btn_play).getWidth());
        // The sound assets that the launch opened are closed again.
        for (Throwable open : ShadowCloseGuard.getErrors())
            for (StackTraceElement at : open.getStackTrace()) assertFalse(at.toString(), at.getClassName().equals(Main.class.getName()));
    }

    @Test public void launchRestoresAHeldSessionWithoutAnyScreen() {
        signIn("ann");
        // Reopening while the stub still holds the account must show Sign out without requesting
        // any sign-in screen.
        launch();
        assertEquals("Sign out", text(R.id.btn_sign));
        assertNull(shadowOf(m).getNextStartedActivityForResult());
    }

    @Test public void startPlacesTheRaceAndCountsDown() {
        tap(R.id.btn_start);
        assertTrue(view(R.id.game).isShown());
        assertEquals("20", text(R.id.txt_time));
        // The hero is centred on the 1080 px wide screen, (1080 - width) / 2, with no tolerance.
        assertEquals((1080 - m.hero.getWidth()) / 2, m.hero.getX(), 0);
        // road0's bottom is on the 1920 px screen edge within 0.1 units, and road1 is stacked
        // directly above it.
        assertEquals(1920 - m.road0.getHeight(), m.road0.getY(), u(0.1f));
        assertEquals(m.road0.getY() - m.road1.getHeight(), m.road1.getY(), 0.01);
        for (int i = 0; i < 3; i++) {
            // Coins are centred on x 540 and spaced u(52) apart: for i = 0 the centre is 540 -
            // u(52), and for i = 2 it is 540 + u(52).
            assertEquals(540 - m.coins.get(i).getWidth() / 2f + (i - 1) * u(52), m.coins.get(i).getX(), 0.01);
            // Cars start above the screen, between half a screen and one and a half screens up
            // (-960 to -2880 px), with 20 px of slack.
            assertTrue(m.cars.get(i).getY() <= -960 && m.cars.get(i).getY() >= -2880 - 20);
            // Time pickups start at least six screen heights above.
            assertTrue(m.times.get(i).getY() <= -6 * 1920);
        }
        // Hidden so that no crash ends the race during the second of idling.
        for (ImageView car : m.cars) car.setVisibility(View.GONE);
        // 1050 ms leaves 50 ms of margin past the first one-second tick.
        run(1050);
        assertEquals("19", text(R.id.txt_time));
        // The controls should still be fully opaque after about a second and faded out after about
        // four.
        assertEquals(1f, view(R.id.controls).getAlpha(), 0);
        run(3000);
        assertEquals(0f, view(R.id.controls).getAlpha(), 0.01);
    }

    @Test public void drivingSteersWithinTheSpeedCapBrakesAndStaysOnTheRoad() {
        view(R.id.btn_left).setPressed(true);
        start();
        assertEquals(0f, m.speed_x, 0); // no steering at rest
        view(R.id.btn_left).setPressed(false);
        // With no steering, 79 frames reach the forward cap, so speed_y is expected to equal u(8).
        frames(79);
        assertEquals(u(8), m.speed_y, 0.001);

        view(R.id.btn_left).setPressed(true);
        // Three frames of left give speed_x -u(1) and a -3 degree tilt; at the right edge below,
        // the halved speed gives 1.5 degrees.
        frames(3);
        assertEquals(-u(1), m.speed_x, 0.001);
        assertEquals(-3f, m.hero.getRotation(), 0.001);
        // 200 frames push the hero into the left edge, expected at 75 units left of the 540 px
        // centre.
        frames(200);
        assertEquals(540 - u(75), m.hero.getX(), 0.001);
        view(R.id.btn_left).setPressed(false);
        view(R.id.btn_right).setPressed(true);
        frames(300);
        // The right edge mirrors it: the hero's right side stops at 540 + u(75).
        assertEquals(540 - m.hero.getWidth() + u(75), m.hero.getX(), 0.001);
        assertEquals(1.5f, m.hero.getRotation(), 0.001); // the edge halves the capped speed

        run(1000); // the road loops while the race runs
        view(R.id.btn_break).setPressed(true);
        frames(10);
        // Braking scales speed_y by 0.95 per frame, so 10 frames leave u(8) * 0.95^10, about 0.60
        // of the cap.
        assertEquals(u(8) * Math.pow(0.95, 10), m.speed_y, 0.01);

        // Sorted by y, the three tiles must be exactly one tile height apart, and the lowest must
        // not have passed y 1920.
        float[] tiles = {m.road0.getY(), m.road1.getY(), m.road2.getY()};
        Arrays.sort(tiles);
        assertTrue(tiles[2] <= 1920);
        assertEquals(m.road0.getHeight(), tiles[1] - tiles[0], 0.01);
        assertEquals(m.road0.getHeight(), tiles[2] - tiles[1], 0.01);
    }

    @Test public void pickupsAddScoreAndTimeThenRespawn() {
        start();
        ImageView coin = m.coins.get(1), time = m.times.get(1);
        for (ImageView item : new ImageView[] {coin, time}) {
            item.setVisibility(View.VISIBLE);
            // Putting both items 20 px below the hero's top makes them overlap the hero on the
            // next frame.
            item.setY(m.hero.getY() + 20);
        }
        frames(1);
        // One frame collects both items: the coin adds 5 to the score and the time pickup raises
        // the clock from 20 to 30.
        assertEquals(5, m.score);
        assertEquals("30", text(R.id.txt_time));
        assertEquals(View.GONE, coin.getVisibility());
        assertEquals(View.GONE, time.getVisibility());

        // Just past u(50) below the 1920 px bottom counts as passed, so the next frame must
        // respawn both above, with the time pickup again six screens up.
        coin.setY(1920 + u(50) + 1);
        time.setY(1920 + u(50) + 1);
        frames(1);
        assertEquals(View.VISIBLE, coin.getVisibility());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(coin.getY() <= u(1) && time.getY() <= -6 * 1920 + u(1));
    }

    @Test public void crashExplodesStopsTheClockAndShowsTheResult() {
        start();
        ImageView car = m.cars.get(1);
        car.setVisibility(View.VISIBLE);
        // The same overlap as the pickups, but a car ends the race.
        car.setY(m.hero.getY() + 20);
        frames(1);
        assertEquals(View.GONE, m.hero.getVisibility());
        assertEquals(View.GONE, view(R.id.btn_play).getVisibility());
        assertEquals("Game over", text(R.id.mess));
        // The explosion's centre must match the hero's centre within 1 px.
        assertEquals(m.hero.getX() + m.hero.getWidth() / 2f, m.explode.getX() + m.explode.getWidth() / 2f, 1);
        run(2900);
        // The clock stays at 20 because the crash stopped it, and the result appears between 2900
        // and 3100 ms after the crash.
        assertEquals("20", text(R.id.txt_time));
        assertTrue(view(R.id.game).isShown());
        run(200);
        assertTrue(view(R.id.result).isShown());
    }

    @Test public void timeUpStopsTheRaceAndShowsTheResult() {
        start();
        m.t = 1;
        // One tick after t is set to 1 should bring the label to 0.
        run(1050);
        assertEquals("0", text(R.id.txt_time));
        assertEquals("Time is up!", text(R.id.mess));
        // The road must not move during the 2850 ms after time is up.
        float road = m.road0.getY();
        run(2850);
        assertEquals(road, m.road0.getY(), 0);
        run(200);
        assertTrue(view(R.id.result).isShown());
    }

    @Test public void resultShowsScoreAndKeepsTheBestAcrossRestarts() {
        assertResult(15, 15);
        tap(R.id.btn_home);
        assertTrue(view(R.id.main).isShown());

        // After a relaunch a score of 5 still shows Best: 15, so the best must be stored outside
        // the activity.
        launch();
        assertResult(5, 15);
        // btn_start2 on the result screen starts another race; tapping the result section itself
        // returns to the menu.
        tap(R.id.btn_start2);
        assertTrue(view(R.id.game).isShown());
        timeUp();
        tap(R.id.result);
        assertTrue(view(R.id.main).isShown());
    }

    @Test public void pauseFreezesRoadAndClockUntilResumed() {
        start();
        run(500);
        // After half a second of racing, the pause must freeze both road0 and the clock for 2000
        // ms; a second tap resumes them, and the clock reaches 19 within the next 1000 ms.
        tap(R.id.btn_play);
        float road = m.road0.getY();
        run(2000);
        assertEquals(road, m.road0.getY(), 0);
        assertEquals("20", text(R.id.txt_time));
        tap(R.id.btn_play);
        run(1000);
        assertTrue(m.road0.getY() != road);
        assertEquals("19", text(R.id.txt_time));
    }

    @Test public void soundButtonMutesAndIsKeptAcrossRestarts() {
        // Muting sets the volume to 0 and relabels the button Sound; the setting must survive
        // launch().
        tap(R.id.btn_sound);
        assertEquals("Sound", text(R.id.btn_sound));
        assertEquals(0f, shadowOf(m.mp).getLeftVolume(), 0);
        launch();
        assertEquals("Sound", text(R.id.btn_sound));
        assertEquals(0f, shadowOf(m.mp).getLeftVolume(), 0);
        tap(R.id.btn_sound);
        assertEquals("Mute", text(R.id.btn_sound));
        assertEquals(0.2f, shadowOf(m.mp).getLeftVolume(), 0);
    }

    @Test public void backDropsTheRaceLeavesTheResultAndThenTheApp() {
        start();
        run(100);
        // Back during a race returns to the menu and must leave neither MOVE nor TIMER pending.
        m.onBackPressed();
        assertTrue(view(R.id.main).isShown());
        assertFalse(m.h.hasCallbacks(m.MOVE) || m.h.hasCallbacks(m.TIMER));
        start();
        timeUp();
        // Back on the result screen goes to the menu, and a third Back, from the menu, must leave
        // the app.
        m.onBackPressed();
        assertTrue(view(R.id.main).isShown());
        assertLeaves(() -> m.onBackPressed());
    }

    @Test public void exitLeavesTheApp() {
        assertLeaves(() -> tap(R.id.btn_exit));
    }

    @Test public void signButtonSignsInAndOut() {
        signIn("ann");
        assertEquals("Sign out", text(R.id.btn_sign));
        tap(R.id.btn_sign);
        assertEquals("Sign in", text(R.id.btn_sign));

        tap(R.id.btn_sign);
        // A cancel carries no data, so the stub fails with a null message, and Main is expected to
        // show its own Sign-in failed text.
        answerSignIn(Activity.RESULT_CANCELED, null);
        assertEquals("Sign-in failed", ShadowToast.getTextOfLatestToast());
        tap(R.id.btn_sign);
        // RESULT_OK without an account name still fails in the stub, and its status message
        // becomes the toast.
        answerSignIn(Activity.RESULT_OK, new Intent().putExtra("status_message", "No network"));
        assertEquals("No network", ShadowToast.getTextOfLatestToast());
        assertEquals("Sign in", text(R.id.btn_sign));

        // An account held by another screen signs in silently.
        Main menu = m;
        launch();
        signIn("bob");
        m = menu;
        tap(R.id.btn_sign);
        assertEquals("Sign out", text(R.id.btn_sign));
        assertNull(shadowOf(m).getNextStartedActivityForResult());
    }

    @Test public void leaderboardSignsInFirstThenOpens() {
        // While signed out, the leaderboard asks for sign-in first (request 100); after cat signs
        // in, the leaderboard screen is requested with code 200.
        tap(R.id.btn_leaderboard);
        answerSignIn(Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "cat"));
        assertEquals(200, shadowOf(m).getNextStartedActivityForResult().requestCode);

        // checkActivities(true) makes starting an Intent that no activity handles throw; the
        // leaderboard Intent has no handler, so Main is expected to catch that and show the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(R.id.btn_leaderboard);
        assertEquals("Play Games is not installed", ShadowToast.getTextOfLatestToast());
    }

    @Test public void signInSyncsTheBestScoreBothWays() {
        signIn("eve");
        assertNull(leaderboardBest());
        start();
        m.score = 5;
        timeUp();
        // Finishing a race while signed in must submit the score.
        assertEquals(Long.valueOf(5), leaderboardBest());

        // A better score of 50 is submitted directly for the same account; signing eve out and in
        // again must bring it into m.sp under "score".
        Games.getLeaderboardsClient(m, GoogleSignIn.getLastSignedInAccount(m)).submitScore(m.getString(R.string.leaderboard), 50);
        tap(R.id.btn_home);
        // This tap signs eve out, so signIn's own tap opens the sign-in screen again.
        tap(R.id.btn_sign);
        signIn("eve");
        assertEquals(50, m.sp.getInt("score", 0));

        tap(R.id.btn_sign);
        // fay has no scores, so the local best of 50 must be pushed to her leaderboard entry on
        // sign-in.
        signIn("fay");
        assertEquals(Long.valueOf(50), leaderboardBest());
    }

    @Test public void backgroundSilencesMusicAndDestroyStopsTimers() {
        start();
        // Pausing must silence the music, and resuming must restore 0.2.
        controller.pause();
        assertEquals(0f, shadowOf(m.mp).getLeftVolume(), 0);
        controller.resume();
        assertEquals(0.2f, shadowOf(m.mp).getLeftVolume(), 0);
        tap(R.id.btn_sound);
        // Once muted, a resume must not bring the volume back.
        controller.pause().resume();
        assertEquals(0f, shadowOf(m.mp).getLeftVolume(), 0);
        // Regaining focus is expected to set the three immersive flags; the mask ignores all other
        // flags.
        m.onWindowFocusChanged(true);
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(hidden, m.getWindow().getDecorView().getSystemUiVisibility() & hidden);
        // Destroying during a race must cancel both posted runnables.
        controller.pause().stop().destroy();
        assertFalse(m.h.hasCallbacks(m.MOVE) || m.h.hasCallbacks(m.TIMER));
    }
}
