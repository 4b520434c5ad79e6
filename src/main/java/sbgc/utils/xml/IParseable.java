package sbgc.utils.xml;

import org.xml.sax.Attributes;

/**
 * Receives the elements {@link XmlUtils#parse(byte[], IParseable)} reads.
 */
public interface IParseable {

    void onStartElement(String name, Attributes attributes);

    void onEndElement(String name, String content);
}
