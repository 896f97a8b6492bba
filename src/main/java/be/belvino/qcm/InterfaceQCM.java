package be.belvino.qcm;

import be.belvino.qcm.conclusion.AnswerList;
import be.belvino.util.Item;
import be.belvino.util.data.ObjectPair;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * interface used to execute requests on QCM.
 */

public interface InterfaceQCM {
    /**
     * put all answers of given SequenceState in the DB
     * @param sqid
     * @param sequenceState
     * @return
     */
    public int putAnswers(int sqid,AnswerList sequenceState) throws Exception;
    /**
     * get the ids of all sequences in DB
     * @return
     */
    public Set<Integer> getSequences() throws Exception;
    /**
     * get the ids of all sets in DB
     * @return
     */
    public Set<Integer> getSets() throws Exception;
    /**
     * get the ids of all sets for a given sequence in DB
     * @param sqid
     * @return
     */
    public Set<Integer> getSets(int sqid) throws Exception;
    /**
     * get Item (id/name) owner objects of a set
     * @param setid
     * @return
     */
    public ObjectPair<Item,Item> getSetUser(int setid) throws Exception;
    /**
     * get the time of a set in DB
     * @param setid
     * @return
     */
    public Date getTime(int setid) throws Exception;
    /**
     * get all possible answers depending question ids
     * @param setid
     * @return
     */
    public Map<Integer,Set<String>> getValues(int setid) throws Exception;
    /**
     * get all possible answers for a given question
     * @param setid
     * @param qid
     * @return
     */
    public Set<String> getValues(int setid,int qid) throws Exception;
    /**
     * get the total time spent in QCM
     * @param setid
     * @return
     */
    public long getTiming(int setid) throws Exception;
    /**
     * get the time spent in each question
     * @param setid
     * @return
     */
    public Map<Integer,Long> getTimings(int setid) throws Exception;
    /**
     * get all additional datas for a given set (eg. Student id)
     * @param setid
     * @return
     */
    public Map<String/*param name*/,String/*param value*/> getDatas(int setid) throws Exception;
    /**
     * get all additional datas keys (eg. "student") for a given set (eg. Student id)
     * @param setid
     * @return
     */
    public Set<String> getDataNames(int setid) throws Exception;
    /**
     * HashMap<questionId,HashMap<answerName,answerScore>>
     * get the scores obtained for every answers of every questions
     * @param setid
     * @return
     */
    public Map<Integer,Map<String,Integer>> getScores(int setid) throws Exception;
    /**
     * get the scores obtained for every answers of a given question of a given set
     * @param setid
     * @param qid
     * @return
     */
    public Map<String,Integer> getScores(int setid,int qid) throws Exception;
    /**
     * removes a set
     * @param setid
     * @return
     */
    public boolean removeSet(int setid) throws Exception;

    /*
     * removes all set for a given sequenceid
     */
    public boolean clearSequence(int sequenceid) throws Exception;
}
