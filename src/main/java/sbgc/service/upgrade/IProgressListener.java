/*
 * Callback that receives progress in percent; ProgressListenerFactory maps one listener's 0..100
 * onto a slice of another's.
 */
package sbgc.service.upgrade;

public interface IProgressListener
{

  public void onProgressChange(double percent);
  
}
