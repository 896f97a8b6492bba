package be.belvino.qcm.sequence;

import be.belvino.qcm.QCMHelper;
import be.belvino.qcm.conclusion.ConclusionFactory;
import be.belvino.qcm.question.QuestionFactory;
import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.LocaleMap;
import be.belvino.util.StringHelper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class SequenceDocument extends Sequence {

	/**
	 * Identifiant de la séquence du document
	 */
	private int idsequence;

	/**
	 * Titres de la séquence du document
	 */
	private LocaleMap<String> titles;

	private Set<Locale> noTranslateTitles;

	/**
	 * Constructeur standard
	 * @param idsequence l'identifiant de la séquence
	 */
	public SequenceDocument(int idsequence) {
		this.idsequence = idsequence;
		titles = new LocaleMap<String>();
	}

	/**
	 * Crée une séquence à partir d'un élément XML
	 * @param questionFactory l'Objet d'où provient cet élément XML
	 * @param idsequence le l'id de cette séquence
	 * @param elSequence l'élément XML correspondant à la séquence
	 */
	public SequenceDocument(QuestionFactory questionFactory, ConclusionFactory conclusionFactory, int idsequence, Element elSequence) {
		super(questionFactory, conclusionFactory, elSequence, null);
		this.idsequence = idsequence;
		titles = new LocaleMap<String>();
		Element title = elSequence.getChild("title");
		// Titles flagged translate="true" in the ATomsNamespaceHelper namespace are loaded by
		// QCMHelper. The returned set is then cut down to locales that got no title, so it only
		// names untitled locales.
		if (title != null && "true".equals(title.getAttributeValue("translate", ATomsNamespaceHelper.NAMESPACE))) {
			noTranslateTitles = QCMHelper.loadStringContent(titles, title);
			if (noTranslateTitles != null) {
				noTranslateTitles.removeAll(titles.getLocales());
			}
		} else {
			// Otherwise each title child is one locale. Underscores become hyphens before parsing,
			// so "fr_BE" is read as "fr-BE". A title without lang is stored under the null locale.
			for (Element eltitle : (List<Element>) elSequence.getChildren("title")) {
				String lang = StringHelper.getStringOrNull(eltitle.getAttributeValue("lang"));
				if (lang != null) {
					lang = lang.replaceAll("_", "-");
				}
				titles.put(lang == null ? null : StringHelper.parseLocale(lang), eltitle.getText());
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public SequenceDocument clone() {
		SequenceDocument clone = (SequenceDocument) super.clone();
		// The clone gets its own title map and untranslated set, so editing its titles leaves this
		// one unchanged.
		clone.titles = new LocaleMap<String>(titles);
		if (clone.noTranslateTitles != null) {
			clone.noTranslateTitles = new HashSet<Locale>(noTranslateTitles);
		}
		return clone;
	}

	/**
	 * Récupération de l'id de la séquence
	 * @return l'id de l'id de la séquence
	 */
	public int getId() {
		return idsequence;
	}

	/**
	 * Récupération du titre de la séquence
	 * @return le titre de la séquence
	 */
	public String getTitle() {
		return StringHelper.getStringNotNull(titles.get(getCurrentLocale()));
	}

	@Deprecated
	public String getTitle(String locale) {
		// A null or empty string means the null locale.
		return StringHelper.getStringNotNull(getTitle(locale == null || locale.length() == 0 ? null : StringHelper.parseLocale(locale)));
	}

	/**
	 * Returns null for a locale with no entry, with no fallback to another locale.
	 */
	public String getTitle(Locale locale) {
		if (titles.containsLocale(locale)) {
			return titles.get(locale);
		}
		return null;
	}

	public Map<Locale, String> getTitles() {
		return titles.asMap();
	}

	/**
	 * Supprime tous les titres de la séquence. Par défaut, le titre devient donc null.
	 * Donc, après l'avoir modifié, vous deviez remettre un titre.
	 */
	public void clearTitles() {
		titles.clear();
	}

	/**
	 * Modification du titre de la séquence
	 * @param title le nouveau titre de la séquence
	 */
	public void setTitle(String title) {
		titles.put(getCurrentLocale(), title);
	}

	@Deprecated
	public void setTitle(String locale, String title) {
		setTitle(locale == null || locale.length() == 0 ? null : StringHelper.parseLocale(locale), title);
	}

	public void setTitle(Locale locale, String title) {
		titles.put(locale, title);
	}

	/**
	 * @param titles the titles to set
	 */
	public void setTitles(Map<Locale, String> titles) {
		this.titles.clear();
		this.titles.putAll(titles);
	}

	/**
	 * @return the titlesNoTranslate
	 */
	public Set<Locale> getTitlesNoTranslate() {
		// Returns the live set, not a copy. It is trimmed first so it never names a titled locale.
		trimNoTranslateTitles();
		if (noTranslateTitles == null) {
			return Collections.emptySet();
		}
		return noTranslateTitles;
	}

	/**
	 * Keeps noTranslateTitles either null or non-empty, and never listing a locale that now has a
	 * title.
	 */
	private void trimNoTranslateTitles() {
		if (noTranslateTitles != null) {
			noTranslateTitles.removeAll(titles.getLocales());
			if (noTranslateTitles.isEmpty()) {
				noTranslateTitles = null;
			}
		}
	}

	/**
	 * @param titlesNoTranslate the titlesNoTranslate to set
	 */
	public void setTitlesNoTranslate(Set<Locale> titlesNoTranslate) {
		// Null or empty clears the set to null; otherwise the given locales are copied in, into a
		// new set when given this document's own set.
		if (titlesNoTranslate == null || titlesNoTranslate.isEmpty()) {
			noTranslateTitles = null;
		} else {
			if (noTranslateTitles == null || noTranslateTitles == titlesNoTranslate) {
				noTranslateTitles = new HashSet<Locale>();
			} else {
				noTranslateTitles.clear();
			}
			noTranslateTitles.addAll(titlesNoTranslate);
		}
	}

	/**
	 * Modification du seqParent de la séquence
	 * @param seqParent l'objet séquence parent
	 */
	@Override
	public void setParent(Sequence seqParent) {
		// Always throws, because a SequenceDocument is the root of its tree and never has a
		// parent.
		throw new UnsupportedOperationException("SequenceDocument must be the root of a sequence tree.");
	}

	/**
	 * Création de l'élément XML représentant la séquence
	 * @return l'élément XML représentant la séquence
	 */
	@Override
	public Element saveSequenceXML() {
		Element elSequence = super.saveSequenceXML();
		// Trim before saving so only locales still without a title are written as not translated.
		trimNoTranslateTitles();
		elSequence.addContent(QCMHelper.saveStringContent(titles, "title", noTranslateTitles));
		return elSequence;
	}
	
}
