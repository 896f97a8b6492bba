/*
 * Maps conclusion type names to classes in a static registry and builds instances by reflection.
 * createConclusion uses a class's (Sequence) constructor. loadConclusion looks up the element's
 * type attribute and uses the (Element, Sequence) constructor, except that ConclusionList also
 * receives this factory. Subclasses supply the storage of library documents through the two
 * abstract methods.
 */
package be.belvino.qcm.conclusion;

import be.belvino.qcm.sequence.Sequence;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Factory for instanciation of conclusions.
 * Include all conclusion types in source code, but abstracts storage of
 * library documents.
 */
public abstract class ConclusionFactory
{
    /**
     * Concurrent map keyed by the names from getConclusionType; getTypes exposes its live key set.
     */
    private static final Map<String,Class<? extends Conclusion>> conclusions ;
    static
    {
        conclusions = new ConcurrentHashMap<String,Class<? extends Conclusion>>() ;
        addConclusion(ConclusionList.class) ;
        addConclusion(ConclusionJSP.class) ;
        addConclusion(ConclusionJSPDispatch.class) ;
        addConclusion(ConclusionAnswers.class) ;
        addConclusion(ConclusionStore.class) ;
        addConclusion(ConclusionStoreDispatch.class) ;
        addConclusion(ConclusionMessage.class) ;
        addConclusion(ConclusionExternalMessage.class) ;
        addConclusion(ConclusionAllMessages.class) ;
        addConclusion(ConclusionAllInfos.class) ;
        addConclusion(ConclusionAnswersWithMessage.class) ;
    }
    
    private static void addConclusion(Class<? extends Conclusion> c)
    {
        if (Conclusion.class.isAssignableFrom(c))
        {
            conclusions.put(getConclusionType(c),c) ;
        }
    }
    
    static String getConclusionType(Class<? extends Conclusion> c)
    {
        String fqn = c.getName() ;
        // Takes the lower-cased simple class name and drops a leading "conclusion", e.g.
        // ConclusionJSPDispatch gives jspdispatch and ConclusionAnswers gives answers.
        fqn = fqn.substring(fqn.lastIndexOf('.')+1).toLowerCase();
        if (fqn.startsWith("conclusion"))
            fqn = fqn.substring(10) ;
        return fqn ;
    }
    
    public static Set<String> getTypes()
    {
        return conclusions.keySet() ;
    }
    public Conclusion createConclusion(String type,Sequence parent)
    {
        Class<? extends Conclusion> c = conclusions.get(type) ;
        if (c != null)
        {
            try
            {
                return c.getConstructor(Sequence.class).newInstance(parent) ;
            } catch (Exception e)
            {
                e.printStackTrace() ;
            }
        }
        // Unknown types and failed constructions both return null.
        return null ;
    }
    public Conclusion loadConclusion(Element elem,Sequence parent)
    {
        Class<? extends Conclusion> c = conclusions.get(elem.getAttributeValue("type")) ;
        if (c != null)
        {
            if (ConclusionList.class.isAssignableFrom(c))
                return new ConclusionList(elem,parent,this) ;
            try
            {
                // Exceptions thrown inside the constructor arrive wrapped in
                // InvocationTargetException, which is checked, so they are printed and null is
                // returned rather than rethrown.
                return c.getConstructor(Element.class,Sequence.class).newInstance(elem,parent) ;
            } catch(RuntimeException e)
            {
                throw e ;
            } catch(Exception e)
            {
                e.printStackTrace() ;
            }
        }
        return null ;
    }

    public abstract Document getCategories(int catid) throws Exception ;
    public abstract List<String[]> getDocuments(int catid) throws Exception ;
}
