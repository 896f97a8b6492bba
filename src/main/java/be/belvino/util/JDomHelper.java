package be.belvino.util;

import org.jaxen.JaxenException;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Element;

/**
 * Static helpers on JDOM elements.
 */
public class JDomHelper {
    // do not instanciate me
    private JDomHelper() { }

    /**
     * The attribute of the named child, or null without that child.
     */
    public static String getChildAttribute(Element e, String child, String attr) {
        Element c = e.getChild(child);
        return c == null ? null : c.getAttributeValue(attr);
    }

    public static JDOMXPath getXPath(String path) throws JaxenException {
        return new JDOMXPath(path);
    }

    /**
     * The text of all descendants, as Element.getValue().
     */
    public static String getAllTexts(Element e) {
        return e.getValue();
    }

    public static void getAllTexts(StringBuffer buf, Element e) {
        buf.append(e.getValue());
    }
}
