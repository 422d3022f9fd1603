/*
 * iPhone-kind browser manager kept as a static singleton. Constructing a new one closes a previous
 * instance that is still open, then replaces it, so only the newest is current.
 */
package org.jallavex.desktop.swt.manager.browser;

public class IPhoneBrowser extends BrowserManager
{

    final IBrowserListener listener;
    public static IPhoneBrowser instance;


    public IPhoneBrowser(IBrowserListener listener)
    {
        super(BrowserKind.IPHONE, listener);
        this.listener = listener;

        if(IPhoneBrowser.instance != null)
        {
            if(!instance.isClosed())
            {
                instance.close();
            }
            boolean isClosed = instance.isClosed();
            assert isClosed;
        }

        instance = this;
    }

    public String toString()
    {
        return "IPhoneBrowser";
    }
}
