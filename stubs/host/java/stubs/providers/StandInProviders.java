package stubs.providers;

import org.robolectric.Robolectric;

/**
 * Registers the host's stand-ins for the device's content providers with Robolectric, as the
 * tests and the start do before they run the app.
 */
public final class StandInProviders {

    public static void register() {
        Robolectric.setupContentProvider(CallLogProvider.class, CallLogProvider.AUTHORITY);
        Robolectric.setupContentProvider(SmsProvider.class, SmsProvider.AUTHORITY);
        Robolectric.setupContentProvider(MmsProvider.class, MmsProvider.AUTHORITY);
        Robolectric.setupContentProvider(MmsSmsProvider.class, MmsSmsProvider.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsProvider.AUTHORITY);
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
    }
}
