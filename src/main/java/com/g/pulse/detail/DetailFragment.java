/*
 * Shows the past week's workout records in a list with all-time totals, and lets the user set a
 * round profile photo. The fragment opens the DatabaseHelper in onCreate, builds the views in
 * onActivityCreated and closes the helper in onDestroy. Rows open DetailMapActivity on tap and can
 * be deleted on long press, while the adapter reports goal taps back through mHandler. Photos come
 * from the camera or gallery, pass through the system crop activity into onActivityResult, and are
 * then drawn as a circle and stored as a PNG in the app's private directory, where setWidget
 * reloads them.
 */
package com.g.pulse.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.g.pulse.GoalActivity;
import com.g.pulse.HomeStartActivity;
import com.g.pulse.R;
import com.g.pulse.global.DatabaseHelper;
import com.g.pulse.global.Record;
import com.g.pulse.map.DetailMapActivity;
import com.g.pulse.setting.UserSettingINI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DetailFragment extends Fragment {
	
	/**
	 * Set in onAttach and used as the context for the database, dialogs, intents and files; the
	 * cast means this fragment can only be attached to a HomeStartActivity.
	 */
	private HomeStartActivity activity;
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    this.activity = (HomeStartActivity) activity;
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.detail_fragment, container, false);
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
 		super.onActivityCreated(savedInstanceState);
		// setWidget must run first, because setList calls GetWeeklyRecordsList, which writes into
		// the totalTime, totalCal and totalKm views that setWidget looks up.
		setWidget();
		setList();
	}

 	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so activity is already set here; the helper stays open
        // until onDestroy.
        db = new DatabaseHelper(activity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (db != null) {
			db.closeDB();
		}
	}
 	
	private ListView detail;
	private TextView totalTime, totalCal;
	private void setDefault() {
		
	}
	
	ImageView icon = null;
	ImageView mImageViewPhoto = null;
	
	/**
	 * Shared by the total-time text and the icon next to it, so tapping either starts the same
	 * screen.
	 */
	private View.OnClickListener totalTimeListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(activity, YearRecordFragment.class);
			activity.startActivity(intent);
		}
	};
	
	private void setWidget() {

		detail = (ListView) getView().findViewById(R.id.detail_list);
		totalTime = (TextView) getView().findViewById(R.id.detail_total_time);
		totalCal = (TextView) getView().findViewById(R.id.detail_total_cal);
		this.totalKm = (TextView) getView().findViewById(R.id.detail_total_km);
		//-----------------------------------------------------
		icon = (ImageView) getView().findViewById(R.id.imageView3);
		
		TextView username = (TextView) getView().findViewById(R.id.user_name);
		username.setText(UserSettingINI.getName());
		
		mImageViewPhoto = (ImageView) getView().findViewById(R.id.imageViewB);
		
		//-----------------------------------------------------

        totalTime.setOnClickListener(totalTimeListener);
        icon.setOnClickListener(totalTimeListener);
        
        mImageViewPhoto.setOnClickListener(photoListener);
		
		// Shows a photo saved by an earlier crop, if there is one; ROOT_PATH + DIR_NAME is the
		// folder that saveToInternalStorage writes into.
		loadImageFromStorage(ROOT_PATH + DIR_NAME);
	}

	//---------------------------------------------

	private DetailListAdapter mDetailListAdapter = null;
	/**
	 * The adapter gets the same list object kept in mListItems, so removals made by RemoveItem
	 * appear once notifyDataSetChanged is called.
	 */
	private void setList() {
		  mListItems = GetWeeklyRecordsList();
		  mDetailListAdapter = new DetailListAdapter(activity, mListItems, mHandler);
		  detail.setAdapter(mDetailListAdapter);
		  //Click event for single list row
		  detail.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			  
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						 int position, long id) {
					Intent intent = new Intent(activity, DetailMapActivity.class);
					Bundle bundle = new Bundle();
					// Passes the record's database id, not its list position, under the key "id".
					bundle.putInt("id", mListItems.get(position).id);
					intent.putExtras(bundle);
					startActivity(intent);
				}
		   });
		   
		 //Long click event for single list row
			detail.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			    public boolean onItemLongClick(AdapterView<?> parent, View view,
				    int pos, long id) {
				// Kept in a field because the dialog's Yes callback runs later, after this method
				// has returned.
				delpos = pos;
				
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(getString(R.string.del_file)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									// Deletes by id from both the database and the list; the
									// header totals keep the values from the last
									// GetWeeklyRecordsList call.
									RemoveItem(mListItems.get(delpos).id);
									mDetailListAdapter.notifyDataSetChanged();
								}
							});
					builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
								} 
							});
					builder.create().show();
					// Returning true consumes the long press, so the normal item click does not
					// also fire.
					return true;
			 }
		});

	}
	
	/**
	 * Receives message 100 from DetailListAdapter when a row's goal value is over
	 * GlobalFunc.GOAL_LIMIT and opens GoalActivity; other message codes are ignored.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 100) {
				Intent intent = new Intent(activity, GoalActivity.class);
				startActivity(intent);
			}
		}
	};
	
	private View.OnClickListener photoListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {                         //show choise view
		            String[] choices = {getString(R.string.take_photo), getString(R.string.from_album), getString(R.string.delete_photo), getString(R.string.cancel)};
		            AlertDialog dialog = new AlertDialog.Builder(activity)
		                    .setItems(choices, new DialogInterface.OnClickListener() {
						@Override
		                public void onClick(DialogInterface dialog, int which) {
		                	// which follows the order of choices: 0 camera, 1 album, 2 delete. 3
		                	// (cancel) only closes the dialog.
		                	if (which ==0) {
		                		Intent intent_camera = new Intent(  
		                    		    MediaStore.ACTION_IMAGE_CAPTURE);  
		                    		File outputDir = activity.getExternalCacheDir(); //调用android内置的缓存图片路径
		                    		
		                    		try {  
						                tempFile = File.createTempFile("tmp", ".jpg", outputDir);  //创建临时文件,文件前缀不能少于三个字符,后缀名can take your choice
						                // fileName is only set once the temp file exists, and
						                // onActivityResult crops a camera result only when
						                // fileName is non-empty; if createTempFile throws, the
						                // camera is not started.
						                fileName=tempFile.getAbsolutePath();
						                Uri uri = Uri.fromFile(tempFile);  
		                    		    intent_camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);  
		                    		    startActivityForResult(intent_camera, 101);  //启动照相界面 
						            } catch (IOException e) {  
						                e.printStackTrace();  
						            }
						            
		                    		
		                	} else if (which == 1) {
		                		Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
		                		// The gallery answers with a content Uri in the returned Intent's
		                		// data, which is handled under request code 102.
		                		startActivityForResult(i, 102);
		                   } else if (which == 2) {
		                	   // saveToInternalStorage writes through getDir(DIR_NAME), which
		                	   // creates "app_" + DIR_NAME under the app data directory. ROOT_PATH
		                	   // + DIR_NAME names that folder by fixed path, so the two must
		                	   // change together.
		                	   File f = new File(ROOT_PATH + DIR_NAME , MY_IMAGE_NAME);
		                	   // The default picture comes back only when a file was actually
		                	   // deleted; with no saved photo, nothing changes.
		                	   if (f.delete()) {
		                		   mImageViewPhoto.setImageResource(R.drawable._5_1_people);
		                	   }
		                   }
		          }

		        }).create();  
		        dialog.show();    
		    
		}
		
	};

	String fileName=""; // filepath for pick camera
	/**
	 * Camera output file, created anew for each capture in the app's external cache directory.
	 */
	File tempFile = null;
	Uri imageUri2 = Uri.fromFile(new File("/mnt/sdcard/temp")); 
	/**
	 * Set by GoCrop and read back when the crop result arrives under request code 103.
	 */
	File CroptempFile = null;
	
	@Override  
	 public void onActivityResult(int requestCode, int resultCode, Intent data)  
	{         
	    super.onActivityResult(requestCode, resultCode, data);  
	         
		// Cancelled or failed results from any request are ignored. Codes 101 (camera) and 102
		// (gallery) both lead into GoCrop, whose result comes back as 103.
		if (resultCode == Activity.RESULT_OK) {
			   
			if (requestCode == 101) {
				
				 if(!fileName.isEmpty())
				 {
					 Uri uri = Uri.fromFile(tempFile);   
					 GoCrop(uri);
				 }
			} else if (requestCode == 102) {
				// If the picker returns no Intent, the photo is left unchanged.
				if (data != null) {
				       Uri selectedImage = data.getData();
				       
				       GoCrop(selectedImage);
				}
			} else if (requestCode == 103 && CroptempFile != null) {
				// A fragment made anew (the activity was recreated) has no crop file.
				Uri uri = Uri.fromFile(CroptempFile);
				 Bitmap bmp = decodeUriAsBitmap(uri);
				 // A crop result that cannot be opened or decoded leaves the photo as it was.
				 if (bmp != null) {
				    mImageViewPhoto.setImageBitmap(getCircleBitmap(bmp));
				    // The square crop is saved, not the circled copy; loadImageFromStorage applies
				    // getCircleBitmap again when it loads.
				    SaveImage(bmp);
				 }
			}
			
		}
	}  
	
	/**
	 * Asks the system crop activity for a 1:1 crop scaled to 450 by 450 pixels. With return-data
	 * false, the crop is written to tmp.jpg in the public Pictures folder instead of coming back
	 * in the Intent, so onActivityResult reads it from CroptempFile. Each call reuses that file
	 * name and overwrites the previous crop.
	 */
	private void GoCrop(Uri selectedImage) {
		 CroptempFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "tmp" + ".jpg"); 
	     Intent intent = new Intent("com.android.camera.action.CROP");  
        intent.setDataAndType(selectedImage, "image/*"); 
        intent.putExtra("outputX", 450); 
        intent.putExtra("outputY", 450); 
        intent.putExtra("aspectX", 1); 
        intent.putExtra("aspectY", 1); 
        intent.putExtra("scale", true); 
        intent.putExtra("return-data", false);

        intent.putExtra("crop", "true"); 
        Uri uri = Uri.fromFile(CroptempFile);
        intent.putExtra("output", uri);  
        startActivityForResult(intent, 103);
	}
	/**
	 * Returns null when the Uri cannot be opened or the stream is not a decodable image; if only
	 * closing the stream fails, the decoded bitmap is still returned.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			InputStream in = activity.getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	private void SaveImage(Bitmap bitmap) {
		

			saveToInternalStorage(bitmap);
	
	}
	
    /**
     * Masks the bitmap to the oval inscribed in its bounds. An opaque oval is drawn first, then
     * the bitmap is drawn with SRC_IN, so only pixels inside the oval are kept and the corners
     * stay transparent. The output has the input's size, so a 450 by 450 crop becomes a circle,
     * while a 400 by 200 bitmap would become an ellipse.
     */
    public Bitmap getCircleBitmap(Bitmap bitmap) {

        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(output);

        final int color = 0xffff0000;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        // SRC_IN only looks at this oval's alpha, so its red colour never shows.
        canvas.drawOval(rectF, paint);

        paint.setColor(android.graphics.Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
	
	/**
	 * Writes the bitmap as a PNG named MY_IMAGE_NAME in the directory that getDir returns,
	 * creating it if absent and replacing any earlier photo. PNG is lossless, so the quality value
	 * 100 has no effect. Errors are printed, and the directory path is returned either way.
	 */
	private String saveToInternalStorage(Bitmap bitmapImage){
		 ContextWrapper cw = new ContextWrapper(activity);
	     // private app directory "app_image"
	     File directory = cw.getDir(DIR_NAME, Context.MODE_PRIVATE);
	     File mypath=new File(directory,MY_IMAGE_NAME);
	     FileOutputStream fos = null;
	     try {           
	         fos = new FileOutputStream(mypath);
	    // Use the compress method on the BitMap object to write image to the OutputStream
	         bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
	         fos.close();
	     } catch (Exception e) {
	         e.printStackTrace();
	     }
	     return directory.getAbsolutePath();
	 }
	
	private void loadImageFromStorage(String path)
	{
	    try {
	        File f = new File(path, MY_IMAGE_NAME);
	        // Before any photo is saved the file is missing, and the layout's default image stays;
	        // so it does when the file cannot be decoded.
	        FileInputStream in = new FileInputStream(f);
	        Bitmap bitmap  = BitmapFactory.decodeStream(in);
	        if (bitmap != null) {
	            mImageViewPhoto.setImageBitmap(getCircleBitmap(bitmap));
	        }
	        in.close();
	    }
	    catch (IOException e) 
	    {
	        e.printStackTrace();
	    }

	}
	
	//-----------------------------------------------------------------------
	public final static String MY_IMAGE_NAME = "myimage";
	public final static String DIR_NAME = "image";
	public final static String ROOT_PATH = "/data/data/com.g.pulse/app_";
	
	
	//---------------------------------------------

	/**
	 * Show detail
	 */
	private TextView totalKm;
	private ArrayList<Record> mListItems = null;
	/**
	 * Running totals over all records, reset at the start of each GetWeeklyRecordsList call and
	 * shown in the header views.
	 */
	private Long AllTime = 0L;
	private Float AllDistance = 0.0f;
	private Integer AllCal = 0;
	/**
	 * Reads every record and keeps those created between midnight six days ago and 23:59:59 today.
	 * Along the way it sums time, distance and calories over all records into the header views, so
	 * it must run after setWidget.
	 */
	public ArrayList<Record> GetWeeklyRecordsList() {
		ArrayList<Record> _ret = new ArrayList<Record>();
	    ArrayList<Record> _lists = new ArrayList<Record>(db.getAllRecords());
	    
    	// Range: from six days ago through the end of today
    	Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK); 
        if (day == 1)
        {
        	day = 8;
        }    		    	
    	Integer diff_day = -(day - 2);
    	
    	Date nowDate = calendar.getTime();
    	// startDate is the same Date object as nowDate, so these setters change both. setDate
    	// below 1 rolls back into the previous month: on day 3 of a month that follows a 31-day
    	// month, 3 - 6 = -3 lands on the 28th.
    	Date startDate = nowDate;
		startDate.setYear(nowDate.getYear());
		startDate.setMonth(nowDate.getMonth());
		startDate.setDate(nowDate.getDate() - 6);
		startDate.setHours(0);
		startDate.setMinutes(0);
		startDate.setSeconds(0);
    
    	Integer diff_day_end = -(day - 8);
    	
    	// endDate is a fresh Date, so it keeps today's date and only its time is moved to the last
    	// second.
    	Date endDate = new Date();
		endDate.setHours(23);
		endDate.setMinutes(59);
		endDate.setSeconds(59);
		
		AllTime = 0L;
		AllDistance = 0f;
		AllCal = 0;
		
	    // Each record's CreatedDate text must match this pattern to be parsed.
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    SimpleDateFormat sdf2 = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
	    for (Record item : _lists) {
	    	
	    	// A record whose date will not parse is left out of both the list and the totals. If a
	    	// number fails to parse instead, the record stays listed when it is in range, and the
	    	// totals keep only the fields added before the failure.
	    	try {
				Date tmpDate = sdf.parse(item.CreatedDate);// 你要转换的时间
				
				// after and before are strict, so a record stamped exactly on either bound is not
				// listed.
				if (tmpDate.after(startDate) && tmpDate.before(endDate))
				{
					_ret.add(item);
				}
				// totals cover every record, not only this range
				AllTime += Long.parseLong(item.Total_time);
				AllDistance += Float.parseFloat(item.TotalDistance);
				AllCal += Integer.parseInt(item.Cal);
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
    		catch (Exception e) {
    	    	e.printStackTrace();
    	    }
	    }
	    
	    //-------------------------------------------------------------------
        totalTime.setText(DetailListAdapter.GetWatchTime(AllTime));
		totalCal.setText(AllCal.toString());
	  
	  
		// Uses the same formatting as DetailListAdapter.getView, and the two must stay in step.
		// Metres become kilometres with one decimal, so 12345 gives "12.3". Past five characters
		// the decimal is dropped, so 1234567 gives "1234.6" and then "1235".
		float TotalDistance = AllDistance;
		if (TotalDistance > 9999999)
			TotalDistance -= 9999999;
	    String totalDistanceString = String.format("%.1f", TotalDistance / 1000);
	    if (totalDistanceString.length() > 5) {
	    	totalDistanceString = String.format("%.0f", TotalDistance / 1000);
	    }
	    totalKm.setText(totalDistanceString);
	    
	    // The list is newly built on each call; setList stores it in mListItems and hands it to
	    // the adapter.
	    return _ret;
	}
	
	/**
	 * Opened in onCreate and closed in onDestroy; GetWeeklyRecordsList and RemoveItem use it in
	 * between.
	 */
	private DatabaseHelper db = null;
	
	//-------------------------------------------------------------------
	
	// index of deleted item
	int delpos = 0;
	/**
	 * Finds the first record with the given id, deletes it from the database and from mListItems,
	 * then stops. The break is needed because removing from a list inside a for-each over it would
	 * throw ConcurrentModificationException on the next step. An id that is not in the list
	 * changes nothing.
	 */
	private void RemoveItem(int id) {
		int idx = 0;
		for (Record item : mListItems)
		{
			try {
				if (id == item.id)
				{
					db.deleteRecord(id);// 删除数据库中该id的记录
					mListItems.remove(idx);//删除对象集合中的元素
		    	    break;
				}
				idx++;
			}
    		catch (Exception e) {
    	    	e.printStackTrace();
    	    }
		}
	}
}
