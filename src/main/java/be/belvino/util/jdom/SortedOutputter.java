package be.belvino.util.jdom;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.EntityRef;
import org.jdom.Namespace;
import org.jdom.Text;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Writes attributes sorted by qualified name so output order is stable. With attributes expanded,
 * each attribute and each namespace declaration goes on its own indented line.
 */
public class SortedOutputter extends XMLOutputter {
	
	public static final Comparator<Attribute> ATTRIBUTE_NAME_COMPARATOR = new Comparator<Attribute>() {
		public int compare(Attribute o1, Attribute o2) {
			return o1.getQualifiedName().compareTo(o2.getQualifiedName());
		}
	};

	private boolean expandAttributes;
	
	private Format userFormat;

	/**
	 * This will create an <code>XMLOutputter</code> with the
	 * default format: no pretty formatting and a three-space indent
	 * if pretty formatting is enabled.
	 */
	public SortedOutputter() {
		super();
	}
	
	/**
	 * This will create an <code>XMLOutputter</code> with the
	 * supplied format.
	 *
	 * @param format  <code>Format</code> to use when outputting
	 */
	public SortedOutputter(Format format) {
		super(format);
		// userFormat is set only here and in setFormat. Expanded output reads its indent and line
		// separator, so use one of these before enabling expansion.
		userFormat = format;
	}

	/**
	 * This will create an <code>XMLOutputter</code> with the same
	 * settings as the supplied XMLOutputter.
	 *
	 * @param that  <code>XMLOutputter</code> to clone
	 */
	public SortedOutputter(XMLOutputter that) {
		super(that);
	}
	
	/**
	 * This will set the format.
	 * Note that most settings are immutable once you start outputting.
	 *
	 * @param newFormat  <code>Format</code> to use
	 */
	public void setFormat(Format newFormat) {
		super.setFormat(newFormat);
		userFormat = newFormat;
	}
	
	/** {@inheritDoc} */
	protected void printElement(Writer out, Element element, int level, NamespaceStack namespaces) throws IOException {
		if (this.expandAttributes) {
			// Wrap only once so nested calls share one LevelWriter; its level is then set for each
			// element.
			if (!(out instanceof LevelWriter)) {
				out = new LevelWriter(out);
			}
			((LevelWriter) out).level = level;
			// Elements holding only text or entity references switch on text-only mode, which puts
			// the text on its own line between the tags. The finally block resets the mode even
			// when writing fails.
			if (hasNonText(element)) {
				super.printElement(out, element, level, namespaces);
			} else {
				((LevelWriter) out).setTextOnly(true);
				try {
					super.printElement(out, element, level, namespaces);
				} finally {
					((LevelWriter) out).setTextOnly(false);
				}
			}
		} else {
			super.printElement(out, element, level, namespaces);
		}
	}

	private boolean hasNonText(Element element) {
		for (Content c : (List<Content>) element.getContent()) {
			if (!(c instanceof Text || c instanceof EntityRef)) {
				return true;
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	protected void printAttributes(Writer out, List attributes, Element parent, NamespaceStack namespaces) throws IOException {

		if (attributes.isEmpty()) {
			// Without an indent, as with attributes, nothing is expanded.
			if (expandAttributes && userFormat.getIndent() != null) {
				// Sans attribut, on passe quand même à la ligne avant la fin de la balise ouvrante.
				int level = out instanceof LevelWriter ? ((LevelWriter) out).level : 0;
				printIndent(out, userFormat.getIndent(), level);
			}
			return;
		}

		// Sort a copy so the element's own attribute list keeps its order.
		Attribute[] atts = (Attribute[]) attributes.toArray(new Attribute[attributes.size()]);
		Arrays.sort(atts, ATTRIBUTE_NAME_COMPARATOR);

		String indent;
		int attributeLevel;
		if (this.expandAttributes) {
			indent = userFormat.getIndent();
			// Attributes sit one level deeper than their element, and the closing '>' goes back to
			// the element's level.
			attributeLevel = 1 + (out instanceof LevelWriter ? ((LevelWriter) out).level : 0);
		} else {
			indent = null;
			attributeLevel = 1;
		}
		
		for (int i = 0; i < atts.length; i++) {

			final Attribute attribute = atts[i];
			final Namespace ns = attribute.getNamespace();

			final String prefix = ns.getPrefix();
			// No namespace declaration for attributes without namespace or in the xml namespace
			if ((ns != Namespace.NO_NAMESPACE) && (ns != Namespace.XML_NAMESPACE)) {
				String uri = ns.getURI();
				// Declare only when the prefix is not already bound to this URI. Pushing the
				// namespace stops later attributes from declaring it again.
				if (!uri.equals(namespaces.getURI(prefix))) {
					// LevelWriter matches the whole string " xmlns" to move the declaration onto
					// its own line, so it must stay a single write call.
					out.write(" xmlns");
					if (prefix.length() > 0) {
						out.write(':');
						out.write(prefix);
					}
					out.write("=\"");
					out.write(escapeAttributeEntities(uri));
					out.write('"');

		            // Add this namespace to the stack
		            namespaces.push(ns);
				}
			}

			if (indent != null) {
				printIndent(out, indent, attributeLevel);
			} else {
				out.write(' ');
			}

			if ((prefix != null) && (prefix.length() > 0)) {
				out.write(prefix);
				out.write(':');
				out.write(atts[i].getName());
			} else {
				out.write(atts[i].getName());
			}

			out.write('=');
			out.write('"');
			out.write(escapeAttributeEntities(atts[i].getValue()));
			out.write('"');
		}
		
		if (indent != null) {
			printIndent(out, indent, attributeLevel - 1);
		}
	}
	
	private void printIndent(Writer out, String indent, int decalage) throws IOException {
		out.write(userFormat.getLineSeparator());
		if (indent.length() > 0) {
			for (int i = decalage; i > 0; --i) {
				out.write(indent);
			}
		}
	}

	public boolean isAttributesExpanded() {
		return expandAttributes;
	}
	public void setAttributesExpanded(boolean expandAttributes) {
		this.expandAttributes = expandAttributes;
	}
	
	private class LevelWriter extends FilterWriter {
		int level;
		private boolean textOnly = false;
		private boolean textOnlyOpen = false;
		LevelWriter(Writer out) {
			super(out);
		}
		void setTextOnly(boolean b) {
			this.textOnly = b;
			this.textOnlyOpen = b;
		}
		public void write(String str) throws IOException {
			String indent = userFormat.getIndent();
			// Without an indent, tokens pass through unchanged.
			if (indent == null) {
				super.write(str);
			} else {
				if (" xmlns".equals(str)) {
					// printIndent writes to the wrapped writer, so its line break is not matched
					// again here.
					printIndent(out, indent, level + 1);
					super.write("xmlns");
				} else if("></".equals(str)) {
					textOnlyOpen = false;
					super.write(">");
					printIndent(out, indent, level);
					super.write("</");
				} else if (textOnly && textOnlyOpen && ">".equals(str)) {
					super.write(">");
					printIndent(out, indent, level + 1);
				} else if (textOnly && "</".equals(str)) {
					textOnlyOpen = false;
					printIndent(out, indent, level);
					super.write("</");
				} else {
					super.write(str);
				}
			}
		}
	}

}
