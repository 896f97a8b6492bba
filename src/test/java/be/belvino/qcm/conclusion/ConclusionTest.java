package be.belvino.qcm.conclusion;

import static be.belvino.qcm.Fixtures.QUIZ;
import static be.belvino.qcm.Fixtures.sequence;
import static org.junit.Assert.assertEquals;

import be.belvino.qcm.example.FolderExecutor;
import be.belvino.qcm.example.MemoryState;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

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
}
