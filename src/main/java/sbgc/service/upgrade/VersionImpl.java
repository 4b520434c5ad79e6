/*
 * Holds a version as nullable ver and beta numbers and orders versions by one combined integer.
 */
package sbgc.service.upgrade;

public class VersionImpl implements IVersion
{
  
  private Integer ver = null;
  private Integer beta = null;
  
  public VersionImpl(Integer ver, Integer beta)
  {
    this.ver = ver;
    this.beta = beta;
  }
  
  public void setVer(Integer ver)
  {
    this.ver = ver;
  }
  
  public Integer getVer()
  {
    return ver;
  }
  
  public void setBeta(Integer beta)
  {
    this.beta = beta;
  }
  
  public Integer getBeta()
  {
    return beta;
  }
  
  public int getComparableVersion()
  {
    // ver 24 with beta 3 gives 24003, so betas below 1000 rank after the same ver and before the
    // next ver; null parts count as 0.
    int versionMain = 0;
    int versionBeta = 0;
    if (ver != null)
      versionMain = ver * 1000;
    if (beta != null)
      versionBeta = beta;
    return versionMain + versionBeta;
  }
  
  public int compareTo(IVersion version)
  {
    if (version != null) {
      if (this.getComparableVersion() > version.getComparableVersion())
        return 1;
      if (this.getComparableVersion() < version.getComparableVersion())
        return -1;
      return 0;
    }
    // Any version ranks above null.
    return 1;
  }
  
  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    if ((ver != null) && (ver > 0)) {
      // The last digit is the minor part, so ver 24 with beta 3 prints as "2.4 b3"; zero or null
      // parts are left out.
      buffer.append((ver / 10) + "." + (ver % 10));
    }
    if ((beta != null) && (beta > 0)) {
      buffer.append(" b" + beta);
    }
    return buffer.toString();
  }
  
}
