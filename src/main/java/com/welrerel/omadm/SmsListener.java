package com.welrerel.omadm;

import android.content.Context;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.smsparsers.BootstrapParser3;
import com.welrerel.omadm.smsparsers.DeactivationParser;
import com.welrerel.omadm.smsparsers.Utils;
import com.welrerel.omadm.util.WbXmlWrapper;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The bootstrap receiver. A binary SMS on the bootstrap data port carries a WAP push whose body
 * is an activation ('A') or a deactivation ('D') message; a WAP push carries a WBXML
 * WAP-provisioning document whose OMA-DM application (APPID w7) describes the server.
 */
public class SmsListener extends AbstractSmsListener
{
	private static final String TAG = SmsListener.class.getSimpleName();

	@Override
	protected boolean onBinarySmsReceived(Context context, int port, Object[] pdus)
	{
		try {
			byte[] data = Utils.getDataFromPdus(pdus);
			Logger2.debug(TAG, "binary SMS on port " + port, context);
			if (BootstrapParser3.checkIsActivation(data)) {
				BootstrapParser3 parser = new BootstrapParser3(context, data);
				if (!parser.isValid())
					return false;
				processBootsrap(context, parser.getParsedProfile(), true, null, true, parser.getInit());
				return true;
			}
			if (DeactivationParser.checkIsDeactivation(data)) {
				// the message names the installed profile's client credentials
				Profile profile = ActivationUtils.getProfileInstalled(context);
				if (profile == null || !new DeactivationParser(context, data).isAuthenticated(profile)) {
					Logger2.debug(TAG, "deactivation refused", context);
					return false;
				}
				ActivationUtils.deactivate(context);
				return true;
			}
			return false;
		} catch (Exception e) {
			// a malformed message (a truncated entry) or a bootstrap that fails is refused
			Logger2.logException(e);
			return false;
		}
	}

	@Override
	protected boolean onWapPushReceived(Context context, byte[] pdu)
	{
		try {
			String xml = WbXmlWrapper.parse(pdu);
			Logger2.debug(TAG, "WAP push: " + xml, context);
			Element doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			Element app = Utils.getCharactersticByParm(doc, "APPLICATION", "APPID", "w7");
			if (app == null)
				return false;
			Profile profile = new Profile();
			profile.server_username = Utils.getParmValueByName(app, "PROVIDER-ID");
			profile.name = profile.server_username;
			profile.server_address = Utils.getParmValueByName(app, "ADDR");
			Element server = Utils.getCharactersticByParm(app, "APPAUTH", "AAUTHLEVEL", "APPSRV");
			Element client = Utils.getCharactersticByParm(app, "APPAUTH", "AAUTHLEVEL", "CLIENT");
			if (server != null) {
				profile.server_password = Utils.getParmValueByName(server, "AAUTHSECRET");
			}
			if (client != null) {
				profile.client_username = Utils.getParmValueByName(client, "AAUTHNAME");
				profile.client_password = Utils.getParmValueByName(client, "AAUTHSECRET");
			}
			processBootsrap(context, profile, true, null, true, true);
			return true;
		} catch (Exception e) {
			Logger2.logException(e);
			return false;
		}
	}
}
