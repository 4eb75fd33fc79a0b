/*
 * Holds one chat balloon style: a drawable resource id, its registry name, text and date colours,
 * and whether it is for sent or received messages. FactoryComponentMessage builds the instances,
 * and ListAdapterMessage draws the id as a bubble background with the text colour on the message.
 */
package com.selrilor.adapter.message;

public class Balloon {
	/**
	 * Registry keys used when no balloon preference is stored: the receive default is an "_a"
	 * entry built with send false, and the send default is a "_b" entry built with send true.
	 */
	public static final String DEFAULT_BALLOON_RECEIVE="a_fumetto_bianco_standard_a";
	public static final String DEFAULT_BALLOON_SEND="a_fumetto_celeste_standard_b";
	
	private int 	idCartoon;
	private String 	nameCartoon;
	private int 	colorText;
	private int 	colorDate;
	private boolean send=false;
	
	public Balloon(int idCartoon,String nameCartoon,int colorText,int colorDate,boolean send){
		this.idCartoon=idCartoon;
		this.nameCartoon=nameCartoon;
		this.colorText=colorText;
		this.colorDate=colorDate;
		this.send=send;
	}
	
	public boolean isSend() {
		return send;
	}
	public void setSend(boolean send) {
		this.send = send;
	}
	public int getIdCartoon() {
		return idCartoon;
	}
	public void setIdCartoon(int idCartoon) {
		this.idCartoon = idCartoon;
	}
	public String getNameCartoon() {
		return nameCartoon;
	}
	public void setNameCartoon(String nameCartoon) {
		this.nameCartoon = nameCartoon;
	}
	public int getColorText() {
		return colorText;
	}
	public void setColorText(int colorText) {
		this.colorText = colorText;
	}
	public int getColorDate() {
		return colorDate;
	}
	public void setColorDate(int colorDate) {
		this.colorDate = colorDate;
	}
}
