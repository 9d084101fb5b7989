/*
 * Abstract subclass of AppSettings that declares no members of its own.
 */
package unnamed;

public abstract class BaseHelper extends AppSettings
{
}
