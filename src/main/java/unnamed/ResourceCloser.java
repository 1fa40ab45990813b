package unnamed;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/**
 * Releases resources of several known kinds
 */
@SuppressWarnings("all")
public final
class ResourceCloser {

    /**
     * Close, shut down, recycle or release an object depending on its type
     *
     * @param resource The object to close
     *
     * @throws IllegalArgumentException If its type is not supported
     */
    public static
    void closeResource(final Object resource) {
        try {
            // AutoCloseable is tested first, so any type that also implements it is closed here
            // and never reaches the branches below.
            if (resource instanceof AutoCloseable) {
                ((AutoCloseable) resource).close();
            } else if (resource instanceof ExecutorService) {
                shutdownExecutor((ExecutorService) resource);
            } else if (resource instanceof TypedArray) {
                ((TypedArray) resource).recycle();
            } else if (resource instanceof MediaMetadataRetriever) {
                ((MediaMetadataRetriever) resource).release();
            } else if (resource instanceof MediaDrm) {
                ((MediaDrm) resource).release();
            } else {
                // A null resource fails every instanceof test and ends here, so null is rejected
                // with IllegalArgumentException.
                rejectUnsupported(resource);
            }
        } catch (final Throwable t) { throw rethrow(t); }
    }

    /**
     * Wait until the executor terminated
     *
     * @param executor The service to shutdown
     */
    public static
    void shutdownExecutor(final ExecutorService executor) {
        // Don't shutdown a common pool
        if (executor != ForkJoinPool.commonPool()) {
            // Check the terminated life cycle
            if (!executor.isTerminated()) {
                executor.shutdown();
                boolean idle = false;
                boolean terminated = false;
                while (!terminated) {
                    try {
                        // A one-day timeout only returns false, and the loop retries, so this
                        // waits until termination with no overall limit.
                        terminated = executor.awaitTermination(1, TimeUnit.DAYS);
                    } catch (final InterruptedException e) {
                        // On the first interruption stop the running tasks, then keep waiting
                        if (!idle) {
                            // The flag limits shutdownNow to one call; later interruptions are
                            // ignored while waiting continues.
                            idle = true;
                            executor.shutdownNow();
                        }
                    }
                }
                // Restore the interrupt status
                if (idle) {
                    // Re-set only if an interruption was caught, because catching it cleared the
                    // thread's flag.
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Reject any object, the <mark>null</mark> object too
     *
     * @throws IllegalArgumentException Always
     */
    @SuppressWarnings("RedundantThrows")
    public static
    void rejectUnsupported(final Object o) throws IllegalArgumentException {
        throw new IllegalArgumentException();
    }

    /**
     * Throw a checked exception without declaring it
     */
    private static <T extends Throwable>
    RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to T is unchecked, so checked exceptions pass through unwrapped. The return
        // type lets callers write "throw rethrow(t)".
        throw (T) thrown;
    }
}
