/*
 * Converts a WBXML document into textual XML using kXML2. parse(InputStream) loads the three
 * static code page tables into a WbxmlParser by page index, builds a kDOM Document from the binary
 * input, and serialises it back out with KXmlSerializer into a string. The file-name and
 * byte-array overloads wrap that core: they turn I/O errors into a logged null result and let
 * XmlPullParserException reach the caller. main runs the file-name form on its first argument.
 */
package com.welrerel.omadm.util;

import com.android.quavarel.util.Logger2;

import org.kxml2.kdom.Document;
import org.kxml2.wap.WbxmlParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public class WbXmlWrapper {

	// WBXML code pages for tags, attribute starts and attribute values, indexed by page number

	static String[][] tag_pages =
			{
					{
							"WAP-PROVISIONINGDOC",
							"CHARACTERISTIC",
							"PARM"
					},{
					null,
					"CHARACTERISTIC"
					,"PARM"


			},{
					"ACCESSTYPE",
			"ACL",
			"ADD",
			"B64",
			"BIN",
			"BOOL",
			"CHR",
			"CASESENSE",
			"CIS",
			"COPY",
			"CS",
			"DATE",
			"DDFNAME",
			"DEFAULTVALUE",
			"DELETE",
			"DESCRIPTION",
			"DFFORMAT",
			"DFPROPERTIES",
			"DFTITLE",
			"DFTYPE",
			"DYNAMIC",
			"EXEC",
			"FLOAT",
			"FORMAT",
			"GET",
			"INT",
			"MAN",
			"MGMTTREE",
			"MIME",
			"MOD",
			"NAME",
			null,
			"NODE",
			"NODENAME",
			"NULL",
			"OCCURRENCE",
			"ONE",
			"ONEORMORE",
			"ONEORN",
			"PATH",
			"PERMANENT",
			"REPLACE",
			"RTPROPERTIES",
			"SCOPE",
			"SIZE",
			"TIME",
			"TITLE",
			"TSTAMP",
			"TYPE",
			"VALUE",
			"VERDTD",
			"VERNO",
			"XML",
			"ZEROORMORE",
			"ZEROORN",
			"ZEROORONE"
	}
	};

	/**
	 * Attribute-start page 0 holds provisioning parameter names such as "NAME=NAP-ADDRESS" and
	 * "TYPE=NAPDEF". Page 1 repeats some of them at the same positions and adds others. Each
	 * entry's position fixes which token it decodes, so inserting or removing an entry, including
	 * a null, shifts every later mapping; a null leaves that token without a name.
	 */
	static String[][] attr_pages = {{
			"NAME",
			"VALUE",
			"NAME=NAME",
			"NAME=NAP-ADDRESS",
			"NAME=NAP-ADDRTYPE",
			"NAME=CALLTYPE",
			"NAME=VALIDUNTIL",
			"NAME=AUTHTYPE",
			"NAME=AUTHNAME",
			"NAME=AUTHSECRET",
			"NAME=LINGER",
			"NAME=BEARER",
			"NAME=NAPID",
			"NAME=COUNTRY",
			"NAME=NETWORK",
			"NAME=INTERNET",
			"NAME=PROXY-ID",
			"NAME=PROXY-PROVIDER-ID",
			"NAME=DOMAIN",
			"NAME=PROVURL",
			"NAME=PXAUTH-TYPE",
			"NAME=PXAUTH-ID",
			"NAME=PXAUTH-PW",
			"NAME=STARTPAGE",
			"NAME=BASAUTH-ID",
			"NAME=BASAUTH-PW",
			"NAME=PUSHENABLED",
			"NAME=PXADDR",
			"NAME=PXADDRTYPE",
			"NAME=TO-NAPID",
			"NAME=PORTNBR",
			"NAME=SERVICE",
			"NAME=LINKSPEED",
			"NAME=DNLINKSPEED",
			"NAME=LOCAL-ADDR",
			"NAME=LOCAL-ADDRTYPE",
			"NAME=CONTEXT-ALLOW",
			"NAME=TRUST",
			"NAME=MASTER",
			"NAME=SID",
			"NAME=SOC",
			"NAME=WSP-VERSION",
			"NAME=PHYSICAL-PROXY-ID",
			"NAME=CLIENT-ID",
			"NAME=DELIVERY-ERR-SDU",
			"NAME=DELIVERY-ORDER",
			"NAME=TRAFFIC-CLASS",
			"NAME=MAX-SDU-SIZE",
			"NAME=MAX-BITRATE-UPLINK",
			"NAME=MAX-BITRATE-DNLINK",
			"NAME=RESIDUAL-BER",
			"NAME=SDU-ERROR-RATIO",
			"NAME=TRAFFIC-HANDL-PRIO",
			"NAME=TRANSFER-DELAY",
			"NAME=GUARANTEED-BITRATE-UPLINK",
			"NAME=GUARANTEED-BITRATE-DNLINK",
			"NAME=PXADDR-FQDN",
			"NAME=PROXY-PW",
			"NAME=PPGAUTH-TYPE",
			null,
			null,
			null,
			null,
			null,
			"VERSION",
			"VERSION=1.0",
			"NAME=PULLENABLED",
			"NAME=DNS-ADDR",
			"NAME=MAX-NUM-RETRY",
			"NAME=FIRST-RETRY-TIMEOUT",
			"NAME=REREG-THRESHOLD",
			"NAME=T-BIT",
			null,
			"NAME=AUTH-ENTITY",
			"NAME=SPI",

			"TYPE",
			"TYPE=PXLOGICAL",
			"TYPE=PXPHYSICAL",
			"TYPE=PORT",
			"TYPE=VALIDITY",
			"TYPE=NAPDEF",
			"TYPE=BOOTSTRAP",
			"TYPE=VENDORCONFIG",
			"TYPE=CLIENTIDENTITY",
			"TYPE=PXAUTHINFO",
			"TYPE=NAPAUTHINFO",
			"TYPE=ACCESS"},{
			"NAME",
			"VALUE",
			"NAME=NAME",
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			"NAME=INTERNET",
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			"NAME=STARTPAGE",
			null,
			null,
			null,
			null,
			null,
			"NAME=TO-NAPID",
			"NAME=PORTNBR",
			"NAME=SERVICE",
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			"NAME=AACCEPT",
			"NAME=AAUTHDATA",
			"NAME=AAUTHLEVEL",
			"NAME=AAUTHNAME",
			"NAME=AAUTHSECRET",
			"NAME=AAUTHTYPE",
			"NAME=ADDR",
			"NAME=ADDRTYPE",
			"NAME=APPID",
			"NAME=APROTOCOL",
			"NAME=PROVIDER-ID",
			"NAME=TO-PROXY",
			"NAME=URI",
			"NAME=RULE",

			"NAME=APPREF",
			"NAME=TO-APPREF",
			"NAME=PRI-SSID",
			"NAME=PRI-U-SSID",
			"NAME=PRI-H-SSID",
			"NAME=S-SSID",
			"NAME=S-U-SSID",
			"NAME=NETMODE",
			"NAME=SECMODE",
			"NAME=EAPTYPE",
			"NAME=USERNAME",
			"NAME=PASSWORD",
			"NAME=REALM",
			"NAME=USE-PSEUD",
			null,
			null,
			"NAME=VER-SER-REALM",
			"NAME=CLIENT-AUTH",
			"NAME=SES-VAL-TIME",
			"NAME=CIP-SUIT",
			"TYPE",
			null,
			null,
			"TYPE=PORT",
			null,
			"TYPE=APPLICATION",
			"TYPE=APPADDR",
			"TYPE=APPAUTH",
			"TYPE=CLIENTIDENTITY",
			"TYPE=RESOURCE",
			null,
			"NAME=ENCAPS",
			null,
			null,
			null,
			null,
			"NAME=PEAP-V0",
			"NAME=PEAP-V1",
			"NAME=PEAP-V2",
			"NAME=ISS-NAME",
			"NAME=SUB-NAME",
			"NAME=CERT-TYPE",
			"NAME=SER-NUM",
			"NAME=SUB-KEY-ID",
			"NAME=THUMBPRINT",
			"NAME=WPA-PRES-KEY-ASC",
			"NAME=WPA-PRES-KEY-HEX",
			"NAME=WEPKEYIND",
			"NAME=WEPAUTHMODE",
			"NAME=LENGTH",
			"NAME=INDEX",
			"NAME=DATA",
			"NAME=WLANHAND",
			"NAME=EDIT-SET",
			"NAME=VIEW-SET",
			"NAME=FORW-SET"
	}};


	/**
	 * Attribute-value pages follow the same positional rule: a value token decodes to the string
	 * at its position on the active page.
	 */
	static String[][] val_pages = {{
			"IPV4",
			"IPV6",
			"E164",
			"ALPHA",
			"APN",
			"SCODE",
			"TETRA-ITSI",
			"MAN",
			null,
			null,
			null,
			"ANALOG-MODEM",
			"V.120",
			"V.110",
			"X.31",
			"BIT-TRANSPARENT",
			"DIRECT-ASYNCHRONOUS-DATA-SERVICE",
			null,
			null,
			null,
			null,
			"PAP",
			"CHAP",
			null,
			null,
			"WTLS-SS",
			"MD5",
			null,
			null,
			"GSM-USSD",
			"GSM-SMS",
			"ANSI-136-GUTS",
			"IS-95-CDMA-SMS",
			"IS-95-CDMA-CSD",
			"IS-95-CDMA-PACKET",
			"ANSI-136-CSD",
			"ANSI-136-GPRS",
			"GSM-CSD",
			"GSM-GPRS",
			"AMPS-CDPD",
			"PDC-CSD",
			"PDC-PACKET",
			"IDEN-SMS",
			"IDEN-CSD",
			"IDEN-PACKET",
			"FLEX/REFLEX",
			"PHS-SMS",
			"PHS-CSD",
			"TETRA-SDS",
			"TETRA-PACKET",
			"ANSI-136-GHOST",
			"MOBITEX-MPAK",
			"CDMA2000-1X-SIMPLE-IP",
			"CDMA2000-1X-MOBILE-IP",
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			"AUTOBAUDING",
			null,
			null,
			null,
			null,
			"CL-WSP",
			"CO-WSP",
			"CL-SEC-WSP",
			"CO-SEC-WSP",
			"CL-SEC-WTA",
			"CO-SEC-WTA",
			"OTA-HTTP-TO",
			"OTA-HTTP-TLS-TO",
			"OTA-HTTP-PO",
			"OTA-HTTP-TLS-PO",
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			"AAA",
			"HA"},{

			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			"APPSRV",
			"OBEX",
			null,
			"",
			"HTTP-",
			"BASIC",
			"DIGEST"}

	};

	/**
	 * Converts the file named by args[0]; called with no arguments, args[0] throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception {
		WbXmlWrapper.parse(args[0]);

	}

	/**
	 * Lets IOException and XmlPullParserException from reading or parsing propagate; the overloads
	 * below decide how to report them.
	 */
	public static String parse(InputStream is) throws XmlPullParserException, IOException {

		WbxmlParser xpp = new WbxmlParser();

		// Each loop registers entry ii of its table as code page ii, so a table's outer index is
		// the WBXML page number. All tables are set before setInput and before any token is read.
		for (int ii = 0; ii < tag_pages.length; ii++) {
			xpp.setTagTable(ii, tag_pages[ii]);
		}
		for (int ii = 0; ii < attr_pages.length; ii++) {
			xpp.setAttrStartTable(ii, attr_pages[ii]);
		}
		for (int ii = 0; ii < val_pages.length; ii++) {
			xpp.setAttrValueTable(ii, val_pages[ii]);
		}

		xpp.setInput(is, null);
		Document document = new Document();
		// Reads the whole input into an in-memory tree before any output is produced, so memory
		// use grows with the document's size.
		document.parse(xpp);

		ByteArrayOutputStream bio = new ByteArrayOutputStream();
		org.kxml2.io.KXmlSerializer xsp = new org.kxml2.io.KXmlSerializer();
		xsp.setOutput(bio, null);
		// Serialises the tree into the byte buffer; flush pushes any characters the serializer
		// still holds into bio before the bytes are taken.
		document.write(xsp);
		xsp.flush();
		byte bytes[] = bio.toByteArray();
		// new String(bytes) decodes with the platform default charset.
		return new String(bytes);
	}

	public static String parse(String filename) throws XmlPullParserException {
		try {
			// try-with-resources closes the file stream whether parse returns or throws.
			try (InputStream is = new FileInputStream(filename)) {
				return parse(is);
			}
		} catch (final FileNotFoundException ex) {
			Logger2.error("WBXML", "Error Parsing file", ex);
			return null;
		} catch (final IOException ex) {
			Logger2.error("WBXML", "Error Parsing file", ex);
			return null;
		}
	}


	/**
	 * Same wrapper for in-memory input; a null array makes ByteArrayInputStream throw
	 * NullPointerException, which is not caught here.
	 */
	public static String parse(byte[] bytes) throws XmlPullParserException {
		try {
			InputStream is = new ByteArrayInputStream(bytes);
			return parse(is);
		} catch (final IOException e) {
			// A ByteArrayInputStream raises no I/O error of its own, so an IOException here comes
			// from the parser or the serializer.
			Logger2.warn("WBXML", "IO Error reading a byte array?", e);
			return null;
		}
	}
}
