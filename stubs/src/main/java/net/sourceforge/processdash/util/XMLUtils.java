// Stand-in for the host dashboard: XML parsing, handed on to the JDK's DOM parser.
package net.sourceforge.processdash.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtils {

    public static Document parse(String xml) throws SAXException, IOException {
        return newBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** Reads the document; the stream is left open. */
    public static Document parse(InputStream in) throws SAXException, IOException {
        return newBuilder().parse(in);
    }

    /** The element children of the element, in document order. */
    public static List<Element> getChildElements(Element e) {
        List<Element> result = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                result.add((Element) n);
        }
        return result;
    }

    private static DocumentBuilder newBuilder() throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
    }
}
