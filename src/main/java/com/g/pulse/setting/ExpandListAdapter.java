/*
 * Feeds an expandable settings list whose groups are told apart only by their Name string:
 * "PROFILE", "SENSOR", "EXERCISE" or "VERSION". Each name picks a child layout and a view-holder
 * class, and the holder is stored as the row view's tag. Sensor switches, sensor scan buttons and
 * exercise rows report user actions by sending a Message to the Handler passed to the constructor.
 * The Update and Set methods edit Child objects at fixed group and child indexes, then call
 * notifyDataSetChanged so the visible rows redraw.
 */
package com.g.pulse.setting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.g.pulse.CustomSwitch;
import com.g.pulse.R;
import com.g.pulse.global.DialogCreater;

import java.util.ArrayList;

public class ExpandListAdapter extends BaseExpandableListAdapter {
	private Context 			context;
	/**
	 * The constructor stores the caller's list reference, and the Update and Set methods change
	 * Child objects inside it in place.
	 */
	private ArrayList<Group> 	groups;	
	/**
	 * Receives the Messages from row listeners: what = position for a switch change, position+100
	 * for a scan press and position+200 for an exercise row click.
	 */
	private Handler 			mHandler;
	
	public ExpandListAdapter(Context context, ArrayList<Group> groups,Handler _Handler) {
		this.context = context;
		this.groups = groups;
		mHandler = _Handler;
	}
	
	/**
	 * Both positions index straight into ArrayLists, so an out-of-range position throws
	 * IndexOutOfBoundsException.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		ArrayList<Child> chList = groups.get(groupPosition).getItems();
		return chList.get(childPosition);
	}
	
	/**
	 * Ids are bare child positions, so they are unique only within one group, even though
	 * hasStableIds reports true.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
  
	/**
	 * Inflates with a null parent and stores the holder as the tag. If an exception is caught, the
	 * stack trace is printed and null is returned.
	 */
	private View _CreateProfileViewHolder(){
		View _view = null;
		try{
			LayoutInflater _infalInflater = (LayoutInflater) this.context.getSystemService(this.context.LAYOUT_INFLATER_SERVICE);
			
			ProfileViewHolder _ViewHolder = new ProfileViewHolder();
			_view = _infalInflater.inflate(R.layout.child_item_profile, null); 
			_ViewHolder.tvTitle = (TextView)_view.findViewById(R.id.set_name_title); 
			_ViewHolder.tvContent = (TextView)_view.findViewById(R.id.set_profile_content); 
			_ViewHolder.tvUnit = (TextView)_view.findViewById(R.id.set_profile_unit);
			_ViewHolder.tvTip = (TextView)_view.findViewById(R.id.set_profile_tip);
			_view.setTag(_ViewHolder);
		}catch(Exception e){
			if(e!=null)
				e.printStackTrace();
		}
		return _view;
	}
	private View _CreateVersionViewHolder(){
		View _view = null;
		try{
			LayoutInflater _infalInflater = (LayoutInflater) this.context.getSystemService(this.context.LAYOUT_INFLATER_SERVICE);
			
			VersionViewHolder _ViewHolder = new VersionViewHolder();
			_view = _infalInflater.inflate(R.layout.child_item_version, null); 
			_ViewHolder.tvTitle = (TextView)_view.findViewById(R.id.set_version_title); 
			_ViewHolder.tvContent = (TextView)_view.findViewById(R.id.set_version_content); 
			_view.setTag(_ViewHolder);
		}catch(Exception e){
			if(e!=null)
				e.printStackTrace();
		}
		return _view;
	}	
	/**
	 * The click listener reads pos from the view's tag when the click happens, not from the pos
	 * captured here. A recycled row therefore reports the position that getChildView last wrote.
	 * For example, a click on child 1 sends what = 201.
	 */
	private View _CreateExerViewHolder(Integer pos,Handler handler){
		View _view = null;
		try{
			LayoutInflater _infalInflater = (LayoutInflater) this.context.getSystemService(this.context.LAYOUT_INFLATER_SERVICE);
			
			ExeViewHolder _ViewHolder = new ExeViewHolder();
			_view = _infalInflater.inflate(R.layout.child_item_version2, null); 
			_ViewHolder.tvTitle = (TextView)_view.findViewById(R.id.set_version_title); 
			_ViewHolder.tvContent = (TextView)_view.findViewById(R.id.set_version_content); 
			_ViewHolder.pos = pos;
			_view.setTag(_ViewHolder);			
			_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ExeViewHolder holder = (ExeViewHolder)v.getTag();
					Message m = new Message();
					m.what = holder.pos+200;
					handler.sendMessage(m);					
				}
			});			
		}catch(Exception e){
			if(e!=null)
				e.printStackTrace();
		}
		return _view;
	}
	
	/**
	 * Both listeners read the position from the clicked widget's own tag, so the scan button and
	 * the switch must each carry the current child position.
	 */
	private View _CreateSensorViewHolder(Integer pos,Handler handler){
		View _view = null;
		try{
			LayoutInflater _infalInflater = (LayoutInflater) this.context.getSystemService(this.context.LAYOUT_INFLATER_SERVICE);
			
			SensorViewHolder _ViewHolder = new SensorViewHolder();
			_view = _infalInflater.inflate(R.layout.child_item_sensors, null); 
			_ViewHolder.tvTitle = (TextView)_view.findViewById(R.id.set_name_title); 
			_ViewHolder.enable   = (CustomSwitch)_view.findViewById(R.id.switch_sensor); 
			_ViewHolder.connect_state     = (TextView)_view.findViewById(R.id.textViewDevState);
			_ViewHolder.devName     = (TextView)_view.findViewById(R.id.textViewDevName);
			_ViewHolder.scan     = (Button)_view.findViewById(R.id.buttonScan);
			
			_ViewHolder.scan.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// The +100 offset keeps scan presses apart from switch changes on the same
					// Handler: child 2 sends 102, while its switch sends 2.
					Integer pos = (Integer) v.getTag();
					Message m = new Message();
					m.what = pos+100;
					handler.sendMessage(m);					
				}
			});
			_ViewHolder.enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton v, boolean isChecked) {
					Switch sv = (Switch)v;
					// The new checked state travels as a Boolean in obj, and the position travels
					// in what with no offset.
					Integer pos = (Integer) v.getTag();
					Message m = new Message();
					m.what = pos;
					m.obj = Boolean.valueOf(sv.isChecked());
					handler.sendMessage(m);	
				}
			});
			_ViewHolder.scan.setTag(pos);
			_ViewHolder.enable.setTag(pos);		
			_view.setTag(_ViewHolder);
		}catch(Exception e){
			if(e!=null)
				e.printStackTrace();
		}
		return _view;
	}	

	/**
	 * Chooses a layout from the group's Name. A recycled view is reused only when its tag holds
	 * that group's holder class; otherwise a fresh view is inflated and the old one is dropped.
	 */
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		View v = convertView;
		Group _group = groups.get(groupPosition);
		final Child child = (Child) getChild(groupPosition, childPosition);
		if(_group.Name.equals("PROFILE")){ //PROFILE
			if (v == null){
				v = _CreateProfileViewHolder();
			}else{
	          // A view recycled from another group carries a different holder class. Casting it
	          // below would throw, so a new profile view is built instead.
	          if(!ProfileViewHolder.class.equals(v.getTag().getClass()))				   
	        	  v = _CreateProfileViewHolder();
			}
			ProfileViewHolder _profileviewHolder = (ProfileViewHolder) v.getTag();					
				_profileviewHolder.tvTitle.setText(child.title);
			    _profileviewHolder.tvContent.setText(child.content);
			    _profileviewHolder.tvUnit.setText(child.unit);
			    _profileviewHolder.tvTip.setText(child.tip);
			    // The Child is tagged on the content view, so code holding that view can reach the
			    // row's data.
			    _profileviewHolder.tvContent.setTag(child);
		}else if(_group.Name.equals("SENSOR")){
			if(v==null){
				v =  _CreateSensorViewHolder(childPosition,mHandler);
			}else{
		          if(!SensorViewHolder.class.equals(v.getTag().getClass()))				   
		        	  v =  _CreateSensorViewHolder(childPosition,mHandler);;
		    }			
		    final SensorViewHolder _ViewHolder = (SensorViewHolder) v.getTag();	
		    // a recycled view may belong to another position
		    _ViewHolder.scan.setTag(childPosition);
		    _ViewHolder.enable.setTag(childPosition);
		    _ViewHolder.tvTitle.setText(child.title);
		    _ViewHolder.enable.setCheckedEx(child.enable);
		    _ViewHolder.devName.setText(child.devName);
		    _ViewHolder.connect_state.setText(child.connect_state);
		}else if(_group.Name.equals("EXERCISE")){
			if(v==null){
				v =  _CreateExerViewHolder(childPosition,mHandler);
			}else{
		          if(!ExeViewHolder.class.equals(v.getTag().getClass()))				   
		        	  v =  _CreateExerViewHolder(childPosition,mHandler);;
		    }			
		    final ExeViewHolder _ViewHolder = (ExeViewHolder) v.getTag();	
		    _ViewHolder.pos = childPosition;
		    // The enabled child marks the chosen exercise level in bold blue. Both branches set
		    // the style, so a recycled row never keeps another row's highlight.
		    if(child.enable){
		    	_ViewHolder.tvTitle.setTypeface(null,Typeface.BOLD);
		    	_ViewHolder.tvTitle.setTextColor(Color.rgb(0, 0, 255));
		    }else{
		    	_ViewHolder.tvTitle.setTypeface(null,Typeface.NORMAL);
		    	_ViewHolder.tvTitle.setTextColor(Color.rgb(0, 0, 0));
		    }
		    _ViewHolder.tvTitle.setText(child.title);
		}else if(_group.Name.equals("VERSION")){
			if(v==null){
				v =  _CreateVersionViewHolder();
			}else{
		          if(!VersionViewHolder.class.equals(v.getTag().getClass()))				   
		        	  v =  _CreateVersionViewHolder();;
		    }			
		    final VersionViewHolder _ViewHolder = (VersionViewHolder) v.getTag();	
		    _ViewHolder.tvTitle.setText(child.title);
		    _ViewHolder.tvContent.setText(child.content);
		}	
		return v;
	}
	
	public int getChildrenCount(int groupPosition) {
		ArrayList<Child> chList = groups.get(groupPosition).getItems();
		return chList.size();
	}
	
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}
	
	public int getGroupCount() {
		return groups.size();
	}
	
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	/**
	 * Any convertView is reused without a type check, since every header uses the same group_item
	 * layout.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {
		View v = convertView;
		Group group = (Group) getGroup(groupPosition);
		if (v == null) {
			LayoutInflater inf = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inf.inflate(R.layout.group_item, null);
		}
		TextView tv = (TextView) v.findViewById(R.id.group_name);
		ImageView icon = (ImageView)v.findViewById(R.id.image);
		// The info icon is hidden on every bind and shown again only for EXERCISE, so a recycled
		// header does not keep it.
		ImageView info = (ImageView)v.findViewById(R.id.info); info.setVisibility(View.GONE);
		if (group.Name.equals("PROFILE")){
			tv.setText(context.getResources().getString(R.string.group_title_user_profile));
			icon.setImageResource(R.drawable._7_1_icon_1); 
		}else if(group.Name.equals("SENSOR")){
			tv.setText(context.getResources().getString(R.string.group_title_sensors));
			icon.setImageResource(R.drawable._7_1_icon_2);
		}else if(group.Name.equals("EXERCISE")){
			tv.setText(context.getResources().getString(R.string.group_title_exercise_levels));
			icon.setImageResource(R.drawable._7_1_icon_3);
			info.setVisibility(View.VISIBLE);
			info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the info icon opens an explanation dialog with an OK button.
					DialogCreater.createExplainDialog(context, null,
								context.getString(R.string.completeness_info),
								context.getString(R.string.ok), null);						
				}
			});
		}else if(group.Name.equals("VERSION")){
			tv.setText(context.getResources().getString(R.string.group_title_version));
			icon.setImageResource(R.drawable._7_1_icon_4); 
		}
		return v;
	}
	
	public boolean hasStableIds() {
		return true;
	}
	
	/**
	 * Only profile rows are selectable. Sensor and exercise rows react through their own button,
	 * switch and click listeners instead.
	 */
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		Group _group = groups.get(groupPosition);
		return _group.Name.equals("PROFILE");
	}
	
	static class SensorViewHolder {
		TextView  tvTitle;
		CustomSwitch      enable;
		TextView  connect_state;
		TextView  devName;
		Button    scan;
	}
	static class ProfileViewHolder {
	    TextView tvTitle;
	    TextView tvContent;
	    TextView tvUnit; 
	    TextView tvTip;
	}
	/**
	 * pos is the child position that the click listener sends with the +200 offset. getChildView
	 * rewrites it on every bind.
	 */
	static class ExeViewHolder {
	    TextView  tvTitle;
	    TextView  tvContent;	    
	    int pos;
	}
	static class VersionViewHolder {
	    TextView  tvTitle;
	    TextView  tvContent;	    
	    int pos;
	}
	
	/**
	 * Relies on the sensor group sitting at group index 1 with the HRM at child 0. Bike and alarm
	 * use children 1 and 2 in the methods below.
	 */
	public void UpdateHRMSwitch(Boolean enable){
		final Child ch =  (Child)getChild(1,0);
		ch.enable = enable;
		notifyDataSetChanged();
	}
	
	public void UpdateBikeSwitch(Boolean enable){
		final Child ch =  (Child)getChild(1,1);
		ch.enable = enable;
		notifyDataSetChanged();
	}
	
	public void UpdateAlarmSwitch(Boolean enable){
		final Child ch =  (Child)getChild(1,2);
		ch.enable = enable;
		notifyDataSetChanged();
	}
	/**
	 * Only children 0 and 1 are cleared before the chosen level is set, so exactly one level is
	 * enabled only when level is 0 or 1. For example, level 1 leaves child 0 false and child 1
	 * true. A level past the group's size throws IndexOutOfBoundsException after the first two
	 * children have already been cleared.
	 */
	public void UpdateExeLevel(int level){
		
		Child ch =  (Child)getChild(2,0);
		ch.enable = false;
		ch =  (Child)getChild(2,1);
		ch.enable = false;
		ch =  (Child)getChild(2,level);
		ch.enable = true;
		notifyDataSetChanged();
	}
	
	/**
	 * The name shows in the devName text of sensor child 0 the next time the list binds that row.
	 */
	public void SetHRMDevName(String data){
		final Child ch =  (Child)getChild(1,0);
		ch.devName = data;
		notifyDataSetChanged();
	}
	
	public void SetBikeDevName(String data){
		final Child ch =  (Child)getChild(1,1);
		ch.devName = data;
		notifyDataSetChanged();
	}
	
	public void SetAlarmDevName(String data){
		final Child ch =  (Child)getChild(1,2);
		ch.devName = data;
		notifyDataSetChanged();
	}	
	
	/**
	 * The text is shown as given, so the caller decides its wording.
	 */
	public void SetHRMConnectState(String data){
		final Child ch =  (Child)getChild(1,0);
		ch.connect_state = data;
		notifyDataSetChanged();
	}
	
	public void SetBikeConnectState(String data){
		final Child ch =  (Child)getChild(1,1);
		ch.connect_state = data;
		notifyDataSetChanged();
	}
	
	public void SetAlarmConnectState(String data){
		final Child ch =  (Child)getChild(1,2);
		ch.connect_state = data;
		notifyDataSetChanged();
	}
	
	/**
	 * BMI is profile child 6 and is shown with one decimal place in the default locale, so 22.857
	 * becomes "22.9".
	 */
	public void UpdateBMI(Float BMI){
		final Child ch =  (Child)getChild(0,6);
		ch.content = String.format("%.1f", BMI);
		notifyDataSetChanged();
	}
	/**
	 * Weight is profile child 5 and uses Float.toString, so 70f shows as "70.0" with no rounding.
	 */
	public void UpdateW(Float W){
		final Child ch =  (Child)getChild(0,5);
		ch.content = W.toString();
		notifyDataSetChanged();
	}
	/**
	 * Height is profile child 4 and is formatted the same way as weight.
	 */
	public void UpdateH(Float H){
		final Child ch =  (Child)getChild(0,4);
		ch.content = H.toString();
		notifyDataSetChanged();
	}	
	
}
