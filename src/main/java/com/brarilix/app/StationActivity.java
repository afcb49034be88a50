/*
 * Full-screen player for one radio station: it starts and binds BrariLixService, which supplies
 * the current track and the recent-track list, and RadioPlayerService, which plays the stream,
 * then updates the screen from broadcasts. The station arrives as a Parcelable in the intent's
 * "bundle" extra. Once the player binds, playback starts unless the intent marks it as already
 * playing. Play state lives in the static mIsPlaying, which taps, broadcasts, the sleep timer and
 * onResume change. Colors taken from each loaded artwork retint the screen. Cast state decides
 * whether taps work and whether the timer stops the local player or ends the Cast session.
 */
package com.brarilix.app;

import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import com.brarilix.app.adapter.RecentListAdapter;
import com.brarilix.app.application.AbidingApplication;
import com.brarilix.app.model.ColorableMediaRouteButton;
import com.brarilix.app.model.Recent;
import com.brarilix.app.model.Station;
import com.brarilix.app.service.BrariLixService;
import com.brarilix.app.service.RadioPlayerService;
import com.brarilix.app.util.ColorHelper;
import com.brarilix.app.util.OnSwipeTouchListener;
import com.brarilix.app.util.ServiceHelper;
import com.brarilix.app.util.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class StationActivity extends AppCompatActivity implements View.OnClickListener {

    private final static String TAG = "StationActivity";
    /**
     * Boolean intent extra key; when true, the first player binding only shows the pause icon
     * instead of starting the station.
     */
    public static final String STATUS_ALREADY_PLAYING = "status_already_playing";
    private View mainView;
    private ImageView backgroundShadow;
    private TextView headerLabel;
    private Button playButton;
    private RelativeLayout bufferContainer;
    private ProgressBar bufferProgressBar;
    private TextView titleLabel;
    private TextView artistLabel;
    private TextView albumLabel;
    private ImageView art;
    private ArrayList<Recent> mRecent;
    private ListView listView;
    private RecentListAdapter adapter;
    /**
     * Tint for the play/pause icon, labels and controls; it stays white until artwork colors
     * supply a primary color that is not transparent.
     */
    private int primaryColor = Color.WHITE;
    /**
     * Static, so the play state outlives this instance; a new screen starts with the last value
     * until the player binds or onResume resyncs it.
     */
    private static boolean mIsPlaying;
    private ServiceConnection mARSConnection;
    private ServiceConnection mRPSConnection;
    private BrariLixService mARService;
    private RadioPlayerService mRPService;
    private BroadcastReceiver mReceiver;
    private IntentFilter mFilter;
    private boolean mIsClickable = true;
    private final static String IS_CLICKABLE = "IS_CLICK`ABLE";
    private boolean mIsStarting = true;
    private boolean mServiceStarted = false;
    private final static String IS_STARTING = "IS_STARTING";
    private final static String SERVICE_STARTED = "SERVICE_STARTED";
    private Recent mCurrentRecent = new Recent();
    private String mTitle = "Stopped";
    private String mArtist = "Abiding Radio";
    private Station mCurrentStation;
    private SeekBar volumeSeekBar;
    private AudioManager audioManager;
    private ImageButton timerImageButton;
    private ColorableMediaRouteButton mMediaRouteButton;
    private CastContext mCastContext;
    private IntroductoryOverlay mIntroductoryOverlay;
    private Handler uiHandler;
    /**
     * Holds at most one pending sleep-timer task, because setTimer replaces the whole Timer each
     * call.
     */
    private Timer timer = new Timer();
    /**
     * True only when Play Services reported SUCCESS in onCreate; it gates adding and removing the
     * cast state listener.
     */
    private boolean isCastAvailable = false;
    private boolean already_playing = false;
    /**
     * Set by the cast listener; while true, play-button taps do nothing and the sleep timer ends
     * the Cast session instead of stopping the local player.
     */
    private boolean isCasting = false;

    /**
     * Assigned in onCreate, so get() returns the most recently created screen.
     */
    private static StationActivity instance;
    public static StationActivity get() {
        return instance;
    }

    /**
     * CONNECTED and NOT_CONNECTED flip isCasting, while other states such as CONNECTING leave it
     * unchanged. Any state but NO_DEVICES_AVAILABLE asks for the intro overlay, which
     * setSingleTime limits to one showing.
     */
    private CastStateListener listener = new CastStateListener() {
        @Override
        public void onCastStateChanged(int newState) {
            if (newState == CastState.CONNECTED) {
                isCasting = true;
            } else if (newState == CastState.NOT_CONNECTED) {
                isCasting =  false;
            }
            if (newState != CastState.NO_DEVICES_AVAILABLE) {
                showIntroductoryOverlay();
            }
        }
    };

    /**
     * Removes any overlay still up, then posts the building of a new one to a Handler on the
     * calling thread's looper, so it is created after the current message finishes. The dismiss
     * listener clears the field, so the next call skips remove().
     */
    private void showIntroductoryOverlay() {
        if (mIntroductoryOverlay != null) {
            mIntroductoryOverlay.remove();
        }
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mIntroductoryOverlay = new IntroductoryOverlay.Builder(
                        StationActivity.this, mMediaRouteButton)
                        .setTitleText("Introducing Abiding Radio Cast")
                        .setSingleTime()
                        .setOnOverlayDismissedListener(
                                new IntroductoryOverlay.OnOverlayDismissedListener() {
                                    @Override
                                    public void onOverlayDismissed() {
                                        mIntroductoryOverlay = null;
                                    }
                                })
                        .build();
                mIntroductoryOverlay.show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station);

        // Lets the layout draw under a translucent navigation bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        instance = this;

        // A missing extra reads as false, so binding the player will start playback.
        already_playing = getIntent().getBooleanExtra(STATUS_ALREADY_PLAYING,false);

        // A missing bundle leaves mCurrentStation null, and setupUI and setTitleArtistImage then
        // skip the station labels.
        Bundle data = getIntent().getBundleExtra("bundle");
        if (data != null) {
            mCurrentStation = data.getParcelable("station");
        }
        else if(mRPService != null) {
            mCurrentStation = mRPService.getCurrentStation();
        }

        // Binding is asynchronous, and the connection callbacks run on the main thread only after
        // onCreate returns. So uiHandler and the views set up below already exist by the time
        // startRadioPlayerService touches them.
        initServices();
        // Created here on the main thread, so posts through it reach the views' thread.
        this.uiHandler = new Handler();
        this.setupUI();

        // Without Play Services, mCastContext stays null and the cast listener is never
        // registered.
        isCastAvailable = (GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS);
        if (isCastAvailable) {
            try {
                mCastContext = CastContext.getSharedInstance(this);
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        mMediaRouteButton = findViewById(R.id.media_route_button);

        // The custom icon is set before CastButtonFactory wires the button to the Cast route
        // selector.
        Drawable dr = ContextCompat.getDrawable(this, R.drawable.cast_24);
        mMediaRouteButton.setRemoteIndicatorDrawable(dr);

        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), mMediaRouteButton);
    }

    /**
     * Looks up the views and wires their listeners. It runs again when a Playing broadcast brings
     * another station; that second run resets mRecent to an empty list and re-reads the volume,
     * but the adapter keeps its rows until the next update.
     */
    private void setupUI() {
        this.mainView = findViewById(R.id.mainView);
        backgroundShadow = findViewById(R.id.backgroundShadow);

        if (mCurrentStation != null) setTitle(mCurrentStation.getTitle());

        this.bufferContainer = findViewById(R.id.bufferContainer);
        bufferContainer.setVisibility(View.INVISIBLE);
        this.bufferProgressBar = findViewById(R.id.bufferProgressBar);
        // A max of 100 turns the 0–1 progress float from broadcasts into a percent, so 0.42
        // becomes 42.
        bufferProgressBar.setMax(100);
        bufferProgressBar.setVisibility(View.INVISIBLE);
        this.playButton = findViewById(R.id.playButton);
        this.playButton.setOnClickListener(this);
        this.headerLabel = findViewById(R.id.headerLabel);
        this.titleLabel = findViewById(R.id.titleLabel);
        this.artistLabel = findViewById(R.id.artistLabel);
        this.albumLabel = findViewById(R.id.albumLabel);
        this.art = findViewById(R.id.art);
        this.mRecent = new ArrayList<>();
        this.listView = findViewById(android.R.id.list);

        volumeSeekBar = findViewById(R.id.volumeSeekBar);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The seek bar uses the same units as the music stream, from 0 to its maximum volume
        // index.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // fromUser is not checked, so the programmatic setProgress in dispatchKeyEvent also
            // writes the volume back and plays the feedback sound.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        timerImageButton = findViewById(R.id.timerImageButton);
        timerImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(StationActivity.this);
                builder.setTitle(R.string.sleep_timer);
                // Choices map by position in R.array.timer_options: 0 is 30 minutes, 1 is one
                // hour, and 2 opens the time picker.
                builder.setItems(R.array.timer_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        switch (i) {
                            case 0:
                                setTimer(0,30);
                                break;
                            case 1:
                                setTimer(1,0);
                                break;
                            case 2:
                                showCustomTimerDialog();
                                break;
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        // Swiping down closes the screen without touching the player, unlike Back and Up, which
        // stop it with destroy set.
        findViewById(R.id.swipeCloseview).setOnTouchListener(new OnSwipeTouchListener(StationActivity.this){
            @Override
            public void onSwipeBottom() {
                super.onSwipeBottom();
                finish();
            }
        });

    }

    /**
     * Replaces any pending sleep timer; a cancelled java.util.Timer cannot take new tasks, so a
     * fresh one is made each call. The delay is hours*3600 + minutes*60 seconds, in milliseconds,
     * so setTimer(1, 0) waits 3,600,000 ms.
     */
    private void setTimer(int hours, int minutes) {
        timer.cancel();
        timer.purge();
        timer = new Timer();
        int secondsHour = hours*3600;
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread, so the stop is moved to the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // While casting, this stops remote playback and ends the session with
                        // stopCasting true, and nothing happens if there is no current session.
                        // Otherwise the local player stops without destroy or retry.
                        if(isCasting && mCastContext != null) {
                            if(mCastContext.getSessionManager().getCurrentCastSession() != null) {
                                mCastContext.getSessionManager().getCurrentCastSession().getRemoteMediaClient().stop();
                                mCastContext.getSessionManager().endCurrentSession(true);
                            }
                        }
                        else {
                            stopRadioPlayerService(false, false);
                        }
                    }
                });
            }
        };
        timer.schedule(timerTask, (secondsHour+minutes*60)*1000);

        // Builds the toast text. With 0 hours only minutes are appended, so (0, 30) adds " 30
        // minutes". Otherwise hours come first and minutes only if above 0, so (1, 0) adds " 1
        // hour" and (2, 1) adds " 2 hours 1 minute".
        String message = getString(R.string.timerset_hour_minute);
        if(secondsHour == 0) {
            message += " " + minutes + ((minutes != 1) ? " minutes" : " minute");
        }
        else {
            message += " " + hours + ((hours == 1) ? " hour" : " hours");
            if(minutes > 0) {
                message += " " + minutes + ((minutes != 1) ? " minutes" : " minute");
            }
        }
        Toast.makeText(StationActivity.this,message,Toast.LENGTH_SHORT).show();
    }

    /**
     * The picker opens at the current time in the device's 12- or 24-hour format. The chosen time
     * is read as today, so only a later time today is accepted.
     */
    private void showCustomTimerDialog() {
        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker = new TimePickerDialog(StationActivity.this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        Calendar mcurrentTime = Calendar.getInstance();
                        Calendar userTime = Calendar.getInstance();
                        userTime.set(Calendar.HOUR_OF_DAY, selectedHour);
                        userTime.set(Calendar.MINUTE, selectedMinute);
                        // An equal or earlier time, including one after midnight, shows
                        // invalid_time instead of setting a timer.
                        if(userTime.getTimeInMillis() > mcurrentTime.getTimeInMillis()) {
                            // The difference is taken in minutes, then split, so the toast names
                            // it right. For example, from 10:50, picking 11:10 gives hour 0,
                            // minute 20.
                            int minutes = (selectedHour-mcurrentTime.get(Calendar.HOUR_OF_DAY))*60 + selectedMinute-mcurrentTime.get(Calendar.MINUTE);
                            setTimer(minutes / 60, minutes % 60);
                        }
                        else {
                            Toast.makeText(StationActivity.this,R.string.invalid_time,Toast.LENGTH_SHORT).show();
                        }
                    }
                }, hour, minute, DateFormat.is24HourFormat(StationActivity.this));
        mTimePicker.show();
    }

    /**
     * Needs mRPService bound, since it uses it directly. It sets the static flag and the icon,
     * then on Android O and later starts both services with startForegroundService, so each gets a
     * new start command.
     */
    private void startRadioPlayerService() {
        mRPService.startRadioPlayer(mCurrentStation);

        mIsPlaying = true;
        setPlayButton(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().startForegroundService(new Intent(this, BrariLixService.class));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getApplicationContext().startForegroundService(new Intent(this, RadioPlayerService.class));
        }
    }

    /**
     * destroy and retry go straight to the player, and each bound service leaves the foreground
     * and drops its notification. The flag and icon are reset even when nothing is bound.
     */
    private void stopRadioPlayerService(boolean destroy, boolean retry) {
        if(mRPService != null) {
            mRPService.stopRadioPlayer(destroy, retry);
            mRPService.stopForeground(true);
        }

        mIsPlaying = false;
        setPlayButton(false);

        if (mARService != null) mARService.stopForeground(true);
    }

    /**
     * Ignored while casting; otherwise the static mIsPlaying decides between start and stop, so it
     * has to match the player for a tap to act as shown on the button.
     */
    public void toggleRadioPlayerService() {
        if(isCasting) return;
        if(mIsPlaying == false) {
            startRadioPlayerService();
        } else {
            stopRadioPlayerService(false, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up stops the player with destroy set before leaving, so playback does not go on past
            // this screen.
            case android.R.id.home:
                stopRadioPlayerService(true, false);
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.playButton) {
            // Any active network passes isNetworkConnected; taps while offline only show a toast.
            if(isNetworkConnected()) {
                toggleRadioPlayerService();
            }
            else {
                Utils.LogI(TAG, "Connect to network");
                Toast.makeText(getApplicationContext(),R.string.station_offline,Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is added here and removed in onPause, so cast changes are seen only while
        // the screen is in front.
        if(isCastAvailable && mCastContext != null) mCastContext.addCastStateListener(listener);

        // onPause unregisters and nulls mReceiver, so each resume registers a new receiver, and
        // the null check prevents a second registration.
        if (mReceiver == null) {
            this.initFilter();
            this.initReceiver();
            this.registerReceiver(mReceiver, mFilter);
        }

        // Resyncs the static flag with the bound player, which may have stopped while this screen
        // was paused.
        if(mRPService != null) {
            mIsPlaying = mRPService.isPlaying();
            setPlayButton(mIsPlaying);
        }

        // Null shows the station title and description until a DONE broadcast delivers track
        // details.
        setTitleArtistImage(null);
    }

    @Override
    public void onBackPressed() {
        // Back also stops the player with destroy set; the finish() after super repeats what the
        // default back handling already does.
        super.onBackPressed();
        stopRadioPlayerService(true, false);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mReceiver != null) {
            try {
                // IllegalArgumentException means the receiver was not registered; it is ignored,
                // and mReceiver then stays set.
                unregisterReceiver(mReceiver);
                mReceiver = null;
            } catch (IllegalArgumentException ignored) {
            }
        }
        if(isCastAvailable && mCastContext != null) mCastContext.removeCastStateListener(listener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds first, then stops the player with destroy set unless it plays on, as it does
        // after the swipe-down close.
        this.unbindServices();
        if (!mIsPlaying) stopRadioPlayerService(true, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_CLICKABLE, mIsClickable);
        outState.putBoolean(IS_STARTING, mIsStarting);
        outState.putBoolean(SERVICE_STARTED, mServiceStarted);
    }

    /**
     * The first call creates the adapter over mRecent. Later calls hand the new list to
     * updateResults, since the receiver replaces mRecent each time.
     */
    public void setAdapter() {
        if(listView.getAdapter() == null) {
            this.adapter = new RecentListAdapter(this, R.layout.station_list_item, mRecent);
            this.listView.setAdapter(this.adapter);
        }
        else {
            this.adapter.updateResults(mRecent);
        }
    }

    /**
     * A null input shows the station's title and description and leaves the album label and
     * artwork as they were.
     */
    public void setTitleArtistImage(Recent current) {
        // The offline warning shows only while playing.
        if(!isNetworkConnected() && mIsPlaying) {
            Utils.LogI(TAG, "Connect to network");
            Toast.makeText(getApplicationContext(),R.string.station_offline,Toast.LENGTH_SHORT).show();
        }
        if (current == null) {
            if (mCurrentStation != null) {
                titleLabel.setText(mCurrentStation.getTitle());
                artistLabel.setText(mCurrentStation.getDescription());
            }
        } else {
            titleLabel.setText(current.getTitle());
            artistLabel.setText(current.getArtist());
            albumLabel.setText(current.getAlbum());

            // Loads the artwork as a Bitmap and shows R.drawable.noimage while it loads; the
            // palette is taken from the loaded bitmap.
            Glide.with(this)
                    .asBitmap()
                    .load(current.getImage())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.noimage))
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@Nullable Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            art.setImageBitmap(resource);
                            // ColorHelper returns a map with background, primary and secondary.
                            // Background and secondary always apply; primary applies only when it
                            // is not android.R.color.transparent.
                            ColorHelper.INSTANCE.getColors(resource, new Function1<HashMap<String, Integer>, Unit>() {
                                @Override
                                public Unit invoke(HashMap<String, Integer> colors) {
                                    mainView.setBackgroundColor(colors.get("background"));
                                    if (colors.get("primary") != android.R.color.transparent) {
                                        // Stored in primaryColor, so later play and pause icon
                                        // changes keep the tint.
                                        primaryColor = colors.get("primary");
                                        titleLabel.setTextColor(primaryColor);
                                        artistLabel.setTextColor(primaryColor);
                                        headerLabel.setTextColor(primaryColor);

                                        volumeSeekBar.getProgressDrawable().setColorFilter(
                                                primaryColor, PorterDuff.Mode.SRC_IN);
                                        volumeSeekBar.getThumb().setColorFilter(
                                                primaryColor, PorterDuff.Mode.SRC_IN);
                                        Drawable drawable = ContextCompat.getDrawable(StationActivity.this, R.drawable.timer);
                                        drawable.setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
                                        timerImageButton.setImageDrawable(drawable);

                                        mMediaRouteButton.applyTint(primaryColor);
                                        if(adapter != null) adapter.updateColor(primaryColor);
                                        // Redraws the current icon so it takes the new tint.
                                        if (mIsPlaying) {
                                            setPauseButton();
                                        } else {
                                            setPlayButton();
                                        }
                                    }
                                    albumLabel.setTextColor(colors.get("secondary"));
                                    // A Kotlin Function1 must return Unit, and null is accepted
                                    // from Java.
                                    return null;
                                }
                            });
                        }
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {}
                    });
        }
    }

    /**
     * Both icon helpers set the button background directly, so they must run on the main thread;
     * setPlayButton(boolean) posts to uiHandler for that reason.
     */
    private void setPlayButton() {
        Drawable drawable = getDrawable(R.drawable.playbig);
        drawable.setTint(primaryColor);
        playButton.setBackground(drawable);
    }

    private void setPauseButton() {
        Drawable drawable = getDrawable(R.drawable.pausebig);
        drawable.setTint(primaryColor);
        playButton.setBackground(drawable);
    }

    /**
     * Posts the icon change to uiHandler, which was created on the main thread in onCreate, so
     * callers on any thread can use it; the change lands after the current message.
     */
    public void setPlayButton(final boolean isPlaying) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isPlaying) {
                    setPauseButton();
                } else {
                    setPlayButton();
                }
            }
        });
    }

    /**
     * Seven actions: five service notifications (json, radioplayer, buffering, progress, pause)
     * plus the plain Playing and Stopped actions. The names must match what the senders broadcast.
     */
    private void initFilter() {
        mFilter = new IntentFilter();
        mFilter.addAction("net.secondswipe.brarilix.abidingradioservice.intent.notification.json");
        mFilter.addAction("net.secondswipe.brarilix.abidingradioservice.intent.notification.radioplayer");
        mFilter.addAction("net.secondswipe.brarilix.abidingradioservice.intent.notification.radioplayer.buffering");
        mFilter.addAction("net.secondswipe.brarilix.abidingradioservice.intent.notification.radioplayer.progress");
        mFilter.addAction("net.secondswipe.brarilix.abidingradioservice.intent.notification.radioplayer.pause");
        mFilter.addAction("Playing");
        mFilter.addAction("Stopped");
    }

    private void initReceiver() {
        this.mReceiver = new MyBroadcastReceiver();
    }

    /**
     * Dispatches by action; every branch except pause, Playing and Stopped reads a STATUS extra.
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();

            if (intent.getAction().equals("net.secondswipe.brarilix.abidingradioservice.intent.notification.json")) {
                Utils.LogI(TAG, "net.secondswipe.brarilix.abidingradioservice.intent.notification.json");
                // DONE pulls the current track and the recent list from mARService. The list is
                // copied, and the adapter is touched only when the list has entries.
                if (b.getString("STATUS").equals("DONE")) {
                    mCurrentRecent = mARService.getCurrentPlaying();
                    setTitleArtistImage(mCurrentRecent);
                    mRecent = new ArrayList<>(mARService.getRecentList());
                    if(mRecent.size()>0) setAdapter();
                }
            } else if (intent.getAction().equals("net.secondswipe.brarilix.abidingradioservice.intent.notification.radioplayer")) {
                Utils.LogI(TAG, "net.secondswipe.brarilix.abidingradioservice.intent.notification.radioplayer");
                // Only ServiceStarted is acted on; other statuses are logged and dropped.
                if (b.getString("STATUS").equals("ServiceStarted")) {
                    mServiceStarted = true;
                }
            }
            else if (intent.getAction().equals("net.secondswipe.brarilix.abidingradioservice.intent.notification.radioplayer.buffering")) {
                Utils.LogI(TAG, "net.secondswipe.brarilix.abidingradioservice.intent.notification.radioplayer.buffering");
                // STATUS is read now, but the views change in a posted runnable.
                final String status = b.getString("STATUS");
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any status other than Buffering hides the buffer indicator.
                        if (status.equals("Buffering")) {
                            bufferContainer.setVisibility(View.VISIBLE);
                            bufferProgressBar.setVisibility(View.VISIBLE);
                        }
                        else {
                            bufferContainer.setVisibility(View.INVISIBLE);
                            bufferProgressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
            else if (intent.getAction().equals("net.secondswipe.brarilix.abidingradioservice.intent.notification.radioplayer.progress")) {
                Utils.LogI(TAG, "net.secondswipe.brarilix.abidingradioservice.intent.notification.radioplayer.progress");
                final float progress = b.getFloat("STATUS");
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Progress is a 0–1 fraction scaled by the max of 100, so 0.75 sets 75;
                        // the update also makes the bar visible.
                        bufferProgressBar.setProgress((int) (progress * bufferProgressBar.getMax()));
                        bufferProgressBar.setVisibility(View.VISIBLE);
                    }
                });
            }
            else if(intent.getAction().equals("net.secondswipe.brarilix.abidingradioservice.intent.notification.radioplayer.pause")) {
                // pause only resets the flag and icon and leaves the buffer indicator as it is.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mIsPlaying = false;
                        setPlayButton();
                    }
                });
            }
            else if (intent.getAction().equals("Playing")) {
                Station station = intent.getParcelableExtra("current_station");
                // Compared by reference, not by content; a different station re-runs setupUI, so
                // the title and views follow it.
                if(station != null && station != mCurrentStation) {
                    mCurrentStation = station;
                    setupUI();
                }

                // Playing and Stopped both set the static flag inside the posted runnable, so it
                // changes together with the icon.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mIsPlaying = true;
                        setPauseButton();
                    }
                });
            }
            else if (intent.getAction().equals("Stopped")) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mIsPlaying = false;
                        setPlayButton();
                    }
                });
            }
        }
    }

    private void initServices() {
        // Keeps only the service reference; a disconnect leaves the old reference in place.
        this.mARSConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName className) {
            }

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // getService on the binder returns the service object for direct calls.
                BrariLixService.BrariLixBinder b = (BrariLixService.BrariLixBinder) service;
                mARService = b.getService();
            }
        };

        // The first connection to the player either starts playback of this screen's station or,
        // when already_playing, just shows the pause icon. That icon is set untinted, so it ignores
        // primaryColor.
        this.mRPSConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName className) {
            }

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                RadioPlayerService.RadioPlayerBinder b = (RadioPlayerService.RadioPlayerBinder) service;
                mRPService = b.getService();
                if(already_playing == false) {
                    // Started, not toggled: the shared mIsPlaying may still be true from a screen
                    // that was closed while its station played on.
                    startRadioPlayerService();
                }
                else {
                    mIsPlaying = true;
                    playButton.setBackgroundResource(R.drawable.pausebig);
                }
            }
        };

        startServices();
        bindServices();

    }

    /**
     * Starts each service only while the application's isForeground flag is set and ServiceHelper
     * reports it is not already running. Otherwise BIND_AUTO_CREATE in bindServices creates them
     * just for the binding.
     */
    private void startServices() {
        if (((AbidingApplication) getApplication()).isForeground) {
            if (!ServiceHelper.INSTANCE.isMyServiceRunning(this, BrariLixService.class))
                ContextCompat.startForegroundService(this, new Intent(this, BrariLixService.class));
            if (!ServiceHelper.INSTANCE.isMyServiceRunning(this, RadioPlayerService.class))
                ContextCompat.startForegroundService(this, new Intent(this, RadioPlayerService.class));
        }
    }

    /**
     * BIND_AUTO_CREATE creates each service if needed; the connection callbacks then set
     * mARService and mRPService.
     */
    private void bindServices() {
        this.bindService(new Intent(this, BrariLixService.class), mARSConnection, Context.BIND_AUTO_CREATE);
        this.bindService(new Intent(this, RadioPlayerService.class), mRPSConnection, Context.BIND_AUTO_CREATE);
    }


    /**
     * Both connections are created in initServices, so they are non-null after onCreate.
     */
    private void unbindServices() {
        if(mARSConnection != null) unbindService(mARSConnection);
        if(mRPSConnection != null) unbindService(mRPSConnection);
    }


    /**
     * Counts any active network, without checking that it reaches the internet.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    /**
     * On a volume key press the seek bar is set to the current music volume; the event always goes
     * on to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
                    || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
