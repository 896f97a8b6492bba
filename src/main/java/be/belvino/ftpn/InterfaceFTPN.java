package be.belvino.ftpn;

import be.belvino.remote.Remote;

import org.jdom.Document;

/**
 * Balade and balade-category operations, exchanged as JDOM documents. Every method declares
 * Exception, so callers must handle failure of any call. On the set methods, id 0 creates a new
 * record. On getBalades and moveBalade, -1 has the special meaning given in their comments.
 */
public interface InterfaceFTPN extends Remote
{
	/**
	 * Gets the list of all balade categories
	 * @return
	 * @throws Exception
	 */
	public Document getBaladeCategories() throws Exception;
	/**
	 * Create or modify a balade category
	 * @param categoryid category id (0 for new)
	 * @param category category name
	 * @param description category description
	 * @param lang category language
	 * @param imageURL category image
	 * @return created/modified category id (= <code>categoryid</code>)
	 * @throws Exception
	 */
	public int setBaladeCategorie(int categoryid, String category, String description, String lang,
		String imageURL) throws Exception;
	/**
	 * Gets the list of all balades of a category
	 * @param categoryid category id (0 for "Uncategorized", -1 for all balades)
	 * @return
	 * @throws Exception
	 */
	public Document getBalades(int categoryid) throws Exception;
	/**
	 * Gets a balade
	 * @param baladeid balade id
	 * @return
	 * @throws Exception
	 */
	public Document getBalade(int baladeid) throws Exception;
	/**
	 * Remove a balade
	 * @param baladeid balade id
	 * @throws Exception
	 */
	public boolean deleteBalade(int baladeid) throws Exception;
	/**
	 * Remove a balade category
	 * @param categoryid category id
	 * @throws Exception
	 */
	public boolean deleteBaladeCategorie(int categoryid) throws Exception;
	/**
	 * Sets a balade
	 * (can create a new balade, if baladeid is 0)
	 * @param baladeid balade id (0 for new)
	 * @param content balade xml content
	 * @throws Exception
	 */
	public void setBalade(int baladeid, Document content) throws Exception;
	/**
	 * Moves a balade to another category
	 * @param baladeid balade id
	 * @param categoryid new category id (0 for "Uncategorized", -1 keeps actual)
	 * @throws Exception
	 */
	public boolean moveBalade(int baladeid, int categoryid) throws Exception;
}
