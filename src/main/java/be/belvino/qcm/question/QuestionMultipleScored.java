/*
 * Scores a multiple-answer question through a score constraint built from the constraint child of
 * the question document, handing every score query, both bounds and saving to it. The constraint
 * keeps a reference back to its question, so clone gives the copy its own constraint pointed at
 * the copy.
 */
package be.belvino.qcm.question;

import be.belvino.qcm.constraint.ConstraintValuesScore;
import be.belvino.qcm.sequence.Sequence;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Class for 2 or more answers questions, where each answer is associated to a positive integer point.
 * 
 */
public class QuestionMultipleScored extends QuestionMultiple implements ScoredQuestion, QuestionValuesWithConstraint {
  /**
   * Type constant for this type of question.
   */
  public final static String TYPE = "multiplescored";
  private ConstraintValuesScore constraint;

  public QuestionMultipleScored(int id, Document doc, String name) {
    super(id, doc, name);
    initialize(doc);
  }

  public QuestionMultipleScored(Element e, Sequence seq, Document xmldoc, String name) {
    super(e, seq, xmldoc, name);
    initialize(xmldoc);
  }

  private void initialize(Document doc) {
    Element root = doc.getRootElement();
    Element c = root.getChild("constraint");
    // With no constraint child, or one the constraint constructor rejects, an empty constraint
    // tied to this question is used so loading still succeeds; the error is only printed.
    if (c == null) {
      constraint = new ConstraintValuesScore(this);
    } else {
      try {
        constraint = new ConstraintValuesScore(c, this);
      } catch (Exception e) {
        e.printStackTrace();
        constraint = new ConstraintValuesScore(this);
      }
    }
  }

  @Override
  public QuestionMultipleScored clone() {
    QuestionMultipleScored qms = (QuestionMultipleScored) super.clone();
    qms.constraint = constraint.clone();
    // Without repointing, the cloned constraint would still refer to the original question.
    qms.constraint.setQuestion(qms);
    return qms;
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @Override
  public ConstraintValuesScore getConstraint() {
    return constraint;
  }

  @Override
  public int getScore(String guess) {
    return constraint.getScore(guess);
  }

  @Override
  public int getScore(String[] guess) {
    return constraint.getScore(guess);
  }

  @Override
  public int getScoreMax() {
    return constraint.getScoreMax();
  }

  @Override
  public int getScoreMin() {
    return constraint.getScoreMin();
  }

  @Override
  public Element saveQuestionXML() {
    Element e = super.saveQuestionXML();
    e.addContent(constraint.saveXML());
    return e;
  }
}
