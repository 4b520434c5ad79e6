/*
 * Callback that receives a text status each time it changes.
 */
package sbgc.service.upgrade;

public interface IStatusListener
{

  public void onStatusChange(String status);
  
}
