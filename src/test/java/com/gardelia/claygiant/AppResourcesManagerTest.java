/*
 * Checks AppResourcesManager against the real files directory. isResourcesUpdated must accept only
 * a flag file that holds the current version. initAsyncTask must refuse a second copy while one
 * runs, and a cancelled copy must stop between files without writing the flag.
 */
package com.gardelia.claygiant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Shared with MainActivityTest, which uses it to plant flag and resource files before a
     * launch.
     */
    static void write(File file, String text) throws IOException {
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }

    @Test
    public void flagMustHoldTheCurrentVersion() throws IOException {
        // A missing flag, an older number, a non-number and finally a directory in the flag's
        // place all count as not updated; only the text 3 passes.
        File flag = new File(context.getFilesDir(), "rescpy.ok");
        assertFalse(AppResourcesManager.isResourcesUpdated(context));
        write(flag, "2");
        assertFalse(AppResourcesManager.isResourcesUpdated(context));
        write(flag, "three");
        assertFalse(AppResourcesManager.isResourcesUpdated(context));
        write(flag, "3");
        assertTrue(AppResourcesManager.isResourcesUpdated(context));
        assertTrue(flag.delete() && flag.mkdir());
        assertFalse(AppResourcesManager.isResourcesUpdated(context));
    }

    @Test
    public void oneCopyAtATimeAndCancelBetweenFiles() throws InterruptedException {
        // Starts true so that the later assertFalse proves initAsyncTask really returned false for
        // the second request.
        final AtomicBoolean secondStarted = new AtomicBoolean(true);
        final AtomicInteger progressCalls = new AtomicInteger(), result = new AtomicInteger(-1);
        final CountDownLatch done = new CountDownLatch(1);
        final AppResourcesManager.ResourceCopyCallback other = new AppResourcesManager.ResourceCopyCallback() {
            public void progress(int progress) { }
            public void finished(int code, Exception ex) { }
        };
        AppResourcesManager.ResourceCopyCallback callback = new AppResourcesManager.ResourceCopyCallback() {
            @Override
            public void progress(int progress) {
                // Acts on the first progress report only: the copy is running, so a second request
                // must be refused, and cancelling here must stop the copy before the next file.
                if (progressCalls.incrementAndGet() == 1) {
                    secondStarted.set(AppResourcesManager.initAsyncTask(context, other));
                    AppResourcesManager.cancelTask();
                }
            }

            @Override
            public void finished(int code, Exception ex) {
                result.set(code);
                done.countDown();
            }
        };

        assertTrue(AppResourcesManager.initAsyncTask(context, callback));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertFalse(secondStarted.get());
        assertEquals(AppResourcesManager.ResourceCopyCallback.CANCELED, result.get());
        // One progress call, with the first resource present and scn01img01.png absent, shows that
        // the copy stopped right after its first file.
        assertEquals(1, progressCalls.get());
        assertTrue(new File(context.getFilesDir(), "scn01kps.yml.gz").isFile());
        assertFalse(new File(context.getFilesDir(), "scn01img01.png").exists());
        assertFalse(AppResourcesManager.isResourcesUpdated(context));
    }
}
