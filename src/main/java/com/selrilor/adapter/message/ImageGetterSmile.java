/*
 * Resolves the src of an img tag from Html.fromHtml to the drawable of the same name in this
 * package, and sizes it to the square size_emoticon dimension so it sits inline with the text.
 */
package com.selrilor.adapter.message;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.selrilor.R;

public class ImageGetterSmile implements Html.ImageGetter {

		private Context context;
	
		public ImageGetterSmile(Context context){
			this.context=context;
		}
		
       @Override
       public Drawable getDrawable(String source){ 

               // getIdentifier returns 0 when no drawable has that name, and getDrawable then
               // throws Resources.NotFoundException.
               int resID = context.getResources().getIdentifier(source,"drawable", context.getPackageName());
               Drawable d = context.getApplicationContext().getResources().getDrawable(resID);
               
               int size  = context.getResources().getDimensionPixelOffset(R.dimen.size_emoticon);
               // Bounds must be set, or the image span has zero size and draws nothing.
               d.setBounds(0, 0,size,size);
               
               return d;
       }
};
