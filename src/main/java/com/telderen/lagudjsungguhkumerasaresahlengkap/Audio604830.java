/*
 * Drives a music-player screen that lists one playlist, sends play, pause, stop, seek and skip
 * commands to a bound AudioService, and mirrors its state in the seek bar, time texts, title and
 * mode icons. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved through Audio604830_PlaylistManager, whose results return as local
 * broadcasts to PlaylistManagerReceiver; when the service already holds a matching playlist, its
 * instance is adopted so both sides share index and order. Shuffle and repeat modes are stored in
 * shared preferences and pushed into both playlists and the icons. A second bound service,
 * AudioCacheService, is reconciled with files on storage by CacheSyncTask. Context-menu actions
 * run a write-settings step and a storage-permission step before starting SetRingtoneService, and
 * all bindings and receivers live from onStart to onStop.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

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

public class Audio604830 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {

    private static boolean enabled = true;

    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the current
     * theme passes the "material" check.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Filled from the binder in onServiceConnected and set to null only in onDestroy. It stays
     * null until the asynchronous bind completes, so callers test it, directly or through
     * isPlayingThisPlaylist, before sending commands.
     */
    private AudioService service;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * In-process broadcast manager; the three receivers are registered on it in onStart and
     * unregistered in onStop, so broadcasts sent while the activity is stopped are not seen here.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Comparisons
     * against the no_track string decide whether updateControls and the receivers overwrite or
     * blank the title, and it is saved as "StatusText" across recreation.
     */
    private String statusText;

    private AudioServiceReceiver audioReceiver;
    private int toolbarColor;
    /**
     * bindRequested is set as soon as bindService is called, serviceBound only once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true,
     * then clears both.
     */
    private boolean bindRequested;
    private boolean serviceBound;
    private AudioCacheListener cacheClient;

    private TextView totalTimeView;
    private AudioCacheService cacheService;
    /**
     * Holds the boolean returned by bindService, so it is true from the request on, not only from
     * the connection.
     */
    private boolean cacheBound;
    /**
     * Started by cacheConnection and cancelled in onStop; its loops check isCancelled before every
     * item.
     */
    private CacheSyncTask cacheTask;
    private ImageButton playButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private PlaylistManagerReceiver playlistReceiver;
    // Track info dialog state
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it from
     * the view while the dialog shows and onPrepareDialog scrolls back to it; showStreamInfo and
     * resetTrackInfoScroll set it to 0 for new content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item and task of the track-info lookup in progress. Both are cleared when the info is shown,
     * the lookup fails or the progress dialog is cancelled; pendingItem alone is saved as
     * "GettingTrackInfo", so a recreated activity still has the item.
     */
    AudioItem pendingItem;
    AudioTask pendingTask;
    /**
     * True when Playlist.isExpandable reports that the track arrays need expanding; the list is
     * then loaded, expanded and saved through Audio604830_PlaylistManager instead of being built
     * once from resources. Saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * True for a fresh launch that did not come from the notification. It makes the first track
     * play once both the playlist and the service are available, and is cleared after that
     * attempt.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner should show while the menu item does not exist yet; see
     * showRefreshItem. Saved as "StartProgressWhenActionReady".
     */
    private boolean progressRunning;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set only for an expandable playlist and
     * saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * URI compared by isDifferentFromLastBad: a live stream whose URI equals it gets no stream
     * metadata lookup. Declared volatile, so a read sees the latest write from any thread; saved
     * as "LastBad7Html".
     */
    volatile String lastBad7Html;
    /**
     * True while the info dialog (id 2) is up; cleared by its OK button or by cancelling it.
     * onPrepareDialog fills the dialog only when it is set, and it is saved so the dialog content
     * survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. When the service holds a matching playlist, this field is
     * replaced by the service's own instance, so the current index and shuffle order are then
     * shared with the service.
     */
    private Playlist playlist;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate fills it from ThemeConfig.getThemeId.
     */
    int themeId = -1;
    // Pending permission request state
    private int permissionRequestCode = -1;
    /**
     * A value of -1 in both means nothing is pending. The code is 1, 2 or 3 for ringtone,
     * notification or alarm and doubles as the permission request code; the extra is the playlist
     * position the context menu was opened on.
     */
    private int permissionRequestExtra = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily and reused by showToast, so each new message replaces the text of the same
     * Toast.
     */
    private Toast toast = null;

    /**
     * accentColor tints the play, pause, previous and next icons and the time and title text;
     * tintColor, a muted variant, tints the shuffle and repeat icons in their off state.
     * applyThemeColors recomputes both.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * Each flag gates both the matching context-menu entry in onCreateItemContextMenu and its
     * handling in onContextItemSelected; shareActionEnabled separately decides whether the options
     * menu keeps its share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the blink runnable applies on its next tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none. Once the playlist and
     * service are both present it is played, taking priority over autoPlayPending, and reset to
     * -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it syncs the controls, then reconciles the two
     * playlists and runs any pending auto-play; ServiceConnection callbacks arrive on the main
     * thread.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateControls();

            // Playback was already paused on this playlist before the activity bound, so the time
            // text starts blinking as the Paused broadcast would have done.
            if (service != null && isPlayingThisPlaylist()
                    && service.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();

                // Only a non-empty service playlist is considered. If it matches ours, this
                // activity adopts the service's instance; an empty or absent one is replaced with
                // ours. A non-empty playlist that does not match is left in place.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        service.startPosition = 0;
                        service.setStartPaused(false);

                        // The adapter exists only after refreshPlaylistAdapter first ran, so it
                        // may be null here.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }

                        // A playing or paused session of this playlist is left alone, as in
                        // refreshList: auto-play does not restart it.
                        if (!service.isStopped()) {
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        }
                    }
                } else {
                    // The service had nothing to play, so it is given this playlist, starting from
                    // the beginning and not paused.
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    service.setStartPaused(false);
                }

                // Auto-play runs here when refreshPlaylistAdapter could not do it because the
                // service was not yet bound; a specific track wins over the first-track default.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. The record files are set up on the cache service before
     * CacheSyncTask is created and started, since the task queries cache state at once.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotFound("Audio604830_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio604830.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag so the next onStart binds again.
            cacheBound = false;
            cacheClient = null;
        }
    };

    // Blinks the current time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so successive ticks alternate
            // visible and invisible. resetTitleBlink stops the timer and forces the view back to
            // visible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Started by updateControls while playing; each run moves the seek bar and time text to the
     * service position and reposts itself 1000 ms later only while service.isPlaying(), so the
     * chain ends on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (service != null && seekBar != null) {
                int position = service.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (service.isPlaying()) {
                    seekBar.postDelayed(Audio604830.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With a title, the non-empty ones of album, artist and
     * year are appended in parentheses, comma-separated in that order; title "Song" with artist
     * "Band" and no album or year gives "Song (Band)". A shareable URI follows after a space.
     * Without a title the URI alone is used, or nothing.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                if (hasAlbum || hasArtist || hasYear) {
                    String albumArtist = "";

                    albumArtist += " (";

                    if (hasAlbum) {
                        albumArtist += album;

                        if (hasArtist) {
                            albumArtist += ", " + artist;
                        }

                        if (hasYear) {
                            albumArtist += ", " + year;
                        }
                    } else if (hasArtist) {
                        albumArtist += artist;

                        if (hasYear) {
                            albumArtist += ", " + year;
                        }
                    } else if (hasYear) {
                        albumArtist += year;
                    }

                    albumArtist += ")";

                    title += albumArtist;
                }

                if (item.hasShareableUri()) {
                    description = (title.length() > 0) ? (title + " ") : title;
                    description += item.uri;
                } else {
                    description = title;
                }
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // Every result, including an empty description, goes through the listening_to format
        // string.
        description = getString(R.string.listening_to, description);

        return description;
    }

    /**
     * Second step of the set-as-sound flow; it records the request so later callbacks know what to
     * do. Already granted: act at once and clear the record. Otherwise either show a rationale
     * dialog whose OK starts the system request, or request straight away; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void ensureStoragePermission(int requestCode, int extra) {
        permissionRequestCode = requestCode;
        permissionRequestExtra = extra;

        boolean permissionGranted = true;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false;
        }

        if (!permissionGranted) {
            // The system wants an explanation shown first, so the user confirms; Cancel, back or
            // an outside tap drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio604830.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);

                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionRequestExtra = -1;

                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionRequestExtra = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The request code picks the RingtoneManager type: 1 ringtone, 2 notification, 3
            // alarm; extra is the playlist position.
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(extra, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(extra, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(extra, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionRequestExtra = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, passing how old the saved copy may
     * be; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604830.PlaylistManager.action.LOAD", null,
                this, Audio604830_PlaylistManager.class);

        intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.PlaylistManager.extra.FILENAME", "Audio604830_playlist.json");
        intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Fills the info fields for a live stream. Without stream details the title is the item title;
     * otherwise the station name, if any, follows after a blank line, and five status lines
     * (online or offline, listeners, peak, maximum, bitrate) joined by the line separator fill the
     * shoutcast section. Artist, album and year are emptied so onPrepareDialog hides those
     * sections.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcastInfo = "";

        // StreamInfo.empty() is compared by identity, so only an instance identical to what it
        // returns counts as no details.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            trackInfoTitle = item.title;
        } else {
            final String crlf = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getStationName().length() > 0
                    ? item.title + crlf + crlf + streamInfo.getStationName() : item.title;

            String status = getString((streamInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String clients = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
            String peakClients = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
            String maxClients = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
            String bitRate = getString(R.string.metadata_bitrate, streamInfo.bitrate);

            shoutcastInfo += status + crlf;
            shoutcastInfo += clients + crlf;
            shoutcastInfo += peakClients + crlf;
            shoutcastInfo += maxClients + crlf;
            shoutcastInfo += bitRate;
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The pending lookup is cleared at once, so onSaveInstanceState no longer saves it, while the
     * dialog swap is posted to the handler created with the activity, so it runs on the main
     * thread.
     */
    void showStreamInfo(final AudioItem item, final StreamInfo streamInfo) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds it afresh; the info fields are filled before
                    // showDialog(2) so onPrepareDialog finds them.
                    Audio604830.this.removeDialog(3);
                    Audio604830.this.fillTrackInfo(item, streamInfo);
                    Audio604830.this.trackInfoScrollY = 0;
                    Audio604830.this.showingTrackInfo = true;
                    Audio604830.this.showDialog(2);
                    Audio604830.this.isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    // Drops the pending lookup and its item once the info is in.
    void clearPendingTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // The track art of the info dialog. No track carries a picture, so it is the placeholder art.
    void loadImage() {
        ImageView imageView = (trackInfoView != null) ? trackInfoView.findViewById(R.id.track_image) : null;

        if (imageView != null) {
            imageView.setImageResource(R.drawable.track_art_placeholder);
        }
    }

    /**
     * SHUFFLE colours the icon with the accent; SEQUENTIAL or anything else restores the plain
     * drawable with the muted tint. SRC_IN replaces the icon's own colour with the filter colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int color = 0;

            switch (playlistMode) {
                case SHUFFLE:
                    color = accentColor;
                    break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, redraws the icon, persists it as "PLAYLIST_MODE"
     * and toasts unless the message is null or empty. Our playlist is reshuffled when turning
     * shuffle on; the service's playlist is reshuffled only when hasSameOrder reports an order
     * different from ours.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = null;

        if (service != null) {
            currentPlaylist = service.getPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameList = false;

                if (playlist != null) {
                    sameList = currentPlaylist.hasSameOrder(playlist);
                }

                if (!sameList) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(playlistMode);

        SharedPreferences prefs = getSettings();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit writes the file before returning; getShuffleMode reads the mode back from
                // these preferences.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF: plain icon, muted tint. ONE_TRACK: the repeat-one icon in the accent colour.
     * ALL_TRACKS: plain icon, ending in the accent colour. Any other value sets the plain icon
     * with the muted tint and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int color = 0;

            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and our playlist, redraws the icon and persists it as
     * "REPEAT_MODE"; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSettings();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons; callers tell them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers back and outside taps,
     * which press neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * When both views exist, one is visible and the other gone: pause only while the service plays
     * this playlist, play otherwise, including while another playlist is playing. Views are looked
     * up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean ready = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (ready) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (ready) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's cache path for it. Called from CacheSyncTask's background thread.
     */
    private boolean isCachedFile(String fileName) {
        boolean readable = false;

        if (cacheService != null && fileName != null && fileName.length() > 0) {
            File cachedFile = new File(cacheService.getCachePath(fileName));

            readable = cachedFile.exists();
        }

        return readable;
    }

    /**
     * False for a null URI, so a null URI never triggers a metadata fetch; otherwise true unless
     * the URI equals lastBad7Html.
     */
    private boolean isDifferentFromLastBad(String url) {
        return (url != null && !url.equals(lastBad7Html));
    }

    /**
     * First step for setting a sound when the app may not write system settings. It records the
     * request, asks for confirmation and on OK opens the system write-settings screen for this
     * package with request code 50; onActivityResult then continues with ensureStoragePermission.
     */
    private void ensureWriteSettingsPermission(int requestCode, int extra) {
        permissionRequestCode = requestCode;
        permissionRequestExtra = extra;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.telderen.lagudjsungguhkumerasaresahlengkap"));

                                startActivityForResult(intent, 50);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestExtra = -1;

                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestExtra = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service on the
     * song it was on. If the service playlist is not identical to this.playlist and does not match
     * toPlaylist, nothing is handed over. Example: service index 3 holds a different item than the
     * one playing, which toPlaylist has at 5, so toPlaylist's current index becomes 5.
     */
    private void mergePlaylist(Playlist toPlaylist) {
        if (service != null && toPlaylist != null) {
            int trackIndex = -1;
            Playlist servicePlaylist = service.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.matches(toPlaylist)) {
                        return;
                    }

                    // Something changed. Try to keep position on the same song.
                    trackIndex = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only if the item there is the one actually
                    // playing; otherwise toPlaylist is searched by item, then by URI.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), service.getCurrentItem())) {
                        AudioItem currentTrack = service.getCurrentItem();

                        trackIndex = -1;

                        if (currentTrack != null) {
                            trackIndex = toPlaylist.indexOfItem(currentTrack);

                            if (trackIndex == -1) {
                                trackIndex = toPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                    }

                    // A result of -1 or out of range leaves toPlaylist's index as it was; the
                    // player state is copied across either way.
                    if (toPlaylist.isValidIndex(trackIndex)) {
                        toPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                toPlaylist.playerState = service.getState();
            }

            service.setPlaylist(toPlaylist);
            service.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * primaryColor -1 means derive the accent from the toolbar theme as the contrast colour of its
     * colour; if the theme attribute is missing the accent keeps its previous value. tintColor is
     * then the muted mix of toolbar colour and accent, or the accent itself without a toolbar
     * theme, and both are applied to the control views.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                primaryColor = ThemeUtils.getThemeColor(this, themeId);
                primaryColor = ThemeUtils.getContrastColor(primaryColor);
                accentColor = primaryColor;
            }
        } else {
            accentColor = primaryColor;
        }

        tintColor = accentColor;

        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            int toolbarColor = ThemeUtils.getThemeColor(this, themeId);

            tintColor = ThemeUtils.getMutedColor(toolbarColor, accentColor);
        }

        ImageView playView = findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView currentView = findViewById(R.id.time_current);

        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }

        ImageView prevView = findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = findViewById(R.id.time_total);

        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid
     * and the item is not a live stream; a ringtone also needs telephony. Each failure shows a
     * long toast naming the reason. On success SetRingtoneService gets the item, the playlist
     * folder and the type, and SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void startSetRingtoneService(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.streamType.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);

                        String message = this.getString(R.string.unable_to_set_live_stream, typeName);

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = this.getString(R.string.unable_to_set_no_external_storage, typeName);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays one position through the service. It moves our playlist's cursor first, then reads the
     * item from the adapter; with no item or no service nothing is sent. The playlist is handed
     * over unpaused from the start and the play intent carries the index. If not yet bound, the
     * same intent is used to bind and onServiceConnected refreshes the controls.
     */
    private void playTrack(int position) {
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.startPosition = 0;

            service.setStartPaused(false);

            Intent intent = new Intent(service.getPlayAction(), null,
                    Audio604830.this, service.getClass());

            intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;

                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException. Callers pass only the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the title logic and saved state
     * still know what should be shown.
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

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. A bare playlist
     * carrying id, modes and the activity class name is published through the manager's static
     * setter before the EXPAND intent is sent; the intent names the four arrays and the file to
     * save to afterwards. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604830.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio604830_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = "Audio604830/playlist_1044423_911592_604830";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();

        Audio604830_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604830_track_files);
        intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604830_track_titles);
        intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604830_track_descriptions);
        intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604830_track_types);
        intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.PlaylistManager.extra.FILENAME", "Audio604830_playlist.json");
        intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshItem();
    }

    /**
     * Attaches the adapter on first use, otherwise swaps in the current playlist, restores the
     * saved top row and runs pending auto-play. With no service yet, the auto-play flags are kept
     * for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            int indicatorId = R.layout.audio_list_row_audio604830;
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, indicatorId);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The activity's own preferences, where savePlaybackState stores the top row; 0 when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int topPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(topPosition);
            }
        }

        if (playlist != null && service != null) {
            if (autoPlayTrack >= 0) {
                Playlist otherPlaylist = service.getPlaylist();
                boolean shouldPlay = playlist.matches(otherPlaylist);

                // Plays only when the service is stopped, or paused on a playlist that does not
                // match ours, so a paused session of this list is not restarted.
                if (service.isStopped() || (service.isPaused() && !shouldPlay)) {
                    playTrack(autoPlayTrack);
                }

                // autoPlayTrack is consumed even when nothing was played, as is autoPlayPending
                // below.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist otherPlaylist = service.getPlaylist();
                boolean shouldPlay = playlist.matches(otherPlaylist);

                if (service.isStopped() || (service.isPaused() && !shouldPlay)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Mode settings live in this named file, apart from getPreferences, which holds the list
     * position and play state.
     */
    private SharedPreferences getSettings() {
        return getSharedPreferences("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE" with OFF as default; valueOf throws on a stored name that is no
     * constant. Without preferences it falls back to the playlist's mode, then the service's, then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getSettings();

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (service != null) {
                return service.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Reads "PLAYLIST_MODE" with SEQUENTIAL as default; valueOf throws on a stored name that is no
     * constant. Without preferences it falls back to the playlist's mode, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = this.getSettings();

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            playlistMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (service != null) {
                return service.getShuffleMode();
            }

            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Stored in the activity's own preferences, apart from the mode settings in getSettings.
     * NO_POSITION, for example when no row is fully visible, is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topPosition == RecyclerView.NO_POSITION) {
                topPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", topPosition);

                    // playerState and currentTrack are written only when a playlist exists;
                    // "listIndex" is read back by refreshPlaylistAdapter.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and our playlist matches the service's. A null service gives
     * false, which guards the service calls in onClick's previous and next branches.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;

        if (service != null && playlist != null) {
            playing = playlist.matches(service.getPlaylist());
        }

        return playing;
    }

    /**
     * Before Build.VERSION_CODES.M writing system settings needs no runtime grant, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean settingsWriteable = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingsWriteable = Settings.System.canWrite(this);
        }

        return settingsWriteable;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a spinner. If the menu does not exist yet,
     * progressRunning stays true so onCreateOptionsMenu calls this again; once the item exists the
     * flag is cleared.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }

        progressRunning = (refreshItem != null) ? false : true;
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressRunning = false;
    }

    /**
     * Puts the seek bar and current time back to zero, looking the bar up if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Re-fetches the seek bar, since onStop drops it. While the service has this playlist the bar
     * is enabled and, once prepared, sized to the duration and set to the position (-1 gives 0 and
     * 0:00). Otherwise everything is reset to zero and no_track, the blink stops and the rows
     * redraw.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (service != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (service.isPrepared()) {
                    seekBar.setMax(service.getDuration());

                    // The title is taken from the service only when no view is cached, no title
                    // was set or it shows no_track, so a text set by a broadcast stays while the
                    // view is known.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(this.getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }

                    String currentTime = "0:00";
                    int position = service.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);

                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(currentTime);

                    String totalTime = "0:00";
                    int duration = service.getDuration();

                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }

                    setTotalTimeText(totalTime);

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on every call. Only user drags seek, and only while this playlist is
                // the service's; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && service != null) {
                            if (isPlayingThisPlaylist()) {
                                service.seekTo(progress);
                            }

                            String currentTime = TimeFormatter.format(progress);

                            setCurrentTimeText(currentTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                });

                updatePlayPauseButtons(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(this.getString(R.string.no_track));
                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static setter, then sends SAVE with the file
     * name; PlaylistManagerReceiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604830.PlaylistManager.action.SAVE", null, this,
                Audio604830_PlaylistManager.class);

        intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.PlaylistManager.extra.FILENAME", "Audio604830_playlist.json");
        Audio604830_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void startTitleBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Needs currentTimeView: if it was never looked up, the timer is not stopped here.
     */
    private void resetTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The icons follow the stored modes, not the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio604830_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 returns from the write-settings screen. If writing is now allowed and a
     * request is still pending, the flow moves on to the storage permission; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean canWrite = canWriteSettings();

            if (canWrite) {
                // Both values must still be set; cancelling the confirmation dialog would have
                // reset them to -1.
                if (permissionRequestCode != -1 && permissionRequestExtra != -1) {
                    ensureStoragePermission(permissionRequestCode, permissionRequestExtra);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestExtra = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Click handler shared by the six control buttons, chosen by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play resumes our playlist at its current index, 0 without a playlist, after handing
            // it to the service; PLAYER_TYPE 0 travels with the intent.
            if (id == R.id.play) {
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.startPosition = 0;

                    Intent intent = new Intent(service.getPlayAction(), null,
                            Audio604830.this, service.getClass());
                    int index = 0;

                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.TRACK_INDEX", index);
                    intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (service != null) {
                    Intent intent = new Intent(service.getPauseAction(), null,
                            Audio604830.this, service.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null,
                            Audio604830.this, service.getClass());

                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(service.getPreviousAction(), null,
                            Audio604830.this, service.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(service.getNextAction(), null,
                            Audio604830.this, service.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the screen and the first playlist. The recycler and its layout manager are set before
     * the playlist is built, because refreshPlaylistAdapter uses them, and saved state is read
     * before the load decision, which depends on it. Auto-play flags come from the launching
     * intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio604830_activity_title);

        // setInflatedId(NO_ID) lets the inflated view keep the id from its layout instead of
        // taking the stub's.
        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton prevButton = findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // playTrack, onClick and updateControls call recyclerView.getAdapter without a null check,
        // so it must be set before they run.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeConfig.getThemeId(this);
        }

        boolean playlistExpired = false;

        // Restores the keys onSaveInstanceState wrote; a restored pendingItem means a track-info
        // lookup was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            playlistExpired = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                this.setTrackTitle(statusText);
            }

            // Spinner and refresh-item state are restored so onCreateOptionsMenu can rebuild them.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play the first track only on a fresh start that did not come from the notification;
        // a recreation or a return from the notification keeps whatever is playing.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is not already working, an expandable list is loaded with a one-day age
        // limit, or with 0 when the info dialog or a pending lookup was restored.
        if (!Audio604830_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio604830_track_types,
                    R.array.Audio604830_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Load playlist from file; if it is too old, NOT_LOADED is broadcast and the playlist gets expanded
                startPlaylistLoad((!showingTrackInfo && !playlistExpired) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Not expandable: the playlist comes straight from the four resource arrays with
                // the stored modes and this activity's class name, and the adapter is filled at
                // once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = "Audio604830/playlist_1044423_911592_604830";

                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio604830_track_files,
                        R.array.Audio604830_track_titles,
                        R.array.Audio604830_track_descriptions, R.array.Audio604830_track_types);

                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = this.getClass().getName();

                playlist = tracksBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // The manager is busy: on a fresh start recompute whether the list is expandable, and
            // show the spinner if it is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio604830_track_types,
                        R.array.Audio604830_track_files);

                refreshNeeded = playlistExpandable;
            }

            if (Audio604830_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);

        AdLoader.load(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 derives the accent from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track info dialog and id 3 the indeterminate progress dialog shown while info is
     * fetched. The info view is kept in trackInfoView, where onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio604830.this.showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio604830.this.showingTrackInfo = false;
                    }
                });

                dialog = builder.create();

                break;
            case 3:

                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog; with no task pending
                // it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Audio604830.this.removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Share is forced into the action bar with its icon, or removed. The refresh item is kept only
     * when refreshNeeded; its reference lets showRefreshItem and hideRefreshItem turn the spinner
     * on and off later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            // Restores a spinner that was requested before the menu existed.
            if (progressRunning) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = findViewById(R.id.contentAdLayout);

        AdLoader.load(this, layout);
    }

    /**
     * The service binding was released in onStop; here only a running track-info lookup and the
     * remaining references are dropped.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        service = null;

        super.onDestroy();
    }

    /**
     * Options menu actions; an item left with handled false is passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null,
                            Audio604830.this, service.getClass());

                    startService(intent);
                }
                break;

            // Saves the list position first, then rebuilds the playlist through the manager.
            case R.id.refresh:
                savePlaybackState();
                this.expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;

            // Share text prefers what the service is playing: its now-playing text in listening_to
            // form, unless empty or no_track, plus the item URI when shareable. Without a prepared
            // service the current playlist item is described instead, and an empty result falls
            // back to listening_to with the app name.
            case R.id.share:
                String title = "";

                if (service != null && service.isPrepared()) {
                    title = service.getNowPlayingText();

                    if (title != null && title.length() > 0) {
                        if (!title.equals(this.getString(R.string.no_track))) {
                            title = getString(R.string.listening_to, title);
                        } else {
                            title = "";
                        }
                    } else {
                        title = "";
                    }

                    AudioItem currentItem = service.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }

                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = describeItem(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = this.getString(R.string.listening_to, ThemeConfig.getAppName(this, themeId));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sharingIntent);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            // handled is left false for the shuffle items, so the superclass also receives them
            // after the mode changes.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(playlistMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                playlistMode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(playlistMode, null);
                handled = false;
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
     * Saves the top row and play state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * For id 2, fills the info dialog from the trackInfo fields; each optional section's heading,
     * divider and text are shown together, or hidden together when its value is empty. For id 3,
     * starts the lookup chosen by the item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    String titleValue = trackInfoTitle;

                    // An empty or missing title shows the track_has_no_title text.
                    if (titleValue == null || titleValue.length() <= 0) {
                        titleValue = this.getString(R.string.track_has_no_title);
                    }

                    titleText.setText(titleValue);
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View dateHeader = trackInfoView.findViewById(R.id.year_heading);
                View dateLine = trackInfoView.findViewById(R.id.year_line);
                TextView dateText = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (dateHeader != null) {
                        dateHeader.setVisibility(View.VISIBLE);
                    }

                    if (dateLine != null) {
                        dateLine.setVisibility(View.VISIBLE);
                    }

                    if (dateText != null) {
                        dateText.setText(trackInfoYear);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateHeader != null) {
                        dateHeader.setVisibility(View.GONE);
                    }

                    if (dateLine != null) {
                        dateLine.setVisibility(View.GONE);
                    }

                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Posted so the scroll runs after the new text is laid out; the saved
                        // offset is applied only when a description is shown.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Three kinds of lookup: stream metadata through Loader for live streams,
            // AssetInfoTask over a file descriptor for bundled assets, and MetadataTask over the
            // URI for other items; each reports to a listener holding this activity and the item.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.streamType.isLiveStream()) {
                    // Stream metadata is fetched only when the URI differs from lastBad7Html.
                    // Otherwise the dialog opens at once without stream details.
                    if (isDifferentFromLastBad(item.uri)) {

                        pendingItem = item;

                        Loader streamInfoTask = new Loader(new TrackInfoLoaderListener(this, item));

                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showStreamInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;

                    TrackInfoReadyCallback listener = new TrackInfoReadyCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);

                        pendingTask = assetTask;
                        // use the task to get the asset info.
                        try {
                            String path = item.uri;

                            // Assets sit under the playlist folder when one is set: folder "music"
                            // and uri "a.mp3" open "music/a.mp3".
                            if (playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }

                            assetTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        // Any other item has its metadata read from its URI.
                        MetadataTask remoteTask = new MetadataTask(listener);

                        pendingTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed on the next pass of the
                // message loop instead of staying open, and an error toast is shown.
                if (handler != null) {
                    handler.post(new TrackInfoFailedTask(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                int id = R.id.shuffle_mode_on;

                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }

                MenuItem subItem = subMenu.findItem(id);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem(id);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Final step of the storage request: codes 1 to 3 set the ringtone, notification or alarm
     * sound for the stored position when the first result is granted. An empty result array does
     * nothing. The pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionRequestExtra, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionRequestExtra, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        permissionRequestExtra = -1;
    }

    /**
     * Returning from the background with an expandable list: refresh the ads and check the
     * manager's stored status; an expanded result is expanded again, a saved one is reloaded with
     * the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio604830_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live view only
     * while the dialog shows; otherwise it is not written and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);

            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with the START action and PLAYER_TYPE 0 unless a bind is done or
     * pending, binds the cache service, registers the three local receivers, then syncs the
     * controls with whatever the service reports.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.telderen.lagudjsungguhkumerasaresahlengkap.audio.action.START", null,
                    Audio604830.this, AudioService.class);

            intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // The cache service stays bound while the activity is visible; connecting runs
        // CacheSyncTask.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent; onStop unregisters and nulls
        // it, so each start registers it once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telderen.lagudjsungguhkumerasaresahlengkap.broadcast.STATE_CHANGED");

            filter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telderen.lagudjsungguhkumerasaresahlengkap.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604830.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604830.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604830.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604830.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio604830_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // A binding still waiting for its connection is unbound too. bindRequested is cleared
        // too, so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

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

        // Cached views are dropped; updateControls and the setters look them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * darkMuted paints the controls background unless it is -1; lightVibrant becomes the accent,
     * where -1 again means derive it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int darkMuted, int lightVibrant) {
        if (darkMuted != -1) {
            toolbarColor = darkMuted;

            LinearLayout controlsLayout = findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(lightVibrant);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A tap on a row plays it; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share,
     * 6 info) and the item id carries the position; onContextItemSelected decodes both. The
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, with the item id as playlist position. Groups 1 to 3 start the
     * permission flow, 4 shares and 6 opens the info progress dialog; groups 11 to 19 handle
     * download-and-play, queued download, cancelling, playing, pausing, stopping, resetting
     * progress and deleting the cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent shareIntent = null;
        int index = menuItem.getItemId();

        // -1 is taken as no position and passed to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 1:
                // Without write-settings permission the settings screen comes first; with it, the
                // flow goes straight to the storage check.
                if (ringtoneMenuEnabled) {
                    boolean canWrite = canWriteSettings();

                    if (!canWrite) {
                        ensureWriteSettingsPermission(1, index);
                    } else {
                        ensureStoragePermission(1, index);
                    }
                }

                return true;

            case 2:
                if (notificationMenuEnabled) {
                    boolean canWrite = canWriteSettings();

                    if (!canWrite) {
                        ensureWriteSettingsPermission(2, index);
                    } else {
                        ensureStoragePermission(2, index);
                    }
                }

                return true;

            case 3:
                if (alarmMenuEnabled) {
                    boolean canWrite = canWriteSettings();

                    if (!canWrite) {
                        ensureWriteSettingsPermission(3, index);
                    } else {
                        ensureStoragePermission(3, index);
                    }
                }

                return true;

            // Shares the describeItem text of the chosen row, or toasts why it cannot.
            case 4:
                if (shareMenuEnabled) {
                    int messageId = 0;

                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            String title = describeItem(item);

                            if (title.length() == 0) {
                                title = this.getString(R.string.listening_to, ThemeConfig.getAppName(this, themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                    }

                    if (messageId != 0) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                return true;

            // The item is parked in pendingItem and dialog 3 is shown; onPrepareDialog starts the
            // lookup.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);

                    if (item != null) {
                        pendingItem = item;

                        this.showDialog(3);
                    }
                }

                return true;

            // Downloads a non-live, downloadable item and then plays it. A PendingIntent for
            // AudioService's PLAY action carries index, playlist id, manager prefix and title,
            // plus a nested PendingIntent; each gets its own RequestCodes.next() code so the two
            // stay distinct. The bound cache service receives it directly, otherwise a DOWNLOAD
            // intent with AUTOPLAY carries it.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);

                    if (item != null && item.isDownloadable() && !item.streamType.isLiveStream()) {
                        PendingIntent playIntent = null;
                        int requestCode = RequestCodes.next();
                        Playlist thisPlaylist = playlist;
                        String trackTitle = item.title;
                        Intent playerIntent =
                                new Intent("com.telderen.lagudjsungguhkumerasaresahlengkap.audio.action.PLAY", null, this, AudioService.class);

                        playerIntent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.TRACK_INDEX", index);
                        playerIntent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.PLAYER_TYPE", 0);

                        if (thisPlaylist != null) {
                            playerIntent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.PLAYLIST_ID", thisPlaylist.id);
                        }

                        String actionPrefix = Audio604830_PlaylistManager.getActionPrefix();

                        playerIntent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playerIntent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.TITLE", trackTitle);
                        }

                        // The nested intent reloads the saved JSON file; as a service
                        // PendingIntent it can be fired later without this activity.
                        Intent loadIntent = Audio604830_PlaylistManager.newLoadIntent(this,
                                "Audio604830_playlist.json");

                        playerIntent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        playIntent = PendingIntent.getService(this, requestCode, playerIntent, 0);

                        if (playIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.FROM_URI", item.uri);
                                intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.AUTOPLAY", true);
                                intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.AUTOPLAY_INTENT", playIntent);

                                startService(intent);
                            }

                            break;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();

                            return true;
                        }
                    }
                }

                return true;

            // Queues a download without playing, through the bound service or, when unbound, a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);

                    if (item != null && item.isDownloadable() && !item.streamType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(item.uri);

                            return true;
                        } else {
                            Intent intent = new Intent("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.FROM_URI", item.uri);
                            intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.AUTOPLAY", false);
                            startService(intent);

                            return true;
                        }
                    }
                }

                return true;

            // Cancelling needs the bound cache service; when unbound nothing is done.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(index);

                    if (item != null) {
                        cacheService.cancelDownload(item.uri);

                        return true;
                    }
                }

                return true;

            // Both play the position; break leads to the shared ending after the switch.
            case 14:
            case 15:
                this.playTrack(index);

                break;

            // Pause here, and stop in group 17, act only when the position is the current item of
            // the service's matching playlist.
            case 16:
                if (service != null && playlist != null) {
                    if (playlist.matches(service.getPlaylist()) && playlist.isCurrent(index)) {
                        service.startPosition = 0;
                        service.setStartPaused(false);

                        Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());

                        startService(intent);

                        return true;
                    }
                }

                return true;

            case 17:
                if (service != null && playlist != null) {
                    if (playlist.matches(service.getPlaylist()) && playlist.isCurrent(index)) {
                        service.startPosition = 0;
                        service.setStartPaused(false);

                        Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());

                        startService(intent);

                        return true;
                    }
                }

                return true;

            // Resets progress to zero: for the playing item it also seeks the service to 0; for
            // any other item only the cache record is reset.
            case 18:
                if (service != null && playlist != null) {
                    boolean isCurrent = false;

                    // isCurrent ends up meaning that something was reset and the rows need
                    // redrawing.
                    if (playlist.matches(service.getPlaylist()) && playlist.isCurrent(index)) {
                        isCurrent = true;

                        service.startPosition = 0;
                        service.setStartPaused(false);
                        service.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);

                        isCurrent = true;
                    }

                    if (isCurrent) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;

            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);

                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(item.uri);

                            return true;
                        } else {
                            Intent intent = new Intent("com.telderen.lagudjsungguhkumerasaresahlengkap.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.FROM_URI", item.uri);
                            startService(intent);

                            return true;
                        }
                    }
                }

                return true;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Reached only by cases that break out of the switch: 11 after starting the download, 14
        // and 15.
        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Handles AudioService broadcasts only while the service is on this playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Message is not for us
                return;
            }

            if ("com.telderen.lagudjsungguhkumerasaresahlengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.STATE");

                // The STATE extra must be a PlaybackState name; valueOf throws on null or an
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the pause button at once and zeroes progress; Playing syncs
                    // everything through updateControls; Paused starts the blink; Stopped zeroes
                    // progress and blanks a real title, leaving no_track as it is.
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();

                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();

                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            ; // do nothing
                        } else {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.telderen.lagudjsungguhkumerasaresahlengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    String currentTime = TimeFormatter.format(position);

                    setCurrentTimeText(currentTime);
                }
            } else if ("com.telderen.lagudjsungguhkumerasaresahlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While stopped, a text arriving when a real title is
                // shown blanks it instead.
                if (nowPlayingText == null
                        || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (service != null) {
                        if (service.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.telderen.lagudjsungguhkumerasaresahlengkap.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.telderen.lagudjsungguhkumerasaresahlengkap.broadcast.ERROR".equals(action)) {
                // Errors replace the track title.
                String errorMessage = intent.getStringExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telderen.lagudjsungguhkumerasaresahlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.telderen.lagudjsungguhkumerasaresahlengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Runs on a background thread to reconcile cache records with the files on storage and with
     * what the service is playing, and returns a Boolean telling onPostExecute whether to redraw
     * the list. It reads the activity's fields directly, so activity must be assigned before
     * execute.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Audio604830 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changes = false;

            if (activity.playlist != null
                    && activity.cacheService != null) {
                boolean storageReady = NetworkUtils.isStorageReady();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.service != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.service.getPlaylist());
                    // When the service is on another playlist, items are compared with
                    // AudioItem.empty() and playingThisPlaylist is false, so no item is given a
                    // live status.
                    AudioItem playingItem = (playingThisPlaylist)
                            ? activity.service.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // Stops early once onStop cancels the task.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;
                            boolean match = item.isSameAs(playingItem);

                            // Only records the cache service reports as downloaded are checked
                            // against storage.
                            if (activity.cacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                                // A record flagged cached whose file is gone, or whose storage is
                                // not ready, is unflagged: cached true with the file deleted gives
                                // setCached false and changes true. A DOWNLOADED record not yet
                                // flagged is flagged when its file exists, or reset to NONE.
                                if (cacheItem.cached) {
                                    boolean cached = (storageReady && activity.isCachedFile(cacheItem.fileName));

                                    if (!cached) {
                                        activity.cacheService.setCached(fromUri, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = (storageReady && activity.isCachedFile(cacheItem.fileName));

                                    if (cached) {
                                        activity.cacheService.setCached(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    changes = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading when
                                // NetworkUtils.isDownloadAllowed() allows it. Live and
                                // non-downloadable items stay queued.
                                if (downloadAllowed
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.streamType.isLiveStream()) {
                                            activity.cacheService.queueDownload(item.uri);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !match)) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);

                                    changes = true;
                                }
                            }

                            // The current item gets the live status: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a stopped service leaves its status
                            // alone.
                            if (playingThisPlaylist && match) {
                                boolean set = true;
                                CacheItem.CacheState cacheState = null;

                                if (activity.service.isPlaying()) {
                                    if (activity.service.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.service.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    set = false;
                                }

                                if (set) {
                                    activity.cacheService.setStatus(fromUri, cacheState);

                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.cacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                                if (cacheItem.cached) {
                                    boolean cached = (storageReady && activity.isCachedFile(cacheItem.fileName));

                                    if (!cached) {
                                        activity.cacheService.setCached(fromUri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = (storageReady && activity.isCachedFile(cacheItem.fileName));

                                    if (cached) {
                                        activity.cacheService.setCached(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changes = true;
                            }
                        }
                    }
                }
            }

            return changes;
        }

        /**
         * Skips the redraw when cancelled or when nothing changed; the result is cast to Boolean,
         * which doInBackground's boxed value satisfies.
         */
        @Override
        protected void onPostExecute(Object changed) {
            if (!this.isCancelled()) {
                if ((Boolean) changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist with the stored modes, merge it into the service and refresh the list; NOT_LOADED
     * starts an expansion; ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlaylistStatus status = null;
            String action = intent.getAction();

            if ("com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604830.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the service is re-pointed
                // afterwards only if it had no playlist or one matching the old list.
                boolean resetTrack = (service != null &&
                        (service.getPlaylist() == null || service.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist loadedPlaylist = Audio604830_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateModeIcons();

                    // A loaded list is saved again at once, then the controls and the paused blink
                    // are synced.
                    savePlaylist();

                    if (resetTrack) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }

                    updateControls();

                    if (service != null && isPlayingThisPlaylist()) {
                        if (service.getState() == AudioService.PlaybackState.Paused) {
                            startTitleBlink();
                        }
                    }
                }
            } else if ("com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Starts an expansion from the resource arrays, which also shows the refresh
                // spinner.
                expandPlaylist();
            } else if ("com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604830.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As in the loaded case, resetTrack is judged against the playlist held before
                // replacement.
                boolean resetTrack = (service != null &&
                        (service.getPlaylist() == null || service.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist loadedPlaylist = Audio604830_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateModeIcons();

                    if (resetTrack) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                }

                hideRefreshItem();
            } else if ("com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604830.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.telderen.lagudjsungguhkumerasaresahlengkap.Audio604830.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name, or valueOf throws; only
                // ERROR_EXPANDING changes the screen.
                String statusString = intent.getStringExtra("com.telderen.lagudjsungguhkumerasaresahlengkap.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();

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
}
