package sbgc.service.upgrade;

public interface IFirmwareUpgradeListener extends IProgressListener
{

  /**
   * Called once when the upgrade ends: null on success, otherwise the failure.
   */
  public void onFirmwareUpgradeEnd(Exception exception);
  
}
