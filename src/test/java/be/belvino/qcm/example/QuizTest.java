/*
 * Runs the example quiz end to end through Quiz.run and checks the printed output and the recorded
 * state. One run follows the bonus branch, one skips it, and two stop at a question whose answer
 * was missing or not accepted.
 */
package be.belvino.qcm.example;

import static be.belvino.qcm.Fixtures.QUIZ;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class QuizTest {

    private MemoryState state;

    /**
     * Parses answers as Quiz.main does and keeps a fresh state in the field so a test can inspect
     * it after the run. Output is encoded and decoded as UTF-8.
     */
    private String run(String... answers) throws Exception {
        Map<Integer, String[]> given = new HashMap<Integer, String[]>();
        for (String a : answers) {
            given.put(Integer.valueOf(a.substring(0, a.indexOf('='))), a.substring(a.indexOf('=') + 1).split(","));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        state = new MemoryState();
        Quiz.run(QUIZ, given, state, new PrintStream(out, true, "UTF-8"));
        return out.toString("UTF-8");
    }

    @Test
    public void runsToItsConclusionsThroughTheBonusWhenItsConstraintPasses() throws Exception {
        String out = run("11=B", "12=Paris", "13=1-A,2-B,3-C", "14=Y");
        assertTrue(out.contains("<p>Right, Merlot is red.</p>"));
        assertTrue(out.contains("question 14 (multiple)"));
        assertTrue(out.contains("<p>Thank you for playing.</p>"));
        assertTrue(out.contains("<score score=\"7\" total=\"7\" />"));
        assertTrue(out.contains("conclusion list \"Reading\": documents [200]"));
        // The totals line is printed last, so endsWith proves the run went to the end.
        assertTrue(out.endsWith("score 7, correct 1" + System.lineSeparator()));
        // scores and correctness of the answered questions are recorded in the state
        assertEquals(Integer.valueOf(2), state.getScore(11, "B"));
        assertEquals(Boolean.TRUE, state.getCorrect(11, "B"));
        // Question 12 scores its answer by expression, so Paris gives 5.
        assertEquals(Integer.valueOf(5), state.getScore(12, "Paris"));
    }

    @Test
    public void skipsTheBonusWhenItsConstraintFails() throws Exception {
        // No answer to 14 is given, since the failing constraint keeps the bonus from being
        // offered.
        String out = run("11=A", "12=Rome", "13=1-A,2-B,3-C");
        assertFalse(out.contains("question 14"));
        assertTrue(out.contains("<p>No, Merlot is the red one.</p>"));
        assertTrue(out.contains("conclusion list \"Reading\": documents [201]"));
        assertTrue(out.endsWith("score 1, correct 0" + System.lineSeparator()));
    }

    @Test
    public void stopsAtAQuestionWithoutAnAcceptedAnswer() throws Exception {
        // With only 11 answered, the run prints the waiting line for 12 and returns without
        // totals.
        assertTrue(run("11=B").endsWith("waiting for an answer to question 12" + System.lineSeparator()));
        // an order that leaves a value unranked does not answer the question
        assertTrue(run("11=B", "12=Paris", "13=1-A,2-B").endsWith("waiting for an answer to question 13" + System.lineSeparator()));
    }
}
