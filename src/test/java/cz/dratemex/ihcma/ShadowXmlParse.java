package cz.dratemex.ihcma;

import android.util.Xml;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Host part: Robolectric has no native Expat behind android.util.Xml.parse, so the JDK's SAX
 * parser (namespace aware, as the platform's is) does the parse here.
 */
@Implements(Xml.class)
public class ShadowXmlParse {

    @Implementation
    public static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (javax.xml.parsers.ParserConfigurationException | java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
