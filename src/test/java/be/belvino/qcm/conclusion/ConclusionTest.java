package be.belvino.qcm.conclusion;

import static be.belvino.qcm.Fixtures.QUIZ;
import static be.belvino.qcm.Fixtures.sequence;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import be.belvino.qcm.example.FolderExecutor;
import be.belvino.qcm.example.MemoryState;
import be.belvino.util.ATomsNamespaceHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.jdom.Element;
import org.junit.Test;

public class ConclusionTest {

    private static Set<Integer> ids(Integer... ids) {
        return new HashSet<Integer>(Arrays.asList(ids));
    }

    private static Result execute(Conclusion c, MemoryState state) {
        return c.execute(state, new FolderExecutor(QUIZ));
    }

    @Test
    public void defaultListKeepsLinksWithoutNames() throws Exception {
        Conclusion list = sequence("<sequence><conclusion type='list'>"
            + "<list default='true'><link idd='200'/><link idd='201'/></list></conclusion></sequence>").getconclusion(0);
        assertEquals(ids(200, 201), execute(list, new MemoryState()).getReferences());
    }

    @Test
    public void categoryListKeepsItsReferencesOnceSavedUnderALocale() throws Exception {
        Conclusion list = sequence("<sequence><conclusion type='list'><list usecategory='30'/></conclusion></sequence>").getconclusion(0);
        list.setCurrentLocale(Locale.FRENCH);
        list.saveXML();
        assertEquals(ids(300, 301, 302), execute(list, new MemoryState()).getReferences());
    }

    @Test
    public void messageSavesNoTranslateWithoutTranslatedLocales() throws Exception {
        ConclusionMessage message = (ConclusionMessage) sequence("<sequence><conclusion type='message'>"
            + "<message a:translate='true' a:noTranslate='nl' xmlns:a='" + ATomsNamespaceHelper.NAMESPACE.getURI() + "'>"
            + "<message><p>Thanks</p></message></message></conclusion></sequence>").getconclusion(0);
        message.setMessage(new Locale("nl"), new Element("message"));
        assertNull(message.saveXML().getChild("message").getAttribute("noTranslate", ATomsNamespaceHelper.NAMESPACE));
    }
}
