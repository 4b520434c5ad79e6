/*
 * Builds a version checker and runs one check with a single listener, optionally waiting for it to
 * finish.
 */
package sbgc.service.upgrade;

public class VersionCheckerFactory
{
  
  public static IVersionChecker getVersionChecker()
  {
    return new VersionCheckerImpl();
  }
  
  public static boolean check(IVersionCheckerListener listener, boolean wait) throws Exception
  {
    IVersionChecker checker = getVersionChecker();
    checker.addListener(listener);
    boolean result = checker.check();
    // Without the wait, the error is read right after the thread starts, so only the wait lets a
    // failure of this check show here.
    if (wait)
      checker.await();
    if (checker.hasError())
      throw new Exception(checker.getError());
    return result;
  }

  public static boolean checkAndWait(IVersionCheckerListener listener) throws Exception
  {
    return check(listener, true);
  }
  
  
  public static boolean check(IVersionCheckerListener listener) throws Exception
  {
    return check(listener, false);
  }

}
