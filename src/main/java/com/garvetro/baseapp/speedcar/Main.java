/*
 * Runs a top-down driving game with three screen sections (menu, game and result), switched by
 * show_section. START resets the game state and places the sprites, and then the Handler h drives
 * play. MOVE reposts itself every 10 ms to scroll the roads, cars, time bonuses and coins by the
 * hero's speed and to test collisions, while TIMER counts the clock down once per second. A crash
 * or an empty clock posts STOP three seconds later, which halts both loops, stores the best score
 * in shared preferences and shows the result section. Music, sound effects and a stored mute flag
 * sit alongside optional Play Games sign-in, which syncs the stored high score with a leaderboard
 * in both directions.
 */
package com.garvetro.baseapp.speedcar;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ftsdk.identity.ExitActivity;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.orhanobut.logger.Logger;
import com.garvetro.baseapp.R;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every size and position goes through DpToPx, which scales by the longer screen side rather than
 * by density, so SCALE in onCreate and the placements in START agree with each other.
 */
public class Main extends Activity {

    SharedPreferences sp;
    /**
     * Shared editor used only by the sound toggle; the other writes open a fresh editor with
     * sp.edit().
     */
    SharedPreferences.Editor ed;

    /**
     * Posts to the main thread. MOVE, TIMER and STOP are all queued here, so removing those three
     * callbacks stops every game loop.
     */
    final Handler h = new Handler();

    ImageView hero, road0, road1, road2, explode;
    /**
     * Each list holds three lanes: index 0 is the left lane, 1 the middle and 2 the right,
     * matching the X offsets set in START.
     */
    final List<ImageView> cars = new ArrayList<ImageView>();
    final List<ImageView> times = new ArrayList<ImageView>();
    final List<ImageView> coins = new ArrayList<ImageView>();
    /**
     * Parallel to cars by index: the pixel speed at which each car pulls ahead, replaced whenever
     * random_car respawns that car.
     */
    final List<Float> cars_speed = new ArrayList<Float>();

    MediaPlayer mp;
    SoundPool sndpool;
    /**
     * Cleared in onPause and set in onResume; every effect playback checks it, so no effect plays
     * while the activity is in the background.
     */
    boolean isForeground = true;
    /**
     * Sound IDs returned by SoundPool.load; if a load throws, that ID and all later ones stay at
     * their default of 0.
     */
    int snd_result, snd_explode, snd_coin, snd_time, snd_time_up, snd_game_over, snd_go;

    ObjectAnimator anim_controls;
    AnimationDrawable anim_explode;

    /**
     * Which of main, game or result is visible; onBackPressed branches on it.
     */
    int current_section = R.id.main;

    int screen_width;
    int screen_height;

    /**
     * Tuning constants in DpToPx units: max_speed is the top forward speed per frame, max_turn the
     * top sideways speed, and max_rotation the tilt in degrees at max_turn.
     */
    final float max_speed = 8;
    final float max_turn = 1;
    final float max_rotation = 3;

    int score;
    /**
     * Seconds left on the clock; START sets it to 20 and each time bonus adds added_time.
     */
    int t;
    final int added_time = 10;

    /**
     * Pixels per MOVE frame: a positive speed_y scrolls the world down, and a negative speed_x
     * moves the hero left.
     */
    float speed_y;
    float speed_x;

    /**
     * Last toast shown, kept so TOAST can cancel it before showing the next one.
     */
    Toast toast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        Logger.d("MAIN GAME");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        ed = sp.edit();

        // When Play Games is enabled and the last account already holds the games scopes, sign-in
        // completes here with no prompt.
        if(getResources().getBoolean(R.bool.connect_games)) {
            if (GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(this), GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN.getScopeArray()))
                onSignIn();
        }

        hero = findViewById(R.id.hero);
        road0 = findViewById(R.id.road0);
        road1 = findViewById(R.id.road1);
        road2 = findViewById(R.id.road2);
        explode = findViewById(R.id.explode);

        // Music starts looping at zero volume and is raised to 0.2 below only when not muted; if
        // the asset fails to open or prepare, the game runs silent and startup continues.
        mp = new MediaPlayer();
        try {
            AssetFileDescriptor afd = getAssets().openFd("snd_bg.mp3");
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setLooping(true);
            mp.setVolume(0f, 0f);
            mp.prepare();
            mp.start();
        } catch (Exception ignored) { }
        // A muted state shows the btn_sound label, and unmuted keeps the layout's label; the click
        // handler swaps between btn_sound and btn_mute in the same way.
        if(sp.getBoolean("mute", false)) ((Button)findViewById(R.id.btn_sound)).setText(getString(R.string.btn_sound));
        else mp.setVolume(0.2f, 0.2f);

        // At most three effects can sound at the same time.
        sndpool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        try {
            snd_result = load_sound("snd_result.mp3");
            snd_explode = load_sound("snd_explode.mp3");
            snd_coin = load_sound("snd_coin.mp3");
            snd_time = load_sound("snd_time.mp3");
            snd_time_up = load_sound("snd_time_up.mp3");
            snd_game_over = load_sound("snd_game_over.mp3");
            snd_go = load_sound("snd_go.mp3");
        } catch (IOException ignored) { }

        // Reapplies immersive mode whenever the system bars reappear, for example after a swipe
        // from the screen edge.
        findViewById(R.id.all).setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() { @Override public void onSystemUiVisibilityChange(int i) { hide_navigation_bar(); } });

        cars.add(findViewById(R.id.car0));
        cars.add(findViewById(R.id.car1));
        cars.add(findViewById(R.id.car2));
        // Zero placeholders give cars_speed one slot per car, so the set call in random_car has an
        // index to replace.
        cars_speed.add(0f);
        cars_speed.add(0f);
        cars_speed.add(0f);

        times.add(findViewById(R.id.time0));
        times.add(findViewById(R.id.time1));
        times.add(findViewById(R.id.time2));

        coins.add(findViewById(R.id.coin0));
        coins.add(findViewById(R.id.coin1));
        coins.add(findViewById(R.id.coin2));

        // Started once here; on a crash MOVE calls stop and then start to replay the explosion
        // from its first frame.
        anim_explode = (AnimationDrawable) getResources().getDrawable(R.drawable.explode);
        explode.setImageDrawable(anim_explode);
        anim_explode.start();

        Typeface typeface = Typeface.createFromAsset(getAssets(), "CooperBlack.otf");
        ((TextView) findViewById(R.id.txt_result)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txt_high_result)).setTypeface(typeface);
        ((TextView) findViewById(R.id.txt_time)).setTypeface(typeface);
        ((TextView) findViewById(R.id.mess)).setTypeface(typeface);

        // Only layout params change here, so the new sizes take effect on the next layout pass;
        // START later reads the measured results.
        SCALE();
    }

    /** Loads an effect into sndpool and closes the asset, which SoundPool no longer needs. */
    int load_sound(String name) throws IOException {
        AssetFileDescriptor afd = getAssets().openFd(name);
        int id = sndpool.load(afd, 1);
        afd.close();
        return id;
    }

    /**
     * Overwrites sizes, margins and text sizes with DpToPx values so that every element scales
     * with the longer screen side.
     */
    void SCALE() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) findViewById(R.id.btn_play).getLayoutParams();

        //buttons
        lp.width = (int) DpToPx(50);
        lp.height = (int) DpToPx(50);
        lp.setMargins(0, (int)DpToPx(7), (int)DpToPx(7), 0);
        findViewById(R.id.btn_play).setLayoutParams(lp);

        //area
        findViewById(R.id.road_back).getLayoutParams().width = (int) DpToPx(498);
        // Three road tiles, each 340 units tall; START stacks them vertically into one continuous
        // strip.
        road0.getLayoutParams().width = (int) DpToPx(498);
        road0.getLayoutParams().height = (int) DpToPx(340);
        road1.getLayoutParams().width = (int) DpToPx(498);
        road1.getLayoutParams().height = (int) DpToPx(340);
        road2.getLayoutParams().width = (int) DpToPx(498);
        road2.getLayoutParams().height = (int) DpToPx(340);

        //cars size
        findViewById(R.id.hero).getLayoutParams().width = (int) DpToPx(32);
        findViewById(R.id.hero).getLayoutParams().height = (int) DpToPx(55);
        findViewById(R.id.car0).getLayoutParams().width = (int) DpToPx(32);
        findViewById(R.id.car0).getLayoutParams().height = (int) DpToPx(70);
        findViewById(R.id.car1).getLayoutParams().width = (int) DpToPx(32);
        findViewById(R.id.car1).getLayoutParams().height = (int) DpToPx(70);
        findViewById(R.id.car2).getLayoutParams().width = (int) DpToPx(32);
        findViewById(R.id.car2).getLayoutParams().height = (int) DpToPx(70);
        findViewById(R.id.explode).getLayoutParams().width = (int) DpToPx(150);
        findViewById(R.id.explode).getLayoutParams().height = (int) DpToPx(150);

        findViewById(R.id.coin0).getLayoutParams().width = (int) DpToPx(20);
        findViewById(R.id.coin0).getLayoutParams().height = (int) DpToPx(24);
        findViewById(R.id.coin1).getLayoutParams().width = (int) DpToPx(20);
        findViewById(R.id.coin1).getLayoutParams().height = (int) DpToPx(24);
        findViewById(R.id.coin2).getLayoutParams().width = (int) DpToPx(20);
        findViewById(R.id.coin2).getLayoutParams().height = (int) DpToPx(24);
        findViewById(R.id.time0).getLayoutParams().width = (int) DpToPx(20);
        findViewById(R.id.time0).getLayoutParams().height = (int) DpToPx(24);
        findViewById(R.id.time1).getLayoutParams().width = (int) DpToPx(20);
        findViewById(R.id.time1).getLayoutParams().height = (int) DpToPx(24);
        findViewById(R.id.time2).getLayoutParams().width = (int) DpToPx(20);
        findViewById(R.id.time2).getLayoutParams().height = (int) DpToPx(24);
        findViewById(R.id.arrow_left).getLayoutParams().width = (int) DpToPx(80);
        findViewById(R.id.arrow_left).getLayoutParams().height = (int) DpToPx(80);
        findViewById(R.id.arrow_right).getLayoutParams().width = (int) DpToPx(80);
        findViewById(R.id.arrow_right).getLayoutParams().height = (int) DpToPx(80);
        findViewById(R.id.arrow_break).getLayoutParams().width = (int) DpToPx(80);
        findViewById(R.id.arrow_break).getLayoutParams().height = (int) DpToPx(80);

        //text size
        ((TextView) findViewById(R.id.txt_time)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(24f));
        lp = (FrameLayout.LayoutParams) findViewById(R.id.txt_time).getLayoutParams();
        lp.setMargins((int)DpToPx(7), 0, 0, 0);
        findViewById(R.id.txt_time).setLayoutParams(lp);
        ((TextView) findViewById(R.id.mess)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(30f));
        ((TextView) findViewById(R.id.btn_sign)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(28f));
        ((TextView) findViewById(R.id.btn_leaderboard)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(28f));
        ((TextView) findViewById(R.id.btn_sound)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(18f));
        ((TextView) findViewById(R.id.btn_start)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(26f));
        ((TextView) findViewById(R.id.btn_exit)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(18f));
        ((TextView) findViewById(R.id.btn_home)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(28f));
        ((TextView) findViewById(R.id.btn_start2)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(28f));
        ((TextView) findViewById(R.id.txt_result)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(40f));
        ((TextView) findViewById(R.id.txt_high_result)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DpToPx(20f));
    }

    /**
     * Needs the root view to be laid out, since screen size and sprite positions come from
     * measured sizes; it is reached only from the start buttons, once the activity is showing.
     */
    void START() {
        show_section(R.id.game);
        findViewById(R.id.btn_play).setVisibility(View.VISIBLE);
        ((ToggleButton) findViewById(R.id.btn_play)).setChecked(true);

        score = 0;
        speed_x = 0;
        speed_y = 0;
        t = 20;
        game_paused = false;

        findViewById(R.id.controls).setAlpha(1f);
        ((TextView) findViewById(R.id.txt_time)).setText(String.valueOf(t));
        hero.setVisibility(View.VISIBLE);
        // Parks the explosion far off-screen until a crash moves it onto the hero.
        explode.setX(-DpToPx(1000));
        explode.setY(-DpToPx(1000));
        findViewById(R.id.mess).setVisibility(View.GONE);

        // Read here rather than in onCreate, where the sizes would still be 0 before the first
        // layout.
        screen_width = findViewById(R.id.all).getWidth();
        screen_height = findViewById(R.id.all).getHeight();

        // Lane centres sit at the screen centre and 52 units to either side; each sprite is
        // centred on its lane by subtracting half its width.
        findViewById(R.id.coin0).setX(screen_width * 0.5f - findViewById(R.id.coin0).getWidth()*0.5f - DpToPx(52));
        findViewById(R.id.coin1).setX(screen_width * 0.5f - findViewById(R.id.coin1).getWidth()*0.5f);
        findViewById(R.id.coin2).setX(screen_width * 0.5f - findViewById(R.id.coin2).getWidth()*0.5f + DpToPx(52));

        findViewById(R.id.time0).setX(screen_width * 0.5f - findViewById(R.id.time0).getWidth()*0.5f - DpToPx(52));
        findViewById(R.id.time1).setX(screen_width * 0.5f - findViewById(R.id.time1).getWidth()*0.5f);
        findViewById(R.id.time2).setX(screen_width * 0.5f - findViewById(R.id.time2).getWidth()*0.5f + DpToPx(52));

        findViewById(R.id.car0).setX(screen_width * 0.5f - findViewById(R.id.car0).getWidth()*0.5f - DpToPx(52));
        findViewById(R.id.car1).setX(screen_width * 0.5f - findViewById(R.id.car1).getWidth()*0.5f);
        findViewById(R.id.car2).setX(screen_width * 0.5f - findViewById(R.id.car2).getWidth()*0.5f + DpToPx(52));

        // Stacks the tiles upward from the bottom edge: road0 fills the bottom, road1 sits
        // directly above it and road2 above that.
        road0.setY(screen_height - road0.getHeight());
        road1.setY(road0.getY() - road1.getHeight());
        road2.setY(road1.getY() - road2.getHeight());

        hero.setX((screen_width - hero.getWidth())/2);
        hero.setY(screen_height - DpToPx(160));
        hero.setRotation(0);

        // Fades the control hints out over one second, after a three-second delay; STOP and the
        // back key cancel this animation.
        anim_controls = ObjectAnimator.ofFloat(findViewById(R.id.controls), "alpha",  0f);
        anim_controls.setStartDelay(3000);
        anim_controls.setDuration(1000);
        anim_controls.start();

        // Respawns every car, time bonus and coin above the screen for the new round.
        for(int i=0; i<3; i++) {
            random_car(i);
            random_time(i);
            random_coin(i);
        }

        if(!sp.getBoolean("mute", false) && isForeground) sndpool.play(snd_go, 0.5f, 0.5f, 0, 0, 1);

        // TIMER first runs one second from now, while MOVE runs at once and then reposts itself.
        h.postDelayed(TIMER, 1000);
        MOVE.run();
    }

    void random_car(int id) {
        // Picks a drawable from car0 to car5; Math.round makes 0 and 5 half as likely as 1 to 4.
        // The car starts between half a screen and one and a half screens above the top.
        cars.get(id).setImageResource(getResources().getIdentifier("car" + (int) Math.round(Math.random()*5), "drawable", getPackageName()));
        cars.get(id).setY((float) (-screen_height/2 - Math.random() * screen_height));
        cars.get(id).setEnabled(true);

        // each car gets a speed no other car currently has
        Float speed = null;
        // Speeds are drawn from 1.6 to 4.8 units, below the hero's top speed of 8, so a hero at
        // full speed closes on every car. The list still holds this car's old speed, so that value
        // is excluded too.
        while(speed==null || cars_speed.indexOf(speed) != -1) {
            speed = DpToPx((float)(Math.random() *3.2f + 1.6f));
        }
        cars_speed.set(id, speed);
    }

    void random_time(int id) {
        // Time bonuses respawn 6 to 11 screen heights above the top, so they come round far less
        // often than coins.
        times.get(id).setY((float) (-screen_height*6 - Math.random() * screen_height * 5));
        times.get(id).setVisibility(View.VISIBLE);
    }

    void random_coin(int id) {
        // Coins respawn within one screen height above the top.
        coins.get(id).setY((float) (-Math.random() * screen_height));
        coins.get(id).setVisibility(View.VISIBLE);
    }

    /**
     * Set by the pause toggle. MOVE and TIMER keep reposting while it is true but skip their work,
     * so resuming needs no new posts.
     */
    boolean game_paused;
    /**
     * One game frame, reposted every 10 ms whether or not the game is paused. It scrolls the
     * world, handles collisions, then updates steering and speed. The hero's hit box shrinks by 5
     * units on each side, a car's by 1 and a pickup's by 3, so only clear overlaps count.
     */
    Runnable MOVE = new Runnable () { @Override public void run() { if(!game_paused) { RectF hero_rect = new RectF(hero.getX()+DpToPx(5), hero.getY()+DpToPx(5), hero.getX() + hero.getWidth()-DpToPx(5), hero.getY() + hero.getHeight()-DpToPx(5));
        for(int i=0; i<3; i++) {
            // A car moves by the hero's speed minus its own: with the hero at 8 units and the car
            // at 3, it drifts down 5 units per frame. With the hero stopped, cars climb and
            // respawn once they are more than one and a half screens above.
            cars.get(i).setY(cars.get(i).getY() + speed_y - cars_speed.get(i));
            times.get(i).setY(times.get(i).getY() + speed_y);
            coins.get(i).setY(coins.get(i).getY() + speed_y);

            // Pickups that pass 50 units below the bottom are sent back above; cars get 100 units
            // of slack.
            if(coins.get(i).getY()>screen_height+(DpToPx(50))) { random_coin(i); }
            if(times.get(i).getY()>screen_height+(DpToPx(50))) { random_time(i); }
            if(cars.get(i).getY()>screen_height+(DpToPx(100)) || cars.get(i).getY()<-screen_height*1.5) random_car(i);

            // Collisions count only while the hero is shown, so after a crash the remaining frames
            // just scroll and slow down.
            if(hero.getVisibility()==View.VISIBLE) {
                if(cars.get(i).getVisibility()==View.VISIBLE && hero_rect.intersect(new RectF(cars.get(i).getX()+DpToPx(1), cars.get(i).getY()+DpToPx(1), cars.get(i).getX() + cars.get(i).getWidth()-DpToPx(1), cars.get(i).getY() + cars.get(i).getHeight()-DpToPx(1)))) {
                    // On a crash the hero and pause toggle are hidden and TIMER is removed, which
                    // freezes the clock. STOP is posted for three seconds later, and MOVE keeps
                    // running until then.
                    hero.setVisibility(View.GONE);
                    findViewById(R.id.btn_play).setVisibility(View.GONE);

                    // Centres the explosion sprite over the hero.
                    explode.setX(hero.getX()-(explode.getWidth()-hero.getWidth())/2);
                    explode.setY(hero.getY()-(explode.getHeight()-hero.getHeight())/2);

                    anim_explode.stop();
                    anim_explode.start();
                    if(!sp.getBoolean("mute", false) && isForeground) {
                        sndpool.play(snd_explode, 1, 1, 0, 0, 1);
                        sndpool.play(snd_game_over, 1, 1, 0, 0, 1);
                    }
                    ((TextView) findViewById(R.id.mess)).setText(R.string.game_over);
                    findViewById(R.id.mess).setVisibility(View.VISIBLE);
                    h.removeCallbacks(TIMER);
                    h.postDelayed(STOP, 3000);
                    // Leaves the lane loop, so no further cars are tested this frame; roads and
                    // speed are still updated below.
                    break;
                }

                if(times.get(i).getVisibility()==View.VISIBLE && hero_rect.intersect(new RectF(times.get(i).getX()+DpToPx(3), times.get(i).getY()+DpToPx(3), times.get(i).getX() + times.get(i).getWidth()-DpToPx(3), times.get(i).getY() + times.get(i).getHeight()-DpToPx(3)))) {
                    times.get(i).setVisibility(View.GONE);
                    // Each time bonus adds 10 seconds. The icon is hidden rather than moved, so
                    // the visibility check above stops a second pickup before it respawns.
                    t += added_time;
                    ((TextView) findViewById(R.id.txt_time)).setText(String.valueOf(t));
                    if(!sp.getBoolean("mute", false) && isForeground) sndpool.play(snd_time, 0.5f, 0.5f, 0, 0, 1);
                }

                if(coins.get(i).getVisibility()==View.VISIBLE && hero_rect.intersect(new RectF(coins.get(i).getX()+DpToPx(3), coins.get(i).getY()+DpToPx(3), coins.get(i).getX() + coins.get(i).getWidth()-DpToPx(3), coins.get(i).getY() + coins.get(i).getHeight()-DpToPx(3)))) {
                    coins.get(i).setVisibility(View.GONE);
                    // Each coin is worth 5 points, with the same hide-until-respawn rule as time
                    // bonuses.
                    score += 5;
                    if(!sp.getBoolean("mute", false) && isForeground) sndpool.play(snd_coin, 0.3f, 0.3f, 0, 0, 1);
                }
            }
        }

        // Sideways speed changes by 0.5 units per frame and is capped at speed_y/DpToPx(max_speed)
        // of DpToPx(max_turn). At full speed the cap is DpToPx(1); at rest it is zero, so the car
        // cannot steer while stopped. If both buttons are held, left wins.
        if(findViewById(R.id.btn_left).isPressed()) speed_x = Math.max(speed_x - DpToPx(0.5f), -(speed_y/DpToPx(max_speed)*DpToPx(max_turn)));
        else {
            if(findViewById(R.id.btn_right).isPressed()) {
                speed_x = Math.min(speed_x + DpToPx(0.5f), (speed_y / DpToPx(max_speed) * DpToPx(max_turn)));
            } else {
                // With neither button held, sideways speed eases off by 30 percent per frame.
                if(speed_x!=0) speed_x *= 0.7;
            }
        }

        // Braking, or a hidden hero after a crash, cuts forward speed by 5 percent per frame.
        // Otherwise speed rises 0.1 units per frame up to max_speed, so a full start takes 80
        // frames, at least 0.8 s.
        if(findViewById(R.id.btn_break).isPressed() || hero.getVisibility()==View.GONE) { speed_y *= 0.95; }
        else speed_y = Math.min(speed_y + DpToPx(0.1f), DpToPx(max_speed));

        hero.setX(hero.getX() + speed_x);
        // Keeps the hero within 75 units of the screen centre on both sides and halves the
        // sideways speed on hitting either edge.
        if(hero.getX()<screen_width/2-DpToPx(75)) { hero.setX(screen_width/2-DpToPx(75)); speed_x *= 0.5; }
        if(hero.getX()>(screen_width/2-hero.getWidth()+DpToPx(75))) { hero.setX((screen_width/2-hero.getWidth()+DpToPx(75))); speed_x *= 0.5; }

        // Speeds below 0.1 px per frame snap to zero, so the decays above come to rest.
        if(Math.abs(speed_y) < 0.1) speed_y = 0f;
        if(Math.abs(speed_x) < 0.1) speed_x = 0f;
        // Tilt is proportional to sideways speed: at DpToPx(max_turn) the hero leans 3 degrees,
        // and at half that speed 1.5 degrees.
        hero.setRotation(speed_x * max_rotation / DpToPx(max_turn));

        road0.setY(road0.getY()+speed_y);
        road1.setY(road1.getY()+speed_y);
        road2.setY(road2.getY()+speed_y);

        // A tile that drops below the bottom moves directly above the tile before it in the cycle
        // road0, road1, road2, which keeps the strip seamless.
        if(road0.getY()>screen_height) road0.setY(road2.getY()-road0.getHeight());
        if(road1.getY()>screen_height) road1.setY(road0.getY()-road1.getHeight());
        if(road2.getY()>screen_height) road2.setY(road1.getY()-road2.getHeight());
    } h.postDelayed(MOVE, 10); } };

    /**
     * Counts down once per second and only reposts while paused. When t reaches 0 it stops both
     * loops, shows the time-up message, posts STOP and returns without reposting itself.
     */
    Runnable TIMER = new Runnable () { @Override public void run() { if(!game_paused) {
        t -= 1;
        ((TextView) findViewById(R.id.txt_time)).setText(String.valueOf(t));
        if(t==0) {
            h.removeCallbacks(TIMER);
            h.removeCallbacks(MOVE);
            findViewById(R.id.btn_play).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.mess)).setText(R.string.time);
            findViewById(R.id.mess).setVisibility(View.VISIBLE);
            if(!sp.getBoolean("mute", false) && isForeground)  sndpool.play(snd_time_up, 1, 1, 0, 0, 1);
            h.postDelayed(STOP, 3000);
            return; } }
        h.postDelayed(TIMER, 1000); } };

    /**
     * Ends a round. It removes all three callbacks, including any other STOP still queued, saves
     * the score, and shows this round's score next to the stored best, which saveScore has already
     * raised if it was beaten.
     */
    Runnable STOP = new Runnable () { @Override public void run() {
        show_section(R.id.result);
        h.removeCallbacks(MOVE);
        h.removeCallbacks(STOP);
        h.removeCallbacks(TIMER);
        // anim_controls is assigned in START, so STOP must only run after a round has started.
        anim_controls.cancel();
        saveScore(score);
        ((TextView) findViewById(R.id.txt_result)).setText(getString(R.string.score) + " " + score);
        ((TextView) findViewById(R.id.txt_high_result)).setText(getString(R.string.high_score) + " " + sp.getInt("score", 0));
        if(!sp.getBoolean("mute", false) && isForeground) sndpool.play(snd_result, 1, 1, 0, 0, 1);
    } };

    /**
     * Receives clicks from the layout's buttons, dispatched by view ID; cases that fall through
     * share one action.
     */
    public void onClick(final View v) { switch(v.getId()) {

        //navigation
        case R.id.btn_exit:
            // GlobalVars.CH_DATE chooses the exit path. When it is false, the task is finished
            // directly (and removed from recents on Lollipop and later); when it is true,
            // ExitActivity opens before this activity finishes.
            if(!GlobalVars.CH_DATE) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Logger.d( "Finishandremovetask");
                    finishAndRemoveTask();
                } else {
                    Logger.d("Finish");
                    finish();
                }
                break;
            } else {
                startActivity(new Intent(this, ExitActivity.class));
                finish();
                break;
            }
        case R.id.btn_start2:
        case R.id.btn_start: START(); break;
        case R.id.btn_home:
        case R.id.result: show_section(R.id.main); break;

        //sound
        case R.id.btn_sound:
            if (sp.getBoolean("mute", false)) { //schalte auf sound
                ed.putBoolean("mute", false);
                mp.setVolume(0.2f, 0.2f);
                ((Button) findViewById(R.id.btn_sound)).setText(getString(R.string.btn_mute));
            } else { //schalte auf mute
                ed.putBoolean("mute", true);
                mp.setVolume(0f, 0f);
                ((Button) findViewById(R.id.btn_sound)).setText(getString(R.string.btn_sound));
            }
            // commit writes the mute flag at once, so the next sp.getBoolean check sees it.
            ed.commit();
            break;

        //pause
        case R.id.btn_play:
            // START set the toggle checked, so checked means running and unchecked means paused.
            if(((ToggleButton) v).isChecked()) game_paused = false;
            else game_paused = true;
            break;

        //games
        case R.id.btn_sign: if(isSigned) signOut(); else signIn(); break;
        case R.id.btn_leaderboard: showLeaders(); break;

        }
    }

    /**
     * From the menu, back exits by the same path as btn_exit. From results it returns to the menu,
     * and from a running game it stops the loops without saving the score.
     */
    @Override public void onBackPressed() {
        switch(current_section) {
            case R.id.main:
                if(!GlobalVars.CH_DATE) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Logger.d( "Finishandremovetask");
                        finishAndRemoveTask();
                    } else {
                        Logger.d("Finish");
                        finish();
                    }
                    break;
                } else {
                    startActivity(new Intent(this, ExitActivity.class));
                    finish();
                    break;
                }
            case R.id.result: show_section(R.id.main); break;
            case R.id.game: show_section(R.id.main); h.removeCallbacks(MOVE); h.removeCallbacks(STOP); h.removeCallbacks(TIMER); anim_controls.cancel(); break;
        }
    }

    /**
     * Hides all three sections and shows only the requested one; current_section is updated first
     * so that onBackPressed sees the new state.
     */
    void show_section(int id) {
        current_section = id;
        findViewById(R.id.main).setVisibility(View.GONE);
        findViewById(R.id.game).setVisibility(View.GONE);
        findViewById(R.id.result).setVisibility(View.GONE);
        findViewById(current_section).setVisibility(View.VISIBLE);
    }

    /**
     * Removes pending runnables before releasing the players, so no queued frame plays sound after
     * release.
     */
    @Override protected void onDestroy() {
        h.removeCallbacks(MOVE);
        h.removeCallbacks(STOP);
        h.removeCallbacks(TIMER);
        mp.release();
        sndpool.release();
        super.onDestroy();
    }

    /**
     * Silences the music without pausing it while the app is hidden; isForeground also blocks
     * effects.
     */
    @Override protected void onPause() {
        isForeground = false;
        mp.setVolume(0, 0);
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        isForeground = true;
        // Restores the music volume only when the mute flag is off.
        if(!sp.getBoolean("mute", false) && isForeground)  mp.setVolume(0.2f, 0.2f);
    }

    /**
     * Treats the longer screen side as 540 units: on a 1920 by 1080 screen, DpToPx(8) is 8 × 1920
     * / 540, about 28.4 px, the same in portrait and landscape.
     */
    float DpToPx(float dp) {
        return ((dp * Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) / 540));
    }

    void hide_navigation_bar() {
        // Immersive sticky mode needs KitKat; older versions keep only the fullscreen window flag
        // set in onCreate.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive flags can be lost while focus is away, so they are reapplied whenever the
        // window regains focus.
        if(hasFocus) hide_navigation_bar();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 comes from the interactive sign-in started by signIn; other codes, such as
        // 200 from the leaderboard screen, are ignored. A failure shows the status text, or a
        // default message when that is empty, and resets to signed out.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result.isSuccess()) { onSignIn(); }
                else { String message = result.getStatus().getStatusMessage(); TOAST((message == null || message.isEmpty()) ? getString(R.string.error_sign_in) : message); onSignOut(); }
            } else { TOAST(getString(R.string.error_sign_in)); onSignOut(); }
        }
    }

    /**
     * Cancels the previous toast so quick messages replace each other instead of queueing, and
     * centres the text when the toast has a view.
     */
    void TOAST(String text) {
        if(toast != null) { toast.cancel(); }
        toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        if(toast.getView() != null) ((TextView) toast.getView().findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
        toast.show();
    }

    /**
     * isSigned tracks the Play Games sign-in; showLeaders records a leaderboard request made while
     * signed out, so that onSignIn can open the board afterwards.
     */
    boolean isSigned; boolean showLeaders;
    /**
     * Tries silent sign-in first and falls back to the interactive screen, whose result reaches
     * onActivityResult with code 100. Does nothing when connect_games is off.
     */
    void signIn() {
        if(getResources().getBoolean(R.bool.connect_games)) {
            final GoogleSignInClient signInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
            signInClient.silentSignIn().addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {
                @Override public void onComplete(Task<GoogleSignInAccount> task) {
                    if (task.isSuccessful()) { onSignIn(); }
                    else { startActivityForResult(signInClient.getSignInIntent(), 100); } } }); } }

    void signOut() {
        if(getResources().getBoolean(R.bool.connect_games)) {
            // Switches the UI to signed out once the sign-out task completes, whether or not it
            // succeeded.
            GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() { @Override public void onComplete(Task<Void> task) { onSignOut(); } }); }
    }

    /**
     * Resubmits the stored best score, opens any pending leaderboard request, then loads the
     * player's all-time public leaderboard score. The local best is raised to that score when it
     * is higher: with 40 stored and 65 on the board, 65 is stored.
     */
    void onSignIn() {
        isSigned = true;
        ((Button) findViewById(R.id.btn_sign)).setText(getString(R.string.btn_sign_out));
        if(sp.contains("score")) saveScore(sp.getInt("score", 0));
        if(showLeaders) { showLeaders = false; showLeaders(); }
        Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this)).loadCurrentPlayerLeaderboardScore(getString(R.string.leaderboard), LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC).addOnSuccessListener(this, new OnSuccessListener<AnnotatedData<LeaderboardScore>>() { @Override
            public void onSuccess(AnnotatedData<LeaderboardScore> leaderboardScoreAnnotatedData) {
                if(leaderboardScoreAnnotatedData!=null && leaderboardScoreAnnotatedData.get()!=null && (int) leaderboardScoreAnnotatedData.get().getRawScore() > sp.getInt("score", 0)) sp.edit().putInt("score", (int) leaderboardScoreAnnotatedData.get().getRawScore()).apply(); } });
    }

    void onSignOut() {
        isSigned = false;
        showLeaders = false;
        ((Button) findViewById(R.id.btn_sign)).setText(getString(R.string.btn_sign_in));
    }

    /**
     * Keeps the larger of the stored and new score under the key score, written at once. When
     * signed in, it also submits the given score to the leaderboard, whether or not it beat the
     * stored one.
     */
    void saveScore(int score) {
        if(score>sp.getInt("score", 0)) sp.edit().putInt("score", score).commit();
        if(getResources().getBoolean(R.bool.connect_games)) if(isSigned) Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this)).submitScore(getString(R.string.leaderboard), score);
    }

    /**
     * When signed in, opens the leaderboard screen and shows a message if that screen cannot
     * start. Otherwise it flags the request and signs in first.
     */
    void showLeaders() {
        if(getResources().getBoolean(R.bool.connect_games)) {
            if (isSigned) Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this)).getLeaderboardIntent(getString(R.string.leaderboard)).addOnSuccessListener(new OnSuccessListener<Intent>() { @Override
            public void onSuccess(Intent intent) { try { startActivityForResult(intent, 200); } catch (Exception e) { TOAST(getString(R.string.error_games_exists)); } } });
            else {
                showLeaders = true;
                signIn();
            }
        }
    }

    /**
     * Returns the MD5 digest of the string's default-charset bytes as 32 uppercase hex digits, or
     * null if the platform has no MD5.
     */
    String MD5(String arg) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] array = digest.digest(arg.getBytes());
            StringBuffer sb = new StringBuffer();
            // OR-ing with 0x100 forces three hex digits, so substring keeps two with any leading
            // zero: byte 0x0A becomes 10a and is kept as 0a.
            for (int i = 0; i < array.length; ++i)
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            return sb.toString().toUpperCase(Locale.ENGLISH);
        } catch (NoSuchAlgorithmException e) { return null; }
    }
}
