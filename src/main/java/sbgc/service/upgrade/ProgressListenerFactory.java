package sbgc.service.upgrade;

public class ProgressListenerFactory
{

  /**
   * Returns a listener whose own 0..100 percent maps onto start..start+range of the parent: with
   * start 50 and range 50, 40 percent becomes 70.
   */
  public static IProgressListener getProgressListener(final double start, final double range, final IProgressListener parent)
  {
    return new IProgressListener() {
      public void onProgressChange(double percent)
      {
        parent.onProgressChange(start + range * percent / 100);
      }
    };
  }
  
}
