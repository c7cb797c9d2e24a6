/*
 * Holds one OMA-DM Item as a URI, format, type, data and a more-data flag, and converts it to and
 * from DOM nodes. fromElement reads the address from the Target element, but toElement writes it
 * under Source. An item that is parsed and written back therefore changes which address element it
 * uses. New elements are created from the shared MobitUtils.doc.
 */
package com.welrerel.omadm.omatree;

import com.welrerel.omadm.protocol.util.MobitUtils;

import java.text.ParseException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OmaTreeItem {
	
	public String LocURI = null;
	public String Format = null;
	public String Type = null;
	public String Data = null;
	
	/**
	 * Marks the item as one chunk of a larger value; toElement then adds an empty MoreData
	 * element.
	 */
	public boolean DataIncomplete = false;
	
	public OmaTreeItem(){}
	
	public OmaTreeItem(String locURI, String format, String type, String data){
		LocURI = locURI;
		Format = format;
		Type = type;
		Data = data;
	}
	
	public OmaTreeItem(String locURI, String format, String type, String data, boolean dataIncomplete){
		LocURI = locURI;
		Format = format;
		Type = type;
		Data = data;
		this.DataIncomplete = dataIncomplete;
	}
	
	/**
	 * Throws ParseException at offset 0 when the node is not named Item or lacks Target or LocURI.
	 * Format, Type and Data are set to null when their elements are absent.
	 */
	public void fromElement(Node node) throws ParseException{
		
		//This is strict
		if(!node.getNodeName().equals("Item")){
			throw new ParseException("Item fromElement: Not an Item",0);
		}
		
		Node target = MobitUtils.SearchForChild(node, "Target");
		
		if(target==null){
			throw new ParseException("Item fromElement: Bad Target",0);
		}
		
		Node locuri = MobitUtils.SearchForChild(target, "LocURI");
		
		if(locuri==null){
			throw new ParseException("Item fromElement: Bad LocURI",0);
		}
		
		Node meta = MobitUtils.SearchForChild(node, "Meta");
		
		Node format = MobitUtils.SearchForChild(meta, "Format");
		Node type = MobitUtils.SearchForChild(meta, "Type");
		
		Node data = MobitUtils.SearchForChild(node, "Data");
		Node moredata = MobitUtils.SearchForChild(node, "MoreData");
		
		LocURI = MobitUtils.getTextContent(locuri);
		Format = format==null? null : MobitUtils.getTextContent(format);
		Type = type==null? null : MobitUtils.getTextContent(type);
		Data = data==null? null : MobitUtils.getTextContent(data);
		
		// Only the presence of MoreData counts; its content is ignored.
		DataIncomplete = moredata != null;
		
	}
	
	public Element toElement(){
		
		Element root = MobitUtils.doc.createElement("Item");
		
		Element si = MobitUtils.doc.createElement("Source");
		
		si.appendChild(MobitUtils.BuildSimpleTag("LocURI", LocURI));
		
		root.appendChild(si);
		
		// Meta is written only when Format or Type is set, and it contains just the ones that are
		// non-null.
		if(Format!=null || Type !=null){
			Element met = MobitUtils.doc.createElement("Meta");
		
			if(Format!=null) met.appendChild(MobitUtils.BuildSimpleTag("Format", Format));
			if(Type!=null) met.appendChild(MobitUtils.BuildSimpleTag("Type", Type));
			
			root.appendChild(met);
		}
		
		// A Data element is appended for every item, whatever Data holds.
		root.appendChild(MobitUtils.BuildSimpleTag("Data", Data));
		
		if(DataIncomplete){
			root.appendChild(MobitUtils.BuildSimpleTag("MoreData", ""));
		}
		
		return root;
	}
	
}
