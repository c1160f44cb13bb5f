/*
 * Makes TagSoup's JAXP parser available under this package through a factory method that creates a
 * parser and switches on or off each SAX feature given in a map.
 */
package editor.tagsoup.jaxp;

import java.util.Iterator;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * TagSoup's JAXP parser (org.ccil.cowan.tagsoup 1.2.1), reachable from SAXFactoryImpl's package.
 */
public class SAXParserImpl extends org.ccil.cowan.tagsoup.jaxp.SAXParserImpl {
    /**
     * Keys must be String feature names and values Boolean, or the casts throw ClassCastException;
     * a null map leaves every feature at its default.
     */
    public static SAXParserImpl newInstance(Map features) throws SAXException {
        SAXParserImpl parser = new SAXParserImpl();
        if (features != null) {
            Iterator it = features.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                parser.setFeature((String) entry.getKey(), ((Boolean) entry.getValue()).booleanValue());
            }
        }
        return parser;
    }
}
