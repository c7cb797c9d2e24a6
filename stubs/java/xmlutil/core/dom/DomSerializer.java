/*
 * Stand-in for the outside XML library's DOM serializer (xmlutil), which no registry serves.
 * Only the members MobitUtils calls: it holds one DOM element for XmlWriter and gives its text.
 */
package xmlutil.core.dom;

import org.w3c.dom.Element;

public class DomSerializer {
	private Element element;

	public DomSerializer setElement(Element element) {
		this.element = element;
		return this;
	}

	public Element getElement() {
		return element;
	}

	/** The concatenated text content of the element and its descendants. */
	public String toText() {
		return element == null ? "" : element.getTextContent();
	}
}
