package be.belvino.qcm;

import be.belvino.util.ATomsNamespaceHelper;
import be.belvino.util.Helper;
import be.belvino.util.LocaleMap;
import be.belvino.util.StringHelper;
import be.belvino.util.Tokenizer;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Helper class for QCM load/save in XML format.
 */
public class QCMHelper {
    // do not instanciate me
    private QCMHelper() { }

	/**
	 * Returns null rather than an empty set when there is no noTranslate value. Otherwise each
	 * space-separated token becomes one locale, so "fr en" gives two entries.
	 */
	private static Set<Locale> getNoTranslate(Element e) {
        // <element a:translate="true" a:noTranslate="fr en">
        String noTranslate=StringHelper.getStringTrimOrNull(e.getAttributeValue("noTranslate", ATomsNamespaceHelper.NAMESPACE));
        if(noTranslate==null) return null;
        Set<Locale> notranslate=new HashSet<Locale>();
        Tokenizer tokenizer=new Tokenizer(noTranslate, ' ');
        for(;tokenizer.hasMoreTokens();) {
            Locale lang=StringHelper.parseLocale(tokenizer.nextToken());
            notranslate.add(lang);
        }
        return notranslate;
    }
    
    /**
     * Writes nothing for a null or empty set and skips null locales. If only nulls were given, no
     * attribute is set and reading back yields null.
     */
    private static void setNoTranslate(Element e, Set<Locale> notranslate) {
        if(notranslate==null || notranslate.isEmpty()) return;
        StringBuilder sb=new StringBuilder();
        for(Locale lang:notranslate) {
            if(lang==null) continue;
            if(sb.length()>0) sb.append(' ');
            sb.append(StringHelper.localeToString(lang));
        }
        if(sb.length()>0) {
            e.setAttribute("noTranslate", sb.toString(), ATomsNamespaceHelper.NAMESPACE);
        }
    }

    /**
     * load all translations of element into the given locale map
     * @param map the locale map in which translation are stored
     * @param element the source element that contains the translations (each translation is an element with same name)
     * @return translatable locales that have no translation
     */
    public static Set<Locale> loadContent(LocaleMap<Element> map,Element element) {
        // Only direct children named like the element are translations; other children are
        // ignored.
        List<Element> translations=element.getChildren(element.getName());
        for(Element trans:translations) {
            String lang=trans.getAttributeValue("lang", Namespace.XML_NAMESPACE);
            // The clone keeps the map free of nodes attached to the source document, and xml:lang
            // is dropped from it. A child without xml:lang is stored under the null locale.
            Element message=(Element)trans.clone();
            if(lang!=null) {
                message.removeAttribute("lang", Namespace.XML_NAMESPACE);
            }
            map.put(lang==null ? null : StringHelper.parseLocale(lang), message);
        }
        return getNoTranslate(element);
    }

    /**
     * save all translations of locale elements content into a element, each child have name
     * @param map the locale map that contains translations
     * @param name the name of each translation element in result element
     * @param notranslate
     * @return an element that contains all translations
     */
    public static Element saveContent(LocaleMap<Element> map,String name,Set<Locale> notranslate) {
        Element elem=new Element(name);
        // This marker is what duplicateDefaultLocale looks for.
        elem.setAttribute("translate", "true", ATomsNamespaceHelper.NAMESPACE);
        for(Map.Entry<Locale,Element> entry:map) {
            // Clone before renaming so the element in the map keeps its own name and parent.
            Element message=(Element)entry.getValue().clone();
            message.setName(name);
            Locale lang=entry.getKey();
            if(lang!=null) {
                message.setAttribute("lang", StringHelper.localeToString(lang), Namespace.XML_NAMESPACE);
            }
            elem.addContent(message);
        }
        setNoTranslate(elem, notranslate);
        return elem;
    }

    /**
     * load all translations of element into the given locale map
     * @param map the locale map in which translation are stored
     * @param element the source element that contains the translations (each translation is an element with same name)
     * @return translatable locales that have no translation
     */
    public static Set<Locale> loadStringContent(LocaleMap<String> map,Element element) {
        List<Element> translations=element.getChildren(element.getName());
        for(Element trans:translations) {
            String lang=trans.getAttributeValue("lang", Namespace.XML_NAMESPACE);
            // Text is stored untrimmed; a child without xml:lang goes under the null locale.
            map.put(lang==null ? null : StringHelper.parseLocale(lang), trans.getText());
        }
        return getNoTranslate(element);
    }

    /**
     * save all translations of locale elements content into a element, each child have name
     * @param map the locale map that contains translations
     * @param name the name of each translation element in result element
     * @param notranslate
     * @return an element that contains all translations
     */
    public static Element saveStringContent(LocaleMap<String> map,String name,Set<Locale> notranslate) {
        Element elem=new Element(name);
        elem.setAttribute("translate", "true", ATomsNamespaceHelper.NAMESPACE);
        for(Map.Entry<Locale,String> entry:map) {
            Element message=new Element(name);
            Locale lang=entry.getKey();
            if(lang!=null) {
                message.setAttribute("lang", StringHelper.localeToString(lang), Namespace.XML_NAMESPACE);
            }
            message.setText(entry.getValue());
            elem.addContent(message);
        }
        setNoTranslate(elem, notranslate);
        return elem;
    }

    /**
     * For each element marked translate="true", the language-less translation is replaced by a
     * copy of the defaultLang one. Example: children with xml:lang "fr", xml:lang "en" and one
     * with no lang, with defaultLang "en": the no-lang child is detached and a copy of the "en"
     * child without xml:lang is appended. defaultLang is compared as a raw string, not a parsed
     * locale.
     */
    public static void duplicateDefaultLocale(Element elem,String defaultLang) {
        if(defaultLang==null) return;
        // if "translate" element :
        // - remove the translation without language
        // - add a new one from "defaultLang"
        if("true".equals(elem.getAttributeValue("translate", ATomsNamespaceHelper.NAMESPACE))) {
            Element def=null,trans=null;
            // Unlike loadContent, children are matched on the element's namespace as well as its
            // name.
            List<Element> translations=elem.getChildren(elem.getName(),elem.getNamespace());
            for(Element e:translations) {
                String lang=e.getAttributeValue("lang", Namespace.XML_NAMESPACE);
                if(lang==null) {
                    def=e;
                } else if(lang.equals(defaultLang)) {
                    trans=e;
                }
            }
            // If several children qualify, only the last of each kind counts. The language-less
            // child is removed even when no defaultLang translation exists.
            if(def!=null) {
                def.detach();
            }
            if(trans!=null) {
                Element c=(Element)trans.clone();
                c.removeAttribute("lang", Namespace.XML_NAMESPACE);
                elem.addContent(c);
            }
        } else if("conclusion".equals(elem.getName()) && "list".equals(elem.getAttributeValue("type"))) {
            // special processing for elements in this branch (cf ConclusionList)
            duplicateDefaultLocaleConclusionList(elem, defaultLang);
        } else {
            // transverse tree to search "translate" elements
            for(Element c:(List<Element>)elem.getChildren()) {
                duplicateDefaultLocale(c, defaultLang);
            }
        }
    }

    /**
     * Walking backward, start is the index just after the last link of the current run of links
     * sharing one atoms idd. The defaultLang link is copied there without xml:lang, so the copy
     * ends its run, and links with no xml:lang are removed.
     */
    private static void duplicateDefaultLocaleConclusionList(Element elem,String defaultLang) {
        if("list".equals(elem.getName())) {
            // keep "final list" unmodified (all conclusion at end)
            if(!"true".equals(elem.getAttributeValue("default"))) {
                List<Element> children=elem.getChildren();
                // special processing on each link childs
                String lastid=null;
                int start=children.size();
                // children is the live content list. Iterating from the end means a removal at i
                // or an insertion at start (always greater than i) leaves the indices still to
                // visit unchanged; a removal moves start back by one.
                for(int i=children.size()-1;i>=0;--i) {
                    Element e=children.get(i);
                    if("link".equals(e.getName())) {
                        String id=e.getAttributeValue("idd", ATomsNamespaceHelper.NAMESPACE);
                        if(!Helper.equals(id, lastid)) {
                            start=i+1;
                        }
                        // remplacement du texte
                        String lang=e.getAttributeValue("lang", Namespace.XML_NAMESPACE);
                        if(lang==null) {
                            e.detach();
                            // The links after it move back one place, and start with them.
                            start--;
                            // A removed link keeps lastid as it was, so it neither starts nor ends
                            // a run.
                            id=lastid;
                        } else if(lang.equals(defaultLang)) {
                            // insert after start
                            Element trans=(Element)e.clone();
                            trans.removeAttribute("lang", Namespace.XML_NAMESPACE);
                            children.add(start, trans);
                        }
                        lastid=id;
                    } else {
                        duplicateDefaultLocaleConclusionList(e, defaultLang);
                    }
                }
            }
        } else {
            // transverse tree to search tranlated "message"
            for(Element c:(List<Element>)elem.getChildren()) {
                duplicateDefaultLocaleConclusionList(c, defaultLang);
            }
        }
    }
}
