package be.belvino.qcm.conclusion;

import be.belvino.qcm.sequence.Sequence;
import be.belvino.util.StringHelper;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.jdom.Element;

/**
 * Base of all conclusion kinds. The type name comes from the subclass name, so renaming a subclass
 * changes the type written to XML.
 */
public abstract class Conclusion implements Cloneable {
    /**
     * Sequence parent
     */
    private Sequence parentsequence;

    /**
     * locale for edition purpose
     */
    private Locale currentLocale;

    /**
     * Name of the conclusion
     */
    private String name;

    /**
     * Unique Id
     */
    private int conclusionid;

    /**
     * Lock setting (read-only)
     */
    private boolean locked;

    /**
     * @param sequ the parent sequence
     */
    public Conclusion(Sequence sequ) {
        this.parentsequence=sequ;
        if(this.parentsequence!=null) {
            currentLocale=parentsequence.getCurrentLocale();
            this.conclusionid=this.parentsequence.getNextId();
        } else {
            currentLocale=null;
        }
        // getType is final and depends only on getClass, so calling it here does not touch
        // subclass state. Without a parent sequence, conclusionid stays 0.
        this.name="Conclusion "+this.getType();
    }

    /**
     * @param e conclusion element
     * @param sequ Parent sequence
     */
    public Conclusion(Element e, Sequence sequ) {
        this(sequ);

        this.name=e.getAttributeValue("name");
        if(name==null) {
            this.name="Conclusion "+this.getType();
        }

        // Only the exact string "true" locks; a missing or other value leaves the conclusion
        // unlocked.
        this.locked="true".equals(e.getAttributeValue("locked"));
    }

    @Override
    public Conclusion clone() {
        Conclusion cloned;
        try {
            cloned=(Conclusion)super.clone();
        } catch(CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        // The clone keeps the id but belongs to no sequence; setSequence draws a new id when it is
        // attached. The copy is shallow, so subclasses must copy their mutable fields.
        cloned.parentsequence=null;
        return cloned;
    }

	public final String getType() {
        return getConclusionType(getClass());
	}

    private static String getConclusionType(Class<? extends Conclusion> cls) {
        String clsname=cls.getName();
        // Example: be.belvino.qcm.conclusion.ConclusionAllMessages gives "conclusionallmessages",
        // and dropping the 10-character "conclusion" prefix leaves "allmessages".
        String type=clsname.substring(clsname.lastIndexOf('.')+1).toLowerCase();
        if(type.startsWith("conclusion")) type=type.substring(10);
        return type;
    }

    /**
     * Associate the conclusion to a sequence
     * @param sequ the sequence
     */
	public void setSequence(Sequence sequ) {
        // Reattaching to the same sequence keeps the id. Otherwise the conclusion is removed from
        // the old sequence first and gets a fresh id from the new one. Null keeps the old id.
        if(this.parentsequence==sequ) return;
        if(this.parentsequence!=null) {
            this.parentsequence.removeConclusion(this);
        }
		if(sequ!=null) conclusionid=sequ.getNextId();
		this.parentsequence=sequ;
	}

    /**
     * Return parent sequence or NULL if no parent
     * @return
     */
	public Sequence getSequence() {
		return this.parentsequence;
    }

    @Deprecated
    public String getDefaultLang() {
        return StringHelper.localeToString(currentLocale);
    }

    /**
     * get locale for edition purpose
     * @return locale
     */
    public Locale getCurrentLocale() {
		return this.currentLocale;
    }

    @Deprecated
    public void setDefaultLang(String lng) {
        setCurrentLocale(lng==null || lng.length()==0 ? null : StringHelper.parseLocale(lng));
    }

    /**
     * set locale for edition purpose
     * @param lng locale
     */
    public void setCurrentLocale(Locale lng) {
		this.currentLocale=lng;
    }

    /**
     * Get the conclusion name
     * @return the conclusion name
     */
	public String getName() {
		return name;
	}

    /**
     * Set the conclusion name
     * @param string conclusion name
     */
	public void setName(String string) {
		name = string;
	}

    /**
     * Get the conclusion id
     * @return the conclusion id
     */
	public int getConclusionId() {
		return conclusionid;
	}

	public String toString() {
		return name;
	}

    /**
     * get all document id required by this conclusion to be executed
     * @return id list
     */
    public Set<Integer> getDocumentsId() {
        return new HashSet<Integer>();
    }

    /**
     * returns true if conclusion is in locked mode
     * @return conclusion is locked
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * set locked value
     * @param locked new value
     */
    public void setLocked(boolean locked) {
        this.locked=locked;
    }

    /**
     * The id and locale are not written; loading draws a new id from the parent sequence.
     */
    public Element saveXML() {
        Element element=new Element("conclusion");
        element.setAttribute("name",name);
        element.setAttribute("type",getType());
        if(locked) element.setAttribute("locked","true");
        return element;
    }

    public boolean allowMultipleExecute() { return true; }

    /**
     * Execute conclusion with givenn answerlist
     * @param answerlist SequenceState or UserAnswers
     * @param executor ConclusionExecutor controller
     * @return conclusion result
     */
    public abstract Result execute(AnswerList answerlist,ConclusionExecutor executor);
}
