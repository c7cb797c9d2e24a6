/*
 * Holds a credential made of format, type and base64 data, and converts it to and from DOM nodes.
 * fromElement reads Meta/Format, Meta/Type and Data, and toElement writes them back.
 * getCredentials and setCredentials translate Data to and from a username and password pair.
 */
package com.welrerel.omadm;


import com.welrerel.omadm.protocol.util.MobitUtils;
import android.util.Base64;

import java.text.ParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Credentials {

	public String Format = null;
	public String Type = null;
	public String Data = null;		

	public Credentials() {
		Format = null;
		Type = null;
		Data = null;
	}

	public Credentials(String format, String type) {
		Format = format;
		Type = type;
		Data = null; 
	}

	/**
	 * A field whose child node is missing keeps its current value, so reading into a reused object
	 * can mix old and new data.
	 */
	public void fromElement(Node cred_node) throws ParseException
	{		
		Node meta = MobitUtils.SearchForChild(cred_node, "Meta");
		Node tmp = MobitUtils.SearchForChild(meta, "Format");
		if (tmp != null) 
			Format = MobitUtils.getTextContent(tmp);

		tmp = MobitUtils.SearchForChild(meta, "Type");
		if (tmp != null) 
			Type = MobitUtils.getTextContent(tmp);			

		tmp = MobitUtils.SearchForChild(cred_node, "Data");
		if (tmp != null) 
			Data = MobitUtils.getTextContent(tmp);
	}

	/**
	 * checks whether data field has been set
	 * @return null if data field is null, otherwise
	 * split string of <username:password> 
	 */
	public String[] getCredentials() {
		if (Data == null)
			return null;

		// Splits at the first ":" only, so "user:pa:ss" yields "user" and "pa:ss".
		String b64_decoded = new String(Base64.decode(Data, 0));
		return b64_decoded.split(":", 2);
	}
	
	/**
	 * Encodes "username:password"; for example, "user" and "pw" give "dXNlcjpwdw==". Flag 0 is
	 * Base64.DEFAULT, which ends the output with a newline that trim removes.
	 */
	public void setCredentials(String username, String password) {
        String clear_text = username + ":" + password;
        String b64_encoded = Base64.encodeToString(clear_text.getBytes(), 0).trim();
        Data = b64_encoded;
    }

	public void toElement(Element cred_node) {
		// Meta is always appended, even when both Format and Type are null, while Data is added
		// only when set. Elements are created from the shared MobitUtils.doc, so cred_node must
		// belong to that document for appendChild to succeed.
		Element meta = MobitUtils.doc.createElement("Meta");
		if (Format != null)
			meta.appendChild(MobitUtils.BuildSimpleTag("Format", Format));
		if (Type != null) {
			meta.appendChild(MobitUtils.BuildSimpleTag("Type", Type));
		}
		cred_node.appendChild(meta);

		if (Data != null)
			cred_node.appendChild(MobitUtils.BuildSimpleTag("Data", Data));
	}
}
