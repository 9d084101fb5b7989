/*
 * Static one-call wrappers around API 28 methods of Notification.MessagingStyle.Message, Person
 * and Icon.
 */
package unnamed;

import android.app.Notification;
import android.app.Person;
import android.graphics.drawable.Icon;

/**
 * API-level outline class for the notification calls of API 28 (Person, Icon.getType).
 */
public final class NotificationApiHelper {

    public static int getIconType(Icon icon) {
        return icon.getType();
    }

    public static Person getPerson(Notification.MessagingStyle.Message message) {
        return message.getSenderPerson();
    }

    public static Icon getPersonIcon(Person person) {
        return person.getIcon();
    }

    public static Person toPerson(Object person) {
        // A plain cast: null passes through, and any object that is not a Person throws
        // ClassCastException.
        return (Person) person;
    }

    public static Notification.MessagingStyle.Message createMessage(CharSequence text, long time, Person sender) {
        return new Notification.MessagingStyle.Message(text, time, sender);
    }
}
