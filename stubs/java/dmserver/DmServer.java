/*
 * Stand-in for the OMA-DM management server (outside this program, a server that commands other
 * machines): a plain SyncML 1.1 DM server for runs and tests. It listens on HTTPS on a loopback
 * port with a self-signed certificate made at start (keytool), which start() makes the run trust;
 * checks the client's basic credentials; authenticates itself with the server credentials it is
 * given; answers the header and every client Alert and Replace with a Status; sends the command
 * elements it is handed, once the client is authenticated; and records every client message.
 * It stops by itself after the given time.
 */
package dmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class DmServer implements AutoCloseable {

	private static final char[] STORE_PASS = "dmserver".toCharArray();
	private static final Set<String> COMMANDS = new HashSet<>(Arrays.asList(
			"Add", "Alert", "Atomic", "Copy", "Delete", "Exec", "Get", "Replace", "Sequence"));
	private static KeyStore keyStore;

	private final String clientUser, clientPass, serverUser, serverPass;
	private final List<Element> received = new ArrayList<>();
	private final Set<String> authenticatedSessions = new HashSet<>();
	private final Set<String> serverAcceptedSessions = new HashSet<>();
	private final Set<String> servedSessions = new HashSet<>();
	private String commands = "";
	private HttpsServer server;
	private SSLSocketFactory previousFactory;
	private Timer timer;

	/**
	 * @param serverUser null to send no server credentials, so the client never authenticates
	 *                   the server
	 */
	public DmServer(String clientUser, String clientPass, String serverUser, String serverPass) {
		this.clientUser = clientUser;
		this.clientPass = clientPass;
		this.serverUser = serverUser;
		this.serverPass = serverPass;
	}

	/** SyncML command elements (Get, Replace, Add, Delete, Exec, Sequence...), CmdIDs optional. */
	public synchronized void setCommands(String commandElements) {
		commands = commandElements;
	}

	/**
	 * Listens on a free loopback port for at most the given time, and makes this JVM's
	 * HttpsURLConnection trust the server's certificate. Returns the server's URL.
	 */
	public String start(int seconds) throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		server = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
		server.createContext("/", this::handle);
		server.start();

		SSLContext client = SSLContext.getInstance("TLS");
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore());
		client.init(null, tmf.getTrustManagers(), null);
		previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

		timer = new Timer("DmServer stop", true);
		timer.schedule(new TimerTask() {
			public void run() {
				close();
			}
		}, seconds * 1000L);
		return "https://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/dm";
	}

	/**
	 * Serves body at path (such as "/files/app.apk") on the server's port, for a download that a
	 * handed command points at; start() first. Returns its URL.
	 */
	public synchronized String serve(String path, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return "https://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
	}

	@Override
	public synchronized void close() {
		if (server == null)
			return;
		server.stop(0);
		server = null;
		timer.cancel();
		HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
	}

	/**
	 * The TLS context serving the self-signed key. Other loopback stand-ins may serve it too, so
	 * that the trust start() installs covers them.
	 */
	public static SSLContext serverContext() throws Exception {
		SSLContext ssl = SSLContext.getInstance("TLS");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore(), STORE_PASS);
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	/** The body elements of the given name (Status, Results, Alert, Replace) of every client message. */
	public synchronized List<Element> received(String name) {
		List<Element> out = new ArrayList<>();
		for (Element e : received)
			if (e.getNodeName().equals(name))
				out.add(e);
		return out;
	}

	/** The Data of the client's Status for the server's command cmd on target, or null. */
	public String status(String cmd, String target) {
		for (Element e : received("Status"))
			if (cmd.equals(text(e, "Cmd")) && target.equals(text(e, "TargetRef")))
				return text(e, "Data");
		return null;
	}

	/** The Data of the client's Results for target, or null. */
	public String result(String target) {
		for (Element e : received("Results")) {
			Element item = child(e, "Item");
			if (target.equals(text(e, "TargetRef")) || target.equals(text(child(item, "Source"), "LocURI")))
				return text(item, "Data");
		}
		return null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		boolean zlib = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).endsWith("+zlib");
		InputStream in = exchange.getRequestBody();
		byte[] body = readAll(zlib ? new InflaterInputStream(in) : in);
		byte[] reply;
		int code = 200;
		try {
			reply = reply(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			code = 400;
			reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		if (zlib && code == 200) {
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			try (DeflaterOutputStream out = new DeflaterOutputStream(packed, new Deflater())) {
				out.write(reply);
			}
			reply = packed.toByteArray();
		}
		exchange.getResponseHeaders().set("Content-Type",
				"application/vnd.syncml.dm+xml" + (zlib ? "+zlib" : ""));
		exchange.sendResponseHeaders(code, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	/** The reply to one client message, computed from it, the credentials and the handed commands. */
	synchronized String reply(String message) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document in = factory.newDocumentBuilder().parse(new InputSource(new StringReader(message)));
		Element hdr = child(in.getDocumentElement(), "SyncHdr");
		Element body = child(in.getDocumentElement(), "SyncBody");
		String session = text(hdr, "SessionID");
		String msgId = text(hdr, "MsgID");
		String clientUri = text(child(hdr, "Source"), "LocURI");
		String serverUri = text(child(hdr, "Target"), "LocURI");

		Document out = factory.newDocumentBuilder().newDocument();
		Element root = out.createElement("SyncML");
		out.appendChild(root);
		Element outHdr = add(root, "SyncHdr", null);
		add(outHdr, "VerDTD", "1.1");
		add(outHdr, "VerProto", "DM/1.1");
		add(outHdr, "SessionID", session);
		add(outHdr, "MsgID", msgId);
		add(add(outHdr, "Target", null), "LocURI", clientUri);
		add(add(outHdr, "Source", null), "LocURI", serverUri);
		Element outBody = add(root, "SyncBody", null);

		// The client's credentials: 212 when right, 401 when wrong, 407 with a challenge when
		// absent before the client was authenticated.
		Element cred = child(hdr, "Cred");
		String hdrCode;
		if (cred != null) {
			boolean right = basic(clientUser, clientPass).equals(text(cred, "Data"));
			hdrCode = right ? "212" : "401";
			if (right)
				authenticatedSessions.add(session);
		} else {
			hdrCode = authenticatedSessions.contains(session) ? "200" : "407";
		}
		Element hdrStatus = status(outBody, msgId, null, "SyncHdr", hdrCode);
		add(hdrStatus, "TargetRef", serverUri);
		add(hdrStatus, "SourceRef", clientUri);
		if (hdrCode.equals("407"))
			meta(add(hdrStatus, "Chal", null));

		// The client's Status for this server's header: 212 means the server is authenticated.
		for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			received.add((Element) n);
			String name = n.getNodeName();
			if (name.equals("Status") && "SyncHdr".equals(text((Element) n, "Cmd")) && "212".equals(text((Element) n, "Data")))
				serverAcceptedSessions.add(session);
			if ((name.equals("Alert") || name.equals("Replace")) && !hdrCode.equals("401"))
				status(outBody, msgId, text((Element) n, "CmdID"), name, "200");
		}
		if (serverUser != null && !serverAcceptedSessions.contains(session)) {
			Element outCred = out.createElement("Cred");
			outHdr.appendChild(outCred);
			meta(outCred);
			add(outCred, "Data", basic(serverUser, serverPass));
		}

		// The handed commands go out once per session, in the first reply to an authenticated client.
		if (authenticatedSessions.contains(session) && !hdrCode.equals("401") && servedSessions.add(session)) {
			Document cmds = factory.newDocumentBuilder().parse(new InputSource(new StringReader("<x>" + commands + "</x>")));
			for (Node n = cmds.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					outBody.appendChild(out.importNode(n, true));
		}
		number(outBody, new int[] {0});
		add(outBody, "Final", null);

		StringWriter text = new StringWriter();
		javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		t.transform(new DOMSource(out), new StreamResult(text));
		return text.toString();
	}

	/** Gives every command, nested ones included, a CmdID as its first child, numbered 1..n. */
	private static void number(Element parent, int[] next) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element) || !(COMMANDS.contains(n.getNodeName()) || n.getNodeName().equals("Status")))
				continue;
			Element old = child((Element) n, "CmdID");
			if (old != null)
				n.removeChild(old);
			Element id = n.getOwnerDocument().createElement("CmdID");
			id.setTextContent(String.valueOf(++next[0]));
			n.insertBefore(id, n.getFirstChild());
			number((Element) n, next);
		}
	}

	private static Element status(Element body, String msgRef, String cmdRef, String cmd, String code) {
		Element s = add(body, "Status", null);
		add(s, "MsgRef", msgRef);
		if (cmdRef != null)
			add(s, "CmdRef", cmdRef);
		add(s, "Cmd", cmd);
		add(s, "Data", code);
		return s;
	}

	private static void meta(Element parent) {
		Element meta = add(parent, "Meta", null);
		add(meta, "Format", "b64");
		add(meta, "Type", "syncml:auth-basic");
	}

	private static String basic(String user, String pass) {
		return Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
	}

	private static Element add(Element parent, String name, String text) {
		Element e = parent.getOwnerDocument().createElement(name);
		if (text != null)
			e.setTextContent(text);
		// Data goes last in a Status, after the refs and the challenge added later.
		Element data = parent.getNodeName().equals("Status") ? child(parent, "Data") : null;
		parent.insertBefore(e, data);
		return e;
	}

	private static Element child(Element parent, String name) {
		if (parent == null)
			return null;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(name))
				return (Element) n;
		return null;
	}

	/** The text of the named descendant (the first, depth first), trimmed; null when absent. */
	private static String text(Element parent, String name) {
		if (parent == null)
			return null;
		Node n = parent.getElementsByTagName(name).item(0);
		return n == null ? null : n.getTextContent().trim();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int r; (r = in.read(buf)) > 0; )
			out.write(buf, 0, r);
		return out.toByteArray();
	}

	/** A self-signed key for localhost and the loopback address, made once per JVM with keytool. */
	private static synchronized KeyStore keyStore() throws Exception {
		if (keyStore == null) {
			File file = File.createTempFile("dmserver", ".p12");
			file.delete();
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
					"-alias", "dm", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
					"-ext", "SAN=dns:localhost,ip:" + InetAddress.getLoopbackAddress().getHostAddress(),
					"-keystore", file.getPath(), "-storepass", new String(STORE_PASS))
					.redirectErrorStream(true).start();
			readAll(p.getInputStream());
			if (p.waitFor() != 0)
				throw new IOException("keytool failed");
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(file)) {
				ks.load(in, STORE_PASS);
			}
			file.delete();
			keyStore = ks;
		}
		return keyStore;
	}
}
