package be.belvino.qcm.sequence;

import static be.belvino.qcm.Fixtures.sequence;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SequenceTest {

    @Test
    public void cloneKeepsIdsDistinctAndGivesConstraintsTheCopy() throws Exception {
        SequenceDocument doc = sequence("<sequence><sequence><conclusion type='message'/></sequence>"
            + "<sequence><constraint type='answercount' maxanswers='3'/><conclusion type='message'/></sequence></sequence>");
        Sequence copy = doc.clone();
        Sequence first = (Sequence) copy.getNode(0);
        Sequence second = (Sequence) copy.getNode(1);
        assertNotEquals(first.getconclusion(0).getConclusionId(), second.getconclusion(0).getConclusionId());
        assertSame(second, second.getConstraint(0).getSequence());
    }
}
