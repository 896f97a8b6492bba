/*
 * Checks translated text on a sequence document: which text each current locale picks, how
 * no-translate lists survive saving and loading, and how QCMHelper.duplicateDefaultLocale rewrites
 * translated elements. The XML is written inline, and linked questions come from the example quiz
 * folder through Fixtures.
 */
package be.belvino.qcm;

import static be.belvino.qcm.Fixtures.QUIZ;
import static be.belvino.qcm.Fixtures.sequence;
import static be.belvino.qcm.Fixtures.xml;
import static org.junit.Assert.assertEquals;

import be.belvino.qcm.conclusion.ConclusionMessage;
import be.belvino.qcm.example.FolderConclusionFactory;
import be.belvino.qcm.example.FolderQuestionFactory;
import be.belvino.qcm.question.Question;
import be.belvino.qcm.sequence.SequenceDocument;
import be.belvino.util.ATomsNamespaceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jdom.Element;
import org.jdom.Namespace;
import org.junit.Test;

public class TranslationTest {

    /**
     * Binds the prefix a to the platform namespace URI, so a:translate and a:noTranslate parse in
     * the inline XML.
     */
    private static final String A = " xmlns:a='" + ATomsNamespaceHelper.NAMESPACE.getURI() + "'";

    @Test
    public void currentLocalePicksTranslationsWithFallback() throws Exception {
        // The name's translations use xml:lang children under a:translate, while the title and the
        // messages use a plain lang attribute. The question's label comes from document 10 in the
        // quiz folder.
        SequenceDocument doc = sequence("<sequence><name a:translate='true'" + A + "><name>Quiz</name><name xml:lang='fr'>Questionnaire</name></name>"
            + "<title>Title</title><title lang='fr'>Titre</title><question><link idd='10'/></question>"
            + "<conclusion type='message'><message><p>Bye</p></message><message lang='fr_BE'><p>Au revoir</p></message></conclusion></sequence>");
        doc.setCurrentLocale(new Locale("fr", "BE"));
        assertEquals("Questionnaire", doc.getName());
        assertEquals("Titre", doc.getTitle());
        assertEquals("Bienvenue au quiz du vin.", ((Question) doc.getNode(0)).getLabel().getValue());
        assertEquals("Au revoir", ((ConclusionMessage) doc.getconclusion(0)).getMessage().getValue());
        // German has no translation of the name, title or label, so each falls back to its
        // untranslated default.
        doc.setCurrentLocale(Locale.GERMAN);
        assertEquals("Quiz", doc.getName());
        assertEquals("Title", doc.getTitle());
        assertEquals("Welcome to the wine quiz.", ((Question) doc.getNode(0)).getLabel().getValue());
        // a conclusion message is taken for its exact locale only
        assertEquals("", ((ConclusionMessage) doc.getconclusion(0)).getMessage().getValue());
    }

    @Test
    public void noTranslateLocalesWithoutATranslationAreSavedAndLoadedAgain() throws Exception {
        SequenceDocument doc = sequence("<sequence><name a:translate='true' a:noTranslate='de nl'" + A + "><name>Quiz</name></name>"
            + "<title a:translate='true' a:noTranslate='de'" + A + "><title>Quiz</title></title></sequence>");
        // Feeding the loaded title list back in must leave it as the single de locale.
        doc.setTitlesNoTranslate(doc.getTitlesNoTranslate());
        assertEquals(Collections.singleton(Locale.GERMAN), doc.getTitlesNoTranslate());
        // Giving nl a name translation should drop nl from the names' no-translate list across a
        // save and load, leaving only de.
        doc.setName(new Locale("nl"), "Vragenlijst");
        SequenceDocument again = new SequenceDocument(new FolderQuestionFactory(QUIZ), new FolderConclusionFactory(QUIZ), 1, doc.saveSequenceXML());
        assertEquals(Collections.singleton(Locale.GERMAN), again.getNamesNoTranslate());
        assertEquals("Vragenlijst", again.getName(new Locale("nl")));
    }

    /**
     * Renders each element as its xml:lang value then its text, with "null" where xml:lang is
     * absent, so both order and added copies show in one list.
     */
    private static List<String> describe(List<?> elements) {
        List<String> out = new ArrayList<String>();
        for (Object o : elements) {
            out.add(((Element) o).getAttributeValue("lang", Namespace.XML_NAMESPACE) + " " + ((Element) o).getText());
        }
        return out;
    }

    @Test
    public void duplicateDefaultLocaleMakesTheDefaultLanguageTheUntranslatedOne() throws Exception {
        Element root = xml("<root" + A + "><label a:translate='true'><label>Old</label><label xml:lang='en'>English</label>"
            + "<label xml:lang='fr'>French</label></label><conclusion type='list'><list><link a:idd='1' xml:lang='fr'>un</link>"
            + "<link a:idd='1'>one</link><link a:idd='1' xml:lang='en'>one</link><link a:idd='2' xml:lang='fr'>deux</link></list>"
            + "<list default='true'><link a:idd='3'>three</link></list></conclusion></root>");
        // Expected with fr as default: the label loses its untranslated Old, and a copy of French
        // without xml:lang is appended. The untranslated link of idd 1 is replaced by a copy of
        // the fr one placed after the others, idd 2 gains such a copy, and idd 3, which has no fr
        // link, keeps its text.
        QCMHelper.duplicateDefaultLocale(root, "fr");
        assertEquals(Arrays.asList("en English", "fr French", "null French"), describe(root.getChild("label").getChildren()));
        List<Object> links = new ArrayList<Object>();
        for (Object list : root.getChild("conclusion").getChildren()) {
            links.addAll(((Element) list).getChildren());
        }
        assertEquals(Arrays.asList("fr un", "en one", "null un", "fr deux", "null deux", "null three"), describe(links));
    }
}
