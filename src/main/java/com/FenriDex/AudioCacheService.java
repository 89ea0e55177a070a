/*
 * Runs an Android service that owns the current audio cache map, starts audio downloads through a
 * separate downloader service, and loads, saves or merges cache maps through loader, saver and
 * updater services, reporting every result through local broadcasts under its own action names.
 * Cache maps are handed between these services by file name through a static registry, while
 * savingFile and loadingFile keep a second save or load of the same name from starting.
 * pendingDownloads and foregroundCount keep a single foreground notification up while downloads
 * run; when the last tracked one ends, the map is saved if it changed since the last save and the
 * notification is removed. onCreate must run before anything sends a broadcast, since it sets up
 * the broadcast manager, the notification channel and the four receivers; onDestroy unregisters
 * them, makes a final save and clears the current map.
 */
package com.FenriDex;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements ActiveLoader {
    /**
     * Returns the first constructor argument given to every AudioCacheMap this service creates: in
     * the field initializer, in onCreate and in setCurrentKey, so the value is 1024 in all three
     * places.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Rises by one for each download that reaches showForegroundNotification and falls by one when
     * a tracked download is finished, cancelled or fails. The receivers clamp it at zero, and
     * reaching zero is what triggers the final save and stopForeground.
     */
    private int foregroundCount;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Every call passes the same notification id, so one notification serves all running downloads
     * while the counter tracks how many there are.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Assigned in onCreate. Every broadcast and receiver registration goes through it, so no
     * broadcasting method can run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it is shared by every instance of the service. It is created lazily and maps a
     * cache file name to its map; the saver intent carries only the name, which is why a map is
     * registered here before a save starts.
     */
    private static Map <String, AudioCacheMap> cacheRegistry;

    /**
     * An empty or null name is ignored. A null map removes the entry rather than storing null,
     * because ConcurrentHashMap throws on null values.
     */
    public static void putCacheMap(String name, AudioCacheMap audioCacheMap) {
        if (name == null || name.length() <= 0)
            return;

        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<>();

        if (cacheRegistry != null) {
            if (audioCacheMap != null)
                cacheRegistry.put(name, audioCacheMap);
            else
                cacheRegistry.remove(name);
        }
    }

    /**
     * Returns null for an empty name, for an unregistered name, and before the first putCacheMap
     * call has created the registry.
     */
    public static AudioCacheMap getCacheMap(String name) {
        if (name == null || name.length() <= 0)
            return null;

        return cacheRegistry != null ? cacheRegistry.get(name) : null;
    }

    /**
     * Stores a "notfound_" flag for the name in this service's private preferences; queueMerge
     * reads the flag and skips merge loads of flagged names. apply() writes asynchronously and
     * does not report failure.
     */
    private static void markNotFound(Context context, String name) {
        if (name == null || name.length() <= 0)
            return;

        SharedPreferences preferences = context.getSharedPreferences(
                "AudioCacheService", MODE_PRIVATE);

        if (preferences == null)
            return;

        SharedPreferences.Editor editor = preferences.edit();

        if (editor == null)
            return;

        editor.putBoolean("notfound_" + name, true);
        editor.apply();
    }

    /**
     * URIs of downloads this service is tracking. The set is null rather than empty once its last
     * entry is removed.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file the current map belongs to; "" means the current map has no name yet.
     */
    private String currentKey = "";
    /**
     * Name whose save is in progress; startSaver skips this name, and the saver receiver resets it
     * to "" on SAVED, CANCELLED or ERROR for that name.
     */
    private String savingFile;
    /**
     * Name whose load is in progress; startLoader skips this name until the loader receiver resets
     * it to "".
     */
    private String loadingFile;
    /**
     * Epoch millis of the last status change or merge; compared with lastSaveTime to decide
     * whether an unsaved change exists.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * When non-empty, the saver receiver starts a load for this name as soon as the current save
     * ends, then clears it.
     */
    private String pendingKey = "";
    /**
     * Recorded when a save starts and copied into lastSaveTime only once that save reports SAVED.
     */
    private long saveStartTime;

    /**
     * Registers the map under the name first, then starts the saver as a foreground service with
     * only the name in the intent. A second request for the name already being saved is dropped;
     * for example, two SAVE_CACHE commands for "a" before the first SAVED start one saver. A save
     * of a different name replaces savingFile, so the earlier save's result no longer matches and
     * is ignored.
     */
    private void startSaver(String name, AudioCacheMap audioCacheMap) {
        if (name == null || name.length() <= 0 || audioCacheMap == null)
            return;

        if (name.equals(savingFile))
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);

        putCacheMap(name, audioCacheMap);

        intent.putExtra("com.FenriDex.extra.FILENAME", name);

        savingFile = name;
        saveStartTime = System.currentTimeMillis();

        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts the loader with a plain startService call and records the name so a repeat load of
     * the same name is dropped. Starting the load also consumes a matching pendingKey, so the
     * saver receiver will not load that name a second time.
     */
    final void startLoader(String name) {
        if (name == null)
            return;

        if (name.length() <= 0)
            return;

        if (name.equals(loadingFile))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.FenriDex.extra.FILENAME", name);

        loadingFile = name;

        startService(intent);

        if (name.equals(pendingKey))
            pendingKey = "";
    }

    /**
     * When no map is registered for the name, a fresh empty map takes its place as current, is
     * registered, and a load is started to fill it; the previous current map is dropped on this
     * path, with no merge. When a map is registered, it gets this service's listeners and becomes
     * current; with merge set and a different previous map, that previous map is passed to the
     * registered map's mergeFrom first.
     */
    private void setCurrentKey(String name, boolean merge) {
        AudioCacheMap audioCacheMap = getCacheMap(name);

        if (audioCacheMap == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = internalStatusListener;
            putCacheMap(name, currentCache);
            startLoader(name);
        }
        else {
            audioCacheMap.deleteListener = deleteListener;
            audioCacheMap.statusListener = internalStatusListener;

            if (merge) {
                if (currentCache != null && audioCacheMap != currentCache)
                    audioCacheMap.mergeFrom(currentCache);
            }

            currentCache = audioCacheMap;
        }
        currentKey = name;
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the recorded save start
     * counts as saved.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentKey; when currentKey is empty, startSaver returns at once and nothing is
     * saved.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentKey, currentCache);
        }
    }

    /**
     * Built once and reused. Later setContentText and setProgress calls change this shared
     * builder, so each build carries the last values set; download resets the text to "". The
     * "audio_cache" channel id matches the channel onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Each receiver field is non-null only while that receiver is registered; onCreate and
     * onDestroy rely on this to register and unregister exactly once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Saves the current map under the given name, which can differ from currentKey when SAVE_CACHE
     * names a file explicitly.
     */
    private void saveCurrent(String name) {
        startSaver(name, currentCache);
    }

    /**
     * Because this is a set, adding a URI twice is harmless; both download and the DOWNLOADING
     * broadcast add the same URI.
     */
    private void addPendingDownload(String name) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();

        pendingDownloads.add(name);
    }

    /**
     * Turns each deletion result reported by a cache map into a DELETED broadcast, or an ERROR
     * broadcast with a formatted message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String item, String filePath, boolean success) {
            if (success)
                broadcastDeleted(item, filePath);
            else
                broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * Java initializes fields in textual order, so deleteListener, declared above, is already set
     * here; internalStatusListener comes later and is attached in onCreate instead.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Each status change stamps lastChangeTime, which makes the next saveIfChanged save, sends
     * STATUS_CHANGE with the state's enum name and the item, and is then passed on to
     * externalListener when one is set.
     */
    private CacheStatusListener internalStatusListener =
            new CacheStatusListener() {
        @Override
        public final void onStatusChanged(String item, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();

            intent.setAction("com.FenriDex.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.FenriDex.extra.STATUS", state.name());
            intent.putExtra("com.FenriDex.extra.FILE", item);

            localBroadcastManager.sendBroadcast(intent);

            if (externalListener != null)
                externalListener.onStatusChanged(item, state);
        }
    };

    /**
     * Each of these setters does nothing once onDestroy has cleared currentCache.
     */
    public final void setItemProgress(String file, int progress) {
        if (currentCache != null)
            currentCache.setProgress(file, progress);
    }

    public final void setItemStatusProgress(String file, int progress, CacheItem.CacheState state) {
        if (currentCache != null)
            currentCache.setStatusProgress(file, progress, state);
    }

    public final void setItemStatus(String file, CacheItem.CacheState state) {
        if (currentCache != null)
            currentCache.setStatus(file, state);
    }

    /**
     * Tells listeners a download was skipped because the file for this URI already exists on disk.
     */
    private void broadcastAlreadyInCache(String uri, String filePath) {
        Intent intent = new Intent();

        intent.setAction("com.FenriDex.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.FenriDex.extra.FROM_URI", uri);
        intent.putExtra("com.FenriDex.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cache file has been loaded as the current map or merged into it.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.FenriDex.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.FenriDex.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as the DOWNLOADING and DELETED broadcasts, so a
     * listener can read all three the same way.
     */
    final void broadcastDownloaded(String uri, String filePath) {
        Intent intent = new Intent();

        intent.setAction("com.FenriDex.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.FenriDex.extra.FROM_URI", uri);
        intent.putExtra("com.FenriDex.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Passes the downloaded flag straight to the current map.
     */
    public final void setItemDownloaded(String file, boolean success) {
        if (currentCache != null)
            currentCache.setDownloaded(file, success);
    }

    /**
     * Returns true when the URI is already pending, when the cached file still exists (status
     * READY plus an ALREADY_IN_CACHE broadcast), or when a download is started; returns false for
     * an empty URI, a missing map, or no network. A cached entry whose file was removed from disk
     * falls through to a fresh download. The overwrite argument only bypasses the cache check; the
     * downloader always receives OVERWRITE false.
     */
    public final boolean download(String file, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent) {
        // Checked before the argument checks; isPending returns false for null, so a null URI
        // still reaches the false return below.
        if (isPending(file))
            return true;

        if (file == null || file.length() <= 0 || currentCache == null)
            return false;

        if (!overwrite && currentCache.isCached(file)) {
            String filePath = currentCache.getFilePath(file);

            if (new File(filePath).exists()) {
                currentCache.setStatus(file, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(file, filePath);

                return true;
            }
        }

        if (!NetworkUtils.isOnline())
            return false;

        // One increment per started download; this and the QUEUED status come before the service
        // start, so the notification is up and the state is set before any result can come back.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        currentCache.setStatus(file, CacheItem.CacheState.QUEUED);

        File dir = new File(currentCache.getDirectory());

        // The result is ignored; mkdirs does nothing when the directory already exists.
        dir.mkdirs();

        // The download is written to a temporary path, and that path is stored as the item's file
        // path, so TO_PATH below and later getFilePath calls use it.
        String filePath = currentCache.getTempPath(file);

        currentCache.setFilePath(file, filePath);

        Intent downloaderIntent = new Intent(this, FileDownloader.class);

        downloaderIntent.putExtra("com.FenriDex.extra.FROM_URI", file);
        downloaderIntent.putExtra("com.FenriDex.extra.TO_PATH", currentCache.getFilePath(file));
        downloaderIntent.putExtra("com.FenriDex.extra.ACCEPT_HEADER", "audio/*");
        downloaderIntent.putExtra("com.FenriDex.extra.AUTOPLAY", autoplay);
        // FileDownloaderReceiver reads this same extra from downloader broadcasts and compares it
        // with currentKey, so a result is matched to the cache that was current when the download
        // started.
        downloaderIntent.putExtra("com.FenriDex.extra.AUDIO_CACHE_FILENAME", currentKey);
        downloaderIntent.putExtra("com.FenriDex.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null)
            downloaderIntent.putExtra("com.FenriDex.extra.AUTOPLAY_INTENT", autoplayIntent);

        downloaderIntent.putExtra("com.FenriDex.extra.OVERWRITE", false);

        ArrayList<String> list = new ArrayList<>();

        list.add("text/html");

        downloaderIntent.putStringArrayListExtra("com.FenriDex.extra.UNACCEPTABLE_MIME_TYPES", list);

        startService(downloaderIntent);

        // Recorded only after startService, so a request that returned early never counts as
        // pending.
        addPendingDownload(file);

        return true;
    }

    /**
     * Returns "" once onDestroy has cleared the map.
     */
    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * Sent when a cached file has been removed, from the delete listener or from
     * deleteCachedFile's callback.
     */
    final void broadcastDeleted(String uri, String filePath) {
        Intent intent = new Intent();

        intent.setAction("com.FenriDex.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.FenriDex.extra.FROM_URI", uri);
        intent.putExtra("com.FenriDex.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, for failures that carry no
     * message.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.FenriDex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.FenriDex.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, plus a message and the affected item.
     */
    final void broadcastErrorMessage(String item, String errorMessage) {
        Intent intent = new Intent();

        intent.setAction("com.FenriDex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.FenriDex.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.FenriDex.extra.FILE", item);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled save or load by cache file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.FenriDex.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.FenriDex.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to load another cache file with MERGE_AND_DELETE set; the loader receiver
     * then merges it into the current map and deletes its file. Names flagged by markNotFound and
     * the current name are skipped. loadingFile is not set here, so a merge load never blocks a
     * later startLoader for the same name.
     */
    public final void queueMerge(String name) {
        if (name.length() > 0) {
            boolean notFound = false;

            if (name.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);

                if (preferences != null)
                    notFound = preferences.getBoolean("notfound_" + name, false);
            }

            if (!notFound && !name.equals(currentKey)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.FenriDex.extra.FILENAME", name);
                intent.putExtra("com.FenriDex.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * Does nothing for the current name. With a named current map, that map is registered and
     * saved under its old name before the switch, with no merge. With no name yet, the switch
     * merges, so items added before a name was set carry over; for example, with currentKey "" a
     * call for "x" runs setCurrentKey("x", true). After onDestroy, when currentCache is null, it
     * switches with no merge.
     */
    public final void setCurrentFile(String name) {
        if (name.length() > 0) {
            if (currentCache != null) {
                if (name.equals(currentKey))
                    return;

                if (currentKey != null && currentKey.length() > 0) {
                    putCacheMap(currentKey, currentCache);
                    saveCurrent(currentKey);
                }
                else {
                    setCurrentKey(name, true);
                    return;
                }
            }

            setCurrentKey(name, false);
        }
    }

    /**
     * The broadcast manager is set first because everything after it, and every later broadcast,
     * uses it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // From Android O a foreground notification needs an existing channel, so the "audio_cache"
        // channel is created before any download can call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map, or the shared EMPTY map, so this service never attaches its
        // listener to EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

        currentCache.statusListener = internalStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter =
                    new IntentFilter("com.FenriDex.FileDownloader.broadcast.DOWNLOADED");

            downloaderFilter.addAction("com.FenriDex.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.FenriDex.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.FenriDex.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.FenriDex.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter =
                    new IntentFilter("com.FenriDex.AudioCacheSaver.broadcast.SAVED");

            saverFilter.addAction("com.FenriDex.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.FenriDex.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            // Clearing savingFile here, and loadingFile below, lets the first save and load pass
            // their duplicate guards.
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter =
                    new IntentFilter("com.FenriDex.AudioCacheLoader.broadcast.LOADED");

            loaderFilter.addAction("com.FenriDex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.FenriDex.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.FenriDex.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter =
                    new IntentFilter("com.FenriDex.AudioCacheUpdater.broadcast.SAVED");

            updaterFilter.addAction("com.FenriDex.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.FenriDex.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * Receivers are unregistered before the final save so no further saver results arrive.
     * savingFile is reset to "" first, so startSaver does not treat the current name as already
     * saving and skip the save.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs only when a change is newer than the last completed save.
        saveIfChanged();

        // Listeners are detached and the map cleared, so the public getters fall back to their
        // defaults and no further status broadcasts are sent.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the framework call onRebind, not onBind, for later binds.
        return true;
    }

    /**
     * Dispatches on the intent action; unknown actions, and START or SET_ITEM, do nothing.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless
     * start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.FenriDex.AudioCache.action.START")) {
            /* nothing, we're already started */
        }
        else if (action.equals("com.FenriDex.AudioCache.action.SAVE_CACHE")) {
            String name = intent.getStringExtra("com.FenriDex.extra.FILENAME");

            // When the name is empty and there is no current key, the name stays empty, and
            // startSaver then ignores it.
            if (name == null || name.length() == 0)
                if (currentKey != null && currentKey.length() > 0)
                    name = currentKey;

            // Saves unconditionally unless ONLY_IF_CHANGED is set, in which case it saves only if
            // lastChangeTime is later than lastSaveTime; with the flag set and no change since the
            // last save, nothing happens.
            if (!intent.getBooleanExtra("com.FenriDex.extra.ONLY_IF_CHANGED", false) ||
                    isChangedSinceSave())
                saveCurrent(name);
        }
        else if (action.equals("com.FenriDex.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE: an empty name becomes currentKey, and startLoader
            // ignores a name that is still empty.
            String name = intent.getStringExtra("com.FenriDex.extra.FILENAME");

            if (name == null || name.length() == 0)
                if (currentKey != null && currentKey.length() > 0)
                    name = currentKey;

            startLoader(name);
        }
        else if (action.equals("com.FenriDex.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.FenriDex.AudioCache.action.DOWNLOAD")) {
            // The boolean result of download is not used here; failures surface only as broadcasts
            // or status changes.
            download(intent.getStringExtra("com.FenriDex.extra.FROM_URI"),
                    intent.getBooleanExtra("com.FenriDex.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.FenriDex.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.FenriDex.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.FenriDex.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.FenriDex.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Only results for the name in savingFile count; results for any other name are ignored. Each
     * outcome clears the guard and then starts a waiting pendingKey load, so a load queued behind
     * a save runs after it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.FenriDex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFilename =
                        intent.getStringExtra("com.FenriDex.extra.FILENAME");

                if (cacheFilename != null && cacheFilename.equals(savingFile)) {
                    // This is set to the time the save started, so changes recorded between the
                    // saver's start and this broadcast still count as unsaved.
                    lastSaveTime = saveStartTime;

                    Intent savedIntent = new Intent();

                    // Re-sent under this service's own SAVED action so clients only listen to
                    // AudioCache broadcasts.
                    savedIntent.setAction("com.FenriDex.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    savedIntent.putExtra("com.FenriDex.extra.FILENAME", cacheFilename);

                    localBroadcastManager.sendBroadcast(savedIntent);

                    savingFile = "";

                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }
            }
            else if ("com.FenriDex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.FenriDex.extra.FILENAME");

                if (cacheFilename != null && cacheFilename.equals(savingFile)) {
                    broadcastCancelled(cacheFilename);

                    savingFile = "";

                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }
            }
            else if ("com.FenriDex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.FenriDex.extra.FILENAME");

                if (cacheFilename != null && cacheFilename.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";

                    if (pendingKey != null && pendingKey.length() > 0) {
                        startLoader(pendingKey);
                        pendingKey = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes: merge loads started by queueMerge, and plain loads of
     * the current cache file started by startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.FenriDex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFilename =
                        intent.getStringExtra("com.FenriDex.extra.FILENAME");

                if (cacheFilename != null && cacheFilename.length() > 0) {
                    // Only a name other than currentKey with a registered map is merged. The
                    // current map is merged into that map, which then becomes current under the
                    // current name; the merged file is deleted, flagged not found and removed from
                    // the registry. The change stamp makes the next saveIfChanged write the merged
                    // result.
                    if (intent.getBooleanExtra("com.FenriDex.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded cache into the current one, then drop its file
                        boolean deleted = false;

                        if (cacheFilename != null && cacheFilename.length() > 0) {
                            if (!cacheFilename.equals(currentKey)) {
                                AudioCacheMap cacheMap = getCacheMap(cacheFilename);

                                if (cacheMap != null) {
                                    if (cacheMap != null) {
                                        cacheMap.deleteListener = deleteListener;
                                        cacheMap.statusListener = internalStatusListener;

                                        if (cacheMap != currentCache && currentCache != null)
                                            cacheMap.mergeFrom(currentCache);

                                        currentCache = cacheMap;

                                        putCacheMap(currentKey, currentCache);
                                    }

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory; the delete result is not used.
                                    File file =
                                            getFileStreamPath(cacheFilename);

                                    String path = file.getAbsolutePath();

                                    if (file.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(
                                                new FileDeleteTask.DeleteCallback() {
                                                    @Override
                                                    public final void onResult(boolean deleted) {
                                                    }
                                                });

                                        task.execute(path);
                                    }

                                    // Flagging the name keeps queueMerge from trying to merge the
                                    // same file again.
                                    markNotFound(AudioCacheService.this, cacheFilename);

                                    if (cacheFilename != null && cacheFilename.length() > 0)
                                        if (cacheRegistry != null)
                                            cacheRegistry.remove(cacheFilename);

                                    deleted = true;
                                }
                            }
                        }
                        if (deleted) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(cacheFilename);
                        }
                    }
                    else {
                        // A load for a name that is no longer current, for example after
                        // setCurrentFile switched names mid-load, is ignored.
                        if (cacheFilename.equals(currentKey)) {
                            // Merging here carries items the placeholder map gained during the
                            // load into the registered map, if that map is no longer the current
                            // one.
                            setCurrentKey(cacheFilename, true);

                            if (cacheFilename.equals(pendingKey))
                                pendingKey = "";

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(cacheFilename);

                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.FenriDex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.FenriDex.extra.FILENAME");

                if (cacheFilename != null && cacheFilename.equals(loadingFile)) {
                    broadcastCancelled(cacheFilename);

                    loadingFile = "";
                }
            }
            else if ("com.FenriDex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.FenriDex.extra.FILENAME");

                // In merge mode a missing file is only flagged, with no error broadcast; in plain
                // mode an error is broadcast only for the name being loaded.
                if (intent.getBooleanExtra("com.FenriDex.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, cacheFilename);
                else {
                    if (cacheFilename != null && cacheFilename.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
            else if ("com.FenriDex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.FenriDex.extra.FILENAME");

                // Errors from merge loads are dropped silently; only a failed plain load of
                // loadingFile is reported.
                if (!intent.getBooleanExtra("com.FenriDex.extra.MERGE_AND_DELETE", false)) {
                    if (cacheFilename != null && cacheFilename.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * A downloader event is handled when it names the current cache file or when the current map
     * already holds the URI; events for other URIs under another cache name only reach the updater
     * hand-off in the DOWNLOADED branch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.FenriDex.extra.AUDIO_CACHE_FILENAME");

            boolean isCurrent =
                    cacheFileName != null && cacheFileName.equals(currentKey);

            if ("com.FenriDex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.FenriDex.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(uri)) {
                        String filePath = intent.getStringExtra("com.FenriDex.extra.TO_PATH");

                        currentCache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);

                        // Also tracks downloads this service did not start itself, so their later
                        // DOWNLOADED, CANCELLED or ERROR events release the foreground count.
                        addPendingDownload(uri);

                        Intent downloadingIntent = new Intent();

                        downloadingIntent.setAction("com.FenriDex.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        downloadingIntent.putExtra("com.FenriDex.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.FenriDex.extra.TO_PATH", filePath);

                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.FenriDex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.FenriDex.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(uri)) {
                        String filePath = intent.getStringExtra("com.FenriDex.extra.TO_PATH");

                        currentCache.setDownloaded(uri, true);
                        currentCache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.FenriDex.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.FenriDex.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null)
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {
                                    // ignored
                                }
                        }

                        // Computed before the URI is removed from pendingDownloads; checking after
                        // the removal would always give false for non-current downloads.
                        boolean isCurrentPending = isCurrent || isPending(uri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(uri, filePath);

                        if (isCurrentPending) {
                            foregroundCount--;

                            // Reaching zero saves any changes and removes the notification, since
                            // stopForeground(true) also removes it.
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // Runs independently of the block above. A download for another cache file is
                    // passed to the updater service with all original extras, plus the cache name,
                    // key and path, and its result comes back through AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        String filePath = intent.getStringExtra("com.FenriDex.extra.TO_PATH");

                        if (cacheFileName != null && !cacheFileName.isEmpty() &&
                                uri != null && !uri.isEmpty() &&
                                filePath != null && !filePath.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    "com.FenriDex.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    com.FenriDex.AudioCacheUpdater.class);

                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());

                            updaterIntent.putExtra("com.FenriDex.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.FenriDex.extra.KEY",
                                    uri);
                            updaterIntent.putExtra("com.FenriDex.extra.PATH",
                                    filePath);

                            android.support.v4.content.ContextCompat.startForegroundService(
                                    AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.FenriDex.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.FenriDex.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(uri)) {
                        long bytesDownloaded =
                                intent.getLongExtra("com.FenriDex.extra.PROGRESS_BYTES", 0);

                        long bytesTotal = intent.getLongExtra("com.FenriDex.extra.TOTAL_BYTES", 0);

                        String filePath =
                                intent.getStringExtra("com.FenriDex.extra.TO_PATH");

                        // Shows only the last path segment, splitting on '/' first and then '\\';
                        // for example, "/data/a/song.mp3" gives "song.mp3", and a path with
                        // neither separator is used as is.
                        String filename = filePath != null ? filePath : "";

                        if (filePath != null) {
                            int pos = filePath.lastIndexOf('/');

                            if (pos < 0)
                                pos = filePath.lastIndexOf('\\');

                            if (pos >= 0)
                                filename = filePath.substring(pos + 1);
                            else
                                filename = filePath;
                        }

                        // Byte counts are cast to int for the progress bar; with both values 0 and
                        // indeterminate false, no bar is shown.
                        Notification note = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)bytesTotal, (int)bytesDownloaded, false)
                                .build();

                        // Uses the same id as startForeground, so this updates the foreground
                        // notification instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, note);
                    }
                }
            }
            else if ("com.FenriDex.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.FenriDex.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(uri)) {
                        currentCache.setStatus(uri, CacheItem.CacheState.CANCELLED);

                        // Only tracked downloads release the foreground count; an untracked cancel
                        // only updates the status.
                        if (isCurrent || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);

                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            foregroundCount--;

                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.FenriDex.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.FenriDex.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(uri)) {
                        currentCache.setStatus(uri, CacheItem.CacheState.ERROR);

                        String errorMessage =
                                intent.getStringExtra("com.FenriDex.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent cacheIntent = new Intent();

                            cacheIntent.setAction("com.FenriDex.AudioCache.broadcast.ERROR");
                            cacheIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The message goes in the ERROR_MESSAGE extra and the URI in FILE.
                            cacheIntent.putExtra("com.FenriDex.extra.ERROR_MESSAGE", errorMessage);
                            cacheIntent.putExtra("com.FenriDex.extra.FILE", uri);

                            localBroadcastManager.sendBroadcast(cacheIntent);
                        }
                        else
                            broadcastError();

                        if (isCurrent || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);

                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            foregroundCount--;

                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater service started for downloads that belong to another cache
     * file. SAVED always broadcasts DOWNLOADED, after optional autoplay; all three outcomes
     * release the pending entry and foreground count only for tracked keys.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.FenriDex.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.FenriDex.extra.KEY");

                if (key == null || key.length() <= 0)
                    return;

                String filePath =
                        intent.getStringExtra("com.FenriDex.extra.PATH");

                if (intent.getBooleanExtra("com.FenriDex.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.FenriDex.extra.AUTOPLAY_INTENT");

                    if (autoplayIntent != null)
                        try {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException ex) {
                            // ignored
                        }
                }
                // The pending entry is removed before the broadcast, so listeners that call
                // isPending for this key see it as finished.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(key, filePath);

                    foregroundCount--;

                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
                else
                    broadcastDownloaded(key, filePath);
            }
            else if ("com.FenriDex.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.FenriDex.extra.KEY");

                if (key == null || key.length() <= 0)
                    return;

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    foregroundCount--;

                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
            else if ("com.FenriDex.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.FenriDex.extra.KEY");

                if (key == null || key.length() <= 0)
                    return;

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    foregroundCount--;

                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Plain download: the cache check applies, with no autoplay and no autoplay intent.
     */
    public final boolean startDownload(String file) {
        return download(file, false, false, null);
    }

    /**
     * Sends a cancel only for items that are QUEUED or DOWNLOADING, tagged with the current cache
     * name; any CANCELLED broadcast from the downloader then goes through FileDownloaderReceiver.
     */
    public final void cancelDownload(String file) {
        if (currentCache == null || file == null || file.length() <= 0)
            return;

        CacheItem.CacheState state = currentCache.getStatus(file);

        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.FenriDex.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    com.FenriDex.FileDownloader.class);

            intent.putExtra("com.FenriDex.extra.FROM_URI", file);
            intent.putExtra("com.FenriDex.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.FenriDex.extra.AUDIO_CACHE_FILENAME", currentKey);

            startService(intent);
        }
    }

    /**
     * Returns true as soon as the item is cached, even when its path is empty and nothing is done,
     * or when the asynchronous delete later fails. An existing file is deleted in the background;
     * the callback then resets the item to not downloaded and READY and broadcasts DELETED, or
     * broadcasts an error message. When the file is already gone, the item is reset at once with
     * no broadcast.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (currentCache == null || uri == null || uri.length() <= 0)
            return false;

        if (!currentCache.isCached(uri))
            return false;

        final String filePath = currentCache.getFilePath(uri);

        if (filePath != null && filePath.length() > 0) {
            if (new File(filePath).exists()) {
                FileDeleteTask task = new FileDeleteTask(
                        new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(boolean deleted) {
                                if (deleted) {
                                    currentCache.setDownloaded(uri, false);
                                    currentCache.setStatus(uri, CacheItem.CacheState.READY);

                                    broadcastDeleted(uri, filePath);
                                }
                                else
                                    broadcastErrorMessage(uri,
                                            getString(R.string.unable_to_delete_file, filePath));
                            }
                });

                task.execute(filePath);
            }
            else {
                currentCache.setDownloaded(uri, false);
                currentCache.setStatus(uri, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    /**
     * Each of these accessors returns a default (an empty item, false or "") once onDestroy has
     * cleared the map.
     */
    public final CacheItem getItem(String file) {
        return currentCache != null ? currentCache.getItem(file) : CacheItem.empty();
    }

    public final boolean hasItem(String file) {
        return currentCache != null && currentCache.hasItem(file);
    }

    public final boolean isCached(String file) {
        return currentCache != null && currentCache.isCached(file);
    }

    public final String getFilePath(String file) {
        return currentCache != null ? currentCache.getFilePath(file) : "";
    }

    public final String getItemName(String file) {
        return currentCache != null ? currentCache.getItemName(file) : "";
    }

    /**
     * When set, it receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private ActiveLoader.CacheStatusListener externalListener;
}
