/*
 * Creates the upgrader for one serial port, with the listeners that receive its progress, log
 * lines, status text and final result.
 */
package sbgc.service.upgrade;

import sbgc.utils.ILogListener;

public class FirmwareUpgraderFactory
{

  public static IFirmwareUpgrader getFirmwareUpgrader(String port, IFirmwareUpgradeListener listener, ILogListener logListener, IStatusListener statusListener)
  {
    return new FirmwareUpgraderImpl(port, listener, logListener, statusListener);
  }
  
}
