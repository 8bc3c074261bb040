package com.telderen.lagudjsungguhkumerasaresahlengkap;

import android.Manifest;
import android.app.Dialog;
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
import android.content.res.AssetFileDescriptor;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Playlist screen with player controls. It binds to AudioService for playback and registers its
 * local receivers between onStart and onStop. The context menu sets a track as ringtone,
 * notification or alarm sound, shares it and shows track info. The playlist's cache entries are
 * kept in step through AudioCacheService.
 */
public class Audio604822 extends AndromoActivity
                         implements View.OnClickListener,
                                    PlaylistAdapter.ItemClickListener,
                                    PlaylistAdapter.ContextMenuCreator {

    // Theme selection.
    int themeId = -1;

    // Intent action prefix
    private static final String PREFIX = "com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604822";

    // Playlist
    private Playlist currentPlaylist;

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;

    // Cache
    private CacheSyncTask cacheSyncTask;

    // Context menu
    private static final int RINGTONE_MENU_GROUP = 1;
    /**
     * These group ids, with RINGTONE_MENU_GROUP above, are also the request codes for the storage
     * permission. requestSetSound passes the group as the request code, and
     * onRequestPermissionsResult switches on it. Keep 1 to 3 apart from other request codes used
     * by this activity.
     */
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;

    // Request code for the write settings screen
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Dialog IDs
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * The progress dialog shown while track info is fetched. TRACK_INFO_DIALOG then shows the
     * result.
     */
    static final int TRACK_INFO_DOWNLOAD_DIALOG = 3;

    // Saved state keys
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * onCreate reads back every key written in onSaveInstanceState. Changing a key's text loses
     * that value across recreation.
     */
    private final static String LAST_BAD_7_HTML = "LastBad7Html";
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * The stored text differs from the constant name. Only the text matters when restoring.
     */
    private final static String REFRESH_PENDING = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATUS_TEXT = "StatusText";

    // Current track info pending variables
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * These fields are filled by fillTrackInfo and read by onPrepareDialog. They are saved so the
     * info dialog can be rebuilt after recreation. A null or empty value hides that row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info fetch is pending. It is saved so a recreated activity keeps it,
     * and its presence makes onCreate treat autoplay as done.
     */
    AudioItem trackInfoItem;
    /**
     * The info dialog's scroll offset. It is captured in onSaveInstanceState and applied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    AudioTask trackInfoTask;

    /**
     * A live stream whose uri equals this value shows empty info without a fetch. The value is
     * saved across recreation.
     */
    volatile String lastBad7Html;
    private View trackInfoView;
    private int toolbarColor;
    private boolean expandable;

    /**
     * True when the refresh spinner should run but the menu item did not exist yet.
     * onCreateOptionsMenu starts the spinner then.
     */
    private boolean refreshPending;
    /**
     * Only expandable playlists keep the refresh item in the options menu.
     */
    private boolean needRefreshAction;

    boolean showingTrackInfo;

    // Playlist manager
    private boolean autoPlayPending;

    // Options menu
    private MenuItem refreshItem;

    // Playlist view
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Player service
    private AudioService audioService;
    /**
     * serviceConnected and bindRequested keep onStart from binding twice. onStop resets both after
     * unbinding.
     */
    private boolean serviceConnected = false;
    private boolean bindRequested = false;
    /**
     * -1 means no track. The value comes from the AutoPlayTrack extra and is used once, by
     * refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    // Cache service
    private AudioCacheService cacheService;
    private boolean cacheBound;

    // Toast
    private Toast toast = null;

    /**
     * The menu group and playlist position of a set-as-sound request that is waiting for a
     * permission. -1 means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    // Player controls
    private String statusText;
    /**
     * ARGB: alpha 0xdf (223 of 255, about 87 percent) over white. applyThemeColors replaces both
     * values.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Seek bar
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while the track is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTime. Until then the ticks do
            // nothing.
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                // The visibility alternates, so the time shows on one tick and hides on the next.
                blinkVisible = !blinkVisible;
            }
        }
    });

    @SuppressWarnings("deprecation")
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * A running track-info fetch is cancelled and the pending item forgotten. Unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The scroll position and player state are saved each time the activity leaves the foreground.
     * refreshList restores the scroll later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
    }

    /**
     * On return from the stopped state, an expanded playlist is built again, and a saved one is
     * reloaded with a maximum age of one day (DateUtils.DAY_IN_MILLIS = 86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (expandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio604822_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Keep this list in step with the reads in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(Audio604822.GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(Audio604822.LAST_BAD_7_HTML, lastBad7Html);

        outState.putBoolean(Audio604822.SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is written, and it restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(Audio604822.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(Audio604822.TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(Audio604822.TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(Audio604822.TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(Audio604822.TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(Audio604822.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(Audio604822.TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(Audio604822.REFRESH_PENDING, refreshPending);
        outState.putBoolean(Audio604822.NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(Audio604822.IS_EXPANDABLE, expandable);

        outState.putString(Audio604822.STATUS_TEXT, statusText);
    }

    /**
     * This binds to AudioService and registers two local receivers. onStop undoes each step, so
     * every register here needs a matching unregister there.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // bindRequested blocks a second bind while the first connection is still pending.
        // onServiceConnected then sets serviceConnected.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.telderen.lagudjsungguhkumerasaresahlengkap.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. The binding lasts until
            // unbindService in onStop.
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service stays bound while the activity is visible; connecting runs
        // CacheSyncTask.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent through it inside this process.
        // localBroadcast is set in onCreate, before the first onStart.
        if (audioReceiver == null) {
            IntentFilter audioStateFilter = new IntentFilter("com.telderen.lagudjsungguhkumerasaresahlengkap.broadcast.STATE_CHANGED");
            audioStateFilter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioStateFilter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.broadcast.POSITION_CHANGED");
            audioStateFilter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.broadcast.TRACK_CHANGED");
            audioStateFilter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.broadcast.ERROR");
            // An intent whose categories are not all in the filter does not match, so senders must
            // not add other categories.
            audioStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, audioStateFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistLoadedFilter = new IntentFilter("com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604822" + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistLoadedFilter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604822" + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistLoadedFilter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604822" + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistLoadedFilter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604822" + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistLoadedFilter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604822" + ".PlaylistManager.broadcast.ERROR");
            playlistLoadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, playlistLoadedFilter);
            }
        }

        // The controls are drawn from the current service state. Before the service connects this
        // shows the stopped look, and onServiceConnected redraws.
        updatePlayerViews();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A save is not started while the manager is already saving or expanding.
        if (expandable && !Audio604822_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // A binding still waiting for its connection is unbound too. bindRequested is reset
        // together with serviceConnected, so the next onStart binds again.
        if (serviceConnected || bindRequested) {
            unbindService(playerConnection);
            serviceConnected = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With seekBar null, progressUpdater neither updates nor posts itself again, which ends
        // the one-second loop. Both views are looked up again when next used.
        trackTitleView = null;
        seekBar = null;

        stopRefreshing();
    }

    /**
     * A swatch of -1 means no color, and the controls keep their background. Opaque white
     * (0xFFFFFFFF) is also -1, so an opaque white swatch is treated the same way. A textColor of
     * -1 makes applyThemeColors read colors from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // With no swatch color, only the text and icon colors below change.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Start playing or resume the current track.

            if (audioService != null) {
                // The service is handed our playlist first, so Play starts this activity's list
                // even if the service held another.
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // With no playlist, the index falls back to 0.
                playIntent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                playIntent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        } else if (id == R.id.pause) {
            // Pause the current track.
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            // Stop the current track.
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // Play the previous track.
            if (isPlayingCurrent()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Play the next track.
            if (isPlayingCurrent()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (currentPlaylist != null) {
                // Advance the index for the next time we start playing.
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle on / off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Change the repeat mode.
            Playlist.RepeatMode mode = getRepeatMode();
            // Each tap moves the mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
        }
    }

    /**
     * Every entry carries the playlist position as its item id and the action as its group id.
     * onContextItemSelected decodes them the same way.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a row that has an item.
                menu.add(TRACK_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone radio. setAsSound checks this
            // again.
            if (isPhoneAvailable()) {
                menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            menu.add(NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            menu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 is not a playlist position, so the item goes to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Showing the progress dialog triggers onPrepareDialog, which starts the fetch for
        // trackInfoItem.
        if (groupId == TRACK_INFO_MENU_GROUP) {
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.getItem(position);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(TRACK_INFO_DOWNLOAD_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            // Setting a system sound needs the write-settings permission. Without it the settings
            // screen is opened first, and onActivityResult retries the request.
            case RINGTONE_MENU_GROUP:
            case NOTIFICATION_MENU_GROUP:
            case ALARM_MENU_GROUP:
                if (canWriteSettings()) {
                    requestSetSound(groupId, position);
                } else {
                    requestWriteSettings(groupId, position);
                }
                return true;
            case SHARE_MENU_GROUP:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        // buildNowPlayingText never gives an empty text.
                        intent.putExtra(Intent.EXTRA_TEXT, buildNowPlayingText(audioItem));
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must be set before onStart registers the receivers.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio604822_activity_title);

        // The box that contains the play / pause, stop, etc. buttons.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // Give the ViewStub the layout and inflate it.
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the control buttons.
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
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The RecyclerView must exist in audio_main; the calls below and many handlers use it
        // without a null check.
        recyclerView = findViewById(R.id.recycler);
        // Adapter changes do not resize the RecyclerView itself, so it can skip measuring itself
        // again on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeConfig.getThemeId(this);
        }

        // True when a track-info fetch was pending at save time. The playlist is then loaded with
        // a maximum age of 0.
        boolean autoplayComplete = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(Audio604822.SHOWING_TRACK_INFO);
            lastBad7Html = savedInstanceState.getString(Audio604822.LAST_BAD_7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(Audio604822.GETTING_TRACK_INFO);
            trackInfoTitle = savedInstanceState.getString(Audio604822.TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(Audio604822.TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(Audio604822.TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(Audio604822.TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(Audio604822.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(Audio604822.TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(Audio604822.TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(Audio604822.STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(Audio604822.REFRESH_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(Audio604822.NEED_REFRESH_ACTION);
            expandable = savedInstanceState.getBoolean(Audio604822.IS_EXPANDABLE);

            if (trackInfoItem != null) {
                autoplayComplete = true;
            }
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Track 0 is played automatically only on a fresh launch. A recreated activity (saved
        // state present) and one opened from the notification do not autoplay.
        autoPlayPending = savedInstanceState != null || fromNotification ? false : true;

        // While the manager is already loading, this activity waits for its PLAYLIST_LOADED
        // broadcast instead of starting another load.
        if (!Audio604822_PlaylistManager.isLoading(this)) {
            // The current list is not loading.

            expandable = Playlist.isExpandable(this, R.array.Audio604822_track_types, R.array.Audio604822_track_files);
            if (expandable) {
                needRefreshAction = true;

                // The maximum age is 0 while the info dialog is shown or a fetch was pending.
                // Otherwise it is one day (86,400,000 ms).
                long maxAge = showingTrackInfo || autoplayComplete ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same id string; keep the two equal.
                builder.id = "Audio604822/playlist_1044423_911592_604822";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio604822_track_files, R.array.Audio604822_track_titles, R.array.Audio604822_track_descriptions, R.array.Audio604822_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                currentPlaylist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // After recreation, expandable already came from the saved state. Only a fresh start
            // computes it here.
            if (savedInstanceState == null) {
                needRefreshAction = expandable = Playlist.isExpandable(this, R.array.Audio604822_track_types, R.array.Audio604822_track_files);
            }
            // An expansion already in progress gets the spinner. The spinner is held as pending
            // until the menu exists.
            if (Audio604822_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // The volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, findViewById(R.id.contentAdLayout));

        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A dialog is created once per id until removeDialog is called. onPrepareDialog runs before
     * every show and fills in the content.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                                           .setView(trackInfoView)
                                           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                               @Override
                                               public void onClick(DialogInterface di, int which) {
                                                   // Both the button and cancelling clear
                                                   // showingTrackInfo, so a closed dialog is not
                                                   // brought back after recreation.
                                                   showingTrackInfo = false;
                                               }
                                           })
                                           .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                               @Override
                                               public void onCancel(DialogInterface di) {
                                                   showingTrackInfo = false;
                                               }
                                           })
                                           .create();
            case TRACK_INFO_DOWNLOAD_DIALOG:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch. removeDialog drops the dialog,
                // so the next request builds a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_DOWNLOAD_DIALOG);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem share = menu.findItem(R.id.share);
        if (share != null) {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            share.setIcon(R.drawable.ic_share_black_24dp);
        }

        // Refresh is shown only for expandable playlists. A spinner requested before the menu
        // existed starts here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Receives the result of the request to allow the app to modify the system settings.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            // resultCode is not used. The permission is checked again directly, because the user
            // may have changed it on the settings screen.
            if (canWriteSettings()) {
                // Retry the request that needed the permission.
                if (pendingType != -1 && pendingPosition != -1) {
                    requestSetSound(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {

            case R.id.share:
                String text = "";
                // The service's now-playing text is preferred, except for the no-track
                // placeholder. The uri is appended, after a space, only for an item with a
                // shareable uri.
                if (audioService != null && audioService.isPrepared()) {
                    // Use something relevant from the media player, if possible.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else {
                    // Fall back to the playlist's current track.
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        AudioItem item1 = currentPlaylist.getCurrentItem();
                        text = buildNowPlayingText(item1);
                    }
                }
                // This is reached when the service is prepared but gives neither usable text nor a
                // shareable uri. The app name is shared instead.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeConfig.getAppName(this, themeId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                handled = true;
                break;

            // The scroll position is saved, then the playlist is rebuilt. The spinner stops on
            // PLAYLIST_EXPANDED or ERROR_EXPANDING.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Repeat mode none means: Play each file once then stop.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Play all the files in the playlist over and over.
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Play the current track over and over.
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Each time the menu opens, the submenu entry that matches the current mode is checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks shuffle_mode_off; any other mode checks shuffle_mode_on.
                boolean hasShuffleOnMenu = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
                item = subMenu.findItem(hasShuffleOnMenu ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                                                                               : getString(R.string.track_has_no_title));
                    }

                    // Each optional row (artist, album, year, stream stats, description) hides its
                    // heading, divider and text together when its value is null or empty.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text. ScrollView clamps scrollTo to the content height, so
                                // an earlier call would stay at the top.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Preparing the progress dialog starts the fetch. Every path then ends either in
            // showing the info dialog or in removing this dialog.
            case TRACK_INFO_DOWNLOAD_DIALOG:
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.streamType.isLiveStream()) {

                        // Skip fetching metadata for the last URL that failed.
                        boolean needToFetchMetadata = isDifferentFromLastBad(audioItem.uri);
                        if (!needToFetchMetadata) {
                            showStreamInfo(audioItem, StreamInfo.empty());
                        } else {
                            // Fetch stream metadata from a URL.
                            trackInfoItem = audioItem;
                            Loader task = new Loader(new Audio604822LoaderListener(this, audioItem));
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    } else {
                        trackInfoItem = audioItem;
                        Audio604822TrackInfoCallback listener = new Audio604822TrackInfoCallback(this, audioItem);
                        // Asset tracks are read from a file descriptor. An asset that fails to
                        // open shows the info dialog with the item's own title and description.
                        if (audioItem.isAsset()) {
                            // Get track information from an asset file.
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String realName = audioItem.uri;
                                // currentPlaylist is expected to be non-null here, since
                                // trackInfoItem was taken from it in onContextItemSelected.
                                String parentFolder = currentPlaylist.folder;
                                // Assets sit under the playlist folder when one is set. Example:
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                                // empty folder opens "a.mp3".
                                String path = parentFolder != null && !"".equals(parentFolder) ? parentFolder + "/" + realName : realName;
                                task.execute(getAssets().openFd(path));
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // The fallback is posted so it runs after the current showDialog
                                // call has finished.
                                if (handler != null) {
                                    handler.post(new Audio604822TrackInfoFallback(this, audioItem));
                                }
                            }
                        } else {
                            // Get file information from a url.
                            MetadataTask task = new MetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is closed instead of being shown
                    // with nothing to fetch, and an error toast is shown.
                    if (handler != null) {
                        handler.post(new Audio604822TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The request code is the menu group that requestSetSound passed in, and pendingPosition still
     * holds the row that was chosen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_MENU_GROUP: {
                // If the request is canceled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_MENU_GROUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_MENU_GROUP: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Both values are cleared for every request code, including ones handled by the base
        // class, so a later grant cannot act on an old row.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * This asks the playlist manager to load the saved JSON playlist. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        // Load an expandable playlist.
        Intent intent = new Intent(PREFIX + ".PlaylistManager.action.LOAD", null, this,
                                                      Audio604822_PlaylistManager.class);
        intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.PlaylistManager.extra.FILENAME",
                "Audio604822_playlist.json");
        intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The mode applies to the shown playlist and to the service's playlist, and is stored
        // under PLAYLIST_MODE for getShuffleMode.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist playerPlaylist = null;
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist != null) {
                    // When hasSameOrder holds, for instance because the service holds this very
                    // object after onServiceConnected adopted it, the list was already shuffled
                    // above. A second shuffle would give the service an order that differs from
                    // the one shown.
                    if (!playerPlaylist.hasSameOrder(currentPlaylist)) {
                        playerPlaylist.shuffle();
                    }
                } else {
                    playerPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // back.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    // SHUFFLE keeps the current drawable and only tints it with activeColor.
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color = inactiveColor;
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    // Only ONE_TRACK uses the repeat-one drawable. The other modes differ only in
                    // tint.
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Set the mode on the service and on the current playlist, update the icon and save the preferences.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences settings = getSettings();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when asked for and the service
     * plays this playlist.
     */
    private void updatePlayPauseButtons(boolean showPauseState) {
        showPauseState = showPauseState && isPlayingCurrent();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseState) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseState) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                               .setMessage(message)
                               .setPositiveButton(android.R.string.ok, clickListener)
                               .setNegativeButton(android.R.string.cancel, clickListener)
                               .setOnCancelListener(cancelListener)
                               .create().show();
    }

    /**
     * The request is stored before anything else, so the rationale dialog or the permission
     * callback can finish it. type doubles as the permission request code.
     */
    private void requestSetSound(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        // Writing the sound file needs the WRITE_EXTERNAL_STORAGE permission; request it if missing.
        if (ContextCompat.checkSelfPermission(this,
                                                      Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                           Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is read when the button is pressed, so it must still
                                // hold this request's group. The cancel paths reset it to -1.
                                ActivityCompat.requestPermissions(Audio604822.this,
                                                                         new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                         pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                         type);
            }

        } else {
            // The permission is granted and the file can be written.

            switch (type) {
                case RINGTONE_MENU_GROUP:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_MENU_GROUP:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_MENU_GROUP:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear the pending values
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: data uri opens the write-settings page for this app rather
                        // than the general list.
                        intent.setData(Uri.parse("package:com.telderen.lagudjsungguhkumerasaresahlengkap"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });

        // onActivityResult() will be called when the user either grants the permission or goes back without doing so.
    }

    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        // Before API 23, you did not need this permission.
        return true;
    }

    /**
     * A null TelephonyManager counts as a phone. Only PHONE_TYPE_NONE counts as no phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return !(phone != null && phone.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A null url returns false, so no fetch is started for it.
     */
    private boolean isDifferentFromLastBad(String url) {
        boolean result = url != null;
        if (result) {
            result = !url.equals(lastBad7Html);
        }
        return result;
    }

    /**
     * False when the cache service is not bound or the path is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void setAsSound(int position, int ringtoneType) {
        // Asks SetRingtoneService to set the track as ringtone, notification or alarm sound.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
                if (audioItem != null) {
                    if (!audioItem.streamType.isLiveStream()) {
                        // A ringtone needs a phone. Notification and alarm sounds are allowed
                        // without one.
                        if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast
                                    .makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    } else {
                        Toast
                                .makeText(this, getString(
                                        R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(ringtoneType)),
                          Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is also recorded here. It is saved across recreation and compared with the
     * no-track text elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void savePlaylist() {
        // Save an expandable playlist.
        Intent intent = new Intent(PREFIX + ".PlaylistManager.action.SAVE", null, this, Audio604822_PlaylistManager.class);
        intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.PlaylistManager.extra.FILENAME", "Audio604822_playlist.json");
        // The playlist is handed to the manager before the SAVE intent is sent.
        Audio604822_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void startRefreshing() {
        // Without a refresh item yet, remember to start once the menu exists.
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshPending = pending;
    }

    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;
    }

    /**
     * Without the RecyclerView nothing is done, including autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter. Later calls only swap the playlist in the existing
        // adapter.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio604822);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // This scrolls to the first fully visible row stored by saveListState, or to 0 when none
        // was stored.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay needs both a playlist and a connected service; otherwise onServiceConnected
        // does it. A stopped service always plays. A paused one plays only if it holds a different
        // playlist, so a paused track of this list stays paused. A playing service is left alone.
        // In every case the request is consumed.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    private void expandPlaylist() {
        // Call the playlist manager to build the playlist and save it.
        Intent intent = new Intent(PREFIX + ".PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604822_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio604822/playlist_1044423_911592_604822";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The manager receives an empty playlist with id, modes and activity class set. The
        // resource arrays below supply the tracks.
        Audio604822_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604822_track_files);
        intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604822_track_titles);
        intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604822_track_descriptions);
        intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604822_track_types);
        intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.PlaylistManager.extra.FILENAME", "Audio604822_playlist.json");
        intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        startRefreshing();
    }

    /**
     * -1 means take the toolbar theme's primary text color. If that theme attribute is missing (id
     * 0), activeColor keeps its old value. inactiveColor is the theme's secondary text color, or
     * activeColor when there is no theme. Shuffle and repeat start out inactive.
     */
    private void applyThemeColors(int iconTextColor) {
        if (iconTextColor == -1) {
            int attrId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                iconTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveStyle(this, attrId));
                activeColor = iconTextColor;
            }
        } else {
            activeColor = iconTextColor;
        }
        inactiveColor = activeColor;
        int attributeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (attributeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveStyle(this, attributeId), activeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) occurs when no row is fully visible, such as in an empty list; it
            // is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist matching the shown one. It does not require anything
     * to be playing.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
    }

    /**
     * Any component that opens this file name sees the same modes, and they persist across
     * launches.
     */
    private SharedPreferences getSettings() {
        return getSharedPreferences("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Saved preference first, then the playlist, then the service, else OFF.
        Playlist.RepeatMode result = null;
        SharedPreferences settings = getSettings();
        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            result = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Saved preference first, then the playlist, then the service, else SEQUENTIAL.
        Playlist.ShuffleMode result = null;
        SharedPreferences settings = getSettings();
        if (settings != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            result = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Example: title "Song", album "LP", no artist and year "1999" give "Song (LP, 1999)"; a
     * shareable uri then follows after a space. With no title, only the uri is used. The result is
     * always wrapped in R.string.listening_to, so it is never empty, even for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * StreamInfo.empty() is compared by identity and means no stream data. Example: station name
     * "Radio" makes the title the item title, two line separators, then "Radio". A nonzero online
     * value selects the online status text.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // Artist, album and year are always set to empty below, so those rows of the info dialog
        // stay hidden.
        if (info != null && info != StreamInfo.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = info.getStationName().length() > 0 ? item.title + nl + nl + info.getStationName() : item.title;
            int resId = info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcast = getString(resId) + nl
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * This can be called from a fetch's completion listener, so the dialog work is posted to the
     * UI handler. The pending task and item are cleared at once, so a save made before the post
     * runs does not restore the fetch.
     */
    void showStreamInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(TRACK_INFO_DOWNLOAD_DIALOG);
                    fillTrackInfo(item, info);
                    // Each new info dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    // Drops the pending fetch and its item once the info is in.
    void clearPendingTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    // Each new info dialog starts scrolled to the top.
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // The track art of the info dialog. No track carries a picture, so it is the placeholder art.
    void loadImage() {
        ImageView imageView = trackInfoView != null ? trackInfoView.findViewById(R.id.track_image) : null;
        if (imageView != null) {
            imageView.setImageResource(R.drawable.track_art_placeholder);
        }
    }

    // Brings the given playlist in line with the one the service is playing, then hands it to the service.
    private void syncPlaylistWithService(Playlist playlist) {
        // Nothing is done without a service or a playlist.
        if (audioService != null && playlist != null) {
            Playlist upstreamPlaylist = audioService.getPlaylist();
            if (upstreamPlaylist != null) {
                Playlist.sync();
                if (!upstreamPlaylist.isIdentical(currentPlaylist)) {
                    // When the service plays an unrelated playlist, return before setPlaylist, so
                    // the service keeps playing its own list and is not handed ours.
                    if (!upstreamPlaylist.matches(playlist)) {
                        return;
                    }
                    int upstreamTrack = upstreamPlaylist.getCurrentIndex();
                    // The service's index can be -1 or point at a different item than the one it
                    // is actually playing. In that case the playing item is looked up in our list,
                    // first as an item and then by uri.
                    if (upstreamTrack == -1
                            || !AudioItem.areSame(upstreamPlaylist.getItem(upstreamTrack), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            upstreamTrack = playlist.indexOfItem(audioItem);
                            if (upstreamTrack == -1) {
                                upstreamTrack = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            upstreamTrack = -1;
                        }
                    }
                    // A track that was not found stays at -1 and is not applied, so our current
                    // index is kept.
                    if (playlist.isValidIndex(upstreamTrack)) {
                        playlist.setCurrentIndex(upstreamTrack);
                    }
                }
                // The playback state is copied from the service even when the index was not
                // changed.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private void playTrack(int position) {
        if (currentPlaylist != null) {
            // Set the queue position.
            currentPlaylist.setCurrentIndex(position);
        }

        // The row is read through the adapter. With no adapter or no item at that position nothing
        // starts, but the playlist index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setStartPaused(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Cleared so updatePlayerViews takes the title from the service again.
                trackTitleView = null;
                // When not yet connected, the play intent itself is used to bind, and
                // onServiceConnected redraws the controls.
                if (!serviceConnected) {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerViews();
                }
            }
        }
    }

    private void updatePlayerViews() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only if the view was not set up yet or shows the
                    // no-track text. Otherwise a title from a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int playPosition = audioService.getCurrentPosition();
                    // -1 from the service means no position, shown as 0:00.
                    String currentTime = "0:00";
                    if (playPosition != -1) {
                        seekBar.setProgress(playPosition);
                        currentTime = TimeFormatter.format(playPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);

                    int duration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTime);

                    if (audioService.isPlaying()) {
                        // This starts the one-second refresh loop. progressUpdater posts itself
                        // again only while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Each call replaces the previous listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Progress set by code arrives with fromUser false
                        // and is ignored.
                        if (fromUser && audioService != null) {
                            // Only seek when the player is playing this playlist.
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Nothing of ours is playing: everything goes back to the idle look, and the rows
                // are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                // Reset the list to show that nothing is playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The time is left visible after the blink stops, since the blink may have hidden it.
     */
    private void resetBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Updates the seek bar once a second while playing.
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playPosition = audioService.getCurrentPosition();
                    if (playPosition != -1) {
                        seekBar.setProgress(playPosition);
                        setCurrentTime(TimeFormatter.format(playPosition));
                    } else {
                        // SeekBar clamps -1 to 0.
                        seekBar.setProgress(playPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Service connection
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceConnected = true;
            updatePlayerViews();

            // The blinking time resumes if the service is paused on this playlist.
            if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist upstreamPlaylist = audioService.getPlaylist();
                // A service playlist with no tracks counts as none.
                if (upstreamPlaylist == null || upstreamPlaylist.size() == 0) {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setStartPaused(false);
                } else {
                    boolean samePlaylist = currentPlaylist.matches(upstreamPlaylist);
                    if (samePlaylist) {
                        // Take over the service's copy of our playlist.
                        currentPlaylist = upstreamPlaylist;
                        // From here the activity and the service share one Playlist object, so
                        // index and mode changes made on either side are seen by both.
                        audioService.startPosition = 0;
                        audioService.setStartPaused(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(upstreamPlaylist);
                        }
                        // A playing or paused session of this playlist is left alone, as in
                        // refreshList: autoplay does not restart it.
                        if (!audioService.isStopped()) {
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        }
                    }
                }
                // Autoplay requested before the service connected runs here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotFound("Audio604822_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio604822.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
        }
    };

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The playlist manager finished loading the saved file.
            if ("com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604822.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True if the service has no playlist or already plays ours.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                // The modes come from the saved preferences, not from the loaded file, so the
                // user's last choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist playlist = Audio604822_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = playlistMode;

                    syncPlaylistWithService(currentPlaylist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    // updateService was computed before currentPlaylist was replaced, so it
                    // compares the service's playlist with the previous list, not the one just
                    // loaded.
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerViews();

                    if (audioService != null && isPlayingCurrent()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist exists, so it is built from the resources instead.
                expandPlaylist();
            } else if ("com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604822.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // True if the service has no playlist or already plays ours.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist playlist = Audio604822_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = playlistMode;

                    syncPlaylistWithService(currentPlaylist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshing();
            } else if (!"com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604822.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604822.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status tells which operation failed.
                String status = intent.getStringExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Only expand errors stop the spinner. Load and save errors change
                            // nothing here.
                            stopRefreshing();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a playlist other than the one shown are ignored. This check also
            // drops every broadcast that arrives before the service is connected.
            if (!isPlayingCurrent()) {
                return;
            }

            if ("com.telderen.lagudjsungguhkumerasaresahlengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.STATE");
                // The STATE extra must be present and name a PlaybackState constant. valueOf
                // throws on null or on an unknown name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing shows the pause button right away, before playback actually
                        // begins.
                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // Stopping clears the title but leaves the no-track text in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerViews();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // The list redraws on every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.telderen.lagudjsungguhkumerasaresahlengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar is unknown, for example after
                // onStop cleared it.
                if (seekBar != null) {
                    // Update the seek bar.
                    int playPosition = intent.getIntExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playPosition);
                    setCurrentTime(TimeFormatter.format(playPosition));
                }
            } else if ("com.telderen.lagudjsungguhkumerasaresahlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.NOW_PLAYING_TEXT");
                // Empty text shows no-track. While the service is stopped, non-empty text blanks
                // the title unless it already shows no-track.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    trackTitle = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if (!"com.telderen.lagudjsungguhkumerasaresahlengkap.broadcast.TRACK_CHANGED".equals(action)
                    && "com.telderen.lagudjsungguhkumerasaresahlengkap.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache state of the playlist's tracks up to date.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the activity's fields from the worker
         * thread.
         */
        Audio604822 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean needRefresh = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageReady = NetworkUtils.isStorageReady();
                boolean download = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean filesPlayingCurrentPlaylist = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no row counts as playing.
                    AudioItem playingAudioItem = filesPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // The loop stops between items once the task is cancelled, which onStop does.
                    for (int i = 0, count = activity.currentPlaylist.size(); i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlaying = audioItem.isSameAs(playingAudioItem);
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A cached flag without its file, or with storage not ready, is
                                // cleared. A DOWNLOADED entry whose file exists becomes cached;
                                // otherwise it is reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setCached(uri, false);
                                        needRefresh = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                            activity.cacheService.setCached(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        needRefresh = true;
                                    }
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued entries are queued again only while downloads are
                                // allowed, and never for live streams.
                                if (download && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.streamType.isLiveStream()) {
                                            activity.cacheService.queueDownload(audioItem.uri);
                                        }
                                    }
                                } else {
                                    // A PLAYING or STREAMING mark on a row that is not the current
                                    // track is set to STOPPED.
                                    if (cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) {
                                        if (!filesPlayingCurrentPlaylist || !isPlaying) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            needRefresh = true;
                                        }
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (filesPlayingCurrentPlaylist) {
                                if (isPlaying) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        needRefresh = true;
                                    } else {
                                        if (activity.audioService.isPaused()) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                            needRefresh = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the cached-file checks run.
                    for (int i = 0, count = activity.currentPlaylist.size(); i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            }
            return needRefresh;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean) result;
            // The rows are redrawn only if something changed and the task was not cancelled.
            if (!isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
