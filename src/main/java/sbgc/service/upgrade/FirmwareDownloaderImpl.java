/*
 * Downloads the firmware hex image over HTTP, saves it to a timestamped file in the working
 * directory's tmp folder and returns that file. Progress runs through the HTTP transfer, then
 * steps to 90, 95 and 100 as the directory and file are prepared and written.
 */
package sbgc.service.upgrade;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;

import sbgc.utils.DateUtil;
import sbgc.utils.FileUtil;
import sbgc.utils.ILogListener;
import sbgc.utils.Log;
import sbgc.utils.Settings;
import sbgc.utils.http.HttpTransportFactory;

public class FirmwareDownloaderImpl implements IFirmwareDownloader
{

  public static final String TMP_DIRECTORY   = "tmp";
  /**
   * Date pattern for the 14-digit timestamp in names like firmware.<timestamp>.hex, so each
   * download gets its own file down to the second.
   */
  public static final String FIRMWARE_TEMPLATE = "yyyyMMddHHmmss";

  public static final String HOST = "updates.example";
  public static final Integer PORT = 80;

  public static final String QUERY = "/SimpleBGC.enc.hex";
  
  private static final Log logger = new Log(Logger.getLogger(FirmwareDownloaderImpl.class.getName()));
  
  private ILogListener logListener = null;
  private IProgressListener progressListener = null;
  
  public FirmwareDownloaderImpl(ILogListener logListener, IProgressListener progressListener)
  {
    this.logListener = logListener;
    this.progressListener = progressListener;
  }
  
  @Override
  public File download() throws Exception
  {
    logger.trace("Downloading firmware...", logListener);
    try {
      // The whole response is held in memory before anything is written to disk.
      ByteArrayOutputStream data = HttpTransportFactory.getHttpTransport(HOST, PORT, ProgressListenerFactory.getProgressListener(0, 80, progressListener)).send(QUERY);
      String workingDirectory = Settings.getWorkingDirectory();
      File tmp = new File(workingDirectory + File.separatorChar + TMP_DIRECTORY);
      if (!tmp.exists()) {
        logger.warn("Creating temporary directory...", logListener);
        tmp.mkdirs();
      }
      // progressListener is called directly here, so it must not be null.
      progressListener.onProgressChange(90);
      File firmware = new File(tmp.getAbsolutePath() + File.separatorChar + "firmware." + DateUtil.format(new Date(), FIRMWARE_TEMPLATE) + ".hex");
      progressListener.onProgressChange(95);
      logger.trace("Writing data into file \"" + firmware.getAbsolutePath() + "\"...", logListener);
      FileUtil.save(firmware.getAbsolutePath(), data);
      progressListener.onProgressChange(100);
      logger.debug("Firmware is downloaded: " + data.size() + " bytes", logListener);
      return firmware;
    }
    catch (Exception e) {
      // Any failure, from the network or the disk, reaches the caller as one exception whose
      // message carries the cause's text.
      throw new Exception("Error downloading firmware: " + e.toString());
    }
  }

}
