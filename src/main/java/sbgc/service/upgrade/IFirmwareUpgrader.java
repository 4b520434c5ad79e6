/*
 * Defines the single start call that begins a firmware upgrade.
 */
package sbgc.service.upgrade;

public interface IFirmwareUpgrader
{

  public void start();
  
}
