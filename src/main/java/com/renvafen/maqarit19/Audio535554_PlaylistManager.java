/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: loading a saved
 * playlist from a file, expanding the current playlist with tracks from string-array resources,
 * and saving it back. A cancel intent is caught in onStartCommand on the main thread before
 * queuing, and it signals the loader or builder the worker is using, which is why those fields are
 * volatile. Each step records its status in a field and in SharedPreferences, so the static
 * queries can read it from any component. Results go out as local broadcasts, and the loaded or
 * expanded playlist sits in a static field that expand and save read.
 */
package com.renvafen.maqarit19;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio535554_PlaylistManager 
    extends IntentService
{
    /**
     * The name given to IntentService labels its worker thread.
     */
    public Audio535554_PlaylistManager() {
        super("Audio535554_PlaylistManager");       
    }

    private LocalBroadcastManager broadcastManager; 
    
    /**
     * Starts as UNKNOWN for each new instance while the persisted value keeps whatever was last
     * written; broadcastError and the not-loaded broadcast send this field, so it must be set
     * before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; expand and save need it set by a load or by
     * setCurrentPlaylist first.
     */
    private static Playlist currentPlaylist;
    
    
    /**
     * Used for both reading and writing; onStartCommand and onDestroy read it on the main thread
     * to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Set only by a cancel intent and never cleared, so later load and expand actions on this
     * instance report cancelled.
     */
    private volatile boolean cancelled;

    
    private static final String PREFIX = "com.renvafen.maqarit19.Audio535554.PlaylistManager.";
    
    private static final String PREFERENCES_NAME = "com.example.maqarit19.Audio535554.PlaylistManager";
    
    private static final String EXTRA_PREFIX = "com.renvafen.maqarit19.PlaylistManager.extra.";
    
    private static final String ACTION_PREFIX = PREFIX + "action.";
    
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    
    /**
     * The EXTRA_ keys are package-visible so callers can build intents and read broadcast extras.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * createLoadIntent sets 0, which accepts a playlist of any age, while a load intent without
     * this extra gets the one-day default.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    /**
     * Returns the playlist only when it is loaded and no older than maxAgeMillisecs. Otherwise it
     * returns null with status STALE, NOT_FOUND or ERROR_LOADING, the last also for a file that
     * holds no playlist. A cancelled load returns null and leaves the status unchanged.
     */
    private Playlist loadPlaylist(
        String filename,
        long maxAgeMillisecs)
    {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null)
        {
            try 
            {
                // The clock is read before the file, so a slow read does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                
                loader.read(this, filename);
                
                // A failed load that is also cancelled still records ERROR_LOADING before
                // returning null.
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                
                if (loader.isCancelled() || loader.hasFailed())
                    return null;
                
                long timestamp = loader.timestamp;

                // A negative age, a saved timestamp later than now, counts as stale unless the
                // maximum age is zero or less.
                long age = now - timestamp;                
                
                // a non-positive maximum age accepts any saved playlist
                if (maxAgeMillisecs <= 0 || (age >= 0 &&
                    age <= maxAgeMillisecs))
                {
                    // create playlist from source
                    playlist = loader.createPlaylist(this);
                    
                    // For example, with the one-day maximum of 86400000 ms, a playlist saved two
                    // hours ago has age 7200000 and is FRESH, while one saved two days ago is
                    // STALE.
                    setStatus(PlaylistStatus.FRESH);
                    
                    // AudioService hears of the playlist before onHandleIntent sets it as current
                    // and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    
                    return playlist;
                }
                else
                    setStatus(PlaylistStatus.STALE);

                
                // playlist is still null here, so a stale file yields null with status STALE.
                return playlist;
            } 
            catch (FileNotFoundException e) 
            {
                // A missing file is told apart from other I/O failures, which become
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } 
            catch (IOException e) 
            {
                e.printStackTrace();
                
                setStatus(PlaylistStatus.ERROR_LOADING);               
            }
            
            return playlist;
        }
        
        return playlist;
    }
    
    /**
     * Builds a load intent with a maximum age of 0, so the saved playlist is accepted however old
     * it is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(
            ACTION_LOAD,
            null,
            context,
            Audio535554_PlaylistManager.class);
        
        intent.putExtra(EXTRA_FILENAME, filename);
        
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }

    /**
     * Reads the persisted status rather than the field, so it answers from any component and after
     * this service has stopped; UNKNOWN when nothing was written.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences sharedPreferences = 
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        
        if (sharedPreferences != null)
        {
            // The stored string comes only from setStatus through name(), so valueOf maps it back;
            // a string naming no constant would make valueOf throw IllegalArgumentException.
            if (sharedPreferences.contains("STATUS"))
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }

    public static String getPrefix() 
    {
        
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    
    /**
     * Writes through a new loader wrapping the playlist; a null playlist, a null or empty
     * filename, or an IOException all end as ERROR_SAVING with an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        
        if (playlist != null &&
            filename != null &&
            !"".equals(filename))
        {
            // Needed on the expand-then-save path, which arrives here with status EXPANDED rather
            // than SAVING.
            setStatus(PlaylistStatus.SAVING);
            
            // Replacing loader lets a cancel intent reach this write, while onDestroy leaves it
            // alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader == null){
                return;
                }
            
            try 
            {
                loader.write(this, filename);
                
                setStatus(PlaylistStatus.SAVED);
                
                Intent intent = new Intent();
                
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                
                intent.putExtra(EXTRA_FILENAME, filename);
                
                broadcastManager.sendBroadcast(intent);
                
                return;
            }
            catch (IOException e) 
            {
                e.printStackTrace();
            }

            
            
            
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        
        broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously on the worker thread, so the new value is stored before any
     * broadcast that follows.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
     
        SharedPreferences sharedPreferences = 
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());

                editor.commit();
            }
        }

        
    }
    /**
     * Sends the current status as EXTRA_STATUS, so callers set the failing status first; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        
        intent.setAction(BROADCAST_ERROR);
        
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These checks read the persisted status, so a LOADING, EXPANDING or SAVING value keeps being
     * reported until a later setStatus replaces it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);

        return  (status == PlaylistStatus.LOADING ||
                 status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);

        return  (status == PlaylistStatus.SAVING ||
                 status == PlaylistStatus.EXPANDING);
    }

    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this); 
    }
    
    @Override
    public void onDestroy()
    {
        // This condition guards only the loader check below; a write in progress under SAVING is
        // left to finish, while the builder is cancelled whenever it is preparing or building.
        if (status != PlaylistStatus.SAVING)   
        if (loader != null && (loader.isReading() || loader.isWriting()))
        {
            // onDestroy runs on the main thread while the worker may still be inside read or
            // write, so the loader is signalled through cancelReason.
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        
        if (expander != null && (expander.isPreparing() || expander.isBuilding()))
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so an empty filename still
                // passes through LOADING on its way to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                Playlist playlist = null;
                
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is dropped if a cancel came in; the expander checked here is
                    // whatever an earlier expand on this instance left.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent successIntent = new Intent();

                            successIntent.setAction(BROADCAST_PLAYLIST_LOADED);

                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static playlist is set before the broadcast so receivers calling
                            // getCurrentPlaylist see the new one.
                            Audio535554_PlaylistManager.setCurrentPlaylist(playlist);
                          
                            successIntent.putExtra(EXTRA_FILENAME, filename);

                            successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            
                            broadcastManager.sendBroadcast(successIntent);
                        }
                        
                        return;
                    }
                    else
                    {
                        // Unlike the error broadcast, this one reports a load that ran without
                        // being cancelled but gave no usable playlist.
                        Intent failureIntent = new Intent();
                        
                        failureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        
                        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        failureIntent.putExtra(EXTRA_STATUS, status.name());
                        
                        failureIntent.putExtra(EXTRA_FILENAME, filename);
                        
                        broadcastManager.sendBroadcast(failureIntent);

                        
                        return;
                    }
                    
                } 
                else
                {
                    // A null or empty filename counts as a load error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {            
                setStatus(PlaylistStatus.EXPANDING);
                  
                // The local copy stays fixed for this intent even if setCurrentPlaylist is called
                // from another thread meanwhile.
                Playlist currentPlaylist = Audio535554_PlaylistManager.currentPlaylist;
                
                if (currentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(null, null);
                    
                    return;
                }
                
                Playlist extendedPlaylist = null;
                
                // Each resource id defaults to 0, which names no resource, so getStringArray
                // throws Resources.NotFoundException when any of the four extras is missing.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                
                String[] urls;

                String[] titles;

                String[] descriptions;

                String[] types;
                
                Resources resources;

                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
     
                // A null filename passes the empty check, so the flag alone decides, and
                // savePlaylist then rejects the null name with ERROR_SAVING.
                boolean saveAfterExpanding = 
                    !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                
                // This catches only a cancel that came before this intent started; a cancel during
                // building shows up through expander.isCancelled below.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, currentPlaylist.id);
                    
                    return;
                }
                else if ((resources = getResources()) != null &&
                    (expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title)) != null)
                {
                    urls = resources.getStringArray(filesResId);
                 
                    titles = resources.getStringArray(titlesResId);
                    
                    descriptions = resources.getStringArray(descriptionsResId);
                    
                    types = resources.getStringArray(trackTypesResId);
                    
                    // The builder takes the id and title in its constructor and the other header
                    // fields here, so the expanded playlist keeps the current playlist's identity.
                    expander.creator = currentPlaylist.creator;
                    
                    expander.location = currentPlaylist.location;
                    
                    expander.info = currentPlaylist.info;
                    
                    expander.image = currentPlaylist.image;
                    
                    extendedPlaylist = expander.addTracks(urls, titles, descriptions, types).build();
                }            
  
                
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    
                    broadcastError(null, currentPlaylist.id);
                } 
                else 

                if (extendedPlaylist != null)
                {
                  // Steps run in this order: status EXPANDED, AudioService notified, current
                  // playlist replaced, broadcast sent, then the optional save, which moves the
                  // status on to SAVING and then SAVED or ERROR_SAVING.
                  setStatus(PlaylistStatus.EXPANDED);
                  
                  AudioService.onPlaylistExpanded(extendedPlaylist);
                    
                    if (extendedPlaylist != null)
                    {
                        Intent successIntent = new Intent();

                        successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(extendedPlaylist);

                        successIntent.putExtra(EXTRA_PLAYLIST_ID, extendedPlaylist.id);
                        
                        broadcastManager.sendBroadcast(successIntent);
                        
                    }
                    
                    if (saveAfterExpanding)
                    {
                        savePlaylist(extendedPlaylist, filename);
                    }
                    
                } 
                else 
                {
                    // Reached when the builder was not run or build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(null, currentPlaylist.id);
                }
                  
                return;
                
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                
                // Saves whatever playlist is current, from the last load, expand or
                // setCurrentPlaylist in this process.
                savePlaylist(Audio535554_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                
                return;
            }
        }
    }
    
    /**
     * Runs on the main thread as soon as an intent arrives, unlike onHandleIntent, which waits
     * behind earlier intents, so a cancel can reach work already under way.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {

        if (intent != null) 
        {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                
                if (loader != null)
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                
                if (expander != null)
                    expander.cancel();
                
                stopSelf();
            }
        }

        // The cancel intent is still queued here, but onHandleIntent matches no action for it and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
}
