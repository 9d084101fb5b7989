package unnamed;

/**
 * Declares nothing of its own. All members come from AppConfig.
 */
public abstract class NotifyBaseHelper extends AppConfig {}
