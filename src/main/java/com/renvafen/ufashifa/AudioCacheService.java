/*
 * A bound and started Android service that keeps the current map from remote audio URLs to local
 * files (an AudioCacheMap) and starts downloads through FileDownloader. It loads, saves and
 * updates cache files through AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. It learns
 * how that work went only from local broadcasts, handled by four inner receivers registered in
 * onCreate, and it reports its own events to the rest of the app as AudioCache broadcasts. Shared
 * fields tie these paths together: currentFile and cacheMap name the map in use, savingFile and
 * loadingFile keep one save and one load per name, and downloadingFiles with activeDownloads
 * decide when foreground mode ends and changes get saved. A static registry keeps one
 * AudioCacheMap per cache filename across service instances.
 */
package com.renvafen.ufashifa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheManager methods at the end of the class all act on whichever map cacheMap holds at
 * the time of the call.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
  /**
   * Set in onCreate and used by every receiver registration and every outgoing broadcast, so it
   * must exist before any of them; all this traffic stays inside the app process.
   */
  android.support.v4.content.LocalBroadcastManager broadcastManager;
  private NotificationManager notificationManager;
  /**
   * Built once by getNotificationBuilder and reused, so each progress update edits the same
   * notification instead of creating a new one.
   */
  private NotificationCompat.Builder notificationBuilder;

  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;

  /**
   * Empty means no current file. Downloads are stamped with this name when queued, and
   * FileDownloaderReceiver compares it with the name they carry back.
   */
  String currentFile = ""; // audio cache filename
  private String savingFile = ""; // currently saving this filename via a Saver service
  private String loadingFile = ""; // currently loading this filename via a Loader service
  private String pendingFile = ""; // filename to load once done saving

  /**
   * Keys whose downloads are in flight. It is null rather than empty when nothing is tracked;
   * every removal sets it back to null once emptied, and isDownloading checks for null first.
   */
  private Set<String> downloadingFiles;

  /**
   * Only download() raises this, once per queued download; each finish, cancel or error releases
   * one, and it is clamped at zero. Reaching zero saves pending changes and leaves foreground
   * mode.
   */
  private int activeDownloads;
  /**
   * Stamped by status changes and loads; compared with lastSaveTime by hasChangedSinceSave.
   */
  private long lastChangeTime;
  /**
   * Stamped only when AudioCacheSaver reports SAVED for the file being saved, so a cancelled or
   * failed save leaves the map counted as changed.
   */
  private long lastSaveTime;

  /**
   * Created on first registration and keyed by cache filename; being static and public through
   * getCacheMap, it outlives any one service instance.
   */
  private static Map<String, AudioCacheMap> cacheMaps; // statically keep track of instances of AudioCacheMap
  private StatusListener statusListener; // optional status callback
  /**
   * Attached to every map this service makes current, so deletions done by a map come back as
   * DELETED, or as ERROR with a readable message.
   */
  private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
    @Override
    public final void onDeleted(String key, String path, boolean success) {
      if (success) broadcastDeleted(key, path); // communicate with other components
        else broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
    }
  };
  /**
   * Starts empty with no file behind it; onCreate attaches the status listener before anything can
   * change it.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(mapListener); // current map of URLS to local files

  /**
   * The set is created on first use; adding a key that is already present leaves it unchanged.
   */
  private void trackDownload(String key) {
    if (downloadingFiles == null)
      downloadingFiles = new android.support.v4.util.ArraySet<>();

    downloadingFiles.add(key);
  }

  /**
   * Reads the flag markNotFound wrote into the private "AudioCacheService" preferences under
   * "notfound_" plus the name; an empty name is always reported as found. f must not be null.
   */
  static boolean wasNotFound(Context context, String f) {
    boolean notfound = false;

    if (f.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

      if (prefs != null)
        notfound = prefs.getBoolean("notfound_" + f, false);
    }

    return notfound;
  }

  /**
   * Flags a cache file as gone, so wasNotFound returns true for it; nothing in this class clears
   * the flag. apply() writes the change in the background.
   */
  private static void markNotFound(Context context, String f) {
    if (f != null && f.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

      if (prefs != null) {
        SharedPreferences.Editor writer = prefs.edit();

        if (writer != null) {
          writer.putBoolean("notfound_" + f, true);
          writer.apply();
        }
      }
    }
  }

  /**
   * Strictly greater: a change stamped in the same millisecond as the save counts as saved.
   * Example: change at 5000, save at 4000 gives true.
   */
  private boolean hasChangedSinceSave() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * startSave itself skips an empty currentFile and a save already running for that name.
   */
  private void saveIfChanged() {
    if (hasChangedSinceSave()) {
      System.currentTimeMillis();
      startSave(currentFile, cacheMap);
    }
  }

  /**
   * The channel id matches the channel onCreate creates on API 26 and later. Ongoing plus
   * only-alert-once keeps repeated progress updates from alerting again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      String channelId = "audio_cache";

      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                                .setContentTitle(getString(R.string.status_downloading))
                                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                .setTicker("").setOnlyAlertOnce(true)
                                .setOngoing(true).setShowWhen(false);
    }

    return notificationBuilder;
  }
  /**
   * Handles results from AudioCacheUpdater, which FileDownloaderReceiver hands finished downloads
   * that belong to a cache file other than the current one. SAVED fires the autoplay intent and
   * reports the download; every outcome releases the download's count if its key is still tracked.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.renvafen.ufashifa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        // data was saved to disk
        String key = intent.getStringExtra("com.renvafen.ufashifa.extra.KEY");

        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.renvafen.ufashifa.extra.PATH");
          boolean playWhenDone = intent.getBooleanExtra("com.renvafen.ufashifa.extra.AUTOPLAY", false);

          if (playWhenDone) {
            // A PendingIntent that has been cancelled is skipped silently; there is nothing else
            // to play.
            PendingIntent autoplay = intent.getParcelableExtra("com.renvafen.ufashifa.extra.AUTOPLAY_INTENT");

            if (autoplay != null) {
              try {
                autoplay.send();
              } catch (PendingIntent.CanceledException e) {}
            }
          }

          // was this item known to be downloading?
          if (isDownloading(key)) {
            // Removing the key and nulling an emptied set keeps the null-when-empty rule that
            // isDownloading depends on.
            downloadingFiles.remove(key);

            if (downloadingFiles.isEmpty())
              downloadingFiles = null;

            // Both branches report DOWNLOADED; only a key that is still tracked also releases a
            // count.
            broadcastDownloaded(key, path);
            // Example: with one download left the count goes from 1 to 0, so pending changes are
            // saved and stopForeground(true) removes the progress notification.
            activeDownloads--;

            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else broadcastDownloaded(key, path);
        }
      } else if ("com.renvafen.ufashifa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // download was cancelled
        String key = intent.getStringExtra("com.renvafen.ufashifa.extra.KEY");

        if (key != null && key.length() > 0) {
          // An untracked key has no count to release, and a cancel from the updater sends no
          // broadcast of its own.
          if (isDownloading(key)) {
            downloadingFiles.remove(key);

            if (downloadingFiles.isEmpty())
              downloadingFiles = null;

            activeDownloads--;

            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.renvafen.ufashifa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        // some kind of error happened
        String key = intent.getStringExtra("com.renvafen.ufashifa.extra.KEY");

        if (key != null && key.length() > 0) {
          // As with a cancel, an updater error only releases tracking; no ERROR broadcast is sent
          // for it.
          if (isDownloading(key)) {
            downloadingFiles.remove(key);

            if (downloadingFiles.isEmpty())
              downloadingFiles = null;

            activeDownloads--;

            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
  /**
   * Handles FileDownloader broadcasts. Each carries the cache filename that download() stamped
   * when queuing, so isCurrentFile tells whether the download still belongs to the map in use.
   * Downloads for other files are still applied to the current map when it holds the key, or
   * released when the key is tracked.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String file = intent.getStringExtra("com.renvafen.ufashifa.extra.AUDIO_CACHE_FILENAME");
      // Example: a download queued while currentFile was "a" reports back after a switch to "b",
      // so isCurrentFile is false; if map "b" holds the key it is updated here, and "a" is updated
      // through AudioCacheUpdater.
      boolean isCurrentFile = file != null && file.equals(currentFile);

      if ("com.renvafen.ufashifa.FileDownloader.broadcast.DOWNLOADING".equals(action)) { // remote file is being fetched (from FileDownloader)
        String key = intent.getStringExtra("com.renvafen.ufashifa.extra.FROM_URI");

        // This only sets the status and tracks the key; activeDownloads is left alone because
        // download() already counted it.
        if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.contains(key))) {
          String path = intent.getStringExtra("com.renvafen.ufashifa.extra.TO_PATH");

          cacheMap.setStatus(key, CacheItem.State.DOWNLOADING);
          trackDownload(key);
          broadcastDownloading(key, path);
        }
      }

      if ("com.renvafen.ufashifa.FileDownloader.broadcast.DOWNLOADED".equals(action)) { // remote file fetched (from FileDownloader)
        String key = intent.getStringExtra("com.renvafen.ufashifa.extra.FROM_URI");

        if (key != null && key.length() > 0) {
          if (isCurrentFile || cacheMap.contains(key)) {
            String path = intent.getStringExtra("com.renvafen.ufashifa.extra.TO_PATH");
            // A download handed to AudioCacheUpdater below is played, reported and released when
            // the updater's SAVED broadcast comes back, so here it only updates the current map.
            boolean handOver = !isCurrentFile && file != null && !file.isEmpty() && path != null && !path.isEmpty();
            // With a hand-over the updater's SAVED broadcast fires autoplay instead, so the track
            // starts once, not twice.
            boolean playWhenDone = !handOver && intent.getBooleanExtra("com.renvafen.ufashifa.extra.AUTOPLAY", false);

            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.State.DOWNLOADED);

            if (playWhenDone) {
              PendingIntent autoplay = intent.getParcelableExtra("com.renvafen.ufashifa.extra.AUTOPLAY_INTENT");

              if (autoplay != null) {
                try {
                  autoplay.send();
                } catch (PendingIntent.CanceledException e) {}
              }
            }

            // A download for the current file always holds a count from download(); one for
            // another file holds it only while tracked. With a hand-over this is false and the key
            // stays tracked, so the updater's SAVED handler releases it.
            boolean haveDownloadTracking = !handOver && (isCurrentFile || isDownloading(key));

            if (!handOver && downloadingFiles != null) {
              downloadingFiles.remove(key);

              if (downloadingFiles.isEmpty())
                downloadingFiles = null;
            }

            if (!handOver)
              broadcastDownloaded(key, path);

            if (haveDownloadTracking) {
              activeDownloads--;

              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }

          // if the file being downloaded is not the active cache file being worked on, then
          // use AudioCacheUpdater to save its data.
          if (!isCurrentFile) {
            // This also runs when the block above has already updated the current map, as long as
            // the broadcast names a different cache file, so that file's own data gets the
            // download recorded too; the SAVED broadcast then plays and reports it once.
            String path = intent.getStringExtra("com.renvafen.ufashifa.extra.TO_PATH");

            // The updater needs all three names; without them no hand-over happens, and handOver
            // above was false, so the current-map block already reported and released the
            // download.
            if (file != null && !file.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
              Intent updaterIntent = new Intent("com.renvafen.ufashifa.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

              // All downloader extras are copied, autoplay flag and intent included, then the
              // names the updater reads are added: KEY and PATH instead of FROM_URI and TO_PATH.
              updaterIntent.putExtras(intent.getExtras());
              updaterIntent.putExtra("com.renvafen.ufashifa.extra.AUDIO_CACHE_FILENAME", file);
              updaterIntent.putExtra("com.renvafen.ufashifa.extra.KEY", key);
              updaterIntent.putExtra("com.renvafen.ufashifa.extra.PATH", path);

              // On API 26 and later a service started this way must enter foreground mode shortly
              // after it starts.
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      } else if ("com.renvafen.ufashifa.FileDownloader.broadcast.PROGRESS".equals(action)) { // how far along is the download? (from FileDownloader)
        String key = intent.getStringExtra("com.renvafen.ufashifa.extra.FROM_URI");

        if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.contains(key))) {
          // Both default to zero when the downloader leaves them out.
          long progress = intent.getLongExtra("com.renvafen.ufashifa.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra("com.renvafen.ufashifa.extra.TOTAL_BYTES", 0);
          String path = intent.getStringExtra("com.renvafen.ufashifa.extra.TO_PATH");

          // show only the file name, without its directory
          if (path != null) {
            // Example: ".../cache/track.mp3" becomes "track.mp3"; a backslash is looked for only
            // when the path has no '/'.
            int slash = path.lastIndexOf('/');

            if (slash < 0) slash = path.lastIndexOf('\\');
            if (slash >= 0) path = path.substring(slash + 1);
          } else path = "";

          NotificationCompat.Builder builder = getNotificationBuilder().setContentText(path).setProgress((int)total, (int)progress, false);
          Notification notification = builder.build();

          // Same id that download() passes to startForeground, so this updates the foreground
          // notification in place.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.renvafen.ufashifa.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.renvafen.ufashifa.extra.FROM_URI");

        // Acts when the key belongs to the current map or is still tracked; a cancel for anything
        // else is ignored.
        if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.contains(key) || isDownloading(key))) {
          if (isCurrentFile || cacheMap.contains(key))
            cacheMap.setStatus(key, CacheItem.State.CANCELLED);

          // Downloads for the current cache file always release a count, even if they were never
          // added to downloadingFiles. A tracked download for a cache file switched away from,
          // whose key the current map lacks, is released here too.
          if (isCurrentFile || isDownloading(key)) {
            // The set can be null here when the count is held only through isCurrentFile.
            if (downloadingFiles != null) {
              downloadingFiles.remove(key);

              if (downloadingFiles.isEmpty())
                downloadingFiles = null;
            }

            activeDownloads--;

            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.renvafen.ufashifa.FileDownloader.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.renvafen.ufashifa.extra.FROM_URI");

        if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.contains(key) || isDownloading(key))) {
          if (isCurrentFile || cacheMap.contains(key))
            cacheMap.setStatus(key, CacheItem.State.ERROR);

          // Either way the ERROR broadcast carries the text in its FILE extra, because
          // broadcastError(String) puts its argument there.
          String error = intent.getStringExtra("com.renvafen.ufashifa.extra.ERROR_MESSAGE");

          if (error != null && error.length() > 0) {
            broadcastError(error);
          } else broadcastError();

          if (isCurrentFile || isDownloading(key)) {
            if (downloadingFiles != null) {
              downloadingFiles.remove(key);

              if (downloadingFiles.isEmpty())
                downloadingFiles = null;
            }

            activeDownloads--;

            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
  /**
   * Handles results of a save started by startSave. Only a result for the name in savingFile is
   * acted on; results for any other name are dropped. Every outcome clears savingFile so the next
   * save of that name can start, then loads pendingFile if one is set.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.renvafen.ufashifa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String file = intent.getStringExtra("com.renvafen.ufashifa.extra.FILENAME");

        if (file != null && file.equals(savingFile)) {
          // Any change stamped before this moment now counts as saved for hasChangedSinceSave.
          lastSaveTime = System.currentTimeMillis();

          broadcastSaved(file);
          savingFile = "";

          // loadFile already clears pendingFile when it starts that load; clearing it here also
          // covers a load skipped because the same file is already loading.
          if (pendingFile != null && pendingFile.length() > 0) {
            loadFile(pendingFile);
            pendingFile = "";
          }
        }
      } else if ("com.renvafen.ufashifa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String file = intent.getStringExtra("com.renvafen.ufashifa.extra.FILENAME");

        if (file != null && file.equals(savingFile)) {
          broadcastCancelled(file);
          savingFile = "";

          if (pendingFile != null && pendingFile.length() > 0) {
            loadFile(pendingFile);
            pendingFile = "";
          }
        }
      } else if ("com.renvafen.ufashifa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String file = intent.getStringExtra("com.renvafen.ufashifa.extra.FILENAME");

        if (file != null && file.equals(savingFile)) {
          broadcastError();
          savingFile = "";

          if (pendingFile != null && pendingFile.length() > 0) {
            loadFile(pendingFile);
            pendingFile = "";
          }
        }
      }
    }
  }
  /**
   * Handles two kinds of load. Plain loads come from loadFile and are tracked by loadingFile.
   * Merge loads carry MERGE_AND_DELETE, fold another cache file's map into the current one and
   * then remove that file. Merge loads never touch loadingFile, and their failures are never
   * broadcast.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.renvafen.ufashifa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String file = intent.getStringExtra("com.renvafen.ufashifa.extra.FILENAME");
        boolean mergeAndRemove = intent.getBooleanExtra("com.renvafen.ufashifa.extra.MERGE_AND_DELETE", false);
        boolean success = false;

        if (file != null && file.length() > 0) {
          // Loading the current file itself in merge mode does nothing: success stays false and no
          // LOADED is sent.
          if (mergeAndRemove) {
            if (file.length() > 0 && !file.equals(currentFile)) {
              // With no map registered under that name nothing changes and no LOADED is sent.
              AudioCacheMap oldMap = getCacheMap(file);

              if (oldMap != null) {
                if (oldMap != null) {
                  oldMap.deleteListener = mapListener;
                  oldMap.statusListener = internalStatusListener;

                  // oldMap becomes the current map; merge the previous current map into it.
                  if (oldMap != cacheMap && cacheMap != null)
                    oldMap.merge(cacheMap);

                  cacheMap = oldMap;
                  // The merged map is registered under the current name; when currentFile is empty
                  // registerCacheMap ignores the call.
                  registerCacheMap(currentFile, cacheMap);
                }

                // delete the old cache file
                File cacheFile = getFileStreamPath(file);
                String path = cacheFile.getAbsolutePath();

                if (cacheFile.exists()) {
                  FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                      // currently ignoring outcome
                    }
                  });

                  deleteTask.execute(path);
                }

                // The file is flagged even when it was not on disk, so wasNotFound reports it from
                // now on.
                markNotFound(AudioCacheService.this, file);

                if (file.length() > 0 && cacheMaps != null) {
                  cacheMaps.remove(file);
                }

                success = true;
              }
            }

            if (success) {
              // Marks the merged map as changed so the next saveIfChanged writes it.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(file);
            }
          } else {
            // A plain load only takes effect if its file is still the current one. A load for a
            // file that has since been switched away from is dropped, and the file can be loaded
            // again.
            if (file.equals(currentFile)) {
              // loadingFile is cleared only after this call. If no map is registered,
              // switchCurrentFile calls loadFile, which then sees the same name still loading and
              // does not start a second load.
              switchCurrentFile(file, true);

              if (file.equals(pendingFile))
                pendingFile = "";

              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(file);
              loadingFile = "";
            } else if (file.equals(loadingFile))
              loadingFile = "";
          }
        }
      } else if ("com.renvafen.ufashifa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String file = intent.getStringExtra("com.renvafen.ufashifa.extra.FILENAME");

        // Only plain loads are tracked by loadingFile, so only they can be cancelled and reported
        // here.
        if (file != null && file.equals(loadingFile)) {
          broadcastCancelled(file);
          loadingFile = "";
        }
      } else if ("com.renvafen.ufashifa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String file = intent.getStringExtra("com.renvafen.ufashifa.extra.FILENAME");
        boolean mergeAndRemove = intent.getBooleanExtra("com.renvafen.ufashifa.extra.MERGE_AND_DELETE", false);

        if (mergeAndRemove) {
          // markNotFound ignores a null or empty name on its own.
          markNotFound(AudioCacheService.this, file);
        } else if (file != null && file.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      } else if ("com.renvafen.ufashifa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String file = intent.getStringExtra("com.renvafen.ufashifa.extra.FILENAME");
        boolean mergeAndRemove = intent.getBooleanExtra("com.renvafen.ufashifa.extra.MERGE_AND_DELETE", false);

        // Errors from merge loads stay silent; a plain load's error is reported only if it is
        // still the one being loaded.
        if (!mergeAndRemove && file != null && file.equals(loadingFile)) {
          broadcastError();
          loadingFile = "";
        }
      }
    }
  }

  /**
   * Saves the current map under the given name, which need not be currentFile; startSave also
   * registers the map under that name.
   */
  final void saveFile(String file) {
    startSave(file, cacheMap);
  }

  /**
   * The file stops being the current one, so downloads still running for it are recorded by
   * AudioCacheUpdater.
   */
  final void closeCache(String file) {
    // file must not be null. The map itself stays current; only its name is cleared, so
    // saveIfChanged has no name to save under until switchCurrentFile sets one.
    if (file.equals(currentFile))
      currentFile = "";
  }

  /**
   * True while the file is being loaded for the service by loadFile.
   */
  static boolean isLoading(AudioCacheService service, String file) {
    // file must not be null.
    return file.equals(service.loadingFile);
  }

  private void startSave(String filename, AudioCacheMap map) {
    // Skips an empty name, a null map and a save already running for that name. A save for a
    // different name replaces savingFile, so results for the earlier name are then dropped by the
    // saver receiver.
    if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
      Intent i = new Intent(this, AudioCacheSaver.class);

      // Registered before the saver starts, so a lookup by this name during the save returns this
      // map.
      registerCacheMap(filename, map);
      i.putExtra("com.renvafen.ufashifa.extra.FILENAME", filename);
      savingFile = filename;

      ContextCompat.startForegroundService(this, i);
    }
  }

  public static void registerCacheMap(String filename, AudioCacheMap map) {
    // An empty or null name is ignored entirely.
    if (filename != null && filename.length() > 0) { // being certain the filename is proper...
      if (cacheMaps == null) { // if needed, create the singleton map
        cacheMaps = new ConcurrentHashMap<>();
      }

      if (cacheMaps != null) {
        if (map != null) { // when map is null, this unregisters the cache map of the same filename
          cacheMaps.put(filename, map);
        } else cacheMaps.remove(filename);
      }
    }
  }

  public static AudioCacheMap getCacheMap(String filename) {
    AudioCacheMap map = null;

    // Returns null for an empty name or when nothing is registered under it.
    if (filename != null && filename.length() > 0) { // being certain the filename is proper...
      if (cacheMaps != null) { // just in case, maybe nothing has been registered yet
        map = cacheMaps.get(filename);
      }
    }

    return map;
  }

  final void loadFile(String file) {
    // Only one load per name can be outstanding; a request for the name already in loadingFile is
    // dropped.
    if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
      Intent i = new Intent(this, AudioCacheLoader.class);

      i.putExtra("com.renvafen.ufashifa.extra.FILENAME", file);
      loadingFile = file;

      startService(i);

      if (file.equals(pendingFile))
        pendingFile = "";
    }
  }

  /**
   * Makes the map registered for file the current one. With mergeCurrent the previous current map
   * is merged into it first. Either way its listeners are pointed at this service, so status
   * changes and deletions reach it.
   */
  final void switchCurrentFile(String file, boolean mergeCurrent) {
    AudioCacheMap map = getCacheMap(file);

    // no map registered for this file yet: start a fresh one and load it from disk
    if (map == null) {
      // The previous map is dropped here without merging; the fresh map is filled from disk later,
      // and that load's LOADED calls back here with mergeCurrent set.
      cacheMap = new AudioCacheMap(mapListener);
      cacheMap.statusListener = internalStatusListener;

      registerCacheMap(file, cacheMap);
      loadFile(file);
    } else {
      map.deleteListener = mapListener;
      map.statusListener = internalStatusListener;

      if (mergeCurrent && cacheMap != null && map != cacheMap)
        map.merge(cacheMap); // merge the current map into it

      cacheMap = map;
    }

    // Downloads queued from now on carry this name.
    currentFile = file;
  }

  // Notify listeners.

  private void broadcastSaved(String file) {
    Intent intent = new Intent();

    intent.setAction("com.renvafen.ufashifa.AudioCache.broadcast.SAVED");
    // LocalBroadcastManager matches categories strictly, so a listener's IntentFilter must include
    // CATEGORY_DEFAULT to receive any of these broadcasts.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.renvafen.ufashifa.extra.FILENAME", file);

    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String file) {
    Intent intent = new Intent();

    intent.setAction("com.renvafen.ufashifa.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.renvafen.ufashifa.extra.FILENAME", file);

    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String file) {
    Intent intent = new Intent();

    intent.setAction("com.renvafen.ufashifa.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.renvafen.ufashifa.extra.FILENAME", file);

    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastError() {
    // Sends ERROR with an empty FILE extra, as a general failure.
    broadcastError("");
  }
  /**
   * Callers pass either a downloader's error message or an empty string; it travels in the FILE
   * extra.
   */
  private void broadcastError(String file) {
    Intent intent = new Intent();

    intent.setAction("com.renvafen.ufashifa.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.renvafen.ufashifa.extra.FILE", file);

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Same action as broadcastError; receivers can tell this form by its ERROR_MESSAGE extra and the
   * item key in FILE.
   */
  final void broadcastFileError(String key, String error) {
    Intent intent = new Intent();

    intent.setAction("com.renvafen.ufashifa.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.renvafen.ufashifa.extra.ERROR_MESSAGE", error);
    intent.putExtra("com.renvafen.ufashifa.extra.FILE", key);

    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String key, String path) {
    Intent intent = new Intent();

    intent.setAction("com.renvafen.ufashifa.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.renvafen.ufashifa.extra.FROM_URI", key);
    intent.putExtra("com.renvafen.ufashifa.extra.TO_PATH", path);

    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String key, String path) {
    Intent intent = new Intent();

    intent.setAction("com.renvafen.ufashifa.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.renvafen.ufashifa.extra.FROM_URI", key);
    intent.putExtra("com.renvafen.ufashifa.extra.TO_PATH", path);

    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastDownloading(String key, String path) {
    Intent intent = new Intent();

    intent.setAction("com.renvafen.ufashifa.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.renvafen.ufashifa.extra.FROM_URI", key);
    intent.putExtra("com.renvafen.ufashifa.extra.TO_PATH", path);

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * A null key, or nothing tracked, gives false.
   */
  final boolean isDownloading(String key) {
    return downloadingFiles != null && key != null && downloadingFiles.contains(key);
  }
  /**
   * Installed on every map this service makes current. Each status change stamps lastChangeTime so
   * it gets saved later, broadcasts STATUS_CHANGE, then goes on to the optional statusListener.
   */
  private AudioCacheManager.StatusListener internalStatusListener = new AudioCacheManager.StatusListener() {
    @Override
    public void onStatusChanged(String key, CacheItem.State status) {
      lastChangeTime = System.currentTimeMillis();

      broadcastStatusChange(key, status);

      if (statusListener != null)
        statusListener.onStatusChanged(key, status);
    }
  };

  private void broadcastStatusChange(String key, CacheItem.State status) {
    Intent intent = new Intent();

    intent.setAction("com.renvafen.ufashifa.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    // The state is sent as its enum constant name.
    intent.putExtra("com.renvafen.ufashifa.extra.STATUS", status.name());
    intent.putExtra("com.renvafen.ufashifa.extra.FILE", key);

    broadcastManager.sendBroadcast(intent);
  }

  //=== Android lifecycle ===

  @Override public IBinder onBind(Intent i) {
    // A new binder wrapping this service is made for each bind.
    return new AudioCacheBinder<AudioCacheService>(this);
  }
  @Override public boolean onUnbind(Intent i) {
    // Returning true asks the system to call onRebind when clients bind again.
    return true;
  }

  /**
   * Each receiver is registered at most once per instance; registering the saver and loader
   * receivers clears savingFile and loadingFile, so no earlier name blocks a new save or load.
   */
  @Override public void onCreate() {
    super.onCreate();

    String channelId = "audio_cache";
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

    // Notification channels exist only from API 26; low importance keeps download progress silent,
    // and secret visibility hides it on the lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel chan = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

      chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      chan.setShowBadge(false);
      chan.enableLights(false);
      chan.enableVibration(false);
      notificationManager.createNotificationChannel(chan);
    }

    // The shared EMPTY map is replaced, so this instance never attaches its listener to it.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
      cacheMap = new AudioCacheMap(mapListener);
    }

    cacheMap.statusListener = internalStatusListener;

    if (downloaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.renvafen.ufashifa.FileDownloader.broadcast.DOWNLOADED");

      intentFilter.addAction("com.renvafen.ufashifa.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.renvafen.ufashifa.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.renvafen.ufashifa.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.renvafen.ufashifa.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();

      if (downloaderReceiver != null)
        broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
    }

    if (saverReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.renvafen.ufashifa.AudioCacheSaver.broadcast.SAVED");

      intentFilter.addAction("com.renvafen.ufashifa.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.renvafen.ufashifa.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();

      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, intentFilter);
        savingFile = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.renvafen.ufashifa.AudioCacheLoader.broadcast.LOADED");

      intentFilter.addAction("com.renvafen.ufashifa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.renvafen.ufashifa.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.renvafen.ufashifa.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();

      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, intentFilter);
        loadingFile = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.renvafen.ufashifa.AudioCacheUpdater.broadcast.SAVED");

      intentFilter.addAction("com.renvafen.ufashifa.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.renvafen.ufashifa.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      updaterReceiver = new AudioCacheUpdaterReceiver();

      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, intentFilter);
      }
    }
  }
  @Override public void onDestroy() {
    // Receivers are unregistered first; saveIfChanged then runs with currentFile still set, so the
    // current map is written under its name.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFile = "";
    }

    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }

    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    saveIfChanged();

    // prevent upstream objects from referencing the current map
    if (cacheMap != null) {
      // Detaching both listeners keeps a map that stays in the static registry from calling back
      // into this destroyed service.
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }

    cacheMap = null;

    super.onDestroy();
  }
  @Override public void onLowMemory() {
    super.onLowMemory();
  }
  @Override public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override public int onStartCommand(Intent request, int flags, int startId) {
    // The request must carry an action. START_NOT_STICKY means the system does not restart the
    // service after killing it.
    String action = request.getAction();

    if (action.equals("com.renvafen.ufashifa.AudioCache.action.START")) { // basically a no-op
    } else if (action.equals("com.renvafen.ufashifa.AudioCache.action.SAVE_CACHE")) {
      String file = request.getStringExtra("com.renvafen.ufashifa.extra.FILENAME");

      // With no filename the current one is used; when both are empty startSave does nothing.
      if ((file == null || file.length() == 0) && (currentFile != null && currentFile.length() > 0))
        file = currentFile;

      // Example: ONLY_IF_CHANGED true with lastChangeTime 3000 and lastSaveTime 4000 skips the
      // save; without the flag a save always starts.
      if (!request.getBooleanExtra("com.renvafen.ufashifa.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
        saveFile(file);
    } else if (action.equals("com.renvafen.ufashifa.AudioCache.action.LOAD_CACHE")) {
      String file = request.getStringExtra("com.renvafen.ufashifa.extra.FILENAME");

      if ((file == null || file.length() == 0) && (currentFile != null && currentFile.length() > 0))
        file = currentFile;

      loadFile(file);
    } else if (action.equals("com.renvafen.ufashifa.AudioCache.action.SET_ITEM")) {
      // not handled here
    } else if (action.equals("com.renvafen.ufashifa.AudioCache.action.DOWNLOAD")) {
      // Each extra falls back to false or null when absent.
      download(request.getStringExtra("com.renvafen.ufashifa.extra.FROM_URI"), request.getBooleanExtra("com.renvafen.ufashifa.extra.OVERWRITE", false),
        request.getBooleanExtra("com.renvafen.ufashifa.extra.AUTOPLAY", false), request.getParcelableExtra("com.renvafen.ufashifa.extra.AUTOPLAY_INTENT"));
    } else if (action.equals("com.renvafen.ufashifa.AudioCache.action.DELETE")) {
      deleteItem(request.getStringExtra("com.renvafen.ufashifa.extra.FROM_URI"));
    }

    return START_NOT_STICKY;
  }

  /**
   * No-op when the map is gone after onDestroy.
   */
  public final void setItemProgress(String key, int percent) {
    if (cacheMap != null) {
      cacheMap.setProgress(key, percent);
    }
  }

  /**
   * Keeps the playback position (ms) in the track's entry, so it is saved with the cache.
   */
  public final void setPosition(String key, int position) {
    if (cacheMap != null)
      cacheMap.setPosition(key, position);
  }

  /**
   * A relative path is resolved against the process working directory.
   */
  final String getCachedFilePath(String path) {
    return new File(path).getAbsolutePath();
  }

  public final void setItemStatus(String key, CacheItem.State state) {
    if (cacheMap != null)
      cacheMap.setStatus(key, state);
  }

  /**
   * Queues without overwrite or autoplay; same result as download().
   */
  @Override public final boolean queueDownload(String uri) {
    return download(uri, false, false, null);
  }

  /**
   * Returns true when the key is already tracked, already cached with its file on disk, or queued.
   * Returns false for an empty key, a null map, or no connectivity. Foreground mode and the count
   * start only when a download is queued.
   */
  @Override public final boolean download(String key, boolean overwrite, boolean playWhenDone, PendingIntent autoplayIntent) {
    // An in-flight key returns at once, so the count is never raised twice for it.
    if (isDownloading(key))
      return true;

    // Built up front but shown only if a download is actually queued.
    NotificationCompat.Builder builder = getNotificationBuilder().setContentText("");
    Notification notification = builder.build();

    if (cacheMap != null && key != null && key.length() > 0) {
      // yes, it's already in the cache. BUT, do we really have its data?
      if (!overwrite && cacheMap.isCached(key)) {
        String path = cacheMap.getPath(key);

        // The cached flag alone is not trusted: a missing file falls through and is downloaded
        // again.
        if (new File(path).exists()) {
          cacheMap.setStatus(key, CacheItem.State.READY);

          Intent intent = new Intent();

          intent.setAction("com.renvafen.ufashifa.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);

          intent.putExtra("com.renvafen.ufashifa.extra.FROM_URI", key);
          intent.putExtra("com.renvafen.ufashifa.extra.TO_PATH", path);

          broadcastManager.sendBroadcast(intent);

          return true;
        }
      }

      if (ConnectivityChecker.isConnected()) {
        // Raised before startForeground; each queued download holds exactly one count until a
        // receiver releases it.
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);

        cacheMap.setStatus(key, CacheItem.State.QUEUED);

        String path;
        File dir = new File(cacheMap.getDirectory());

        dir.mkdirs();

        // The path comes from the map, is stored in it, then read back for the request.
        path = cacheMap.createPath(key);

        cacheMap.setPath(key, path);

        Intent intent = new Intent(this, FileDownloader.class);

        intent.putExtra("com.renvafen.ufashifa.extra.FROM_URI", key);
        intent.putExtra("com.renvafen.ufashifa.extra.TO_PATH", cacheMap.getPath(key));
        intent.putExtra("com.renvafen.ufashifa.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.renvafen.ufashifa.extra.AUTOPLAY", playWhenDone);
        // Stamps the current name so later broadcasts can be matched against whatever map is
        // current by then.
        intent.putExtra("com.renvafen.ufashifa.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.renvafen.ufashifa.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
          intent.putExtra("com.renvafen.ufashifa.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("com.renvafen.ufashifa.extra.OVERWRITE", false);
        {
          // FileDownloader is told not to accept a text/html response as the audio file.
          ArrayList<String> unacceptablePatterns = new ArrayList<>();
          unacceptablePatterns.add("text/html");
          intent.putStringArrayListExtra("com.renvafen.ufashifa.extra.UNACCEPTABLE_MIME_TYPES", unacceptablePatterns);
        }

        startService(intent);

        // Tracked right after starting the downloader; broadcasts are delivered on the main thread
        // after this method returns, so the key is tracked before any of them is handled.
        trackDownload(key);
        return true;
      }
    }

    return false;
  }

  @Override public final void setItemFlag(String key, boolean cached) {
    if (cacheMap != null) {
      cacheMap.setCached(key, cached);
    }
  }

  @Override public final boolean deleteItem(String key) {
    if (cacheMap != null && key != null && key.length() > 0) {
      // Works only when connected and the item is flagged cached; otherwise false is returned and
      // nothing changes.
      if (ConnectivityChecker.isConnected() && cacheMap.isCached(key)) {
        String filename = cacheMap.getPath(key);

        if (filename != null && filename.length() > 0) {
          // An existing file is deleted in the background and the map is updated only on success.
          // A missing file is just unflagged at once. Both cases, and an empty path, return true.
          if (new File(filename).exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
              @Override
              public void onComplete(boolean success) {
                if (success) {
                  cacheMap.setCached(key, false);
                  cacheMap.setStatus(key, CacheItem.State.READY);
                  broadcastDeleted(key, filename);
                } else broadcastFileError(key, getString(R.string.unable_to_delete_file, filename));
              }
            });
            task.execute(filename);

            return true;
          } else {
            cacheMap.setCached(key, false);
            cacheMap.setStatus(key, CacheItem.State.READY);
          }
        }

        return true;
      }
    }

    return false;
  }

  @Override public final CacheItem getItem(String key) {
    CacheItem item;

    // After onDestroy cacheMap is null, so an empty item is returned instead.
    if (cacheMap != null) {
      item = cacheMap.getItem(key);
    } else item = CacheItem.empty();

    return item;
  }

  @Override public final boolean isCached(String key) {
    boolean cached = false;

    // False when the map is gone.
    if (cacheMap != null) {
      cached = cacheMap.isCached(key);
    }

    return cached;
  }

  @Override public final String getItemPath(String key) {
    String path = "";

    // An empty string when the map is gone.
    if (cacheMap != null) {
      path = cacheMap.getPath(key);
    }

    return path;
  }

  @Override public final boolean containsItem(String key) {
    boolean contains = false;

    // False when the map is gone.
    if (cacheMap != null) {
      contains = cacheMap.contains(key);
    }

    return contains;
  }
}
