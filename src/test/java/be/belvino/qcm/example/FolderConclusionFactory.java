package be.belvino.qcm.example;

import be.belvino.qcm.conclusion.ConclusionFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Document library in a folder: category id is {@code <folder>/category<id>.xml}, whose root has a
 * name, {@code document} children (id, name) and {@code category} children (id, name).
 */
public class FolderConclusionFactory extends ConclusionFactory {

    private final File folder;

    public FolderConclusionFactory(File folder) {
        this.folder = folder;
    }

    public Document getCategories(int catid) throws Exception {
        return Quiz.load(folder, "category" + catid);
    }

    public List<String[]> getDocuments(int catid) throws Exception {
        List<String[]> docs = new ArrayList<String[]>();
        for (Object o : getCategories(catid).getRootElement().getChildren("document")) {
            Element d = (Element) o;
            docs.add(new String[] { d.getAttributeValue("id"), d.getAttributeValue("name") });
        }
        return docs;
    }
}
