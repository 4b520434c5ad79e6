/*
 * Describes a version as a main number and a beta number that can be compared.
 */
package sbgc.service.upgrade;

public interface IVersion
{

  Integer getVer();
  
  Integer getBeta();
  
  int getComparableVersion();
  
  int compareTo(IVersion version);
  
}
