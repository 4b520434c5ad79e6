/*
 * Creates the firmware downloader and hands it the log and progress listeners it will report to.
 */
package sbgc.service.upgrade;

import sbgc.utils.ILogListener;

public class FirmwareDownloaderFactory
{
  
  public static IFirmwareDownloader getFirmwareDownloader(ILogListener logListener, IProgressListener progressListener)
  {
    return new FirmwareDownloaderImpl(logListener, progressListener);
  }
  
}
