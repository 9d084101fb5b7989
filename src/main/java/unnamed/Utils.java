/*
 * Small static helpers for scaled text sizes, string builders, toasts from string resources, and
 * releasing resources of several kinds.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/**
 * ライブラリ/ユーティリティ集
 */
public abstract class Utils {

    public static void setTextSizeScaled(float preference,float configuration, TextView textView, int i5) {
        // Rounds the product to an int: 14 × 1.5 gives 21.
        ViewUtils.setTextViewSize(textView, i5, Math.round(preference * configuration));
    }

    public static StringBuilder newStringBuilder(String param1) {
        StringBuilder theStringBuilder = new StringBuilder();
        theStringBuilder.append(param1);
        return theStringBuilder;
    }

    public static void showToast(Context context1, int resId, Context context2, int Duration) {
        // The string is resolved through context1, while the toast is created with context2.
        Toast.makeText(context2, ViewUtils.getStringSafe(context1, resId), Duration).show();
    }


    /**
     * Cursor is AutoCloseable, so any cursor takes the first branch. A null argument matches no
     * branch and reaches the IllegalArgumentException at the end.
     */
    public static void closeResource(Cursor resource) {
        if (resource instanceof AutoCloseable) {
            try {
                ((AutoCloseable) resource).close();
            } catch (Throwable e) {
                // Rethrows the original throwable, checked or not, without wrapping it.
                throw rethrowUnchecked(e);
            }
        } else if (resource instanceof ExecutorService) {
            ExecutorService es = (ExecutorService) resource;
            // The common pool is never shut down here.
            if (es != ForkJoinPool.commonPool()) {
                boolean terminated = es.isTerminated();
                if (!terminated) {
                    es.shutdown();

                    boolean interrupted = false;
                    // Waits in one-day slices until the executor terminates. The first interrupt
                    // escalates to shutdownNow, and the interrupt flag is restored once waiting
                    // ends.
                    while (!terminated) {
                        try {
                            terminated = es.awaitTermination(1L, TimeUnit.DAYS);
                        } catch (InterruptedException e) {
                            if (!interrupted) {
                                es.shutdownNow();
                                interrupted = true;
                            }
                        }
                    }

                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } else if (resource instanceof TypedArray) {
            ((TypedArray) resource).recycle();
        } else if (resource instanceof MediaMetadataRetriever) {
            try {
                ((MediaMetadataRetriever) resource).release();
            } catch (Throwable e) {
                throw rethrowUnchecked(e);
            }
        } else {
            if (!((Object) resource instanceof MediaDrm)) {
                // Any type not handled above throws IllegalArgumentException.
                throw new IllegalArgumentException();
            }

            ((MediaDrm) (Object) resource).release();
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write throw at the call site.
        throw (T) thrown;
    }

}
