package unnamed;

/**
 * Abstract subtype of AppSettings with no members of its own.
 */
public abstract class ConfigBase2 extends AppSettings {
}
