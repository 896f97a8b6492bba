package be.belvino.qcm.example;

import be.belvino.qcm.question.Question;
import be.belvino.qcm.question.QuestionFactory;
import be.belvino.qcm.sequence.Sequence;

import java.io.File;
import java.net.URL;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Question storage in a folder: question idd is the document {@code <folder>/<idd>.xml}, whose root
 * {@code question} names the type. Tree {@code loadfrom} paths are relative to the folder.
 */
public class FolderQuestionFactory extends QuestionFactory {

    private final File folder;
    private final URL base;

    public FolderQuestionFactory(File folder) throws Exception {
        this.folder = folder;
        this.base = folder.toURI().toURL();
    }

    public Question createQuestion(int idd) throws Exception {
        Document doc = Quiz.load(folder, String.valueOf(idd));
        return createQuestion(doc.getRootElement().getAttributeValue("type"), idd, doc, String.valueOf(idd), base);
    }

    public Question createQuestion(Element element, Sequence sequence) throws Exception {
        String idd = element.getChild("link").getAttributeValue("idd");
        Document doc = Quiz.load(folder, idd);
        return createQuestion(doc.getRootElement().getAttributeValue("type"), element, sequence, doc, idd, base);
    }
}
