/*
 * Stand-in for the outside XML library's writer (xmlutil), which no registry serves.
 * Only the members MobitUtils calls; the platform's serializer (javax.xml.transform) does the work.
 */
package xmlutil.core.output;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import xmlutil.core.dom.DomSerializer;

public class XmlWriter {
	private OutputFormat format = OutputFormat.createDefault();

	public void setFormat(OutputFormat format) {
		this.format = format;
	}

	/** The serializer's element and its subtree as XML text. */
	public String write(DomSerializer serializer) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, format.getEncoding());
			t.setOutputProperty(OutputKeys.INDENT, format.isIndent() ? "yes" : "no");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(serializer.getElement()), new StreamResult(out));
			return out.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}
}
