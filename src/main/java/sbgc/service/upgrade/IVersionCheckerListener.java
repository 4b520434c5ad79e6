/*
 * Callbacks for the start and end of a version check and for the latest firmware and GUI versions
 * found.
 */
package sbgc.service.upgrade;

public interface IVersionCheckerListener
{

  public void onStartCheck();
  
  public void onEndCheck();
  
  public void onLatestFirmwareVersion(IVersion firmwareVersion);
  
  public void onLatestGuiVersion(IVersion guiVersion);
  
  
}
