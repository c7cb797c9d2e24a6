package com.android.quavarel.util;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * An APK contains its manifest file in a binary xml. To read the file using
 * standard xml parser, it must be decoded to plain text xml. This class decode
 * the binary xml to plain text.
 * 
 */
public class BinaryXmlDecoder {

	/**
	 * These are the tag codes read from the first word of each tag in the XML section.
	 */
	private static final int TAG_END_DOCUMENT = 0x00100101;
	private static final int TAG_START_ELEMENT = 0x00100102;
	private static final int TAG_END_ELEMENT = 0x00100103;
	
	/**
	 * There are 45 spaces at 2 per level, so indentation stops growing after depth 22.
	 */
	private static final String INDENT_SPACES = "                                             ";

	private final InputStream inputStream;
	
	public BinaryXmlDecoder(File inputFile) throws IOException {
		this(new FileInputStream(inputFile));
	}

	public BinaryXmlDecoder(InputStream inputStream) throws IOException {
		this.inputStream = inputStream;
	}

	/**
	 * Reads a little-endian 32-bit number.
	 */
	private static int readIntLe(byte[] data, int o) {
		// Bytes o..o+3 are read lowest first, and the masks drop sign extension. Example: bytes 02
		// 01 10 00 give 0x00100102.
		int result = (data[o + 3] << 24) & 0xff000000 | (data[o + 2] << 16) & 0x00ff0000
				| (data[o + 1] << 8) & 0x0000ff00 | (data[o]) & 0x000000ff;
		return result;
	}

	private static void writeIndented(int nodeDepth, String text, BufferedWriter writer) throws IOException {
		writer.append(INDENT_SPACES.substring(0, Math.min(nodeDepth * 2, 45)) + text);
		writer.newLine();
	}
	
	/**
	 * valueStart is a string index, and -1 means no string. The second argument locates the offset
	 * table, and the third is the base those offsets are added to.
	 */
	private static String readStringAt(byte[] data, int stringTableStart, int chunkStart, int valueStart) {
		if (valueStart < 0)
			return null;
		return readUtf16(data, chunkStart + readIntLe(data, stringTableStart + valueStart * 4));
	}
	
	private static String readUtf16(byte[] data, int offset) {
		// The 2-byte prefix counts 16-bit units. Only the low byte of each unit is copied, and the
		// result is decoded with the platform default charset.
		int stringLength = (data[offset + 1] << 8) & 0xff00 | (data[offset]) & 0xff;
		byte[] strBuffer = new byte[stringLength];
		for (int i = 0; i < stringLength; i++) {
			strBuffer[i] = data[offset + 2 + i * 2];
		}
		return new String(strBuffer);
	}
	
	/**
	 * The temp file name starts with "dec-" plus the source name. Nothing here deletes it.
	 */
	public static File decodeToTempFile(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			return createDecodedTempFile(in,  f.getName());
		} finally {
			in.close();
		}
	}
	
	public static File decodeStreamToTempFile(InputStream in) throws IOException {
		return createDecodedTempFile(in,  "binaryStream");
	}
	
	private static File createDecodedTempFile(InputStream in, String name) throws IOException {
		File temp = File.createTempFile("dec-" + name, ".xml");
		decodeStreamTo(in, temp);
		return temp;
	}
	
	public static void decodeFileTo(File original, File decoded) throws IOException {
		InputStream in = new FileInputStream(original);
		try {
			decodeStreamTo(in, decoded);
		} finally {
			in.close();
		}
	}
	
	public static void decodeStreamTo(InputStream in, File decoded) throws IOException {
		OutputStream out = new FileOutputStream(decoded);
		decodeStreamToStream(in, out);
	}
	
	/**
	 * Closing the writer also closes out. The input stream is left open.
	 */
	public static void decodeStreamToStream(InputStream in, OutputStream out) throws IOException {
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(out), 2048);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			while ((n = in.read(chunk)) != -1) {
				bytes.write(chunk, 0, n);
			}
			byte[] buf = bytes.toByteArray();
			writeXml(buf, writer);
		} finally {
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		}
	}
	
	public static void writeXml(byte[] xml, BufferedWriter writer) throws IOException {		
		// Word 4 (byte 16) holds the string count. The offset table starts at 0x24 with 4 bytes
		// per entry, and the strings follow it. Example: 10 strings put the strings at 0x24 + 40 =
		// 0x4C.
		int numbStrings = readIntLe(xml, 4 * 4);
		int sitOff = 0x24; // Offset of start of StringIndexTable
		int stOff = sitOff + numbStrings * 4; // StringTable follows
																			// StrIndexTable
		int xmlTagOff = readIntLe(xml, 3 * 4); // Start from the offset in
													// the 3rd word.
		// Scan forward until we find the bytes: 0x02011000(x00100102 in normal
		// int)
		for (int ii = xmlTagOff; ii < xml.length - 4; ii += 4) {
			// Words are checked on 4-byte boundaries starting at the header offset. If no start
			// tag turns up, decoding starts at that offset.
			if (readIntLe(xml, ii) == TAG_START_ELEMENT) {
				xmlTagOff = ii;
				break;
			}

		} // end of scanning for start of first start tag

		// XML tags and attributes:
		// A start tag consists of 9 32 bit words:
		// 0th word: tag code
		// 5th word: StringIndex of Element Name
		// 7th word: Number of Attributes that follow this tag
		// Every attribute that follows consists of 5 32 bit words:
		// 1st word: Attribute Name string Index
		// 2nd word: Attribute Value string Index, or -1
		// 4th word: Data, e.g. a resource id
		// An end tag consists of 6 32 bit words, with the
		// StringIndex of the Element Name in the 5th word.
		// There are no attributes for end tags.
		//
		// Note: 32 bit number. -1 is 0FFFFFFFF
		// Note: byte-words are always written backwards, (like abcd is
		// on file as dcba)
		int idx = 0;
		int depth = 0;

		// Walk through all the tags in the XML section
		// of this file
		// (ie: all of the tags and attributes of all
		// tags)
		//
		// Outer loop to look for start and end tags..
		idx = xmlTagOff;
		while (idx < xml.length) {

			int tagCode = readIntLe(xml, idx);
			// The name index sits in word 5 for both start and end tags, so it is read before the
			// tag type is known.
			int nameIndex = readIntLe(xml, idx + 5 * 4);
			if (tagCode == TAG_START_ELEMENT) {
				int numbAttrs = readIntLe(xml, idx + 7 * 4);
				idx += 9 * 4;
				String name = readStringAt(xml, sitOff, stOff, nameIndex);

				StringBuffer sb = new StringBuffer();
				// Read all the attrs for this tag
				for (int ii = 0; ii < numbAttrs; ii++) {
					int attrNameSi = readIntLe(xml, idx + 1 * 4);
					int attrValueSi = readIntLe(xml, idx + 2 * 4);
					int attrData = readIntLe(xml, idx + 4 * 4);
					idx += 5 * 4;
					// A value index of -1 means the attribute has a typed value, so its data word
					// is printed in hex instead.
					sb.append(" "
						+ readStringAt(xml, sitOff, stOff, attrNameSi)
						+ "=\""
						+ (attrValueSi != -1 ? readStringAt(xml, sitOff, stOff, attrValueSi)
							: "resourceID 0x" + Integer.toHexString(attrData)) + "\"");
				}
				writeIndented(depth, "<" + name + sb + ">", writer);

				depth++;
			} else if (tagCode == TAG_END_ELEMENT) {
				// Depth drops before writing so the closing tag lines up with its opening tag.
				depth--;
				idx += 6 * 4; // Skip over 6 words of endTag data
				String name = readStringAt(xml, sitOff, stOff, nameIndex);

				writeIndented(depth, "</" + name + ">", writer);

			} else if (tagCode == TAG_END_DOCUMENT) {
				return; // end of file reached.. get out
			} else {
				// An unknown code stops decoding, and whatever was written so far is kept.
				Logger2.roamingPolicy.print("  Unrecognized tag code '" + Integer.toHexString(tagCode) + "' at offset " + idx);
				break;
			}
		} // end of while loop scanning tags and attributes of this file

	}
	
	/**
	 * Parses this instance's stream as plain-text XML, so the stream is consumed once. Returns the
	 * attribute from the last element whose full path from the root equals elementPath, or null.
	 */
	public String findAttributeValue(final String attributeName, final String...elementPath)
			throws ParserConfigurationException, SAXException, FileNotFoundException, IOException {
		
		final LinkedList<String> openElements = new LinkedList<String>();
		final class ValueHolder { String value; }
		final ValueHolder holder = new ValueHolder();
		
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		// never resolve external entities
		reader.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// Every external entity is answered with empty input, so no DTD or entity is
				// fetched.
				return new InputSource(new StringReader(""));
			}
		});
		reader.setContentHandler(new DefaultHandler() {
			 @Override
		    public void endElement(String uri, String localName, String qName) throws SAXException {
		        openElements.removeLast();
		    }
		    @Override
		    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		    {
		    	openElements.add(localName != null && localName.length() > 0 ? localName : qName);
		    	// Only an element at exactly the path's depth can match.
		    	if(elementPath.length != openElements.size()) { return; }
		    	for(int i=0; i<elementPath.length; i++) {
		    		if(!elementPath[i].equals(openElements.get(i))) { return; }
		    	}
		        // A later match overwrites an earlier one, even when it lacks the attribute and
		        // yields null.
		        holder.value = attributes.getValue(attributeName);
		    }
		});
		reader.parse(new InputSource(inputStream));
		return holder.value;
	}
}
