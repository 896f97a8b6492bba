package be.belvino.qcm.question;

/**
 * A question which has possible score values.
 */

public interface ScoredQuestion {

    public int getScore(String value);

    public int getScore(String[] values);

    /**
     * Lowest and highest score this question can give, as a pair.
     */
    public int getScoreMin();

    public int getScoreMax();
}
