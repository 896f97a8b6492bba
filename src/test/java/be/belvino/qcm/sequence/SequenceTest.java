/*
 * Checks sequence trees: loading and saving, which elements getNextElements offers, and when
 * isNotFinished turns false. Constraints, random draws, question counts and conclusions each
 * change what is offered, so each test builds a small tree and drives it with a fresh MemoryState.
 * Two tests then change a clone and expect the original and the copy to stay apart.
 */
package be.belvino.qcm.sequence;

import static be.belvino.qcm.Fixtures.QUIZ;
import static be.belvino.qcm.Fixtures.sequence;
import static be.belvino.qcm.Fixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import be.belvino.qcm.constraint.Constraint;
import be.belvino.qcm.constraint.ConstraintCorrectAnswerCount;
import be.belvino.qcm.conclusion.ConclusionMessage;
import be.belvino.qcm.example.FolderConclusionFactory;
import be.belvino.qcm.example.FolderQuestionFactory;
import be.belvino.qcm.example.MemoryState;
import be.belvino.qcm.example.Quiz;
import be.belvino.qcm.question.Question;
import be.belvino.qcm.sequence.Sequence.NewlyAnswerredQuestion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jdom.Element;
import org.junit.Test;

public class SequenceTest {

    /**
     * Keeps only question ids, in iteration order, dropping conclusions and post messages.
     */
    private static List<Integer> questions(Collection<?> elements) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Object o : elements) {
            if (o instanceof Question) {
                ids.add(((Question) o).getId());
            }
        }
        return ids;
    }

    @Test
    public void loadsTheQuizAndLoadsWhatItSavesToTheSameTree() throws Exception {
        SequenceDocument doc = Quiz.loadSequence(QUIZ);
        assertEquals("Wine quiz", doc.getTitle());
        assertEquals(5, doc.getNodeCount());
        Sequence bonus = (Sequence) doc.getNode(4);
        assertEquals("Bonus", bonus.getName());
        assertTrue(bonus.getConstraint(0) instanceof ConstraintCorrectAnswerCount);
        assertEquals(3, doc.getConclusionCount());
        // All questions of the quiz, including those of the bonus sub-sequence, in tree order.
        assertEquals(Arrays.asList(10, 11, 12, 13, 14), questions(doc.getAllQuestions()));

        Element saved = doc.saveSequenceXML();
        SequenceDocument again = new SequenceDocument(new FolderQuestionFactory(QUIZ), new FolderConclusionFactory(QUIZ), 1, saved);
        // The saved tree is reloaded with new factories and must save to the same text.
        assertEquals(text(saved), text(again.saveSequenceXML()));
    }

    @Test
    public void questionCountLimitsCountedQuestionsAndInfosCountOnlyWhenAsked() throws Exception {
        SequenceDocument doc = sequence("<sequence questioncount='2'><question><link idd='10'/></question>"
            + "<question><link idd='14'/></question><question><link idd='21'/></question><question><link idd='26'/></question></sequence>");
        // With questioncount 2, info 10 is not counted, so two counted questions, 14 and 21, are
        // reached after it and 26 is left out.
        assertEquals(Arrays.asList(10, 14, 21), questions(doc.getNextElements(new MemoryState())));
        doc.setCountInfos(true);
        // Once infos count, 10 uses one of the two places, so only 10 and 14 are offered.
        assertEquals(Arrays.asList(10, 14), questions(doc.getNextElements(new MemoryState())));
    }

    @Test
    public void randomSequenceDrawsItsCountOnceAndStopsThere() throws Exception {
        SequenceDocument doc = sequence("<sequence random='true' randommin='2' randommax='2' questioncount='9'>"
            + "<question><link idd='14'/></question><question><link idd='21'/></question><question><link idd='26'/></question></sequence>");
        MemoryState state = new MemoryState();
        List<Integer> offered = questions(doc.getNextElements(state));
        assertEquals(2, offered.size());
        // Min and max are both 2, so 2 of the 3 questions are drawn. The draw is stored under id 1
        // as randomcount0, so later calls reuse it.
        assertEquals("2", state.getValue(1, "randomcount0"));
        for (int id : offered) {
            state.answer(id, "x");
        }
        // With both drawn questions answered, the sequence is finished even though questioncount 9
        // is not reached and one question was never offered.
        assertFalse(doc.isNotFinished(state));

        // a copy of a random sub-sequence added to the tree keeps a count of its own
        SequenceDocument nested = sequence("<sequence questioncount='9'><sequence random='true' randommin='1' randommax='1'>"
            + "<question><link idd='14'/></question><question><link idd='21'/></question></sequence></sequence>");
        // The clone is added next to its original, giving two random sub-sequences.
        nested.addNode(((Sequence) nested.getNode(0)).clone());
        state = new MemoryState();
        nested.getNextElements(state);
        assertEquals("1", state.getValue(1, "randomcount1"));
        // Each random sequence stores its draw under its own key, randomcount1 and randomcount2.
        assertEquals("1", state.getValue(1, "randomcount2"));
    }

    @Test
    public void valuesConstraintGatesASubSequence() throws Exception {
        SequenceDocument doc = sequence("<sequence><question><link idd='11'/></question><sequence>"
            + "<constraint type='values' idd='11'><value>A</value></constraint><question><link idd='14'/></question></sequence></sequence>");
        MemoryState state = new MemoryState();
        state.answer(11, "B");
        // The values constraint needs A among 11's answers; with B the sub-sequence is skipped and
        // nothing is left.
        assertFalse(doc.isNotFinished(state));
        state.answer(11, "A");
        // With A chosen, the gated question 14 is offered.
        assertEquals(Arrays.asList(14), questions(doc.getNextElements(state)));
    }

    @Test
    public void closedSubSequenceStillShowsPostMessagesOfNewAnswers() throws Exception {
        SequenceDocument doc = sequence("<sequence><sequence><constraint type='answercount' maxanswers='1'/>"
            + "<question><link idd='11'/></question><question><link idd='14'/></question></sequence></sequence>");
        MemoryState state = new MemoryState();
        // No answers yet, 0 is below maxanswers 1, so 11 is offered first.
        assertEquals(Arrays.asList(11), questions(doc.getNextElements(state)));
        state.answer(11, "B");
        Set<Object> next = doc.getNextElements(state);
        // One answer closes the sub-sequence, so 14 is never offered, yet the post message for 11
        // is still returned.
        assertEquals(1, next.size());
        assertEquals(11, ((NewlyAnswerredQuestion) next.iterator().next()).question.getId());
        assertFalse(doc.isNotFinished(state));
    }

    @Test
    public void pendingConclusionsKeepTheSequenceOpenOnlyWithWaitConclusions() throws Exception {
        SequenceDocument doc = sequence("<sequence waitconclusions='true'><conclusion type='message'/></sequence>");
        MemoryState state = new MemoryState();
        // An undone conclusion keeps the sequence open only while waitconclusions is on.
        assertTrue(doc.isNotFinished(state));
        doc.setWaitConclusions(false);
        assertFalse(doc.isNotFinished(state));
        // Even when finished, the undone conclusion is still returned until it is marked done.
        assertEquals(1, doc.getNextElements(state).size());
        state.setConclusionDone(doc.getconclusion(0).getConclusionId());
        assertTrue(doc.getNextElements(state).isEmpty());
    }

    @Test
    public void aCloneIsEditedWithoutChangingTheOriginal() throws Exception {
        SequenceDocument doc = Quiz.loadSequence(QUIZ);
        String original = text(doc.saveSequenceXML());
        SequenceDocument copy = doc.clone();
        assertEquals(original, text(copy.saveSequenceXML()));

        // Removing node 3 and adding it at index 0 moves it to the front.
        SequenceNode order = copy.removeNode(3);
        copy.addNode(0, order);
        copy.removeConclusion(2);
        copy.addConstraint(Constraint.createConstraint("answercount", copy));
        ((Question) copy.getNode(1)).setLabel(new Element("label").setText("changed"));
        ((ConclusionMessage) copy.getconclusion(0)).setMessage(new Element("message").setText("Bye"));
        copy.setName("Copy");

        assertEquals(0, copy.indexOfNode(order));
        // Three conclusions less one removed leaves two; the constraint added makes one.
        assertEquals(2, copy.getConclusionCount());
        assertEquals(1, copy.getConstraintCount());
        assertNotEquals(original, text(copy.saveSequenceXML()));
        // The original still saves to its first text after every edit of the copy.
        assertEquals(original, text(doc.saveSequenceXML()));
    }

    @Test
    public void cloneKeepsIdsDistinctAndGivesConstraintsTheCopy() throws Exception {
        SequenceDocument doc = sequence("<sequence><sequence><conclusion type='message'/></sequence>"
            + "<sequence><constraint type='answercount' maxanswers='3'/><conclusion type='message'/></sequence></sequence>");
        Sequence copy = doc.clone();
        Sequence first = (Sequence) copy.getNode(0);
        Sequence second = (Sequence) copy.getNode(1);
        // Conclusions in copied sub-sequences get distinct ids.
        assertNotEquals(first.getconclusion(0).getConclusionId(), second.getconclusion(0).getConclusionId());
        // The copy's constraint points at the copied sequence, not the original.
        assertSame(second, second.getConstraint(0).getSequence());
    }
}
