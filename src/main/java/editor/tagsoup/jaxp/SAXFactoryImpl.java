/*
 * Creates JAXP SAX parsers backed by SAXParserImpl and remembers the feature settings made on the
 * factory so that each new parser gets them. setFeature first applies a name and value to a lazily
 * built prototype parser, so an unknown or unsupported feature throws before it is stored.
 * getFeature answers from that same prototype. newSAXParser passes the stored map to
 * SAXParserImpl.newInstance and rethrows any SAXException as a ParserConfigurationException
 * carrying its message.
 */
package editor.tagsoup.jaxp;

import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class SAXFactoryImpl extends SAXParserFactory {

    /** Prototype parser for validation, features... */
    private SAXParserImpl prototypeParser = null;

    /** My features. */
    private HashMap features = null;

    public SAXParser newSAXParser() throws ParserConfigurationException {
        try {
            return SAXParserImpl.newInstance(features);
        } catch (SAXException e) {
            throw new ParserConfigurationException(e.getMessage());
        }
    }

    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException,
            SAXNotSupportedException {
        // Test the feature name on our prototype parser.
        getPrototype().setFeature(name, value);

        // Store the feature name/value for later.
        if (features == null) features = new LinkedHashMap();
        // LinkedHashMap keeps insertion order, and setting the same name again replaces its value
        // without moving its position.
        features.put(name, (value ? Boolean.TRUE : Boolean.FALSE));
    }

    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException,
            SAXNotSupportedException {
        // Ask the prototype parser.
        return getPrototype().getFeature(name);
    }

    /**
     * Built on first use and then reused for every feature check; newSAXParser never returns this
     * instance.
     */
    private SAXParserImpl getPrototype() {
        if (prototypeParser == null) {
            prototypeParser = new SAXParserImpl();
        }
        return prototypeParser;
    }
}
