/*
 * Wraps EdgeEffect calls and catches any Throwable, including a missing constructor or method on
 * older platforms. On failure it falls back to the plain constructor, to a distance of 0, or to
 * onPull with 0 reported as consumed.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EdgeEffect;

public abstract class EdgeEffectHelper {

    public static EdgeEffect createEdgeEffect(Context context, AttributeSet attrs) {
        try {
            return new EdgeEffect(context, attrs);
        } catch (Throwable e) {
            return new EdgeEffect(context);
        }
    }

    public static float getEdgeDistance(EdgeEffect edge) {
        try {
            return edge.getDistance();
        } catch (Throwable e) {
            return 0;
        }
    }

    public static float pullEdgeDistance(EdgeEffect edge, float deltaDistance, float displacement) {
        try {
            return edge.onPullDistance(deltaDistance, displacement);
        } catch (Throwable e) {
            edge.onPull(deltaDistance, displacement);
            return 0;
        }
    }
}
