/*
 * Exercises the constraint factory and the checks it builds against a sequence tree and a
 * MemoryState. A constraint is made either from a type name or from its XML, and it is bound to
 * the sequence passed in. That sequence decides which questions it counts. Each test builds a
 * small tree with Fixtures.sequence, records answers in a fresh state, and then expects
 * checkConstraint to pass or fail.
 */
package be.belvino.qcm.constraint;

import static be.belvino.qcm.Fixtures.sequence;
import static be.belvino.qcm.Fixtures.text;
import static be.belvino.qcm.Fixtures.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import be.belvino.qcm.example.MemoryState;
import be.belvino.qcm.sequence.Sequence;
import be.belvino.qcm.sequence.SequenceDocument;

import org.jdom.Element;
import org.junit.Test;

public class ConstraintTest {

    /**
     * Parses the XML and binds the constraint to the given sequence before checking it, so the
     * same XML can give different results on different sequences.
     */
    private static boolean check(Sequence sequence, String constraint, MemoryState state) throws Exception {
        return Constraint.createConstraint(xml(constraint), sequence).checkConstraint(state);
    }

    @Test
    public void constraintsAreCreatedByTypeAndFromTheXmlTheySave() throws Exception {
        SequenceDocument doc = sequence("<sequence><question><link idd='11'/></question></sequence>");
        assertTrue(Constraint.createConstraint("answercount", doc) instanceof ConstraintAnswerCount);
        assertTrue(Constraint.createConstraint("correctanswercount", doc) instanceof ConstraintCorrectAnswerCount);
        // An unknown type name gives null rather than an exception.
        assertNull(Constraint.createConstraint("unknown", doc));
        String[] constraints = {
            "<constraint type='values' idd='11'><value>A</value><value>Q</value></constraint>",
            "<constraint type='answercount' maxanswers='2' includesubseq='true'/>",
            "<constraint type='correctanswercount' mincorrect='50' checktype='score' pourcent='true'/>" };
        for (String c : constraints) {
            // The round trip compares a first save with a save of its reload, not with the input
            // XML, so attributes that are added or normalised on save do not break it.
            Element saved = Constraint.createConstraint(xml(c), doc).saveXML();
            assertEquals(text(saved), text(Constraint.createConstraint(saved, doc).saveXML()));
        }
        // Q is not a value of question 11
        assertEquals(1, ((ConstraintValues) Constraint.createConstraint(xml(constraints[0]), doc)).getValueCount());
        // a values constraint on a question that is not in the sequence is not created
        assertNull(Constraint.createConstraint(xml("<constraint type='values' idd='12'/>"), doc));
    }

    @Test
    public void correctAnswerCountCountsAnswersOrScoresInValueOrPercent() throws Exception {
        SequenceDocument doc = sequence("<sequence><question><link idd='11'/></question><question><link idd='21'/></question>"
            + "<question><link idd='12'/></question><sequence/></sequence>");
        // Node 3 is the empty nested sequence, yet the expected counts below come from questions
        // 11, 21 and 12, which come before it.
        Sequence sub = (Sequence) doc.getNode(3);
        MemoryState state = new MemoryState();
        state.answer(11, "B");
        state.answer(21, "B");
        state.answer(12, "Rome");
        // one correctable question, answered correctly
        assertTrue(check(sub, "<constraint type='correctanswercount' mincorrect='100' pourcent='true'/>", state));
        // scores 2 + 2 + 1
        assertTrue(check(sub, "<constraint type='correctanswercount' checktype='score' mincorrect='5' maxcorrect='5'/>", state));
        // (5 - 4) * 100 / (9 - 4), from the lowest total 2 + 1 + 1 to the highest 2 + 2 + 5
        assertTrue(check(sub, "<constraint type='correctanswercount' checktype='score' pourcent='true' mincorrect='20' maxcorrect='20'/>", state));
        // Replacing the answer to 11 with A leaves no correct answer, so a count of 0 fails
        // mincorrect 1.
        state.answer(11, "A");
        assertFalse(check(sub, "<constraint type='correctanswercount' mincorrect='1'/>", state));
        // no correctable question: the lowest and highest totals are both 0
        assertTrue(check(sequence("<sequence/>"), "<constraint type='correctanswercount' mincorrect='100' pourcent='true'/>", state));
    }

    @Test
    public void correctAnswerCountChecksTheParentSequenceWhenAsked() throws Exception {
        SequenceDocument doc = sequence("<sequence><question><link idd='11'/></question>"
            + "<sequence><question><link idd='24'/></question><sequence/></sequence></sequence>");
        // The outer node 1 is the sequence that holds question 24, and its node 1 is the empty
        // sequence inside it.
        Sequence inner = (Sequence) ((Sequence) doc.getNode(1)).getNode(1);
        MemoryState state = new MemoryState();
        state.answer(11, "B");
        state.answer(24, "B");
        assertTrue(check(inner, "<constraint type='correctanswercount' mincorrect='1'/>", state));
        // The same answers pass without the flag and fail with it, so parentsequence changes which
        // questions are counted.
        assertFalse(check(inner, "<constraint type='correctanswercount' mincorrect='1' parentsequence='true'/>", state));
    }

    @Test
    public void answerCountPassesWhileFewerQuestionsAreAnswered() throws Exception {
        SequenceDocument doc = sequence("<sequence><question><link idd='14'/></question>"
            + "<sequence><question><link idd='21'/></question></sequence></sequence>");
        MemoryState state = new MemoryState();
        state.answer(21, "A");
        // Only 21 is answered, and it sits in the nested sequence, so the top level counts 0
        // answers, which is below maxanswers 1.
        assertTrue(check(doc, "<constraint type='answercount' maxanswers='1'/>", state));
        // Counting the nested sequence gives 1 answer, and 1 is not below maxanswers 1, so the
        // check fails.
        assertFalse(check(doc, "<constraint type='answercount' maxanswers='1' includesubseq='true'/>", state));
    }
}
