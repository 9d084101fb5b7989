package unnamed;

import android.view.View;
import android.view.WindowInsets;

/**
 * Stand-in for androidx.core's ViewCompat.getRootWindowInsets: the insets of the view's window,
 * or null while it has none.
 */
public final class InsetsFetcher {

    public static WindowInsetsHolder getRootWindowInsets(View view) {
        WindowInsets insets = view.getRootWindowInsets();
        if (insets == null) return null;
        WindowInsetsHolder holder = new WindowInsetsHolder(insets);
        holder.impl.setRootWindowInsets(holder);
        holder.impl.copyRootViewBounds(view.getRootView());
        return holder;
    }
}
