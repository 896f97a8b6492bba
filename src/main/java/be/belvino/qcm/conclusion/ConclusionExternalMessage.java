/*
 * Shows a message taken from a library document. The conclusion stores a document id and an XPath.
 * getMessage asks the executor for that document and selects the first matching node. When that
 * node is an Element, it optionally picks a locale-specific variant and returns it renamed to
 * message. setMessagePath compiles the path before storing it, so the stored path and the compiled
 * xpath stay in step.
 */
package be.belvino.qcm.conclusion;

import be.belvino.qcm.sequence.Sequence;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.JDomHelper;
import be.belvino.util.LocaleMap;
import be.belvino.util.StringHelper;

import java.util.List;
import java.util.Locale;

import org.jaxen.JaxenException;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public class ConclusionExternalMessage extends Conclusion
{
    /**
     * -1 means no document, in which case getMessage returns null.
     */
    private int idd ;
    private String messagepath ;
    private JDOMXPath xpath ;

    public ConclusionExternalMessage(Sequence seq)
    {
        super(seq) ;
        idd = -1 ;
        try
        {
            setMessagePath("/") ;
        } catch (JaxenException e)
        {
            e.printStackTrace() ;
        }
    }
    public ConclusionExternalMessage(Element elem,Sequence seq) throws JaxenException
    {
        super(elem,seq) ;
        // Reads the plain id attribute of the document child; the namespaced idd that saveXML also
        // writes is not read back.
        idd = StringHelper.parseInt(JDomHelper.getChildAttribute(elem, "document", "id"),-1) ;
        String path = StringHelper.getStringOrNull(elem.getChildText("messagepath")) ;
        if (path == null) path = "/" ;
        setMessagePath(path) ;
    }

    public int getDocument()
    {
        return idd ;
    }
    public void setDocument(int docid)
    {
        idd = docid ;
    }
    public String getMessagePath()
    {
        return messagepath ;
    }
    public void setMessagePath(String path) throws JaxenException
    {
        xpath = JDomHelper.getXPath(path) ;
        messagepath = path ;
    }
    
    public Element getMessage(ConclusionExecutor exec)
    {
        if (idd > -1)
        {
            Object po ;
            try
            {
                Document doc = exec.getDocument(idd) ;
                po = xpath.selectSingleNode(doc) ;
            } catch (Exception e)
            {
                // Fetch or selection failures become a message with an error paragraph holding the
                // exception text instead of propagating.
                return new Element("message").addContent(new Element("p").setAttribute("class","error").setText(e.toString())) ;
            }
            // Only an Element selection produces a message; any other node, such as the document
            // node that "/" selects, yields null.
            if (po instanceof Element)
            {
                Element message = (Element) po ;
                Locale loc = getCurrentLocale() ;
                if (loc != null && "true".equals(message.getAttributeValue("translate",ATomsNamespaceHelper.NAMESPACE)))
                {
                    LocaleMap<Element> map = new LocaleMap<Element>() ;
                    // The variants are the children sharing the selected element's name and
                    // namespace, keyed by xml:lang with underscores turned into hyphens (fr_BE
                    // becomes fr-BE); a child without xml:lang is stored under the null key.
                    for (Element nmsg: (List<Element>)message.getChildren(message.getName(),message.getNamespace()))
                    {
                        String l = nmsg.getAttributeValue("lang",Namespace.XML_NAMESPACE) ;
                        if (l == null)
                        {
                            map.put(null,nmsg) ;
                        }
                        else
                        {
                            map.put(StringHelper.parseLocale(l.replaceAll("_", "-")),nmsg) ;
                        }
                    }
                    message = map.get(loc) ;
                }
                if (message != null)
                {
                    // The rename is done in place, and the element stays attached to the document
                    // the executor returned.
                    message.setName("message") ;
                    return message ;
                }
            }
        }
        return null ;
    }
    
    public Result execute(AnswerList answers, ConclusionExecutor exec)
    {
        Element message = getMessage(exec) ;
        if (message != null)
            return new Result(message) ;
        // Without a message an empty Result is returned.
        return new Result() ;
    }
    public Element saveXML()
    {
        Element ret = super.saveXML() ;
        Element doc = new Element("document") ;
        doc.setAttribute("id",String.valueOf(idd)) ;
        doc.setAttribute("idd",String.valueOf(idd),ATomsNamespaceHelper.NAMESPACE) ;
        ret.addContent(doc) ;
        ret.addContent(new Element("messagepath").setText(messagepath)) ;
        return ret ;
    }
}
