/*
 * Wraps the JDK SAX parser so callers see each element as a start event with its attributes and an
 * end event with its trimmed text. A single buffer of character data is shared by the handler and
 * cleared at every start and end tag. As a result, an element's reported content is only the text
 * after its last child closed, or after its own start when it has no children: for
 * <a>x<b>y</b>z</a>, b reports "y" and a reports "z".
 */
package sbgc.utils.xml;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML helpers.
 */
public class XmlUtils {

    /**
     * Parses xml with a namespace-aware SAX parser, passing each element's local name, attributes
     * and text content to the parseable.
     */
    public static void parse(byte[] xml, final IParseable parseable) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes the parser fill localName, which is the name passed on;
        // without it SAX parsers may pass an empty localName.
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new ByteArrayInputStream(xml), new DefaultHandler() {
            private StringBuilder content = new StringBuilder();

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                content.setLength(0);
                parseable.onStartElement(localName, attributes);
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                content.append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                parseable.onEndElement(localName, content.toString().trim());
                content.setLength(0);
            }
        });
    }
}
