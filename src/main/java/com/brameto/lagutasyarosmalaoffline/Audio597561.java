package com.brameto.lagutasyarosmalaoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Playlist screen for the bundled tracks. It binds AudioService in onStart and unbinds in onStop,
 * and takes player and playlist-manager events through local broadcasts.
 */
public class Audio597561 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means the theme has not been resolved yet. onCreate resolves it once.
     */
    int themeIndex = -1;
    private int toolbarColor;
    /**
     * Context menu types
     */
    private final static int MENU_RINGTONE = 1;
    /**
     * MENU_RINGTONE, MENU_NOTIFICATION and MENU_ALARM (1 to 3) are also the storage-permission
     * request codes, so they must stay distinct from WRITE_SETTINGS_PERMISSION_REQUEST and any
     * code the superclass handles.
     */
    private final static int MENU_NOTIFICATION = 2;
    private final static int MENU_ALARM = 3;
    private final static int MENU_SHARE = 4;
    private final static int MENU_TRACK_INFO = 6;
    private final static int MENU_NOT_CACHED_PLAY_ONCE = 11;
    private final static int MENU_NOT_CACHED_DOWNLOAD = 12;
    private final static int MENU_DOWNLOADING_CANCEL = 13;
    private final static int MENU_CACHED_PLAY = 14;
    private final static int MENU_STREAMING_PLAY = 15;
    private final static int MENU_PLAYING_PAUSE = 16;
    private final static int MENU_STREAMING_STOP = 17;
    private final static int MENU_STREAMING_RESET = 18;
    private final static int MENU_CACHED_DELETE = 19;
    /**
     * Dialog IDs
     */
    final static int DIALOG_TRACK_INFO_DETAILS = 2;
    final static int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code of the "write settings" screen
     */
    private final static int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * -1 in both fields means no sound request is waiting for a permission or settings result.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    AudioItem trackInfoItem;
    InfoTask infoTask;
    /**
     * volatile because it is compared from dialog preparation and may be written from another
     * thread.
     */
    volatile String lastStationUri;
    boolean showingTrackInfo;

    private static boolean refreshOnStart = true;

    private static ParentChecker parentChecker = new ParentChecker();

    @SuppressWarnings("FieldCanBeLocal")
    private View trackInfoView;
    private String statusText;
    /**
     * Toast messages.
     */
    private Toast toast = null;
    /**
     * Primary foreground color
     */
    private int primaryForegroundColor = -536870913;
    /**
     * Secondary foreground color
     */
    private int secondaryForegroundColor = -536870913;
    /**
     * Audio service instance
     */
    private AudioService audioService;
    /**
     * Audio service receiver instance
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Ringtone receiver instance
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Playlist manager receiver
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Service status
     */
    private boolean serviceBound = false;
    /**
     * A request for binding to the service is pending
     */
    private boolean bindRequested = false;
    /**
     * Ringtone management enabled?
     */
    private boolean ringtoneEnabled = true;
    /**
     * Notification sound management enabled?
     */
    private boolean notificationEnabled = true;
    /**
     * Alarm sound management enabled?
     */
    private boolean alarmEnabled = true;
    /**
     * Share items enabled?
     */
    private boolean shareEnabled = true;
    /**
     * Share button shown?
     */
    private boolean shareMenuVisible = true;
    /**
     * Blink visible?
     */
    private boolean blinkVisible = false;
    /**
     * Playlist
     */
    private Playlist playlist;
    /**
     * Cache status listener
     */
    private CacheStatusListener statusListener;
    /**
     * Widget containing playback time (total)
     */
    private TextView totalTimeView;
    /**
     * Widget containing playback time (current)
     */
    private TextView currentTimeView;
    /**
     * Widget containing currently playing track title
     */
    private TextView trackTitleView;
    /**
     * Media Play button
     */
    private ImageButton playButton;
    /**
     * Media Pause button
     */
    private ImageButton pauseButton;
    /**
     * Progress bar
     */
    private SeekBar seekBar;
    /**
     * Refresh menu item
     */
    private MenuItem refreshItem;
    /**
     * Start refresh icon progress on activity creation?
     */
    private boolean startProgressWhenReady;
    /**
     * Need refresh menu item?
     */
    private boolean needRefreshAction;
    /**
     * Playlist is expandable?
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean resumePlayback;

    /**
     * Audio cache service instance
     */
    private AudioCacheService cacheService;
    /**
     * Cache sync task
     */
    private CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    /**
     * Are we using a retained object?
     */
    private boolean retaining;
    private PlayerMode playerMode = PlayerMode.STREAM;
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra. -1 means none requested.
     */
    private int autoPlayTrack = -1;

    //
    // Constants
    //
    private final Handler handler = new Handler();

    /**
     * Blinks the current playback time while paused
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Each tick shows or hides the current time and then flips the flag, so the
                // visibility alternates on every tick.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the progress bar
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 means the service has no position. The bar and the text then show the
                    // start.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The updater reschedules itself every 1000 ms only while playing, so it stops
                    // on its own after a pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio597561.this.progressUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };

    //
    // Static methods
    //

    private static boolean isAutoPlay() {
        return false;
    }

    //
    // Methods
    //

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this Bundle
     *                           contains the data it most recently supplied in onSaveInstanceState(Bundle). Note: Otherwise
     *                           it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //
        // local variables
        //
        LinearLayout adLayout;
        boolean showingInfo;

        //
        // Initialize
        //

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set the activity title
        setToolbarTitle(R.string.Audio597561_activity_title);

        // set up music controls
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            // The controls layout is inflated into the stub's place. If nothing is inflated, the
            // stub is hidden.
            View subView = musicControls.inflate();
            if (subView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // set up music controls
        ImageButton btn;
        if (null != (btn = findViewById(R.id.prev))) {
            btn.setOnClickListener(this);
        }
        if (null != (btn = findViewById(R.id.next))) {
            btn.setOnClickListener(this);
        }
        if (null != (btn = findViewById(R.id.indicator_shuffle))) {
            btn.setOnClickListener(this);
        }
        if (null != (btn = findViewById(R.id.indicator_repeat))) {
            btn.setOnClickListener(this);
        }

        //
        // set up recycler view
        //
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a relayout when only item contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //
        // figure out theme to use with podcasts
        //
        if (themeIndex == -1) {
            themeIndex = Branding.themeIndex(this);
        }

        //
        // initialize
        //
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            // lastStationUri is only compared in isChangedStationUri, so a restored value decides
            // whether station info is fetched again.
            lastStationUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        resumePlayback = false;

        // if the playlist manager isn't loading, load or build the playlist here
        if (!Audio597561_PlaylistManager.isLoading(this)) {
            // if saved, reload
            playlistExpandable = Playlist.hasSaved(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // When the track info dialog was showing or its fetch was pending before
                // recreation, 0 is passed as the maximum age instead of one day.
                long timeMS = ((!showingTrackInfo) && (!showingInfo)) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(timeMS);
            } else {
                // no saved playlist, build it
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio597561/playlist_1037747_804629_597561";
                expander.state = Playlist.PlaylistExpander.ExpandState.IDLE;

                // build the playlist from the track resource arrays
                Resources resources = getResources();
                String[] trackFiles = resources.getStringArray(R.array.Audio597561_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio597561_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio597561_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio597561_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpandState.IDLE;
                // This is a labeled block so that a cancellation can leave the loop without
                // setting createdAt and DONE. If the four resource arrays differ in length or any
                // is null, items stays null but the state still becomes DONE.
                expand:
                {
                    if (trackFiles != null && trackTitles != null && trackDescriptions != null && trackTypes != null
                            && trackFiles.length == trackTitles.length && trackFiles.length == trackDescriptions.length
                            && trackFiles.length == trackTypes.length) {
                        expander.items = new ArrayList<>(trackFiles.length);
                        for (int i = 0, lim = trackFiles.length; i < lim; ++i) {
                            if (expander.state == Playlist.PlaylistExpander.ExpandState.CANCELLED) {
                                break expand;
                            }
                            // valueOf throws IllegalArgumentException when a track type string is
                            // not the exact name of an AudioItem.Kind constant, so the types array
                            // must hold constant names.
                            AudioItem.Kind type = AudioItem.Kind.valueOf(trackTypes[i]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.uri = trackFiles[i];
                            builder.title = trackTitles[i];
                            builder.description = trackDescriptions[i];
                            builder.kind = type;
                            expander.items.add(builder.build());
                        }
                    }
                    expander.createdAt = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpandState.DONE;
                }

                expander.trigger = Playlist.Trigger.AUTOMATIC;
                expander.playOrder = playOrder();
                expander.repeatMode = repeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On first creation while the manager is busy, the refresh action is offered only
                // if a saved playlist exists.
                playlistExpandable = Playlist.hasSaved(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio597561_PlaylistManager.isExpanding(this)) {
                // The refresh spinner starts now if the menu exists, otherwise once the menu is
                // created.
                startRefreshProgress();
            }
        }

        // switch to system volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ad
        adLayout = findViewById(R.id.contentAdLayout);
        AppInitializer.loadAd(this, adLayout);

        // remember display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // apply colors
        applyColors(-1);
    }

    /**
     * Called when it is time to set the content view for the activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio597561_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AppInitializer.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called just before the activity becomes visible to the user. Followed by onResume() if the activity invoked by
     * the user, or onStop() if it was invoked by another activity.
     */
    @Override
    protected void onStart() {
        //
        // call superclass
        //
        super.onStart();

        //
        // set up player
        //
        playerMode = PodcastPreferences.playerMode(this);

        //
        // start and bind audio service if not bound
        //
        if (!serviceBound && !bindRequested) {
            // The flag is set before binding, so a second onStart before onServiceConnected does
            // not bind twice. onStop unbinds and resets it, whether or not the bind completed.
            bindRequested = true;
            Intent intent = new Intent("com.brameto.lagutasyarosmalaoffline.audio.action.START",
                    null, // Uri
                    this, // activity context
                    AudioService.class); // local service to create
            intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        //
        // register player state receiver if not bound
        //
        if (null == audioReceiver) {
            IntentFilter filter = new IntentFilter("com.brameto.lagutasyarosmalaoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.brameto.lagutasyarosmalaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brameto.lagutasyarosmalaoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.brameto.lagutasyarosmalaoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.brameto.lagutasyarosmalaoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // The receivers are registered only with the in-process LocalBroadcastManager, in
            // onStart. They are unregistered in onStop, and the null check keeps them from being
            // registered twice.
            broadcastManager.registerReceiver(audioReceiver, filter);
        }

        //
        // register ringtone receivers if not bound
        //
        if (null == ringtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.brameto.lagutasyarosmalaoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brameto.lagutasyarosmalaoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        //
        // register playlist manager receiver if not bound
        //
        if (null == playlistReceiver) {
            IntentFilter filter = new IntentFilter("com.brameto.lagutasyarosmalaoffline.Audio597561.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brameto.lagutasyarosmalaoffline.Audio597561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brameto.lagutasyarosmalaoffline.Audio597561.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brameto.lagutasyarosmalaoffline.Audio597561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brameto.lagutasyarosmalaoffline.Audio597561.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        //
        // reset
        //
        updateMusicControls();
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        //
        // call superclass
        //
        super.onStop();

        //
        // save playlist in activity if necessary
        //
        if (playlistExpandable && !Audio597561_PlaylistManager.isSaving(this)) {
            // The playlist is saved only when it came from a saved or expanded list and the
            // manager is not already saving one.
            savePlaylist();
        }

        //
        // drop cache synchronizer
        //
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background thread. doInBackground also checks
            // isCancelled() on every item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        //
        // unbind audio service if necessary
        //
        if (serviceBound || bindRequested) {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        //
        // unregister receivers if necessary
        //
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        //
        // drop some references
        //
        trackTitleView = null;
        seekBar = null;

        //
        // stop spinning refresh action
        //
        stopRefreshProgress();
    }

    /**
     * Called just before the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        //
        // stop track info task and drop service
        //
        if (null != infoTask) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        //
        // call superclass
        //
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // call superclass first
        super.onPause();
        // save current list position
        savePosition();
        // reset retain flag
        retaining = false;
    }


    @Override
    protected void onResume() {
        // call superclass first
        super.onResume();
    }


    /**
     * Called when the activity is restarted after having been stopped.
     */
    @Override
    protected void onRestart() {
        // Call superclass first
        super.onRestart();

        // refresh ad and playlist
        if (playlistExpandable) {
            AppInitializer.refreshAd();
            LoadStatus status = Audio597561_PlaylistManager.readStatus(this);
            // An expanded list is rebuilt from resources. A saved one is reloaded only if it is
            // younger than one day.
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                // Same one-day limit as in onCreate.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed so that the state can be restored in
     * onCreate(Bundle) or onRestoreInstanceState(Bundle) (the Bundle populated by this method will be passed to both).
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save parent state and fields
        super.onSaveInstanceState(outState);

        // Save the item whose info is being fetched
        if (trackInfoItem != null) {
            // A saved item makes onCreate treat the restore as "info showing", so the playlist
            // load uses a maximum age of 0.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastStationUri);

        // Save the metadata if we're showing it
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called to restore state previously saved by onSaveInstanceState(Bundle).
     *
     * @param savedInstanceState Bundle holding the saved state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore superclass state
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when an item has been clicked
     *
     * @param index Item index
     */
    @Override
    public final void onItemClick(int index) {
        //
        // check argument
        //
        if (index < 0) {
            return;  // invalid index
        }

        //
        // start playing the selected item
        //
        playTrack(index);

        // analytics: play
        AnalyticsHolder.logEvent("Audio", "Play", "Audio597561");
    }

    /**
     * Called when a context menu is about to be displayed
     *
     * @param menu  Context menu
     * @param index Item index
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int index) {
        //
        // check parameter
        //
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;  // no playlist
        }

        //
        // add menu items
        //

        AudioItem track = playlist.itemAt(index);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(MENU_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasCellular()) {
            menu.add(MENU_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Called when a menu item is selected.
     *
     * @param item Menu item
     * @return If the item was handled here - true, continue with normal handling - false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // get selected index
        int index = item.getItemId();
        // The context menu stores the playlist index as the item id and the MENU_* type as the
        // group id (see onCreateItemMenu). An id of -1 therefore cannot be one of these items, and
        // it goes to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);  // not one of our items
        }

        // check context menu type
        switch (item.getGroupId()) {

            case MENU_TRACK_INFO: {
                // get selected item
                if (playlist != null) {
                    AudioItem selectedItem = playlist.itemAt(index);
                    if (selectedItem != null) {
                        // get track info dialog
                        trackInfoItem = selectedItem;
                        // trackInfoItem must be set before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to pick the task.
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            }
            return true;

            case MENU_RINGTONE:
                if (ringtoneEnabled) {
                    // Sounds can only be set with write-settings permission. Without it the user
                    // is first sent to the system screen, and the request is kept in pendingType
                    // and pendingIndex.
                    if (canWriteSettings()) {
                        requestSetSound(MENU_RINGTONE, index);
                    } else {
                        requestWriteSettings(MENU_RINGTONE, index);
                    }
                }
                break;

            case MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(MENU_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(MENU_NOTIFICATION, index);
                    }
                }
                break;

            case MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(MENU_ALARM, index);
                    } else {
                        requestWriteSettings(MENU_ALARM, index);
                    }
                }
                break;

            case MENU_SHARE: {
                if (!shareEnabled) {
                    break;
                }
                Intent shareIntent = null;

                if (playlist != null) {
                    // try to get selected item
                    AudioItem selectedItem = playlist.itemAt(index);
                    if (selectedItem != null) {
                        // build text
                        String listeningText = buildListeningText(selectedItem),
                                shareText = listeningText.length() == 0 ? getString(R.string.listening_to, Branding.label(this, themeIndex)) : listeningText;

                        // build intent
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                // start the activity
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
            }
            break;

            case MENU_NOT_CACHED_PLAY_ONCE: {
                if (playlist == null) {
                    break;
                }

                // validate
                AudioItem selectedItem = playlist.itemAt(index);
                if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.kind.isLiveStream()) {
                    break;
                }

                // get a unique cookie
                int cookie = RequestIds.next();

                // construct auto-play intent
                String title = selectedItem.title;
                Intent autoIntent = new Intent("com.brameto.lagutasyarosmalaoffline.audio.action.PLAY",
                        null, // Uri
                        this, // context
                        AudioService.class); // local service to create
                autoIntent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.TRACK_INDEX", index);
                autoIntent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    autoIntent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.PLAYLIST_ID", playlist.id);
                }
                autoIntent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio597561_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    autoIntent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.TITLE", title);
                }
                Intent loadIntent = Audio597561_PlaylistManager.buildLoadIntent(this, "Audio597561_playlist.json");
                autoIntent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestIds.next(), loadIntent, 0));

                // get auto-play intent
                PendingIntent autoplayIntent = PendingIntent.getService(this, cookie, autoIntent, 0);
                if (autoplayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // try to cache
                if (cacheService != null) {
                    // When the cache service is bound it is called directly. Otherwise the same
                    // request is sent as an intent, and the service is created if needed.
                    cacheService.download(selectedItem.uri, false, true, autoplayIntent);
                } else {
                    Intent cacheIntent = new Intent("com.brameto.lagutasyarosmalaoffline.AudioCache.action.DOWNLOAD",
                            null, // Uri
                            getApplicationContext(), // context
                            AudioCacheService.class); // destination class
                    cacheIntent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.FROM_URI", selectedItem.uri);
                    cacheIntent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(cacheIntent);
                }

                // analytics: play
                AnalyticsHolder.logEvent("Audio", "Play", "Audio597561");
            }
            return true;

            case MENU_NOT_CACHED_DOWNLOAD: {
                if (playlist == null) {
                    break;
                }

                // validate
                AudioItem selectedItem = playlist.itemAt(index);
                if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.kind.isLiveStream()) {
                    break;
                }

                // try to cache
                if (cacheService != null) {
                    cacheService.downloadIfNeeded(selectedItem.uri);
                } else {
                    Intent cacheIntent = new Intent("com.brameto.lagutasyarosmalaoffline.AudioCache.action.DOWNLOAD",
                            null, // Uri
                            getApplicationContext(), // context
                            AudioCacheService.class); // destination class
                    cacheIntent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.FROM_URI", selectedItem.uri);
                    cacheIntent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
            }
            return true;

            case MENU_DOWNLOADING_CANCEL: {
                if (playlist == null || cacheService == null) {
                    break;
                }

                // get selected item
                AudioItem selectedItem = playlist.itemAt(index);
                if (selectedItem == null) {
                    break;
                }

                // cancel a queued or running download
                AudioCacheService service = cacheService;
                String uri = selectedItem.uri;
                // Only a download that is queued or running is cancelled. Other states, or an
                // empty URI, do nothing.
                if (service.currentCache != null && uri != null && uri.length() > 0) {
                    CacheItem.Status status = service.currentCache.getStatus(uri);
                    if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                        Intent cancelIntent = new Intent("com.brameto.lagutasyarosmalaoffline.FileDownloader.action.CANCEL",
                                null, // Uri
                                service.getApplicationContext(), // context
                                FileDownloader.class); // destination class
                        cancelIntent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.FROM_URI", uri);
                        cancelIntent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.TIMESTAMP", System.currentTimeMillis());
                        cancelIntent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.AUDIO_CACHE_FILENAME", service.currentFile);
                        service.startService(cancelIntent);
                    }
                }
            }
            break;

            case MENU_CACHED_PLAY:
            case MENU_STREAMING_PLAY:
                playTrack(index);

                // analytics: play
                AnalyticsHolder.logEvent("Audio", "Play", "Audio597561");
                return true;

            case MENU_PLAYING_PAUSE: {
                if (audioService == null || playlist == null) {
                    break;
                }

                // is this the correct track?
                boolean sameTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);
                if (!sameTrack) {
                    break;
                }

                // pause the service
                audioService.queueIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, // Uri
                        this, // context
                        audioService.getClass());
                startService(intent);
            }
            return true;

            case MENU_STREAMING_STOP: {
                if (audioService == null || playlist == null) {
                    break;
                }

                // is this the correct track?
                boolean sameTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);
                if (!sameTrack) {
                    break;
                }

                // stop the service
                audioService.queueIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(),
                        null, // Uri
                        this, // context
                        audioService.getClass());
                startService(intent);
            }
            return true;

            case MENU_STREAMING_RESET: {
                if (audioService == null || playlist == null) {
                    break;
                }

                // check if this is the current track
                boolean refreshed = false;
                boolean sameTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);
                // For the current track the player also seeks to 0. For any other track only the
                // cached progress is reset, and that needs the cache service.
                if (sameTrack) {
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seek(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.uriAt(index), 0);
                    }
                    refreshed = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.uriAt(index), 0);
                    refreshed = true;
                }

                // refresh list
                if (refreshed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;

            case MENU_CACHED_DELETE: {
                if (playlist == null) {
                    break;
                }

                // get selected item
                AudioItem selectedItem = playlist.itemAt(index);
                if (selectedItem == null) {
                    break;
                }

                // delete from cache
                if (cacheService != null) {
                    cacheService.deleteCache(selectedItem.uri);
                } else {
                    Intent cacheIntent = new Intent("com.brameto.lagutasyarosmalaoffline.AudioCache.action.DELETE",
                            null, // Uri
                            getApplicationContext(), // context
                            AudioCacheService.class); // destination class
                    cacheIntent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.FROM_URI", selectedItem.uri);
                    startService(cacheIntent);
                }
            }
            return true;

            default:
                return super.onContextItemSelected(item);

        }

        // item handled but no action needed
        return true;
    }

    /**
     * Request to set an item as ringtone, notification or alarm sound.
     *
     * @param type  Type (ringtone, notification or alarm)
     * @param index Item index
     * @see #setAsSound(int, int)
     */
    private void requestSetSound(int type, int index) {
        //
        // save request data
        //

        pendingType = type;
        // The request is kept because a permission dialog or rationale may come first, and its
        // callback has only the request code.
        pendingIndex = index;

        //
        // request permission
        //

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // verify that we should request permission first
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show reason dialog
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type (MENU_RINGTONE,
                                        // MENU_NOTIFICATION or MENU_ALARM).
                                        // onRequestPermissionsResult switches on it to choose the
                                        // sound type, and reads the index from pendingIndex
                                        // because the callback does not carry it.
                                        ActivityCompat.requestPermissions(Audio597561.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any button other than OK, including Cancel, drops the
                                        // pending request.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // reset pending
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // show permission dialog
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

            // we're waiting
            return;
        }

        //
        // try again to set sound
        //

        switch (type) {
            case MENU_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_NOTIFICATION:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_ALARM:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                // nothing to do here
                break;
        }

        // reset pending
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Ask the user to allow this app to modify system settings.
     *
     * @param type  Type (ringtone, notification or alarm)
     * @param index Item index
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This is the action string of
                                // Settings.ACTION_MANAGE_WRITE_SETTINGS. The "package:" URI opens
                                // this app's own page, and the result returns in onActivityResult
                                // under WRITE_SETTINGS_PERMISSION_REQUEST.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.brameto.lagutasyarosmalaoffline"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // reset pending
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Show a confirmation dialog with OK and Cancel buttons.
     *
     * @param message        Dialog message
     * @param listener       Button listener
     * @param cancelListener Cancel listener
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons. It tells them apart by the "which" value
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE).
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 the write-settings permission is granted at install time, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }


    /**
     * Set an item as ringtone, notification sound or alarm sound.
     *
     * @param index Index of item to use
     * @param type  One of {@link RingtoneManager#TYPE_RINGTONE}, {@link RingtoneManager#TYPE_NOTIFICATION} or
     *              {@link RingtoneManager#TYPE_ALARM}
     * @see #requestSetSound(int, int)
     */
    private void setAsSound(int index, int type) {
        //
        // check if external storage is mounted
        //
        String mediaState = Environment.getExternalStorageState();
        // Only a writable mount (MEDIA_MOUNTED) is accepted. A read-only mount is refused.
        boolean isWritable = Environment.MEDIA_MOUNTED.equals(mediaState);
        if (!isWritable) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        //
        // go ahead
        //
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            // get the item
            AudioItem item = playlist.isValidIndex(index) ? playlist.itemAt(index) : null;
            if (item != null) {
                // validate
                if (item.kind.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
                } else if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // set as sound
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brameto.lagutasyarosmalaoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brameto.lagutasyarosmalaoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brameto.lagutasyarosmalaoffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fill track info
     *
     * @param item          Played item
     * @param stationStatus Station status
     */
    private void fillTrackInfo(AudioItem item, ResultData stationStatus) {
        String lineSeparator, metadata;
        // ResultData.empty() is compared by reference, so only that exact instance counts as "no
        // status".
        if (stationStatus != null && stationStatus != ResultData.empty()) {
            lineSeparator = System.getProperty("line.separator");

            // add title and station description as main header
            trackInfoTitle = (stationStatus.description().length() > 0) ?
                    item.title + lineSeparator + lineSeparator + stationStatus.description() :
                    item.title;

            // build metadata info
            metadata = getString(stationStatus.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, stationStatus.currentListeners, stationStatus.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, stationStatus.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, stationStatus.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, stationStatus.bitrate);
        } else {
            trackInfoTitle = item.title;
            metadata = "";
        }
        trackInfoShoutcast = metadata;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Show track info.
     *
     * @param item          Played item
     * @param stationStatus Station status
     */
    void showTrackInfo(final AudioItem item, final ResultData stationStatus) {
        // clear task
        infoTask = null;
        // showTrackInfo can be reached from a task callback. The dialog work is posted to the
        // handler, which was created during construction on the UI thread, so it always runs on
        // the main thread.
        trackInfoItem = null;

        // show metadata
        if (handler != null) {
            Runnable cmd = new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the details dialog is shown, so only
                    // one dialog is on screen.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, stationStatus);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_DETAILS);
                }
            };
            handler.post(cmd);
        }
    }

    /**
     * Called prior to preparing options menu.
     *
     * @param menu Menu
     * @return Must return true for the menu to be displayed; if you return false it will not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        // get "Shuffle" menu item
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            // get associated submenu
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // get order-specific menu item
                int itemId = (playOrder() == Playlist.PlayOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem orderItem = subMenu.findItem(itemId);
                if (orderItem != null) {
                    // check it
                    orderItem.setChecked(true);
                }
            }
        }

        // get "Repeat" menu item
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            // get associated submenu
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // get repeat mode
                Playlist.RepeatMode mode = repeatMode();

                // get mode-specific menu item
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    // check it
                    modeItem.setChecked(true);
                }
            }
        }

        // call superclass
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called to prepare activity options menu.
     *
     * @param menu Options menu.
     * @return True to enable menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // create options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // check if share menu item exists
        if (shareMenuVisible) {
            // always show the share icon on the action bar
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // keep or remove the refresh item
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now.
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // return true to show menu
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int menuId = item.getItemId();

        //      call relevant handler
        switch (menuId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh: {
                // save position
                savePosition();

                // expand playlist
                expandPlaylist();

                // perform analytics
                AnalyticsHolder.logEvent("Audio", "Refresh", "Audio597561");
            }
            break;

            case R.id.repeat_mode_all:
                if (playlist == null) {
                    handled = false;
                } else {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist == null) {
                    handled = false;
                } else {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist == null) {
                    handled = false;
                } else {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.share:
                // build listening text
                String listening = "";
                String title;
                if (audioService != null && audioService.hasTrack()) {
                    // append track title
                    title = audioService.getTitle();
                    // The "no track" placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listening = getString(R.string.listening_to, title);
                    }
                    // append the item URL if it has one
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (listening.length() > 0) {
                            listening += " ";
                        }
                        listening += currentItem.uri;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    listening = buildListeningText(playlist.currentItem());
                }
                String shareText = listening.length() == 0 ?
                        getString(R.string.listening_to, Branding.label(this, themeIndex)) :
                        listening;

                // build intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, // Uri
                            this, // context
                            audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        // call superclass method if needed
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * An activity started for a result has finished.
     *
     * @param requestCode The request code originally supplied to startActivityForResult(), allowing you to identify who
     *                    this result came from.
     * @param resultCode  The integer result code returned by the child activity through its setResult().
     * @param data        An Intent, which can return result data to the caller (various data can be attached to Intent
     *                    "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        //
        // check relevant request code
        //

        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                // if permission granted, try again to change the sound
                if (canWriteSettings()) {
                    // The retry runs only when both the type and the index are still pending.
                    // Dismissing the settings screen without permission clears them.
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestSetSound(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            default:
                break;
        }

        //
        // give the superclass the chance to handle it
        //

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handle the result of an Android permission request.
     *
     * @param requestCode  The request code passed to requestPermissions().
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions. Each entry could be either
     *                     PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //
        // if permission granted, try again to set ringtone, notification sound or alarm sound
        //

        switch (requestCode) {
            case MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        //
        // reset pending target
        //

        pendingType = -1;
        // Pending state is cleared for every request code, including codes passed to the
        // superclass.
        pendingIndex = -1;
    }

    /**
     * Create a dialog.
     *
     * @param id ID of dialog to be created
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // cancel current task
                                if (infoTask != null) {
                                    // Cancelling only does something while a task is running. The
                                    // item is cleared so a recreated activity does not restart the
                                    // fetch.
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                }
                            }
                        });
                return progressDialog;

            case DIALOG_TRACK_INFO_DETAILS:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is inflated without a parent and kept in a field. onPrepareDialog fills
                // it, and onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // clear flag so we don't recreate dialog
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Prepare a dialog
     *
     * @param id     ID of Dialog to prepare
     * @param dialog Dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        //
        // let the superclass handle it first
        //

        super.onPrepareDialog(id, dialog);

        //
        // take action depending on dialog ID
        //

        switch (id) {
            case DIALOG_TRACK_INFO_DETAILS:
                // The details are only filled while showingTrackInfo is set. The OK and cancel
                // handlers clear it, so a dismissed dialog is not refilled after recreation.
                if (!showingTrackInfo) {
                    break;
                }
                if (trackInfoView == null) {
                    break;
                }

                // Set fields.
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Shoutcast
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // restore scroll position
                        ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the scroll view has not been laid out
                            // yet during onPrepareDialog. A scrollTo before layout would not take
                            // effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS: {
                // get item
                final AudioItem item = trackInfoItem;
                // With no item to query, removing the progress dialog is posted rather than done
                // now, so it happens after showDialog has finished preparing it.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                    return;
                }

                // live stream: ask the station
                if (item.kind.isLiveStream()) {
                    // Station info is fetched only when the URI differs from lastStationUri.
                    // Otherwise the dialog opens with an empty station status.
                    if (isChangedStationUri(item.uri)) {
                        // remember track
                        trackInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onStationInfo(ResultData result) {
                                showTrackInfo(item, result);
                            }
                        });
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ResultData.empty());
                    }
                    break;
                }

                // remember track
                trackInfoItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(String title, String album, String artist, String year) {
                        // show the tags read from the track
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO_DETAILS);
                    }
                };

                // start task
                if (item.isLocal()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String filename = item.uri;
                        // This assumes the playlist is set whenever a local item is being queried.
                        String folder = playlist.folder;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A null or
                        // empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? // has folder
                                folder + "/" + filename : // put folder in path
                                filename; // just use name
                        // openFd throws FileNotFoundException, an IOException, for an asset stored
                        // compressed. That case lands in the catch below and just closes the
                        // progress dialog.
                        task.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                }
                            });
                        }
                    }
                    break;
                }
                RemoteInfoTask task = new RemoteInfoTask(listener);
                infoTask = task;
                task.execute(item.uri);
            }
            break;

            default:
                break;
        }
    }

    /**
     * Hook method called when the custom nonconfiguration instance is to be retrieved
     *
     * @return Custom nonconfiguration instance
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private String buildListeningText(AudioItem item) {
        String text = "", titleLine;
        if (item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist, album = item.album, year = item.year;
            boolean artistAvailable = artist != null && artist.length() > 0,
                    albumAvailable = album != null && album.length() > 0,
                    yearAvailable = year != null && year.length() > 0;
            // Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)".
            // With only the album "B" it gives "Song (B)".
            if (artistAvailable || albumAvailable || yearAvailable) {
                titleLine = item.title + " (";
                if (artistAvailable) {
                    titleLine += artist;
                    if (albumAvailable) {
                        titleLine += ", " + album;
                    }
                    if (yearAvailable) {
                        titleLine += ", " + year;
                    }
                } else if (albumAvailable) {
                    titleLine += album;
                    if (yearAvailable) {
                        titleLine += ", " + year;
                    }
                } else if (yearAvailable) {
                    titleLine += year;
                }
                titleLine += ")";
            } else {
                titleLine = item.title;
            }
            // URL items also get their URI appended after a space.
            if (item.isUrl()) {
                if (titleLine.length() > 0) {
                    titleLine += " ";
                }
                titleLine += item.uri;
            }
            text = titleLine;
        } else if (item != null) {
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
                text = uri;
            }
        }
        // The result is always wrapped in the listening_to format, even when the text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Look if the station URI has changed
     *
     * @param uri The station URI
     * @return True if the URI changed
     */
    private boolean isChangedStationUri(String uri) {
        return uri != null && !uri.equals(lastStationUri);
    }

    /**
     * Sync playlist from parameter with playlist from service
     *
     * @param newPlaylist Parameter playlist
     */
    private void syncPlaylist(Playlist newPlaylist) {
        //
        // cannot operate without service or playlist
        //
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.resetCache();

            // check for inequality
            Playlist current = playlist;
            // The playlists count as equal when they are the same object or every listed field
            // matches. Only when they differ is the current item carried over into newPlaylist.
            boolean equal = current == serviceList || //
                    current != null && //
                            Equality.equal(serviceList.ownerClass, current.ownerClass) && //
                            Equality.equal(serviceList.id, current.id) && //
                            Equality.equal(serviceList.trigger, current.trigger) && //
                            Equality.equal(serviceList.folder, current.folder) && //
                            Equality.equal(serviceList.playOrder, current.playOrder) && //
                            Equality.equal(serviceList.expandState, current.expandState) && //
                            Equality.equal(serviceList.repeatMode, current.repeatMode) && //
                            Equality.equal(serviceList.createdAt, current.createdAt) && //
                            Equality.equal(serviceList.items, current.items) && //
                            Equality.equal(serviceList.shuffled, current.shuffled);
            if (!equal) {
                // check if playlists match
                if (!serviceList.matches(newPlaylist)) {
                    return;
                }

                // find index of current item in parameter playlist
                int currentIndex = serviceList.currentIndex();
                // If the service's own current index is missing or points at a different item than
                // the one playing, the playing item is searched for in newPlaylist. The search
                // tries equals first, then a case-insensitive URI match. Example: "A.MP3" matches
                // "a.mp3".
                if (currentIndex == -1 || !AudioItem.isSame(serviceList.itemAt(currentIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    currentIndex = -1;
                    if (currentItem != null) {
                        if (newPlaylist.items != null) {
                            for (int i = 0, size = newPlaylist.items.size(); i < size; ++i) {
                                if (currentItem.equals(newPlaylist.items.get(i))) {
                                    currentIndex = i;
                                    break;
                                }
                            }
                        }
                        if (currentIndex == -1) {
                            String currentUri = currentItem.uri;
                            if (newPlaylist.items != null && currentUri != null) {
                                for (int i = 0, size = newPlaylist.items.size(); i < size; ++i) {
                                    if (currentUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                        currentIndex = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // make found item current
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }

            // pick up player state
            newPlaylist.playerState = audioService.getState();
        }

        //
        // set it
        //
        audioService.setPlaylist(newPlaylist);
        audioService.queueIndex = 0;
    }

    private Playlist.RepeatMode repeatMode() {
        // try to load from preferences
        SharedPreferences prefs = prefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // getString returns the default name for a missing key, so with preferences available
            // the fallbacks below are not reached. valueOf throws if a stored name is not a
            // RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (null == repeatMode) {
            // try to load from play list
            if (playlist != null) {
                return playlist.repeatMode;
            }

            // try to load from service
            if (null != audioService) {
                return audioService.defaultRepeatMode();
            }

            // use default
            repeatMode = Playlist.RepeatMode.OFF;
        }

        // all done
        return repeatMode;
    }

    private Playlist.PlayOrder playOrder() {
        // try to load from preferences
        SharedPreferences prefs = prefs();
        Playlist.PlayOrder playOrder = null;
        if (prefs != null) {
            // Same pattern as repeatMode(): a missing key gives SEQUENTIAL, and an unknown stored
            // name makes valueOf throw.
            playOrder = Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
        }

        if (null == playOrder) {
            // try to load from current play list
            if (playlist != null) {
                return playlist.playOrder;
            }

            // try to load from service
            if (null != audioService) {
                return audioService.defaultPlayOrder();
            }

            // use default
            playOrder = Playlist.PlayOrder.SEQUENTIAL;
        }

        // all done
        return playOrder;
    }

    private void setPlayOrder(Playlist.PlayOrder order, String toast) {
        //
        // update playlists
        //

        if (playlist != null) {
            playlist.playOrder = order;
            if (order == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = order;
            if (order == Playlist.PlayOrder.SHUFFLE) {
                // The service copy reuses this playlist's shuffle order when the sizes agree or
                // the service list is empty, so both play in the same order. Otherwise the service
                // list is shuffled on its own.
                boolean sameList = playlist != null && playlist.shuffled != null &&
                        (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffled.size() == servicePlaylist.items.size());
                if (sameList) {
                    servicePlaylist.shuffled = new ArrayList<>(playlist.shuffled);
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // update UI
        updatePlayOrderIcon(order);

        // save preferences
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so the preference is stored before this returns.
                edit.commit();
            }
        }

        // show toast if requested
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Update play order icon
     *
     * @param order Play order
     */
    private void updatePlayOrderIcon(Playlist.PlayOrder order) {
        ImageButton shuffleBtn = findViewById(R.id.indicator_shuffle);
        if (shuffleBtn == null) {
            return;
        }
        int color;

        switch (order) {
            case SHUFFLE:  // shuffle
                color = primaryForegroundColor;
                break;

            case SEQUENTIAL:  // no shuffle
            default:
                shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryForegroundColor;
                break;
        }
        shuffleBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Set repeat mode
     *
     * @param mode  Repeat mode
     * @param toast Toast text, or null for none
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // update playlists
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // update UI
        updateRepeatIcon(mode);

        // save preferences
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored as the enum name, which repeatMode() parses back with valueOf.
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        // show toast if requested
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Update "repeat" icon
     *
     * @param mode Repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatBtn = findViewById(R.id.indicator_repeat);
        if (repeatBtn == null) {
            return;
        }
        int color;

        switch (mode) {
            case ONE_TRACK:  // repeat current
                repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryForegroundColor;
                break;

            case ALL_TRACKS:  // repeat all
                repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatBtn.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = primaryForegroundColor;
                break;

            case OFF:  // no repeat
            default:
                repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryForegroundColor;
                break;
        }
        // This later call replaces the filter set in the ALL_TRACKS case.
        repeatBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updateModeIndicators() {
        updatePlayOrderIcon(playOrder());
        updateRepeatIcon(repeatMode());
    }

    /**
     * Looks for a saved playlist
     *
     * @param maxAgeMS Maximum age of usable playlist in milliseconds
     */
    private void loadPlaylist(long maxAgeMS) {
        // load playlist asynchronously
        Intent intent = new Intent("com.brameto.lagutasyarosmalaoffline.Audio597561.PlaylistManager.action.LOAD",
                null, // Uri
                this, // context
                Audio597561_PlaylistManager.class); // destination class
        intent.putExtra("com.brameto.lagutasyarosmalaoffline.PlaylistManager.extra.FILENAME", "Audio597561_playlist.json");
        intent.putExtra("com.brameto.lagutasyarosmalaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Indicates if the specified cached file exists
     *
     * @param uri URI to check
     * @return True if the cached file exists
     */
    private boolean isCached(String uri) {
        boolean cached = false;

        do {
            // check service
            if (cacheService == null) {
                break;
            }

            // check argument
            if (!(uri != null && uri.length() > 0)) {
                // A null or empty URI is never cached.
                break;
            }

            // file must exist
            String filename = cacheService.getCachedPath(uri);
            File file = new File(filename);
            cached = file.exists();
        } while (false);

        // return flag
        return cached;
    }

    private boolean isQueueActive() {
        boolean active = false;

        do {
            if (audioService == null) {
                break;
            }

            if (playlist == null) {
                break;
            }

            // make sure service playlist is the same as playlist
            Playlist serviceList = audioService.getPlaylist();
            // This requires the service to play a playlist that matches this one.
            if (!playlist.matches(serviceList)) {
                break;
            }

            // we're go
            active = true;
        } while (false);

        // all done
        return active;
    }

    private void setCurrentTime(String s) {
        //
        // initialize
        //

        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        //
        // show parameter text
        //
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTime(String s) {
        //
        // initialize
        //
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        //
        // show parameter text
        //
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setTrackTitle(String s) {
        //
        // initialize
        //
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        //
        // show parameter text
        //
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Reset the progress bar and the current time
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateMusicControls() {
        do {
            // get seek bar
            seekBar = findViewById(R.id.seekbar);
            if (seekBar == null) {
                break;
            }

            // make sure audio service is playing our playlist
            if (audioService == null || !isQueueActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // we'll have to redraw the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            }

            // make it go
            seekBar.setEnabled(true);
            // The seek bar maximum is the track duration, so progress values are positions in the
            // same unit.
            if (audioService.hasTrack()) {
                // set length
                seekBar.setMax(audioService.getDuration());

                // set track title
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTitle());
                }

                // set current and total time
                int position = audioService.getPosition();
                String s;
                if (position != -1) {
                    seekBar.setProgress(position);
                    s = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    s = "0:00";
                }
                setCurrentTime(s);
                position = audioService.getDuration();
                if (position != -1) {
                    s = TimeFormat.format(position);
                } else {
                    s = "0:00";
                }
                setTotalTime(s);

                // progress bar
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // set up change listener
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // only do this upon a user change
                            if (fromUser) {
                                // seek to position
                                if (audioService != null) {
                                    // Seeking is sent only while this playlist is the service
                                    // queue. The time text follows the thumb either way.
                                    if (isQueueActive()) {
                                        audioService.seek(progress);
                                    }

                                    // set progress text
                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // nothing to do here
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // nothing to do here
                        }
                    });

            // set Play/Pause button visibility
            updatePlayButtons(audioService.isPlaying());
        } while (false);
    }

    /**
     * Start the animated progress in the refresh action.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            // The spinner runs once the menu item exists. Otherwise the request is kept for
            // onCreateOptionsMenu.
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }

    }

    /**
     * Stop the animated progress in the refresh action.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Hide/show Play button depending if we're playing
     *
     * @param playing True if we're playing
     */
    private void updatePlayButtons(boolean playing) {
        // While playing this playlist, Play is hidden and Pause shown. In every other case it is
        // the reverse.
        boolean pauseVisible = playing && isQueueActive();

        // play button
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // pause button
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Start blinking the current time
     */
    private void startBlink() {
        if (blinkTimer != null) {
            // The running flag keeps repeated calls from posting the blink task more than once.
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Stop blinking the current time
     */
    private void stopBlink() {
        // stop blinking
        if (blinkTimer != null && currentTimeView != null) {
            // Blinking is only stopped when the time view exists. It always ends visible, so a
            // pause never leaves it hidden.
            blinkTimer.handler.removeCallbacks(blinkTimer.task);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called to process click events for the activity.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        do {
            // validate
            if (null == view) {
                break;
            }

            // do something...
            switch (view.getId()) {
                case R.id.play:  // Play
                    // do nothing if there's no audio service
                    if (audioService == null) {
                        break;
                    }

                    // play currently selected (or first) item
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, // Uri
                            this, // context
                            audioService.getClass());
                    // With no playlist, track index 0 is sent.
                    intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // analytics: play
                    AnalyticsHolder.logEvent("Audio", "Play", "Audio597561");

                    break;
                case R.id.pause:  // Pause
                    // do nothing if there's no audio service
                    if (audioService == null) {
                        break;
                    }

                    // start pause action
                    intent = new Intent(audioService.getPauseAction(),
                            null, // Uri
                            this, // context
                            audioService.getClass());
                    startService(intent);

                    break;
                case R.id.stop:  // Stop
                    // do nothing if there's no audio service
                    if (audioService == null) {
                        break;
                    }

                    // start stop action
                    intent = new Intent(audioService.getStopAction(),
                            null, // Uri
                            this, // context
                            audioService.getClass());
                    startService(intent);

                    break;
                case R.id.prev:  // Previous
                    // When the service is playing this playlist it moves the track. Otherwise only
                    // the local current index moves and the list is redrawn.
                    if (isQueueActive()) {
                        intent = new Intent(audioService.getPrevAction(),
                                null, // Uri
                                this, // context
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:  // Next
                    if (isQueueActive()) {
                        intent = new Intent(audioService.getNextAction(),
                                null, // Uri
                                this, // context
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:  // Shuffle mode
                    // toggle shuffle
                    Playlist.PlayOrder order = playOrder();

                    // toast text depends on shuffle state
                    if (order == Playlist.PlayOrder.SEQUENTIAL) {
                        setPlayOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:  // Repeat mode
                    Playlist.RepeatMode mode = repeatMode();

                    // go to the next mode
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        } while (false);
    }

    /**
     * Start playing one of the items.
     *
     * @param index Index of item to play
     */
    private void playTrack(int index) {
        // make sure playlist is current
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // get adapter (and item from it)
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter's playlist, so an adapter without one, or an
        // out-of-range index, ends here. The index was already set on the playlist above.
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.itemAt(index) : null) : null;
        if (item == null || audioService == null) {
            return;  // nothing to do here
        }

        // make sure queue playlist is correct
        audioService.setPlaylist(playlist);
        audioService.queueIndex = 0;
        audioService.setAutoPlay(false);

        // play from the beginning
        Intent intent = new Intent(audioService.getPlayAction(),
                null, // Uri
                this, // context
                audioService.getClass());
        intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.TRACK_INDEX", index);
        startService(intent);
        // Forces updateMusicControls to look the title view up and set the title again.
        trackTitleView = null;

        // connect to service in case we're not
        if (!serviceBound) {
            bindRequested = true;
            // The same play intent is used to bind. Once bound, onServiceConnected refreshes the
            // controls, so this path returns early.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }

        // refresh music controls
        updateMusicControls();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // set the new adapter, unless there's one
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once and later only gets the new playlist, which keeps the
            // RecyclerView's state.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // goto the last position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The position saved by savePosition in the activity's own preferences. It defaults to
            // the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        //
        // open media
        //
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            // are we playing this playlist?
            boolean playing = playlist.matches(audioService.getPlaylist());

            // start requested item
            if (audioService.isActive() || audioService.isPaused() && !playing) {
                playTrack(autoPlayTrack);
            }

            // we're done
            autoPlayTrack = -1;
        } else {
            // do nothing if we're not resuming playback
            if (!resumePlayback) {
                return;
            }

            // are we playing this playlist?
            boolean playing = playlist.matches(audioService.getPlaylist());

            // start first item
            if (audioService.isActive() || audioService.isPaused() && !playing) {
                playTrack(0);
            }
        }

        // we're done
        resumePlayback = false;
    }

    /**
     * Saved playList was loaded.
     * <p>
     * Only called by {@link Audio597561.PlaylistManagerReceiver}.
     * </p>
     *
     * @see Audio597561.PlaylistManagerReceiver
     */
    /*package*/ void onPlaylistLoaded() {
        // should the service take over the new playlist?
        boolean updateQueue = true;
        // This decision must be made before the playlist field is replaced below, because it
        // compares the service queue with the playlist the activity showed until now. It is false
        // with no service, and false when the service holds a different playlist.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
            updateQueue = false;
        }
        Playlist.RepeatMode mode = repeatMode();
        Playlist.PlayOrder order = playOrder();

        // get new playlist
        Playlist newList = Audio597561_PlaylistManager.getLoadedPlaylist();

        // refresh list
        if (newList != null) {
            playlist = newList;
            playlist.repeatMode = mode;
            playlist.playOrder = order;
            syncPlaylist(playlist);

            refreshList();
            updateModeIndicators();

            // Only a loaded list is saved from here. An expanded one is saved by the manager
            // through SAVE_AFTER_EXPANDING.
            savePlaylist();

            // set the new play list
            if (updateQueue) {
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
            }

            // refresh music controls
            updateMusicControls();
            if (audioService != null && isQueueActive() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }
        }
    }

    /**
     * Playlist generation has completed.
     * <p>
     * Only called by {@link Audio597561.PlaylistManagerReceiver}.
     * </p>
     *
     * @see Audio597561.PlaylistManagerReceiver
     */
    /*package*/ void onPlaylistExpanded() {
        // should the service take over the new playlist?
        boolean updateQueue = true;
        // This must be decided before the playlist field is replaced, for the same reason as in
        // onPlaylistLoaded.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
            updateQueue = false;
        }
        Playlist.RepeatMode mode = repeatMode();
        Playlist.PlayOrder order = playOrder();

        // get new playlist
        Playlist newList = Audio597561_PlaylistManager.getLoadedPlaylist();

        // refresh list
        if (newList != null) {
            playlist = newList;
            playlist.repeatMode = mode;
            playlist.playOrder = order;
            syncPlaylist(playlist);

            refreshList();
            updateModeIndicators();

            // set the new play list
            if (updateQueue) {
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
            }
        }

        // stop showing progress icon
        stopRefreshProgress();
    }

    /**
     * Save current play list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brameto.lagutasyarosmalaoffline.Audio597561.PlaylistManager.action.SAVE",
                null, // Uri
                this, // context
                Audio597561_PlaylistManager.class); // destination class
        intent.putExtra("com.brameto.lagutasyarosmalaoffline.PlaylistManager.extra.FILENAME", "Audio597561_playlist.json");
        // The playlist is handed to the manager before the save intent starts, so the manager has
        // it when it handles SAVE.
        Audio597561_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }


    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, so 0 is stored.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);

                    // save state
                    if (playlist != null) {
                        // playerState must not be null here, because name() is called on it.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.currentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private SharedPreferences prefs() {
        // Repeat and play-order settings live in this named file. The list position uses
        // getPreferences, which is private to the activity.
        return getSharedPreferences("com.brameto.lagutasyarosmalaoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Have the playlist manager build a playlist from the track resources
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.brameto.lagutasyarosmalaoffline.Audio597561.PlaylistManager.action.EXPAND",
                null, // Uri
                getApplicationContext(), // context
                Audio597561_PlaylistManager.class); // destination class
        // create new list
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio597561/playlist_1037747_804629_597561";
        expander.trigger = Playlist.Trigger.AUTOMATIC;
        expander.playOrder = playOrder();
        expander.repeatMode = repeatMode();
        expander.ownerClass = getClass().getName();
        // A placeholder playlist with the current id and modes is registered before the manager
        // fills it from the resource arrays.
        Audio597561_PlaylistManager.setLoadedPlaylist(expander.build());
        // launch playlist expander
        expandIntent.putExtra("com.brameto.lagutasyarosmalaoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio597561_track_files);
        expandIntent.putExtra("com.brameto.lagutasyarosmalaoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio597561_track_titles);
        expandIntent.putExtra("com.brameto.lagutasyarosmalaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio597561_track_descriptions);
        expandIntent.putExtra("com.brameto.lagutasyarosmalaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio597561_track_types);
        expandIntent.putExtra("com.brameto.lagutasyarosmalaoffline.PlaylistManager.extra.FILENAME", "Audio597561_playlist.json");
        expandIntent.putExtra("com.brameto.lagutasyarosmalaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        //
        // show refresh icon progress
        //
        startRefreshProgress();
    }

    /**
     * Connection to the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        /**
         * Called when the connection is made.
         *
         * @param name    The concrete component name of the service that has been connected.
         * @param service The IBinder of the Service's communication channel, which you can now make calls on.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Which track a bound service plays is only known here, so the controls and blink
            // state are refreshed first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // refresh music controls
            updateMusicControls();
            if (audioService != null && isQueueActive() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

            //  sync playlist with queue
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service queue takes this playlist. A matching one is adopted
                // instead, so the activity shows the service's own copy with its current item.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(isAutoPlay());
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(isAutoPlay());

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoplay or resume playback if requested
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePlayback = false;
                } else if (resumePlayback) {
                    playTrack(0);

                    // we're done
                    resumePlayback = false;
                }
            }


            // refresh mode indicators
            updateModeIndicators();
        }

        /**
         * Called when the connection is lost
         *
         * @param name The concrete component name of the service whose connection has been lost.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Called when the connection is made.
         *
         * @param name    The concrete component name of the service that has been connected.
         * @param service The IBinder of the Service's communication channel, which you can now make calls on.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get cache service
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // if we were preinitialized to a different cache file, switch to our own
            // The service is switched to the shared "audio_cache.dat". A different cache it
            // already had is registered and saved first. If it had no file name, the switch is
            // made with the second argument true.
            if (cacheService.currentCache != null) {
                if (!"audio_cache.dat".equals(cacheService.currentFile)) {
                    // preinitialized to another cache file, save and change to our own
                    if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                        cacheService.setCurrentFile("audio_cache.dat", true);
                    } else {
                        AudioCacheService.registerCache(cacheService.currentFile, cacheService.currentCache);
                        cacheService.saveCache(cacheService.currentFile);
                        cacheService.setCurrentFile("audio_cache.dat", false);
                    }
                }
            } else {
                // no cache at all, load ours
                cacheService.setCurrentFile("audio_cache.dat", false);
            }

            // merge our own cache file
            if (!AudioCacheService.isNotFound(cacheService, "Audio597561_cache.dat")) {
                // This activity's own cache file is merged into the current cache and then
                // deleted, unless it is missing or already the current file.
                if (!"Audio597561_cache.dat".equals(cacheService.currentFile)) {
                    Intent intent = new Intent(cacheService,
                            AudioCacheLoader.class);
                    intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.FILENAME", "Audio597561_cache.dat");
                    intent.putExtra("com.brameto.lagutasyarosmalaoffline.extra.MERGE_AND_DELETE", true);
                    cacheService.startService(intent);
                }
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio597561.this;
            cacheSyncTask.execute();
        }

        /**
         * Called when the connection is lost
         *
         * @param name The concrete component name of the service whose connection has been lost.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            statusListener = null;
        }
    };

    /**
     * Show a toast message
     *
     * @param text The message
     */
    private void showToast(String text) {
        // validate
        if (text == null || text.length() == 0) {
            return;
        }

        // got no toast? build one
        if (toast == null) {
            // One toast is reused, so quick taps replace its text instead of stacking messages.
            toast = Toast.makeText(this,
                    "",
                    Toast.LENGTH_SHORT);
        }

        // got a toast? show it
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Called when the toolbar swatch is ready.
     *
     * @param colorPrimary Primary swatch color
     * @param onPrimary    Color that should be applied to items on primary swatch color
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int onPrimary) {
        // apply swatch colors to relevant elements
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;

            // music controls
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(onPrimary);
    }

    /**
     * Apply foreground swatch color to relevant elements
     *
     * @param onPrimary On primary swatch color, or -1 to take it from the toolbar theme
     */
    private void applyColors(int onPrimary) {
        // primary foreground color depends on whether it's specified
        if (onPrimary == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryForegroundColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.primaryForegroundColor = onPrimary;
        }

        // the same goes for the secondary foreground color
        this.secondaryForegroundColor = primaryForegroundColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryForegroundColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryForegroundColor);
        }

        // update the play button
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryForegroundColor, PorterDuff.Mode.SRC_IN);
        }

        // update the pause button
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryForegroundColor, PorterDuff.Mode.SRC_IN);
        }

        // track title
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryForegroundColor);
        }

        // current time
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryForegroundColor);
        }

        // previous track button
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryForegroundColor, PorterDuff.Mode.SRC_IN);
        }

        // next track button
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryForegroundColor, PorterDuff.Mode.SRC_IN);
        }

        // shuffle mode
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryForegroundColor, PorterDuff.Mode.SRC_IN);
        }

        // repeat mode button
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryForegroundColor, PorterDuff.Mode.SRC_IN);
        }

        // total time
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryForegroundColor);
        }
    }

    /**
     * Convert a type constant to its related label (ringtone, notification sound or alarm sound)
     *
     * @param type Sound type
     * @return Type label
     */
    private String typeLabel(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are accepted. Any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private boolean hasCellular() {
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having cellular, so ringtone options stay
        // available.
        return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Broadcast receiver.
     * <p>
     * Used to handle specific messages from service(s)
     * </p>
     *
     * @see Audio597561
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Called upon receiving a broadcast
         *
         * @param context Context where the receiver was registered
         * @param intent  Broadcast data
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // get intent action
            String action = intent.getAction();

            // make sure service playlist is the same as playlist
            if (!isQueueActive()) {
                // Broadcasts are ignored unless the service is playing this activity's playlist.
                return;
            }

            if ("com.brameto.lagutasyarosmalaoffline.broadcast.STATE_CHANGED".equals(action)) {
                // get audio service state
                String stateName = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.STATE");
                // The STATE extra must hold a PlayerState constant name. A missing or unknown name
                // makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                // take action
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlink();

                        // clear track title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // set up and show controls
                        updateMusicControls();
                        updatePlayButtons(true);

                        stopBlink();

                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();

                        break;
                    default:
                        break;
                }

                // we'll have to redraw the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brameto.lagutasyarosmalaoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar is moved only while the activity holds it, which is between
                    // updateMusicControls and onStop.
                    int position = intent.getIntExtra("com.brameto.lagutasyarosmalaoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                    return;
                }
            } else if ("com.brameto.lagutasyarosmalaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // set new track title
                String title = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the placeholder. While stopped, a real title
                // already on screen is blanked instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.brameto.lagutasyarosmalaoffline.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do here
            } else if ("com.brameto.lagutasyarosmalaoffline.broadcast.ERROR".equals(action)) {
                // show error message as status if not null
                String errorMessage = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.extra.ERROR_MESSAGE");
                // A null error message leaves the title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Broadcast receiver.
     * <p>
     * Receives the results of {@link SetRingtoneService}
     * </p>
     *
     * @see Audio597561
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Called upon receiving a broadcast
         *
         * @param context Context where the receiver was registered
         * @param intent  Broadcast data
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // get intent action
            String action = intent.getAction();

            if ("com.brameto.lagutasyarosmalaoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brameto.lagutasyarosmalaoffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Broadcast receiver target called by {@link Audio597561_PlaylistManager}
     * <p>
     * Used by {@link Audio597561_PlaylistManager} to notify the
     * activity of the events it handles.
     *
     * @see Audio597561_PlaylistManager
     * @see Audio597561
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Called upon receiving a broadcast
         *
         * @param context Context where the receiver was registered
         * @param intent  Broadcast data
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // get intent action
            String action = intent.getAction();

            if ("com.brameto.lagutasyarosmalaoffline.Audio597561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                onPlaylistLoaded();  // calls updateModeIndicators()
            } else if ("com.brameto.lagutasyarosmalaoffline.Audio597561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the list is built from the resources instead.
                expandPlaylist();
            } else if ("com.brameto.lagutasyarosmalaoffline.Audio597561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                onPlaylistExpanded();  // calls updateModeIndicators() and stopRefreshProgress()
            } else if ("com.brameto.lagutasyarosmalaoffline.Audio597561.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here
            } else if ("com.brameto.lagutasyarosmalaoffline.Audio597561.PlaylistManager.broadcast.ERROR".equals(action)) {
                // check error
                String errorName = intent.getStringExtra("com.brameto.lagutasyarosmalaoffline.PlaylistManager.extra.STATUS");
                LoadStatus error;
                if (errorName != null) {
                    // The STATUS extra must be a LoadStatus name. Only an expansion error stops
                    // the refresh spinner.
                    error = LoadStatus.valueOf(errorName);
                } else {
                    return;  // nothing we can do about that
                }
                switch (error) {
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Broadcast receiver for AudioCacheService
     *
     * @see AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Called upon receiving a broadcast
         *
         * @param context Context where the receiver was registered
         * @param intent  Broadcast data
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Cache synchronizer
     * <p>
     * Synchronizes the cached status of the playlist items with the files on storage and with the audio service.
     * </p>
     *
     * @see Audio597561
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Our activity
         */
        Audio597561 activity;

        /**
         * Task is canceled.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Synchronizes the cache on a background thread.
         *
         * @param params The parameters of the task.
         * @return True if the cache was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // need to refresh the list?
            boolean refresh = false;

            // Cache statuses are synchronized only when there is a playlist and the cache service
            // is bound.
            if (activity.playlist != null && activity.cacheService != null) {
                // get the external state once
                String state = Environment.getExternalStorageState();
                // A read-only mount still counts, because the files only need to exist here.
                boolean extStorage = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // may we download?
                boolean downloadAllowed = NetworkChecker.isDownloadAllowed();

                if (activity.audioService != null) {
                    // sync cache with audio service
                    boolean queueIsThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem current;
                    if (queueIsThisPlaylist) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    // sync cache with playlist
                    int items = activity.playlist.size();
                    refresh = false;
                    for (int j = 0; j < items && !isCancelled(); ++j) {
                        // validate item
                        AudioItem track = activity.playlist.itemAt(j);
                        if (track == null) {
                            continue;
                        }

                        // get audio URI
                        String uri = track.uri;

                        boolean isCurrent;
                        if (current != null && track.uri != null && current.uri != null) {
                            isCurrent = AudioItem.normalize(track.uri).equalsIgnoreCase(AudioItem.normalize(current.uri));
                        } else {
                            isCurrent = false;
                        }

                        // did we have it in cache?
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);

                            // correct item status
                            if (item.merged) {
                                // A merged item whose file is gone, or whose storage is
                                // unavailable, is unmerged.
                                if (!(extStorage && activity.isCached(uri))) {
                                    activity.cacheService.setMerged(uri, false);
                                    refresh = true;
                                }
                            } else if (item.status == CacheItem.Status.DOWNLOADED) {
                                // A downloaded item becomes merged if its file exists. Otherwise
                                // it goes back to NONE.
                                if (extStorage && activity.isCached(uri)) {
                                    activity.cacheService.setMerged(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                refresh = true;
                            }

                            // start queued downloads or stop items that are no longer played
                            CacheItem.Status status = item.status;
                            // Queued downloads start only when downloads are allowed. Live streams
                            // and non-downloadable items never download.
                            if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                if (track.isDownloadable() && !track.kind.isLiveStream()) {
                                    activity.cacheService.downloadIfNeeded(track.uri);
                                }
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!queueIsThisPlaylist || !isCurrent)) {
                                activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                refresh = true;
                            }
                        }

                        // is it the track currently being played?
                        if (queueIsThisPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    // streaming
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    // local play
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                }
                            } else {
                                // A current track that is neither playing nor paused keeps its
                                // status and does not trigger a refresh.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                // paused
                                activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                            }
                            refresh = true;
                        }
                    }
                } else {
                    // sync cache with playlist only
                    int items = activity.playlist.size();
                    refresh = false;
                    for (int j = 0; j < items && !isCancelled(); ++j) {
                        AudioItem track = activity.playlist.itemAt(j);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);
                            if (item.merged) {
                                if (extStorage && activity.isCached(uri)) {
                                    continue;
                                }
                                activity.cacheService.setMerged(uri, false);
                            } else {
                                if (item.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (extStorage && activity.isCached(uri)) {
                                    activity.cacheService.setMerged(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                            }
                            refresh = true;
                        }
                    }
                }
            }

            // return refresh flag
            return new Boolean(refresh);
        }

        /**
         * Executed on the UI thread after doInBackground(Params...) completes successfully.
         *
         * @param changed true if the cache was changed
         */
        @Override
        protected final void onPostExecute(Object changed) {
            Boolean refresh = (Boolean) changed;
            // The list is redrawn on the UI thread only when a status changed and the task was not
            // cancelled.
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
