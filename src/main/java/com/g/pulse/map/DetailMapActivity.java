/*
 * Shows one stored workout. It reads the Record whose id comes in the launching Intent from
 * DatabaseHelper, fills the summary views, and draws the saved path on a Google map with start and
 * end markers. A GPSListener posts device fixes through uiHandler into myLocationEx, which the
 * center button uses later. onResume and onPause start and stop those updates. Other buttons zoom,
 * go back, open the line or pie heart-rate chart for the same id, or share to Facebook a
 * screenshot with the map merged in. A progress dialog stays up across the asynchronous snapshot
 * and upload.
 */
package com.g.pulse.map;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.g.pulse.LocationEx;
import com.g.pulse.LoginActivity;
import com.g.pulse.R;
import com.g.pulse.global.CustomProgressDialog;
import com.g.pulse.global.DatabaseHelper;
import com.g.pulse.global.Record;
import com.g.pulse.hrm.HRMLineChartActivity;
import com.g.pulse.hrm.HRMPieChartActivity;
import com.g.pulse.setting.UserSettingINI;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.math.BigDecimal;
import java.util.ArrayList;

public class DetailMapActivity extends FragmentActivity {

	private TextView time, date, speed, cal, km, bpm, rpm;
	private ImageView icon;
	/**
	 * Kept when the Intent has no extras at all. An Intent with extras but no "id" gives -1, so
	 * SetValue shows nothing and the chart screens receive -1.
	 */
	private Integer mID = 2;
	private DatabaseHelper db = null;
	LocationEx myLocationEx = new LocationEx();
	/**
	 * Path points parsed from the record; rebuilt on every SetValue call.
	 */
	ArrayList<LatLng> points = null;

	private GoogleMap map;
	
	private GPSListener gps;
	private Location location;
	
	private CustomProgressDialog mProgressDialog;
	
	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			location = (Location) msg.obj;
			if (location != null) {
				myLocationEx.LatitudeData = location.getLatitude();	
				myLocationEx.LongitudeData = location.getLongitude();
				
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_map);

		db = new DatabaseHelper(this);	
		SetWidget();
		
		// Google Map
		SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		map = fm.getMap();
		map.getUiSettings().setZoomControlsEnabled(false);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.getUiSettings().setCompassEnabled(false);
		map.getUiSettings().setRotateGesturesEnabled(false);
		map.getUiSettings().setIndoorLevelPickerEnabled(false);
		// The device's location dot is shown but its own button is hidden; the center button set
		// up in SetWidget takes its place.
		map.setMyLocationEnabled(true);
		setGPS();
		
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mID = getIntent().getIntExtra("id", -1);
		}
		// Must run after db and map are assigned, because it reads the record and draws the
		// polyline and markers onto the map.
		SetValue();

		ActionBar actionBar = getActionBar();

		assert actionBar != null;

		// Replaces the standard title, logo and home icon with a custom view.
		actionBar.setCustomView(R.layout.actionbar_custom1);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);

		actionBar.setTitle("");

		ImageView logOut = (ImageView) findViewById(R.id.imageButtonLogout);

		logOut.setOnClickListener(LogoutListener);

		Button btnLineChart = (Button) findViewById(R.id.btn_line_chart);
		Button btnPieChart = (Button) findViewById(R.id.btn_pie_chart);

		btnLineChart.setOnClickListener(LineChartListener);
		btnPieChart.setOnClickListener(PieChartListener);
	}// end onCreate

	private void setGPS() {
		gps = new GPSListener();
		// Only checks the providers and posts a first fix here; continuous updates are registered
		// in onResume.
		gps.testLocationProvider(uiHandler);
	}

	/**
	 * Fills the views from the record with id mID and shows "--" where a numeric field is zero,
	 * then rebuilds the path on the map. Fields are parsed with valueOf or parseLong, so a
	 * non-numeric stored value throws NumberFormatException.
	 */
	@SuppressLint("SimpleDateFormat")
	private void SetValue() {
		if (mID > -1) {
			Record _record = db.getRecord(mID);

			date.setText(_record.CreatedDate.replace('-', '/'));

			// Total_time is treated as milliseconds; GetWatchTime turns it into hh:mm:ss.
			long _time = Long.parseLong(_record.Total_time);
			time.setText(GetWatchTime(_time));

			Integer _cal = Integer.valueOf(_record.Cal);
			if (_cal == 0) {
				cal.setText("--");
			} else {
				cal.setText(_cal.toString());
			}

			
			Float _km = Float.valueOf(_record.TotalDistance);
			if (_km == 0) {
				km.setText("--");
			} else {
				float dis= _km;
				// Values above 9999999 are reduced by 9999999 before dividing by 1000.
				if(dis >9999999){
					dis=dis-9999999;
				}
				
				// Shows one decimal unless the text is longer than five characters. 12300 gives
				// "12.3", while 5432100 gives "5432.1" (six characters) and falls back to "5432".
				String str = String.format("%.1f", dis / 1000);
				if (str.length() > 5) {
					str = String.format("%.0f", dis / 1000);
				}

				km.setText(str);
			}

			// avoid showing "NaN" as max speed
			String str2 = String.format("%.1f", Float.valueOf(_record.MaxSpeed));
			// NaN is not equal to zero, so the zero test alone would let "NaN" through; the string
			// test catches it.
			if ((Float.valueOf(_record.MaxSpeed) != 0) && !str2.equals("NaN")) {
				speed.setText(str2);
			} else {
				speed.setText("--");
			}

			if (Float.valueOf(_record.Bpm) == 0) {
				bpm.setText("--");
			} else {
				bpm.setText(_record.Bpm);	
			}
			
			if (Float.valueOf(_record.Rpm) == 0) {
				rpm.setText("--");
			} else {
				rpm.setText(_record.Rpm);		
			}
			

			// Any value other than "true" (ignoring case) switches to the run icon; otherwise the
			// layout's icon stays.
			if (!Boolean.parseBoolean(_record.BikeType)) {
				icon.setImageDrawable(getResources().getDrawable(
						R.drawable._5_list_run_icon));

			}
			if (points != null)
				points.clear();
			points = new ArrayList<LatLng>();

			PolylineOptions lineOptions = new PolylineOptions();
			String[] Paths;
			double latitude = 0.0;
			if (!_record.PathData.isEmpty()) {
				// path data alternates latitude and longitude values
				Paths = _record.PathData.split(",");
				// A point is added only at odd indexes, so a trailing latitude with no longitude
				// is dropped: "25.0,121.5,25.1,121.6" gives two points, and "25.0,121.5,25.1"
				// gives one.
				for (int j = 0; j < Paths.length; j++) {
					if (j % 2 == 0) {
						latitude=Double.parseDouble(Paths[j].trim());
					} else {
						double longitude =Double.parseDouble(Paths[j].trim());
						LatLng position = new LatLng(latitude, longitude);

						points.add(position);
					}
				}				
				lineOptions.addAll(points);
				lineOptions.width(5);
				lineOptions.color(Color.RED);

				map.addPolyline(lineOptions);
				
				// The camera jumps to the first point at zoom 18, where a red marker shows the
				// start.
				if(points.size() > 0){
					LatLng latLng= new LatLng(points.get(0).latitude, points.get(0).longitude);
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng,18);
					map.moveCamera(cameraUpdate);
					
					{
						
						MarkerOptions startMarker = new MarkerOptions();
						startMarker.position(latLng);
						startMarker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
						map.addMarker(startMarker);
					}
				}
				
				// The green end marker needs at least two points, so a one-point path shows only
				// the red marker.
				if(points.size() > 1){
					LatLng latLng= new LatLng(points.get(points.size()-1).latitude, points.get(points.size()-1).longitude);
					
					MarkerOptions endMarker = new MarkerOptions();
					endMarker.position(latLng);
					endMarker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
					map.addMarker(endMarker);
				}
			}// end if(!_record.PathData.isEmpty())
		}
	}
	
	private Boolean IsZero(String data){
		Boolean ret=false;
		return ret;
	}
	

	/**
	 * listener
	 */
	private View.OnClickListener LogoutListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Opens a popup menu anchored to the logout icon; the item listener below handles each
			// choice.
			PopupMenu popupMenu = new PopupMenu(DetailMapActivity.this, v);

			popupMenu.getMenuInflater().inflate(R.menu.popupmenu,
					popupMenu.getMenu());

			popupMenu
					.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							if (R.id.menu1 == item.getItemId()) {
								// Logout is ignored while a recording runs. Otherwise it turns off
								// the alarm sound, closes the Facebook session and clears its
								// token, unsets the session, clears the email-login flag, and
								// replaces this screen with the login screen.
								if (!UserSettingINI.getRecording()) {
									UserSettingINI.setAlarmSoundEnable(false);

									if (Session.getActiveSession() != null) {

										Session.getActiveSession()
												.closeAndClearTokenInformation();
									}

									Session.setActiveSession(null);

									UserSettingINI.setEmailLogin(false);

									Intent intent = new Intent(
											DetailMapActivity.this,
											LoginActivity.class);
									startActivity(intent);
									finish();
								}
							} else if (R.id.menu2 == item.getItemId()) {
								// Opens the URL held in the gpulse_url string resource in a
								// browser.
								Intent browserIntent = new Intent(
										Intent.ACTION_VIEW, Uri
												.parse(getString(R.string.gpulse_url)));
								startActivity(browserIntent);
								
							} else {
								// Any other item ends the whole process, not just this activity.
								System.exit(0);
							}

							// Reports every item as handled.
							return true;
						}
					});

			popupMenu.show();
		}
	};

	/**
	 * listener
	 */
	private View.OnClickListener LineChartListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Passes the record id under the key "ID", which differs from the "id" key this
			// activity reads.
			Intent intent = new Intent(DetailMapActivity.this,
					HRMLineChartActivity.class);

			Bundle bundle = new Bundle();

			bundle.putInt("ID", mID);

			intent.putExtras(bundle);

			startActivity(intent);
		}
	};

	/**
	 * listener
	 */
	private View.OnClickListener PieChartListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Builds the same bundle as the line chart: mID under "ID".
			Intent intent = new Intent(DetailMapActivity.this,
					HRMPieChartActivity.class);

			Bundle bundle = new Bundle();

			bundle.putInt("ID", mID);

			intent.putExtras(bundle);

			startActivity(intent);
		}
	};

	/**
	 * Links visualize elements on screen and their IDs
	 */
	private void SetWidget() {

		// Set Detail value
		time = (TextView) findViewById(R.id.detail_time);
		date = (TextView) findViewById(R.id.detail_date);
		speed = (TextView) findViewById(R.id.detail_speed);
		cal = (TextView) findViewById(R.id.detail_cal);
		km = (TextView) findViewById(R.id.detail_km);
		icon = (ImageView) findViewById(R.id.detail_icon);
		bpm = (TextView) findViewById(R.id.bpm);
		rpm = (TextView) findViewById(R.id.rpm);

		Button buttonZoomIn = (Button) findViewById(R.id.buttonZoomIn);
		
		buttonZoomIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				map.animateCamera(CameraUpdateFactory.zoomIn());
			}
		});
		
		Button buttonZoomOut = (Button) findViewById(R.id.buttonZoomOut);
		buttonZoomOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				map.animateCamera(CameraUpdateFactory.zoomOut());
			}
		});
		
		Button buttonFB = (Button)findViewById(R.id.buttonFB);
		buttonFB.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Sharing needs an open Facebook session. A missing or unopened session only shows
				// the fb1 message.
				if (Session.getActiveSession() == null) {
                	Toast.makeText(getApplicationContext(), getString(R.string.fb1), Toast.LENGTH_LONG).show();
                } else if (Session.getActiveSession() != null && !Session.getActiveSession().isOpened()) {
                	Toast.makeText(getApplicationContext(), getString(R.string.fb1), Toast.LENGTH_LONG).show();
                } else {
                	// The dialog is closed by showPublishResult, by postPhoto when publishing is
                	// not permitted, or by the catch blocks on failure.
                	_ShowDlg(getString(R.string.processing));
                	try{
                		// The screenshot is captured before the snapshot is requested, because
                		// onSnapshotReady draws onto mScreenBmp.
                		takescreen();
                		GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
							@Override
							public void onSnapshotReady(Bitmap snapshot) {
	                			try {
	                				// MergeB paints the map image into mScreenBmp in place, and
	                				// that same bitmap is uploaded.
	                				MergeB(mScreenBmp,snapshot);
	        						postPhoto(mScreenBmp);
	        					} catch (Exception e) {
	        						_DestroyDlg();
	        					}
							}
	                	};
	                	map.snapshot(callback);
                	}catch(Exception e){
                		_DestroyDlg();
                	}
                }
			}
		});
		
		Button buttonCenter = (Button) findViewById(R.id.buttonCenter);
		
		buttonCenter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the last coordinates delivered through uiHandler.
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(myLocationEx.LatitudeData, myLocationEx.LongitudeData),18);
				
				map.animateCamera(cameraUpdate);
			}
		});
		
		Button buttonBack = (Button) findViewById(R.id.buttonBack);
		buttonBack.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	// draws the map snapshot over the bottom of the screenshot
	private void MergeB(Bitmap dest,Bitmap overlay){
		try{
			// The canvas writes straight into dest, so dest must be mutable, as takescreen makes
			// it.
			Canvas canvas = new Canvas(dest);
		
			 getResources();
			 
			 // The overlay is left-aligned with its bottom edge on dest's bottom edge: a
			 // 1200-pixel-tall snapshot on a 1920-pixel screenshot starts at y = 720. Errors are
			 // swallowed, so the upload still goes ahead with the screenshot as it stands.
			 canvas.drawBitmap(overlay, 0, dest.getHeight()-overlay.getHeight(), null); 
		}catch(Exception e){}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// isGetService is true only if a provider was on during testLocationProvider. That path is
		// also the only one that sets the LocationManager these calls use.
		if (gps != null ) {
			if(gps.isGetService())
				gps.requestLocationUpdates();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the updates while the screen is hidden, under the same guard as onResume.
		if (gps != null ) {
			if(gps.isGetService())
				gps.removeService();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Closes the helper opened in onCreate.
		if (db != null) {
			db.closeDB();
		}
	}

	/**
	 * Converts milliseconds to "hh:mm:ss". For 3725000: 3725 seconds, s = 5, and the remaining
	 * 3720 seconds give 1 whole hour plus a fraction of about 0.0333. Times 60 and rounded
	 * half-up, that gives m = 2, so "01:02:05". The rounding absorbs float error in the fraction.
	 * Hours are not capped at 24, so 90000000 gives "25:00:00".
	 */
	public static String GetWatchTime(long _in) {
		Long seconds = _in / 1000;

		int s = seconds.intValue() % 60;

		int mi = ((int) (seconds - s) / 3600);
		float mf = ((float) (seconds - s) / 3600.0f);

		float d = (mf - mi) * 60.0f;

		int m = new BigDecimal(d).setScale(0, BigDecimal.ROUND_HALF_UP)
				.intValue();

		int h = (int) (seconds / 3600);
		return String.format("%02d:%02d:%02d", h, m, s);
	}
	
	/**
	 * Holds the screenshot between takescreen and the snapshot callback; each share overwrites it.
	 */
	private Bitmap mScreenBmp=null;
	private void takescreen() {
	    View rootView = getWindow().getDecorView().getRootView();
	    // The drawing cache is enabled only long enough to build mScreenBmp from it. The copy is
	    // mutable, so MergeB can draw the map onto it.
	    rootView.setDrawingCacheEnabled(true);
	    mScreenBmp = rootView.getDrawingCache().copy(Bitmap.Config.ARGB_8888, true);
	    rootView.setDrawingCacheEnabled(false);
	}
	
	/**
	 * The Facebook permission the active session must hold before postPhoto uploads.
	 */
	private static final String PERMISSION = "publish_actions";

    private enum PendingAction {
        NONE,
        POST_PHOTO,
        POST_STATUS_UPDATE
    }
    
    
    private boolean hasPublishPermission() {
        Session session = Session.getActiveSession();
        return session != null && session.getPermissions().contains(PERMISSION);
    }
	private void postPhoto(Bitmap image) {
        // Without the permission nothing is uploaded and the dialog is closed here, since no
        // callback will close it.
        if (hasPublishPermission()) {
            Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), image,
                    new Request.Callback() {
                        @Override
                        public void onCompleted(Response response) {
                            showPublishResult("GPulse Photo Share", response.getGraphObject(), response.getError());
                        }
                    });
            // Runs asynchronously; its callback ends the share through showPublishResult.
            request.executeAsync();
        } else {
            Toast.makeText(getApplicationContext(), "no publish_actions", Toast.LENGTH_LONG).show();
            _DestroyDlg();
        }
    }
	
	private void showPublishResult(String message, GraphObject result, FacebookRequestError error) {
        // Only error decides between the success and failure toast, and the progress dialog is
        // closed in both cases.
        if (error == null) {
        	Toast.makeText(getApplicationContext(), getString(R.string.share_successful), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.share_failed), Toast.LENGTH_LONG).show();
        }
        _DestroyDlg();
    }
	
	
	private void _ShowDlg(String msg) {
        try {
            // A dialog is made only when none is open, so repeated share taps do not stack
            // dialogs. create returns the instance that is actually shown.
            if (mProgressDialog == null) {
                mProgressDialog = new CustomProgressDialog(this);
                CustomProgressDialog realInstance = mProgressDialog.create(this);
            	realInstance.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                    }
                });
            	realInstance.setMessage(msg).show();
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	private void _DestroyDlg() {
        try {
            // Clearing the field lets the next _ShowDlg make a new dialog; with no dialog open
            // this does nothing.
            if (mProgressDialog != null) {
                mProgressDialog.Customdismiss();
                mProgressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
