package unnamed;

import android.os.Binder;

/**
 * What a service hands to clients that bind to it.
 */
public final class ServiceBinder extends Binder {
}
