/*
 * Declares import and export templates, each addressed by a name and held as an XML document. Both
 * kinds have the same set of calls, taking the same parameters: copy, rename, delete, read, update
 * and list.
 */
package be.belvino.imex;

import java.util.List;

import org.jdom.Document;

public interface InterfaceImEx {
    /**
     * The template named src is copied to dst or renamed to dst.
     */
    public void copyImportTemplate(String src, String dst) throws Exception;
    public void renameImportTemplate(String src, String dst) throws Exception;
    public void deleteImportTemplate(String importName) throws Exception;
    public Document getImportTemplate(String importName) throws Exception;
    public void updateImportTemplate(String importName, Document xml) throws Exception;
    public List<String> getImportTemplates() throws Exception;

    public void copyExportTemplate(String src, String dst) throws Exception;
    public void renameExportTemplate(String src, String dst) throws Exception;
    public void deleteExportTemplate(String exportName) throws Exception;
    public Document getExportTemplate(String exportName) throws Exception;
    public void updateExportTemplate(String exportName, Document xml) throws Exception;
    public List<String> getExportTemplates() throws Exception;
}
