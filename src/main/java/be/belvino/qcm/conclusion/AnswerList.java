package be.belvino.qcm.conclusion;

import java.util.Iterator;
import java.util.Set;

/**
 * interface common to {@link UserAnswers} and {@link SequenceState}
 */
public interface AnswerList {
    /**
     * set of answers for given question
     * @param qid question id
     * @return
     */
	public String[] getAnswers(int qid);

    /**
     * returns true if questionid was ever asked
     * @param qid question id
     * @return true if question was asked
     */
	public boolean hasAnswerFor(int qid);

    /**
     * get all questions ids that are in this state
     * @return
     */
	public Iterator<Integer> questionIterator();

    /**
     * set a custom value for the given questionid and key
     * @param qid question id
     * @param key value key
     * @param value value
     */
	public void setValue(int qid,String key,String value);

    /**
     * Get a custom value for the given questionid and key
     * @param qid question id
     * @param key value key
     * @return value or null
     */
	public String getValue(int qid,String key);

	/**
	 * Counterpart of setValue for one question and key.
	 */
	public void removeValue(int questionid,String key);
	
	/**
	 * Names of the additional data, as accepted by getAdditionnalData.
	 */
	public Set<String> listAdditionnalDatas();

    /**
     * get a miscellaneous and optionnal data, can be named ("name"), personnal reference ("reference"),
     * OR any other details of the user.
     * @param name name of the data
     * @return data
     */
	public String getAdditionnalData(String name);

    /**
     * set additionnal user data (such as "username")
     * @param key data key ("username", ...)
     * @param value data value
     */
	public void putAdditionnalData(String key,String value);
	
	/**
	 * Counterpart of putAdditionnalData for one key.
	 */
	public void removeAdditionnalData(String key);

    /**
     * get user id if possible
     * @return user id or 0
     */
	public int getUserId();

    /**
     * get user document id
     * @return document id or 0
     */
    public int getUserDocumentId();

    /**
     * get score for given question and key
     * @param questionId question id
     * @param key key name
     * @return score or null
     */
    public Integer getScore(int questionId, String key);

    /**
     * get correct for given question and key
     * @param questionId question id
     * @param key key name
     * @return correct or null
     */
    public Boolean getCorrect(int questionId, String key);
}
