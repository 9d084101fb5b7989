package unnamed;

/**
 * Declares nothing of its own. All members come from AppSettings.
 */
public abstract class NotifyBaseHelper extends AppSettings {}
