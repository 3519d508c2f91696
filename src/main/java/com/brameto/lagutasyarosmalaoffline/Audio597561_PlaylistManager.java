/*
 * Runs playlist loading, expanding and saving on the worker thread of an IntentService, choosing
 * the operation from the Intent action and reporting each outcome as a local broadcast that
 * carries a status name and a filename or playlist id. Every step records its LoadStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll it through the
 * static readStatus helpers while the service runs. The most recent loaded or expanded Playlist is
 * kept in a static field, which expanding uses as its template and saving writes to a file. Cancel
 * requests arrive on the main thread in onStartCommand and reach the current PlaylistFile or
 * PlaylistExpander directly, while the worker checks those objects and a cancelled flag after each
 * long step.
 */
package com.brameto.lagutasyarosmalaoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.brameto.lagutasyarosmalaoffline.Playlist.PlaylistExpander;
import com.brameto.lagutasyarosmalaoffline.Playlist.PlaylistExpander.ExpandState;
import com.brameto.lagutasyarosmalaoffline.Playlist.PlaylistFile;
import com.brameto.lagutasyarosmalaoffline.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass to handle loading, expanding and saving Playlist files.
 * <p>Pass different actions in the {@link Intent} to indicate what kind of Playlist operation to
 *      perform. Listen for the respective action Intent Broadcast notifications in order to know
 *      when the new Playlist was loaded, expanded or saved; the Broadcast Intent includes the
 *      com.brameto.lagutasyarosmalaoffline.PlaylistManager.extra.PLAYLIST_ID and/or the
 *      com.brameto.lagutasyarosmalaoffline.PlaylistManager.extra.FILENAME Extra String.
 *      If the operation was unsuccessful, the Broadcast Intent includes a LoadStatus name
 *      indicating the reason for the error.<br>
 * <p>The following status values can be obtained using LoadStatus.valueOf( s ), and are returned in the
 *      com.brameto.lagutasyarosmalaoffline.PlaylistManager.extra.STATUS Intent Extra as a String:<br>
 * <p>SAVING, SAVED, ERROR_SAVING
 * <p>LOADING, CANCELLED_LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING
 * <p>EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING<br>
 * @see #getActionPrefix()
 */
public class Audio597561_PlaylistManager extends IntentService {
    /**
     * Returned by getActionPrefix(); every action and broadcast name below starts with it, so a
     * receiver can match on the prefix.
     */
    private static final String ACTION_PREFIX    = "com.brameto.lagutasyarosmalaoffline.Audio597561.PlaylistManager.";
    private static final String PREFERENCES_NAME = "com.brameto.lagutasyarosmalaoffline.Audio597561.PlaylistManager";
    private static final String PREFERENCE_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD   = "com.brameto.lagutasyarosmalaoffline.Audio597561.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.brameto.lagutasyarosmalaoffline.Audio597561.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.brameto.lagutasyarosmalaoffline.Audio597561.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.brameto.lagutasyarosmalaoffline.Audio597561.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED     = "com.brameto.lagutasyarosmalaoffline.Audio597561.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brameto.lagutasyarosmalaoffline.Audio597561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.brameto.lagutasyarosmalaoffline.Audio597561.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = "com.brameto.lagutasyarosmalaoffline.Audio597561.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR               = "com.brameto.lagutasyarosmalaoffline.Audio597561.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions and broadcasts, so they cannot be found
     * by matching getActionPrefix().
     */
    private static final String EXTRA_FILENAME             = "com.brameto.lagutasyarosmalaoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS    = "com.brameto.lagutasyarosmalaoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS               = "com.brameto.lagutasyarosmalaoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID          = "com.brameto.lagutasyarosmalaoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID         = "com.brameto.lagutasyarosmalaoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID        = "com.brameto.lagutasyarosmalaoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.brameto.lagutasyarosmalaoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID   = "com.brameto.lagutasyarosmalaoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brameto.lagutasyarosmalaoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * setLoadedPlaylist and getLoadedPlaylist; onHandleIntent replaces it after each successful
     * load or expand.
     */
    private static Playlist loadedPlaylist;

    /**
     * These fields are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request; nothing in this class clears it, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    public Audio597561_PlaylistManager() {
        super( "Audio597561_PlaylistManager" );
    }

    /**
     * Builds an explicit LOAD request for this service; a maximum age of 0 tells loadPlaylist to
     * accept the file however old it is, whereas omitting the extra would apply a one-day limit.
     */
    static Intent buildLoadIntent( Context context, String filename ) {
        Intent i = new Intent( ACTION_LOAD,
                               null,
                               context,
                               Audio597561_PlaylistManager.class );
        i.putExtra( EXTRA_FILENAME, filename );
        i.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return i;
    }

    /**
     * Reads the status last committed by setStatus, so it reflects the most recent step of any
     * instance; UNKNOWN is returned when the key has never been written.
     */
    static LoadStatus readStatus( ContextWrapper context ) {
        LoadStatus status = LoadStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
        if ( prefs != null && prefs.contains( PREFERENCE_KEY_STATUS ) )
            status = LoadStatus.valueOf( prefs.getString( PREFERENCE_KEY_STATUS,
                                                          LoadStatus.UNKNOWN.name() ) );

        return status;
    }

    /**
     * Obtain the prefix for Intent Actions used to obtain or receive info about
     *      Playlist operations.
     * @return the Action prefix as a String.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    static void setLoadedPlaylist( Playlist playlist ) { loadedPlaylist = playlist; }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    /**
     * EXPANDING counts here because the expand step itself is running.
     */
    static boolean isExpanding( ContextWrapper context ) { return readStatus( context ) == LoadStatus.EXPANDING; }

    /**
     * An expand also reports as loading, since it produces a new Playlist.
     */
    static boolean isLoading( ContextWrapper context ) {
        LoadStatus status = readStatus( context );
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    /**
     * An expand also reports as saving, because it may end by saving the expanded playlist.
     */
    static boolean isSaving( ContextWrapper context ) {
        LoadStatus status = readStatus( context );
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any Intent is handled, so every broadcast call below can rely on it being
        // set.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // A file still being loaded or saved is flagged CANCELLED when the service is torn down,
        // except while the overall status is SAVING, so a save in progress is not interrupted.
        if ( status != LoadStatus.SAVING && playlistFile != null &&
             ( playlistFile.state == FileState.LOADING || playlistFile.state == FileState.SAVING ) )
            playlistFile.state = FileState.CANCELLED;
        // An expander that is still expanding or composing is told to stop so its build returns
        // early.
        if ( expander != null && ( expander.state == ExpandState.EXPANDING || expander.state == ExpandState.COMPOSING ) )
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // Cancelling is handled here because onStartCommand runs on the main thread at once, while
        // onHandleIntent would only see the request after the current job on the worker thread
        // finished.
        if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) ) {
            cancelled = true;

            if ( playlistFile != null )
                playlistFile.state = FileState.CANCELLED;
            if ( expander != null )
                expander.cancel();

            // The Intent is still passed to super below, so it is queued and later reaches the
            // empty CANCEL branch of onHandleIntent.
            stopSelf();
        }
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        if ( intent != null ) {
            String action = intent.getAction();

            if ( ACTION_LOAD.equals( action ) ) {
                setStatus( LoadStatus.LOADING );

                String filename     = intent.getStringExtra( EXTRA_FILENAME );
                // When the caller omits the extra, files older than one day are rejected;
                // buildLoadIntent always sends 0, meaning no limit.
                long   maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );
                if ( filename == null || "".equals( filename ) ) {
                    setStatus( LoadStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                    return;
                }

                Playlist playlist = loadPlaylist( filename, maxAgeMillis );
                // Cancellation is checked after the load returns, so a cancel that arrived
                // mid-load reports CANCELLED_LOADING even if a playlist was read.
                if ( cancelled || ( playlistFile != null && playlistFile.isCancelled() ) ||
                                  ( expander != null && expander.isCancelled() ) ) {
                    setStatus( LoadStatus.CANCELLED_LOADING );
                    broadcastError( filename, null );
                    return;
                }

                if ( playlist != null ) {
                    Intent broadcast = new Intent();
                    broadcast.setAction( BROADCAST_PLAYLIST_LOADED );
                    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                    loadedPlaylist = playlist;
                    broadcast.putExtra( EXTRA_FILENAME,     filename );
                    broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id  );
                    broadcastManager.sendBroadcast( broadcast );
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                    broadcast.putExtra( EXTRA_STATUS, status.name() );
                    broadcast.putExtra( EXTRA_FILENAME, filename     );
                    broadcastManager.sendBroadcast( broadcast );
                }
            }

            else if ( ACTION_EXPAND.equals( action ) ) {
                setStatus( LoadStatus.EXPANDING );

                // Expanding works only on the playlist stored by an earlier load or expand; with
                // none stored it fails with ERROR_EXPANDING.
                Playlist template = loadedPlaylist;
                if ( template == null ) {
                    setStatus( LoadStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                    return;
                }
                // Kept so the error broadcasts below can name the template even after the expander
                // has replaced state.
                String templateId = template.id;

                Resources resources = getResources();
                // Each id defaults to 0 when the extra is absent, and is passed to getStringArray
                // as is.
                int  filesResId         = intent.getIntExtra( EXTRA_FILES_RES_ID,        0 ),
                     titlesResId        = intent.getIntExtra( EXTRA_TITLES_RES_ID,       0 ),
                     descriptionsResId  = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 ),
                     trackTypesResId    = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID,  0 );
                String saveAs = intent.getStringExtra( EXTRA_FILENAME );
                // Saving requires the flag; an empty name turns it off here, while a missing name
                // passes this check and then fails inside savePlaylist with ERROR_SAVING.
                boolean save = !"".equals( saveAs ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

                Playlist expanded = null;
                if ( cancelled ) {
                    setStatus( LoadStatus.CANCELLED_EXPANDING );
                    broadcastError( null, template.id );
                    return;
                } else if ( resources != null ) {
                    // The new expander is published in the field before building so onStartCommand
                    // and onDestroy can cancel it mid-build.
                    expander = new PlaylistExpander( template.id, template.title );
                    String[] files        = resources.getStringArray( filesResId ),
                             titles       = resources.getStringArray( titlesResId ),
                             descriptions = resources.getStringArray( descriptionsResId ),
                             trackTypes   = resources.getStringArray( trackTypesResId );
                    // The expanded playlist inherits these settings from the template; only the
                    // entries come from the resource arrays.
                    expander.directory = template.directory;
                    expander.creator   = template.creator;
                    expander.folder    = template.folder;
                    expander.sortOrder = template.sortOrder;
                    expanded = expander.setEntries( files, titles, descriptions, trackTypes )
                                       .build ();
                }

                // A cancel during the build is reported as CANCELLED_EXPANDING even when the build
                // returned a playlist.
                if ( expander != null && expander.isCancelled() ) {
                    setStatus( LoadStatus.CANCELLED_EXPANDING );
                    broadcastError( null, templateId );
                    return;
                }

                // A null result means either the build failed or getResources() returned null, and
                // both report ERROR_EXPANDING.
                if ( expanded != null ) {
                    setStatus( LoadStatus.EXPANDED );
                    // AudioService is told before the broadcast is sent, so receivers that react
                    // to the broadcast see a service that already holds the new playlist.
                    AudioService.onPlaylistExpanded( expanded );
                    // Indicate that the playlist has been expanded.
                    Intent broadcast = new Intent();
                    broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
                    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                    loadedPlaylist = expanded;
                    broadcast.putExtra( EXTRA_PLAYLIST_ID, expanded.id );
                    broadcastManager.sendBroadcast( broadcast );

                    // The save happens after the EXPANDED broadcast, so listeners get the playlist
                    // first and a separate SAVED or error broadcast later.
                    if ( save )
                        savePlaylist( expanded, saveAs );
                } else {
                    setStatus( LoadStatus.ERROR_EXPANDING );
                    broadcastError( null, templateId );
                }
            }

            else if ( ACTION_SAVE.equals( action ) ) {
                setStatus( LoadStatus.SAVING );

                // Saves whatever playlist is currently stored; savePlaylist reports ERROR_SAVING
                // when none is.
                Playlist template = loadedPlaylist;
                String   saveAs   = intent.getStringExtra( EXTRA_FILENAME );
                savePlaylist( template, saveAs );
            }

            else if ( ACTION_CANCEL.equals( action ) ) {
                // Ignore this action inside onHandleIntent() because it is handled
                // inside onStartCommand().
            }
        }
    }

    /**
     * Load a previously saved Playlist from file.
     * @param filename the filename to be used in file I/O, <strong>not</strong> the Playlist's
     *                 filename or its title field.
     * @param maxAgeMillis the <strong>maximum</strong> "age", i.e. number of milliseconds delay
     *                     between the current time and the time the Playlist was
     *                     saved, before it's considered "stale", i.e. too old to be usable;
     *                     0 or less means no limit.
     * @return a newly created Playlist containing the list of Tracks contained in the filename,
     *         whose timestamp is no older than the maxAgeMillis argument, or null otherwise
     *         (i.e. if reading from the filename fails, is cancelled or ends in error).
     * @see #savePlaylist(Playlist, String)
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
        Playlist playlist = null;

        // Stored in the field before loading so a cancel on the main thread can mark this same
        // object CANCELLED while load() runs.
        playlistFile = new PlaylistFile();
        if ( playlistFile != null )
            try {
                // Taken before the read, so the age is measured from when the load began.
                long currentTimeMillis = System.currentTimeMillis();

                playlistFile.load( this, filename );

                // A cancelled or failed read leaves the result null without changing the status
                // here; onHandleIntent detects the cancellation afterwards.
                if ( !playlistFile.isCancelled() && playlistFile.state != FileState.ERROR ) {
                    long ageMillis = currentTimeMillis - playlistFile.timeStamp;
                    // With maxAgeMillis 86,400,000 and a file saved 90,000,000 ms ago, ageMillis
                    // exceeds the limit and the result is STALE; a timestamp later than now gives
                    // a negative age and is also STALE, but with a limit of 0 or less the age is
                    // never checked.
                    if ( maxAgeMillis > 0 && ( ageMillis < 0 || ageMillis > maxAgeMillis ) ) {
                        playlist = null;
                        setStatus( LoadStatus.STALE );
                    } else {
                        playlist = new Playlist( playlistFile, this, (byte) 0 );
                        setStatus( LoadStatus.FRESH );

                        // AudioService gets the fresh playlist here, before onHandleIntent stores
                        // it and broadcasts.
                        AudioService.onPlaylistLoaded( playlist );
                    }
                }
            } catch ( FileNotFoundException fnfe ) {
                // FileNotFoundException must be caught before IOException, its superclass, or
                // NOT_FOUND would never be reported.
                setStatus( LoadStatus.NOT_FOUND );
            } catch ( IOException ioe ) {
                ioe.printStackTrace();
                setStatus( LoadStatus.ERROR_LOADING );
            }

        return playlist;
    }

    /**
     * Writes the field for this instance and commits the name to SharedPreferences synchronously,
     * so a readStatus call made right after sees the new value; broadcastError reads the field, so
     * callers set the status before broadcasting.
     */
    private void setStatus( LoadStatus status ) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
        if ( prefs != null ) {
            Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( PREFERENCE_KEY_STATUS, status.name() );
                editor.commit();
            }
        }
    }

    /**
     * Save a Playlist instance as a file.
     * <p>On failure, the ERROR_SAVING status is set and an error Broadcast is sent.
     * @param playlist the playlist instance to save.
     * @param filename the filename to be saved.
     */
    private void savePlaylist( Playlist playlist, String filename ) {
        // A missing playlist or name is reported at once with no file opened.
        if ( playlist == null || filename == null || "".equals( filename ) ) {
            setStatus( LoadStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }

        setStatus( LoadStatus.SAVING );
        // Replacing the field lets onDestroy see the saving file, though it leaves it alone while
        // the status is SAVING.
        playlistFile = new PlaylistFile( playlist );
        if ( playlistFile != null )
            try {
                playlistFile.state = FileState.SAVING;
                DataOutputStream dos = null;
                try {
                    // openFileOutput with MODE_PRIVATE writes into the app's internal storage and
                    // replaces any existing file of that name.
                    dos = new DataOutputStream( new BufferedOutputStream( openFileOutput( filename, Context.MODE_PRIVATE ) ) );
                    playlistFile.write( dos );
                    playlistFile.state = FileState.SAVED;
                } catch ( IOException ioe ) {
                    // The file is marked ERROR before rethrowing so its state agrees with the
                    // ERROR_SAVING status set by the outer handler.
                    playlistFile.state = FileState.ERROR;
                    throw ioe;
                } finally {
                    // The stream is flushed and closed even when the write or the flush fails. A
                    // failure while flushing or closing is passed to the same outer handler.
                    if ( dos != null ) {
                        try {
                            dos.flush();
                        } finally {
                            dos.close();
                        }
                    }
                }

                // Reached only when write, flush and close all succeeded, since any IOException
                // skips to the outer catch.
                setStatus( LoadStatus.SAVED );
                Intent broadcast = new Intent();
                broadcast.setAction( BROADCAST_PLAYLIST_SAVED );
                broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                broadcast.putExtra( EXTRA_FILENAME, filename );
                broadcastManager.sendBroadcast( broadcast );
            } catch ( IOException ioe ) {
                ioe.printStackTrace();
                setStatus( LoadStatus.ERROR_SAVING );
                broadcastError( filename, null );
            }
    }

    /**
     * Always includes the current status name; filename and playlist id are added only when
     * non-null, so receivers must expect either to be missing.
     */
    private void broadcastError( String filename, String playlistID ) {
        Intent msg = new Intent();
        msg.setAction( BROADCAST_ERROR );
        msg.addCategory( Intent.CATEGORY_DEFAULT );

        msg.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null )
            msg.putExtra( EXTRA_FILENAME, filename );
        if ( playlistID != null )
            msg.putExtra( EXTRA_PLAYLIST_ID, playlistID );

        broadcastManager.sendBroadcast( msg );
    }
}
