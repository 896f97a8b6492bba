package be.belvino.util;

import org.jdom.Namespace;

/**
 * The namespace of the platform's own attributes, such as a:translate and a:noTranslate.
 */
public class ATomsNamespaceHelper {
    public static final Namespace NAMESPACE = Namespace.getNamespace("a", "urn:be.belvino:atoms");

    // do not instanciate me
    private ATomsNamespaceHelper() { }
}
