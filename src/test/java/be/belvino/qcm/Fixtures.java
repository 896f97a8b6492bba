package be.belvino.qcm;

import be.belvino.qcm.example.FolderConclusionFactory;
import be.belvino.qcm.example.FolderQuestionFactory;
import be.belvino.qcm.sequence.SequenceDocument;

import java.io.File;
import java.io.StringReader;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Test data: the example's quiz folder, and sequences written inline that link its documents.
 */
public class Fixtures {

    public static final File QUIZ = new File("src/test/resources/quiz");

    public static Element xml(String text) throws Exception {
        return new SAXBuilder().build(new StringReader(text)).getRootElement();
    }

    public static String text(Element e) {
        return new XMLOutputter().outputString(e);
    }

    /**
     * A sequence document loaded from the given XML by the example's factories on the quiz folder.
     */
    public static SequenceDocument sequence(String xml) throws Exception {
        return new SequenceDocument(new FolderQuestionFactory(QUIZ), new FolderConclusionFactory(QUIZ), 1, xml(xml));
    }
}
