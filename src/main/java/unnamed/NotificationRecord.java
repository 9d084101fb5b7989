/*
 * Plain data holder for one notification's text, flags, times and counters.
 */
package unnamed;

public final class NotificationRecord {
	public String label, sender, body, note;
	public boolean flagged, enabled;
	public long timestamp, lastTimestamp, duration;
	public int count, priority;
}
