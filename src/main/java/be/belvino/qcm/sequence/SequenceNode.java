package be.belvino.qcm.sequence;

import be.belvino.util.StringHelper;

import java.util.Locale;

import org.jdom.Element;

public abstract class SequenceNode implements Cloneable {

	/**
	 * Null until set. SequenceDocument then reads and writes the title stored under the null
	 * locale.
	 */
	private Locale currentLocale = null;

	/**
	 * L'objet qui contient la séquence,
	 * dans le schema c'est <sequence>...</sequence> ou <sub-sequence>...</sub-sequence>
	 */
	private Sequence parentsequence;
	
	/**
	 * Constructeur d'une séquence sans parent
	 */
	public SequenceNode() {
		this(null);
	}
	
	/**
	 * @param parent le parent de la séquence
	 */
	public SequenceNode(Sequence parent) {
		this.parentsequence = parent;
	}
	
	/**
	 * Retourne le clone de cette séquence
	 * @return un clone de cette séquence
	 */
	@Override
	public SequenceNode clone() {
		SequenceNode clone;
		try {
			clone = (SequenceNode) super.clone();
		} catch (CloneNotSupportedException ex) {
			// Cannot happen, since this class implements Cloneable.
			throw new IllegalStateException(ex);
		}
		// super.clone copies fields shallowly. The clone is detached from any parent and must be
		// attached again with setParent.
		clone.parentsequence = null;
		return clone;
	}
	
	/**
	 * Indique la langue par défaut utilisée dans cette séquence
	 * @return la chaine de la langue par défaut pour cette séquence
	 */
	@Deprecated
	public String getDefaultLang() {
		return StringHelper.localeToString(currentLocale);
	}
	
	public Locale getCurrentLocale() {
		return currentLocale;
	}

	/**
	 * Modification de la langue par défaut de la séquence
	 * @param defaultLang la chaine de la langue par défaut de la séquence
	 */
	@Deprecated
	public void setDefaultLang(String defaultLang) {
		// A null or empty string clears the current locale.
		setCurrentLocale(defaultLang == null || defaultLang.length() == 0 ? null : StringHelper.parseLocale(defaultLang));
	}

	public void setCurrentLocale(Locale locale) {
		this.currentLocale = locale;
	}
	
	/**
	 * Récupére la séquence parent dans la classification du QCM
	 * @return l'objet sequence parent dans la classification du QCM
	 */
	public Sequence getParent() {
		return parentsequence;
	}
	
	/**
	 * Récupère la séquence depuis laquelle on accède à <code>this</code>
	 * @return le SequenceDocument contenant <code>this</code>
	 */
	public SequenceDocument getSequenceDocument() {
		// Walks parent links up to the root document. Returns null when the chain ends without
		// one, and throws if the walk comes back to this node.
		if (this instanceof SequenceDocument) {
			return (SequenceDocument) this;
		}
		SequenceNode cur = parentsequence;
		while (cur != null && !(cur instanceof SequenceDocument)) {
			if (cur == this) {
				throw new IllegalStateException("Circular reference in sequence tree");
			}
			cur = cur.parentsequence;
		}
		return (SequenceDocument) cur;
	}

	/**
	 * Modification du séquence parent dans la classification du QCM
	 * @param seqParent l'objet sequence parent
	 */
	public void setParent(Sequence seqParent) {
		this.parentsequence = seqParent;
	}
	
	/**
	 * Représentation XML de la séquence
	 * @return l'élément XML correspondant à la séquence
	 */
	public abstract Element saveSequenceXML();
}
