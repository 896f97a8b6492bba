/*
 * Implements the conclusion executor for the folder example. It reads library documents from the
 * folder, opens URLs directly, and returns fixed or empty values for the session, the QCM, the
 * parameters and dispatching.
 */
package be.belvino.qcm.example;

import be.belvino.qcm.InterfaceQCM;
import be.belvino.qcm.conclusion.ConclusionExecutor;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.jdom.Document;

/**
 * The host's services to conclusions: library documents are {@code <folder>/<idd>.xml}. This host
 * has no answers store and no pages to dispatch to.
 */
public class FolderExecutor implements ConclusionExecutor {

    private final File folder;

    public FolderExecutor(File folder) {
        this.folder = folder;
    }

    public HttpURLConnection getURL(String u) {
        try {
            // Only http and https URLs yield an HttpURLConnection; other schemes make the cast
            // throw. openConnection does not connect yet.
            return (HttpURLConnection) new URL(u).openConnection();
        } catch (IOException e) {
            // An unparsable or unopenable URL is reported on stderr and gives null to the caller.
            e.printStackTrace();
            return null;
        }
    }

    public Document getDocument(int idd) throws Exception {
        // The idd is written in decimal, so idd 200 reads 200.xml.
        return Quiz.load(folder, String.valueOf(idd));
    }

    public String getAtomsSessionId() {
        return "example";
    }

    public InterfaceQCM getQCM() {
        return null;
    }

    public Map<String, String[]> getOtherParameters() {
        return Collections.emptyMap();
    }

    public String dispatch(String page, Map<String, Object> object) {
        return null;
    }
}
