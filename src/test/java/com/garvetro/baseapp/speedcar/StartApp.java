/*
 * Runs Main under Robolectric as a scripted session rather than a check. start() launches Main,
 * then applies the steps from the system property one at a time and prints what a user would see
 * after each. print lists only the shown sections and records any activity opened for a result
 * into opened, so a later account: or cancel step answers the screen that an earlier step opened.
 * At the end the window is drawn with native graphics into a PNG.
 */
package com.garvetro.baseapp.speedcar;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvetro.baseapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts Main under Robolectric as Android would, prints the section shown with its labels and
 * saves a screenshot of the window as target/screenshot.png. Not a test: run it with
 * mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dsteps=...]
 * Steps, comma-separated, each followed by one second of play: a view's id taps it (btn_start),
 * +id holds it and -id lets go (+btn_left), back presses Back, a number waits that many ms more,
 * account:NAME answers the screen that the app opened (the sign-in screen) with that account and
 * cancel answers it with a cancel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    Main main;
    /**
     * Set by print; account: and cancel steps reply to it and fail with a NullPointerException if
     * nothing has been opened yet.
     */
    IntentForResult opened;

    @Test public void start() throws Exception {
        // Frames wait for run() to move the clock, so the second after each step is a second of
        // game time.
        ShadowChoreographer.setPaused(true);
        // The host plays any clip; a long one, as its looping slows down with every loop.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        main = Robolectric.buildActivity(Main.class).setup().get();
        run(100);
        print("start");
        // An absent property yields one empty step, which is skipped; steps are not trimmed, so a
        // space after a comma makes an id that is not found.
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.isEmpty()) continue;
            if (step.equals("back")) main.onBackPressed();
            else if (step.startsWith("account:") || step.equals("cancel")) {
                // The account name is the text after the first colon; for cancel, indexOf gives
                // -1, so substring(0) passes the whole word, but RESULT_CANCELED is sent.
                shadowOf(main).receiveResult(opened.intent, step.equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, step.substring(step.indexOf(':') + 1)));
            }
            else if (step.matches("\\d+")) run(Integer.parseInt(step));
            else if (step.startsWith("+") || step.startsWith("-")) view(step.substring(1)).setPressed(step.startsWith("+"));
            else view(step).performClick();
            run(1000);
            print(step);
        }
        View window = main.getWindow().getDecorView();
        // Sized to the decor view; a width or height of 0 would make createBitmap throw.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // The target folder must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }

    View view(String id) {
        // getIdentifier returns 0 for an unknown name, so a mistyped id finds no view and the
        // caller fails with a NullPointerException.
        return main.findViewById(main.getResources().getIdentifier(id, "id", main.getPackageName()));
    }

    void run(int ms) {
        for (int i = 0; i < ms / 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    void print(String step) {
        StringBuilder line = new StringBuilder("after " + step + (main.isFinishing() ? ": app closed" : ":"));
        for (int section : new int[] {R.id.main, R.id.game, R.id.result}) {
            // Only the sections shown now are listed, each followed by its visible labels.
            if (main.findViewById(section).isShown()) labels(main.findViewById(section), line.append(" section ").append(main.getResources().getResourceEntryName(section)));
        }
        IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        // Reading the next result request takes it off the shadow's queue, so each one is reported
        // once and kept in opened.
        if (next != null) line.append(" | opens ").append((opened = next).intent.getAction()).append(" (request ").append(next.requestCode).append(")");
        if (ShadowToast.getLatestToast() != null) line.append(" | toast: ").append(ShadowToast.getTextOfLatestToast());
        // Cleared so that a toast is reported only after the step that showed it.
        ShadowToast.reset();
        System.out.println(line);
    }

    void labels(View view, StringBuilder line) {
        // isShown is false if the view or any ancestor is hidden, so hidden children of a shown
        // section are skipped.
        if (!view.isShown()) return;
        // Buttons are TextViews too, so their captions print; getResourceEntryName throws for a
        // TextView without an id.
        if (view instanceof TextView) line.append(" [").append(main.getResources().getResourceEntryName(view.getId())).append(": ").append(((TextView) view).getText()).append("]");
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) labels(((ViewGroup) view).getChildAt(i), line);
    }
}
