/*
 * An information-page question: each instance placed in a sequence takes a number from its
 * parent's getNextId, and it counts as answered when any recorded answer for its id parses to that
 * number. Equality checks both the id and this number, so one info page placed twice in a sequence
 * gives two distinct nodes.
 */
package be.belvino.qcm.question;

import be.belvino.qcm.conclusion.AnswerList;
import be.belvino.qcm.sequence.Sequence;
import be.belvino.util.StringHelper;

import org.jdom.Document;
import org.jdom.Element;

public class QuestionInfo extends Question {

    public static final String TYPE = "info";

    /**
     * Stays 0 when the question has no parent.
     */
    private int infoid;

    public QuestionInfo(int idd, Document doc, String name) {
        super(idd, doc, name);
    }

    public QuestionInfo(Element data, Sequence parent,
          Document doc, String name) {
        super(data, parent, doc, name);
        if (getParent() != null) {
            infoid = getParent().getNextId();
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof QuestionInfo) {
            return ((QuestionInfo) obj).infoid == this.infoid
                    && ((QuestionInfo) obj).getId() == this.getId();
        }
        return false;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void setParent(Sequence parent) {
        super.setParent(parent);
        if (getParent() != null) {
            infoid = getParent().getNextId();
        }
    }

    public int getInfoId() {
        return infoid;
    }

    @Override
    protected boolean isQuestionAnsweredBy(AnswerList answers) {
        if (answers.hasAnswerFor(getId())) {
            String[] rep = answers.getAnswers(getId());
            for (int i = 0; i < rep.length; i++) {
                if (StringHelper.parseInt(rep[i], -1) == infoid) {
                    return true;
                }
            }
        }
        return false;
    }

}
