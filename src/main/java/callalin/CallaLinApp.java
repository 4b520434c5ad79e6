package callalin;

import java.util.EventObject;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;

import sbgc.service.SerialPortService;
import sbgc.service.upgrade.IVersion;
import sbgc.service.upgrade.VersionImpl;
import sbgc.utils.Log;
import sbgc.utils.Settings;

/**
 * The main class of the application.
 */
public class CallaLinApp extends SingleFrameApplication {

    protected static final Log logger = new Log(Logger.getLogger(CallaLinApp.class.getName()));

    /** Firmware version this program speaks; a board with another version is disconnected. */
    public static final IVersion version = new VersionImpl(22, 0);

    public static CallaLinView mainView = null;

    /**
     * At startup loads the settings and creates and shows the main frame of the application.
     */
    @Override
    protected void startup() {
        Settings.load();
        Locale.setDefault(Settings.getLocale());
        try {
            SerialPortService.initSerialPortService();
        } catch (Exception e) {
            logger.error("Error initializing serial ports: " + e.toString());
        }
        mainView = new CallaLinView(this);
        show(mainView);
        addExitListener(new ExitListener() {
            public boolean canExit(EventObject event) {
                return true;
            }

            public void willExit(EventObject event) {
                mainView.disconnect();
                Settings.save();
            }
        });
    }

    /**
     * A convenient static getter for the application instance.
     */
    public static CallaLinApp getApplication() {
        return Application.getInstance(CallaLinApp.class);
    }

    /**
     * Resources shared by the whole application.
     */
    public static ResourceMap getResourceMap() {
        return getResourceMap(CallaLinApp.class);
    }

    public static ResourceMap getResourceMap(Class<?> cls) {
        return getApplication().getContext().getResourceMap(cls);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        launch(CallaLinApp.class, args);
    }
}
