/*
 * Holds a tree of document lists, built from a list XML element and written back by saveXML. Each
 * node keeps constraints keyed by question id, lists of document references keyed by locale, and
 * child lists. The current locale is pushed down to child lists by setCurrentLocale, and it picks
 * which reference list the accessors without a locale argument work on. getReferences(AnswerList)
 * walks the tree: a node whose constraints fail is skipped together with its whole subtree, and
 * the ids of passing references are collected.
 */
package be.belvino.qcm.conclusion;

import be.belvino.qcm.constraint.Constraint;
import be.belvino.qcm.constraint.ConstraintQuestion;
import be.belvino.qcm.constraint.ConstraintValues;
import be.belvino.qcm.question.Question;
import be.belvino.qcm.sequence.Sequence;
import be.belvino.util.LocaleMap;
import be.belvino.util.StringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Element;
import org.jdom.Namespace;

public class DocumentList implements Cloneable, ConstrainedObject, DocumentListContainer {
	private Sequence sequence;

	private String name;
	/**
	 * Null until it is set, and null is also a valid key. It selects the reference list used by
	 * every accessor that takes no locale.
	 */
	private Locale currentLocale;
	private List<DocumentList> lists;
	/**
	 * A null key holds references with no language: links without a lang attribute, and all
	 * references of category lists.
	 */
	private LocaleMap<List<ListReference>> referencesmap;
	/**
	 * Each key equals the id of its constraint's question, because every insertion takes the key
	 * from constraint.getQuestion().getId().
	 */
	private HashMap<Integer, ConstraintQuestion> constraints;

	public DocumentList(Sequence sequence) {
		this.sequence = sequence;
		this.constraints = new HashMap<Integer, ConstraintQuestion>();
		this.referencesmap = new LocaleMap<List<ListReference>>();
		this.lists = new ArrayList<DocumentList>();
		// The XML constructor overwrites this default with the name attribute, which may be null;
		// toString then falls back to "list".
		this.name = "list";
	}

	@SuppressWarnings("deprecation")
	public DocumentList(Sequence sequence, ConclusionFactory factory, Element el) {
		this(sequence);
		name = el.getAttributeValue("name");
		Element cond = el.getChild("condition");
		if (cond != null) {
			// Each created constraint is cast to ConstraintQuestion, and null results are skipped.
			for (Element el2:(List<Element>) cond.getChildren("constraint")) {
				ConstraintQuestion constraint = (ConstraintQuestion)Constraint.createConstraint(el2, this.sequence);
				if (constraint != null) {
					this.constraints.put(new Integer(constraint.getQuestion().getId()), constraint);
				}
			}
		}
		// A link whose idd attribute is missing or not numeric makes ListReference throw
		// NumberFormatException, so that link is skipped.
		for (Element link:(List<Element>) el.getChildren("link")) {
			ListReference document;
			try {
				document = new ListReference(this, link);
			} catch (NumberFormatException e) {
				continue;
			}
			// xml:lang is used first. A plain lang attribute is the fallback, with underscores
			// turned into hyphens, so "fr_BE" becomes "fr-BE" before parsing. A link with neither
			// attribute goes under the null locale.
			String lang = link.getAttributeValue("lang", Namespace.XML_NAMESPACE);
			if (lang == null) {
				lang = link.getAttributeValue("lang");
				if (lang != null) {
					lang = lang.replaceAll("_", "-");
				}
			}
			Locale l = lang == null ? null : StringHelper.parseLocale(lang);
			getReferences(l).add(document);
		}
		for (Element liste:(List<Element>) el.getChildren("list")) {
			// A child with a usecategory attribute is built from the category tree. If that
			// constructor throws, for example on a non-numeric id or an unknown category, the
			// stack trace is printed and the child is dropped.
			if (liste.getAttribute("usecategory") == null) {
				lists.add(new DocumentList(getSequence(), factory, liste));
			} else {
				try {
					lists.add(new DocumentListCategories(getSequence(), factory, liste));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Makes a deep copy: constraints, every locale's references and all child lists are cloned, so
	 * editing the copy leaves this list untouched. sequence and currentLocale are shared.
	 */
	public DocumentList clone() {
		DocumentList copy;
		try {
			copy = (DocumentList)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		copy.name = name;
		copy.constraints = new HashMap<Integer, ConstraintQuestion>();
		for (Map.Entry<Integer, ConstraintQuestion> e: constraints.entrySet()) {
			copy.constraints.put(e.getKey(), (ConstraintQuestion)e.getValue().clone());
		}
		copy.referencesmap = new LocaleMap<List<ListReference>>();
		for (Map.Entry<Locale, List<ListReference>> e: referencesmap) {
			List<ListReference> ll = new ArrayList<ListReference>();
			for (ListReference l: e.getValue()) {
				ll.add((ListReference)l.clone());
			}
			copy.referencesmap.put(e.getKey(), ll);
		}
		copy.lists = new ArrayList<DocumentList>();
		for (DocumentList ld: lists) {
			// super.clone keeps the runtime class, so a DocumentListCategories child stays one,
			// with its idc copied.
			copy.lists.add(ld.clone());
		}
		return copy;
	}

	public Sequence getSequence() {
		return sequence;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Deprecated
	public String getDefaultLang() {
		return StringHelper.localeToString(currentLocale);
	}

	public Locale getCurrentLocale() {
		return currentLocale;
	}

	@Deprecated
	public Set<String> getLangs() {
		Set<String> langs = new HashSet<String>();
		for (Locale l: referencesmap.getLocales()) {
			langs.add(StringHelper.localeToString(l));
		}
		return langs;
	}

	public Set<Locale> getLocales() {
		return referencesmap.getLocales();
	}

	@Deprecated
	public void setDefaultLang(String defaultLang) {
		// A null or empty string clears the current locale.
		setCurrentLocale((defaultLang == null || defaultLang.length() == 0) ? null : StringHelper.parseLocale(defaultLang));
	}

	/**
	 * Recurses into every child. DocumentListCategories overrides this with a no-op, so category
	 * subtrees keep the null locale they set while loading.
	 */
	public void setCurrentLocale(Locale locale) {
		currentLocale = locale;
		for (DocumentList list: lists) {
			list.setCurrentLocale(locale);
		}
	}

	public void addConstraint(ConstraintValues constraint) {
		if (constraint == null) {
			throw new NullPointerException("Constraint cannot be null");
		}
		// Replaces any constraint already held for the same question id.
		constraints.put(new Integer(constraint.getQuestion().getId()), constraint);
	}

	public Set<Integer> getConstraintQuestions() {
		// This is the live key view of the HashMap, so removing an id from it removes that
		// constraint.
		return constraints.keySet();
	}

	public ConstraintValues getConstraint(int idq) {
		return (ConstraintValues)constraints.get(new Integer(idq));
	}

	public boolean hasConstraintFor(int idq) {
		return constraints.containsKey(new Integer(idq));
	}

	public ConstraintValues removeConstraint(int idq) {
		return (ConstraintValues)constraints.remove(new Integer(idq));
	}

	/**
	 * Collects the ids of every question in the sequence, then drops constraints on any other
	 * question. This pruning covers this list, all descendants, and every reference in every
	 * locale.
	 */
	public void filterConstraints() {
		Set<Integer> questions = new HashSet<Integer>();
		for (Question q: sequence.getAllQuestions()) {
			questions.add(new Integer(q.getId()));
		}
		filterConstraints(questions);
	}

	private void filterConstraints(Set<Integer> questions) {
		for (Iterator<Integer> iter = constraints.keySet().iterator(); iter.hasNext(); ) {
			Integer id = iter.next();
			if (!questions.contains(id)) {
				iter.remove();
			}
		}
		for (DocumentList list: lists) {
			list.filterConstraints(questions);
		}
		for (List<ListReference> list: referencesmap.getValues()) {
			for (ListReference reference: list) {
				reference.filterConstraints(questions);
			}
		}
	}

	public void addList(DocumentList list) {
		lists.add(list);
	}

	public DocumentList getList(int index) {
		return lists.get(index);
	}

	public int getListCount() {
		return lists.size();
	}

	public int indexOfList(DocumentList list) {
		return lists.indexOf(list);
	}

	public void removeList(int index) {
		lists.remove(index);
	}

    /**
     * Orders each locale's references by name ignoring case, then by id, and recurses into child
     * lists.
     */
    public void sortReferences() {
        for (List<ListReference> list: referencesmap.getValues()) {
            Collections.sort(list);
        }
        for (DocumentList list:lists) {
            list.sortReferences();
        }
    }

    /**
     * Returns the existing list or creates one. A lookup for an unknown locale inserts an empty
     * list, so even a read such as getReferenceCount adds that locale to getLocales.
     */
    private List<ListReference> getReferences(Locale locale) {
    	if (referencesmap.containsLocale(locale)) {
    		return referencesmap.get(locale);
    	} else {
    		List<ListReference> lst = new ArrayList<ListReference>();
    		referencesmap.put(locale, lst);
    		return lst;
    	}
    }

    public boolean addReference(ListReference reference) {
    	return addReference(currentLocale, reference);
    }

    @SuppressWarnings("deprecation")
	boolean addReference(Locale language, ListReference reference) {
		List<ListReference> list = getReferences(language);
        if (!list.contains(reference)) {
            list.add(reference);
            Collections.sort(list);
            return true;
        } else {
        	return false;
        }
    }

    @SuppressWarnings("deprecation")
    public boolean containsReference(ListReference reference) {
    	return getReferences(currentLocale).contains(reference);
    }

    @SuppressWarnings("deprecation")
	public boolean listsContainsReference(ListReference reference) {
    	if (getReferences(currentLocale).contains(reference)) {
    		return true;
    	} else {
    		return childListsContainsReference(reference);
    	}
    }

    public boolean childListsContainsReference(ListReference reference) {
    	for (DocumentList list: lists) {
    		if (list.listsContainsReference(reference)) {
    			return true;
    		}
    	}
    	return false;
    }

    @SuppressWarnings("deprecation")
	public ListReference getReference(int index) {
		return getReferences(currentLocale).get(index);
	}

    public ListReference getReference(Locale locale, int index) {
		return getReferences(locale).get(index);
	}

    @SuppressWarnings("deprecation")
	public int getReferenceCount() {
		return getReferences(currentLocale).size();
	}

    public int getReferenceCount(Locale language) {
		return getReferences(language).size();
	}

    @SuppressWarnings("deprecation")
	public int indexOfReference(ListReference reference) {
		return getReferences(currentLocale).indexOf(reference);
	}

    @SuppressWarnings("deprecation")
	public ListReference removeReference(int index) {
		// The index refers to the sorted current-locale list.
		return getReferences(currentLocale).remove(index);
	}

    @SuppressWarnings("deprecation")
	public void removeReference(ListReference reference) {
		// Removes the entry whose id matches, whatever its name.
		getReferences(currentLocale).remove(reference);
	}

    public String toString() {
    	return name == null ? "list" : name;
    }

	/**
	 * Returns the union of ids over all locales and all descendants, so an id listed under two
	 * locales appears once.
	 */
	public Set<Integer> getDocumentsId() {
		Set<Integer> ids = new HashSet<Integer>();
		for (List<ListReference> list: referencesmap.getValues()) {
			for (ListReference ref: list) {
				ids.add(new Integer(ref.getId()));
			}
		}
		for (DocumentList list: lists) {
			ids.addAll(list.getDocumentsId());
		}
		return ids;
	}

	@SuppressWarnings("deprecation")
	public Element saveXML() {
		Element element = new Element("list");
		if (name != null) {
			element.setAttribute("name", name);
		}
		Set<Question> sequenceq = sequence.getAllQuestions();
		if (!constraints.isEmpty()) {
			Element condition = new Element("condition");
			for (Map.Entry<Integer, ConstraintQuestion> entry: constraints.entrySet()) {
				// A constraint whose question is no longer in the sequence is left out of the XML
				// but kept in memory. The condition element is still added even if every entry was
				// skipped.
				if (sequenceq.contains(entry.getValue().getQuestion())) {
					Element question = entry.getValue().saveXML();
					question.setAttribute("question", entry.getKey().toString());
					condition.addContent(question);
				}
			}
			element.addContent(condition);
		}
		for (DocumentList list: lists) {
			element.addContent(list.saveXML());
		}
		// References from all locales are flattened and sorted by id, then by locale. This keeps
		// the output order independent of map iteration order.
		List<LocalizedReference> sortedlist = new ArrayList<LocalizedReference>();
		for (Map.Entry<Locale, List<ListReference>> entry: referencesmap) {
			for (ListReference reference: entry.getValue()) {
				sortedlist.add(new LocalizedReference(entry.getKey(), reference));
			}
		}
		Collections.sort(sortedlist);
		for (LocalizedReference r: sortedlist) {
			Element reference = r.ref.saveXML();
			// A reference under the null locale gets no xml:lang attribute, which the constructor
			// reads back as the null locale.
			if (r.l != null) {
				reference.setAttribute("lang", StringHelper.localeToString(r.l), Namespace.XML_NAMESPACE);
			}
			element.addContent(reference);
		}
		return element;
	}

	public Set<ListReference> getAllReferences() {
		// TreeSet deduplicates by compareTo, that is by name then id. So id 5 named "A" in one
		// list and named "B" in another gives two entries.
		Set<ListReference> refs = new TreeSet<ListReference>();
		getAllReferences(refs);
		return refs;
	}

	@SuppressWarnings("deprecation")
	void getAllReferences(Set<ListReference> refs) {
		for (ListReference ref: getReferences(currentLocale)) {
			ListReference lr = new ListReference(ref.getId());
			lr.name = ref.name;
			refs.add(lr);
		}
		for (DocumentList list: lists) {
			list.getAllReferences(refs);
		}
	}

	public Set<Integer> getReferences(AnswerList answers) {
		Set<Integer> refs = new TreeSet<Integer>();
		getReferences(refs, answers);
		return refs;
	}

	/**
	 * If any of this node's constraints has no answer or fails, the method returns at once, so
	 * neither this node's references nor its children contribute. A node with no constraints
	 * always passes.
	 */
	private void getReferences(Set<Integer> refs, AnswerList answers) {
		for (Map.Entry<Integer, ConstraintQuestion> c: constraints.entrySet()) {
			Integer idq = c.getKey();
			if (!answers.hasAnswerFor(idq)) {
				return;
			}
			if (!c.getValue().checkConstraint(answers.getAnswers(idq.intValue()))) {
				return;
			}
		}
		// Uses get instead of getReferences so that evaluating does not create an empty entry. A
		// null result means there are no references for this locale.
		List<ListReference> references = referencesmap.get(currentLocale);
		if (references != null) {
			for (ListReference r: references) {
				if (r.checkConstraints(answers)) {
					refs.add(new Integer(r.getId()));
				}
			}
		}
		for (DocumentList list: lists) {
			list.getReferences(refs, answers);
		}
	}

	/**
	 * Pairs a reference with its locale so saveXML can sort references across all locales
	 * together.
	 */
	private class LocalizedReference implements Comparable<LocalizedReference> {
		private final Locale l;
		private final ListReference ref;

		LocalizedReference(Locale l, ListReference ref) {
			this.l = l;
			this.ref = ref;
		}

		/**
		 * Orders by id ascending, then puts non-null locales before the null one, then uses
		 * LocaleMap.LOCALE_COMPARATOR. For example, id 3 with null compared with id 3 with fr
		 * gives 1, so the fr entry is written first.
		 */
		public int compareTo(LocalizedReference o) {
			if (ref.getId() != o.ref.getId()) {
				return ref.getId() - o.ref.getId();
			}
			if (l == null) {
				return 1;
			}
			if (o.l == null) {
				return -1;
			}
			return LocaleMap.LOCALE_COMPARATOR.compare(l, o.l);
		}
	}
}
