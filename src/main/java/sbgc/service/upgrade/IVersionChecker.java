/*
 * Version check contract: register listeners, start a check, await it, then query hasError and
 * getError.
 */
package sbgc.service.upgrade;

public interface IVersionChecker
{

  public void addListener(IVersionCheckerListener listener);
  
  public boolean check();
  
  public void await();
  
  public boolean hasError();
  
  public String getError();
  
}
