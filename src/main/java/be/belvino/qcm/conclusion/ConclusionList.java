/*
 * A message conclusion that holds an ordered collection of document lists plus one default list.
 * Executing it gives the union of document ids the lists reference for the given answers. When
 * that union is empty, every reference id of the default list is used instead. Lists load from
 * "list" children: one flagged default becomes the default list, those with "usecategory" become
 * category lists, and the rest become plain lists. Locale changes reach the lists, and saving
 * writes the lists first with the default last.
 */
package be.belvino.qcm.conclusion;

import be.belvino.qcm.sequence.Sequence;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Element;

public class ConclusionList extends ConclusionMessage implements DocumentListContainer {

	private List<DocumentList> lists = new ArrayList<DocumentList>();
	/**
	 * Never null once constructed, since both constructors create one and setDefaultList refuses
	 * null.
	 */
	private DocumentList defaultlist;

	public ConclusionList(Sequence seq) {
		super(seq);
		defaultlist = new DocumentList(seq);
		defaultlist.setName("default");
	}

	public ConclusionList(Element xml, Sequence seq, ConclusionFactory factory) {
		super(xml, seq);

		for (Iterator it = xml.getChildren("list").iterator(); it.hasNext();) {
			Element e = (Element) it.next();
			// A missing attribute gives Boolean.valueOf(null), which is false. If several lists
			// are flagged default, the last one wins.
			if (Boolean.valueOf(e.getAttributeValue("default")).booleanValue()) {
				defaultlist = new DocumentList(seq, factory, e);
			}
			else {
				if (e.getAttribute("usecategory") == null) {
					lists.add(new DocumentList(getSequence(), factory, e));
				}
				else {
					// Runtime exceptions propagate, and a checked one, such as the factory failing
					// to read the category, propagates wrapped, so the list is never lost.
					try {
						lists.add(new DocumentListCategories(getSequence(), factory, e));
					}
					catch (RuntimeException ex) {
						throw ex;
					}
					catch (Exception ex) {
						throw new RuntimeException(ex);
					}
				}
			}
		}
		// Covers XML with no default list, so the default is always present for execute and
		// saveXML.
		if (defaultlist == null) {
			defaultlist = new DocumentList(seq);
			defaultlist.setName("default");
		}
	}

	public ConclusionList clone() {
		ConclusionList cl = (ConclusionList) super.clone();
		// The clone gets its own list and its own copies of each DocumentList, so edits to one
		// conclusion's lists never show in the other.
		cl.lists = new ArrayList();
		for (Iterator it = lists.iterator(); it.hasNext();) {
			cl.lists.add(((DocumentList) it.next()).clone());
		}
		cl.defaultlist = defaultlist.clone();
		return cl;
	}

	public void setCurrentLocale(Locale locale) {
		super.setCurrentLocale(locale);
		// Only the entries of lists receive the locale here; the default list is not touched.
		for (Iterator it = lists.iterator(); it.hasNext();) {
			((DocumentList) it.next()).setCurrentLocale(locale);
		}
	}

	public void addList(DocumentList list) {
		if (list == null)
			throw new NullPointerException("list cannot be null");
		// A newly added list takes the current locale so it matches the lists already updated by
		// setCurrentLocale.
		list.setCurrentLocale(getCurrentLocale());
		lists.add(list);
	}

	/**
	 * Removes the regular lists only; the default list is kept.
	 */
	public void clear() {
		lists.clear();
	}

	public DocumentList getDefaultList() {
		return defaultlist;
	}

	public void setDefaultList(DocumentList l) {
		if (l == null)
			throw new NullPointerException("default list cannot be null");
		defaultlist = l;
	}

	public int getListCount() {
		return lists.size();
	}

	public DocumentList getList(int i) {
		return lists.get(i);
	}

	public int indexOfList(DocumentList l) {
		return lists.indexOf(l);
	}

	public void removeList(int i) {
		lists.remove(i);
	}

	/**
	 * Union over the regular lists only; the default list's documents are not included.
	 */
	public Set<Integer> getDocumentsId() {
		HashSet set = new HashSet();
		for (Iterator it = lists.iterator(); it.hasNext();) {
			set.addAll(((DocumentList) it.next()).getDocumentsId());
		}
		return set;
	}

	public Element saveXML() {
		Element e = super.saveXML();
		e.setAttribute("type", "list");
		for (Iterator it = lists.iterator(); it.hasNext();) {
			DocumentList l = (DocumentList) it.next();
			l.filterConstraints();
			e.addContent(l.saveXML());
		}
		Element d = defaultlist.saveXML();
		d.setAttribute("default", "true");
		e.addContent(d);
		return e;
	}

	
	public Set<ListReference> getAllReferences()
	{
		// A TreeSet keeps the references sorted and merged across lists, and each list adds into
		// this shared set.
		TreeSet set = new TreeSet();
		
		for (Iterator it = lists.iterator(); it.hasNext();) {
			((DocumentList) it.next()).getAllReferences(set);
		}
		
		return set;
	}
	
	public Result execute(final AnswerList answers, final ConclusionExecutor executor) {
		return new ResultList(answers);
	}

	private class ResultList extends Result {

		private Set<Integer> refs = new HashSet();

		/**
		 * Example: lists yielding {3,5} and {5,8} give refs {3,5,8}. If both yield nothing, the
		 * ids of all default-list references are used.
		 */
		ResultList(AnswerList answers) {
			for (Iterator it = lists.iterator(); it.hasNext();) {
				refs.addAll(((DocumentList) it.next()).getReferences(answers));
			}
			if (refs.isEmpty()) {
				for (Iterator it = defaultlist.getAllReferences().iterator(); it.hasNext();) {
					refs.add(new Integer(((ListReference) it.next()).getId()));
				}
			}
		}

		public Set<Integer> getReferences() {
			return refs;
		}

		public Element getMessage() {
			// Returns a copy so callers can change the element without touching the conclusion's
			// stored message.
			return (Element) ConclusionList.this.getMessage().clone();
		}
	}
}
