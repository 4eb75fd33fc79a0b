/*
 * Feeds a grid with the drawable ids of nineteen emoticon images, one cell per id, in the fixed
 * order set in the constructor. A cell inflates item_emoticon only when no recycled view is given,
 * and keeps its ImageView in a ViewHolder tag for reuse. getItem returns the id boxed as an
 * Integer, which getKeyEmoticon in FactoryComponentMessage can turn into an emoticon name.
 */
package com.selrilor.adapter.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selrilor.R;

public class GridEmoticonAdapter extends BaseAdapter {
	
	private Context 		  context;
	private int[] emoticons;
    
	public GridEmoticonAdapter(Context context){
		this.context=context;
		// The size 19 must match the assignments below; writing a twentieth entry without raising
		// it throws ArrayIndexOutOfBoundsException.
		emoticons=new int[19];       
		emoticons[0]=R.drawable.emoticon_01;
		emoticons[1]=R.drawable.emoticon_02;
		emoticons[2]=R.drawable.emoticon_03;
		emoticons[3]=R.drawable.emoticon_00;
		emoticons[4]=R.drawable.emoticon_04;
		emoticons[5]=R.drawable.emoticon_05;
		emoticons[6]=R.drawable.emoticon_06;
		emoticons[7]=R.drawable.emoticon_07;
		emoticons[8]=R.drawable.emoticon_08;
		emoticons[9]=R.drawable.emoticon_09;
		emoticons[10]=R.drawable.emoticon_10;
		emoticons[11]=R.drawable.emoticon_11;
		emoticons[12]=R.drawable.emoticon_13;
		emoticons[13]=R.drawable.emoticon_15;
		emoticons[14]=R.drawable.emoticon_16;
		emoticons[15]=R.drawable.emoticon_19;
		emoticons[16]=R.drawable.emoticon_20;
		emoticons[17]=R.drawable.emoticon_21;
		emoticons[18]=R.drawable.emoticon_24;
	}
	
	public int getCount() {
		return emoticons.length;
	}
	
	public Object getItem(int index) {
		return emoticons[index];
	}
	
	public long getItemId(int index) {
		return index;
	}
	
	public View getView(int index, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A null parent means the root layout params of item_emoticon are not applied when
			// inflating.
			convertView = inflater.inflate(R.layout.item_emoticon, null);
			
			viewHolder 							= new ViewHolder();
			viewHolder.imageEmoticon 		= (ImageView)convertView.findViewById(R.id.imageViewEmoticon);
			
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder)convertView.getTag(); 
		}
		
		// Unboxes the Integer from getItem back into the drawable id.
		int res = (Integer) getItem(index);
		
		viewHolder.imageEmoticon.setImageResource(res);
			
		return convertView;
	}
	
	private class ViewHolder {
		public ImageView imageEmoticon;
		
	}
}
