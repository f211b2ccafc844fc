/*
 * Lets the user pick a tire size from a spinner wheel filled from the raw XML resource
 * publictiresize. onCreate loads the wheel data before wiring the confirm button, and exceptions
 * from either step are printed rather than thrown. Confirming shows the chosen size, parses it as
 * an integer, stores it with UserSettingINI.setTireSize and closes the screen.
 */
package com.g.pulse.setting.pair;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

import com.g.pulse.R;
import com.g.pulse.setting.UserSettingINI;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class DevicesPairBikeActivity2 extends Activity {
	private AbstractWheel TireSizeWheel;
	/**
	 * Parallel arrays indexed by wheel position: the label shown on the wheel and the size text
	 * that is saved.
	 */
	private String[] displayData, tireSizeData;
	private ImageView yes_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			setContentView(R.layout.activity_devices_pair_bike);
			setWheelData();
			setWidget();
		}catch(Exception e){
			if(e!=null) e.printStackTrace();
		}
	}

	private void setWidget (){

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setIcon(this.getResources().getDrawable(R.drawable._2_action_bar_icon));
		actionBar.setTitle(this.getString(R.string.pair_device));

		yes_btn = (ImageView) findViewById(R.id.pair_bike_yes_btn);
		yes_btn.setOnClickListener(yesListener);

	}

	private void setWheelData(){
		InputStream in = this.getResources().openRawResource(R.raw.publictiresize);
		SAXReader reader = new SAXReader();
		Document document;
		try {
			document = reader.read(in);
			Element root = document.getRootElement();
			// Each child of the root is one entry; an entry with three children takes its label
			// from the second and its size from the third, otherwise from the first and second.
			List<Element> childElements =root.elements();
			displayData = new String[childElements.size()];
			tireSizeData = new String[childElements.size()];
			for(int i=0; i<childElements.size(); i++){
				List<Element> data =childElements.get(i).elements();
				displayData[i] = data.get((data.size()==3)?1:0).getText();
				tireSizeData[i] = data.get((data.size()==3)?2:1).getText();
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}

		TireSizeWheel = (AbstractWheel) findViewById(R.id.tire_size_wheel);
		// Shows three rows of the wheel at a time.
		TireSizeWheel.setVisibleItems(3);
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this, displayData);
		TireSizeWheel.setViewAdapter(adapter);

	}

	private  View.OnClickListener yesListener = new View.OnClickListener(){
		public void  onClick(View v){
			Toast.makeText(DevicesPairBikeActivity2.this, tireSizeData[TireSizeWheel.getCurrentItem()], Toast.LENGTH_SHORT).show();
			// The stored text must be a plain integer, because parseInt throws on anything else
			// and this listener does not catch it.
			int _size=Integer.parseInt(tireSizeData[TireSizeWheel.getCurrentItem()]);
			UserSettingINI.setTireSize(_size);
			finish();
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.devices_pair_bike, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			// The settings item is consumed without doing anything.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
