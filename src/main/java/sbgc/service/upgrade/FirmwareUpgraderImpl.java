/*
 * Runs a firmware upgrade on its own thread: it downloads the image, writes it to the board on the
 * given port, then deletes the downloaded file. Each of the two stages gets half of the overall
 * progress. The outcome reaches the upgrade listener through onFirmwareUpgradeEnd, with null on
 * success or the caught exception on failure.
 */
package sbgc.service.upgrade;

import java.io.File;

import org.apache.log4j.Logger;

import sbgc.utils.ILogListener;
import sbgc.utils.Log;

public class FirmwareUpgraderImpl implements IFirmwareUpgrader, Runnable
{

  private static final Log logger = new Log(Logger.getLogger(FirmwareUpgraderImpl.class.getName()));

  private Thread thread = null;
  private IFirmwareUpgradeListener listener = null;
  private ILogListener logListener = null;

  private IStatusListener statusListener = null;
  private String port = null;
  
  public FirmwareUpgraderImpl(String port, IFirmwareUpgradeListener listener, ILogListener logListener, IStatusListener statusListener)
  {
    this.port = port;
    this.listener = listener;
    this.logListener = logListener;
    this.statusListener = statusListener;
  }

  @Override
  public void start()
  {
    // start returns at once, and completion is reported only through the listener.
    thread = new Thread(this, "Firmware Upgrader");
    thread.start();
  }

  private File downloadFirmware() throws Exception
  {
    // ProgressListenerFactory maps download progress with 0 and 50, and the writer's progress with
    // 50 and 50.
    IFirmwareDownloader downloader = FirmwareDownloaderFactory.getFirmwareDownloader(logListener, ProgressListenerFactory.getProgressListener(0, 50, listener));
    return downloader.download();
  }
  
  private void writeFirmware(File firmware) throws Exception
  {
    IFirmwareWriter writer = FirmwareWriterFactory.getFirmwareWriter(logListener, ProgressListenerFactory.getProgressListener(50, 50, listener));
    writer.write(port, firmware);
  }

  @Override
  public void run()
  {
    File downloadedFirmware = null;
    Exception error = null;
    try {
      //download
      statusListener.onStatusChange("Downloading firmware...");
      downloadedFirmware = downloadFirmware(); 

      //write
      statusListener.onStatusChange("Writing firmware...");
      writeFirmware(downloadedFirmware);

    }
    catch (Exception e) {
      error = e;
    }
    finally {
      // The temporary file is removed whether writing succeeded or failed, and before the listener
      // hears the result.
      if (downloadedFirmware != null && downloadedFirmware.exists()) {
        try {
          logger.trace("Deleting downloaded firmware...");
          downloadedFirmware.delete();
          logger.debug("Firmware is deleted.");
        }
        catch (Exception e) {
          logger.error("Error deleting firmware: " + e.toString());
        }
      }
      // A null listener is allowed for the end notice, but statusListener is called without a null
      // check.
      if (listener != null)
        listener.onFirmwareUpgradeEnd(error);
    }
    
    
  }

}
