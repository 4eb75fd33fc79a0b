/*
 * Static registries, filled once by the static initializer when the class loads, map string keys
 * to Balloon styles, emoticon typings to Emoticon entries, and an int constant to a Wallpaper.
 * ListAdapterMessage looks up the balloons chosen in preferences and applies every emoticon key to
 * message text. Lookups return null for an unknown key. The maps are shared HashMaps, so the order
 * of their keys and values is unspecified, and callers of getKeysEmoticons get the live key set.
 */
package com.selrilor.adapter.message;

import android.annotation.SuppressLint;
import android.graphics.Color;

import com.selrilor.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Silences the lint hint that suggests SparseArray for the Integer-keyed wallpapers map.
 */
@SuppressLint("UseSparseArrays")
public class FactoryComponentMessage {
	
	
	/**
	 * Keyed by the Wallpaper int constants; each value pairs two drawable ids.
	 */
	private static Map<Integer,Wallpaper> wallpapers = new HashMap<Integer,Wallpaper>();
	private static Map<String,Balloon> balloons = new HashMap<String,Balloon>();
	/**
	 * Several typings map to one shared Emoticon instance, so values() can return the same object
	 * more than once.
	 */
	private static Map<String,Emoticon> emoticons;
	
	static {
		// Each balloon is keyed by its own name. Entries ending in "_a" are built with send false
		// and those ending in "_b" with send true, and getBalloons(boolean) splits the list on
		// that flag.
		balloons.put("fumetto_arancio_a", 		 new Balloon(R.drawable.arancio_a,	 	"fumetto_arancio_a",			Color.WHITE,Color.GRAY,false));
		balloons.put("fumetto_arancio_b", 		 new Balloon(R.drawable.arancio_b, 		"fumetto_arancio_b",			Color.WHITE,Color.GRAY,true));
		// 0xffeeeeee is an opaque light grey in ARGB (alpha ff), used as the date colour here
		// instead of Color.GRAY.
		balloons.put("fumetto_verde_scuro_a", 	 new Balloon(R.drawable.verde_petrolio_a, "fumetto_verde_scuro_a",		Color.WHITE,0xffeeeeee,false));
		balloons.put("fumetto_verde_scuro_b", 	 new Balloon(R.drawable.verde_petrolio_b, "fumetto_verde_scuro_b",		Color.WHITE,0xffeeeeee,true));
		balloons.put("fumetto_verde_acqua_a", 	 new Balloon(R.drawable.verde_a, 		"fumetto_verde_acqua_a",		Color.WHITE,Color.GRAY,false));
		balloons.put("fumetto_verde_acqua_b", 	 new Balloon(R.drawable.verde_b, 		"fumetto_verde_acqua_b",		Color.WHITE,Color.GRAY,true));
		balloons.put("fumetto_celeste_a", 		 new Balloon(R.drawable.celeste_a, 		"fumetto_celeste_a",			Color.WHITE,Color.GRAY,false));
		balloons.put("fumetto_celeste_b", 		 new Balloon(R.drawable.celeste_b,		"fumetto_celeste_b",			Color.WHITE,Color.GRAY,true));
		balloons.put("fumetto_viola_a", 		 new Balloon(R.drawable.viola_a, 		"fumetto_viola_a",				Color.WHITE,Color.GRAY,false));
		balloons.put("fumetto_viola_b", 		 new Balloon(R.drawable.viola_b, 		"fumetto_viola_b",				Color.WHITE,Color.GRAY,true));
		balloons.put("fumetto_bianco_a", 		 new Balloon(R.drawable.bianco_a, 		"fumetto_bianco_a",				Color.BLACK,Color.GRAY,false));
		balloons.put("fumetto_bianco_b", 		 new Balloon(R.drawable.bianco_b, 		"fumetto_bianco_b",				Color.BLACK,Color.GRAY,true));
		balloons.put("facebook_style_a",		 new Balloon(R.drawable.facebook_style_a,"facebook_style_a",				Color.BLACK,Color.GRAY,false));
		balloons.put("facebook_style_b",		 new Balloon(R.drawable.facebook_style_b,"facebook_style_b",				Color.BLACK,Color.GRAY,true));
		balloons.put("a_fumetto_celeste_standard_a", new Balloon(R.drawable.celeste_standard_a, 		"a_fumetto_celeste_standard_a",				Color.BLACK,Color.GRAY,false));
		balloons.put("a_fumetto_celeste_standard_b", new Balloon(R.drawable.celeste_standard_b, 		"a_fumetto_celeste_standard_b",				Color.BLACK,Color.GRAY,true));
		balloons.put("a_fumetto_bianco_standard_a",  new Balloon(R.drawable.bianco_standard_a, 		"a_fumetto_bianco_standard_a",				Color.BLACK,Color.GRAY,false));
		balloons.put("a_fumetto_bianco_standard_b",  new Balloon(R.drawable.bianco_standard_b, 		"a_fumetto_bianco_standard_b",				Color.BLACK,Color.GRAY,true));
	
		
		//emoticons
		emoticons=new HashMap<String, Emoticon>();
		// Each Emoticon pairs a drawable id, a canonical typing and the name that getKeyEmoticon
		// returns.
		Emoticon emoticon_01=new Emoticon(R.drawable.emoticon_01,":-)","emoticon_01");
		Emoticon emoticon_02=new Emoticon(R.drawable.emoticon_02,":-(","emoticon_02");
		// The escaped Java literal ":-\\" is the three-character text :-\ in the message.
		Emoticon emoticon_03=new Emoticon(R.drawable.emoticon_03,":-\\","emoticon_03");
		Emoticon emoticon_04=new Emoticon(R.drawable.emoticon_04,":?","emoticon_04");
		Emoticon emoticon_05=new Emoticon(R.drawable.emoticon_05,":O","emoticon_05");
		Emoticon emoticon_06=new Emoticon(R.drawable.emoticon_06,"<3","emoticon_06");
		Emoticon emoticon_07=new Emoticon(R.drawable.emoticon_07,">:(","emoticon_07");
		Emoticon emoticon_08=new Emoticon(R.drawable.emoticon_08,";)","emoticon_08");
		Emoticon emoticon_09=new Emoticon(R.drawable.emoticon_09,"^_^","emoticon_09");
		Emoticon emoticon_10=new Emoticon(R.drawable.emoticon_10,">_<","emoticon_10");
		Emoticon emoticon_11=new Emoticon(R.drawable.emoticon_11,":-$","emoticon_11");
		Emoticon emoticon_13=new Emoticon(R.drawable.emoticon_13,":-P","emoticon_13");
		Emoticon emoticon_15=new Emoticon(R.drawable.emoticon_15,":'(","emoticon_15");
		Emoticon emoticon_16=new Emoticon(R.drawable.emoticon_16,"8)","emoticon_16");
		Emoticon emoticon_19=new Emoticon(R.drawable.emoticon_19,"B)","emoticon_19");
		Emoticon emoticon_20=new Emoticon(R.drawable.emoticon_20,"(y)","emoticon_20");
		Emoticon emoticon_21=new Emoticon(R.drawable.emoticon_21,"(#)","emoticon_21");
		Emoticon emoticon_24=new Emoticon(R.drawable.emoticon_24,"-_-","emoticon_24");
		Emoticon emoticon_00=new Emoticon(R.drawable.emoticon_00,":-D","emoticon_00");
		
		
		// Each alias is its own key, and parseEmoticons replaces every key separately, so ":)" and
		// "=)" render the same image as ":-)".
		emoticons.put(":-)",emoticon_01);
		      emoticons.put(":)", emoticon_01);
		      emoticons.put("=)", emoticon_01);
		
		emoticons.put(":-D",emoticon_00);
		emoticons.put(":D", emoticon_00);
	    emoticons.put("=D", emoticon_00);
		
		emoticons.put(":-(",emoticon_02);
		emoticons.put(":(", emoticon_02);
	    emoticons.put("=(", emoticon_02);
		
		emoticons.put(":-\\",emoticon_03);
		emoticons.put(":\\",emoticon_03);
		emoticons.put("=\\", emoticon_03);
		emoticons.put(":-/", emoticon_03);
	    emoticons.put("=/", emoticon_03);
		
		emoticons.put(":?",emoticon_04);
		
		emoticons.put(":O",emoticon_05);
		emoticons.put(":-O", emoticon_05);
		emoticons.put("=O", emoticon_05);
		
		emoticons.put("<3",emoticon_06);
		
		emoticons.put(">:(",emoticon_07);
        emoticons.put(">=(", emoticon_07);
		
		emoticons.put(";-)",emoticon_08);
        emoticons.put(";)", emoticon_08);
		
		emoticons.put("^_^",emoticon_09);
		
		emoticons.put(">_<",emoticon_10);
		
		emoticons.put(":-$",emoticon_11);
		
		emoticons.put(":-P",emoticon_13);
		emoticons.put(":P", emoticon_13);
	    // HashMap lookup is case-sensitive, so each lower-case variant needs its own key to render
	    // like ":-P".
	    emoticons.put(":-p", emoticon_13);
	    emoticons.put(":p", emoticon_13);
	    emoticons.put("=P", emoticon_13);
		
		emoticons.put(":'(",emoticon_15);
	    emoticons.put("='(", emoticon_15);
	    emoticons.put(":.(", emoticon_15);
	    emoticons.put("=.(", emoticon_15);
		
		emoticons.put("8)",emoticon_16);
		emoticons.put("8-)", emoticon_16);
		
		emoticons.put("B)",emoticon_19);
	    emoticons.put("B-)", emoticon_19);
		
		emoticons.put("(y)",emoticon_20);
	    emoticons.put("(Y)", emoticon_20);
		
		emoticons.put("(#)",emoticon_21);
		
		emoticons.put("-_-",emoticon_24);
		
		// Only WALLPAPER_CLASSIC is registered, so getWallpaper returns null for any other key.
		wallpapers.put(Wallpaper.WALLPAPER_CLASSIC, new Wallpaper(R.drawable.wlp1_land,R.drawable.wlp_1));
	}
	
	
	public static Wallpaper getWallpaper(int key){
		return wallpapers.get(key);
	}
	
	/**
	 * Returns the stored instance itself, so calling a setter on it changes the style for every
	 * caller. A key missing from the registry, such as an outdated preference value, gives null.
	 */
	public static Balloon buildBallon(String key){
		return balloons.get(key);
	}
	
	public static List<Balloon> getBalloons(){
		// Copies the values into a new list, so callers can reorder or remove items without
		// touching the registry. The order follows HashMap iteration.
		return new LinkedList<Balloon>(balloons.values());
	}
	
	/**
	 * Keeps the balloons whose send flag equals the argument: true gives the nine "_b" entries and
	 * false gives the nine "_a" entries.
	 */
	public static List<Balloon> getBalloons(boolean send){
		List<Balloon> list=new LinkedList<Balloon>();
		for (Balloon balloon : balloons.values()) {
			if(!balloon.isSend() && !send)
				list.add(balloon);			
			else if(balloon.isSend() && send)
				list.add(balloon);
		}
		return list;
	}
	
	/**
	 * Scans the values linearly for a drawable id. Aliases share one instance, so the name found
	 * is the same whichever alias comes first. Returns the empty string when no emoticon has that
	 * id.
	 */
	public static String getKeyEmoticon(int res){
		for (Emoticon em : emoticons.values()) {
			if(em.getId()==res)
				return em.getName();
		}
		return "";
	}
	
	/**
	 * Returns null for a typing that is not a registered key.
	 */
	public static Emoticon buildEmoticon(String key){
		return emoticons.get(key);
	}
	
	public static Set<String> getKeysEmoticons(){
		// The key set is a live view of the map, so removing a key from it also removes the entry
		// from the registry.
		return emoticons.keySet();
	}
}
