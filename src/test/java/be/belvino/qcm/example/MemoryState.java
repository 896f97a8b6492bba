/*
 * Keeps one run's answers and per-question data in maps, implementing the sequence state. Tests
 * and the Quiz host record answers with answer(). The sequence code then reads them back through
 * getAnswers, hasAnswerFor and the iterators. Anything recorded since the last clearNewlyAnswered
 * counts as newly answered, which ties the state to the host's loop order. Conclusions marked done
 * stay done for the rest of the run.
 */
package be.belvino.qcm.example;

import be.belvino.qcm.sequence.SequenceState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The answer state of one run, held in memory.
 */
public class MemoryState implements SequenceState {

    /**
     * Insertion-ordered, so questionIterator gives the first-answer order. Answering again
     * replaces the values but keeps the question's position.
     */
    private final Map<Integer, Set<String>> answers = new LinkedHashMap<Integer, Set<String>>();
    private final Set<Integer> newlyAnswered = new HashSet<Integer>();
    private final Set<Integer> conclusionsDone = new LinkedHashSet<Integer>();
    /**
     * Values, scores and correctness share the key form id/key, so question 24's start is stored
     * under 24/start.
     */
    private final Map<String, String> values = new HashMap<String, String>();
    private final Map<String, String> datas = new LinkedHashMap<String, String>();
    private final Map<String, Integer> scores = new HashMap<String, Integer>();
    private final Map<String, Boolean> corrects = new HashMap<String, Boolean>();

    /**
     * Records the answer values of a question, which counts as newly answered until
     * {@link #clearNewlyAnswered()}.
     */
    public void answer(int qid, String... vals) {
        // A set drops repeated values while keeping their order, so answer(13, "A", "A") stores
        // just A.
        Set<String> set = new LinkedHashSet<String>();
        for (String v : vals) {
            set.add(v);
        }
        answers.put(qid, set);
        // A re-answer also counts as newly answered again.
        newlyAnswered.add(qid);
    }

    /**
     * Called by the host after each getNextElements.
     */
    public void clearNewlyAnswered() {
        newlyAnswered.clear();
    }

    public void setConclusionDone(int id) {
        conclusionsDone.add(id);
    }

    /**
     * The answers by question id, as Sequence.getTotalScore and getTotalCorrect take them.
     */
    public Map<Integer, Set<String>> getAnswerMap() {
        return answers;
    }

    public String[] getAnswers(int qid) {
        Set<String> set = answers.get(qid);
        // An unanswered question gives an empty array, never null.
        return set == null ? new String[0] : set.toArray(new String[set.size()]);
    }

    public boolean hasAnswerFor(int qid) {
        // True even when answer() was called with no values.
        return answers.containsKey(qid);
    }

    public Iterator<Integer> questionIterator() {
        return answers.keySet().iterator();
    }

    public void setValue(int qid, String key, String value) {
        values.put(qid + "/" + key, value);
    }

    public String getValue(int qid, String key) {
        return values.get(qid + "/" + key);
    }

    public void removeValue(int qid, String key) {
        values.remove(qid + "/" + key);
    }

    public Set<String> listAdditionnalDatas() {
        return datas.keySet();
    }

    public String getAdditionnalData(String name) {
        return datas.get(name);
    }

    public void putAdditionnalData(String key, String value) {
        datas.put(key, value);
    }

    public void removeAdditionnalData(String key) {
        datas.remove(key);
    }

    public int getUserId() {
        // This state has no user, so both ids are 0.
        return 0;
    }

    public int getUserDocumentId() {
        return 0;
    }

    public Integer getScore(int qid, String key) {
        return scores.get(qid + "/" + key);
    }

    public Boolean getCorrect(int qid, String key) {
        return corrects.get(qid + "/" + key);
    }

    public boolean isConclusionDone(int id) {
        return conclusionsDone.contains(id);
    }

    public Iterator<Integer> conclusionIterator() {
        return conclusionsDone.iterator();
    }

    public boolean isStarted() {
        // True as soon as any question has an answer, even an empty one.
        return !answers.isEmpty();
    }

    public boolean isNewlyAnswered(int qid) {
        return newlyAnswered.contains(qid);
    }

    public void setScore(int qid, String value, int score) {
        scores.put(qid + "/" + value, score);
    }

    public void setCorrect(int qid, String value, boolean correct) {
        corrects.put(qid + "/" + value, correct);
    }
}
