/*
 * Runs each conclusion type against the example quiz folder. A MemoryState holds the answers, and
 * Host, an example FolderExecutor, stands in for the answers store, the request parameters and
 * page dispatch. Most tests build a two-question sequence through only, set answers on state, run
 * the conclusion through execute, and check the message, references or additional data that
 * result. The HTTP-backed types post to a local PageServer whose reply each test shapes from the
 * request it received.
 */
package be.belvino.qcm.conclusion;

import static be.belvino.qcm.Fixtures.QUIZ;
import static be.belvino.qcm.Fixtures.sequence;
import static be.belvino.qcm.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import be.belvino.qcm.InterfaceQCM;
import be.belvino.qcm.PageServer;
import be.belvino.qcm.example.FolderConclusionFactory;
import be.belvino.qcm.example.FolderExecutor;
import be.belvino.qcm.example.MemoryState;
import be.belvino.qcm.question.QuestionInfo;
import be.belvino.qcm.question.QuestionInfoMedia;
import be.belvino.qcm.sequence.SequenceDocument;
import be.belvino.util.ATomsNamespaceHelper;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.junit.Test;

public class ConclusionTest {

    /**
     * The example's executor, with an answers store that records what it is given, and a page to
     * dispatch to.
     */
    private static class Host extends FolderExecutor {
        /**
         * Every argument given to any InterfaceQCM method, in call order; the store tests expect
         * exactly 1 followed by the state.
         */
        final List<Object> stored = new ArrayList<Object>();
        /**
         * Parameters of the last dispatch call; null until a dispatch happens.
         */
        Map<String, Object> dispatched;
        /**
         * The page text dispatch hands back; tests set it before running a dispatching conclusion.
         */
        String page;

        Host() {
            super(QUIZ);
        }

        /**
         * The proxy answers every InterfaceQCM method by recording its arguments and returning 42,
         * which the store tests then expect as the store id.
         */
        public InterfaceQCM getQCM() {
            return (InterfaceQCM) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { InterfaceQCM.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        stored.addAll(Arrays.asList(args));
                        return 42;
                    }
                });
        }

        /**
         * Supplies user=ann, which the jsp test expects among the posted fields.
         */
        public Map<String, String[]> getOtherParameters() {
            return Collections.singletonMap("user", new String[] { "ann" });
        }

        /**
         * Records the parameters and returns page, so a test can check both what the conclusion
         * sent and what it did with the reply.
         */
        public String dispatch(String page, Map<String, Object> params) {
            dispatched = params;
            return this.page;
        }
    }

    /**
     * JUnit creates a new test instance for each test method, so host and state start empty in
     * every test.
     */
    private final Host host = new Host();
    private final MemoryState state = new MemoryState();

    /**
     * Builds the expected set of reference ids to compare with getReferences.
     */
    private static Set<Integer> ids(Integer... ids) {
        return new HashSet<Integer>(Arrays.asList(ids));
    }

    private Result execute(Conclusion c) {
        return c.execute(state, host);
    }

    /**
     * Places the conclusion after questions 11 and 14, so its constraints and the answers set on
     * state can refer to those ids; the sequence's first conclusion is returned.
     */
    private static Conclusion only(String conclusion) throws Exception {
        return sequence("<sequence><question><link idd='11'/></question><question><link idd='14'/></question>"
            + conclusion + "</sequence>").getconclusion(0);
    }

    @Test
    public void factoryCreatesEachTypeAndLoadsWhatItSaves() throws Exception {
        // The factory must report exactly these eleven types, and each created conclusion must
        // save to XML that loads back and saves again to the same text.
        Set<String> types = new HashSet<String>(Arrays.asList("list", "jsp", "jspdispatch", "answers", "store",
            "storedispatch", "message", "externalmessage", "allmessages", "allinfos", "answerswithmessage"));
        assertEquals(types, ConclusionFactory.getTypes());
        SequenceDocument doc = sequence("<sequence/>");
        ConclusionFactory factory = new FolderConclusionFactory(QUIZ);
        for (String type : types) {
            Conclusion c = factory.createConclusion(type, doc);
            assertEquals(type, c.getType());
            Element saved = c.saveXML();
            assertEquals(text(saved), text(factory.loadConclusion(saved, doc).saveXML()));
        }
        // An unknown type gives null.
        assertNull(factory.createConclusion("unknown", doc));
    }

    @Test
    public void messageGivesItsMessageWithItsType() throws Exception {
        Element message = execute(only("<conclusion type='message' messageType='tip'><message><p>Bye</p></message></conclusion>")).getMessage();
        assertEquals("tip", message.getAttributeValue("type"));
        assertEquals("Bye", message.getValue());
    }

    @Test
    public void listTakesListsAndLinksWhoseConstraintsPassElseTheDefaultList() throws Exception {
        Conclusion list = only("<conclusion type='list'><list>"
            + "<condition><constraint type='values' idd='11'><value>B</value></constraint></condition><link idd='200'/>"
            + "<link idd='202'><condition><constraint type='values' idd='14'><value>Y</value></constraint></condition></link>"
            + "</list><list default='true'><link idd='201'/></list></conclusion>");
        // 11=B meets the list's condition, but 14=N fails the condition on link 202, so only 200
        // comes back.
        state.answer(11, "B");
        state.answer(14, "N");
        assertEquals(ids(200), execute(list).getReferences());
        // 14=Y now meets the link's condition as well, adding 202.
        state.answer(14, "Y");
        assertEquals(ids(200, 202), execute(list).getReferences());
        // 11=A fails the first list's condition, so the default list's 201 is returned alone.
        state.answer(11, "A");
        assertEquals(ids(201), execute(list).getReferences());
        // Two ListReference objects with the same id must count as one in a HashSet.
        assertEquals(1, new HashSet<ListReference>(Arrays.asList(new ListReference(200), new ListReference(200))).size());
    }

    @Test
    public void defaultListKeepsLinksWithoutNames() throws Exception {
        // A default list returns its links even though none of them has a name.
        Conclusion list = only("<conclusion type='list'><list default='true'><link idd='200'/><link idd='201'/></list></conclusion>");
        assertEquals(ids(200, 201), execute(list).getReferences());
    }

    @Test
    public void categoryListKeepsItsReferencesOnceSavedUnderALocale() throws Exception {
        // Category 30 is expected to expand to references 300 to 302, and saving under French must
        // keep them.
        Conclusion list = only("<conclusion type='list'><list usecategory='30'/></conclusion>");
        list.setCurrentLocale(Locale.FRENCH);
        list.saveXML();
        assertEquals(ids(300, 301, 302), execute(list).getReferences());
        // Category 39 is expected to be unreadable: loading must fail with a RuntimeException
        // whose cause is an IOException.
        try {
            only("<conclusion type='list'><list usecategory='39'/></conclusion>");
            fail("category 39 cannot be read");
        } catch (RuntimeException expected) {
            assertTrue(expected.getCause() instanceof IOException);
        }
    }

    @Test
    public void answersWithMessageAddsTheMessageOfEachChosenAnswer() throws Exception {
        state.answer(11, "B");
        Element message = execute(only("<conclusion type='answerswithmessage'>"
            + "<question id='11'><message answer='B'>Good choice</message></question></conclusion>")).getMessage();
        // With 11=B the one chosen answer is marked correct and carries its message, and the
        // totals expected are one correct answer and a score of 2.
        Element answer = message.getChild("question").getChild("answers").getChild("answer");
        assertEquals("true", answer.getAttributeValue("correct"));
        assertEquals("Good choice", answer.getChildText("message"));
        assertEquals(1, message.getChildren("question").size());
        assertEquals("1", message.getChild("correct").getAttributeValue("correct"));
        assertEquals("2", message.getChild("score").getAttributeValue("score"));
    }

    @Test
    public void allMessagesGathersTheMessagesOfDoneMessageConclusions() throws Exception {
        // Only done message conclusions count. Conclusion 0 is a done message, 1 is a message
        // never marked done, and 2 is done but is a list, so only One, with its tip type, is
        // gathered.
        SequenceDocument doc = sequence("<sequence><conclusion type='message' messageType='tip'><message><p>One</p></message></conclusion>"
            + "<conclusion type='message'><message><p>Two</p></message></conclusion>"
            + "<conclusion type='list'><message><p>Three</p></message></conclusion><conclusion type='allmessages'/></sequence>");
        state.setConclusionDone(doc.getconclusion(0).getConclusionId());
        state.setConclusionDone(doc.getconclusion(2).getConclusionId());
        Element sequence = execute(doc.getconclusion(3)).getMessage().getChild("sequence");
        assertEquals(1, sequence.getChildren("message").size());
        assertEquals("One", sequence.getChild("message").getValue());
        assertEquals("tip", sequence.getChild("message").getAttributeValue("type"));
    }

    @Test
    public void allInfosListsTheSeenInfosOfTheSelectedTypes() throws Exception {
        SequenceDocument doc = sequence("<sequence><question><link idd='10'/></question><question><link idd='22'/></question>"
            + "<question><link idd='23'/></question><conclusion type='allinfos'><type>tip</type></conclusion></sequence>");
        // Answers each info question with its own info id, which marks that info as seen.
        for (int i = 0; i < 3; i++) {
            QuestionInfo info = (QuestionInfo) doc.getNode(i);
            state.answer(info.getId(), String.valueOf(info.getInfoId()));
        }
        ConclusionAllInfos infos = (ConclusionAllInfos) doc.getconclusion(0);
        // With tip selected only the question linked as 23 is listed; a null selection then lists
        // all three.
        Element sequence = execute(infos).getMessage().getChild("sequence");
        assertEquals(1, sequence.getChildren("question").size());
        assertEquals("23", sequence.getChild("question").getAttributeValue("idd"));
        infos.setSelectedTypes(null);
        sequence = execute(infos).getMessage().getChild("sequence");
        assertEquals(3, sequence.getChildren("question").size());
        // The second question, a media info, is expected to list media id 5.
        assertEquals("5", ((Element) sequence.getChildren("question").get(1)).getChild("media").getAttributeValue("id"));
        // a media with no name is listed and saved without one
        QuestionInfoMedia media = (QuestionInfoMedia) doc.getNode(1);
        media.setMediaName(null);
        sequence = execute(infos).getMessage().getChild("sequence");
        assertNull(((Element) sequence.getChildren("question").get(1)).getChild("media").getAttribute("name"));
        assertNull(media.saveQuestionXML().getChild("media").getAttribute("name"));
    }

    @Test
    public void externalMessageTakesThePathOfALibraryDocumentInTheCurrentLocale() throws Exception {
        Conclusion external = only("<conclusion type='externalmessage'><document id='400'/><messagepath>/library/advice</messagepath></conclusion>");
        // The advice path of document 400 is expected to give the fr_BE text.
        external.setCurrentLocale(new Locale("fr", "BE"));
        assertEquals("A boire jeune.", execute(external).getMessage().getValue());
        ((ConclusionExternalMessage) external).setDocument(999);
        // Document 999 is expected to give a message whose p carries the class error.
        assertEquals("error", execute(external).getMessage().getChild("p").getAttributeValue("class"));
    }

    @Test
    public void jspPostsTheAnswersAndReadsThePagesXml() throws Exception {
        // The page echoes the posted body inside the message, with & turned into spaces. It also
        // returns its path as the data named page and a link to 300, so one reply shows both what
        // was sent and how the reply is read.
        try (PageServer server = new PageServer((path, body) -> "<result><message><p>" + body.replace("&", " ")
            + "</p></message><datas><data name='page'>" + path + "</data></datas><links><link id='300'/></links>"
            + "<multiple>false</multiple></result>")) {
            SequenceDocument doc = sequence("<sequence><question><link idd='10'/></question><question><link idd='11'/></question>"
                + "<conclusion type='jsp' url='" + server.url("/result.jsp") + "'/></sequence>");
            // Answering 10 with its info id marks the info seen; only 11 is expected to appear in
            // the body, as ANSWER11.
            state.answer(10, String.valueOf(((QuestionInfo) doc.getNode(0)).getInfoId()));
            state.answer(11, "B");
            Conclusion jsp = doc.getconclusion(0);
            Result result = execute(jsp);
            List<String> sent = Arrays.asList(result.getMessage().getValue().split(" "));
            // Expected body: the session and the executor's other parameters, then the answer,
            // then the correct counts and score totals.
            assertEquals(Arrays.asList("ATOMS_SESSION=example", "user=ann", "ANSWER11=B", "CORRECTCOUNT=1", "CORRECTTOTAL=1",
                "SCORECOUNT=2", "SCORETOTAL=2"), sent);
            assertEquals("/result.jsp", state.getAdditionnalData("page"));
            assertEquals(ids(300), result.getReferences());
            // The reply's multiple=false must make the conclusion refuse a second run.
            assertFalse(jsp.allowMultipleExecute());
            ((ConclusionJSP) jsp).setJSPURL("result.html");
            // A URL that does not name a jsp is expected to give an error message instead of a
            // post.
            assertEquals("Error: no JSP", execute(jsp).getMessage().getValue());
        }
    }

    @Test
    public void storePostsToItsPageThenPutsTheAnswers() throws Exception {
        try (PageServer server = new PageServer((path, body) ->
            "<result><message><p>saved</p></message><datas><data name='by'>page</data></datas></result>")) {
            state.answer(11, "B");
            Result result = execute(only("<conclusion type='store' url='" + server.url("/store.jsp") + "' storeidname='storeid'/>"));
            // The reply is expected to be marked stored, with the proxy's 42 as storeId.
            assertEquals("true", result.getMessage().getAttributeValue("stored"));
            assertEquals("42", result.getMessage().getAttributeValue("storeId"));
            // The answers store got 1 and the state, and 42 is also kept in the data under the
            // name given by storeidname.
            assertEquals(Arrays.asList(1, state), host.stored);
            assertEquals("42", state.getAdditionnalData("storeid"));
            assertEquals("page", state.getAdditionnalData("by"));
        }
    }

    @Test
    public void jspDispatchHandsTheAnswersToTheExecutorsPage() throws Exception {
        host.page = "<result><message><p>dispatched</p></message><datas><data name='via'>dispatch</data></datas></result>";
        Conclusion dispatch = only("<conclusion type='jspdispatch' url='result.jsp'/>");
        assertEquals("dispatched", execute(dispatch).getMessage().getValue());
        assertEquals("dispatch", state.getAdditionnalData("via"));
        // The dispatch must pass this very state as ANSWERS and this very conclusion as
        // CONCLUSION.
        assertSame(state, host.dispatched.get("ANSWERS"));
        assertSame(dispatch, host.dispatched.get("CONCLUSION"));
    }

    @Test
    public void storeDispatchPutsTheAnswersUnlessThePageSaysNot() throws Exception {
        Conclusion store = only("<conclusion type='storedispatch' url='store.jsp'/>");
        // A store element set to false in the reply skips storing, so the proxy records nothing.
        host.page = "<result><store>false</store><message><p>not now</p></message></result>";
        assertEquals("false", execute(store).getMessage().getAttributeValue("stored"));
        assertTrue(host.stored.isEmpty());
        // Without that element the answers are stored and the message carries the proxy's id 42.
        host.page = "<result><message><p>kept</p></message></result>";
        Element message = execute(store).getMessage();
        assertEquals("kept", message.getValue());
        assertEquals("42", message.getAttributeValue("storeId"));
        assertEquals(Arrays.asList(1, state), host.stored);
    }

    @Test
    public void messageSavesNoTranslateWithoutTranslatedLocales() throws Exception {
        ConclusionMessage message = (ConclusionMessage) only("<conclusion type='message'>"
            + "<message a:translate='true' a:noTranslate='nl' xmlns:a='" + ATomsNamespaceHelper.NAMESPACE.getURI() + "'>"
            + "<message><p>Thanks</p></message></message></conclusion>");
        // Setting an nl message should remove nl from the no-translate list; with no locale left,
        // no noTranslate attribute is saved.
        message.setMessage(new Locale("nl"), new Element("message"));
        assertNull(message.saveXML().getChild("message").getAttribute("noTranslate", ATomsNamespaceHelper.NAMESPACE));
    }
}
