/*
 * Static helpers shared by the protocol code. One DocumentBuilder and one Document, set up once in
 * the static block, are used to parse incoming XML and to create the elements built here and by
 * Status.toElement. Besides XML, the class reads and appends files, shows Android dialogs and a
 * reused toast, and keeps a FIFO queue of postponed Runnables. It also converts WiFi keys,
 * including a SHA-1 based derivation of a 64-hex-digit key from a passphrase and a network name.
 * All state is static, and the private constructor keeps the class from being instantiated.
 */
package com.welrerel.omadm.protocol.util;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.protocol.CmdServer;
import com.welrerel.omadm.protocol.CmdUID;
import com.welrerel.omadm.protocol.SupportedCommands;

import xmlutil.core.dom.DomSerializer;
import xmlutil.core.output.OutputFormat;
import xmlutil.core.output.XmlWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MobitUtils {
	private final static String TAG = MobitUtils.class.getSimpleName();
	static final String HEXES = "0123456789ABCDEF";
	/**
	 * A single toast instance, created on the first ToastUp call that has a non-null context and
	 * reused after that.
	 */
	private static Toast toast;
    /**
     * Runnables wait here in insertion order until executePostponedCommands drains them.
     */
    private static LinkedList<Runnable> postponedCommands = new LinkedList<Runnable>();
	/**
	 * Shared owner document for every element built here, so those elements can be appended to one
	 * another without importing.
	 */
	public static Document doc;
	public static DocumentBuilder docBuilder;
	
	static {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// do not resolve external entities in received messages
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
				// parser does not support these features
			}
			// If the builder cannot be created, the RuntimeException makes class initialisation
			// fail, and then no helper in this class can be used.
			docBuilder = dbf.newDocumentBuilder();
			doc = docBuilder.newDocument();
		} catch (Exception e) {
			Logger2.e(TAG, "grrrrrrrrr, error while executing util engine static code");
			throw new RuntimeException(e);
		}
	}
	
	private MobitUtils(){
	}

	/**
	 * Opens the file in append mode, so existing content is kept; on IOException the error is
	 * logged and null is returned instead of the file.
	 */
	public static File AppendToFile(Context context,File f, byte[] ByteArray) {
		try{
			FileOutputStream fOut = new FileOutputStream(f,true);
			try {
				fOut.write(ByteArray);
			} finally {
				fOut.close();
			}
			return f;
		}catch(IOException e){
			Logger2.logException(e);
		}
		return null;
	}
	public static File AppendToFile(Context context,String filename, byte[] ByteArray) {
		try{
			// Opening and closing the stream at once makes sure the file exists in the app's
			// private file area before its path is resolved and the write is handed to the File
			// overload.
			FileOutputStream fOut = context.openFileOutput(filename,Context.MODE_APPEND);
			fOut.close();
			File f = context.getFileStreamPath(filename);
			return AppendToFile(context,f,ByteArray);
		}catch(IOException e){
			Logger2.logException(e);
		}
		return null;
	}

	/*helper functions*/
	public static Element BuildSimpleTag(String Tag, String Text) {
		Element e = doc.createElement(Tag);
		if (Text != null) e.appendChild(doc.createTextNode(Text));
		return e;
	}
	
	public static String ByteArrayToHexString(byte[] B) {
	    if (B == null) return null;
	    final StringBuilder hex = new StringBuilder(2 * B.length);
	    for (final byte b : B) {
	        // Each byte becomes two uppercase digits, high nibble first, so {0x0A, (byte)0xFF}
	        // gives "0AFF"; masking before shifting keeps negative bytes from indexing outside
	        // HEXES.
	        hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(
	                HEXES.charAt((b & 0x0F)));
	        }
	    return hex.toString();
    }

	public static byte[] GetFileAsBytes(File f) {
		byte[] res = null;
		FileInputStream fIn = null;
		try {
			// The array is sized from the file length and filled by one read call; if opening or
			// reading throws, null is returned.
			res = new byte[(int) f.length()];

			fIn = new FileInputStream(f);
			fIn.read(res);
			return res;
		} catch (IOException e) {
			Logger2.logException(e);
		} finally {
			if (fIn != null) {
				try {
					fIn.close();
				} catch (Exception e) {
					Logger2.logException(e);
				}
			}
		}
		return null;
	}
	
	public static byte[] GetFileAsBytes(File f, int maxbytes, String extension) {
		byte[] res = null;
		FileInputStream fIn = null;
		try {
			// A 1000-byte file with maxbytes 100 and extension "..." skips 900 bytes and returns
			// 103: the last 100 and the extension. A file of exactly maxbytes is returned whole.
			if ((int) f.length() > maxbytes) {
				/* large file: only the last maxbytes bytes, followed by extension */
				res = new byte[maxbytes + extension.length()];
				fIn = new FileInputStream(f);
				fIn.skip(f.length() - maxbytes);
				fIn.read(res);
				// The extension is copied as extension.length() bytes of its UTF-8 encoding into
				// the slots that follow the maxbytes file bytes.
				System.arraycopy(extension.getBytes("utf-8"), 0, res,
						maxbytes, extension.length());
			} else {
				res = new byte[(int) f.length()];
				fIn = new FileInputStream(f);
				fIn.read(res);
			}
			return res;
		} catch (IOException e) {
			Logger2.logException(e);
		} finally {
			if (fIn != null) {
				try {
					fIn.close();
				} catch (Exception e) {
					Logger2.logException(e);
				}
			}
		}
		return null;
	}
	
	public static CmdServer ParseServerCommand(OmaTreeEngine OmaEngine,Element Cmd,int MsgId) throws ParseException {
		CmdServer _Cmd_;
		try{
			// The element's tag name must equal a SupportedCommands constant name. An unknown
			// name, or a created object that is not a CmdServer, is logged and turns into a null
			// return, while a ParseException from fromElement below still reaches the caller.
			_Cmd_=(CmdServer) SupportedCommands.valueOf(Cmd.getNodeName()).create(OmaEngine);
		}catch (Exception ex){
			Logger2.logException(ex); //Not implemented
			_Cmd_=null;
		}
		if (_Cmd_==null) return null;
		_Cmd_.fromElement(Cmd,MsgId);
		return _Cmd_;
	}

	public static void PopUp(Context c, String title, String msg) {
		new AlertDialog.Builder(c).setTitle(title).setMessage(msg).setIcon(
				android.R.drawable.ic_dialog_info).setPositiveButton(
				android.R.string.ok, null).show();
	}

	public static CmdUID ReadCmdUIDFromElement(Element e, int msgid) throws ParseException{
		// Only direct children are searched here, unlike the descendant lookups in
		// Status.fromElement; the UID pairs the given message id with the numeric CmdID, and
		// non-numeric text throws NumberFormatException.
		Node CmdID=SearchForChild(e,"CmdID");
		if (CmdID==null) throw new ParseException("ParseServerCommand: Missing CmdID",0);
		return new CmdUID(msgid,Integer.parseInt(MobitUtils.getTextContent(CmdID)));
	}
	
	/**
	 * Returns the first direct child whose node name equals Tag, or null when p is null or no
	 * child matches.
	 */
	public static Node SearchForChild(Node p,String Tag){
		if (p==null) return null;
		NodeList nl=p.getChildNodes();
		for (int i=0; i<nl.getLength(); i++)
			if (nl.item(i).getNodeName().equals(Tag))
				return nl.item(i);
		return null;
	}
	public static void ToastUp(Context context, String msg) {

		// With no toast yet and a null context, nothing is shown; once the toast exists, later
		// calls only replace its text and show it again.
		if (toast == null && context != null) {
			toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
		}
		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}

	public static Document XmlDecode(String xml) throws SAXException,IOException {
		return docBuilder.parse(new InputSource(new StringReader(xml)));
	}

	public static Document XmlDecode(byte[] xml) throws SAXException,IOException {
		// The bytes are decoded with the platform default charset before parsing.
		return XmlDecode(new String(xml));
	}

	public static String XmlEncode(Element e) {
		XmlWriter writer = new XmlWriter();
		writer.setFormat(OutputFormat.createDefault());
		return writer.write(new DomSerializer().setElement(e));
	}

	public static void addPostponedCommand(Runnable cmd) {
        postponedCommands.add(cmd);
    }

    public static void executePostponedCommands() {
        // Emptiness is checked on every pass, so a Runnable that posts another one while it runs
        // has that one executed in the same drain.
        while (!postponedCommands.isEmpty())
            postponedCommands.remove().run();
    }

    public static String getTextContent(Node Node){
    	// Non-element nodes, such as text nodes, give an empty string.
    	if (Node instanceof Element) return new DomSerializer().setElement((Element)Node).toText(); else return "";
    }
    
    public static String getWpaPskKeyFromPassphrase(String keypassphrase, String essid){
        // The passphrase block is XORed with repeated 0x36 bytes and with repeated 0x5c bytes, and
        // each is compressed once by initSha; this gives the two keyed starting states that the
        // loop below alternates between, as with HMAC inner and outer keys.
        int[] key = initSha(stringToWords(keypassphrase, 0), 0x36);
        int[] key2 = initSha(stringToWords(keypassphrase, 0), 0x5c);
        String passwordpsk = "";
        int blockIndex = 0;
        // each pass yields 40 hex digits, repeated until 64 are available
        while (passwordpsk.length() < 64) {
            int[] passwordDigest = {0, 0, 0, 0, 0};
            blockIndex++;
            // blockIndex, 1 and then 2, is written after the network name as a four-byte
            // big-endian counter, so the two passes give different 40-digit results; the second
            // pass brings the string to 80 digits, and substring keeps the first 64.
            int[] values = stringToWords(essid, blockIndex);
            // Even blocks compress from the inner state and odd blocks from the outer one, so the
            // 8192 blocks form 4096 inner/outer pairs, and only each outer result is XORed into
            // passwordDigest.
            for (int block = 0; block < 8192; block++) {
                int[] currentKey = (block & 1) != 0 ? key2 : key;
                int a = currentKey[0];
                int b = currentKey[1];
                int c = currentKey[2];
                int d = currentKey[3];
                int e = currentKey[4];

                // extend operation
                for (int j = 16; j < 80; j++) {
                    int v = values[j - 3] ^ values[j - 8] ^ values[j - 14] ^ values[j - 16];
                    values[j] = v << 1 | v >>> 31;
                }

                for (int j = 0; j < 80; j++) {
                    int temp = 0;
                    if (j < 20) {
                        // These are the same SHA-1 round functions as in initSha; the decimal
                        // constants here equal 0x5a827999, 0x6ed9eba1 and the negated 0x70e44324
                        // and 0x359d3e2a used there.
                        temp = (b & c | ~b & d) + 1518500249;
                    } else if (j < 40) {
                        temp = (b ^ c ^ d) + 1859775393;
                    } else if (j < 60) {
                        temp = (b & c | b & d | (c & d)) - 1894007588;
                    } else {
                        temp = (b ^ c ^ d) - 899497514;
                    }

                    temp = (a << 5 | a >>> 27) + e + values[j] + temp;

                    e = d;
                    d = c;
                    c = b << 30 | b >>> 2;
                    b = a;
                    a = temp;
                }
                

                // The five output words overwrite values[0..4] and become the message for the next
                // block, while words 5 to 15 keep the padding written after block 0.
                values[0] = currentKey[0] + a;
                values[1] = currentKey[1] + b;
                values[2] = currentKey[2] + c;
                values[3] = currentKey[3] + d;
                values[4] = currentKey[4] + e;

                if ((block & 1) != 0) {
                    passwordDigest[0] ^= values[0];
                    passwordDigest[1] ^= values[1];
                    passwordDigest[2] ^= values[2];
                    passwordDigest[3] ^= values[3];
                    passwordDigest[4] ^= values[4];
                } else {
                    if (block == 0) {
                        // terminator at the end
                        values[5] = 0x80000000;

                        // remaining words padding (zeros)
                        for (int i = 6; i < 15; i++) {
                            values[i] = 0;
                        }
                        // 0x2a0 is 672 = (64 + 20) * 8, the same form as the length word in
                        // stringToWords: a 64-byte keyed block followed by the 20 bytes now held
                        // in values[0..4].
                        values[15] = 0x2a0;
                    }
                }
            }

            // convert to hex
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 8; j++) {
                    // Each digest word is printed as eight lowercase hex digits, most significant
                    // nibble first.
                    int val = (passwordDigest[i] >>> (28 - j * 4)) & 0x0000000f;
                    if (val < 0xa) {
                        passwordpsk += (char) ('0' + val);
                    } else {
                        passwordpsk += (char) ('a' + val - 10);
                    }
                }
            }
        }

        /* Return keystring */
        return passwordpsk.substring(0, 64);
    }
	/**
	 * Mutates expandedKey in place. It XORs the pad byte, repeated four times, into the first 16
	 * words, extends them to 80 words, runs one compression from the SHA-1 initial state, and
	 * returns the resulting five words.
	 */
	private static int[] initSha(int[] expandedKey, int pad) {
        int ipad = pad << 24 | pad << 16 | pad << 8 | pad;

        for (int i = 0; i < 16; i++) {
            expandedKey[i] ^= ipad;
        }

        int[] digest = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476, 0xc3d2e1f0};

        int a = digest[0];
        int b = digest[1];
        int c = digest[2];
        int d = digest[3];
        int e = digest[4];

        // extend the sixteen 32-bit words into eighty 32-bit words:
        for (int j = 16; j < 80; j++) {
            int vv = expandedKey[j - 3] ^ expandedKey[j - 8] ^ expandedKey[j - 14] ^ expandedKey[j - 16];
            expandedKey[j] = (vv << 1 | vv >>> 31);
        }

        // main loop
        for (int j = 0; j < 80; j++) {
            int temp = 0;
            if (j < 20) {
                temp = (b & c | ~b & d) + 0x5a827999;
            } else if (j < 40) {
                temp = (b ^ c ^ d) + 0x6ed9eba1;
            } else if (j < 60) {
                temp = (b & c | b & d | (c & d)) - 0x70e44324;
            } else {
                temp = (b ^ c ^ d) - 0x359d3e2a;
            }

            temp += (a << 5 | a >>> 27) + e + expandedKey[j];

            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        // Add this block's hash to our result
        digest[0] += a;
        digest[1] += b;
        digest[2] += c;
        digest[3] += d;
        digest[4] += e;
        return digest;
    }
    public static String iso8859ToUTF8(String iso){
    	// An empty string gives null; otherwise each char is taken as one ISO-8859-1 byte and the
    	// bytes are read as UTF-8, so "Ã©" becomes "é", and on an encoding error the input comes
    	// back unchanged.
    	if (iso.length()==0) return null;
    	try{
	    	byte[] b=iso.getBytes("ISO-8859-1");
	    	
	    	return new String(b,"UTF-8");
    	}catch(Exception e){
    		Logger2.logException(e);
    		return iso;
    	}
    }

    public static String processWepKey(String in) {
    	// Keys of exactly 10 or 26 characters pass through unchanged; any other length is wrapped
    	// in double quotes, so abcde becomes "abcde".
    	if ((in.length() == 10) || (in.length() == 26)) return in;
    	else return MobitUtils.quote(in);
    }
    public static String unprocessWepKey(String in) {
        // Reverses processWepKey: 10 or 26 characters pass through, longer strings lose their
        // first and last characters, and strings of 2 characters or fewer give null.
        if ((in.length() == 10) || (in.length() == 26)) return in;
        else if (in.length() > 2) return MobitUtils.unquote(in);
        else return null;
    }
    public static String quote(String in) {
        return "\"" + in + "\"";
    }

    public static String unquote(String in) {
        // Drops the first and last characters without checking that they are quotes; a string
        // shorter than 2 characters throws StringIndexOutOfBoundsException.
        return in.substring(1, in.length() - 1);
    }
    /**
     * Packs up to the first 64 characters of s big-endian, four per int, into words[0..15]; later
     * characters are ignored, and words 16 to 79 stay zero for the caller's extension step.
     */
    private static int[] stringToWords(String s, int pad) {

        int[] words = new int[80];
        int len = s.length();
        int wordIndex = -1;
        int shiftValue = 0;
        for (int i = 0; i < 0x40; i++) {

            int currentChar;
            if (i < len) {
                currentChar = s.charAt(i);
            } else if (pad != 0) {
                if (i == len) {
                    currentChar = pad >>> 0x18 & 0xff;
                } else if (i == len + 1) {
                    currentChar = pad >>> 0x10 & 0xff;
                } else if (i == len + 2) {
                    currentChar = pad >>> 0x8 & 0xff;
                } else if (i == len + 3) {
                    currentChar = pad & 0xff;
                } else if (i == len + 4) {
                    currentChar = 0x80;
                } else {
                    currentChar = 0;
                }
            } else {
                currentChar = 0;
            }

            if (shiftValue == 0) {
                words[++wordIndex] = 0;
                shiftValue = 32;
            }
            shiftValue -= 8;
            words[wordIndex] |= currentChar << shiftValue;
        }
        if (pad != 0) {
            // The last word holds the message length in bits, counting a 64-byte block that comes
            // before this one: for "abc" it is 8 * (3 + 64 + 4) = 568.
            words[15] = 8 * (len + 0x40 + 4);
        }
        return words;
    }
}
