/*
 * Gives indexed read access to a container's child document lists.
 */
package be.belvino.qcm.conclusion;

public interface DocumentListContainer {
    public int getListCount();
    public DocumentList getList(int index);
    public int indexOfList(DocumentList list);
}
