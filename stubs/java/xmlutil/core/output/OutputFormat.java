/*
 * Stand-in for the outside XML library's output settings (xmlutil), which no registry serves.
 * Only the members MobitUtils calls: the default is UTF-8 without indentation.
 */
package xmlutil.core.output;

public class OutputFormat {
	private final String encoding;
	private final boolean indent;

	private OutputFormat(String encoding, boolean indent) {
		this.encoding = encoding;
		this.indent = indent;
	}

	public static OutputFormat createDefault() {
		return new OutputFormat("UTF-8", false);
	}

	public String getEncoding() {
		return encoding;
	}

	public boolean isIndent() {
		return indent;
	}
}
