/*
 * Shows and edits the user's profile, sensor and exercise settings as a four-group expandable
 * list, and keeps the sensor rows in step with the Bluetooth heart-rate, bike and proximity-alarm
 * links. SetStandardGroups builds the groups from UserSettingINI. Child clicks open dialogs that
 * write the new value back to UserSettingINI and edit the same Child objects the adapter shows.
 * Switch toggles, scanner requests and exercise picks arrive as messages on mSwitchHandler, which
 * starts or stops reconnects on the bound services or the proximity bridge. Link state comes from
 * the two service bindings and from local broadcasts, and each state update closes the shared
 * progress dialog. setWidget runs in onActivityCreated, before onStart binds and registers,
 * because those callbacks write to ExpAdapter.
 */
package com.g.pulse.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.g.pulse.HomeStartActivity;
import com.g.pulse.R;
import com.g.pulse.alarm.BLEProximity;
import com.g.pulse.alarm.BLEProximityBridge;
import com.g.pulse.bike.BikeManager;
import com.g.pulse.bike.BikeService;
import com.g.pulse.global.CustomProgressDialog;
import com.g.pulse.global.DevInfoStore;
import com.g.pulse.global.Utility;
import com.g.pulse.hrm.HRMManager;
import com.g.pulse.hrm.HRMService;
import com.g.pulse.profile.BleProfileService;
import com.g.pulse.setting.pair.DevicesPairBikeActivity2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class SettingFragment extends Fragment {

    private static final String TAG = "SettingFragment";
    Switch switchBike = null;
    Switch switchAlarm = null;
    Switch switchHRM = null;
    /**
     * The group row that was highlighted last, so that the next group click can return it to the
     * normal background.
     */
    private View mLastClickGroupView = null;
    /**
     * Scanner dialog opened most recently; listenerScan reads its service UUID to tell which kind
     * of device was picked, so it must be set before that dialog reports a selection.
     */
    ScannerFragment mScandialog = null;

    /**
     * Binder of the heart-rate service; null until the binding connects and again after it drops,
     * which is why every use below checks for null first.
     */
    private HRMService.HRMBinder mHRMService = null;
    /**
     * On connect, the HRM row's state text is set from isDevConnected, because broadcasts only
     * report changes made after the receiver was registered.
     */
    private ServiceConnection mHRMServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mHRMService = (HRMService.HRMBinder) rawBinder;
            if (mHRMService.isDevConnected()) {
                ExpAdapter.SetHRMConnectState(getString(R.string.connected));
            } else {
                ExpAdapter.SetHRMConnectState(getString(R.string.disconnected));
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            mHRMService = null;
        }
    };

    /**
     * Binder of the bike (speed and cadence) service; null until connected and after a disconnect,
     * and checked for null before each use.
     */
    private BikeService.BikeBinder mBikeService = null;
    /**
     * Same pattern as the HRM connection: the bike row's state text is read from the service once
     * the binding is made.
     */
    private ServiceConnection mBikeServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mBikeService = (BikeService.BikeBinder) rawBinder;
            if (mBikeService.isDevConnected()) {
                ExpAdapter.SetBikeConnectState(getString(R.string.connected));
            } else {
                ExpAdapter.SetBikeConnectState(getString(R.string.disconnected));
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            mBikeService = null;
        }
    };

    /**
     * Host activity, cast in onAttach, so attaching this fragment to any other activity type
     * throws ClassCastException there.
     */
    private HomeStartActivity activity;
    private ListView setting;
    private ExpandableListView ExpandList;
    /**
     * The same list that is handed to the adapter: the dialogs edit its Child objects in place,
     * and code below takes group 0 as PROFILE and its children 4 and 5 as height and weight,
     * following the order in SetStandardGroups.
     */
    private ArrayList<Group> ExpListItems;
    private ExpandListAdapter ExpAdapter;
    /**
     * At most one progress dialog at a time; _ShowDlg fills this and _DestroyDlg clears it.
     */
    private CustomProgressDialog mProgressDialog;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Cast here so that the rest of the fragment can use HomeStartActivity members without
        // casting again.
        this.activity = (HomeStartActivity) activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.setting_fragment, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setWidget looks the list up in the activity's view tree, which holds this fragment's
        // inflated layout by now.
        setWidget();

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A scanner pick may still be waiting for the old link to drop.
        mSwitchHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any exception in these steps is printed and skips the steps after it, such as the alarm
        // state update.
        try {
            // Register broadcast receiver
            LocalBroadcastManager.getInstance(activity).registerReceiver(mBroadcastReceiver,
                    makeIntentFilter());

            // Bind HRM Service
            _BindHRMService(DevInfoStore.getHrmMAC(activity));

            // Bind Bike Service
            _BindBikeService(DevInfoStore.getBikeMAC(activity));

            // The alarm has no service binding here, so its initial row state is read from the
            // bridge directly.
            if (BLEProximityBridge.DeviceIsReady()) {
                ExpAdapter.SetAlarmConnectState(getString(R.string.connected));
            } else {
                ExpAdapter.SetAlarmConnectState(getString(R.string.disconnected));
            }

        } catch (Exception e) {
            if (e != null) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // The outer try catches the IllegalArgumentException that unbindService throws when the
        // connection was never bound.
        try {
            // unregister broadcast receiver
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(mBroadcastReceiver);
            // unbind service - HRM
            try {
                // Own try so that a failed HRM unbind still lets the bike unbind run.
                activity.unbindService(mHRMServiceConnection);
            } catch (IllegalArgumentException e) {
            }
            // unbind service - Bike
            activity.unbindService(mBikeServiceConnection);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Builds the list and its adapter, attaches click handling, then copies the stored switch
     * states, exercise level and device names into the adapter.
     */
    private void setWidget() {

        ExpandList = (ExpandableListView) activity.findViewById(R.id.exp_list);

        // Clearing both indicators removes the default expand arrows from group and child rows.
        ExpandList.setGroupIndicator(null);
        ExpandList.setChildIndicator(null);

        ExpListItems = SetStandardGroups();
        // The adapter gets mSwitchHandler, whose message codes are handled in handleMessage below
        // (0 to 2 switches, 100 to 102 scanners, 200 and 201 exercise level).
        ExpAdapter = new ExpandListAdapter(activity, ExpListItems, mSwitchHandler);
        ExpandList.setAdapter(ExpAdapter);
        ExpandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition,
                    long id) {
                // The dialog is chosen by comparing the row title with the localized strings, so
                // row titles must come from the same resources, as SetStandardGroups builds them.
                Child ch = ((Child) ExpAdapter.getChild(groupPosition, childPosition));

                if (ch.title.equals(activity.getString(R.string.set_name))) {
                    CreateEditDialog(ch, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME).show();
                } else if (ch.title.equals(activity.getString(R.string.set_heigh))) {
                    // Metric height is typed as a decimal; imperial height uses the feet and
                    // inches pickers instead.
                    if (UserSettingINI.getUnitType()) {
                        CreateEditDialog(ch, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL).show();
                    } else {
                        CreateEditDialogH(ch, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL).show();
                    }
                } else if (ch.title.equals(activity.getString(R.string.set_weight))) {
                    CreateEditDialog(ch, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL).show();
                } else if (ch.title.equals(activity.getString(R.string.set_gender))) {
                    CreateSexDialog(ch).show();
                } else if (ch.title.equals(activity.getString(R.string.set_unit))) {
                    CreateUnitDialog(ch).show();
                } else if (ch.title.equals(activity.getString(R.string.set_birthday))) {
                    CreateBirthdaytDialog(ch).show();
                }

                // Returning true marks every child click as handled, including rows that open no
                // dialog, such as BMI, sensors, exercise and version.
                return true;
            }
        });

        // Highlights the tapped group row and returns the previous one to the normal colour.
        ExpandList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                try {
                    // The equality check keeps the row just tapped from being reset when it is
                    // tapped again.
                    if (mLastClickGroupView != null && !mLastClickGroupView.equals(v)) {
                        mLastClickGroupView.setBackgroundResource(R.color.bg_gray4);
                    }
                    v.setBackgroundResource(R.color.bg_gray3);
                    mLastClickGroupView = v;
                } catch (Exception e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                }

                // Returning false lets the list go on to expand or collapse the group.
                return false;
            }
        });

        // Runs after setAdapter so that the adapter shows the stored values from the first draw.
        ExpAdapter.UpdateHRMSwitch(UserSettingINI.getHrmEnable());
        ExpAdapter.UpdateBikeSwitch(UserSettingINI.getBikeEnable());
        ExpAdapter.UpdateAlarmSwitch(UserSettingINI.getAlarmEnable());
        ExpAdapter.UpdateExeLevel(UserSettingINI.getExeLevel());

        ExpAdapter.SetAlarmDevName(DevInfoStore.getAlarmDevName(activity));
        ExpAdapter.SetHRMDevName(DevInfoStore.getHrmDevName(activity));
        ExpAdapter.SetBikeDevName(DevInfoStore.getBikeDevName(activity));
    }

    /**
     * Builds the four groups with fresh Child rows from UserSettingINI. PROFILE children are added
     * in a fixed order: 0 name, 1 unit, 2 gender, 3 birthday, 4 height, 5 weight, 6 BMI, which the
     * unit and height dialogs rely on.
     */
    public ArrayList<Group> SetStandardGroups() {

        // These literal names are both the group labels and the keys for the branches below; a
        // name that matches no branch yields a group with no children.
        String[] group_names = new String[]{"PROFILE", "SENSOR", "EXERCISE", "VERSION"};

        ArrayList<Group> group_list = new ArrayList<Group>();

        for (final String group_name : group_names) {
            final Group _group = new Group();
            _group.setName(group_name);

            ArrayList<Child> ch_list = new ArrayList<Child>();

            if (group_name.equals("PROFILE")) {
                String name = UserSettingINI.getName();
                String unit = _getUnitString(UserSettingINI.getUnitType());
                String gender = _getGenderString(UserSettingINI.getSex());

                long BirthDayL = UserSettingINI.getBirthDay();
                String birthday = Utility.getDateBirthday(BirthDayL);
                String heigh;
                String weight;
                // Height is stored in centimetres and weight in kilograms; only the imperial
                // display is converted through Utility. With feet 5 and inch 9.0 the format gives
                // 5'9''.
                if (UserSettingINI.getUnitType()) {
                    heigh = String.format("%.1f", UserSettingINI.getHeight());
                    weight = String.format("%.1f", UserSettingINI.getWeight());
                } else {
                    heigh = String.format("%d'%.0f''", Utility.getFeet(UserSettingINI.getHeight()),
                            Utility.getInch(UserSettingINI.getHeight()));
                    weight = String.format("%.1f", Utility.getPound(UserSettingINI.getWeight()));
                }
                // Worked example: 70 kg and 175 cm give 70 / 1.75² = 22.857, shown as "22.9".
                String bmi = String.format("%.1f", getBMI());

                // Gender, birthday, height and weight share one tip text; BMI has its own.
                String gender_t = getString(R.string.set_tip1);
                String birthday_t = getString(R.string.set_tip1);
                String heigh_t = getString(R.string.set_tip1);
                String weight_t = getString(R.string.set_tip1);
                String bmi_t = getString(R.string.set_tip_your_standar);

                String hUnit, wUnit;

                // The unit labels follow the same metric or imperial choice as the values above.
                if (UserSettingINI.getUnitType()) {
                    hUnit = getString(R.string.unit_cm2);
                    wUnit = getString(R.string.kg);
                } else {
                    hUnit = getString(R.string.unit_inch2);
                    wUnit = getString(R.string.lbs);
                }

                // Name and unit rows carry no tip or unit label, hence the empty strings.
                ch_list.add(_CreateProfileChild(group_name, getString(R.string.set_name), name, "", ""));
                ch_list.add(_CreateProfileChild(group_name, getString(R.string.set_unit), unit, "", ""));
                ch_list.add(_CreateProfileChild(group_name, getString(R.string.set_gender), gender, gender_t, ""));
                ch_list.add(_CreateProfileChild(group_name, getString(R.string.set_birthday), birthday, birthday_t, ""));
                ch_list.add(_CreateProfileChild(group_name, getString(R.string.set_heigh), heigh, heigh_t, hUnit));
                ch_list.add(_CreateProfileChild(group_name, getString(R.string.set_weight), weight, weight_t, wUnit));
                ch_list.add(_CreateProfileChild(group_name, getString(R.string.set_bmi), bmi, bmi_t, ""));
            } else if (group_name.equals("SENSOR")) {
                // Each sensor row starts as "disconnected" with its stored enable flag; the real
                // link state comes later from the service bindings and broadcasts.
                final Child ch = new Child();
                ch.GroupName = group_name;
                ch.title = getString(R.string.set_hrm);
                ch.enable = UserSettingINI.getHrmEnable();
                ch.connect_state = getString(R.string.disconnected);
                ch_list.add(ch);

                final Child ch1 = new Child();
                ch1.GroupName = group_name;
                ch1.title = getString(R.string.set_csc);
                ch1.enable = UserSettingINI.getBikeEnable();
                ch1.connect_state = getString(R.string.disconnected);
                ch_list.add(ch1);

                final Child ch2 = new Child();
                ch2.GroupName = group_name;
                ch2.title = getString(R.string.set_alarm);
                ch2.enable = UserSettingINI.getAlarmEnable();
                ch2.connect_state = getString(R.string.disconnected);
                ch_list.add(ch2);
            } else if (group_name.equals("EXERCISE")) {
                final Child ch = new Child();
                ch.GroupName = group_name;
                ch.title = getString(R.string.aerobic);
                ch.content = getString(R.string.aerobic);
                ch_list.add(ch);

                final Child ch1 = new Child();
                ch1.GroupName = group_name;
                ch1.title = getString(R.string.training);
                ch1.content = getString(R.string.training);
                ch_list.add(ch1);
            } else if (group_name.equals("VERSION")) {
                // "1.0" is what the row shows if the package lookup throws.
                String versionName = "1.0";
                try {
                    // Reads versionName of this app's own package from the package manager.
                    versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                final Child ch = new Child();
                ch.GroupName = group_name;
                ch.title = getString(R.string.set_version);
                ch.content = versionName;
                ch_list.add(ch);
            }
            // The group is added even when its child list is empty.
            _group.setItems(ch_list);
            group_list.add(_group);
        }

        return group_list;
    }

    /**
     * Fills the five fields a profile row uses; sensor fields such as enable and connect_state are
     * left at their defaults.
     */
    private Child _CreateProfileChild(String GroupName, String title, String content, String tip, String unit) {
        final Child ch = new Child();
        ch.GroupName = GroupName;
        ch.title = title;
        ch.content = content;
        ch.tip = tip;
        ch.unit = unit;
        return ch;
    }

    private Dialog CreateEditDialog(final boolean isHeight, final String title) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final View dialogView = activity.getLayoutInflater()
                .inflate(R.layout.dialog_edit, null);

        builder.setView(dialogView).setTitle(title)
                .setPositiveButton("yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        EditText editText = (EditText) dialogView
                                .findViewById(R.id.dialog_et);
                        // Blank input is ignored. isHeight true stores the value as height, otherwise as
                        // weight, as typed and with no unit conversion.
                        if (!editText.getText().toString().trim().equals("")) {
                            final float value = Float.parseFloat(editText.getText()
                                    .toString());

                            if (isHeight) {
                                UserSettingINI.setHeight(value);
                            } else {
                                UserSettingINI.setWeight(value);
                            }

                        }
                    }
                });
        return builder.create();
    }

    /**
     * Starts a service with the device address in the extra that this app's services read;
     * failures are printed and not passed on.
     */
    private void _StartService(Class<?> serviceClass, String address) {
        try {
            final Intent service = new Intent(activity, serviceClass);
            service.putExtra("com.g.pulse.EXTRA_DEVICE_ADDRESS", address);
            activity.startService(service);
        } catch (Exception e) {
            if (e != null) {
                e.printStackTrace();
            }
        }
    }

    private void _StopService(Class<?> serviceClass) {
        final Intent service = new Intent(activity, serviceClass);
        activity.stopService(service);

        // Stopping a service also closes any open progress dialog, since no state broadcast may
        // follow.
        _DestroyDlg();
    }

    /**
     * Flag 0 leaves out BIND_AUTO_CREATE, so the binding does not start HRMService;
     * onServiceConnected runs only while the service is running.
     */
    private void _BindHRMService(String address) {
        Intent service = new Intent(activity, HRMService.class);
        activity.bindService(service, mHRMServiceConnection, 0);
    }

    /**
     * Same as the HRM binding: flag 0, so BikeService is not created by this call.
     */
    private void _BindBikeService(String address) {
        Intent service = new Intent(activity, BikeService.class);
        activity.bindService(service, mBikeServiceConnection, 0);
    }

    private Dialog CreateNumberDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        return builder.create();
    }

    /**
     * The two actions that mBroadcastReceiver handles; the receiver is registered locally in
     * onStart and removed in onStop.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.g.pulse.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.g.pulse.BROADCAST_ERROR");
        return intentFilter;
    }

    /**
     * Shows a progress message unless one is already open, in which case msg is ignored. Each
     * connection, disconnection, reconnecting or error callback later calls _DestroyDlg to close
     * it.
     */
    private void _ShowDlg(final String msg) {
        try {
            if (mProgressDialog == null) {
                mProgressDialog = new CustomProgressDialog(activity);
                // The object returned by create is the one shown; later dismissal goes through
                // Customdismiss on the stored mProgressDialog.
                final CustomProgressDialog realInstance = mProgressDialog.create(activity);
                realInstance.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface dialog) {
                    }
                });
                realInstance.setMessage(msg).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no dialog is open; clearing the field lets the next _ShowDlg open a new
     * one.
     */
    private void _DestroyDlg() {
        try {
            if (mProgressDialog != null) {
                mProgressDialog.Customdismiss();
                mProgressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An error for a device is handled as its disconnect; the message and error code are not shown
     * to the user.
     */
    public void onError(final String message, final int errorCode, String dev_mac, String dev_name) {
        onDeviceDisconnected(dev_mac, dev_name);
    }

    /**
     * Built with the default constructor, so it runs on the looper of the thread that creates the
     * fragment. For codes 0 to 2, msg.obj is a Boolean holding the requested switch state.
     */
    public Handler mSwitchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Code 0 is the HRM switch. Turning it on without a stored HRM address shows a pairing
            // prompt and turns the switch back off; turning it off is always accepted.
            if (msg.what == 0) {
                Boolean state = (Boolean) msg.obj;
                if ((DevInfoStore.getHrmMAC(activity)).isEmpty() && state) {
                    Toast.makeText(activity, getString(R.string.please_pair_device), Toast.LENGTH_LONG).show();
                    ExpAdapter.UpdateHRMSwitch(false);
                } else {
                    if (state) {
                        // The enable flag is stored before the reconnect attempt. The switch and the
                        // flag stay on only if the service is bound and StartReConnectDev accepts
                        // the address. The progress dialog then waits for a connection broadcast
                        // to close it.
                        UserSettingINI.setHrmEnable(true);

                        if (mHRMService != null && mHRMService.StartReConnectDev(DevInfoStore.getHrmMAC(activity))) {
                            _ShowDlg(getString(R.string.processing));
                            ExpAdapter.UpdateHRMSwitch(true);
                        } else {
                            UserSettingINI.setHrmEnable(false);
                            Toast.makeText(activity, getString(R.string.turn_on_error), Toast.LENGTH_LONG).show();
                            ExpAdapter.UpdateHRMSwitch(false);
                        }
                    } else {
                        // Turning off stores the flag and updates the switch even with no bound
                        // service; the reconnect is stopped only when the binder exists.
                        UserSettingINI.setHrmEnable(false);
                        ExpAdapter.UpdateHRMSwitch(false);
                        if (mHRMService != null)
                            mHRMService.StopReConnectDev();
                    }
                }
            } else if (msg.what == 1) {
                // Code 1 is the bike switch and follows the same steps as the HRM switch, using
                // the bike address and bike service.
                Boolean state = (Boolean) msg.obj;
                if ((DevInfoStore.getBikeMAC(activity)).isEmpty() && state) {
                    Toast.makeText(activity, getString(R.string.please_pair_device), Toast.LENGTH_LONG).show();
                    ExpAdapter.UpdateBikeSwitch(false);
                } else {
                    if (state) {
                        UserSettingINI.setBikeEnable(true);
                        if (mBikeService != null && mBikeService.StartReConnectDev(DevInfoStore.getBikeMAC(activity))) {
                            _ShowDlg(getString(R.string.processing));
                            ExpAdapter.UpdateBikeSwitch(true);
                        } else {
                            UserSettingINI.setBikeEnable(false);
                            Toast.makeText(activity, getString(R.string.turn_on_error), Toast.LENGTH_LONG).show();
                            ExpAdapter.UpdateBikeSwitch(false);
                        }
                    } else {
                        UserSettingINI.setBikeEnable(false);
                        ExpAdapter.UpdateBikeSwitch(false);

                        if (mBikeService != null)
                            mBikeService.StopReConnectDev();
                    }
                }
            } else if (msg.what == 2) {

                // Code 2 is the alarm switch. Unlike HRM and bike, turning it on has no success
                // check, no progress dialog and no switch update in this branch.
                Boolean state = (Boolean) msg.obj;
                if ((DevInfoStore.getAlarmMAC(activity)).isEmpty() && state) {
                    Toast.makeText(activity, getString(R.string.please_pair_device), Toast.LENGTH_LONG).show();
                    ExpAdapter.UpdateAlarmSwitch(false);
                } else {
                    if (state) {
                        UserSettingINI.setAlarmEnable(true);
                        BLEProximityBridge.Connect();
                    } else {
                        UserSettingINI.setAlarmEnable(false);
                        ExpAdapter.UpdateAlarmSwitch(false);
                        BLEProximityBridge.Disconnect();
                    }
                }
            } else if (msg.what == 100) { // HRM Device
                // Codes 100 to 102 open a scanner filtered by the service UUID of the device kind;
                // listenerScan later matches that UUID to store the pick in the right slot.
                mScandialog = ScannerFragment.getInstance(activity, HRMManager.HR_SERVICE_UUID, true, listenerScan);
                mScandialog.show(activity.getFragmentManager(), "");
            } else if (msg.what == 101) { // Bike Device
                mScandialog = ScannerFragment.getInstance(activity, BikeManager.CYCLING_SPEED_AND_CADENCE_SERVICE_UUID, true, listenerScan);
                mScandialog.show(activity.getFragmentManager(), "");
            } else if (msg.what == 102) { // Alarm Device
                mScandialog = ScannerFragment.getInstance(activity, BLEProximity.IMMEDIATE_ALERT_SERVICE_UUID, true, listenerScan);
                mScandialog.show(activity.getFragmentManager(), "");
            } else if (msg.what == 200) {
                // Code 200 stores exercise level 0 and shows the aerobic target range, 55 to 65
                // percent of maximum heart rate, in a larger toast.
                UserSettingINI.setExeLevel(0);
                ExpAdapter.UpdateExeLevel(0);
                String s = getString(R.string.aerobic) + "\nMHR 55%-65%";

                Toast toast = Toast.makeText(activity, s, Toast.LENGTH_SHORT);
                LinearLayout linearLayout = (LinearLayout) toast.getView();
                // A text toast may have no view of its own (Robolectric's; Android's from target 30).
                if (linearLayout != null)
                    ((TextView) linearLayout.getChildAt(0)).setTextSize(18);
                toast.show();
            } else if (msg.what == 201) {
                // Code 201 stores exercise level 1, the training range of 65 to 85 percent of
                // maximum heart rate.
                UserSettingINI.setExeLevel(1);
                ExpAdapter.UpdateExeLevel(1);
                String s = getString(R.string.training) + "\nMHR 65%-85%";

                Toast toast = Toast.makeText(activity, s, Toast.LENGTH_SHORT);
                LinearLayout linearLayout = (LinearLayout) toast.getView();
                // A text toast may have no view of its own (Robolectric's; Android's from target 30).
                if (linearLayout != null)
                    ((TextView) linearLayout.getChildAt(0)).setTextSize(18);
                toast.show();
            }
        }
    };

    /**
     * Finds which stored address the connected device has, checking bike, then HRM, then alarm,
     * and only the first match updates its row.
     */
    public void onDeviceConnected(final String target_dev_mac, String dev_name) {
        if (target_dev_mac.equals(DevInfoStore.getBikeMAC(activity))) {
            ExpAdapter.SetBikeConnectState(getString(R.string.connected));
            final String msg = String.format("%s %s", getString(R.string.set_csc), getString(R.string.connect_ok));
        } else if (target_dev_mac.equals(DevInfoStore.getHrmMAC(activity))) {
            ExpAdapter.SetHRMConnectState(getString(R.string.connected));
            final String msg = String.format("%s %s", getString(R.string.set_hrm), getString(R.string.connect_ok));
        } else if (target_dev_mac.equals(DevInfoStore.getAlarmMAC(activity))) {
            ExpAdapter.SetAlarmConnectState(getString(R.string.connected));

            final String msg = String.format("%s %s", getString(R.string.set_alarm), getString(R.string.connect_ok));
        }
        // The progress dialog is closed whether or not an address matched.
        _DestroyDlg();
    }

    /**
     * Same matching order as onDeviceConnected; exceptions, such as a broadcast with no address,
     * are printed and the dialog is still closed.
     */
    public void onDeviceDisconnected(final String target_dev_mac, String dev_name) {

        try {
            Log.e("GG", "Setting onDeviceDisconnected Invoke!!");
            if (target_dev_mac.equals(DevInfoStore.getBikeMAC(activity))) {
                ExpAdapter.SetBikeConnectState(getString(R.string.disconnected));
                final String msg = String.format("%s %s", getString(R.string.set_csc), getString(R.string.connect_fail));

            } else if (target_dev_mac.equals(DevInfoStore.getHrmMAC(activity))) {
                ExpAdapter.SetHRMConnectState(getString(R.string.disconnected));
                final String msg = String.format("%s %s", getString(R.string.set_hrm), getString(R.string.connect_fail));

            } else if (target_dev_mac.equals(DevInfoStore.getAlarmMAC(activity))) {
                ExpAdapter.SetAlarmConnectState(getString(R.string.disconnected));
                final String msg = String.format("%s %s", getString(R.string.set_alarm), getString(R.string.connect_fail));

            }
        } catch (Exception e) {
            if (e != null) {
                e.printStackTrace();
            }
        }
        _DestroyDlg();
    }

    /**
     * A reconnecting device turns its switch on, since the service is still trying that address.
     */
    public void onReConnecting(final String target_dev_mac) {

        try {

            if (target_dev_mac.equals(DevInfoStore.getBikeMAC(activity))) {
                ExpAdapter.UpdateBikeSwitch(true);

            } else if (target_dev_mac.equals(DevInfoStore.getHrmMAC(activity))) {
                ExpAdapter.UpdateHRMSwitch(true);

            } else if (target_dev_mac.equals(DevInfoStore.getAlarmMAC(activity))) {
                ExpAdapter.UpdateAlarmSwitch(true);

            }
        } catch (Exception e) {
            if (e != null) {
                e.printStackTrace();
            }
        }
        // Reconnecting counts as the end of the wait, so the progress dialog closes here too.
        _DestroyDlg();
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Dispatches local broadcasts: connection-state changes go to the three device
            // callbacks, errors go to onError.
            final String action = intent.getAction();

            if ("com.g.pulse.BROADCAST_CONNECTION_STATE".equals(action)) {
                // A missing state extra reads as 0 and is matched against the profile service's
                // constants like any other value.
                final int state = intent.getIntExtra("com.g.pulse.EXTRA_CONNECTION_STATE", 0);
                switch (state) {
                    // Connected and disconnected pass address and name; reconnecting only needs
                    // the address.
                    case BleProfileService.STATE_CONNECTED: { // connected
                        final String dev_mac = intent.getStringExtra("com.g.pulse.EXTRA_DEVICE_ADDRESS");
                        final String dev_name = intent.getStringExtra("com.g.pulse.EXTRA_DEVICE_NAME");
                        onDeviceConnected(dev_mac, dev_name);
                        break;
                    }

                    case BleProfileService.STATE_DISCONNECTED: { // disconnected
                        final String dev_mac = intent.getStringExtra("com.g.pulse.EXTRA_DEVICE_ADDRESS");
                        final String dev_name = intent.getStringExtra("com.g.pulse.EXTRA_DEVICE_NAME");
                        onDeviceDisconnected(dev_mac, dev_name);
                        break;
                    }

                    case BleProfileService.STATE_RECONNECTING: { // reconnecting
                        final String dev_mac = intent.getStringExtra("com.g.pulse.EXTRA_DEVICE_ADDRESS");
                        onReConnecting(dev_mac);
                        break;
                    }
                }
            } else if ("com.g.pulse.BROADCAST_ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.g.pulse.EXTRA_ERROR_MESSAGE");
                // A missing error code reads as 0; onError does not use it.
                final int errorCode = intent.getIntExtra("com.g.pulse.EXTRA_ERROR_CODE", 0);
                final String dev_mac = intent.getStringExtra("com.g.pulse.EXTRA_DEVICE_ADDRESS");
                final String dev_name = intent.getStringExtra("com.g.pulse.EXTRA_DEVICE_NAME");
                onError(message, errorCode, dev_mac, dev_name);
            }
        }
    };

    ScannerFragment.OnDeviceSelectedListener listenerScan = new ScannerFragment.OnDeviceSelectedListener() {

        @Override
        public void onDeviceSelected(BluetoothDevice dev) {
            // The UUID the open scanner was filtered by decides which device slot the selection
            // goes into.
            UUID ServiceUUID = mScandialog.GetUUID();
            // The alarm pick drops the current proximity link, stores the new address and name,
            // enables it and connects at once, with no wait for the old link to close.
            if (ServiceUUID.compareTo(BLEProximity.IMMEDIATE_ALERT_SERVICE_UUID) == 0) {
                BLEProximityBridge.Disconnect();
                DevInfoStore.setAlarmMAC(activity, dev.getAddress());
                DevInfoStore.setAlarmDevName(activity, dev.getName());
                // BLE Pair OK
                UserSettingINI.setAlarmEnable(true);
                ExpAdapter.UpdateAlarmSwitch(true);
                ExpAdapter.SetAlarmDevName(dev.getName());
                BLEProximityBridge.Connect();
            } else if (ServiceUUID.compareTo(BikeManager.CYCLING_SPEED_AND_CADENCE_SERVICE_UUID) == 0) {
                // Stopping the reconnect first lets the current bike link drop, which the check
                // below waits for. Without a bound service there is no link to wait for, and the
                // service picks the stored address up when it is bound again.
                if (mBikeService != null)
                    mBikeService.StopReConnectDev();
                // The old bike link must be gone before the new address is stored and the
                // reconnect starts. This checks up to 40 times, 250 ms apart on the main looper
                // so that the screen keeps running, about 10 s in all. If the service still
                // reports a connection after that, the checks end and the selected device is not
                // stored.
                mSwitchHandler.post(new Runnable() {
                    // Counts the checks already made: the first check runs at once from post, and
                    // each failed check reposts while ++i stays under 40, so the 40th check is the
                    // last, 39 × 250 ms = 9.75 s after the first.
                    int i = 0;
                    public void run() {

                        // A missing binder counts as no link, so the pick is stored at the first
                        // check.
                        if (mBikeService == null || !mBikeService.isDevConnected()) {
                            DevInfoStore.setBikeMAC(activity, dev.getAddress());
                            DevInfoStore.setBikeDevName(activity, dev.getName());
                            UserSettingINI.setBikeEnable(true);
                            ExpAdapter.SetBikeDevName(dev.getName());
                            ExpAdapter.UpdateBikeSwitch(true);

                            // The pairing screen opens once the new bike is stored and before the
                            // reconnect starts.
                            startActivity(new Intent(activity, DevicesPairBikeActivity2.class));

                            // The reconnect is given the new address directly, not read back from
                            // the store.
                            if (mBikeService != null)
                                mBikeService.StartReConnectDev(dev.getAddress());
                            return;
                        }
                        // wait ble disconnect
                        if (++i < 40)
                            mSwitchHandler.postDelayed(this, 250);
                    }
                });
            } else if (ServiceUUID.compareTo(HRMManager.HR_SERVICE_UUID) == 0) {
                // Stopping the reconnect first lets the current HRM link drop, which the check
                // below waits for.
                if (mHRMService != null)
                    mHRMService.StopReConnectDev();
                // Same wait as the bike branch: up to 40 checks 250 ms apart, about 10 s. If the
                // old HRM link is still up after that, nothing is stored and the switch is left
                // as it was.
                mSwitchHandler.post(new Runnable() {
                    // Same counter as the bike check: 40 checks in all, the last 9.75 s after the
                    // first.
                    int i = 0;
                    public void run() {

                        // As for the bike, no binder counts as no link; the HRM pick opens no
                        // extra screen.
                        if (mHRMService == null || !mHRMService.isDevConnected()) {
                            DevInfoStore.setHrmMAC(activity, dev.getAddress());
                            DevInfoStore.setHrmDevName(activity, dev.getName());
                            UserSettingINI.setHrmEnable(true);
                            ExpAdapter.UpdateHRMSwitch(true);
                            ExpAdapter.SetHRMDevName(dev.getName());

                            if (mHRMService != null)
                                mHRMService.StartReConnectDev(dev.getAddress());
                            return;
                        }
                        // wait ble disconnect
                        if (++i < 40)
                            mSwitchHandler.postDelayed(this, 250);
                    }
                });
            }
        }

        // Cancelling the scanner leaves stored devices and switches as they were.
        @Override
        public void onDialogCanceled() {
        }
    };

    /**
     * true maps to the first entry of the gender array and false to the second, the same order
     * CreateSexDialog uses when storing; a null Boolean throws on unboxing.
     */
    private String _getGenderString(Boolean _male) {
        String gender;
        final String[] mGender = getResources().getStringArray(R.array.gender);
        if (_male)
            gender = mGender[0];
        else gender = mGender[1];
        return gender;
    }

    /**
     * true maps to the metric label and false to the imperial one.
     */
    private String _getUnitString(Boolean _type) {
        String ret;
        final String[] mGender = getResources().getStringArray(R.array.gender);
        if (_type)
            ret = getString(R.string.metric_l);
        else ret = getString(R.string.imperial_l);
        return ret;
    }

    /**
     * Text dialog prefilled with the row's current content. On OK, non-blank input becomes the row
     * content and is stored according to the row title. Input that fails to parse is caught and
     * printed.
     */
    private Dialog CreateEditDialog(final Child ch, final int itype) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final View dialogView = activity.getLayoutInflater()
                .inflate(R.layout.dialog_edit, null);
        EditText editText = (EditText) dialogView.findViewById(R.id.dialog_et);
        editText.setInputType(itype);
        editText.setText(ch.content);
        builder.setView(dialogView).setTitle(ch.title)
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            EditText editText = (EditText) dialogView
                                    .findViewById(R.id.dialog_et);
                            if (!editText.getText().toString().trim().equals("")) {
                                final String temp = new String(editText.getText().toString());
                                ch.content = temp;

                                if (ch.title.equals(getString(R.string.set_name))) {
                                    // The name is stored exactly as typed, including surrounding
                                    // spaces, since only the blank check trims.
                                    UserSettingINI.setName(editText.getText().toString());
                                } else if (ch.title.equals(getString(R.string.set_heigh))) {

                                    // This dialog is only opened for height in metric mode, so the
                                    // value is stored as centimetres.
                                    final float value = Float.parseFloat(editText.getText().toString());
                                    UserSettingINI.setHeight(value);
                                    ExpAdapter.UpdateH(value);
                                    // getBMI reads the stored values, so BMI is updated after the
                                    // new value has been stored.
                                    ExpAdapter.UpdateBMI(getBMI());
                                } else if (ch.title.equals(getString(R.string.set_weight))) {
                                    float value;
                                    // Metric input is kilograms. Imperial input is pounds: the row
                                    // shows the number as typed, and it is converted with
                                    // Utility.getKG before storing so that the store stays in
                                    // kilograms.
                                    if (UserSettingINI.getUnitType()) {
                                        value = Float.parseFloat(editText.getText().toString());
                                        ExpAdapter.UpdateW(value);
                                    } else {
                                        value = Float.parseFloat(editText.getText().toString());
                                        ExpAdapter.UpdateW(value);

                                        value = Utility.getKG(value);
                                    }
                                    UserSettingINI.setWeight(value);
                                    ExpAdapter.UpdateBMI(getBMI());
                                }
                                // The Child objects were edited in place, so the list has to be
                                // told to redraw.
                                ExpAdapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            if (e != null) {
                                e.printStackTrace();
                            }
                        }

                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        return builder.create();
    }

    /**
     * Current feet and inches of the height pickers; seeded when the dialog is built and kept
     * current by the pickers' listeners, so OK reads the right values even if no picker was moved.
     */
    int mInch = 0;
    int mFeet = 0;

    private Dialog CreateEditDialogH(final Child ch, final int itype) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final View dialogView = activity.getLayoutInflater()
                .inflate(R.layout.dialog_edit2, null);

        final NumberPicker numPickerI = (NumberPicker) dialogView.findViewById(R.id.numberPickerI);
        final NumberPicker numPickerF = (NumberPicker) dialogView.findViewById(R.id.numberPickerf);


        // Feet range 3 to 8 and inches 0 to 12; both pickers start from the stored centimetres
        // converted by Utility.
        numPickerF.setMaxValue(8);
        numPickerF.setMinValue(3);
        numPickerF.setValue(Utility.getFeet(UserSettingINI.getHeight()));
        mFeet = Utility.getFeet(UserSettingINI.getHeight());

        numPickerI.setMaxValue(12);
        numPickerI.setMinValue(0);
        numPickerI.setValue(Utility.getInch(UserSettingINI.getHeight()).intValue());
        mInch = Utility.getInch(UserSettingINI.getHeight()).intValue();

        // Each listener copies the new picker value into the shared field read by the OK handler.
        numPickerF.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker view, int oldValue, int newValue) {
                mFeet = newValue;
            }
        });

        numPickerI.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker view, int oldValue, int newValue) {
                mInch = newValue;
            }
        });
        builder.setView(dialogView).setTitle(ch.title)
                .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (ch.title.equals(getString(R.string.set_heigh))) {

                                NumberPicker numPickerI = (NumberPicker) dialogView.findViewById(R.id.numberPickerI);
                                NumberPicker numPickerf = (NumberPicker) dialogView.findViewById(R.id.numberPickerf);

                                int feet = mFeet;
                                int inch = mInch;

                                // Worked example: 5 feet 9 inches gives 5 × 12 + 9 = 69 inches,
                                // which Utility.ItoCM turns into the stored centimetres.
                                int totalInches = (feet * 12) + inch;
                                float value = Utility.ItoCM(totalInches);
                                UserSettingINI.setHeight(value);

                                // Group 0, child 4 is the height row by the order in
                                // SetStandardGroups; reordering those children would make this
                                // write to another row.
                                Group _Group = ExpListItems.get(0);
                                Child chH = _Group.Items.get(4);
                                // The row shows whole inches from the pickers, for example 5'9''.
                                chH.content = String.format("%d'%d''", feet, inch);
                                // BMI is recomputed from the centimetres just stored.
                                ExpAdapter.UpdateBMI(getBMI());
                            }
                            ExpAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            if (e != null) {
                                e.printStackTrace();
                            }
                        }

                    }
                })
                .setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        return builder.create();
    }

    /**
     * Gender picker: choice 0 stores true and choice 1 stores false, matching the order
     * _getGenderString reads.
     */
    private Dialog CreateSexDialog(final Child ch) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.gender_h))

                .setItems(getResources().getStringArray(R.array.gender),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        UserSettingINI.setSex(true);
                                        break;
                                    case 1:
                                        UserSettingINI.setSex(false);
                                        break;
                                    default:
                                        break;
                                }
                                // The row text is read back from the stored value, so it always
                                // matches what was saved.
                                String gender = _getGenderString(UserSettingINI.getSex());

                                ch.content = gender;
                                ExpAdapter.notifyDataSetChanged();

                            }
                        });
        return builder.create();
    }

    /**
     * Unit picker: choice 0 is metric, 1 imperial. Only the display changes; stored height and
     * weight stay in centimetres and kilograms.
     */
    private Dialog CreateUnitDialog(final Child ch) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.set_unit))

                .setItems(new String[]{getString(R.string.metric_l), getString(R.string.imperial_l)},
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        UserSettingINI.setUnitType(true);
                                        break;
                                    case 1:
                                        UserSettingINI.setUnitType(false);
                                        break;
                                    default:
                                        break;
                                }
                                // Children 4 and 5 of group 0 are the height and weight rows, by
                                // the order in SetStandardGroups.
                                Group _Group = ExpListItems.get(0);
                                Child chH = _Group.Items.get(4);
                                Child chW = _Group.Items.get(5);
                                // The height and weight rows get new text and unit labels in the
                                // chosen system, converted from the stored metric values.
                                if (UserSettingINI.getUnitType()) {
                                    String hUnit = getString(R.string.unit_cm2);
                                    String wUnit = getString(R.string.kg);
                                    String heigh = String.valueOf(UserSettingINI.getHeight());

                                    chH.unit = hUnit;
                                    chH.content = heigh;

                                    chW.unit = wUnit;
                                    chW.content = String.format("%.1f", UserSettingINI.getWeight());

                                } else {
                                    String hUnit = getString(R.string.unit_inch2);
                                    String wUnit = getString(R.string.lbs);
                                    // Same feet and inches format as in SetStandardGroups, for
                                    // example 5'9''.
                                    String heigh = String.format("%d'%.0f''", Utility.getFeet(UserSettingINI.getHeight()),
                                            Utility.getInch(UserSettingINI.getHeight()));
                                    chH.unit = hUnit;
                                    chH.content = heigh;

                                    chW.unit = wUnit;
                                    chW.content = String.format("%.1f", Utility.getPound(UserSettingINI.getWeight()));
                                }
                                // The unit row itself is updated last, then the list is redrawn.
                                String type = _getUnitString(UserSettingINI.getUnitType());
                                ch.content = type;
                                ExpAdapter.notifyDataSetChanged();
                            }
                        });
        return builder.create();
    }

    /**
     * Date picker starting at the stored birthday, or at 1990-01-01 when none is stored; the
     * chosen date is stored as milliseconds and shown through Utility.getDateBirthday.
     */
    private Dialog CreateBirthdaytDialog(final Child ch) {

        int y = 0, m = 0, d = 0;

        long BirthDayL = UserSettingINI.getBirthDay();
        String birthday = Utility.getDateBirthday(BirthDayL);
        Date bt = new Date(BirthDayL);

        // A stored value of 0 means no birthday has been set.
        if (BirthDayL == 0) {
            // no birthday stored yet: default to 1990-01-01
            y = 1990;
            m = 0;
            d = 1;
        } else {
            // The Date getters use the local time zone; getYear counts from 1900 and getMonth is
            // zero-based, which is what DatePickerDialog expects.
            y = bt.getYear() + 1900;
            m = bt.getMonth();
            d = bt.getDate();
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
                new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {

                        // The picked day is stored as that day's local midnight.
                        Calendar c = Calendar.getInstance();
                        c.set(year, month, day, 0, 0, 0);
                        String dateString = Utility.getDateBirthday(c.getTimeInMillis());
                        UserSettingINI.setBirthDay(c.getTimeInMillis());
                        ch.content = dateString;
                        ExpAdapter.notifyDataSetChanged();
                    }
                }, y, m, d);


        return datePickerDialog;
    }

    private Float getBMI() {
        // Weight in kilograms divided by the square of height in metres (centimetres / 100). With
        // a height of 0 the float division gives Infinity, or NaN when weight is also 0, and that
        // text is what the BMI row shows.
        return UserSettingINI.getWeight() / (float) (Math.pow((UserSettingINI.getHeight() / 100f), 2f));
    }
}
