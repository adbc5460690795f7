/*
 * Wraps another media stream acceptor so that each callback (audio, video, notify and release) is
 * handed to an executor instead of running on the caller's thread. When no executor is given, the
 * callback runs inline. All four callbacks go through one synchronized dispatch method, so
 * submissions are serialized. Release is queued like any other callback and can also shut the
 * executor down once the delegate has been released.
 */
package app.rtp.payload;

import com.quanoria.uv.stream.IMediaStreamAcceptor;
import com.quanoria.uv.stream.MediaData;

import java.util.concurrent.ExecutorService;

public final class ExecutingMediaStreamAcceptor implements IMediaStreamAcceptor
{

    private final IMediaStreamAcceptor delegate;

    private final ExecutorService      executor;

    /**
     * When true, the queued release task calls shutdown after the delegate's release, and tasks
     * submitted before it still run, as ExecutorService.shutdown allows.
     */
    private final boolean              shutdownExecutorOnRelease;

    public ExecutingMediaStreamAcceptor(final IMediaStreamAcceptor delegate,
            final ExecutorService executor, final boolean shutdownExecutorOnRelease)
    {
        this.delegate = delegate;
        this.executor = executor;
        this.shutdownExecutorOnRelease = shutdownExecutorOnRelease;
    }

    public void onAudioData(final MediaData data)
    {
        dispatch(new Runnable() {

            public void run()
            {
                delegate.onAudioData(data);
            }

        });
    }

    public void onVideoData(final MediaData data)
    {
        dispatch(new Runnable() {

            public void run()
            {
                delegate.onVideoData(data);
            }

        });
    }

    public void onNotify(final Object payload)
    {
        dispatch(new Runnable() {

            public void run()
            {
                delegate.onNotify(payload);
            }

        });
    }

    public void release()
    {
        dispatch(new Runnable() {

            public void run()
            {
                delegate.release();

                if(shutdownExecutorOnRelease == true && executor != null)
                {
                    executor.shutdown();
                }
            }

        });
    }

    /* Private API */

    private synchronized void dispatch(final Runnable command)
    {
        // With no executor, the command runs on the calling thread while that thread holds this
        // object's lock.
        if(executor == null)
        {
            command.run();
        }
        else
        {
            // Once release has shut the executor down, any later callback is refused here by
            // ExecutorService.execute.
            executor.execute(command);
        }
    }

}
