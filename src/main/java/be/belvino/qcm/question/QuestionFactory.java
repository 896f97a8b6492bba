package be.belvino.qcm.question;

import be.belvino.qcm.sequence.Sequence;

import java.net.URL;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Maps a type string to a concrete Question; both createQuestion overloads must list the same
 * types.
 */
public abstract class QuestionFactory {

    public abstract Question createQuestion(int idd) throws Exception;

    /**
     * Returns null for an unknown type, so callers must check it.
     */
    protected Question createQuestion(String type, int idd, Document doc, String atomsIdd, URL base) {
        if (QuestionInfo.TYPE.equals(type)) {
            return new QuestionInfo(idd, doc, atomsIdd);
        }
        if ("infomedia".equals(type)) {
            return new QuestionInfoMedia(idd, doc, atomsIdd);
        }
        if ("infotype".equals(type)) {
            return new QuestionInfoType(idd, doc, atomsIdd);
        }
        if ("multiple".equals(type)) {
            return new QuestionMultiple(idd, doc, atomsIdd);
        }
        if ("tree".equals(type)) {
            // Only the tree variants receive the base URL.
            return new QuestionTree(idd, doc, atomsIdd, base);
        }
        if ("multiplecorrect".equals(type)) {
            return new QuestionMultipleCorrect(idd, doc, atomsIdd);
        }
        if ("multiplecorrecttimed".equals(type)) {
            Question question = new QuestionMultipleCorrect(idd, doc, atomsIdd);
            // Set after construction, so this overrides whatever the document's timed attribute
            // says.
            question.setTimed(true);
            return question;
        }
        if ("treecorrect".equals(type)) {
            return new QuestionTreeCorrect(idd, doc, atomsIdd, base);
        }
        if ("libre".equals(type)) {
            return new QuestionLibre(idd, doc, atomsIdd);
        }
        if ("libreconstrained".equals(type)) {
            return new QuestionLibreConstrained(idd, doc, atomsIdd);
        }
        if ("libreconstrainedscored".equals(type)) {
            return new QuestionLibreConstrainedScored(idd, doc, atomsIdd);
        }
        if ("multiplescored".equals(type)) {
            return new QuestionMultipleScored(idd, doc, atomsIdd);
        }
        if ("order".equals(type)) {
            return new QuestionOrder(idd, doc, atomsIdd);
        }
        if ("orderscored".equals(type)) {
            return new QuestionOrderScored(idd, doc, atomsIdd);
        }
        return null;
    }

    public abstract Question createQuestion(Element element, Sequence sequence) throws Exception;

    /**
     * Same type table as above, for questions placed inside a sequence.
     */
    protected Question createQuestion(String type, Element element, Sequence sequence, Document doc, String atomsIdd, URL base) {
        if (QuestionInfo.TYPE.equals(type)) {
            return new QuestionInfo(element, sequence, doc, atomsIdd);
        }
        if ("infomedia".equals(type)) {
            return new QuestionInfoMedia(element, sequence, doc, atomsIdd);
        }
        if ("infotype".equals(type)) {
            return new QuestionInfoType(element, sequence, doc, atomsIdd);
        }
        if ("multiple".equals(type)) {
            return new QuestionMultiple(element, sequence, doc, atomsIdd);
        }
        if ("tree".equals(type)) {
            return new QuestionTree(element, sequence, doc, atomsIdd, base);
        }
        if ("multiplecorrect".equals(type)) {
            return new QuestionMultipleCorrect(element, sequence, doc, atomsIdd);
        }
        if ("multiplecorrecttimed".equals(type)) {
            Question question = new QuestionMultipleCorrect(element, sequence, doc, atomsIdd);
            question.setTimed(true);
            return question;
        }
        if ("treecorrect".equals(type)) {
            return new QuestionTreeCorrect(element, sequence, doc, atomsIdd, base);
        }
        if ("libre".equals(type)) {
            return new QuestionLibre(element, sequence, doc, atomsIdd);
        }
        if ("libreconstrained".equals(type)) {
            return new QuestionLibreConstrained(element, sequence, doc, atomsIdd);
        }
        if ("libreconstrainedscored".equals(type)) {
            return new QuestionLibreConstrainedScored(element, sequence, doc, atomsIdd);
        }
        if ("multiplescored".equals(type)) {
            return new QuestionMultipleScored(element, sequence, doc, atomsIdd);
        }
        if ("order".equals(type)) {
            return new QuestionOrder(element, sequence, doc, atomsIdd);
        }
        if ("orderscored".equals(type)) {
            return new QuestionOrderScored(element, sequence, doc, atomsIdd);
        }
        return null;
    }

}
