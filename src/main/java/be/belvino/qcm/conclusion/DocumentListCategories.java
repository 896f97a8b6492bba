/*
 * Builds a document list from a category tree supplied by ConclusionFactory instead of from
 * explicit links. initCategories applies a saved list element's conditions and adds one
 * null-locale reference per document the factory returns for the category id. It reuses a saved
 * link with the same id so that its constraints survive. It then builds one child per category
 * element, matched with a saved child list by usecategory id. Locale changes are ignored, and
 * saveXML writes only references that carry constraints.
 */
package be.belvino.qcm.conclusion;

import be.belvino.qcm.constraint.Constraint;
import be.belvino.qcm.constraint.ConstraintValues;
import be.belvino.qcm.sequence.Sequence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class DocumentListCategories extends DocumentList {

	private int idc;

	/**
	 * Builds a fresh list for a category. An empty list element is passed, so no saved conditions
	 * or links apply.
	 */
	public DocumentListCategories(Sequence sequence, ConclusionFactory factory, int idc) throws Exception {
		super(sequence);
		this.idc = idc;
		Document doc = factory.getCategories(idc);
		if (doc == null) {
			throw new NullPointerException("Category not found " + idc);
		}
		initCategories(factory, new Element("list"), doc.getRootElement());
	}
	/**
	 * Used for subcategories: xref is already the category element, so the factory is not asked
	 * for a document.
	 */
	private DocumentListCategories(Sequence sequence, ConclusionFactory factory, int idc, Element xref) throws Exception {
		super(sequence);
		this.idc = idc;
		initCategories(factory, new Element("list"), xref);
	}
	/**
	 * Used when loading saved XML. A non-numeric usecategory throws NumberFormatException, and the
	 * parent then drops this list.
	 */
	public DocumentListCategories(Sequence sequence, ConclusionFactory factory, Element el) throws Exception {
		super(sequence);
		idc = Integer.parseInt(el.getAttributeValue("usecategory"));
		Document doc = factory.getCategories(idc);
		if (doc == null) {
			throw new NullPointerException("Category not found " + idc);
		}
		initCategories(factory, el, doc.getRootElement());
	}
	private DocumentListCategories(Sequence sequence, ConclusionFactory factory, Element el, Element xref) throws Exception {
		super(sequence);
		idc = Integer.parseInt(el.getAttributeValue("usecategory"));
		initCategories(factory, el, xref);
	}
	/**
	 * @param el An element representing a list 
	 * @param xref An element representing the category to parse
	 */
	private void initCategories(ConclusionFactory factory, Element el, Element xref) throws Exception {
		// The name comes from the category element, not from the saved list.
		setName(xref.getAttributeValue("name"));

		Element cond = el.getChild("condition");
		if (cond != null) {
			for (Element el2:(List<Element>) cond.getChildren("constraint")) {
				ConstraintValues constraint = (ConstraintValues)Constraint.createConstraint(el2, getSequence());
				if (constraint != null) {
					addConstraint(constraint);
				}
			}
		}
		// In each entry, info[0] is a document id and info[1] is its name. Entries with a
		// non-numeric id are skipped. A null result adds no references.
		List<String[]> docs = factory.getDocuments(idc);
		if (docs != null) {
			Map<Integer, ListReference> links = new HashMap<Integer, ListReference>();
			for (Element link:(List<Element>) el.getChildren("link")) {
				ListReference document;
				try {
					document = new ListReference(this, link);
				} catch (NumberFormatException e) {
					continue;
				}
				links.put(new Integer(document.getId()), document);
			}
			for (String[] info:docs) {
				Integer id;
				try {
					id = Integer.valueOf(info[0]);
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				// A saved link with a matching id keeps its constraints; any other document gets a
				// reference with none. The name always comes from the factory.
				ListReference document = links.get(id);
				if (document == null) {
					document = new ListReference(id.intValue());
				}
				document.name = info[1];
				addReference(null, document);
			}
		}

		// Calls super because this class's override is a no-op. This makes the locale-less
		// accessors work on the null-locale references added above.
		super.setCurrentLocale(null);
        
        // Saved child lists are indexed by usecategory id. Non-numeric ids are skipped, and if two
        // lists share an id the later one wins.
        Map<Integer, Element> linkedlists = new HashMap<Integer, Element>();
		for (Element liste: (List<Element>) el.getChildren("list")) {
			Integer id;
			try {
				id = Integer.valueOf(liste.getAttributeValue("usecategory"));
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			linkedlists.put(id, liste);
		}
		// Creates one child per category element, in xref order. A saved list whose id matches no
		// category is dropped.
		for (Element category:(List<Element>) xref.getChildren("category")) {
			Integer id;
			try {
				id = Integer.valueOf(category.getAttributeValue("id"));
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			Element linkedlist = linkedlists.get(id);
			DocumentListCategories list;
			if (linkedlist == null) {
				list = new DocumentListCategories(getSequence(), factory, id.intValue(), category);
			} else {
				list = new DocumentListCategories(getSequence(), factory, linkedlist, category);
			}
			addList(list);
		}
	}

	/**
	 * Keeps the null locale set in initCategories, so a parent's setCurrentLocale cannot move this
	 * subtree to another reference list.
	 */
	@Override
	public void setCurrentLocale(Locale locale) {
		//Override: Changing language has no effect on categories
	}

	public int getId() {
		return idc;
	}

    @SuppressWarnings("deprecation")
	public Element saveXML() {
    	// Set automatic references to be excluded
    	List<ListReference> mem = new ArrayList<ListReference>();
    	// i advances only when a reference is kept, because a removal shifts later entries down.
    	// For example, with [a (no constraint), b (constraint), c (no constraint)], a is removed
    	// at 0, b is kept and i becomes 1, then c is removed at 1, leaving mem = [a, c].
    	for (int i = 0; i < getReferenceCount();) {
    		ListReference ref = getReference(i);
    		if (!ref.hasConstraint()) {
    			mem.add(ref);
    			removeReference(i);
    		} else {
    			i++;
    		}
    	}
    	// save
    	Element doc = super.saveXML();
    	// restore automatic references
    	for (ListReference ref: mem) {
    		// addReference re-sorts, so the list returns to its original order.
    		addReference(ref);
    	}
    	if (idc > -1) {
    		doc.setAttribute("usecategory", String.valueOf(idc));
    	}
		return doc;
	};
}
