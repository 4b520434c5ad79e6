/*
 * Interface that writes the given firmware file through the named port, throwing on failure.
 */
package sbgc.service.upgrade;

import java.io.File;

public interface IFirmwareWriter
{

  public void write(String port, File firmware) throws Exception;
  
}
