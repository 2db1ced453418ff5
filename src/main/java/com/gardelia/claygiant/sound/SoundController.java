/*
 * Loads audio assets into Android MediaPlayer instances and hands callers integer ids in place of
 * the players, kept in a static map. initialize must run first to store the context; getPlayer
 * opens and prepares an asset and returns a new id, or 0 when loading fails. The other methods
 * look up the id and skip the work, or return -1 or false, when no player is registered; release
 * frees the player and drops its id.
 */
package com.gardelia.claygiant.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;

public class SoundController {

    private static final String TAG = "SoundController";
    /**
     * Maps ids to prepared players; getPlayer adds entries and release alone removes them.
     */
    private static SparseArray<MediaPlayer> medias = new SparseArray<MediaPlayer>();
    private static int nextMpId;
    private static Context context;

    private SoundController() { }

    public static void initialize(Context context) {
        SoundController.context = context;
        checkContext();
        // create and release a throwaway player once up front
        new MediaPlayer().release();
    }

    private static void checkContext() {
        if (context == null) {
            throw new IllegalArgumentException("SoundController. A valid context must be provided (null)");
        }

    }

    /**
     * The counter is incremented before it is returned, so ids start at 1 and 0 stays free to mean
     * failure.
     */
    synchronized private static int getNextId() {
        nextMpId++;
        return nextMpId;
    }

    public static int getPlayer(String file, boolean loop) {
        checkContext();
        Log.d(TAG, "getPlayer for file: " + file);
        int id = 0;
        AssetFileDescriptor sfd = null;
        MediaPlayer mp = null;
        try {
            sfd = context.getAssets().openFd(file);
            mp = new MediaPlayer();
            if (loop) {
                mp.setLooping(loop);
            }
            // The offset and length pick out this asset's bytes within the descriptor's file.
            mp.setDataSource(sfd.getFileDescriptor(), sfd.getStartOffset(), sfd.getLength());
            mp.prepare();
            Log.d(TAG, "new player prepared");
            // The id is taken only after prepare succeeds, so a failed load registers nothing and
            // returns 0.
            id = getNextId();
            medias.append(id, mp);
        } catch (IOException e) {
            Log.d(TAG, "IO error: ", e);
            if (mp != null) {
                mp.release();
            }
        } finally {
            // Runs on success and failure alike.
            if (sfd != null) {
                try {
                    sfd.close();
                } catch (IOException e) {
                }
            }
        }
        return id;

    }

    public static void start(int mpId) {
        MediaPlayer mp = medias.get(mpId);
        if (mp != null) {
            mp.start();
        }
    }

    public static void pause(int mpId) {
        MediaPlayer mp = medias.get(mpId);
        // The isPlaying check makes pausing an idle player a no-op.
        if (mp != null && mp.isPlaying()) {
            mp.pause();
        }
    }

    public static void seekTo(int mpId, int posMs) {
        MediaPlayer mp = medias.get(mpId);
        if (mp != null) {
            mp.seekTo(posMs);
        }
    }

    public static int getCurrentPosition(int mpId) {
        MediaPlayer mp = medias.get(mpId);
        if (mp != null) {
            return mp.getCurrentPosition();
        }
        // -1 marks an unknown id, kept apart from a real position of 0.
        return -1;
    }

    public static void release(int mpId) {
        MediaPlayer mp = medias.get(mpId);
        if (mp != null) {
            mp.release();
            // With the entry removed, later calls with this id do nothing.
            medias.remove(mpId);
            System.gc();
        }
    }

    public static boolean isPlaying(int mpId) {
        MediaPlayer mp = medias.get(mpId);
        if (mp != null) return mp.isPlaying();
        return false;
    }

}
