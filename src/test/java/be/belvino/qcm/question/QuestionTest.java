package be.belvino.qcm.question;

import static be.belvino.qcm.Fixtures.QUIZ;
import static org.junit.Assert.assertEquals;

import be.belvino.qcm.example.FolderQuestionFactory;

import org.junit.Test;

public class QuestionTest {

    private static Question load(int idd) throws Exception {
        return new FolderQuestionFactory(QUIZ).createQuestion(idd);
    }

    @Test
    public void cloningATreeLeavesTheOriginalsAnswers() throws Exception {
        QuestionTree tree = (QuestionTree) load(20);
        tree.addAnswer(new Answer());
        tree.clone();
        assertEquals(3, tree.getAnswerCount());
    }

    @Test
    public void scoredConstraintKeepsScoresOfOfferedValuesOnly() throws Exception {
        assertEquals(2, ((QuestionMultipleScored) load(21)).getScoreMax());
    }
}
