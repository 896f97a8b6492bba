package be.belvino.qcm.sequence;

import be.belvino.qcm.conclusion.AnswerList;

import java.util.Iterator;

/**
 * Answer list of one sequence run, adding conclusion status, a started flag, and score and
 * correctness updates.
 */
public interface SequenceState extends AnswerList {

	/**
	 * Indique si la conclusion de cette séquence a été complétée.
	 */
	public boolean isConclusionDone(int conclusionId);

	public Iterator<Integer> conclusionIterator();

	public boolean isStarted();

	public boolean isNewlyAnswered(int id);

	public void setScore(int questionId, String key, int score);

	public void setCorrect(int questionId, String key, boolean correct);
}
