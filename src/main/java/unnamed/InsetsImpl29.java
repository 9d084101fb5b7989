/*
 * Extends InsetsImpl28 and overrides consumeDisplayCutout so that it leaves the given EdgeInsets
 * unchanged.
 */
package unnamed;

import android.view.WindowInsets;

public class InsetsImpl29 extends InsetsImpl28
{
    public InsetsImpl29(WindowInsetsHolder h, WindowInsets src)
    {
        super(h, src);
    }

    @Override
    public void consumeDisplayCutout(EdgeInsets dst)
    {
        //no-op here
    }
}
