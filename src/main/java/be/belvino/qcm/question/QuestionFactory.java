/*
 * Turns a type string into the matching concrete Question subclass, in two forms: from an id and
 * document for a standalone question, or from a sequence element that also attaches the question
 * to its parent sequence. The public abstract createQuestion methods are left to subclasses, and
 * the protected helpers give them this type dispatch. An unknown type yields null.
 * "multiplecorrecttimed" has no class of its own: it builds a QuestionMultipleCorrect and forces
 * timing on. Only the two tree types receive the base URL.
 */
package be.belvino.qcm.question;

import be.belvino.qcm.sequence.Sequence;

import java.net.URL;

import org.jdom.Document;
import org.jdom.Element;

public abstract class QuestionFactory {

    public abstract Question createQuestion(int idd) throws Exception;

    /**
     * Types match exactly and case-sensitively, so "Multiple" or a null type returns null.
     */
    protected Question createQuestion(String type, int idd, Document doc, String name, URL base) {
        if (QuestionInfo.TYPE.equals(type)) {
            return new QuestionInfo(idd, doc, name);
        }
        if ("infomedia".equals(type)) {
            return new QuestionInfoMedia(idd, doc, name);
        }
        if ("infotype".equals(type)) {
            return new QuestionInfoType(idd, doc, name);
        }
        if ("multiple".equals(type)) {
            return new QuestionMultiple(idd, doc, name);
        }
        if ("tree".equals(type)) {
            // Tree questions are the only ones handed the base URL.
            return new QuestionTree(idd, doc, name, base);
        }
        if ("multiplecorrect".equals(type)) {
            return new QuestionMultipleCorrect(idd, doc, name);
        }
        if ("multiplecorrecttimed".equals(type)) {
            // Timing is forced on after construction, whatever the document's timed attribute
            // said.
            Question question = new QuestionMultipleCorrect(idd, doc, name);
            question.setTimed(true);
            return question;
        }
        if ("treecorrect".equals(type)) {
            return new QuestionTreeCorrect(idd, doc, name, base);
        }
        if ("libre".equals(type)) {
            return new QuestionLibre(idd, doc, name);
        }
        if ("libreconstrained".equals(type)) {
            return new QuestionLibreConstrained(idd, doc, name);
        }
        if ("libreconstrainedscored".equals(type)) {
            return new QuestionLibreConstrainedScored(idd, doc, name);
        }
        if ("multiplescored".equals(type)) {
            return new QuestionMultipleScored(idd, doc, name);
        }
        if ("order".equals(type)) {
            return new QuestionOrder(idd, doc, name);
        }
        if ("orderscored".equals(type)) {
            return new QuestionOrderScored(idd, doc, name);
        }
        // Callers must be ready for null when the type matches none of the names above.
        return null;
    }

    public abstract Question createQuestion(Element element, Sequence sequence) throws Exception;

    /**
     * The same names in the same order as the id-based helper; a new type must be added to both.
     */
    protected Question createQuestion(String type, Element element, Sequence sequence, Document doc, String name, URL base) {
        if (QuestionInfo.TYPE.equals(type)) {
            return new QuestionInfo(element, sequence, doc, name);
        }
        if ("infomedia".equals(type)) {
            return new QuestionInfoMedia(element, sequence, doc, name);
        }
        if ("infotype".equals(type)) {
            return new QuestionInfoType(element, sequence, doc, name);
        }
        if ("multiple".equals(type)) {
            return new QuestionMultiple(element, sequence, doc, name);
        }
        if ("tree".equals(type)) {
            return new QuestionTree(element, sequence, doc, name, base);
        }
        if ("multiplecorrect".equals(type)) {
            return new QuestionMultipleCorrect(element, sequence, doc, name);
        }
        if ("multiplecorrecttimed".equals(type)) {
            // As in the id-based helper, the document's timed setting is overridden with true.
            Question question = new QuestionMultipleCorrect(element, sequence, doc, name);
            question.setTimed(true);
            return question;
        }
        if ("treecorrect".equals(type)) {
            return new QuestionTreeCorrect(element, sequence, doc, name, base);
        }
        if ("libre".equals(type)) {
            return new QuestionLibre(element, sequence, doc, name);
        }
        if ("libreconstrained".equals(type)) {
            return new QuestionLibreConstrained(element, sequence, doc, name);
        }
        if ("libreconstrainedscored".equals(type)) {
            return new QuestionLibreConstrainedScored(element, sequence, doc, name);
        }
        if ("multiplescored".equals(type)) {
            return new QuestionMultipleScored(element, sequence, doc, name);
        }
        if ("order".equals(type)) {
            return new QuestionOrder(element, sequence, doc, name);
        }
        if ("orderscored".equals(type)) {
            return new QuestionOrderScored(element, sequence, doc, name);
        }
        return null;
    }

}
