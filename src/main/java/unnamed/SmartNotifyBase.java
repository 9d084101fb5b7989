/*
 * Abstract subclass of AppSettings that adds only an empty public constructor.
 */
package unnamed;

public abstract class SmartNotifyBase extends AppSettings
{

    public SmartNotifyBase()
    {

    }

}
