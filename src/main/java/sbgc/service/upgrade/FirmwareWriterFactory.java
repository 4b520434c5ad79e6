/*
 * Creates the firmware writer with the log and progress listeners it reports to.
 */
package sbgc.service.upgrade;

import sbgc.utils.ILogListener;

public class FirmwareWriterFactory
{
  
  public static IFirmwareWriter getFirmwareWriter(ILogListener listener, IProgressListener progressListener)
  {
    return new FirmwareWriterImpl(listener, progressListener);
  }

}
