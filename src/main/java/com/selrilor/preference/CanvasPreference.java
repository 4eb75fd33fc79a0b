/*
 * Lets the user choose the chat screen's background, the sent and received balloon images, font
 * options and several display switches. Each choice is written straight into the default
 * SharedPreferences, and the preview images are updated in place. onCreate reads the stored values
 * to set up the previews, then installListener wires the rows to dialogs and check boxes. A photo
 * background passes through a chain of activity results: the gallery pick is copied into mFileTemp
 * and handed to the crop screen, and the crop result is saved and recorded as background type 1.
 * The two inner adapters draw dialog rows, with a radio button marking the currently stored
 * choice.
 */
package com.selrilor.preference;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrilor.R;
import com.selrilor.SimpleChatApplication;
import com.selrilor.adapter.message.Balloon;
import com.selrilor.adapter.message.FactoryComponentMessage;
import com.selrilor.adapter.message.Wallpaper;
import com.selrilor.service.request.SimpleCloudMedia;
import com.selrilor.util.AppUtil;
import com.selrilor.util.BitmapUtil;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import yuku.ambilwarna.AmbilWarnaDialog;
import yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener;

public class CanvasPreference extends Activity{
	/**
	 * Request codes that tell onCreate's chain of results apart in onActivityResult.
	 */
	public static final int		REQUEST_CODE_GALLERY		= 0x1;
	public static final int		REQUEST_CODE_TAKE_PICTURE	= 0x2;
	public static final int		REQUEST_CODE_CROP_IMAGE		= 0x3;
	
	/**
	 * Default shared preferences, set in onCreate; every handler and both adapters read and commit
	 * through it, so it must be set before installListener runs.
	 */
	protected SharedPreferences	preferences;
	private ImageView			imageBalloonRcv, imageBalloonSend,
								imageViewBackground;
	private RelativeLayout		prefBalloonRcv, prefBalloonSend, prefBackground;
	private CheckBox			checkBoxClassic;
	/**
	 * Scratch file shared by the gallery copy, the crop screen's image-path extra and the final
	 * decode; all three steps must use this same path.
	 */
	private File				mFileTemp;

	/**
	 * Row model for the background dialog, indexed by dialog position; buildListBackground
	 * explains the marker values.
	 */
	private List<Integer>		listBackground;
	/**
	 * Balloon choices for each side, loaded once in onCreate and reused each time a balloon dialog
	 * opens.
	 */
	private List<Balloon>		listBalloonRcv;
	private List<Balloon>		listBalloonSend;
	
	
	protected SimpleChatApplication application;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		application = SimpleChatApplication.getInstance(getApplicationContext());
		
		mFileTemp = new File(BitmapUtil.getPathFile(this), "temp_photo.png");
		
		application.getTracker().viewPage("Canvas Preferences");
		
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		
		setContentView(R.layout.canvas_setting);
		
		prefBalloonRcv = (RelativeLayout) findViewById(R.id.prefRcv);
		prefBalloonSend = (RelativeLayout) findViewById(R.id.prefSend);
		prefBackground = (RelativeLayout) findViewById(R.id.prefBackground);

		checkBoxClassic = (CheckBox) findViewById(R.id.checkBoxClassicChat);
		imageViewBackground = (ImageView) findViewById(R.id.imageBackgroundCanvas);
		imageBalloonSend = (ImageView) findViewById(R.id.imageBalloonSend);
		imageBalloonRcv = (ImageView) findViewById(R.id.imageBalloonRcv);

		listBalloonRcv = FactoryComponentMessage.getBalloons(false);
		listBalloonSend = FactoryComponentMessage.getBalloons(true);
		listBackground = buildListBackground();

		// Background type encoding: 0 means a solid colour, 1 means a cropped photo at
		// PREF_CANVAS_BACKGROUND_URL, and any other value is a wallpaper id passed to
		// FactoryComponentMessage.getWallpaper. WALLPAPER_CLASSIC is the default wallpaper.
		int backgroundType = preferences.getInt(PreferenceChat.PREF_CANVAS_BACKGROUND, Wallpaper.WALLPAPER_CLASSIC);

		if (backgroundType == 0) {
			// Same default colour value as the colour dialog and the adapter swatch use; the three
			// must stay in step.
			int color = preferences.getInt(PreferenceChat.PREF_CANVAS_BACKGROUND_COLOR, 15724527);
			imageViewBackground.setImageDrawable(new ColorDrawable(color));
		} else if (backgroundType == 1) {
			String url = preferences.getString(PreferenceChat.PREF_CANVAS_BACKGROUND_URL,null);
			// A type of 1 with no stored path leaves the preview empty rather than failing.
			if (url == null) {
				imageViewBackground.setImageBitmap(null);
			} else {
				File f = new File(url);
				Bitmap bitmap = SimpleCloudMedia.decodeFile(f.getAbsolutePath());
				imageViewBackground.setImageBitmap(bitmap);
			}
		} else {
			Wallpaper wp = FactoryComponentMessage.getWallpaper(backgroundType);
			imageViewBackground.setImageResource(wp.getPortrait());
		}

		// The stored value is a balloon name. These defaults must match those in
		// buildBalloonRadioAdapter, or the dialog would mark a different balloon than the preview
		// shows.
		Balloon sendBalloon = FactoryComponentMessage.buildBallon(preferences.getString(PreferenceChat.PREF_BALLOON_SEND, "a_fumetto_celeste_standard_b"));
		Balloon rcvBalloon = FactoryComponentMessage.buildBallon(preferences.getString(PreferenceChat.PREF_BALLOON_RCV, "a_fumetto_bianco_standard_a"));

		// A null balloon leaves the layout's own image in place.
		if (sendBalloon != null) {
			imageBalloonSend.setImageResource(sendBalloon.getIdCartoon());
		}

		if (rcvBalloon != null) {
			imageBalloonRcv.setImageResource(rcvBalloon.getIdCartoon());
		}

		// Called last because the listeners and initial check states use every view field found
		// above.
		installListener();	
		
	}
	
	/**
	 * Attaches click handlers to the three picker rows and the three font rows. It then gives each
	 * check box a listener that commits its state under one key, and only after that loads the
	 * stored states.
	 */
	protected void installListener(){
		
		/* Preference Background */
		prefBackground.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogSelectBackground();
			}
		});
		
		/* Preference Balloon Receive */
		prefBalloonRcv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogSelectBalloon(false);
			}
		});
		
		/* Preference Balloon Send */
		prefBalloonSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogSelectBalloon(true);
			}
		});
		
		findViewById(R.id.selectTypeFont).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialogSelectFont();
			}
		});
		
		findViewById(R.id.selectSizeFont).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialogSelectSizeFont();
			}
		});
		
		findViewById(R.id.selectStyleFont).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialogSelectStyleFont();
			}
		});
		
		CheckBox checkBox = (CheckBox) findViewById(R.id.checkBoxViewIcon);
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Editor edit = preferences.edit();			
				edit.putBoolean(PreferenceChat.PREF_VIEW_ICON_CHAT, isChecked);
				edit.commit();
			}
		});
		

		CheckBox checkBoxClock = (CheckBox) findViewById(R.id.checkBoxClock);
		checkBoxClock.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Editor edit = preferences.edit();			
				edit.putBoolean(PreferenceChat.PREF_CLOCK_ENGLISH, isChecked);
				edit.commit();
			}
		});

		CheckBox checkBoxSlide = (CheckBox) findViewById(R.id.checkBoxSlide);
		checkBoxSlide.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Editor edit = preferences.edit();			
				edit.putBoolean(PreferenceChat.PREF_CANVAS_SWITCH, isChecked);
				edit.commit();
			}
		});
		
		// Listeners are set before the stored states are applied, so any setChecked that changes a
		// box's state fires its listener and writes the same value back. The icon switch defaults
		// to on and the others to off.
		checkBoxSlide.setChecked(preferences.getBoolean(PreferenceChat.PREF_CANVAS_SWITCH,false));
		checkBox.setChecked(preferences.getBoolean(PreferenceChat.PREF_VIEW_ICON_CHAT, true));
		checkBoxClock.setChecked(preferences.getBoolean(PreferenceChat.PREF_CLOCK_ENGLISH, false));
		// While classic view is on, both balloon rows are disabled so their dialogs cannot be
		// opened.
		checkBoxClassic.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				Editor edit = preferences.edit();				
				edit.putBoolean(PreferenceChat.PREF_CLASSIC_VIEW, isChecked);
				edit.commit();
				
				if (isChecked) {
					prefBalloonRcv.setEnabled(false);
					prefBalloonSend.setEnabled(false);
				} else {
					prefBalloonRcv.setEnabled(true);
					prefBalloonSend.setEnabled(true);
				}
			}
		});

		boolean checked = preferences.getBoolean(PreferenceChat.PREF_CLASSIC_VIEW, false);
		checkBoxClassic.setChecked(checked);

		// Set explicitly because setChecked fires no listener when the box already has the stored
		// state, which would leave the rows' enabled flags untouched.
		if (checked) {
			prefBalloonRcv.setEnabled(false);
			prefBalloonSend.setEnabled(false);
		} else {
			prefBalloonRcv.setEnabled(true);
			prefBalloonSend.setEnabled(true);
		}
		
	}	
	
	
	/**
	 * Each font dialog stores the chosen row index, not a value, so the order of the matching
	 * string array defines what each stored number means.
	 */
	protected void showDialogSelectFont() {
		Builder builder = new Builder(this);

		int selectedIndex = preferences.getInt(PreferenceChat.PREF_TYPE_FONT,0);

		builder.setSingleChoiceItems(R.array.setting_type_font, selectedIndex,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Editor editor = preferences.edit();
						editor.putInt(PreferenceChat.PREF_TYPE_FONT, which);
						editor.commit();
						dialog.dismiss();
					}
		});
											
		builder.create().show();
	}
	
	protected void showDialogSelectSizeFont() {
		Builder builder = new Builder(this);

		// With no stored value, row 2 of setting_size_font is preselected.
		int selectedIndex = preferences.getInt(PreferenceChat.PREF_SIZE_FONT,2);

		builder.setSingleChoiceItems(R.array.setting_size_font, selectedIndex,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Editor editor = preferences.edit();
						editor.putInt(PreferenceChat.PREF_SIZE_FONT, which);
						editor.commit();
						dialog.dismiss();
					}
		});
		
		builder.create().show();
	}
	
	
	protected void showDialogSelectStyleFont() {
		Builder builder = new Builder(this);

		int selectedIndex = preferences.getInt(PreferenceChat.PREF_STYLE_FONT,0);

		builder.setSingleChoiceItems(R.array.setting_style_font, selectedIndex,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Editor editor = preferences.edit();
						editor.putInt(PreferenceChat.PREF_STYLE_FONT, which);
						editor.commit();
						dialog.dismiss();
					}
		});
		
		builder.create().show();
	}
	

	/**
	 * send selects the outgoing list, key and preview, and false selects the received ones.
	 * Tapping a row stores the balloon's name, which onCreate later turns back into a Balloon
	 * through buildBallon.
	 */
	protected void showDialogSelectBalloon(final boolean send) {
		Builder builder = new Builder(this);
		final BalloonRadioAdapter adapter = buildBalloonRadioAdapter(send);
		builder.setAdapter(adapter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Editor edit = preferences.edit();
						Balloon b = adapter.getItem(which);

						if (send) {
							edit.putString(PreferenceChat.PREF_BALLOON_SEND,
									b.getNameCartoon());
							imageBalloonSend.setImageResource(b.getIdCartoon());
						} else {
							edit.putString(PreferenceChat.PREF_BALLOON_RCV,
									adapter.getItem(which).getNameCartoon());
							imageBalloonRcv.setImageResource(b.getIdCartoon());
						}

						edit.commit();
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	/**
	 * Row model for the background dialog: -2 marks the colour row, -1 the gallery row, and any
	 * other entry is a drawable shown as a thumbnail. ImageRadioAdapter.getViewHolder branches on
	 * these markers, and showDialogSelectBackground branches on the same positions 0, 1 and 2.
	 */
	public static LinkedList<Integer> buildListBackground() {
		LinkedList<Integer> listBackground = new LinkedList<Integer>();
		listBackground.add(-2);
		listBackground.add(-1);
		listBackground.add(R.drawable.wlp_1_min);
		return listBackground;
	}
	
	/**
	 * Routes the tapped row: 0 opens a colour picker, 1 starts the gallery and crop chain, and any
	 * other row stores a wallpaper id.
	 */
	protected void showDialogSelectBackground() {
		Builder builder = new Builder(this);
		builder.setAdapter(buildImageRadioAdapter(),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						if (which == 0) {							
							int color = preferences.getInt(PreferenceChat.PREF_CANVAS_BACKGROUND_COLOR,15724527);

							AmbilWarnaDialog d = new AmbilWarnaDialog(CanvasPreference.this,color,new OnAmbilWarnaListener() {
											@Override
						  					public void onOk(AmbilWarnaDialog dialog,int color) {

												// onOk commits the new colour and shows it; the type
												// was already set to 0 when the row was tapped.
												Editor edit = preferences.edit();
												edit.putInt(PreferenceChat.PREF_CANVAS_BACKGROUND_COLOR, color);
												imageViewBackground.setImageDrawable(new ColorDrawable(color));
												edit.commit();
												dialog.getDialog().dismiss();															
											}

						  					@Override
						  					public void onCancel(AmbilWarnaDialog dialog) {
						  						dialog.getDialog().dismiss();
						  					}

									  });
							d.show();

							// The type is switched to 0 and the photo path cleared as soon as the
							// colour row is tapped, before the picker returns. A cancelled picker
							// therefore leaves the colour background with the previously stored
							// colour.
							Editor edit = preferences.edit();
							edit.putInt(PreferenceChat.PREF_CANVAS_BACKGROUND, which);
							edit.putString(PreferenceChat.PREF_CANVAS_BACKGROUND_URL, null);
							edit.commit();
							
							// Clears the preview until onOk supplies a colour drawable.
							imageViewBackground.setImageBitmap(null);

						} else if (which == 1) {
							// Nothing is stored here; the type and path are written only once the
							// crop result arrives in onActivityResult.
							selectPhoto();
						} else {
							Editor edit = preferences.edit();
							// Maps the dialog row to a wallpaper id. With three rows, only row 2
							// reaches this branch and it stores WALLPAPER_CLASSIC.
							int k = Wallpaper.WALLPAPER_CLASSIC;

							if (which == 3) {
								k = Wallpaper.WALLPAPER_2;
							} else if (which == 4) {
								k = Wallpaper.WALLPAPER_3;
							} else if (k == 5) {
								k = Wallpaper.WALLPAPER_4;
							}

							// Clearing the URL also empties the gallery row's preview in
							// ImageRadioAdapter until a new crop is saved.
							edit.putInt(PreferenceChat.PREF_CANVAS_BACKGROUND, k);
							edit.putString(PreferenceChat.PREF_CANVAS_BACKGROUND_URL, null);
							edit.commit();
							// Shows the dialog row's thumbnail drawable, while onCreate later
							// shows the wallpaper's portrait resource instead.
							imageViewBackground.setImageResource(listBackground.get(which));
						}

						// The colour picker is a separate dialog shown before this dismiss, so it
						// stays open while the list closes.
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	
	/**
	 * Builds the balloon dialog's adapter over the preloaded list for the chosen side and marks
	 * the stored balloon name, using the same defaults as onCreate.
	 */
	private BalloonRadioAdapter buildBalloonRadioAdapter(boolean send) {
		List<Balloon> listBalloon;

		if (send) {
			listBalloon = listBalloonSend;
		} else {
			listBalloon = listBalloonRcv;
		}

		BalloonRadioAdapter adapter = new BalloonRadioAdapter(this,
				R.layout.item_dialog_image, 0, listBalloon);

		if (send) {
			String selected = preferences.getString(
					PreferenceChat.PREF_BALLOON_SEND, "a_fumetto_celeste_standard_b");
			adapter.setValueSelected(selected);
		} else {
			String selected = preferences.getString(
					PreferenceChat.PREF_BALLOON_RCV, "a_fumetto_bianco_standard_a");
			adapter.setValueSelected(selected);
		}

		return adapter;
	}

	private ImageRadioAdapter buildImageRadioAdapter() {
		ImageRadioAdapter adapter = new ImageRadioAdapter(this,
				R.layout.item_dialog_image, 0, listBackground);
		// The stored background type is compared with the row position in ImageRadioAdapter. The
		// wallpaper row, 2, is stored as WALLPAPER_CLASSIC.
		int type = preferences.getInt(PreferenceChat.PREF_CANVAS_BACKGROUND, 2);
		// For example, a stored 0 checks the colour row, 1 the gallery row and WALLPAPER_CLASSIC
		// row 2. Any other id is used directly as a position, and one outside 0 to 2 leaves no row
		// checked.
		adapter.setItemSelected(type == Wallpaper.WALLPAPER_CLASSIC ? 2 : type);
		return adapter;
	}
	
	
	/**
	 * Only the gallery is launched here; its result lands in onActivityResult under
	 * REQUEST_CODE_GALLERY.
	 */
	private void selectPhoto() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_CODE_GALLERY);
	}

	/**
	 * Passes mFileTemp's path to the crop screen and requests the display's width-to-height ratio
	 * as the aspect. For example, a 1080 by 1920 display sends aspectX 1080 and aspectY 1920.
	 */
	private void startCropImage() {

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", mFileTemp.getPath());
		intent.putExtra("scale", true);

		int y = dm.heightPixels;
		int x = dm.widthPixels;
		intent.putExtra("aspectX", x);
		intent.putExtra("aspectY", y);

		startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed results return here, before super.onActivityResult is reached.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case REQUEST_CODE_GALLERY:
			// The crop screen is given a file path, so the picked content is first copied into
			// mFileTemp. Any exception, such as a null intent or an unreadable URI, is printed and
			// the crop step is skipped.
			try {
				InputStream inputStream = getContentResolver().openInputStream(
						data.getData());
				FileOutputStream fileOutputStream = new FileOutputStream(
						mFileTemp);
				AppUtil.copyStream(inputStream, fileOutputStream);
				fileOutputStream.close();
				inputStream.close();
				startCropImage();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case REQUEST_CODE_TAKE_PICTURE:
			// Crops whatever is already at mFileTemp without copying anything first.
			startCropImage();
			break;

		case REQUEST_CODE_CROP_IMAGE:

			// The returned path only signals success, since the bitmap itself is decoded from
			// mFileTemp. A null path returns without calling super.
			String path = data.getStringExtra("image-path");

			if (path == null) {
				return;
			}

			Bitmap bitmap = BitmapFactory.decodeFile(mFileTemp.getPath());
			
			// The path returned by saveSD, not mFileTemp, is what gets stored, because mFileTemp
			// is overwritten by the next pick.
			String pathStr = BitmapUtil.saveSD(bitmap, this, "background.png", CompressFormat.PNG);	            

			Editor edit = preferences.edit();
			// Type 1 tells onCreate and the dialog adapter to load the photo at the stored path.
			edit.putInt(PreferenceChat.PREF_CANVAS_BACKGROUND, 1);
			edit.putString(PreferenceChat.PREF_CANVAS_BACKGROUND_URL, pathStr);
			edit.commit();
			imageViewBackground.setImageBitmap(bitmap);
			
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Draws the background rows, choosing the content by each row's marker value and the checked
	 * radio by position. It reads the outer preferences field for the colour and photo previews
	 * each time a row is drawn.
	 */
	private class ImageRadioAdapter extends ArrayAdapter<Integer> {

		/**
		 * Position of the row whose radio button is checked; defaults to the colour row.
		 */
		private int	itemSelected	= 0;

		public ImageRadioAdapter(Context context, int resource,
				int textViewResourceId, List<Integer> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		public void setItemSelected(int itemSelected) {
			this.itemSelected = itemSelected;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getViewHolder(position, convertView, parent);
		}

		public View getViewHolder(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;

			// The three child views are looked up once per inflated row; recycled rows get them
			// back from the tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_dialog_image, null);

				viewHolder = new ViewHolder();

				viewHolder.imageView = (ImageView) convertView
						.findViewById(R.id.imageView);
				viewHolder.textNone = (TextView) convertView
						.findViewById(R.id.textViewNone);
				viewHolder.radioButton = (RadioButton) convertView
						.findViewById(R.id.radioButton);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			int resource = getItem(position);

			// Non-negative entries are drawables, while -1 and -2 are the gallery and colour
			// markers from buildListBackground.
			if (resource > -1) {
				viewHolder.textNone.setVisibility(View.GONE);
				viewHolder.imageView.setVisibility(View.VISIBLE);
				viewHolder.imageView.setImageResource(resource);
			} else if (resource == -1) {
				viewHolder.textNone.setVisibility(View.VISIBLE);
				viewHolder.textNone.setText(R.string.select_gallery);

				String url = preferences.getString(
						PreferenceChat.PREF_CANVAS_BACKGROUND_URL, null);

				// Shows the last saved photo, or nothing when no path is stored.
				if (url == null) {
					viewHolder.imageView.setImageBitmap(null);
				} else {
					File f = new File(url);
					Bitmap bitmap = SimpleCloudMedia.decodeFile(f.getAbsolutePath());
					viewHolder.imageView.setImageBitmap(bitmap);
				}
			} else {
				viewHolder.textNone.setVisibility(View.VISIBLE);
				viewHolder.textNone.setText(R.string.choose_color);

				int color = preferences.getInt(
						PreferenceChat.PREF_CANVAS_BACKGROUND_COLOR, 15724527);

				viewHolder.imageView.setImageDrawable(new ColorDrawable(color));
			}

			// Both states are set so that a recycled row does not keep an earlier check.
			if (position == itemSelected) {
				viewHolder.radioButton.setChecked(true);
			} else {
				viewHolder.radioButton.setChecked(false);
			}

			return convertView;
		}

		private class ViewHolder {

			private ImageView	imageView;
			private RadioButton	radioButton;
			private TextView	textNone;

		}

	}
	
	
	
	/**
	 * Draws each balloon's image and checks the row whose name equals valueSelected.
	 */
	protected class BalloonRadioAdapter extends ArrayAdapter<Balloon> {

		/**
		 * Starts empty; a stored name that matches no balloon leaves every row unchecked.
		 */
		private String	valueSelected	= "";

		public BalloonRadioAdapter(Context context, int resource,
				int textViewResourceId, List<Balloon> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		public void setValueSelected(String valueSelected) {
			this.valueSelected = valueSelected;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getViewHolder(position, convertView, parent);
		}

		public View getViewHolder(int position, View convertView,
				ViewGroup parent) {

			ViewHolder viewHolder;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_dialog_image, null);

				viewHolder = new ViewHolder();

				viewHolder.imageViewBalloon = (ImageView) convertView
						.findViewById(R.id.imageView);
				viewHolder.radioButton = (RadioButton) convertView
						.findViewById(R.id.radioButton);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Balloon balloon = getItem(position);

			viewHolder.imageViewBalloon.setImageResource(balloon.getIdCartoon());

			// valueSelected is the receiver, so a balloon with a null name compares as unequal
			// rather than throwing.
			if (valueSelected.equals(balloon.getNameCartoon())) {
				viewHolder.radioButton.setChecked(true);
			} else {
				viewHolder.radioButton.setChecked(false);
			}

			return convertView;
		}

		private class ViewHolder {

			private ImageView	imageViewBalloon;
			private RadioButton	radioButton;

		}

	}

}
