/*
 * SAX handler that turns camera elements of an XML document into Ipcamera objects. startDocument
 * creates a fresh synchronized list, startElement builds curCam from the decrypted attributes of a
 * camera element, and endElement appends that object to the list and resets curCam. getCamList
 * returns null until a parse has started, and the list it returns is replaced on the next parse.
 */
package com.dorvivel.utils;

import com.dorvivel.camlib.Ipcamera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CamConfigFile extends DefaultHandler {

    protected List<Ipcamera> camList   = null;
    
    protected Ipcamera curCam;
    
    protected String tagName = null;
    
    public List<Ipcamera> getCamList()
    {
    	return camList;
    }
    
    @Override
    public void endDocument() throws SAXException {
    	super.endDocument();
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
    	// Only a closing camera tag adds to the list; closing any other element just resets
    	// tagName.
    	if(localName.equals("camera"))
    	{
    		camList.add(curCam);
    		curCam = null;
    	}
        this.tagName = null;
    }

    @Override
    public void startDocument() throws SAXException  {
    	camList = Collections.synchronizedList(new ArrayList<Ipcamera>());
    }

    @Override
    public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException {
    	// Each attribute is stored encrypted and passed through CamUtils.decrypt. A missing or
    	// undecodable attribute comes back as "", so Integer.valueOf throws NumberFormatException
    	// for numeric fields such as model or mode, and that exception ends the parse.
    	if(localName.equals("camera"))
    	{
    		System.out.println("startElement--->" + curCam);
    		String p2p_id = CamUtils.decrypt(attributes.getValue("p2p_id"));	
    		Integer ppcn_enabled = Integer.valueOf(CamUtils.decrypt(attributes.getValue("ppcn_enabled")));
    		Integer model = Integer.valueOf(CamUtils.decrypt(attributes.getValue("model")));
    		Integer mode = Integer.valueOf(CamUtils.decrypt(attributes.getValue("mode")));
    		
    		String id = CamUtils.decrypt(attributes.getValue("id"));
    		String name = CamUtils.decrypt(attributes.getValue("alias"));
    		// domain and port are not read from the XML; the constructor always receives "" and
    		// -1.
    		String domain = "";
    		int port = -1;
    		
    		Integer ssl = Integer.valueOf(CamUtils.decrypt(attributes.getValue("ssl")));
    		
    		String user = CamUtils.decrypt(attributes.getValue("user"));
    		String pwd = CamUtils.decrypt(attributes.getValue("pwd"));
    		
    		String ddns_host = CamUtils.decrypt((attributes.getValue("ddns_host")));
    		Integer ddns_port = Integer.valueOf(CamUtils.decrypt((attributes.getValue("ddns_port"))));
    		
    		Integer buffer_time = Integer.valueOf(CamUtils.decrypt((attributes.getValue("buffer_time"))));
    		Integer video_speed_quality = Integer.valueOf(CamUtils.decrypt((attributes.getValue("video_speed_quality"))));
    		Integer stream = Integer.valueOf(CamUtils.decrypt((attributes.getValue("stream"))));
    		Integer internet_mode = Integer.valueOf(CamUtils.decrypt((attributes.getValue("internet_mode"))));

    		System.out.println(curCam);
    		 
    		curCam = new Ipcamera(id,name,domain,port,user,pwd, p2p_id,ppcn_enabled);

    		// stream and buffer_time are handed to Ipcamera methods, while internet_mode, model
    		// and mode are written straight into its public fields.
    		curCam.resolution_params(stream);
    		curCam.setAudioBufferTime(buffer_time);

    		curCam.internet_mode = internet_mode;
    		curCam.model = model;
    		curCam.mode = mode;
    	}
        this.tagName = qName;

    }
        
}
