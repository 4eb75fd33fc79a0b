/*
 * Binds a list of MessageFb to chat rows. Sent messages use the left-side views and received ones
 * the right-side views, each inside the balloon drawable and text colour chosen in the default
 * shared preferences. Balloons, avatar visibility, font size, typeface and style are read once in
 * the constructor. Avatar bitmaps come later through setSendBitmap and setRcvBitmap and fall back
 * to the unknown drawable while null. Message text goes through parseEmoticons, which turns
 * typings into inline images through ImageGetterSmile, and Linkify then adds links.
 */
package com.selrilor.adapter.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrilor.R;
import com.selrilor.entity.MessageFb;

import java.util.List;
import java.util.Set;

public class ListAdapterMessage extends ArrayAdapter<MessageFb> {
	
	private Typeface 		 typeface;
	private Balloon 		 balloonSend;
	private Balloon 		 balloonReceive;
	private Bitmap 			 rcvBitmap;
	private Bitmap 			 sendBitmap;
	/**
	 * The defaults here are replaced by preference values in the constructor.
	 */
	private boolean		     viewIcon=true;	
	private int 			 sizeFont=15;
	private int 			 style=Typeface.NORMAL;
	private ImageGetterSmile imageGetter;
	
	public ListAdapterMessage(Context context, int resource, int textViewResourceId,List<MessageFb> listMessages){
		super(context, resource, textViewResourceId, listMessages);		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		// If the stored key is not in the registry, this gives null, and getView throws
		// NullPointerException when it reads the drawable id.
		this.balloonSend    = FactoryComponentMessage.buildBallon(pref.getString("balloon_send", Balloon.DEFAULT_BALLOON_SEND));
		this.balloonReceive = FactoryComponentMessage.buildBallon(pref.getString("balloon_rcv", Balloon.DEFAULT_BALLOON_RECEIVE));
		this.viewIcon 		= pref.getBoolean("icon_chat", true);
		
		typeface=Typeface.createFromAsset(context.getAssets(), "comic.ttf");
		
		imageGetter=new ImageGetterSmile(context);
		
		// The preference holds an index into setting_size_font_value, not a size. With the default
		// 1, the second array entry is parsed as the size in sp. An index past the array throws
		// ArrayIndexOutOfBoundsException, and a non-numeric entry throws NumberFormatException.
		String[] value=context.getResources().getStringArray(R.array.setting_size_font_value);		
		int index=pref.getInt("size_font", 1);		
		this.sizeFont=Integer.parseInt(value[index]);		
		
		// buildTypeface returns null for keys outside 1 to 4, and TextView.setTypeface with a null
		// face falls back to the default family in the given style.
		typeface=buildTypeface(pref.getInt("balloon send", 1)); 		
		// The default value 1 maps to bold in buildStyle.
		style=buildStyle(pref.getInt("style_font", 1));		
	}
	
	public void setSendBitmap(Bitmap b){
		sendBitmap=b;
	}
	
	public void setRcvBitmap(Bitmap b){
		rcvBitmap=b;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getViewHolder(position, convertView, parent);
	}
	
	public View getViewHolder(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		// Typeface, style and size are applied only when a row is first inflated. A recycled row
		// keeps the values it got then, while the per-message state below is rebound on every
		// call.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.message, null);
			
			viewHolder 							= new ViewHolder();
			viewHolder.layoutMessageLeft 		= (LinearLayout)convertView.findViewById(R.id.layoutMessage);
			viewHolder.layoutMessageRight 		= (LinearLayout)convertView.findViewById(R.id.layoutMessageRcv);
			viewHolder.layoutTimeLeft 			= (LinearLayout)convertView.findViewById(R.id.layoutTimeLeft);
			viewHolder.layoutTimeRight 			= (LinearLayout)convertView.findViewById(R.id.layoutTimeRight);
			viewHolder.textMsgLeft 				= (TextView)convertView.findViewById(R.id.textViewMessage);
			viewHolder.textMsgRight 			= (TextView)convertView.findViewById(R.id.textViewMessageRcv);
			viewHolder.textMsgLeft.setTypeface(typeface,style);
			viewHolder.textMsgRight.setTypeface(typeface,style);
			viewHolder.textMsgLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP,sizeFont);					
			viewHolder.textMsgRight.setTextSize(TypedValue.COMPLEX_UNIT_SP,sizeFont);
			viewHolder.layoutMessageBalloonLeft = (LinearLayout)convertView.findViewById(R.id.layoutMessageBalloon);
			viewHolder.layoutMessageBalloonRight = (LinearLayout)convertView.findViewById(R.id.layoutMessageBalloonRcv);
			viewHolder.imageViewLeft			= (ImageView)convertView.findViewById(R.id.imageViewAvatar);
			viewHolder.imageViewRight			= (ImageView)convertView.findViewById(R.id.imageViewAvatarRcv);
			viewHolder.textTimeDateLeft			= (TextView)convertView.findViewById(R.id.textTimeDate);
			viewHolder.textTimeDateRight		= (TextView)convertView.findViewById(R.id.textTimeDateRcv);
				
			
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder)convertView.getTag(); 
		}
		
		MessageFb msg = getItem(position);
		
		// Both branches set visibility because a recycled row may still carry the other state.
		if(!viewIcon){
			viewHolder.imageViewLeft.setVisibility(View.GONE);
			viewHolder.imageViewRight.setVisibility(View.GONE);
		}else{
			viewHolder.imageViewLeft.setVisibility(View.VISIBLE);
			viewHolder.imageViewRight.setVisibility(View.VISIBLE);
		}
		
		//Bind di Messaggio
		if(msg.isSend()){
			// Every left and right container is set on each call, since convertView may last have
			// shown the other kind of message.
			viewHolder.layoutMessageLeft.setVisibility(View.VISIBLE);
			viewHolder.layoutMessageRight.setVisibility(View.GONE);
			viewHolder.layoutTimeLeft.setVisibility(View.VISIBLE);
			viewHolder.layoutTimeRight.setVisibility(View.GONE);			
			viewHolder.textMsgLeft.setText(parseEmoticons(msg.getMsg()));
			// Shows the full date and time formatted for the default locale.
			viewHolder.textTimeDateLeft.setText(msg.getDate().toLocaleString());
			
			// Falls back to the placeholder so a recycled row never keeps another avatar.
			if(sendBitmap!=null)
				viewHolder.imageViewLeft.setImageBitmap(sendBitmap);
			else
				viewHolder.imageViewLeft.setImageResource(R.drawable.unknown);
			
			viewHolder.layoutMessageBalloonLeft.setBackgroundResource(balloonSend.getIdCartoon());
			viewHolder.textMsgLeft.setTextColor(balloonSend.getColorText());
			
			// Runs after setText because Linkify scans the text already in the view and adds link
			// spans to it. Linkify.ALL covers web, email, phone and map addresses.
			Linkify.addLinks(viewHolder.textMsgLeft,Linkify.ALL);

		}else{
			viewHolder.layoutMessageLeft.setVisibility(View.GONE);
			viewHolder.layoutMessageRight.setVisibility(View.VISIBLE);
			viewHolder.layoutTimeLeft.setVisibility(View.GONE);
			viewHolder.layoutTimeRight.setVisibility(View.VISIBLE);
			viewHolder.textMsgRight.setText(parseEmoticons(msg.getMsg()));
			viewHolder.textTimeDateRight.setText(msg.getDate().toLocaleString());
			
			if(rcvBitmap!=null)
				viewHolder.imageViewRight.setImageBitmap(rcvBitmap);
			else
				viewHolder.imageViewRight.setImageResource(R.drawable.unknown);
			
			viewHolder.layoutMessageBalloonRight.setBackgroundResource(balloonReceive.getIdCartoon());
			viewHolder.textMsgRight.setTextColor(balloonReceive.getColorText());
		
			Linkify.addLinks(viewHolder.textMsgRight,Linkify.ALL);

		}
		
		return convertView;
	}
	
	protected String getTimeStamp(MessageFb msg) {
		// Pads minutes to two digits but not hours: 9:05 gives "9:05" and 14:30 gives "14:30".
		String minutes = msg.getDate().getMinutes()<10 ? "0"+msg.getDate().getMinutes() : ""+msg.getDate().getMinutes();
		return msg.getDate().getHours()+":"+minutes;
	}
	
	/**
	 * Caches the view lookups of one inflated row, which is stored as that row's tag.
	 */
	private class ViewHolder {
		public LinearLayout layoutMessageLeft;
		public LinearLayout layoutMessageRight;
		public LinearLayout layoutMessageBalloonLeft;
		public LinearLayout layoutMessageBalloonRight;
		public TextView 	textMsgLeft;
		public TextView 	textMsgRight;
		public TextView     textTimeDateLeft;
		public TextView     textTimeDateRight;
		public ImageView    imageViewLeft;
		public ImageView    imageViewRight;
		public LinearLayout layoutTimeLeft;
		public LinearLayout layoutTimeRight;
	}
	
	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}	
	
	/**
	 * Maps the style preference: 1 is bold, 2 italic, 3 bold italic, and any other value normal.
	 */
	private int buildStyle(int key) {
		switch (key) {
			case 1:				
				return Typeface.BOLD;
			case 2:				
				return Typeface.ITALIC;
			case 3:				
				return Typeface.BOLD_ITALIC;
		}
		return Typeface.NORMAL;
	}
	
	/**
	 * Loads one of four bundled font assets by key and returns null for any other key. Each call
	 * creates a new Typeface from the asset.
	 */
	private Typeface buildTypeface(int key) {
		Typeface typeface = null;
		if(key==1) {
			typeface=Typeface.createFromAsset(getContext().getAssets(), "comic.ttf");
		}
		else if(key==2) {
			typeface=Typeface.createFromAsset(getContext().getAssets(), "grobold.ttf");
		}
		else if(key==3) {
			typeface=Typeface.createFromAsset(getContext().getAssets(), "marker-felt.ttf");
		}
		else if(key==4) {
			typeface=Typeface.createFromAsset(getContext().getAssets(), "roboto-bold.ttf");
		}
		return typeface;
	}
	
	/**
	 * Escapes the text first, so typed characters such as < or & cannot become markup. Then it
	 * replaces each key in its escaped form, so "<3" is matched as "&lt;3", and finally parses
	 * with ImageGetterSmile. Keys are applied in HashMap order, so which of two overlapping keys,
	 * such as ">:(" and ":(", matches first is not fixed.
	 */
	private Spanned parseEmoticons(String message) {
		Set<String> keys = FactoryComponentMessage.getKeysEmoticons();
		message = TextUtils.htmlEncode(message == null ? "" : message);
		for (String  key : keys) {
			message=FactoryComponentMessage.buildEmoticon(key).replace(message, TextUtils.htmlEncode(key));
		}	
		return Html.fromHtml(message, imageGetter, null);
	}
}
