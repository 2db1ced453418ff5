/*
 * Checks that SoundController reaches its players only through integer ids. An id for a known
 * asset drives start, seek, pause and release, while a released id or a missing asset gives
 * fallback values.
 */
package com.gardelia.claygiant.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gardelia.claygiant.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundControllerTest {

    @Test
    public void playersAreHandledById() {
        // MainActivity initialises the controller; the host says what media the asset holds.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Every source is reported as 5000 ms long with no preparation delay, so the player is
        // ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));

        int id = SoundController.getPlayer("scn01img01.png", true);
        assertTrue(id > 0);
        SoundController.start(id);
        assertTrue(SoundController.isPlaying(id));
        SoundController.seekTo(id, 1200);
        // The shadow player completes the seek through the main looper, so the position is read
        // after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1200, SoundController.getCurrentPosition(id));
        SoundController.pause(id);
        assertFalse(SoundController.isPlaying(id));

        SoundController.release(id);
        // A released id stays harmless: the position falls back to -1 and start is ignored.
        assertEquals(-1, SoundController.getCurrentPosition(id));
        SoundController.start(id);
        assertFalse(SoundController.isPlaying(id));

        // A missing asset gives id 0, outside the positive range that the valid id above had.
        assertEquals(0, SoundController.getPlayer("missing.ogg", false));
    }
}
