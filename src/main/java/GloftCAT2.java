/*
 * Serves as the MIDlet entry point: the constructor records the instance in a static field and
 * creates the CatalogCanvas, startApp does nothing, and pauseApp only reports the pause.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GloftCAT2 extends MIDlet
{
    static GloftCAT2 instance;
    static CatalogCanvas gameCanvas;
    static String platformUrl = null;

    public GloftCAT2()
    {
        instance = this;
        gameCanvas = new CatalogCanvas();
    }

    protected final void startApp() throws MIDletStateChangeException
    {
    }

    protected final void pauseApp()
    {
        notifyPaused();
    }

    /**
     * On exit the language is saved first, a stored platformUrl is passed to platformRequest after
     * leaving full screen, and the display is released before notifyDestroyed; failures in the
     * first two steps are caught so the remaining steps still run.
     */
    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {

        try
        {
            CatalogCanvas.saveLanguage();
        }
        catch(Exception e)
        {
            System.out.println("save method:in destroy app" + e);
        }
        if(platformUrl != null)
        {
            try
            {
                gameCanvas.setFullScreenMode(false);
                platformRequest(platformUrl);
            }
            catch(Exception e) { }
        }
        gameCanvas.releaseDisplay();
        notifyDestroyed();
    }
}
