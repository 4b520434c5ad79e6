/*
 * Turns the version XML into a map from "firmware" and "gui" to versions, acting as the callback
 * target for XmlUtils.parse. It builds each version from its tag's ver and beta attributes. It
 * also formats an integer board version as text.
 */
package sbgc.service.upgrade;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

import sbgc.utils.Log;
import sbgc.utils.xml.IParseable;
import sbgc.utils.xml.XmlUtils;

public class VersionFactory implements IParseable
{
  
  private static final Log logger = new Log(Logger.getLogger(VersionFactory.class.getName()));
  
  public static final String[] versionTypes = { "firmware", "gui" };
  
  private HashMap<String, IVersion> parsedVersions = new HashMap<String, IVersion>();
  
  public static IVersion getVersion(Integer ver, Integer beta)
  {
    return new VersionImpl(ver, beta);
  }

  /**
   * Each call uses a fresh instance, so maps from separate parses are not shared.
   */
  public static HashMap<String, IVersion> parseVersionsFromXml(byte[] xml) throws Exception
  {
    VersionFactory factory = new VersionFactory();
    XmlUtils.parse(xml, factory);
    return factory.getParsedVersions();
  }
  
  public static IVersion parseVersionFromTagAttributes(Attributes attributes) throws Exception
  {
    Integer ver = null;
    Integer beta = null;
    // A missing attribute leaves its number null, while a value that is not an integer fails the
    // whole tag.
    for (int i = 0; i < attributes.getLength(); i++) {
      if ("ver".equalsIgnoreCase(attributes.getLocalName(i))) {
        String verValue = attributes.getValue(i);
        try {
          ver = new Integer(verValue);
        }
        catch (Exception e) {
          throw new Exception("Invalid value for \"ver\" attribute: " + verValue);
        }
      }
      else if ("beta".equalsIgnoreCase(attributes.getLocalName(i))) {
        String betaValue = attributes.getValue(i);
        try {
          beta = new Integer(betaValue);
        }
        catch (Exception e) {
          throw new Exception("Invalid value for \"beta\" attribute: " + betaValue);
        }
      }
    }
    return getVersion(ver, beta);
  }
  
  public HashMap<String, IVersion> getParsedVersions()
  {
    return parsedVersions;
  }
  
  @Override
  public void onStartElement(String name, Attributes attributes)
  {
    for (String versionType : versionTypes) {
      // Tag names match case-insensitively, but the key stored is the lower-case constant. A
      // repeated tag replaces the earlier entry, and a tag that fails to parse is logged and left
      // out.
      if (versionType.equalsIgnoreCase(name))
        try {
          parsedVersions.put(versionType, parseVersionFromTagAttributes(attributes));
        }
        catch (Exception e) {
          logger.error("Error parsing \"" + versionType + "\" tag: " + e.toString());
        }
    }
  }

  @Override
  public void onEndElement(String name, String content)
  {
  }
  
  public static String formatBoardVersion(int ver)
  {
    // The last digit is a flag and the two before it are major and minor: 301 gives extra 1, then
    // 30, so "3.0+3a"; 220 gives "2.2".
    int extra = ver % 10;
    ver /= 10;
    return (ver / 10) + "." + (ver%10) + (extra==1?"+3a":"");
  }
  
}
