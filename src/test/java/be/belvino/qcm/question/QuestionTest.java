/*
 * Checks question types loaded from the quiz folder by idd. It covers save and reload, correctness
 * and scoring, which answers count as answering a question, timing values, and tree answers loaded
 * from a URL. Answers are always given through a fresh MemoryState, so each check sees only the
 * question under test.
 */
package be.belvino.qcm.question;

import static be.belvino.qcm.Fixtures.QUIZ;
import static be.belvino.qcm.Fixtures.sequence;
import static be.belvino.qcm.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import be.belvino.qcm.PageServer;
import be.belvino.qcm.example.FolderQuestionFactory;
import be.belvino.qcm.example.MemoryState;
import be.belvino.qcm.sequence.SequenceDocument;

import java.io.IOException;
import java.text.ParseException;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;

public class QuestionTest {

    private static Question load(int idd) throws Exception {
        return new FolderQuestionFactory(QUIZ).createQuestion(idd);
    }

    /**
     * The state holds only this question's answer, so isAnsweredBy sees nothing else.
     */
    private static boolean answered(Question q, String... values) {
        MemoryState state = new MemoryState();
        state.answer(q.getId(), values);
        return q.isAnsweredBy(state);
    }

    @Test
    public void eachTypeLoadsAndLoadsWhatItSaves() throws Exception {
        // ids and types are paired by index, so idd 13 must load as order.
        int[] ids = { 10, 22, 23, 14, 20, 11, 24, 25, 26, 27, 12, 21, 13, 28 };
        String[] types = { "info", "infomedia", "infotype", "multiple", "tree", "multiplecorrect", "multiplecorrect",
            "treecorrect", "libre", "libreconstrained", "libreconstrainedscored", "multiplescored", "order", "orderscored" };
        FolderQuestionFactory factory = new FolderQuestionFactory(QUIZ);
        for (int i = 0; i < ids.length; i++) {
            Question q = factory.createQuestion(ids[i]);
            assertEquals(types[i], q.getType());
            Element saved = q.saveQuestionXML();
            // Reloads from the saved element alone, with no name and the folder as base, and
            // compares two saves as text.
            Question again = factory.createQuestion(saved.getAttributeValue("type"), ids[i], new Document(saved), null, QUIZ.toURI().toURL());
            assertEquals(text(saved), text(again.saveQuestionXML()));
        }
        assertTrue(load(24).isTimed());
    }

    @Test
    public void multipleCorrectChecksExactAnswersOnlyWhenAsked() throws Exception {
        QuestionMultipleCorrect q = (QuestionMultipleCorrect) load(11);
        String[] merlotAndChardonnay = { "B", "A" };
        // By default choosing Chardonnay too still counts as correct, since Merlot is chosen.
        assertTrue(q.isCorrect(merlotAndChardonnay));
        q.setExactCorrectAnswers(true);
        // With exact answers on, the set chosen must match the correct set, so B alone passes and
        // B with A fails.
        assertFalse(q.isCorrect(merlotAndChardonnay));
        assertTrue(q.isCorrect(new String[] { "B" }));
        Element post = q.getPostMessage(merlotAndChardonnay);
        assertEquals("false", post.getAttributeValue("correct"));
        assertEquals("No, Merlot is the red one.", post.getChild("message").getValue());
        // The answer child names the correct value, Merlot, not what was chosen.
        assertEquals("Merlot", post.getChild("answer").getValue());
    }

    @Test
    public void treeCorrectListsTheCorrectNestedAnswersOfAWrongChoice() throws Exception {
        QuestionTreeCorrect q = (QuestionTreeCorrect) load(25);
        assertTrue(q.isCorrect(new String[] { "BDX" }));
        Element post = q.getPostMessage(new String[] { "BGY" });
        assertEquals("false", post.getAttributeValue("correct"));
        assertEquals("0", post.getAttributeValue("score"));
        assertEquals("Bordeaux", post.getChild("answer").getValue());
    }

    @Test
    public void orderNeedsEveryValueRankedOnce() throws Exception {
        QuestionOrder q = (QuestionOrder) load(13);
        // Answers read rank-value. All three values ranked once with ranks 1 to 3 answers the
        // question.
        assertTrue(answered(q, "1-A", "2-B", "3-C"));
        assertFalse(answered(q, "1-A", "2-B"));
        // Rank 1 used twice is refused until setAllowDuplicate(true).
        assertFalse(answered(q, "1-A", "1-B", "3-C"));
        // Rank 4 is past the three values; 1A has no dash.
        assertFalse(answered(q, "1-A", "2-B", "4-C"));
        assertFalse(answered(q, "1A", "2-B", "3-C"));
        q.setAllowDuplicate(true);
        assertTrue(answered(q, "1-A", "1-B", "3-C"));
        q.clone().setMessageDuplicated(null, new Element("p").setText("twice"));
        // Setting the message on a clone leaves the original's messages empty.
        assertTrue(q.getMessagesDuplicated().isEmpty());
        q.addAnswer(new SingleValueAnswer("D-1"));
        // The value D-1 is read from 4-D-1, so only the first dash splits rank from value.
        assertTrue(answered(q, "1-A", "2-B", "3-C", "4-D-1"));
        // A partial order, B second and A first, scores 3.
        assertEquals(3, ((QuestionOrderScored) load(28)).getScore(new String[] { "2-B", "1-A" }));
    }

    @Test
    public void freeAnswersMustBeNonBlankAndMatchTheirPattern() throws Exception {
        // Blank text does not answer a free question.
        assertFalse(answered(load(26), "  "));
        assertTrue(answered(load(26), "Fruity"));
        assertTrue(answered(load(27), "12"));
        assertFalse(answered(load(27), "12a"));
        Element noPattern = load(27).saveQuestionXML();
        noPattern.getChild("answer").removeAttribute("regex");
        // With the regex attribute removed, any text answers, and the save leaves the attribute
        // out.
        Question free = new FolderQuestionFactory(QUIZ).createQuestion("libreconstrained", 27, new Document(noPattern), null, null);
        assertTrue(answered(free, "12a"));
        assertNull(free.saveQuestionXML().getChild("answer").getAttribute("regex"));
    }

    @Test
    public void infoIsSeenByItsPlacementsInfoId() throws Exception {
        SequenceDocument doc = sequence("<sequence><question><link idd='10'/></question><question><link idd='10'/></question></sequence>");
        QuestionInfo first = (QuestionInfo) doc.getNode(0);
        // Both placements load idd 10, but each gets its own info id.
        QuestionInfo second = (QuestionInfo) doc.getNode(1);
        assertTrue(answered(first, String.valueOf(first.getInfoId())));
        // The first placement's info id does not answer the second.
        assertFalse(answered(second, String.valueOf(first.getInfoId())));
    }

    @Test
    public void scoreExpressionScoresEachAnswer() throws Exception {
        QuestionLibreConstrainedScored q = (QuestionLibreConstrainedScored) load(12);
        assertEquals(5, q.getScore("Paris"));
        assertEquals(1, q.getScore("Rome"));
        // Paris alone scores 5 and Rome 1. Both together are expected to give 5, not the sum 6.
        assertEquals(5, q.getScore(new String[] { "Rome", "Paris" }));
        try {
            q.setExpression("answer ==");
            fail("malformed expression");
        } catch (ParseException expected) {
            // A failed parse leaves the earlier expression in use.
            assertEquals(5, q.getScore("Paris"));
        }
        q.setExpression("unknown + 1");
        // An expression naming an unknown variable scores 0 instead of throwing.
        assertEquals(0, q.getScore("Paris"));
    }

    @Test
    public void timedQuestionRecordsItsStartAndEnd() throws Exception {
        Question q = load(24);
        MemoryState state = new MemoryState();
        // The first send records start; the question is not answered before an answer exists.
        q.sendQuestion(state);
        String start = state.getValue(24, "start");
        assertNotNull(start);
        assertFalse(q.isAnsweredBy(state));
        assertNull(state.getValue(24, "end"));
        state.answer(24, "A");
        // A second send after answering adds end and keeps the first start, so end is at least
        // start.
        q.sendQuestion(state);
        assertTrue(q.isAnsweredBy(state));
        assertEquals(start, state.getValue(24, "start"));
        assertTrue(Long.parseLong(state.getValue(24, "end")) >= Long.parseLong(start));
    }

    @Test
    public void treeLoadsItsAnswersFromARelativeOrAnAbsoluteUrl() throws Exception {
        QuestionTree tree = (QuestionTree) load(20);
        // Read from the loadfrom path relative to the folder: two top answers, the first with two
        // nested ones.
        assertEquals(2, tree.getAnswerCount());
        assertEquals(2, tree.getAnswer(0).getAnswerCount());
        try (PageServer server = new PageServer(new PageServer.Page() {
            public String answer(String path, String body) throws IOException {
                // path.substring(1) strips the leading slash, so /ES returns one item with code
                // ES.
                return "<items><item code='" + path.substring(1) + "'/></items>";
            }
        })) {
            tree.setLoadFrom(server.url("/ES"));
            // Loading from the URL replaces the two answers from the folder with the single one
            // served.
            assertEquals(1, tree.getAnswerCount());
            assertEquals("ES", tree.getAnswer(0).getValues());
        }
    }

    @Test
    public void cloningATreeLeavesTheOriginalsAnswers() throws Exception {
        QuestionTree tree = (QuestionTree) load(20);
        tree.addAnswer(new Answer());
        tree.clone();
        // The original keeps its two loaded answers plus the added one after cloning.
        assertEquals(3, tree.getAnswerCount());
    }

    @Test
    public void scoredConstraintKeepsScoresOfOfferedValuesOnlyAndGivesNoAnswerZero() throws Exception {
        // Expected 2 as the highest score of question 21.
        assertEquals(2, ((QuestionMultipleScored) load(21)).getScoreMax());
        assertEquals(0, ((QuestionMultipleScored) load(21)).getScore(new String[0]));
    }
}
