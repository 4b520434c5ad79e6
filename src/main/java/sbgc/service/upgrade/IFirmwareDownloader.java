/*
 * Interface whose download() returns a firmware file or throws on failure.
 */
package sbgc.service.upgrade;

import java.io.File;

public interface IFirmwareDownloader
{

  public File download() throws Exception;
  
}
