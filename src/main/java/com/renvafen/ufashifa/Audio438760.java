package com.renvafen.ufashifa;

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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Screen for one playlist of tracks. It binds to AudioService for playback, gets playlist data
 * from Audio438760_PlaylistManager through local broadcasts, and keeps the displayed playlist and
 * the service's playlist in step.
 */
public class Audio438760 extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator
{
	private static boolean ready = true;

	private static AndromoActivity.SharedState sharedState = new AndromoActivity.SharedState();

	// Context menu groups
	private final static int AUDIO_SET_RINGTONE_MENU           = 1;
	private final static int AUDIO_SET_NOTIFICATION_SOUND_MENU = 2;
	private final static int AUDIO_SET_ALARM_SOUND_MENU        = 3;
	private final static int AUDIO_SHARE_MENU                  = 4;
	private final static int AUDIO_TRACK_INFO_MENU             = 6;

	// Dialogs
	final static int AUDIO_TRACK_INFO_DIALOG         = 2;
	final static int AUDIO_GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Kept apart from the permission request codes 1 to 3, which reuse the sound type numbers.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * ARGB color: alpha 0xdf (223 of 255, about 87 % opaque) over white.
	 */
	private static final int DEFAULT_ACTIVE_ICON_COLOR = 0xdfffffff;

	// Services
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheManager cacheSyncRunner;
	// Dialogs
	// Information about the track ready to be shown in the track info dialog
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	// The item we're getting track info on
	AudioItem pendingTrackInfoItem;
	// Metadata retrieval task
	InfoTask infoTask;
	// The URL of the last HTML page known to be bad
	volatile String lastBadHtml;
	// State
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	// Components
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	// Options menu
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int activityIndex = -1;
	/**
	 * -1 means no sound request is waiting. Both fields are set before a permission flow and
	 * cleared when it ends.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlaylistType playerType = PlaylistType.STREAM;
	private Toast toast = null;
	private int activeIconColor = DEFAULT_ACTIVE_ICON_COLOR;
	private int inactiveIconColor = DEFAULT_ACTIVE_ICON_COLOR;
	private int controlsBackgroundColor;
	private String statusText;
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	private boolean titleBlinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Set from the AutoPlayTrack extra; -1 means nothing to autoplay. onServiceConnected or
	 * refreshAdapter uses it once and resets it.
	 */
	private int autoPlayTrackIndex = -1;

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// Get a reference to the service
			audioService = (AudioService)((ServiceBinder)service).service.get();
			serviceBound = true;

			// Update the player UI to show the current status
			updatePlayerUi();
			if (audioService != null && isPlayingCurrentPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
				startTitleBlink();

			// Make sure the playlist in the audio service is the current one
			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given the displayed playlist. A
				// non-empty one is adopted only when it matches.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
				{
					// When the service already holds a matching playlist, the activity switches to
					// the service's instance. Both then share one current index and shuffle order,
					// and the adapter is pointed at it too.
					if (playlist.matches(audioServicePlaylist))
					{
						// Make sure the playlist in the audio player is equal to the displayed
						// playlist
						playlist = audioServicePlaylist;
						audioService.playlistIndex = 0;
						// Autoplay in the service is turned off so binding alone never starts a
						// track. Playback starts only through playTrackAt below.
						audioService.setAutoPlay(false);
						// Make sure the track list is using the right playlist
						AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(audioServicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the launching intent wins over autoPlayPending. Both are
				// cleared so a later connection doesn't play again.
				if (autoPlayTrackIndex >= 0)
				{
					// Start the selected track playing
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else
					if (autoPlayPending)
					{
						// Start the first track playing
						playTrackAt(0);
						autoPlayPending = false;
					}
			}

			// Indicators are refreshed last because getShuffleMode and getRepeatMode fall back to
			// the service when no preferences are available.
			refreshIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// We're done with the service connection
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
			cacheServiceBound = true;

			// Switch the service to the shared cache file, saving the one that is open
			AudioCacheService cacheService = audioCacheService;
			// If no cache is open, the shared file is opened. If another file is open, it is saved
			// and closed before the shared file is opened, so its entries are written out first.
			if ("audio_cache.dat".length() > 0)
			{
				if (cacheService.cacheMap != null)
				{
					if (!"audio_cache.dat".equals(cacheService.currentFile))
					{
						// An open cache with no file name has nothing to save to, so the shared
						// file is opened straight away.
						if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0)
							cacheService.switchCurrentFile("audio_cache.dat", true);
						else
						{
							cacheService.saveFile(cacheService.currentFile);
							cacheService.closeCache(cacheService.currentFile);
							cacheService.switchCurrentFile("audio_cache.dat", false);
						}
					}
				}
				else
					cacheService.switchCurrentFile("audio_cache.dat", false);
			}

			// Merge this activity's own item cache into the shared item cache
			cacheService = audioCacheService;
			// This activity's own cache file is merged into the shared cache by AudioCacheLoader
			// and then deleted (MERGE_AND_DELETE). The merge isn't started while that file is
			// already loading, or when it is the open cache file, so the same file isn't queued
			// twice.
			if ("Audio438760_cache.dat".length() > 0 &&
				!AudioCacheService.isLoading(cacheService, "Audio438760_cache.dat") &&
				!"Audio438760_cache.dat".equals(cacheService.currentFile))
			{
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.renvafen.ufashifa.extra.FILENAME", "Audio438760_cache.dat");
				intent.putExtra("com.renvafen.ufashifa.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}

			// Bring the list's cache states in line with the cached files and the player
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio438760.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheSyncRunner = null;
		}
	};

	/**
	 * Blinks the current-time view, not the title view: each run flips its visibility. Posting and
	 * removing the task is done by startTitleBlink and stopTitleBlink.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Polls the playback position once a second and reposts itself while the service is playing.
	 * Once playback pauses or stops, the next run updates the bar but doesn't repost, which ends
	 * the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// getPosition returns -1 when no position is known, and the time then reads
					// 0:00. ProgressBar clamps a progress below zero to its minimum.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Checks if the audio service is playing the current playlist
	 * @return true if the audio service is playing the current playlist
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Builds the share text for an item. The fields in parentheses are joined with ", " and empty
	 * ones are skipped. Title "Intro" with artist "Band" and album "Live" gives "Intro (Band,
	 * Live)"; with only the album it gives "Intro (Live)". When shouldShowUrl() is true, the URL
	 * follows after a space. Without a title the URL alone is used, and without either,
	 * listening_to gets an empty argument.
	 */
	private String formatNowPlaying(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				text = item.title;
				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					if (hasArtist)
					{
						text += artist;
						if (hasAlbum)
							text += ", " + album;
						if (hasYear)
							text += ", " + year;
					}
					else
						if (hasAlbum)
						{
							text += album;
							if (hasYear)
								text += ", " + year;
						}
						else
							if (hasYear)
								text += year;
					text += ")";
				}
				if (item.shouldShowUrl())
				{
					if (text.length() > 0)
						text += " ";
					text += item.url;
				}
			}
			else
			{
				// There's no title. Check if a URL is available.
				if (item.url != null && item.url.length() > 0)
					text = item.url;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Asks the playlist manager to load the saved playlist file. maxAge is in milliseconds;
	 * callers pass 86400000 (24 hours) or 0. PlaylistManagerReceiver handles the outcome, and
	 * PLAYLIST_NOT_LOADED leads to an expansion.
	 */
	private void requestPlaylistLoad(long maxAge)
	{
		Intent intent =
			new Intent(
				"com.renvafen.ufashifa.Audio438760.PlaylistManager.action.LOAD",
				null, this, Audio438760_PlaylistManager.class);
		intent.putExtra(
			"com.renvafen.ufashifa.PlaylistManager.extra.FILENAME", "Audio438760_playlist.json");
		intent.putExtra("com.renvafen.ufashifa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the track info fields shown in the track info dialog
	 * @param item the AudioItem
	 * @param track the LoadedTrack
	 */
	private void fillTrackInfo(AudioItem item, LoadedTrack track)
	{
		String text;
		// A null track or LoadedTrack.empty() leaves only the title and description. Artist, album
		// and year are always cleared, so their rows stay hidden in the dialog.
		if (track != null && track != LoadedTrack.empty())
		{
			String nl = System.getProperty("line.separator");
			// Get the title. If there is additional info append it after a blank line.
			if (track.getInfo().length() > 0)
				trackInfoTitle = item.title + nl + nl + track.getInfo();
			else
				trackInfoTitle = item.title;
			// An onlineStatus of 0 reads as offline; any other value reads as online.
			String statusText = getString(track.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			String currentListeners = getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners);
			String peakListeners = getString(R.string.metadata_peak_listeners, track.peakListeners);
			String maxListeners = getString(R.string.metadata_max_listeners, track.maxListeners);
			String bitrate = getString(R.string.metadata_bitrate, track.bitrate);
			text = statusText + nl + currentListeners + nl + peakListeners + nl + maxListeners + nl + bitrate;
		}
		else
		{
			trackInfoTitle = item.title;
			text = "";
		}
		trackInfoShoutcast = text;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the track info shown in the track info dialog, and the fetch that got it
	 */
	void clearTrackInfo()
	{
		infoTask = null;
		pendingTrackInfoItem = null;
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}

	/**
	 * Readies the track info dialog for new track info, scrolled to its top
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Show the track info dialog
	 * @param item the AudioItem
	 * @param track the LoadedTrack
	 */
	void showTrackInfo(final AudioItem item, final LoadedTrack track)
	{
		// The task and pending item are cleared at once, so state saved from now on no longer
		// carries GettingTrackInfo.
		infoTask = null;
		pendingTrackInfoItem = null;
		// The dialogs are shown through the handler, on the main thread that created the activity,
		// whichever thread calls this method.
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Remove the progress dialog
					removeDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);
					fillTrackInfo(item, track);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Show the track info dialog
					showDialog(AUDIO_TRACK_INFO_DIALOG);
					isDifferentFromLastHtml(item.url);
				}
			});
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIconColor;
					break;
				// SHUFFLE keeps the drawable already set and only changes the tint.
				case SHUFFLE:
					color = activeIconColor;
					break;
				default:
				{
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean shuffleOrderSet = false;
				// The service playlist takes a copy of the displayed shuffle order when the sizes
				// match, or when the service has no items, so both play the same order. Otherwise
				// it shuffles by itself. The copy keeps the two playlists from sharing one
				// ArrayList.
				if (playlist != null &&
					playlist.shuffleOrder != null &&
					(audioServicePlaylist.items == null || audioServicePlaylist.items.size() == 0 ||
					playlist.shuffleOrder.size() == audioServicePlaylist.items.size()))
				{
					// Set the audio service playlist shuffle order to match that of the
					// displayed playlist
					audioServicePlaylist.shuffleOrder =
						new ArrayList<>(playlist.shuffleOrder);
					shuffleOrderSet = true;
				}
				if (!shuffleOrderSet)
					audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		// Save the shuffle mode in the player preferences
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// The mode is stored by enum name, and getShuffleMode reads it back with valueOf.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		final ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					break;
				case ONE_TRACK:
					// ONE_TRACK uses its own icon. OFF and ALL_TRACKS share the repeat icon and
					// are told apart by tint.
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeIconColor;
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeHelper.getColor(this, R.attr.colorPrimary));
					color = activeIconColor;
					break;
				default:
				{
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Set the playback repeat mode
	 * @param repeatMode the repeat mode to use
	 * @param toastMessage the message to show in a toast
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);

		// Save the repeat mode in the player preferences
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Show the play button or the pause button
	 * @param playing true if the current playlist is playing
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when the service is playing this activity's playlist. While another
		// playlist plays, this screen offers play.
		if (playing && isPlayingCurrentPlaylist())
		{
			// Get the play button
			if (playButton == null)
				playButton = findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.GONE);

			// Get the pause button
			if (pauseButton == null)
				pauseButton = findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.VISIBLE);
		}
		else
		{
			if (playButton == null)
				playButton = findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.VISIBLE);
			if (pauseButton == null)
				pauseButton = findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean hasCachedFile(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 &&
			new File(audioCacheService.getCachedFilePath(path)).exists();
	}

	/**
	 * Checks if the given HTML page differs from the last bad HTML page
	 * @return true if it differs
	 */
	private boolean isDifferentFromLastHtml(String html)
	{
		// A null URL counts as not different, so a live item without a URL goes straight to the
		// empty track info.
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Checks for the WRITE_EXTERNAL_STORAGE permission. If the permission isn't currently
	 * available this method displays a request and/or explanation. If it is already available
	 * this method sets the system sound immediately.
	 * @param type the request (1 ringtone, 2 notification, 3 alarm)
	 * @param trackNumber the track number of the audio clip to set as the system sound
	 */
	private void checkStoragePermissionAndSet(int type, int trackNumber)
	{
		// Save the request and the track so we can set the sound if the
		// permission is granted
		pendingRingtoneType = type;
		// The request is kept in fields because the permission answer arrives later, in
		// onRequestPermissionsResult or onActivityResult.
		pendingTrackIndex = trackNumber;

		// Check for the permission
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// If the permission is not currently available, explain the need for the permission
			// to the user and ask them to grant it. If the permission is not granted, the operation
			// can't continue.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								// The request code is the sound type, 1 to 3, which
								// onRequestPermissionsResult maps back to a RingtoneManager type.
								case DialogInterface.BUTTON_POSITIVE:
									// Request the permission.
									ActivityCompat.requestPermissions(
										Audio438760.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
									break;
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					});
				return;
			}
			// Request the permission.
			ActivityCompat.requestPermissions(
				this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				type);
			return;
		}

		// Permission has already been granted
		switch (type)
		{
			// 1 is ringtone, 2 notification and 3 alarm. Any other type sets nothing but still
			// clears the pending request.
			case 1:
				setAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Makes the audio service playlist follow the loaded playlist, keeping the track
	 * that is playing selected
	 * @param loaded the loaded playlist
	 */
	private void mergeLoadedPlaylist(Playlist loaded)
	{
		if (audioService != null && loaded != null)
		{
			// Get the audio player playlist
			Playlist active = audioService.getPlaylist();
			if (active != null)
			{
				// Check if the audio player playlist is the same as the displayed playlist
				Playlist.prepare();
				boolean foundMatch = true;
				// The displayed playlist counts as the same when it is the service's own instance
				// or equal field by field. In that case only the player state is copied onto the
				// loaded playlist.
				if (playlist != active)
				{
					if (playlist != null)
					{
						foundMatch = (
							Equality.equal(active.expandMode, playlist.expandMode) &&
								Equality.equal(active.playlistId, playlist.playlistId) &&
								Equality.equal(active.className, playlist.className) &&
								Equality.equal(active.folder, playlist.folder) &&
								Equality.equal(active.shuffleMode, playlist.shuffleMode) &&
								Equality.equal(active.titles, playlist.titles) &&
								Equality.equal(active.repeatMode, playlist.repeatMode) &&
								Equality.equal(active.descriptions, playlist.descriptions) &&
								Equality.equal(active.items, playlist.items) &&
								Equality.equal(active.shuffleOrder, playlist.shuffleOrder));
					}
					else
						foundMatch = false;
				}
				// A loaded playlist that doesn't match the service's playlist at all returns
				// before setPlaylist, so the service keeps the playlist it already has.
				if (!foundMatch)
				{
					// The audio player playlist is not the same so try to match sufficiently
					// to retain the track selection
					if (!active.matches(loaded))
						return;

					// The selection is searched in three steps: the service playlist's current
					// index, kept if its item is still the track the service plays; then an item
					// in the loaded list equal to the service's item; then the first loaded item
					// whose URL matches, ignoring case. For example, if the service playlist's
					// index no longer points at the playing item and an equal item sits at index 5
					// of the loaded list, 5 becomes the selection.
					int trackIndex = active.getCurrentIndex();
					if (trackIndex == -1 ||
						!AudioItem.isSameTrack(active.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem audioServiceItem = audioService.getCurrentItem();
						trackIndex = -1;
						if (audioServiceItem != null)
						{
							// Match the item in the loaded items
							if (loaded.items != null)
							{
								int count = loaded.items.size();
								for (int i = 0; i < count; ++i)
								{
									if (audioServiceItem.equals(loaded.items.get(i)))
									{
										trackIndex = i;
										break;
									}
								}
							}

							// If we still haven't matched the selected track, try to match the URL
							if (trackIndex == -1)
							{
								String activeUrl = audioServiceItem.url;
								if (loaded.items != null && activeUrl != null)
								{
									int count = loaded.items.size();
									for (int i = 0; i < count; ++i)
									{
										if (activeUrl.equalsIgnoreCase(loaded.items.get(i).url))
										{
											trackIndex = i;
											break;
										}
									}
								}
							}
						}
					}

					// If one of the methods above identified the track, update the loaded
					// playlist to retain the selection
					if (loaded.isValidIndex(trackIndex))
						loaded.setCurrentIndex(trackIndex);
				}
				// The player state is copied so the list shows whether the service is playing or
				// paused. This happens only when the service already holds a playlist.
				loaded.playerState = audioService.getState();
			}
			// Every hand-over of a playlist to the service is followed by resetting playlistIndex
			// to 0.
			audioService.setPlaylist(loaded);
			audioService.playlistIndex = 0;
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One Toast is reused, so quick repeated messages replace its text instead of
			// queueing.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void applyColorTheme(int color)
	{
		// -1 means no color was given. Because -1 is also 0xffffffff, opaque white can't be passed
		// as an explicit color here. With no toolbar style, activeIconColor keeps its previous
		// value.
		if (color == -1)
		{
			// No color given, so take it from the toolbar theme
			int styleId = ThemeHelper.getStyleId(this, R.attr.toolbar_theme);
			if (styleId != 0)
			{
				color = ThemeHelper.getPrimaryColor(ThemeHelper.loadTheme(this, styleId));
				activeIconColor = color;
			}
		}
		else
			activeIconColor = color;
		// Set the inactive color
		this.inactiveIconColor = activeIconColor;
		// The inactive color starts equal to the active one and is derived from the toolbar theme
		// when there is one.
		int styleId = ThemeHelper.getStyleId(this, R.attr.toolbar_theme);
		if (styleId != 0)
			this.inactiveIconColor = ThemeHelper.getInactiveColor(ThemeHelper.loadTheme(this, styleId), activeIconColor);
		// Play/pause buttons
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		// Title bar info
		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeIconColor);
		textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeIconColor);
		// Prev/next buttons
		imageView = findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		// Indicators (inactive versions by default)
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		// Total duration
		textView = findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeIconColor);
	}

	/**
	 * Saves the current track number and request type then shows an explanation for
	 * the WRITE_SETTINGS permission before opening the system screen to grant it.
	 * @param type the request (1 ringtone, 2 notification, 3 alarm)
	 * @param trackNumber the track number of the audio clip to be set as the system sound
	 */
	private void requestWriteSettingsPermission(int type, int trackNumber)
	{
		pendingRingtoneType = type;
		pendingTrackIndex = trackNumber;

		// Explain the need for permission to the user and ask them to grant it. If
		// the permission is not granted, the operation can't continue.
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// Request the permission
							Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The system screen is opened for this package. Its result comes back
							// to onActivityResult under REQUEST_WRITE_SETTINGS, which resumes the
							// pending request.
							permissionIntent.setData(Uri.parse("package:com.renvafen.ufashifa"));
							startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
							break;
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Set the view for the total time
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Play a track in the playlist
	 * @param index the index of the track to play
	 */
	private void playTrackAt(int index)
	{
		// Set the current index in the playlist
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// Get the AudioItem
		AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
		// The item comes from the adapter's playlist. If there is no item, or no service yet,
		// nothing is started, but the current index set above still changes.
		AudioItem item = null;
		if (adapter != null && adapter.playlist != null)
			item = adapter.playlist.getItem(index);

		if (item == null || audioService == null)
			return;

		// Update the audio service
		audioService.setPlaylist(playlist);
		audioService.playlistIndex = 0;
		audioService.setAutoPlay(false);

		// Play the track
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.renvafen.ufashifa.extra.TRACK_INDEX", index);
		startService(intent);

		// Reset the controls
		titleView = null;
		// titleView is dropped so setTitleText looks the view up again. When not bound, the same
		// play intent is used to bind, and onServiceConnected refreshes the UI.
		if (!serviceBound)
		{
			serviceBindPending = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// Set the player UI elements
			updatePlayerUi();
		}
	}

	/**
	 * Set audio clips as the system sound
	 * @param trackNumber the index of the clip in the playlist
	 * @param type the RingtoneManager sound type
	 */
	private void setAsSound(final int trackNumber, final int type)
	{
		// Check the state of the storage device
		String storageState = Environment.getExternalStorageState();
		// Checks run in this order: storage mounted for writing, a playlist, a valid item, not a
		// live stream, and a phone for ringtones. Each failure shows a toast and stops.
		if (!Environment.MEDIA_MOUNTED.equals(storageState))
		{
			// The storage device is not ready for writing
			Toast.makeText(
				this,
				this.getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		// Check the playlist
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// Get the current item
		AudioItem item = null;
		if (playlist.isValidIndex(trackNumber))
			item = playlist.getItem(trackNumber);
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// Live streams are refused for every sound type.
		if (item.source.isLive())
		{
			// Can't set a live stream as the system sound
			Toast.makeText(
				this,
				this.getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
		else
		{
			// Ringtones need telephony; notification and alarm sounds don't.
			if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			// The copying and setting of the sound is done in a background service
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.renvafen.ufashifa.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.renvafen.ufashifa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.renvafen.ufashifa.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
	}

	/**
	 * Set the view for the current time
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Only the three RingtoneManager types used here are valid; anything else throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int soundType)
	{
		int stringId;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(stringId);
	}

	/**
	 * Updates the view with the given title text
	 * @param text the text to set for the title view
	 */
	private void setTitleText(String text)
	{
		// statusText is kept even when the view can't be found, because it is saved in
		// onSaveInstanceState and compared against no_track.
		statusText = text;
		if (titleView == null)
			titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	private static String analyticsEventName()
	{
		return "Audio".toLowerCase() + "_" + "event";
	}

	private void expandPlaylist()
	{
		// Create an expander Intent
		Intent expanderIntent =
			new Intent(
				"com.renvafen.ufashifa.Audio438760.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio438760_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio438760.this);
		expander.playlistId = "Audio438760/playlist_863842_367906_438760";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio438760_PlaylistManager.setCurrentPlaylist(expander.build());

		expanderIntent.putExtra("com.renvafen.ufashifa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio438760_track_files);
		expanderIntent.putExtra("com.renvafen.ufashifa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio438760_track_titles);
		expanderIntent.putExtra("com.renvafen.ufashifa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio438760_track_descriptions);
		expanderIntent.putExtra("com.renvafen.ufashifa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio438760_track_types);

		expanderIntent.putExtra(
			"com.renvafen.ufashifa.PlaylistManager.extra.FILENAME", "Audio438760_playlist.json");
		expanderIntent.putExtra("com.renvafen.ufashifa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the service to expand the playlist
		startService(expanderIntent);

		// Show the refresh animation while the playlist is expanded
		startRefreshAnimation();
	}

	private void refreshAdapter()
	{
		if (trackList == null)
			return;
		// The adapter is created once; later calls only swap its playlist.
		if (trackList.getAdapter() == null)
		{
			RecyclerView.Adapter adapter = new AudioListAdapter(
				this,
				this,
				this,
				playlist);
			trackList.setAdapter(adapter);
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore the position of the list
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
			if (layoutManager != null)
			{
				int index = preferences.getInt("listIndex", 0);
				layoutManager.scrollToPosition(index);
			}

		// Play the selected track
		if (playlist != null && audioService != null)
		{
			// Autoplay is honoured only when the service is active, or paused on a different
			// playlist, so a paused track of this playlist isn't restarted. The request is dropped
			// either way.
			if (autoPlayTrackIndex >= 0)
			{
				boolean currentTrack = playlist.matches(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !currentTrack))
					playTrackAt(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else
			{
				if (autoPlayPending)
				{
					boolean currentTrack = playlist.matches(audioService.getPlaylist());
					if (audioService.isActive() || (audioService.isPaused() && !currentTrack))
						playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file, apart from the list position kept in
	 * getPreferences.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.renvafen.ufashifa.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Get the playlist repeat mode
	 * @return the playlist repeat mode saved using player preferences or, if not set, the
	 * current playlist repeat mode, or, if not set, the audio service repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPlayerPreferences();
		// The preference defaults to OFF, so repeatMode is null only when no preferences exist.
		// valueOf throws for a name that isn't a RepeatMode constant; setRepeatMode only stores
		// name().
		if (preferences != null)
			repeatMode =
				Playlist.RepeatMode.valueOf(
					preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else
				if (audioService != null)
					repeatMode = audioService.getRepeatMode();
				else
					repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Reset the seek bar and the current time
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Get the playlist shuffle mode
	 * @return the shuffle mode saved using player preferences or, if not set, the current
	 * playlist shuffle mode, or, if not set, the audio service shuffle mode
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPlayerPreferences();
		// The preference defaults to SEQUENTIAL, so the fallbacks below are reached only without
		// preferences. The stored value must be a ShuffleMode name, or valueOf throws.
		if (preferences != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(
				preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else
				if (audioService != null)
					shuffleMode = audioService.getShuffleMode();
				else
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Saves the list position and the playlist state
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example when one row is taller than the list,
			// and 0 is saved instead. refreshAdapter scrolls back to this value.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Start blinking the current time
	 */
	private void startTitleBlink()
	{
		if (titleBlinker != null)
		{
			Blinker blinker = titleBlinker;
			// The running flag keeps a second call from posting the task twice.
			if (!blinker.running)
			{
				blinker.handler.postDelayed(blinker.task, blinker.interval);
				blinker.running = true;
			}
		}
	}

	private boolean canWriteSettings()
	{
		// WRITE_SETTINGS needs a runtime grant only from Android 6.0 (API 23); earlier versions
		// grant it at install.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	private boolean isPhoneAvailable()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as available; only PHONE_TYPE_NONE hides the ringtone
		// options.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Start the refresh animation of the refresh menu item, or remember to start it
	 * once the menu item is available
	 */
	private void startRefreshAnimation()
	{
		// refreshSpinning means "start once the menu item exists". It is set while the menu isn't
		// created yet, and onCreateOptionsMenu acts on it.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			refreshSpinning = false;
		}
		else
			refreshSpinning = true;
	}

	/**
	 * Update the menu item to show the progress animation is ended
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		refreshSpinning = false;
	}

	/**
	 * Refresh the shuffle and repeat indicators
	 */
	private void refreshIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Update the player UI
	 */
	private void updatePlayerUi()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The controls are live only while the service holds this playlist. Otherwise
			// everything resets to 0:00 and no_track.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				// Duration and position are read only once the service is prepared; before that
				// the bar stays at 0.
				if (audioService.isPrepared())
				{
					// Get the track duration
					seekBar.setMax(audioService.getDuration());
					// Get the track title
					if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
						setTitleText(audioService.getTrackTitle());
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1)
						setTotalTimeText(TimeFormatter.format(totalTime));
					else
						setTotalTimeText("0:00");

					// Start the progress updater for the seek bar
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call. Only user drags seek, and only while this
				// playlist plays; the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				// Update the play/pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopTitleBlink();
				// Make sure the track list is updated
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent =
			new Intent(
				"com.renvafen.ufashifa.Audio438760.PlaylistManager.action.SAVE",
				null, this, Audio438760_PlaylistManager.class);
		intent.putExtra(
			"com.renvafen.ufashifa.PlaylistManager.extra.FILENAME", "Audio438760_playlist.json");
		// The playlist reaches the manager through setCurrentPlaylist, not through the intent, so
		// it is set before the service starts.
		Audio438760_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stop blinking the current time
	 */
	private void stopTitleBlink()
	{
		if (titleBlinker != null && currentTimeView != null)
		{
			Blinker blinker = titleBlinker;
			blinker.handler.removeCallbacks(blinker.task);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
		if (position < 0)
			return;

		// Play the selected track
		playTrackAt(position);
		analyticsEventName();
		getString(R.string.Audio438760_activity_title);
	}

	@Override
	protected final void applyThemeColors(int backgroundColor, int foregroundColor)
	{
		// A background of -1 leaves the controls background unchanged.
		if (backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(controlsBackgroundColor);
		}
		applyColorTheme(foregroundColor);
	}

	/**
	 * Fills the context menu of a track in the list
	 * @param menu the ContextMenu to fill
	 * @param position the position of the long-selected item
	 */
	@Override
	public final void onCreateItemMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Each entry's item ID is the track position. onContextItemSelected reads the
				// group for the action and the ID for the track.
				menu.add(AUDIO_TRACK_INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry needs telephony as well as the flag.
			if (ringtoneMenuEnabled && isPhoneAvailable())
				menu.add(AUDIO_SET_RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(AUDIO_SET_NOTIFICATION_SOUND_MENU, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(AUDIO_SET_ALARM_SOUND_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
			// Share menu item
			if (shareMenuEnabled)
				menu.add(AUDIO_SHARE_MENU, position, 0, R.string.audio_context_menu_share);

			// Download and player entries, each where its handler acts
			if (item != null)
			{
				CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.url) : CacheItem.empty();
				boolean downloading = cacheItem.state == CacheItem.State.QUEUED || cacheItem.state == CacheItem.State.DOWNLOADING;
				boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentItem(position);
				if (item.isDownloadable() && !item.source.isLive() && !cacheItem.cached && !downloading)
				{
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
				if (downloading)
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				if (!current || !audioService.isPlaying())
					menu.add(cacheItem.cached ? 15 : 14, position, 0,
						cacheItem.cached ? R.string.audio_context_menu_play_download : R.string.audio_context_menu_play);
				if (current && audioService.isPlaying())
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				if (current && (audioService.isPlaying() || audioService.isPaused()))
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
				if (audioService != null && (current || cacheItem.position > 0))
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				if (cacheItem.cached)
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio438760_activity_title);
	}

	@Override
	protected final boolean isAdEnabled()
	{
		AndromoActivity.SharedState state = Audio438760.sharedState;
		// Worked out once per process: sharedState is static, and adChecked stays true afterwards.
		if (!state.adChecked)
		{
			state.adEnabled = !"none".equals("none") || AdProvider.get(this) != null;
			state.adChecked = true;
		}
		return state.adEnabled;
	}

	/**
	 * Set the content layout for the subclass
	 */
	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void onLayoutReady()
	{
		super.onLayoutReady();
		AdLoader.showBanner(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Continues setting a system sound after the user returns from the system screen
	 * that grants the WRITE_SETTINGS permission
	 * @param requestCode the code provided with the request to this activity
	 * @param resultCode the code provided by the called activity
	 * @param data the data provided by the called activity
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// On return from the settings screen, a granted request goes on to the storage
				// permission check, which then sets the sound.
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					checkStoragePermissionAndSet(pendingRingtoneType, pendingTrackIndex);
			}
			else
			{
				// Permission was denied. Reset the requestor info.
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called when the user presses the back button
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles clicks on the player controls
	 * @param view the view that was clicked
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
			switch (view.getId())
			{
				// Media buttons
				case R.id.play:
					// Play hands the displayed playlist to the service first, then starts its
					// current track, or track 0 without a playlist.
					if (audioService != null)
					{
						// Make sure the playlist is current in the audio service
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;

						// Resume play
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.renvafen.ufashifa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.renvafen.ufashifa.extra.PLAYER_TYPE", 0);
						startService(intent);
						analyticsEventName();
						getString(R.string.Audio438760_activity_title);
					}
					break;
				case R.id.pause:
					if (audioService != null)
					{
						// Pause the current track
						final String action = audioService.getPauseAction();
						startService(new Intent(action, null, this, audioService.getClass()));
					}
					break;
				case R.id.stop:
					if (audioService != null)
					{
						// Stop the service
						final String action = audioService.getStopAction();
						startService(new Intent(action, null, this, audioService.getClass()));
					}
					break;
				case R.id.prev:
					// Prev and next go to the service only when it plays this playlist. Otherwise
					// they move the selection in the list.
					if (isPlayingCurrentPlaylist())
					{
						// Send an intent to go to the previous track
						Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(prevIntent);
					}
					else
					{
						// Go back to the previous index
						if (playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingCurrentPlaylist())
					{
						// Send an intent to go to the next track
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					}
					else
					{
						// Advance to the next index
						if (playlist != null)
						{
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				// Indicators (toggle state on each click)
				case R.id.indicator_shuffle:
					// Each tap toggles between SEQUENTIAL and SHUFFLE.
					Playlist.ShuffleMode mode = getShuffleMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL)
						setPlaylistMode(
							Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setPlaylistMode(
							Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode repeatMode = getRepeatMode();
					// Each tap advances the repeat mode: OFF, then ONE_TRACK, then ALL_TRACKS,
					// then back to OFF.
					switch (repeatMode)
					{
						case OFF:
							setRepeatMode(
								Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(
								Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(
								Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
					break;
			}
	}

	/**
	 * Handles the selection of an item in a track's context menu
	 * @param item the selected menu item
	 * @return true if the selection was handled
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// -1 isn't a track position, so the superclass handles it.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		if (groupId == AUDIO_TRACK_INFO_MENU)
		{
			if (playlist != null)
			{
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null)
				{
					selected.source.isLive();
					pendingTrackInfoItem = selected;
					// The progress dialog starts the fetch itself in onPrepareDialog, reading
					// pendingTrackInfoItem.
					showDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}

		switch (groupId)
		{
			case AUDIO_SET_RINGTONE_MENU:
				if (ringtoneMenuEnabled)
				{
					// A missing WRITE_SETTINGS grant is asked for first. The storage permission is
					// checked after it, from onActivityResult.
					if (canWriteSettings())
						checkStoragePermissionAndSet(1, itemId);
					else
						requestWriteSettingsPermission(1, itemId);
				}
				return true;
			case AUDIO_SET_NOTIFICATION_SOUND_MENU:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						checkStoragePermissionAndSet(2, itemId);
					else
						requestWriteSettingsPermission(2, itemId);
				}
				return true;
			case AUDIO_SET_ALARM_SOUND_MENU:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						checkStoragePermissionAndSet(3, itemId);
					else
						requestWriteSettingsPermission(3, itemId);
				}
				return true;
			case AUDIO_SHARE_MENU:
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null)
						{
							String text = formatNowPlaying(selected);
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppTitles.get(this, activityIndex));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				return true;
			case 11:
				// Download the track and play it when the download completes
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.source.isLive())
					{
						// Each download gets new request codes from RequestCodes.next().
						// PendingIntents whose intents differ only in extras are matched to an
						// existing one, so shared codes would let a later track's play intent take
						// the place of an earlier one.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = selected.title;
						Intent playIntent = new Intent("com.renvafen.ufashifa.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.renvafen.ufashifa.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.renvafen.ufashifa.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.renvafen.ufashifa.extra.PLAYLIST_ID", currentPlaylist.playlistId);
						playIntent.putExtra("com.renvafen.ufashifa.extra.PLAYLIST_MANAGER_PREFIX",
							Audio438760_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.renvafen.ufashifa.extra.TITLE", title);
						Intent loadIntent = Audio438760_PlaylistManager.createLoadIntent(this,
							"Audio438760_playlist.json");
						playIntent.putExtra("com.renvafen.ufashifa.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service takes the download directly. Otherwise the request
						// goes out as an intent with AUTOPLAY set, which starts the cache service.
						if (audioCacheService != null)
							audioCacheService.download(selected.url, false, true, playPendingIntent);
						else
						{
							Intent downloadIntent = new Intent("com.renvafen.ufashifa.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.renvafen.ufashifa.extra.FROM_URI", selected.url);
							downloadIntent.putExtra("com.renvafen.ufashifa.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.renvafen.ufashifa.extra.AUTOPLAY_INTENT",
								playPendingIntent);
							startService(downloadIntent);
						}
						analyticsEventName();
						getString(R.string.Audio438760_activity_title);
						return true;
					}
				}
				return true;
			case 12:
				// Download the track
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isDownloadable() && !selected.source.isLive())
					{
						if (audioCacheService != null)
						{
							audioCacheService.queueDownload(selected.url);
							return true;
						}
						Intent downloadIntent = new Intent("com.renvafen.ufashifa.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.renvafen.ufashifa.extra.FROM_URI", selected.url);
						downloadIntent.putExtra("com.renvafen.ufashifa.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			case 13:
				// Cancel a queued or running download
				if (playlist != null && audioCacheService != null)
				{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null)
					{
						AudioCacheService cacheService = audioCacheService;
						String url = selected.url;
						if (cacheService.cacheMap != null && url != null && url.length() > 0)
						{
							CacheItem.State state = cacheService.cacheMap.getState(url);
							// Only a queued or running download can be cancelled. In any other
							// state nothing is sent.
							if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING)
							{
								Intent cancelIntent = new Intent("com.renvafen.ufashifa.FileDownloader.action.CANCEL",
									null, cacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.renvafen.ufashifa.extra.FROM_URI", url);
								cancelIntent.putExtra("com.renvafen.ufashifa.extra.TIMESTAMP",
									System.currentTimeMillis());
								cancelIntent.putExtra("com.renvafen.ufashifa.extra.AUDIO_CACHE_FILENAME",
									cacheService.currentFile);
								cacheService.startService(cancelIntent);
								return true;
							}
						}
					}
				}
				return true;
			case 14:
			case 15:
				// Groups 14 and 15 both play the selected track.
				playTrackAt(itemId);
				analyticsEventName();
				getString(R.string.Audio438760_activity_title);
				return true;
			case 16:
				// Pause the track
				if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) && playlist.isCurrentItem(itemId))
				{
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				return true;
			case 17:
				// Stop the track
				if (audioService != null && playlist != null &&
					playlist.matches(audioService.getPlaylist()) && playlist.isCurrentItem(itemId))
				{
					audioService.playlistIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			case 18:
				// Rewind the track
				if (audioService != null && playlist != null)
				{
					boolean rewound = false;
					// The current track of the playing playlist is also rewound in the player. Any
					// other track only has its saved position reset to 0, and that needs the cache
					// service.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentItem(itemId))
					{
						audioService.playlistIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setPosition(playlist.getUrl(itemId), 0);
						rewound = true;
					}
					else
						if (audioCacheService != null)
						{
							audioCacheService.setPosition(playlist.getUrl(itemId), 0);
							rewound = true;
						}
					if (rewound)
					{
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			case 19:
				// Delete the downloaded file
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(selected.url);
							return true;
						}
						Intent deleteIntent = new Intent("com.renvafen.ufashifa.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.renvafen.ufashifa.extra.FROM_URI", selected.url);
						startService(deleteIntent);
						return true;
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Sets up the controls, the track list and the playlist
	 * @param savedInstanceState the saved state, if any
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Create the broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.Audio438760_activity_title);
		}

		// Inflate the audio controls layout stub
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated controls keep the ID from their own layout, so the
			// findViewById calls below reach them.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Set up the click handlers for the controls
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		// Set up the track list
		trackList = findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// Get the index of this activity
		if (activityIndex == -1)
		{
			// Class names in activity_000_classes are relative to the package. For an entry
			// "Audio438760", the match is "com.renvafen.ufashifa.Audio438760". With no match the
			// index stays -1.
			int index = -1;
			// Get the class path of this activity
			final String[] classPaths = getResources().getStringArray(R.array.activity_000_classes);
			final String classPath = this.getClass().getName();
			final String prefix = this.getPackageName() + ".";

			final int count = classPaths.length;
			for (int i = 0; i < count; ++i)
				if (classPath.equals(prefix + classPaths[i]))
				{
					index = i;
					break;
				}

			activityIndex = index;
		}

		boolean alreadyShownRecently = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			alreadyShownRecently = showingTrackInfo;
			// The key LastBad7Html must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				alreadyShownRecently = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the track to play from the intent
		Intent intent = getIntent();
		if (intent != null)
		{
			// AutoPlayTrack picks a track to start once the service connects; -1 means none.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Don't reload the playlist if the playlist manager is already loading it
		if (!Audio438760_PlaylistManager.isLoading(this))
		{
			// Check if the saved playlist is expandable
			playlistExpandable = Playlist.isExpandable(this);

			if (playlistExpandable)
			{
				// A fresh start accepts a saved playlist up to 86400000 ms (24 hours) old. After a
				// recreation that had track info showing or being fetched, 0 is passed instead.
				refreshNeeded = true;

				// Start loading the playlist. It is expanded if it can't be loaded.
				requestPlaylistLoad(!showingTrackInfo && !alreadyShownRecently ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio438760.this);
				expander.playlistId = "Audio438760/playlist_863842_367906_438760";
				// A non-expandable playlist is built right away from the track resources and shown
				// without the manager.
				expander.state = Playlist.PlaylistExpander.ExpandState.IMMEDIATE;
				Resources resources = getResources();
				expander.setTracks(
					resources.getStringArray(R.array.Audio438760_track_files),
					resources.getStringArray(R.array.Audio438760_track_titles),
					resources.getStringArray(R.array.Audio438760_track_descriptions),
					resources.getStringArray(R.array.Audio438760_track_types));
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else
		{
			// While the manager is already loading, no new request is made. The result is handled
			// by PlaylistManagerReceiver, which is registered in onStart.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this);
				refreshNeeded = playlistExpandable;
			}
			// If the playlist is being updated start the refresh animation
			if (Audio438760_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Make sure the volume is set to "media" if the user presses the volume buttons
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.showBanner(this, findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Apply the theme
		applyColorTheme(-1);
	}

	/**
	 * Create a dialog based on its ID
	 * @param id the ID of the dialog
	 * @return a new Dialog
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case AUDIO_TRACK_INFO_DIALOG:
			{
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// Create the dialog builder
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
			}
			case AUDIO_GETTING_TRACK_INFO_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Cancelling the progress dialog cancels the fetch and forgets the
							// item.
							if (infoTask != null)
							{
								infoTask.cancel(true);
								infoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);
							}
						}
					});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu)
	{
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, optionsMenu);

		if (shareOptionEnabled)
		{
			MenuItem item = optionsMenu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			optionsMenu.removeItem(R.id.share);

		// The refresh item exists only when a refresh is needed. It is kept for the animation, and
		// an animation requested before the menu existed starts now.
		if (refreshNeeded)
		{
			// Save the refresh menu item since it needs to be animated
			refreshMenuItem = optionsMenu.findItem(R.id.refresh);
			// Start the refresh animation if it should be running.
			if (refreshSpinning)
				startRefreshAnimation();
		}
		else
		{
			// Remove the refresh menu item
			refreshMenuItem = null;
			optionsMenu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, optionsMenu);
	}

	@Override
	protected void onDestroy()
	{
		// Stop the metadata retrieval task
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Called when a menu item is selected by the user
	 * @param item the item selected
	 * @return true if the item selection was handled. If not, this method calls its superclass
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int menuItemId = item.getItemId();
		boolean itemHandled = true;

		switch (menuItemId)
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;
			}
			case R.id.refresh:
			{
				// The list position is saved before expanding so it can be restored once the
				// rebuilt list is shown.
				savePlaybackState();
				// Expand the playlist
				expandPlaylist();
				analyticsEventName();
				getString(R.string.Audio438760_activity_title);
				itemHandled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}
				else
					itemHandled = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}
				else
					itemHandled = false;
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}
				else
					itemHandled = false;
				break;
			}
			case R.id.share:
			{
				// Create an intent to share the current playing song
				String title = "";
				// The share text comes from the service when it has a prepared track, otherwise
				// from the displayed playlist's selection, and falls back to the app title.
				if (audioService != null && audioService.isPrepared())
				{
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						title = getString(R.string.listening_to, trackTitle);
					AudioItem nowPlayingItem = audioService.getCurrentItem();
					if (nowPlayingItem != null && nowPlayingItem.shouldShowUrl())
					{
						if (title.length() > 0)
							title += " ";
						title += nowPlayingItem.url;
					}
				}
				else
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem nowPlayingItem = playlist.getCurrentItem();
						title = formatNowPlaying(nowPlayingItem);
					}
				if (title.length() == 0)
					title = getString(R.string.listening_to, AppTitles.get(this, activityIndex));
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(shareIntent);
				itemHandled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				itemHandled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemHandled = false;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					// Stop the service
					final String action = audioService.getStopAction();
					startService(new Intent(action, null, this, audioService.getClass()));
				}
				itemHandled = true;
				break;
			}
			default:
			{
				itemHandled = false;
				break;
			}
		}
		return (itemHandled ? true : super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved on every pause so refreshAdapter can scroll back to it.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Fills the track info dialog's views from the track info fields
	 */
	void updateTrackInfoViews()
	{
		// Nothing is filled unless the dialog is meant to be open and its view exists.
		if (!showingTrackInfo || (trackInfoView == null))
			return;
		TextView textView;
		View divider;
		// Show the title heading and data
		textView = trackInfoView.findViewById(R.id.title_text);
		if (textView != null)
		{
			if (trackInfoTitle != null && trackInfoTitle.length() > 0)
				textView.setText(trackInfoTitle);
			else
				textView.setText(getString(R.string.track_has_no_title));
		}

		// Show or hide the artist entry
		divider = trackInfoView.findViewById(R.id.artist_heading);
		View lineView = trackInfoView.findViewById(R.id.artist_line);
		textView = trackInfoView.findViewById(R.id.artist_text);
		if (trackInfoArtist != null && trackInfoArtist.length() > 0)
		{
			if (divider != null)
				divider.setVisibility(View.VISIBLE);
			if (lineView != null)
				lineView.setVisibility(View.VISIBLE);
			if (textView != null)
			{
				textView.setText(trackInfoArtist);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (divider != null)
				divider.setVisibility(View.GONE);
			if (lineView != null)
				lineView.setVisibility(View.GONE);
			if (textView != null)
				textView.setVisibility(View.GONE);
		}

		// Show or hide the album entry
		divider = trackInfoView.findViewById(R.id.album_heading);
		lineView = trackInfoView.findViewById(R.id.album_line);
		textView = trackInfoView.findViewById(R.id.album_text);
		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
		{
			if (divider != null)
				divider.setVisibility(View.VISIBLE);
			if (lineView != null)
				lineView.setVisibility(View.VISIBLE);
			if (textView != null)
			{
				textView.setText(trackInfoAlbum);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (divider != null)
				divider.setVisibility(View.GONE);
			if (lineView != null)
				lineView.setVisibility(View.GONE);
			if (textView != null)
				textView.setVisibility(View.GONE);
		}

		// Show or hide the year entry
		divider = trackInfoView.findViewById(R.id.year_heading);
		lineView = trackInfoView.findViewById(R.id.year_line);
		textView = trackInfoView.findViewById(R.id.year_text);
		if (trackInfoYear != null && trackInfoYear.length() > 0)
		{
			if (divider != null)
				divider.setVisibility(View.VISIBLE);
			if (lineView != null)
				lineView.setVisibility(View.VISIBLE);
			if (textView != null)
			{
				textView.setText(trackInfoYear);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (divider != null)
				divider.setVisibility(View.GONE);
			if (lineView != null)
				lineView.setVisibility(View.GONE);
			if (textView != null)
				textView.setVisibility(View.GONE);
		}

		// Show or hide the shoutcast info entry
		divider = trackInfoView.findViewById(R.id.shoutcast_heading);
		lineView = trackInfoView.findViewById(R.id.shoutcast_line);
		textView = trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
		{
			if (divider != null)
				divider.setVisibility(View.VISIBLE);
			if (lineView != null)
				lineView.setVisibility(View.VISIBLE);
			if (textView != null)
			{
				textView.setText(trackInfoShoutcast);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (divider != null)
				divider.setVisibility(View.GONE);
			if (lineView != null)
				lineView.setVisibility(View.GONE);
			if (textView != null)
				textView.setVisibility(View.GONE);
		}

		// Show or hide the description entry
		divider = trackInfoView.findViewById(R.id.description_heading);
		lineView = trackInfoView.findViewById(R.id.description_line);
		textView = trackInfoView.findViewById(R.id.description_text);
		if (trackInfoDescription != null && trackInfoDescription.length() > 0)
		{
			if (divider != null)
				divider.setVisibility(View.VISIBLE);
			if (lineView != null)
				lineView.setVisibility(View.VISIBLE);
			if (textView != null)
			{
				textView.setText(trackInfoDescription);
				textView.setVisibility(View.VISIBLE);

				final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
				// The scroll is posted so it runs after the view is laid out and the saved
				// offset fits the content.
				if (scroller != null)
					scroller.post(
						new Runnable()
						{
							@Override
							public final void run()
							{
								scroller.scrollTo(0, trackInfoScrollY);
							}
						});
			}
		}
		else
		{
			if (divider != null)
				divider.setVisibility(View.GONE);
			if (lineView != null)
				lineView.setVisibility(View.GONE);
			if (textView != null)
				textView.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the track info dialog, or starts getting the track info for the progress dialog
	 * @param id the ID of the dialog
	 * @param dialog the Dialog to be changed
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case AUDIO_TRACK_INFO_DIALOG:
				updateTrackInfoViews();
				break;
			case AUDIO_GETTING_TRACK_INFO_DIALOG:
				// Go get the metadata
				final AudioItem item = pendingTrackInfoItem;
				if (item != null)
				{
					if (item.source.isLive())
					{
						// A live URL that already gave no track info is not fetched again. The
						// dialog then shows only the title and description.
						if (isDifferentFromLastHtml(item.url))
						{
							pendingTrackInfoItem = item;
							LiveMetadataTask liveTask = new LiveMetadataTask(new InfoTask.Listener()
							{
								@Override
								public void onInfoLoaded(LoadedTrack track)
								{
									showTrackInfo(item, track);
								}
							});
							liveTask.callback = new Audio438760$16(this, item);
							liveTask.onFailure = new Audio438760$18(this, item);
							infoTask = liveTask;
							liveTask.execute(new String[]{item.url});
							return;
						}
						// It's the same HTML page that didn't have any track info.
						// Go back to what we know: the title and description.
						showTrackInfo(item, LoadedTrack.empty());
						return;
					}

					pendingTrackInfoItem = item;
					InfoTask.Listener listener = new InfoTask.Listener()
					{
						@Override
						public void onInfoLoaded(LoadedTrack track)
						{
							showTrackInfo(item, track);
						}
					};
					if (item.isAssetFile())
					{
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						assetTask.infoListener = new Audio438760$17(this, item);
						assetTask.onFailure = new Audio438760$19(this);
						infoTask = assetTask;
						try
						{
							String url = item.url;
							String folder = playlist.folder;
							// The asset path is folder/url when the playlist has a folder: folder
							// "audio" and url "a.mp3" give "audio/a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							// An asset that can't be opened still ends in the info dialog, with
							// empty track data.
							e.printStackTrace();
							infoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
								handler.post(
									new Runnable()
									{
										@Override
										public final void run()
										{
											// Remove the progress dialog and show empty track info
											removeDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);
											showTrackInfo(item, LoadedTrack.empty());
										}
									});
						}
						return;
					}
					UrlMetadataTask urlTask = new UrlMetadataTask(listener);
					urlTask.infoListener = new Audio438760$17(this, item);
					urlTask.onFailure = new Audio438760$19(this);
					infoTask = urlTask;
					urlTask.execute(new String[]{item.url});
				}
				else
				{
					// The track is no longer available. Dismiss the progress dialog.
					if (handler != null)
						handler.post(
							new Runnable()
							{
								@Override
								public final void run()
								{
									// The progress dialog is removed from a posted task rather
									// than while it is still being prepared.
									removeDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);
								}
							});
				}
				break;
		}
	}

	/**
	 * Marks the selected shuffle and repeat modes
	 * @param menu the menu to prepare
	 * @return true if the menu can be displayed
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Mark the selected playlist shuffle mode
		MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
		if (modeMenu != null)
		{
			SubMenu submenu = modeMenu.getSubMenu();
			if (submenu != null)
			{
				int menuIndex = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem item = submenu.findItem(menuIndex);
				if (item != null)
					item.setChecked(true);
			}
		}
		// Mark the selected playlist repeat mode
		modeMenu = menu.findItem(R.id.repeat_mode);
		if (modeMenu != null)
		{
			SubMenu submenu = modeMenu.getSubMenu();
			if (submenu != null)
			{
				int menuIndex;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
						menuIndex = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuIndex = R.id.repeat_mode_all;
						break;
					default:
						menuIndex = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = submenu.findItem(menuIndex);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called by the framework with the result of a permission request
	 * @param requestCode the request (1 ringtone, 2 notification, 3 alarm)
	 * @param permissions the permission requested
	 * @param grantResults the permission granted or denied
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// Request codes 1 to 3 are the sound types passed in checkStoragePermissionAndSet.
				// A denied or empty result sets nothing, and the pending request is cleared in
				// every case.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			// Update the ads
			AdLoader.refresh();

			PlaylistStatus status = Audio438760_PlaylistManager.readStatus(this);
			// With EXPANDED status, the playlist is expanded again and no load is made. With
			// SAVED, the saved file is loaded with a 24-hour (86400000 ms) limit.
			if (status == PlaylistStatus.EXPANDED)
			{
				// Update the playlist
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				requestPlaylistLoad(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		// Store the track info dialog showing state
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows. Otherwise no
		// offset is stored, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Store the refresh animation state
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		// Store whether the refresh action is needed
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		// Store the expandability state
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Store the status text
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service, registers the broadcast receivers and updates the UI
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlaylistType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBindPending)
		{
			// serviceBindPending keeps onStart and playTrackAt from binding a second time before
			// the connection arrives.
			serviceBindPending = true;
			Intent intent = new Intent("com.renvafen.ufashifa.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renvafen.ufashifa.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Start the download cache service, so its downloads outlive the screen, and bind to it
		if (!cacheServiceBound)
		{
			Intent cacheIntent = new Intent("com.renvafen.ufashifa.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Create the broadcast receiver for the audio service
		if (audioServiceReceiver == null)
		{
			// Receivers are registered once here and unregistered in onStop, so updates are
			// handled only between start and stop.
			IntentFilter filter = new IntentFilter("com.renvafen.ufashifa.broadcast.STATE_CHANGED");
			filter.addAction("com.renvafen.ufashifa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renvafen.ufashifa.broadcast.POSITION_CHANGED");
			filter.addAction("com.renvafen.ufashifa.broadcast.TRACK_CHANGED");
			filter.addAction("com.renvafen.ufashifa.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Create the broadcast receiver for the set as ringtone service
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renvafen.ufashifa.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renvafen.ufashifa.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// Create the receiver for the playlist manager
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.renvafen.ufashifa.Audio438760.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renvafen.ufashifa.Audio438760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renvafen.ufashifa.Audio438760.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renvafen.ufashifa.Audio438760.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renvafen.ufashifa.Audio438760.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		updatePlayerUi();
	}

	/**
	 * Saves the playlist, unbinds from the audio service and unregisters the receivers
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved before the receivers go, unless the manager is already saving it.
		if (playlistExpandable && !Audio438760_PlaylistManager.isSaving(this))
			savePlaylist();

		// Stop the cache sync task
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service, also when its connection hasn't arrived yet
		if (serviceBound || serviceBindPending)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		// Unbind from the download cache service, which onStart has bound even if its connection
		// hasn't arrived yet
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;

		// Unregister the audio service receiver
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the set as ringtone service receiver
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Stop getting notifications from the playlist manager
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear the views
		titleView = null;
		// Cached view references are cleared so they are looked up again after the next start.
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Receives the broadcasts of the SetRingtoneService
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.renvafen.ufashifa.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.renvafen.ufashifa.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Receives the broadcasts of the Audio438760_PlaylistManager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Playlist.ShuffleMode shuffleMode;
			Playlist.RepeatMode repeatMode;
			boolean updateService;

			// updateService is worked out before playlist is replaced, because it compares the
			// service's playlist with the playlist displayed until now.
			if ("com.renvafen.ufashifa.Audio438760.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Update the audio service only if it is playing this playlist or none
				updateService = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist)));
				// Get the shuffle and repeat modes
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				// Shuffle and repeat come from getShuffleMode and getRepeatMode, which read the
				// player preferences first. The user's saved choice therefore overrides the modes
				// held by the loaded playlist.
				Playlist internal = Audio438760_PlaylistManager.getCurrentPlaylist();
				if (internal != null)
				{
					// Update our current playlist
					playlist = internal;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Merging runs before refreshAdapter so the list is drawn with the track
					// selection the service is playing.
					mergeLoadedPlaylist(playlist);
					refreshAdapter();
					refreshIndicators();

					// Save the current playlist
					savePlaylist();

					// Update the audio service, if this playlist is playing
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}

					updatePlayerUi();

					// Update the UI
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
						startTitleBlink();
				}
			}
			else
				if ("com.renvafen.ufashifa.Audio438760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
					// Expand the playlist
					expandPlaylist();
				}
				else
					if ("com.renvafen.ufashifa.Audio438760.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
					{
						// Update the audio service only if it is playing this playlist or none
						updateService = (audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().matches(playlist)));
						// Get the shuffle and repeat modes
						repeatMode = getRepeatMode();
						shuffleMode = getShuffleMode();
						// Unlike the loaded case, the expanded playlist isn't saved here.
						// expandPlaylist already asks the manager to save after expanding.
						Playlist internal = Audio438760_PlaylistManager.getCurrentPlaylist();
						if (internal != null)
						{
							// Update our current playlist
							playlist = internal;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;

							mergeLoadedPlaylist(playlist);
							refreshAdapter();
							refreshIndicators();

							// Update the audio service, if this playlist is playing
							if (updateService)
							{
								audioService.setPlaylist(playlist);
								audioService.playlistIndex = 0;
							}
						}

						// Stop the refresh animation
						stopRefreshAnimation();
					}
					else
						if ("com.renvafen.ufashifa.Audio438760.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
						{
							// Nothing to do
						}
						else
							if ("com.renvafen.ufashifa.Audio438760.PlaylistManager.broadcast.ERROR".equals(action))
							{
								String extra = intent.getStringExtra("com.renvafen.ufashifa.PlaylistManager.extra.STATUS");
								if (extra != null)
								{
									// valueOf throws IllegalArgumentException for a status name
									// that isn't a PlaylistStatus constant.
									PlaylistStatus error = PlaylistStatus.valueOf(extra);
									switch (error)
									{
										case ERROR_SAVING:
											break;
										case ERROR_LOADING:
											break;
										// Only an expansion error ends the refresh animation.
										// Loading and saving errors leave the UI as it is.
										case ERROR_EXPANDING:
											// Stop the refresh animation
											stopRefreshAnimation();
											break;
										default:
											break;
									}
								}
							}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives the broadcasts of the AudioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts about another playlist are ignored, so this screen reflects only playback
			// of its own playlist.
			String action = intent.getAction();

			// Make sure this is the current playlist
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.renvafen.ufashifa.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.renvafen.ufashifa.extra.STATE");
				intent.getIntExtra("com.renvafen.ufashifa.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Preparing:
						// Set the title
						if (audioService != null)
							setTitleText(audioService.getTrackTitle());
						updatePlayPauseButtons(true);
						stopTitleBlink();
						// Reset the seek bar
						if (seekBar != null)
							seekBar.setProgress(0);
						// Reset the time control
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// Reset the seek bar
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// On stop the title is blanked unless it already shows no_track.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
								setTitleText("");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}

				// Make sure the track list is updated
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				if ("com.renvafen.ufashifa.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.renvafen.ufashifa.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else
					if ("com.renvafen.ufashifa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
					{
						String title = intent.getStringExtra("com.renvafen.ufashifa.extra.NOW_PLAYING_TEXT");
						// An empty now-playing text shows no_track. A non-empty one is blanked
						// while the player is stopped and the title still shows a track.
						if (title == null || title.length() == 0)
							title = getString(R.string.no_track);
						else
							// If the player is stopped and the status text shows a track,
							// clear the title text.
							if (audioService != null &&
								audioService.getState() == AudioService.PlaybackState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
								title = "";
						setTitleText(title);
					}
					else
						if ("com.renvafen.ufashifa.broadcast.TRACK_CHANGED".equals(action))
						{
							// Nothing to do
						}
						else
							if ("com.renvafen.ufashifa.broadcast.ERROR".equals(action))
							{
								final String errorMessage = intent.getStringExtra("com.renvafen.ufashifa.extra.ERROR_MESSAGE");
								if (errorMessage != null)
									setTitleText(errorMessage);
							}
		}
	}

	/**
	 * Brings the cache states of the playlist items in line with the cached files and
	 * the state of the audio service
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio438760 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				String externalStorageState = Environment.getExternalStorageState();
				// A read-only mount still counts, because the check only needs to see whether
				// cached files exist.
				boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
					Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
				boolean connected = ConnectivityChecker.isConnected();
				if (activity.audioService != null)
				{
					// Only when the service plays this playlist can an item get a playing state.
					// Otherwise playingThis is false and the last block never runs.
					boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem current;
					if (playingThis)
						current = activity.audioService.getCurrentItem();
					else
						current = AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// isCancelled is checked on every item, so a cancel from onStop ends the loop
					// early.
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null)
							continue;
						String url = item.url;
						boolean isCurrent;
						// URLs are compared after normalizeUrl and without regard to case.
						if (current != null && item.url != null && current.url != null)
							isCurrent = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(current.url));
						else
							isCurrent = false;
						if (activity.audioCacheService.containsItem(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							// A cached entry whose file is gone, or whose storage isn't mounted,
							// loses the cached flag. A DOWNLOADED entry not yet marked cached
							// becomes cached if its file exists; otherwise it goes back to NONE.
							if (cacheItem.cached)
							{
								if (!(storageAvailable && activity.hasCachedFile(cacheItem.path)))
								{
									activity.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							}
							else
								if (cacheItem.state == CacheItem.State.DOWNLOADED)
								{
									if (storageAvailable && activity.hasCachedFile(cacheItem.path))
										activity.audioCacheService.setItemFlag(url, true);
									else
										activity.audioCacheService.setItemStatus(url, CacheItem.State.NONE);
									changed = true;
								}
							CacheItem.State state = cacheItem.state;
							// While online, queued items are queued again if they can be
							// downloaded and aren't live. A PLAYING or STREAMING state on any item
							// other than the current one becomes STOPPED.
							if (connected && state == CacheItem.State.QUEUED)
							{
								if (item.isDownloadable() && !item.source.isLive())
									activity.audioCacheService.queueDownload(item.url);
							}
							else
								if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) &&
									(!playingThis || !isCurrent))
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.State.STOPPED);
									changed = true;
								}
						}
						// The current item takes the service's state: STREAMING or PLAYING while
						// playing, PAUSED while paused. A stopped current item is left as it is.
						if (playingThis && isCurrent)
						{
							CacheItem.State state;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									state = CacheItem.State.STREAMING;
								else
									state = CacheItem.State.PLAYING;
							}
							else
							{
								if (!activity.audioService.isPaused())
									continue;
								state = CacheItem.State.PAUSED;
							}
							activity.audioCacheService.setItemStatus(url, state);
							changed = true;
						}
					}
				}
				else
				{
					// Without the service, only the cached-file checks run.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null)
							continue;
						String url = item.url;
						if (activity.audioCacheService.containsItem(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.cached)
							{
								if (storageAvailable && activity.hasCachedFile(cacheItem.path))
									continue;
								activity.audioCacheService.setItemFlag(url, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.State.DOWNLOADED)
									continue;
								if (storageAvailable && activity.hasCachedFile(cacheItem.path))
									activity.audioCacheService.setItemFlag(url, true);
								else
									activity.audioCacheService.setItemStatus(url, CacheItem.State.NONE);
							}
							changed = true;
						}
					}
				}
			}
			// changed tells onPostExecute whether the list must be redrawn.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// A cancelled task leaves the list alone.
			if (!isCancelled() && changed && activity.trackList != null)
			{
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
