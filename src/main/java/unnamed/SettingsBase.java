package unnamed;

/**
 * Abstract subtype of AppConfig with no members of its own.
 */
public abstract class SettingsBase extends AppConfig {
}
