/*
 * Static helpers that build Smack presence packets and send them over a connection, turn a
 * received presence into a status code, strip the resource part from an address, and read the
 * avatar hash from a presence's vcard-temp:x:update extension. Each send helper does nothing when
 * the connection is null, and no state is kept between calls.
 */
package com.selrilor.application;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;

public class XmppUtil {
	public static void changeStatusAndPriority(int id, int priority,XMPPConnection conn) {
		Presence pres = new Presence(Presence.Type.available);
		// The status id is mapped to a mode through Status, and the packet is always typed
		// available, so only the mode and priority vary.
		Presence.Mode mode = Status.getPresenceModeFromStatus(id);
		pres.setMode(mode);
		pres.setPriority(priority);
		if(conn != null){
			conn.sendPacket(pres);
		}
	}

	public static void sendUnavailable(XMPPConnection conn) {
		Presence pres = new Presence(Presence.Type.unavailable);
		if(conn != null){
			conn.sendPacket(pres);
		}
	}

	public static void sendAvailable(XMPPConnection conn) {
		Presence pres = new Presence(Presence.Type.available);
		if(conn != null){
			conn.sendPacket(pres);
		}
	}
	
	
	 public static  int getStatusCode(Presence presence) {
	        // Any presence that is neither away nor available, such as an unavailable one, keeps
	        // this default.
	        int code = HandlerManager.USER_UNAVAILABLE;
	        // Away is tested first because Smack also counts an away presence as available.
	        if (presence.isAway()) {
	            code = HandlerManager.USER_AWAY;
	        } else if (presence.isAvailable()) {
	            code = HandlerManager.USER_AVAILABLE;
	        }
	        return code;
	    }

	    public static String normalize(String user) {
	    	// Splitting on "/" keeps the part before the first slash, so "bob@host/phone" gives
	    	// "bob@host". With no slash the input comes back unchanged.
	    	String[] token = user.split("/");
	    	if(token.length == 1){
	    		return user;
	    	}
	        return token[0];
	    }
	    
	    
	    /*get hash avatar on presence X extension's **/
	    public static String getHashAvatar(Presence presence){
	    	PacketExtension pe = presence.getExtension("x", "vcard-temp:x:update");
	    	if(pe != null){
	    		// The cast expects Smack to have parsed this extension as a
	    		// DefaultPacketExtension. When the presence has no such extension, null is
	    		// returned.
	    		DefaultPacketExtension ext = (DefaultPacketExtension) pe;
	    		return ext.getValue("photo"); //hash photo
	    	}
	    	return null;
	    		
	    			
	    }
	    
}
