/*
 * Keeps a registry of AudioCacheMap objects keyed by cache file name, treats one of them as the
 * current map, and drives separate loader, saver, updater and downloader services that fill and
 * persist those maps. Requests arrive as onStartCommand intents or as direct calls through the
 * LocalBinder, and each result returns as a local broadcast to one of four inner receivers
 * registered in onCreate, which update the maps and rebroadcast AudioCache events. Shared state is
 * the static caches registry, the current, loading, saving and pending file names, the pending
 * download key set and the activeDownloads counter that keeps the service in the foreground. Each
 * status change stamps lastChangeTime, and isChanged compares it with the last save time to decide
 * whether a save is due.
 */
package com.renvafen.maqarit19;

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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps track of the audio cache maps and downloads audio files into them
 */
public class AudioCacheService extends Service implements AudioCacheController
{
    /**
     * Name of the cache file whose map is held in cache; empty until setCurrentFile assigns it,
     * and compared against the AUDIO_CACHE_FILENAME of every download result.
     */
    private String currentFile = "";
    /**
     * Name of a cache file to load once the save in flight ends; each saver result starts a loader
     * for it and then clears it.
     */
    private String pendingFile = "";
    /**
     * Name of the save in flight; startSaver refuses a second save of the same name. onCreate sets
     * it to "" and every saver result for it clears it again.
     */
    private String savingFile;

    /**
     * Registry shared by every instance of the service, created on the first putCache, so maps
     * outlive a destroyed service and are found again by name.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * An empty or null name is ignored. A null map removes the entry, so putCache("a", null) drops
     * "a", while a non-null map replaces whatever was registered under that name.
     */
    public static void putCache(String name, AudioCacheMap cache)
    {
        if (name == null || name.length() <= 0) return;

        if (caches == null)
            caches = new ConcurrentHashMap<>();

        if (caches != null) {
            if (cache != null)
                caches.put(name, cache);
            else
                caches.remove(name);
        }
    }

    /**
     * Returns null for an empty name, before any putCache has run, or when nothing is registered
     * under that name; setCurrentFile treats null as the signal to create and load a new map.
     */
    public static AudioCacheMap getCache(String name)
    {
        if (name == null || name.length() <= 0) return null;
        if (caches != null)
            return caches.get(name);
        return null;
    }

    /**
     * Each receiver is non-null only while registered: onCreate creates and registers it, and
     * onDestroy unregisters it and sets it back to null, so the null checks register each one
     * once.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set as the removal listener on each map created or adopted here; it turns removal results
     * into a DELETED broadcast, or into an ERROR broadcast carrying the unable_to_delete_file
     * message with the path.
     */
    private AudioCacheMap.FileRemovalListener deleteListener = new AudioCacheMap.FileRemovalListener()
    {
        @Override
        public void onFileRemoved(String key, String path, boolean success)
        {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Assigned in onCreate; every receiver registration and every broadcast of this service goes
     * through it, so all of them stay within the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Attached to whichever map is current. Each state change first stamps lastChangeTime, which
     * makes isChanged true, then broadcasts STATUS_CHANGE with the state's enum name and the key,
     * and finally forwards the change to listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.renvafen.maqarit19.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.renvafen.maqarit19.extra.STATUS", state.name());
            intent.putExtra("com.renvafen.maqarit19.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(key, state);
        }
    };

    /**
     * Receives every status change after the STATUS_CHANGE broadcast has gone out, when it is
     * non-null.
     */
    private StatusListener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys with a download in progress. The set is reset to null once it empties, which is why
     * isPending and the receivers check it for null.
     */
    private Set<String> pendingDownloads;
    /**
     * isChanged reports a change when this is later than lastSaveTime. Example: a change at 1000
     * and a save that started at 1200 leave isChanged false; a further change at 1300 makes it
     * true again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the save in flight started; the map as it was then is what that save writes. */
    private long saveStartTime;
    /**
     * Number of downloads holding the service in the foreground. Each queued download adds one and
     * each settled current or pending download takes one away, with the count clamped at zero;
     * reaching zero saves the map and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * The current map. It is replaced on every file switch and set to null in onDestroy, so the
     * public accessors return defaults once the service is gone.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Save the current cache to disk, if it has changed
     */
    private void saveCurrent()
    {
        // startSaver also skips the save when currentFile is empty or already being saved, so a
        // due save is not always written.
        if (isChanged()) {
            System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients get this instance through the binder and call its public methods directly
        // on it.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the one
        // passed to the builder in getNotificationBuilder, and the low importance, secret
        // lock-screen visibility, no badge, no lights and no vibration keep the download
        // notification quiet.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field may hold the EMPTY sentinel or null, so a fresh map is made before the status
        // listener is attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteListener);
        cache.statusListener = statusListener;

        // Listens for FileDownloader results; the filter carries CATEGORY_DEFAULT because every
        // broadcast it must match adds that category.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvafen.maqarit19.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.renvafen.maqarit19.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.renvafen.maqarit19.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.renvafen.maqarit19.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.renvafen.maqarit19.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvafen.maqarit19.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.renvafen.maqarit19.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.renvafen.maqarit19.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh registration starts with no save in flight, so any name can be saved.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvafen.maqarit19.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.renvafen.maqarit19.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.renvafen.maqarit19.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.renvafen.maqarit19.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise starts with no load in flight.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvafen.maqarit19.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.renvafen.maqarit19.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.renvafen.maqarit19.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers go first so that no results arrive while the service tears down. savingFile is
        // cleared on the way, so the saveCurrent that follows is not blocked by a save already
        // running.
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

        // Runs while cache still holds the current map; it writes only if isChanged.
        saveCurrent();

        // The map may stay in the static registry after this service dies, so its listeners are
        // detached to stop it from calling into this instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.removalListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START only starts the service. SAVE_CACHE and LOAD_CACHE fall back to currentFile when
        // no filename is given, SET_ITEM is accepted and ignored, DOWNLOAD and DELETE take the key
        // from FROM_URI, and any other action is ignored.
        String action = intent.getAction();
        if (!action.equals("com.renvafen.maqarit19.AudioCache.action.START")) {
            if (action.equals("com.renvafen.maqarit19.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.renvafen.maqarit19.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
                // With ONLY_IF_CHANGED set, the save is skipped unless isChanged; without it, the
                // current map is saved under the name whatever its state.
                boolean changedOnly = intent.getBooleanExtra("com.renvafen.maqarit19.extra.ONLY_IF_CHANGED", false);
                if (!changedOnly || isChanged())
                    saveCache(filename);
            } else if (action.equals("com.renvafen.maqarit19.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.renvafen.maqarit19.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
                // startLoader ignores an empty name and a name already being loaded, so repeated
                // LOAD_CACHE intents start one load.
                startLoader(filename);
            } else if (!action.equals("com.renvafen.maqarit19.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.renvafen.maqarit19.AudioCache.action.DOWNLOAD")) {
                    String key = intent.getStringExtra("com.renvafen.maqarit19.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.renvafen.maqarit19.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.renvafen.maqarit19.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.renvafen.maqarit19.extra.AUTOPLAY_INTENT");
                    download(key, overwrite, autoplay, autoplayIntent);
                } else if (action.equals("com.renvafen.maqarit19.AudioCache.action.DELETE")) {
                    String key = intent.getStringExtra("com.renvafen.maqarit19.extra.FROM_URI");
                    deleteCache(key);
                }
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated only to redeliver
        // a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when a client binds again after every
        // client has unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Set the given file as the current audio file
     * @param filename The file
     * @param merge Whether or not to merge any previous cache with the new one
     */
    private void setCurrentFile(String filename, boolean merge)
    {
        // If there's no cache for this file, make the new one the current one and start loading from disk
        AudioCacheMap newCache = getCache(filename);
        // No map is registered for this name. Example: switching from "a" to "b" with merge set
        // gives a fresh map holding a's entries, registers it as "b", and starts loading "b" from
        // disk.
        if (newCache == null) {
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            // With merge set, the outgoing entries are kept in the new map.
            if (merge && previous != null)
                cache.merge(previous);
            putCache(filename, cache);
            // Loaded entries reach this new map only with the loader's LOADED result. That result
            // calls setCurrentFile again, which finds this map under the same name.
            startLoader(filename);
        } else {
            // There is a cache for this file already.
            newCache.removalListener = deleteListener;
            // A map taken from the registry may have had its listeners cleared by an earlier
            // onDestroy, so both are attached again. Merging only when it is a different object
            // keeps a map from being merged into itself.
            newCache.statusListener = statusListener;
            if (merge && cache != null && newCache != cache)
                newCache.merge(cache);
            cache = newCache;
        }

        // Set last, so currentFile names the map already placed in cache.
        currentFile = filename;
    }

    /**
     * An empty name or the current name does nothing. With no current file yet, the entries
     * already held are merged into the new file's map. Otherwise the outgoing map is registered
     * and saved under its old name before the switch, which does not merge. Example: from "a",
     * switchTo("b") runs putCache("a"), saveCache("a"), then setCurrentFile("b", false).
     */
    public final void switchTo(String filename)
    {
        if (filename.length() <= 0) return;

        if (cache != null) {
            if (filename.equals(currentFile))
                return;

            if (currentFile == null || currentFile.length() <= 0) {
                setCurrentFile(filename, true);
                return;
            }

            putCache(currentFile, cache);
            // saveCache does not check isChanged; only a save of "a" already in flight prevents
            // this write.
            saveCache(currentFile);
        }

        // Also reached when cache is null, which goes straight to a switch with no save and no
        // merge.
        setCurrentFile(filename, false);
    }

    /**
     * This and the setters below delegate to the current map and do nothing once the map is gone;
     * each state change there reaches statusListener.
     */
    public final void setStatus(String key, CacheItem.CacheState state)
    {
        if (cache != null)
            cache.setState(key, state);
    }

    public final void setProgress(String key, int progress)
    {
        if (cache != null)
            cache.setProgress(key, progress);
    }

    /**
     * Sets the map's downloaded flag for the key.
     */
    public final void setMerged(String key, boolean merged)
    {
        if (cache != null)
            cache.setDownloaded(key, merged);
    }

    public final boolean containsItem(String key)
    {
        return cache != null && cache.contains(key);
    }

    public final boolean isDownloaded(String key)
    {
        return cache != null && cache.isDownloaded(key);
    }

    /**
     * Yields "" when there is no current map, not null.
     */
    public final String getPath(String key)
    {
        return cache != null ? cache.getPath(key) : "";
    }

    public final CacheItem getItem(String key)
    {
        // Yields CacheItem.empty() rather than null when there is no map.
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final boolean requestDownload(String key)
    {
        // Plain download: keeps an existing file, no autoplay, no autoplay intent.
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when a downloaded file still exists on disk,
     * or when a download was started; returns false when there is no map, the key is empty, or
     * storage is unavailable. A key marked downloaded whose file is missing is downloaded again.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Checked before the map and key checks, so a pending key reports true and no second
        // download starts.
        if (isPending(key))
            return true;

        if (cache == null || key == null || key.length() <= 0)
            return false;

        // overwrite skips this shortcut and always fetches the file again.
        if (!overwrite && cache.isDownloaded(key)) {
            String path = cache.getPath(key);
            File file = new File(path);
            if (file.exists()) {
                // The file is already present, so the state becomes READY and listeners get
                // ALREADY_IN_CACHE with its path instead of a new download.
                cache.setState(key, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.renvafen.maqarit19.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.renvafen.maqarit19.extra.FROM_URI", key);
                intent.putExtra("com.renvafen.maqarit19.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        if (CacheSettings.isStorageAvailable()) {
            Notification notification = getNotificationBuilder().setContentText("").build();

            // Only a download that is queued holds the service in the foreground.
            activeDownloads++;
            // Every download uses the same notification id, so several downloads share one
            // foreground notification, and its content text is reset to "" for each start.
            startForeground(R.id.audio_download_notification, notification);

            // Going through setState reaches statusListener, which stamps lastChangeTime, so the
            // map counts as changed.
            cache.setState(key, CacheItem.CacheState.QUEUED);

            // mkdirs is a no-op for a directory that already exists.
            File dir = new File(cache.getDirectory());
            dir.mkdirs();

            // The map picks and stores the file name before getPath is read below, so TO_PATH
            // points at the new file name.
            String fileName = cache.createFileName(key);
            cache.setFileName(key, fileName);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.renvafen.maqarit19.extra.FROM_URI", key);
            intent.putExtra("com.renvafen.maqarit19.extra.TO_PATH", cache.getPath(key));
            intent.putExtra("com.renvafen.maqarit19.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.renvafen.maqarit19.extra.AUTOPLAY", autoplay);
            // Tags the download with the cache file that was current when it started;
            // FileDownloaderReceiver compares this tag with currentFile to choose between updating
            // the current map and handing the result to AudioCacheUpdater.
            intent.putExtra("com.renvafen.maqarit19.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.renvafen.maqarit19.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra("com.renvafen.maqarit19.extra.AUTOPLAY_INTENT", autoplayIntent);
            intent.putExtra("com.renvafen.maqarit19.extra.OVERWRITE", false);

            // No error pages or webpages!
            ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            intent.putStringArrayListExtra("com.renvafen.maqarit19.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

            // FileDownloader runs as a separate service, and its progress and outcome return as
            // broadcasts to FileDownloaderReceiver.
            startService(intent);

            // Marked pending only after the start, and from then on the isPending check at the top
            // makes repeated calls for this key return true.
            addPending(key);

            return true;
        }
        return false;
    }

    public final void cancelDownload(String key)
    {
        // Only QUEUED or DOWNLOADING items send a CANCEL; the state is not changed here, and the
        // downloader's CANCELLED broadcast later sets it and releases the foreground count.
        if (cache == null || key == null || key.length() <= 0)
            return;

        CacheItem.CacheState state = cache.getState(key);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.renvafen.maqarit19.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.renvafen.maqarit19.extra.FROM_URI", key);
            intent.putExtra("com.renvafen.maqarit19.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.renvafen.maqarit19.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * Returns false for no map, an empty key, unavailable storage or a key not marked downloaded.
     * Otherwise it returns true: an existing file is deleted in the background, a missing file
     * just clears the downloaded flag and sets READY, and an empty path changes nothing.
     */
    public final boolean deleteCache(final String key)
    {
        if (cache == null || key == null || key.length() <= 0)
            return false;

        if (!CacheSettings.isStorageAvailable())
            return false;

        if (cache.isDownloaded(key)) {
            final String path = cache.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The result updates the map it was asked of, even if the file was switched.
                    final AudioCacheMap map = cache;
                    new FileDeleter(new FileDeleter.DeletionListener() {

                        @Override
                        public void onDeleted(boolean success)
                        {
                            if (success) {
                                // The flag is cleared before the state changes, so the
                                // state-change broadcast already sees the item as not downloaded.
                                map.setDownloaded(key, false);
                                map.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }

                    }).execute(path);

                    return true;
                } else {
                    cache.setDownloaded(key, false);
                    cache.setState(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Asks the loader to read the named cache file with MERGE_AND_DELETE set. The loader receiver
     * then folds the current entries into that file's map, makes it current, and deletes the file.
     * A name marked not found or equal to the current file is skipped.
     */
    public final void mergeAndDelete(String filename)
    {
        if (filename.length() <= 0) return;

        // Check preferences to see whether we already know the file doesn't exist
        {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean("notfound_" + filename, false);
            }

            if (notFound || filename.equals(currentFile))
                return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.renvafen.maqarit19.extra.FILENAME", filename);
        intent.putExtra("com.renvafen.maqarit19.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * apply writes the flag asynchronously; once set, the check in mergeAndDelete skips that file,
     * and no shown code clears the flag.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0) return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Start the cache loader service
     * @param filename The cache file to load
     */
    final void startLoader(String filename)
    {
        // Can't load the same file twice in a row
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile))
            return;

        // Start the loader
        Intent intent = new Intent(this, AudioCacheLoader.class);
        // loadingFile is set before the start so that the loader's result broadcast can be matched
        // against it, and it stays set until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result
        // for the same name arrives.
        intent.putExtra("com.renvafen.maqarit19.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);

        // A load waiting in pendingFile is covered by this one, so it is dropped.
        if (filename.equals(pendingFile))
            pendingFile = "";
    }

    private void startSaver(String filename, AudioCacheMap cache)
    {
        // Any null or empty input, or a save of the same name already running, does nothing.
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver gets only the name, so putCache first makes this map reachable under that name
        // in the shared registry.
        putCache(filename, cache);
        intent.putExtra("com.renvafen.maqarit19.extra.FILENAME", filename);
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        // Starts the saver as a foreground service on platforms that require one for work started
        // from the background.
        ContextCompat.startForegroundService(this, intent);
    }

    private void saveCache(String filename)
    {
        startSaver(filename, cache);
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // LOADED either completes a merge-and-delete or completes a normal load; other actions
            // only settle a load still in flight.
            if ("com.renvafen.maqarit19.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.maqarit19.extra.FILENAME");
                if (filename == null || filename.length() <= 0)
                    return;

                boolean mergeAndDelete = intent.getBooleanExtra("com.renvafen.maqarit19.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean merged = false;

                    // A merge into the file that is already current is refused, as mergeAndDelete
                    // also does before it starts.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                        AudioCacheMap newCache = getCache(filename);
                        // Nothing happens, and nothing is broadcast, unless a map for the loaded
                        // name is in the registry.
                        if (newCache != null) {
                            // We have a cache for this file. Merge with the current one, then delete
                            if (newCache != null) {
                                newCache.removalListener = deleteListener;
                                newCache.statusListener = statusListener;
                                if (newCache != cache && cache != null)
                                    newCache.merge(cache);
                                // The loaded map becomes current and is registered under the
                                // current name. Example: current "a", merge of "b": the "b" map
                                // takes a's entries, is stored as "a", then the "b" file is
                                // deleted, flagged not found and dropped from the registry.
                                cache = newCache;
                                putCache(currentFile, cache);
                            }

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where cache files are kept.
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();

                            if (file.exists())
                                new FileDeleter(new FileDeleter.DeletionListener() {
                                    @Override
                                    public void onDeleted(boolean success)
                                    {
                                    }
                                }).execute(path);

                            markNotFound(AudioCacheService.this, filename);

                            if (filename != null && filename.length() > 0 && caches != null)
                                caches.remove(filename);

                            merged = true;
                        }
                    }

                    if (merged) {
                        // Stamping the change time makes the next saveCurrent write the merged
                        // map.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A LOADED result for a file that is neither current nor being loaded is
                    // ignored, and loadingFile is left unchanged.
                    if (filename.equals(currentFile) || filename.equals(loadingFile)) {
                        // The map registered under this name when the load started is usually
                        // found again, so this re-attaches its listeners and sets currentFile; if
                        // a different map is current, its entries are merged in.
                        setCurrentFile(filename, true);

                        if (filename.equals(pendingFile))
                            pendingFile = "";

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // Cleared last so that a later load of the same name is not refused by
                        // startLoader.
                        loadingFile = "";
                    }
                }
            } else if ("com.renvafen.maqarit19.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.maqarit19.extra.FILENAME");

                // Only a cancel of the load still in flight is reported; late results for other
                // names are dropped.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.renvafen.maqarit19.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.maqarit19.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.renvafen.maqarit19.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete load, a missing file is flagged so that mergeAndDelete
                // skips it next time, and nothing is broadcast; for the current load a generic
                // ERROR goes out instead.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.renvafen.maqarit19.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.maqarit19.extra.FILENAME");

                // Errors from merge-and-delete loads are silent; only the load in flight reports
                // one.
                if (!intent.getBooleanExtra("com.renvafen.maqarit19.extra.MERGE_AND_DELETE", false))
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
            }
        }
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and then reused. Each caller overwrites the content text and progress, so
        // values set for one update stay until the next call replaces them. setOnlyAlertOnce keeps
        // updates silent, and the channel id matches the one created in onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private boolean isChanged()
    {
        // Strictly later: a change stamped at the same millisecond as the save start counts as
        // saved.
        return lastChangeTime > lastSaveTime;
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only the result for savingFile counts. Every outcome clears it, then starts a load
            // that was waiting for the save to end.
            if ("com.renvafen.maqarit19.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.maqarit19.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The save start time is used, not the current time, so changes made while the
                    // save ran still count as unsaved.
                    lastSaveTime = saveStartTime;

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.renvafen.maqarit19.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.renvafen.maqarit19.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.renvafen.maqarit19.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.maqarit19.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.renvafen.maqarit19.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renvafen.maqarit19.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }

    }

    /**
     * Each helper sends a local broadcast with CATEGORY_DEFAULT, the category the receivers of
     * this app filter on.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.renvafen.maqarit19.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.maqarit19.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.renvafen.maqarit19.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.maqarit19.extra.FROM_URI", key);
        intent.putExtra("com.renvafen.maqarit19.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.renvafen.maqarit19.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.maqarit19.extra.FROM_URI", key);
        intent.putExtra("com.renvafen.maqarit19.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.renvafen.maqarit19.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends an empty FILE extra, so listeners cannot tell which item or file failed.
        intent.putExtra("com.renvafen.maqarit19.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.renvafen.maqarit19.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.maqarit19.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.renvafen.maqarit19.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.renvafen.maqarit19.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renvafen.maqarit19.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Name of the load in flight; startLoader refuses to start this name again until a loader
     * result for it clears the field.
     */
    private String loadingFile;

    /**
     * Created on first use; adding a key already present changes nothing.
     */
    private void addPending(String key)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    final boolean isPending(String key)
    {
        // Null-safe because pendingDownloads is reset to null whenever it empties.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.renvafen.maqarit19.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started while this file was current. Results for other
            // files still touch the current map when it holds the key, and cache is always set
            // while this receiver is registered, since onDestroy unregisters it before clearing
            // the map.
            boolean isCurrentFile = filename != null && filename.equals(currentFile);

            if ("com.renvafen.maqarit19.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.renvafen.maqarit19.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cache.contains(key))) {
                    String path = intent.getStringExtra("com.renvafen.maqarit19.extra.TO_PATH");

                    cache.setState(key, CacheItem.CacheState.DOWNLOADING);
                    // Marks the key pending even if this instance did not start it, so that its
                    // later result settles the foreground count.
                    addPending(key);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.renvafen.maqarit19.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.renvafen.maqarit19.extra.FROM_URI", key);
                    broadcast.putExtra("com.renvafen.maqarit19.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.renvafen.maqarit19.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.renvafen.maqarit19.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Only update the cache map if the download belongs to the current cache file
                    // or the key is already in the current cache map.
                    if (isCurrentFile || cache.contains(key)) {
                        String path = intent.getStringExtra("com.renvafen.maqarit19.extra.TO_PATH");

                        cache.setDownloaded(key, true);
                        cache.setState(key, CacheItem.CacheState.DOWNLOADED);

                        // Read before the key leaves pendingDownloads, because isPending would be
                        // false afterwards.
                        boolean activePrior = isCurrentFile || isPending(key);

                        boolean autoplay = intent.getBooleanExtra("com.renvafen.maqarit19.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.renvafen.maqarit19.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // Start playback right away if it was requested
                                try {
                                    // A PendingIntent that was cancelled cannot be sent; playback
                                    // is then skipped and the download is still recorded.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        // Example: with two active downloads, the first result leaves one and the
                        // service stays in the foreground; the second reaches zero, saves the map,
                        // and stopForeground(true) also removes the notification.
                        if (activePrior) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true); // This service is necessary while we're downloading
                            }
                        }
                    }

                    // The download belonged to another cache file, so AudioCacheUpdater records it
                    // in that file. It gets the downloader's extras plus the file, key and path,
                    // and its SAVED result returns to AudioCacheUpdaterReceiver. This can run even
                    // when the current map was already updated above.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("com.renvafen.maqarit19.extra.TO_PATH");

                        // We're downloading a file for one of the caches the user's not using at the moment.
                        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {

                            Intent updater = new Intent("com.renvafen.maqarit19.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null)
                                updater.putExtras(intent.getExtras());

                            updater.putExtra("com.renvafen.maqarit19.extra.AUDIO_CACHE_FILENAME", filename);
                            updater.putExtra("com.renvafen.maqarit19.extra.KEY", key);
                            updater.putExtra("com.renvafen.maqarit19.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            } else if ("com.renvafen.maqarit19.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.renvafen.maqarit19.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cache.contains(key))) {
                    // Byte counts arrive as longs and are narrowed to int for the notification's
                    // progress bar.
                    long progress = intent.getLongExtra("com.renvafen.maqarit19.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.renvafen.maqarit19.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.renvafen.maqarit19.extra.TO_PATH");

                    String baseName = "";
                    if (path != null) {
                        // Takes the text after the last '/', or after the last '\\' only when
                        // there is no '/'; "/d/song.mp3" gives "song.mp3", and a path with no
                        // separator is used whole.
                        int index = path.lastIndexOf('/');
                        if (index < 0)
                            index = path.lastIndexOf('\\');
                        if (index >= 0)
                            baseName = path.substring(index + 1);
                        else
                            baseName = path;
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(baseName)
                            .setProgress((int) max, (int) progress, false)
                            .build();
                    // The same id as the foreground notification, so progress updates it in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.renvafen.maqarit19.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.renvafen.maqarit19.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cache.contains(key))) {
                    // Cancelled items stay in the map with state CANCELLED; only downloads for the
                    // current file or still pending release the foreground count.
                    cache.setState(key, CacheItem.CacheState.CANCELLED);
                    if (isCurrentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true); // This service is necessary while we're downloading
                        }
                    }
                }
            } else if ("com.renvafen.maqarit19.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.renvafen.maqarit19.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cache.contains(key))) {
                    cache.setState(key, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.renvafen.maqarit19.extra.ERROR_MESSAGE");
                    // A detailed message goes out with the key; otherwise the generic ERROR goes
                    // out with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(key, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true); // This service is necessary while we're downloading
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // SAVED reports DOWNLOADED whether or not the key was pending; only a pending key also
            // settles the foreground count. CANCELLED and ERROR below settle pending keys and
            // broadcast nothing.
            if ("com.renvafen.maqarit19.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.renvafen.maqarit19.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.renvafen.maqarit19.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.renvafen.maqarit19.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.renvafen.maqarit19.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // Start playback right away if it was requested
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The current map is not updated here; the updater wrote the result into the
                    // other cache file named in its intent.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true); // This service is necessary while we're downloading
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.renvafen.maqarit19.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.renvafen.maqarit19.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true); // This service is necessary while we're downloading
                        }
                    }
                }
            } else if ("com.renvafen.maqarit19.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.renvafen.maqarit19.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true); // This service is necessary while we're downloading
                        }
                    }
                }
            }
        }
    }
}
