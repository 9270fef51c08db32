package com.ixranix.android.atraf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.UUID;

public class AtrafMain extends Activity implements ComponentCallbacks, AtrafAbsListView.Methods{

	public boolean uploadingProfilePhoto = false;
	public boolean checkMissingPhoto = true;
	
	public static boolean soundAlertFlag;
	public static SoundPool soundPool;
	public static HashMap<String, Integer> soundsMap;
	
	public ViewGroup mainView;
	
	public static Typeface tfAlmoniRegular;
	public static Typeface tfAlmoniBlack;
	public Hashtable<String,String> atst;
	
	public String mswStr;
	public String mcStr;
	
	public String currentLanguage;
	public HashMap<Integer, PageLoader> dataCache;	
	
	int selectedScreenId;
	
	public PageLoader personalData;	

	public void manageUserPhotos (final Object src){
		
		if(checkCameraPermission(this) == false) return;
		
		// src must not be null. Strings are commands, and a Uri falls through to the check below.
		if(src.getClass() == String.class){
			
			String cmd = (String) src;
			if(cmd.compareTo("uploadCamera") == 0){
				
				final AtrafPhotoManager upload = AtrafPhotoManager.create(AtrafMain.this, 0);
				
				upload.setOnManagerDone(new AtrafPhotoManager.Listener(){
					@Override
					public void onManagerDone(Object src, int rotation) {
																	
						AtrafMain.this.uploadUserPhoto(src, rotation);
					}					
				});
				
				addContentView(upload, new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));								
			}
			else if(cmd.compareTo("uploadAlbum") == 0){
				
				uploadingProfilePhoto = true;
				AtrafPhotoManager.create(AtrafMain.this, 1);
			}
			else if(cmd.compareTo("selectionDialog") == 0){
				
				try{
					
					AlertDialog.Builder ad = new AlertDialog.Builder(AtrafMain.this);				
				
					final Hashtable<String, String> atst_ = atst;
					final Resources r = getResources();
							
					final TextView cTitle = new TextView(this);
					cTitle.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					cTitle.setGravity(Gravity.CENTER);
					cTitle.setPadding(20, 20, 20, 20);
					cTitle.setBackgroundColor(Color.parseColor("#ff333333"));
					cTitle.setTextColor(Color.WHITE);
					cTitle.setText(atst.get("profile:newpic"));
					cTitle.setTypeface(tfAlmoniBlack);
					cTitle.setTextSize(TypedValue.COMPLEX_UNIT_PT, 11);
					
					ad.setCustomTitle(cTitle);				
					ad.setCancelable(true);
				
					final Hashtable<String, String> atst__ = atst;
					
					//Check if the number of pics exceeded.
					final int param = Integer.parseInt((String)personalData.getData(0, "maxUploadPics"));
					final int count = Integer.parseInt((String)personalData.getData(0, "counterPics"));
					
					// At or above maxUploadPics only the limit message is shown. A missing or
					// non-numeric value throws and is swallowed by the catch below, so no dialog
					// appears at all.
					if(count >= param){	
						
						final String message = String.format(atst__.get("profile:piclimitmsg"), param);
						ad.setMessage(message);
											
						ad.create().show();
						return;
					}
		
					// The row order must match the switch in ocl: row 0 is camera and row 1 is
					// album.
					BaseAdapter bs = new BaseAdapter(){		    	
				    				    	
						@Override
						public int getCount() {
							
							return 2;
						}
			
						@Override
						public Object getItem(int position) {
				    		
							// The array and both drawables are rebuilt on every call, and getView
							// calls this twice per row.
							Object[] buttonTitle = {
									new Object[]{atst_.get("general:takeselfie"), r.getDrawable(R.drawable.selfie)},
									new Object[]{atst_.get("general:albumchoose"), r.getDrawable(R.drawable.album)}};
				    		
							return buttonTitle[position];
						}
				
						@Override
						public long getItemId(int position) {
				    		
							return 0;
						}
				
						@SuppressWarnings("deprecation")
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
						
							TextView tv;											
							ImageView arrow;		
							int h;
							int pad;
							
							if(convertView == null){				
								
								FrameLayout hlistItem = new FrameLayout(AtrafMain.this);						
								hlistItem.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
								convertView = hlistItem;
								
								h = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics());
								pad = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
															
								convertView.setBackgroundColor(Color.BLACK);							
								
								tv = new TextView(AtrafMain.this);					
								tv.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, h));				
								tv.setTypeface(tfAlmoniRegular);			
								tv.setTextSize(TypedValue.COMPLEX_UNIT_PT, 10);							
								tv.setTextColor(Color.WHITE);
								tv.setGravity(Gravity.CENTER_VERTICAL);								
																																							
								((FrameLayout.LayoutParams)tv.getLayoutParams()).gravity = (
										currentLanguage.compareTo("HE") == 0 ? Gravity.RIGHT : Gravity.LEFT);
								
								// For HE both the text and the h x h icon sit on the right, so the
								// text's right margin of h keeps it clear of the icon. Other
								// languages mirror this on the left.
								if(currentLanguage.compareTo("HE") == 0)
									((FrameLayout.LayoutParams)tv.getLayoutParams()).rightMargin = h;
								else
									((FrameLayout.LayoutParams)tv.getLayoutParams()).leftMargin = h;
								
								arrow = new ImageView(AtrafMain.this);
								arrow.setLayoutParams(new FrameLayout.LayoutParams(h, h));
								((FrameLayout.LayoutParams)arrow.getLayoutParams()).gravity = (
										currentLanguage.compareTo("HE") == 0 ? Gravity.RIGHT : Gravity.LEFT);
								arrow.setPadding(pad, pad, pad, pad);
								arrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);							
								
								hlistItem.addView(tv);
								hlistItem.addView(arrow);							
							}
							else{			
								
								// Reuse relies on the add order below, with the text at child 0
								// and the icon at child 1.
								tv = (TextView)((ViewGroup)convertView).getChildAt(0);
								arrow = (ImageView)((ViewGroup)convertView).getChildAt(1);
							}
						
							tv.setText((String)((Object[])getItem(position))[0]);
							arrow.setImageDrawable((Drawable)((Object[])getItem(position))[1]);
							
							return(convertView);
						}					
					};
			
					DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener(){
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							switch(which){
							case 0:
								manageUserPhotos("uploadCamera");
								break;
							case 1:
								manageUserPhotos("uploadAlbum");
								break;
							}
						}
					};
				
					ad.setAdapter(bs, ocl);
					ad.create().show();	
				}
				catch(Error e){}
				catch(Exception e){}
			}
		}
		
		// Uri is abstract, so the runtime class is always a subclass. That is why the name is
		// matched instead of comparing with Uri.class.
		if(src.getClass().getName().contains("Uri")){
			
			final Object fsrc = src;
			
			// The Uri upload starts 500 ms later, posted through mainView.
			mainView.postDelayed(new Runnable(){
					@Override
					public void run() {
						AtrafMain.this.uploadUserPhoto(fsrc, 0);
					}				
				}, 500);			
		}
	}	
	
	public void uploadUserPhoto(final Object src, final int orientation){
		
		if(src == null)	return;
		
		final ProgressDialog spd = new ProgressDialog(AtrafMain.this, android.R.style.Theme_DeviceDefault_Dialog);	    	    				
		final Object obj = src;
		
		spd.setTitle(atst.get("general:uploadimg"));
		spd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		spd.setCancelable(false);		
		spd.setIndeterminate(false);		
		spd.show();		
		
		Handler kwimHandler = new Handler(){			
		
			@Override
			public void dispatchMessage(Message msg) {													
				
				//reload the profile page.
				WebView wv = (WebView)findViewById(R.id.modalWebViewContent);
				wv.reload();
			}
		};		
		
		AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

			// A Uri source (album pick) is type 2. Anything else is treated as a raw byte[] from
			// the camera.
			final int type = (obj.getClass().getName().contains("Uri") ? 2 : 1);
			
			@Override
			protected Object doInBackground(Object... params){

				byte[] picData = null;
				boolean hasOrientation = false;				
				float angle = 0;
				Bitmap rbmap;
				
				if(type == 1){
					
					picData = (byte[])obj;
					picData = (byte[])picData;
					
					// Camera rotation in degrees maps to a fixed turn: 0–44 and 345–360 rotate by
					// -90, 45–179 by -180, and any other value (180–344, negative, or above 360)
					// leaves the image unrotated. For example, 90 gives -180.
					if((orientation >= 0 && orientation < 45) || (orientation >= 345 && orientation <= 360)){
						
						hasOrientation = true;
						angle = -90;
					}
					else if(orientation >= 45 && orientation < 180){
						
						hasOrientation = true;
						angle = -180;
					}
				} else{
				
					try{
					
						//Check for orientation value in media store.														
						String [] columns = new String[]{
								MediaStore.Images.ImageColumns.ORIENTATION};												
						Cursor cursor = getContentResolver().query((Uri)obj, columns, null, null, null);											
						cursor.moveToFirst();
						
						//check if there is orientation flag.
						int orientation = cursor.getInt(0);													
						// The media store orientation is already in degrees and is used directly
						// as the rotation angle. Zero means no rotation.
						if(orientation != 0){
							
							hasOrientation = true;
							angle = orientation;							
						}
												
						cursor.close();
										
						//populate raw image data byte array				
						BufferedInputStream da = new BufferedInputStream(getContentResolver().openInputStream((Uri)obj));
						picData = new byte[(int)da.available()];
						da.read(picData);
						da.close();
					}
					catch(Exception e){
						return null;
					}
				}
					
				if(hasOrientation){
				
					try{
						
						Drawable drawable = (Drawable) new BitmapDrawable(getResources(), new ByteArrayInputStream(picData));
						float ratio = ((BitmapDrawable)drawable).getBitmap().getWidth()/
								getResources().getDisplayMetrics().heightPixels;
											
						// Both sides shrink by 3 before rotating, so 3000x4000 becomes 1000x1333.
						// Only images that need rotation are scaled and re-encoded; the others
						// upload with their original bytes.
						float factor = (float)3;
											
						//Scale the image.
						int w = (int)(((BitmapDrawable)drawable).getBitmap().getWidth() / factor);
						int h = (int)(((BitmapDrawable)drawable).getBitmap().getHeight() / factor);
									
						Bitmap bmap = Bitmap.createScaledBitmap(((BitmapDrawable)drawable).getBitmap(), w, h, false);
									
						//Create rotated bitmap.
						Matrix m = new Matrix();
						m.setRotate(angle);
						rbmap = Bitmap.createBitmap(bmap, 0, 0, w, h, m, false);
																																																													
						//populate raw image data byte array				
						ByteArrayOutputStream barr = new ByteArrayOutputStream();
						rbmap.compress(Bitmap.CompressFormat.JPEG, 100, barr);
						picData = barr.toByteArray();						
					}
					catch(OutOfMemoryError e){}
					catch(Exception e){}								
				}
						
				//set up variables for uploading image data to server.
				String boundaryStr = UUID.randomUUID().toString();					
				String urlStr = "https://images.photoshare.example/membersNew/addMemberPhotoIphone.aspx";			
				// The body is the file part, then form fields a (mswStr) and b (mcStr), closed by
				// the "--boundary--" line.
				String bodyPrefixStr = "\r\n--"+String.format("%s", boundaryStr)+"\r\n"+
					"Content-Disposition: form-data; name=\"UploadFile1\"; filename=\"ipupimg.jpg\" "+"\r\n"+
					"Content-Type: image/png"+"\r\n\r\n";
					
				String bodySuffixStr = "\r\n--"+String.format("%s", boundaryStr)+"\r\n"+							
					"Content-Disposition: form-data; name=\"a\""+"\r\n\r\n"+
					mswStr+"\r\n"+
					"--"+String.format("%s", boundaryStr)+"\r\n"+
					"Content-Disposition: form-data; name=\"b\""+"\r\n\r\n"+
					mcStr+"\r\n"+
					"--"+String.format("%s", boundaryStr)+"--\r\n\r\n";
					
				//Upload the data.
				try{
								    
				    //progress stuff.
					int buffBeg;	
					int maxVal = spd.getMax();
					// Total body length, prefix plus image plus suffix. Every progress step is j /
					// buffSize scaled to the dialog maximum, so with a max of 100, 500 of 2000
					// bytes shows 25.
					int buffSize = bodyPrefixStr.getBytes().length+picData.length+bodySuffixStr.getBytes().length;
					int i, j;
					
					int BUFFER = 256;    						
					// The image goes out in 256-byte pieces plus one shorter tail. For example,
					// 1000 bytes is 3 pieces (768 bytes) and a remainder of 232. buffBeg is 0, so
					// each offset is i * 256.
					int multiplication = (picData.length / BUFFER);
					int remainder = (picData.length % BUFFER);
										   
				    HttpURLConnection hc = (HttpURLConnection)(new URL(urlStr)).openConnection();
				    hc.setRequestMethod("POST");
				    hc.setRequestProperty("Content-Type", "multipart/form-data; boundary=\""+boundaryStr+"\"");
				    hc.setDoInput(true);
				    hc.setDoOutput(true);				    
				    // A chunk length of 0 selects the default chunk size, so no Content-Length is
				    // needed and the body is not held back until the end.
				    hc.setChunkedStreamingMode(0);				    
				    					    					    
				    //send the data.
				    OutputStream outputSteam = new BufferedOutputStream(hc.getOutputStream());
				    
				    buffBeg = j = 0;					
				    outputSteam.write(bodyPrefixStr.getBytes());
				    j += bodyPrefixStr.getBytes().length;
				    
				    //progress bar thing.
				    spd.setProgress((int)((float)j / buffSize * maxVal));
				    
			    	for(i = 0; i < multiplication; i++){
			    				
			    		outputSteam.write(picData, buffBeg + (i * BUFFER), BUFFER);
			    		j += BUFFER;
			    			    		
			    		//progress bar thing.
			    		spd.setProgress((int)((float)j / buffSize * maxVal));
			    	}
			    			
			    	if(remainder != 0){
			    		    		
			    		outputSteam.write(picData, (buffBeg + (i * BUFFER)), remainder);
			    		j += remainder;
			    			    		
			    		//progress bar thing.
			    		spd.setProgress((int)((float)j / buffSize * maxVal));
			    	}
					
				    outputSteam.write(bodySuffixStr.getBytes());
				    j += bodySuffixStr.getBytes().length;
				    
				    //progress bar thing.
				    spd.setProgress((int)((float)j / buffSize * maxVal));
				    
				    outputSteam.flush();
				    outputSteam.close();
				    
				    //receive the data.
				    hc.getResponseMessage();					    
				    hc.disconnect();
				    
				    //all done we can dismiss the spinner now.
				    uploadingProfilePhoto = false;
				    
				    spd.dismiss();					    
				    
				    mainView.postDelayed(new Runnable(){
						@Override
						public void run() {
							
							//reload the profile page.
							WebView wv = (WebView)findViewById(R.id.modalWebViewContent);
							wv.reload();
						}				
					}, 500);
				    
				    //update the data in the personalDataLoader.
			        String counterPics = String.format("%d", 
			        		Integer.parseInt((String)personalData.getData(0, "counterPics")) + 1);
			        personalData.setData(0, "counterPics", counterPics);				    
				}
				catch(Exception e){
					
					return null;
				}
				
				return null;
			}
		};
		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void missingPhotoAlert(View v){		
						
		// Runs only until the alert has been shown once, unless a view is passed explicitly.
		if(checkMissingPhoto || v != null){																					
						
			if(personalData == null){
				
				final Handler kvmHandler = new Handler(){			
					
					@Override
					public void dispatchMessage(Message msg) {	
						
						missingPhotoAlert(v);
					}
				};
				
				// Polls once a second until personalData is set, then posts back to the handler
				// one second later, which re-enters this method on the creating thread's looper.
				Thread updateThread = new Thread(){
				
					@Override
					public void run() {
						
						synchronized(this){
							
							while(personalData == null){
								
								try {
									wait(1000);
								}
								catch(InterruptedException e){
									
									e.printStackTrace();
								}
							}					        									
							
							kvmHandler.sendEmptyMessageDelayed(0, 1000);
						}
					}					
				};
				
				updateThread.start();
			}
			else{
				
				try{
							
					// Users who already have a photo get no alert, and checkMissingPhoto stays
					// true. A parse failure falls through and shows the alert.
					if(Integer.parseInt((String)personalData.getData(0, "counterPics")) > 0)
						return;
				}
				catch(Exception e){}				
						
				checkMissingPhoto = false;
				
				AtrafTopBarAlert tba = (AtrafTopBarAlert)findViewById(R.id.topbaralert);
				tba.addItem(null, atst.get("general:upload"), atst.get("general:uploadimgreq"), 
						Color.rgb(61, 101, 135), new Runnable(){
				
					@Override
					public void run() {
						
						// The profile photos page is opened before the chooser dialog.
						openProfilePhotos(null);
						manageUserPhotos("selectionDialog");
					}				
				});					
			}								
		}
	}
	
	/*
	 * Sound alerts.
	 */
	public static void playSound(Context context, String key){
		
		if(key.contains("loadSounds")){
			
			// Each resource id value in soundsMap is replaced by the pool's sound id, so playback
			// works only after this load. A put on an existing key only replaces the value, so the
			// key iteration stays valid.
			soundPool = new SoundPool(soundsMap.size(), AudioManager.STREAM_RING, 0);
			Iterator it = soundsMap.keySet().iterator();
		
			while(it.hasNext()){
			
				String mKey = (String)it.next();
				int soundID = soundPool.load(context, soundsMap.get(mKey), 1);
				soundsMap.put(mKey, soundID);
			}
		} 
		else if(key.contains("unloadSounds")){
			
			Iterator it = soundsMap.keySet().iterator();
			
			while(it.hasNext()){
				
				String mKey = (String)it.next();											
				soundPool.unload(soundsMap.get(mKey));				
			}
			
			soundPool.release();
		}
		else if(soundAlertFlag){
		
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			float actualVolume = (float)audioManager.getStreamVolume(AudioManager.STREAM_RING);
			float maxVolume = (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
			// Volume follows the ring stream level, so 5 of 7 plays at about 0.71.
			float volume = actualVolume / maxVolume;	
	    					
			//play the sound, its volume also dependent on your usage of the ringtone volume
			soundPool.play(soundsMap.get(key), volume, volume, 100, 0, 1f);
		}
	}
	
	public static Drawable rcButton(View v, int rgb, int marginw, int marginh) {		
		
		try{							
			
			Drawable drawable = null;									
			int mw = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginw, v.getResources().getDisplayMetrics());
			int mh = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginh, v.getResources().getDisplayMetrics());
										
			// The rounded rect is inset by the dp margins on every side, inside a bitmap the full
			// size of the view. A view with zero width or height makes createBitmap throw, and the
			// method returns null.
			int w = v.getWidth() - (mw * 2);
			int h = v.getHeight() - (mh * 2);
			
			int trb = -1;
			if(v.getId() != -1 && v.getTag(v.getId()) != null){
				
				trb = (Integer)v.getTag(v.getId());				
			}	
										
			drawable = new BitmapDrawable(v.getContext().getResources(),
					Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
				
			drawable.setBounds(0, 0, v.getWidth(), v.getHeight());
			Canvas c = new Canvas(((BitmapDrawable)drawable).getBitmap());
			Paint p = new Paint();
			p.setColor(rgb);		
			
			// A corner radius stored as a tag under the view's own id wins. Otherwise the inner
			// height is used, which draws a pill shape.
			c.drawRoundRect(new RectF(mw, mh, mw + w, mh + h), (trb > -1 ? trb : h), (trb > -1 ? trb : h), p);									
								
			return drawable;
		}
		catch(Exception e){}
		
		return null;
	}
	
	public static String decodeHtmltoUTF8(String html){
		
		if(html == null) return null;
		
		String emoString = new String(html);		
		String modString = new String(html);
		boolean isNumberFormatException = false;
		
		// Every text run between numeric entities (the trailing ";" is optional) is blanked out.
		// What remains is only the entities, and if none remain the input is returned unchanged.
		String[] arr = html.split("&#[0-9]+;?");
		for(String res : arr){
			
			if(res.trim().length() > 0){			
				
				emoString = emoString.replace(res, " ");		
			}
		}			
		
		if(emoString.trim().length() == 0) return html;
						
		// Separators become spaces, so each remaining token is a decimal code. Non-numeric tokens
		// are skipped.
		arr = emoString.replace("&", " ").replace("#", " ").replace(";", " ").trim().split(" ");
		for(String res : arr){
			
			if(res.trim().length() > 0){
								
				isNumberFormatException = false;
				
				int code = 0;
				try{
					
					code = (int)Integer.valueOf(res.trim());
				}
				catch(NumberFormatException e){
					
					isNumberFormatException = true;
				}
							
				if(!isNumberFormatException){
				
					int size = 0;
		
					// Manual UTF-8 encoding of the decimal code. For example, &#233; is in
					// 0x80–0x7FF and becomes the two bytes 0xC3 0xA9, which is "é". Codes above
					// 0x1FFFFF keep size 0, so their entity is replaced by an empty string.
					if(code >= 0x0000 && code <= 0x007f)
						size = 1;
					else if(code >= 0x0080 && code <= 0x07ff)
						size = 2;
					else if(code >= 0x0800 && code <= 0xffff)
						size = 3;
					else if(code >= 0x10000 && code <= 0x1fffff)
						size = 4;
					
					byte[] utf8Arr = new byte[size];			
					
					if(size == 1){
						  
						//1 byte.
						utf8Arr[0] = (byte)(code & 0x7f);
					}
					else if(size == 2){
					  				  					  				  				  
						//2 byte.
						utf8Arr[0] = (byte)(0xc0 | ((code >> 6) & 0x1f));
						utf8Arr[1] = (byte)(0x80 | (code & 0x3f));
					}
					else if(size == 3){
					  				  					  				  
						//3 byte.
						utf8Arr[0] = (byte)(0xe0 | ((code >> 12) & 0xf));
						utf8Arr[1] = (byte)(0x80 | ((code >> 6) & 0x3f));
						utf8Arr[2] = (byte)(0x80 | (code & 0x3f));
					}
					else if(size == 4){
					  				  					  				  				  				
						//4 byte.
						utf8Arr[0] = (byte)(0xf0 | ((code >> 18) & 7));
						utf8Arr[1] = (byte)(0x80 | ((code >> 12) & 0x3f));
						utf8Arr[2] = (byte)(0x80 | ((code >> 6) & 0x3f));
						utf8Arr[3] = (byte)(0x80 | (code & 0x3f));						
					}						
					
					try{
						
						String convStr = new String(utf8Arr, "UTF-8");
						// The form with the semicolon is replaced first so the ";" is consumed.
						// Replacing "&#N" first would leave a stray ";" behind.
						modString = modString.replace("&#"+res+";", convStr).replace("&#"+res, convStr);
						
					}
					catch(UnsupportedEncodingException e){}
				}
			}
		}
		
		return modString;
	}

	@Override
	public void setParams(HashMap<String, Object> params) {
				
		
	}

	@Override
	public HashMap<String, Object> getParams_2() {
	
		
		return null;
	}

	@Override
	public void addFooterView(View footerView) {
		
		
	}
	
	@Override
	public void doneParsing(PageLoader aPageLoader) {
		
		// Results are cached under the currently selected screen id. The overload below takes an
		// explicit key.
		dataCache.put(Integer.valueOf(selectedScreenId), aPageLoader);		
	}

	public void doneParsing(Integer aKey, PageLoader aPageLoader) {
		
		dataCache.put(aKey, aPageLoader);
	}
		
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
	}
}
