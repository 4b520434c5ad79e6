package sbgc.service.upgrade;

import sbgc.utils.ILogListener;

public class FirmwareDownloaderFactory
{
  
  public static IFirmwareDownloader getFirmwareDownloader(ILogListener logListener, IProgressListener progressListener)
  {
    IFirmwareDownloader downloader = new FirmwareDownloaderImpl(logListener, progressListener);
    return downloader;
  }
  
}
