/*
 * Runs a questionnaire from a folder of XML files on the command line or from tests. Each round
 * asks the sequence document for its next elements. It prints post messages, asks questions, and
 * runs conclusions, recording answers and finished conclusions in the MemoryState. The loop ends
 * when no element is left, and then prints the total score and the correct count. It also returns
 * early when a question cannot be answered from the given map.
 */
package be.belvino.qcm.example;

import be.belvino.qcm.conclusion.Conclusion;
import be.belvino.qcm.conclusion.Result;
import be.belvino.qcm.question.PostDisplay;
import be.belvino.qcm.question.Question;
import be.belvino.qcm.question.QuestionInfo;
import be.belvino.qcm.question.QuestionOrder;
import be.belvino.qcm.question.QuestionValues;
import be.belvino.qcm.sequence.Sequence.NewlyAnswerredQuestion;
import be.belvino.qcm.sequence.SequenceDocument;
import be.belvino.util.JDomHelper;
import be.belvino.util.jdom.SortedOutputter;

import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;

/**
 * A host that runs the questionnaire {@code <folder>/sequence.xml} with answers given as arguments:
 * {@code 12=B} or {@code 12=A,C}.
 */
public class Quiz {

    public static void main(String[] args) throws Exception {
        Map<Integer, String[]> given = new HashMap<Integer, String[]>();
        // args[0] is the folder, so answers start at index 1. An argument without '=' makes
        // substring throw.
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            given.put(Integer.valueOf(args[i].substring(0, eq)), args[i].substring(eq + 1).split(","));
        }
        run(new File(args[0]), given, new MemoryState(), System.out);
    }

    public static Document load(File folder, String name) throws Exception {
        // Name is given without extension, so "sequence" reads sequence.xml in the folder.
        return new SAXBuilder().build(new File(folder, name + ".xml"));
    }

    public static SequenceDocument loadSequence(File folder) throws Exception {
        return new SequenceDocument(new FolderQuestionFactory(folder), new FolderConclusionFactory(folder), 1,
            load(folder, "sequence").getRootElement());
    }

    /**
     * Runs the questionnaire until nothing is left, or until a question waits for an answer that was
     * not given or not accepted; returns the document.
     */
    public static SequenceDocument run(File folder, Map<Integer, String[]> given, MemoryState state, PrintStream out)
        throws Exception {
        SequenceDocument doc = loadSequence(folder);
        FolderExecutor executor = new FolderExecutor(folder);
        SortedOutputter outputter = new SortedOutputter(Format.getPrettyFormat());
        for (Set<Object> next = doc.getNextElements(state); !next.isEmpty(); next = doc.getNextElements(state)) {
            // Cleared right after each call, so answers recorded in this round are the only newly
            // answered ones at the next call, which returns their post messages.
            state.clearNewlyAnswered();
            for (Object element : next) {
                if (element instanceof NewlyAnswerredQuestion) {
                    Question q = ((NewlyAnswerredQuestion) element).question;
                    // The post message is built from the answers now held in the state for that
                    // question.
                    out.println(outputter.outputString(((PostDisplay) q).getPostMessage(state.getAnswers(q.getId()))));
                } else if (element instanceof Question) {
                    Question q = (Question) element;
                    // Sent before answering, so a timed question records its start before its end.
                    q.sendQuestion(state);
                    out.print("question " + q.getId() + " (" + q.getType() + "): " + JDomHelper.getAllTexts(q.getLabel()).trim());
                    if (q instanceof QuestionValues) {
                        out.print(" " + ((QuestionValues) q).getValues());
                    } else if (q instanceof QuestionOrder) {
                        out.print(" " + ((QuestionOrder) q).getValues());
                    }
                    out.println();
                    if (q instanceof QuestionInfo) {
                        // An info question is answered with its own info id, which is what accepts
                        // it.
                        state.answer(q.getId(), String.valueOf(((QuestionInfo) q).getInfoId()));
                    } else if (given.containsKey(q.getId()) && !state.hasAnswerFor(q.getId())) {
                        state.answer(q.getId(), given.get(q.getId()));
                    } else {
                        out.println("waiting for an answer to question " + q.getId());
                        // Returns before the totals line, so output then ends with this waiting
                        // line.
                        return doc;
                    }
                } else if (element instanceof Conclusion) {
                    Conclusion c = (Conclusion) element;
                    Result r = c.execute(state, executor);
                    out.println("conclusion " + c.getType() + " \"" + c.getName() + "\"" + (r.getReferences() == null ? "" : ": documents " + r.getReferences()));
                    out.println(outputter.outputString(r.getMessage()));
                    // Marking the conclusion done keeps the next call from returning it again.
                    state.setConclusionDone(c.getConclusionId());
                }
            }
        }
        // Reached only when no element is left; the totals use every answer recorded.
        out.println("score " + doc.getTotalScore(state.getAnswerMap()) + ", correct " + doc.getTotalCorrect(state.getAnswerMap()));
        return doc;
    }
}
