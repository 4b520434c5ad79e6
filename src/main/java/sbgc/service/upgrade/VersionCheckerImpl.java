/*
 * Fetches version.xml from the update host on a background thread, parses it into firmware and GUI
 * versions, and passes each to the registered listeners between onStartCheck and onEndCheck. The
 * checking flag and its lock are static, so only one check runs at a time across all instances. A
 * call to check while one is running returns false and starts nothing. A failure is kept as text
 * in error, for hasError and getError.
 */
package sbgc.service.upgrade;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.log4j.Logger;

import sbgc.utils.Log;
import sbgc.utils.http.HttpTransportFactory;

public class VersionCheckerImpl implements IVersionChecker, Runnable
{

  public static final String HOST = "updates.example";
  public static final Integer PORT = 80;
  public static final String QUERY = "/version.xml";
  public static final String FIRMWARE = "firmware";
  public static final String GUI = "gui";
  
  private static final Log logger = new Log(Logger.getLogger(VersionCheckerImpl.class.getName()));
  
  /**
   * Listeners must be added before check, because the thread reads this list while notifying.
   */
  private ArrayList<IVersionCheckerListener> listeners = new ArrayList<IVersionCheckerListener>();
  
  private static final Object blocker = new Object();
  private static boolean checking = false;
  private String error = null;
  
  private Thread checkingThread = null;
  
  public boolean hasError()
  {
    return error != null;
  }
  
  public String getError()
  {
    return error;
  }
  
  public void addListener(IVersionCheckerListener listener)
  {
    listeners.add(listener);
  }
  
  public boolean check()
  {
    logger.trace("Version checking...");
    synchronized(blocker) {
      if (checking) {
        logger.trace("Version checking is already started.");
        return false;
      }
      logger.trace("Starting thread...");
      // Set here too, so a second call before the thread runs finds the check started.
      checking = true;
      // If the thread cannot be started, the catch clears the flag so a later check can run.
      try {
        checkingThread = new Thread(this, "VersionChecker");
        checkingThread.start();
      }
      catch (Exception e) { checking = false; }
    }
    return true;
  }
  
  public void await()
  {
    logger.trace("Waiting for thread execution...");
    // checkingThread stays null when check returned false, so await then returns at once.
    if (checkingThread != null)  
      try {
        checkingThread.join();
        logger.trace("Out of waiting.");
      }
      catch (InterruptedException e) {
        logger.warn("Awaiting interrupted: " + e.toString());
      }
  }

  @Override
  public void run()
  {
    synchronized(blocker) {
      checking = true;
    }
    try {
      for (IVersionCheckerListener listener : listeners) {
        listener.onStartCheck();
      }
      logger.trace("Starting version checking...");
      ByteArrayOutputStream data = HttpTransportFactory.getHttpTransport(HOST, PORT).send(QUERY);
      // The response bytes are decoded with the platform default charset, for logging only.
      logger.trace("Response: " + new String(data.toByteArray()));
      HashMap<String, IVersion> versions = VersionFactory.parseVersionsFromXml(data.toByteArray());
      logger.debug("Versions: ");
      Set<String> keys = versions.keySet();
      IVersion version;
      for (String key : keys) {
        version = versions.get(key);
        logger.debug("  " + key + ": " + (version == null ? "null" : version.toString()));
      }
      // A tag missing from the response, or one that failed to parse, gets no callback.
      if (versions.get(FIRMWARE) != null) {
        IVersion firmware = versions.get(FIRMWARE);
        for (IVersionCheckerListener listener : listeners) {
          listener.onLatestFirmwareVersion(firmware);
        }
      }
      if (versions.get(GUI) != null) {
        IVersion gui = versions.get(GUI);
        for (IVersionCheckerListener listener : listeners) {
          listener.onLatestGuiVersion(gui);
        }
      }
    }
    catch (Exception e) {
      logger.error("Error checking version: " + e.toString());
      // Some exceptions carry no message, so toString is kept instead and error stays non-null.
      if (e.getMessage() != null)
        error = e.getMessage();
      else
        error = e.toString();
    }
    finally {
      // Cleared before onEndCheck, so a listener may start a new check from that callback.
      synchronized(blocker) {
        checking = false;
      }
      for (IVersionCheckerListener listener : listeners) {
        listener.onEndCheck();
      }
    }
  }
  
  
  
}
