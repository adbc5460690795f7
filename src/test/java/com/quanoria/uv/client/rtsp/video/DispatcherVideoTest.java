/*
 * Checks that DispatcherVideo hands frames to its target on an executor thread in arrival order,
 * and that release shuts down an executor the dispatcher created itself but leaves one passed in
 * by the caller running.
 */
package com.quanoria.uv.client.rtsp.video;

import static org.junit.jupiter.api.Assertions.*;

import com.quanoria.uv.client.rtsp.IVideo;
import com.quanoria.uv.media.core.MediaTrackInfo;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.MediaDataFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DispatcherVideoTest {

    @Test
    void framesReachTheTargetInOrderOnTheExecutor() throws Exception {
        // Plain lists do here because the single-thread executor is their only writer, and they
        // are read only after awaitTermination returns.
        final List<Integer> tags = new ArrayList<Integer>();
        final List<Thread> threads = new ArrayList<Thread>();
        final IVideo target = (track, data) -> {
            tags.add(data.tag());
            threads.add(Thread.currentThread());
        };
        final MediaTrackInfo track = new MediaTrackInfo(0, MediaTrackInfo.VIDEO, 0, null);

        // an executor of the caller's is not shut down by release
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final DispatcherVideo shared = new DispatcherVideo(target, executor, false);
        // Frame i is created with tag i, so tags must read 0 to 99 in order.
        for (int i = 0; i < 100; i++)
            shared.onMediaData(track, MediaDataFactory.create(i, new byte[1]));
        shared.release();
        assertFalse(executor.isShutdown());
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        for (int i = 0; i < 100; i++)
            assertEquals(i, (int) tags.get(i));
        // The target ran on the executor's thread, not on the caller's.
        assertNotSame(Thread.currentThread(), threads.get(0));

        // its own executor is, and later frames are refused
        final DispatcherVideo owned = new DispatcherVideo(target);
        owned.release();
        final MediaData frame = MediaDataFactory.create(0, new byte[1]);
        // release shut down the owned executor, so a frame sent afterwards is rejected rather than
        // queued.
        assertThrows(java.util.concurrent.RejectedExecutionException.class, () -> owned.onMediaData(track, frame));
    }
}
