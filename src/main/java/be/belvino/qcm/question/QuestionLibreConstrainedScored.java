/*
 * Scores a constrained open answer by evaluating a stored expression in which the names answer,
 * scoremax and scoremin resolve to the given answer and the two bounds. The expression and bounds
 * come from attributes of the answer child on construction and go back there on save. The parsed
 * form is built by setExpression or, failing that, on the first getScore call; several answers
 * reduce to the highest score, never below 0.
 */
package be.belvino.qcm.question;

import be.belvino.parser.Expression;
import be.belvino.parser.FunctionsVariableSet;
import be.belvino.parser.Parser;
import be.belvino.qcm.sequence.Sequence;
import be.belvino.util.JDomHelper;

import java.text.ParseException;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Question with a constrained answer, scored with an expression.
 * 
 */
public class QuestionLibreConstrainedScored extends QuestionLibreConstrained implements ScoredQuestion {
  /**
   * Constant for this type of question.
   */
  public final static String TYPE = "libreconstrainedscored";

  private String expression;
  /**
   * Volatile so the double-checked lazy parse in getScore publishes a fully built object to other
   * threads.
   */
  private volatile Expression compiled;

  private int scoremax, scoremin;

  public QuestionLibreConstrainedScored(int id, Document doc, String name) {
    super(id, doc, name);
    initialize(doc);
  }

  public QuestionLibreConstrainedScored(Element e, Sequence seq, Document xmldoc, String name) {
    super(e, seq, xmldoc, name);
    initialize(xmldoc);
  }

  private void initialize(Document doc) {
    Element root = doc.getRootElement();
    expression = JDomHelper.getChildAttribute(root, "answer", "expression");
    // In case of error in old question
    if (expression == null) {
      // Guarantees there is text to parse; both bounds stay 0 when their attributes are missing,
      // and non-numeric text makes parseInt throw.
      expression = "0";
    }
    String max = JDomHelper.getChildAttribute(root, "answer", "scoremax");
    if (max != null) {
      this.scoremax = Integer.parseInt(max);
    }
    String min = JDomHelper.getChildAttribute(root, "answer", "scoremin");
    if (min != null) {
      this.scoremin = Integer.parseInt(min);
    }
  }

  @Override
  public String getType() {
    return TYPE;
  }

  public String getExpression() {
    return expression;
  }

  public void setExpression(String expression) throws ParseException {
    // Parsing first means an invalid expression throws ParseException and leaves both the text and
    // the compiled form unchanged.
    compiled = Parser.parse(expression);
    this.expression = expression;
  }

  @Override
  public int getScore(final String answer) {
    // Compile the expression lazily on first use
    if (compiled == null) {
      synchronized (this) {
        if (compiled == null) {
          try {
            compiled = Parser.parse(expression);
          } catch (ParseException e) {
            // TODO Log exception.
            System.err.println(e);
            // Error so no points.
            return 0;
          }
        }
      }
    }
    try {
      // The int cast truncates toward zero, e.g. 2.7 gives 2 and -1.5 gives -1; any evaluation
      // error scores 0.
      return (int) compiled.evaluateToDouble(new FunctionsVariableSet() {
        @Override
        public Object get(String name) {
          if ("answer".equals(name)) {
            return answer;
          } else if ("scoremax".equals(name)) {
            return new Integer(scoremax);
          } else if ("scoremin".equals(name)) {
            return new Integer(scoremin);
          }
          return null;
        }

      });
    } catch (Exception e) {
      // TODO: log exception
      return 0;
    }

  }

  @Override
  public int getScore(String[] answers) {
    // Starting at 0 means an empty array scores 0 and negative scores never come out here; e.g.
    // scores 3, -2, 5 give 5.
    int max = 0;
    for (int i = answers.length - 1; i >= 0; i--) {
      max = Math.max(max, getScore(answers[i]));
    }
    return max;
  }

  @Override
  public int getScoreMax() {
    return scoremax;
  }

  @Override
  public int getScoreMin() {
    return scoremin;
  }

  public void setScoreMax(int max) {
    if (max < 0)
      throw new IllegalArgumentException("ScoreMax must be >=0");
    this.scoremax = max;
  }

  public void setScoreMin(int min) {
    this.scoremin = min;
  }

  @Override
  public Element saveQuestionXML() {
    Element q = super.saveQuestionXML();
    Element e = q.getChild("answer");
    // Only the expression text is saved, never the compiled form.
    e.setAttribute("expression", expression);
    e.setAttribute("scoremax", String.valueOf(scoremax));
    e.setAttribute("scoremin", String.valueOf(scoremin));
    return q;
  }
}
