/*
 * Handles a status reply received by the client. fromElement fills the public fields from a parsed
 * Status element, and executeCommandOnClient matches the reply against either the client's own
 * header or a command on the client's pending list. toElement writes the same fields back out. A
 * CmdRef of 0 selects the header path. The client state this changes is ClientHeaderPending,
 * ClientAuthenticated and ClientCommandPendingList.
 */
package com.welrerel.omadm.protocol.commands;

import com.welrerel.omadm.Credentials;
import com.welrerel.omadm.MobitSync;
import com.welrerel.omadm.exceptions.BadCredentialsException;
import com.welrerel.omadm.exceptions.ExecutionException;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.protocol.AbstractCommand;
import com.welrerel.omadm.protocol.BaseCommand;
import com.welrerel.omadm.protocol.CmdClient;
import com.welrerel.omadm.protocol.CmdServer;
import com.welrerel.omadm.protocol.CmdUID;
import com.welrerel.omadm.protocol.util.MobitUtils;

import java.text.ParseException;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Status extends AbstractCommand implements CmdServer, CmdClient{
	public int MsgRef;
	public int CmdRef;
	public String Cmd;
	public String TargetRef=null;
	public String SourceRef=null;
	public Credentials Chal=null; //Optional
	/**
	 * Status code read from the Data element; it stays 0 when that element is absent, and the
	 * header path rejects 0 as not understood.
	 */
	public int Data;
	
	public Status(OmaTreeEngine Engine){
		super(Engine);
	}

	@Override
	public void executeCommandOnClient(MobitSync c) throws ExecutionException {
		if (CmdRef==0){ //This is a response to our header
			// A header status must point at the message sent just before the current id, so with
			// c.getMsgId() at 3 only MsgRef 2 matches; its TargetRef and SourceRef must also equal
			// the server and client addresses.
			if ((MsgRef!=c.getMsgId()-1)||(!c.getProfile().server_address.equals(TargetRef))||(!c.getClientAddress().equals(SourceRef))||(!Cmd.equals("SyncHdr")))
				throw new ExecutionException("StatusCommandExecution: Status does not match any Command");
			
			// Cleared before the code is checked, so a 401 or an unknown code still ends the wait
			// for the header status.
			c.ClientHeaderPending=false;
			//Check status
			if (Data==200){ //OK
			}else if (Data==212){ //Auth accepted
				c.ClientAuthenticated=true;
			}else if (Data==407){ //Missing credentials
				if (Chal==null)
					throw new ExecutionException("StatusCommandExecution: How come Status 407 and Chal is null???");
				
				if (!Chal.Format.equals("b64")||!Chal.Type.equals("syncml:auth-basic"))
					throw new ExecutionException("StatusCommandExecution: We only know how to handle basic auth with b64");
				// A 407 carrying a basic b64 challenge does not fail; it only leaves the client
				// marked as unauthenticated.
				c.ClientAuthenticated=false;
			}else if (Data==401){
				throw new BadCredentialsException("StatusCommandExecution: Bad Client Credentials");
			}else{
				throw new ExecutionException("StatusCommandExecution: Cannot understand value of Data");
			}
			return;
		}
		//Remove Command from pending list
		CmdUID _CmdID_=new CmdUID(MsgRef,CmdRef);
		BaseCommand _Cmd_;
		for (Iterator<CmdClient> it=c.ClientCommandPendingList.iterator();it.hasNext();){
			_Cmd_=it.next();
			if (_Cmd_.getUID().equals(_CmdID_)){
				if (!_Cmd_.name().equals(Cmd))
					throw new ExecutionException("StatusCommandExecution: Status does not match any Command");
				// Any 2xx code, such as 200 or 212, removes the command; the removal goes through
				// the list rather than the iterator and is followed straight by return, so the
				// iterator is never advanced after the change.
				if (Data>=200&Data<300)
					c.ClientCommandPendingList.remove(_Cmd_);
				else
					throw new ExecutionException("StatusCommandExecution: Value of Data indicates error");
					
				return;
			}
		}
		// Reached when no pending command carries the UID built from MsgRef and CmdRef.
		throw new ExecutionException("StatusCommandExecution: Referenced msg not found in pending list");
	}

	@Override
	public void fromElement(Element e,int MsgId) throws ParseException {
		NodeList nl;
		cmdUID=MobitUtils.ReadCmdUIDFromElement(e, MsgId); //ParseServerCommand must add the UID and parse before we continue parsing current element
		// getElementsByTagName searches all descendants, so each field takes the first match in
		// document order; a missing tag leaves the field at its default of 0 or null.
		nl=e.getElementsByTagName("MsgRef");
		if (nl.getLength()!=0)
			MsgRef=Integer.parseInt(MobitUtils.getTextContent(nl.item(0)));
		nl=e.getElementsByTagName("CmdRef");
		if (nl.getLength()!=0){
			String CRef=MobitUtils.getTextContent(nl.item(0)); //An empty CmdRef is read as 0
			// Reading an empty CmdRef as 0 sends this status down the header path of
			// executeCommandOnClient.
			if (CRef.length()==0)
				CmdRef=0;
			else
				CmdRef=Integer.parseInt(CRef);
		}
		nl=e.getElementsByTagName("Cmd");
		if (nl.getLength()!=0)
			Cmd=MobitUtils.getTextContent(nl.item(0));
		nl=e.getElementsByTagName("TargetRef");
		if (nl.getLength()!=0)
			TargetRef=MobitUtils.getTextContent(nl.item(0));
		nl=e.getElementsByTagName("SourceRef");
		if (nl.getLength()!=0)
			SourceRef=MobitUtils.getTextContent(nl.item(0));
		nl=e.getElementsByTagName("Chal");
		if (nl.getLength()!=0){
			Credentials _Chal_=new Credentials();
			_Chal_.fromElement(nl.item(0));
			Chal=_Chal_;
		}
		nl=e.getElementsByTagName("Data");
		if (nl.getLength()!=0)
			Data=Integer.parseInt(MobitUtils.getTextContent(nl.item(0)));
	}

	/* (non-Javadoc)
	 * @see com.welrerel.omadm.protocol.CmdClient#toElement()
	 */
	@Override
	public Element toElement() {
		// Elements are created from the shared MobitUtils.doc and appended in the order MsgRef,
		// CmdRef, Cmd, TargetRef, SourceRef, Chal, Data.
		Element e = MobitUtils.doc.createElement("Status");
		e.appendChild(MobitUtils.BuildSimpleTag("MsgRef",MsgRef+""));
		// A CmdRef of 0 is left out, which matches fromElement, where an absent or empty CmdRef
		// also gives 0.
		if (CmdRef!=0) e.appendChild(MobitUtils.BuildSimpleTag("CmdRef",CmdRef+""));
		e.appendChild(MobitUtils.BuildSimpleTag("Cmd", Cmd));
		if (TargetRef!=null) e.appendChild(MobitUtils.BuildSimpleTag("TargetRef", TargetRef));
		if (SourceRef!=null) e.appendChild(MobitUtils.BuildSimpleTag("SourceRef", SourceRef));
		if (Chal!=null){
			Element Ch = MobitUtils.doc.createElement("Chal");
			Chal.toElement(Ch);
			e.appendChild(Ch);
		}
		e.appendChild(MobitUtils.BuildSimpleTag("Data", Data+""));
		return e;
	}

	@Override
	public void commitCommandExecution(MobitSync c) {
		
	}

}
