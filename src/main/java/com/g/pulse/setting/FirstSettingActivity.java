/*
 * Runs a five-page first-run setup wizard from one activity class: each page is a new instance
 * started with the "layout_position" extra, and setWidget inflates that page's layout and wires
 * its widgets. Tapping the picture on page 1 opens page 2. On pages 2 to 5 the right button saves
 * one value to UserSettingINI (sex, height, birthday, weight) and starts the next page; the last
 * one starts DevicesPairActivity instead. The left button finishes the instance, which brings back
 * the page below it on the back stack. Pages share data only through the stored preferences, such
 * as the unit choice from page 3, which picks the weight wheel shown on page 5.
 */
package com.g.pulse.setting;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.g.pulse.R;
import com.g.pulse.global.DialogCreater;
import com.g.pulse.global.Utility;
import com.g.pulse.setting.pair.DevicesPairActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FirstSettingActivity extends Navigation implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Height wheel on page 3 in whole centimetres, where index 0 is 100 cm.
     */
    private AbstractWheel edit_height;
    /**
     * Page 5 weight wheels, one in kilograms from 30 and one in pounds; only the one matching the
     * stored unit is visible.
     */
    private AbstractWheel edit_weight;
    private AbstractWheel edit_weight2;
    private ImageView firstLeftBtn, firstRightBtn;
    private Button buttonBirthday;
    private Spinner sp_sex;
    private TextView weight_unit,weight_unit2, heigh_unit, heigh_unit2;
    /**
     * Birthday being edited on page 4. It is set from onCreate's default, from a stored value or
     * from the date dialog, and the page 4 right button reads it.
     */
    private Calendar cBT = null;
    private Switch heigh_unitSwitch;

    /**
     * Feet-and-inch labels for 100 to 250 cm, filled on page 3 with no duplicates. footImperial
     * shows these entries, and both switchUnitHeight and the right button index into this list.
     */
    ArrayList<String> HeighList1 = new ArrayList<String>();
    ArrayList<String> HeighListMap = new ArrayList<String>();
    /**
     * Imperial height wheel on page 3, showing the entries of HeighList1.
     */
    private AbstractWheel footImperial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default birthday is 1 January 1990 at midnight, since Calendar months are zero-based. It
        // is saved when page 4 is left without picking a date while none is stored.
        cBT = Calendar.getInstance();
        cBT.set(1990, 0, 1, 0, 0, 0);
        int layoutPosition;

        Intent callingIntent = getIntent();
        // Pages are numbered 1 to 5, and a missing extra opens page 1.
        layoutPosition = callingIntent.getIntExtra("layout_position", 1);
        setWidget(layoutPosition);
    }

    /**
     * The right buttons of pages 2 to 5 share this listener. Each page's layout gives its button
     * its own id, so the case picks both the value to save and the next page.
     */
    private View.OnClickListener rightListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.first_rignt_btn2:
                    Intent intent = new Intent(FirstSettingActivity.this, FirstSettingActivity.class);
                    intent.putExtra("layout_position", 3);
                    // Only an item exactly equal to "MEN" stores true; any other selection stores
                    // false.
                    if (sp_sex.getSelectedItem().equals("MEN")) {
                        UserSettingINI.setSex(true);
                    } else {
                        UserSettingINI.setSex(false);
                    }
                    startActivity(intent);
                    break;
                case R.id.first_rignt_btn2_1:{
                    Intent intent1 = new Intent(FirstSettingActivity.this, FirstSettingActivity.class);
                    intent1.putExtra("layout_position", 4);

                    float cm;
                    // UNITTYPE was written when page 3 opened or by its switch, so it tells which
                    // height wheel is showing.
                    if(UserSettingINI.getUnitType()) {
                        int cmIdx = edit_height.getCurrentItem();
                        // NumericWheelAdapter starts at 100, so index 65 is 165 cm.
                        cm= cmIdx + 100;
                    }
                    else {
                        // A label such as 5'5'' loses its trailing '' and is split on ' into "5"
                        // and "5", giving 5*12 + 5 = 65 inches. That total goes to Utility.ItoCM,
                        // and its result is stored as the height.
                        String[] ImpA =HeighList1.get(footImperial.getCurrentItem()).replace("''", "").split("'");
                        float feetInch = Float.parseFloat(ImpA[0])*12,
                                Inch = Float.parseFloat(ImpA[1]);
                        cm = Utility.ItoCM(feetInch + Inch);
                    }
                    UserSettingINI.setHeight(cm);
                    startActivity(intent1);


                    break;
                }
                case R.id.first_right_btn3:
                    Intent intent2 = new Intent(FirstSettingActivity.this, FirstSettingActivity.class);
                    intent2.putExtra("layout_position", 5);
                    // Stores 1990-01-01 unless a birthday was stored or the date dialog changed
                    // cBT on this page.
                    UserSettingINI.setBirthDay(cBT.getTimeInMillis());
                    startActivity(intent2);
                    break;
                case R.id.first_right_btn4:
                    Intent intent3 = new Intent(FirstSettingActivity.this, DevicesPairActivity.class);

                    float w;
                    if(UserSettingINI.getUnitType()) {   //Kg
                        int idx = edit_weight.getCurrentItem();
                        // The weight is read from the wheel's label text rather than derived from
                        // the index, so the adapter's start value is not repeated here.
                        String val = ((NumericWheelAdapter)edit_weight.getViewAdapter()).getItemText(idx).toString();
                        w =Float.parseFloat(val);
                    }
                    else //Pound
                    {
                        int idx = edit_weight2.getCurrentItem();
                        String val = ((NumericWheelAdapter)edit_weight2.getViewAdapter()).getItemText(idx).toString();
                        // The pound reading is passed through Utility.getKG, and its result is
                        // stored under the same WEIGHT key the kilogram branch uses.
                        w = Utility.getKG(Float.parseFloat(val));
                    }
                    UserSettingINI.setWeight(w);
                    // Request code 101. onActivityResult in this class takes no action on the
                    // reply.
                    startActivityForResult(intent3, 101);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Finishing only this instance returns to the previous page, whose widgets still show the
     * choices made there.
     */
    private View.OnClickListener leftListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Opens a date picker at the stored birthday, or at 1 January 1990 when none is stored (0).
     */
    private View.OnClickListener birthdayListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            long BirthDayL = UserSettingINI.getBirthDay();
            Utility.getDateBirthday(BirthDayL);
            Date bt = new Date(BirthDayL);

            int year = 0, month = 0, day = 0;
            if(BirthDayL == 0){
                year = 1990;
                month = 0;
                day = 1;
            }
            else{
                // Date.getYear counts from 1900 and getMonth from 0, which matches the zero-based
                // month that DatePickerDialog expects.
                year = bt.getYear() + 1900;
                month = bt.getMonth();
                day = bt.getDate();
            }
            Calendar.getInstance();
            DatePickerDialog datePickerDialog = new DatePickerDialog(
                    FirstSettingActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view,
                                                  int year, int month,
                                                  int day) {
                                // The date is saved at once and cBT is updated, so the right
                                // button later stores this same date. Hour, minute and second are
                                // set to zero.
                                cBT.set(year, month, day, 0, 0, 0);
                                UserSettingINI.setBirthDay(cBT.getTimeInMillis());
                                buttonBirthday.setText(Utility.getDateBirthday(cBT.getTimeInMillis() ));
                            }
                        }, year, month, day);
             datePickerDialog.show();
        }
    };

    /**
     * Page 3 unit switch, where checked means metric. It stores UNITTYPE before calling
     * switchUnitHeight, because that method reads it to decide which way to convert.
     */
    private CompoundButton.OnCheckedChangeListener unitSwitchListener = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

            if(isChecked){
                UserSettingINI.setUnitType(true);
                heigh_unit.setVisibility(View.VISIBLE);
                heigh_unit2.setVisibility(View.GONE);
            }
            else {
                UserSettingINI.setUnitType(false);
                heigh_unit.setVisibility(View.GONE);
                heigh_unit2.setVisibility(View.VISIBLE);
            }
            switchUnitHeight();
        }
    };

    /**
     * Builds the page for position 1 to 5; any other value sets no layout. Each case fills only
     * the fields its page uses, and the rest stay null in that instance. The button wiring at the
     * end is guarded, so page 1, which assigns neither button, skips it.
     */
    private void setWidget(final int position) {
        switch (position) {
            case 1:
                /** Widget in first page **/
                setContentView(R.layout.activity_first_setting);

                ImageView im_first = (ImageView) findViewById(R.id.im_first);
                im_first.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(
                                FirstSettingActivity.this,
                                FirstSettingActivity.class);
                        intent.putExtra("layout_position", 2);
                        startActivity(intent);
                    }
                });
                // Shows an explanatory dialog with the completeness_info text and an OK label as
                // soon as page 1 opens.
                DialogCreater.createExplainDialog(this, null,
                        getString(R.string.completeness_info),
                        getString(R.string.ok), null);
                break;
            case 2:
                /** Widget in second page **/
                setContentView(R.layout.activity_first_setting2);
                /******* SET GENDER TO SPINNER **********/

                String[] items = getResources().getStringArray(
                        R.array.gender);

                sp_sex = (Spinner) findViewById(R.id.first_sp_sex);
                firstRightBtn = (ImageView) findViewById(R.id.first_rignt_btn2);
                firstLeftBtn = (ImageView) findViewById(R.id.first_left_btn2);

                // The same sex_spinner layout serves both the closed spinner and its drop-down
                // rows.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        this, R.layout.sex_spinner, items);
                adapter.setDropDownViewResource(R.layout.sex_spinner);
                sp_sex.setAdapter(adapter);

                break;
            case 3:
                setContentView(R.layout.activity_first_setting2_1);

                // Several centimetre values can format to the same label, and contains() keeps
                // each label only once. So the list may hold fewer than 151 entries, and its
                // indices need not follow centimetres one to one. For example, feet 5 with inch
                // 4.6 formats as 5'5''.
                for (int i = 100; i <= 250; i++) {
                    String Height = String.format("%d'%.0f''", Utility.getFeet(i), Utility.getInch(i));
                    if(!HeighList1.contains(Height)){
                        HeighList1.add(Height);
                    }
                }

                edit_height = (AbstractWheel) findViewById(R.id.first_edit_weight);
                heigh_unitSwitch = (Switch) findViewById(R.id.first_weight_unit_switch);
                firstRightBtn =  (ImageView) findViewById(R.id.first_rignt_btn2_1);
                firstLeftBtn = (ImageView) findViewById(R.id.first_left_btn2_1);
                heigh_unit = (TextView) findViewById(R.id.first_weight_unit);
                heigh_unit2 = (TextView) findViewById(R.id.first_weight_unit2);
                // Set before the listener is attached, so this initial state does not convert
                // the wheels. The page opens in metric, so UNITTYPE is stored to match it.
                heigh_unitSwitch.setChecked(true);
                UserSettingINI.setUnitType(true);
                heigh_unit.setText(getString(R.string.unit_cm1));
                heigh_unitSwitch.setOnCheckedChangeListener(unitSwitchListener);
                // Covers 100 to 250 cm inclusive, which is 151 items. Index 65 starts the wheel at
                // 165 cm, and cyclic mode lets it wrap from 250 back to 100.
                edit_height.setViewAdapter(new NumericWheelAdapter(this, 100, 250));
                edit_height.setCyclic(true);
                edit_height.setCurrentItem(65);

                footImperial = (AbstractWheel) findViewById(R.id.foot);
                String[] stockArr = new String[HeighList1.size()];
                stockArr = HeighList1.toArray(stockArr);

                ArrayWheelAdapter<String> adapter1 = new ArrayWheelAdapter<String> (this, stockArr);
                footImperial.setViewAdapter(adapter1);
                // Uses the same index as the cm wheel, but the label shown there depends on how
                // many duplicate labels were dropped below it.
                footImperial.setCurrentItem(65);

                break;
            case 4:
                /** Widget in 4th page **/
                setContentView(R.layout.activity_first_setting3);
                firstRightBtn =  (ImageView) findViewById(R.id.first_right_btn3);
                firstLeftBtn = (ImageView) findViewById(R.id.first_left_btn3);
                buttonBirthday = (Button) findViewById(R.id.buttonBirthday);
                buttonBirthday.setOnClickListener(birthdayListener);
                // A birthday stored before, on an earlier page 4 or run, is kept.
                if (UserSettingINI.getBirthDay() != 0)
                    cBT.setTimeInMillis(UserSettingINI.getBirthDay());
                break;
            case 5:
                setContentView(R.layout.activity_first_setting4);
                edit_weight = (AbstractWheel) findViewById(R.id.first_edit_weight);
                edit_weight2 = (AbstractWheel) findViewById(R.id.first_edit_weight2);
                firstRightBtn =  (ImageView) findViewById(R.id.first_right_btn4);
                firstLeftBtn = (ImageView) findViewById(R.id.first_left_btn4);
                weight_unit = (TextView) findViewById(R.id.first_weight_unit);
                weight_unit2 = (TextView) findViewById(R.id.first_weight_unit2);

                // The unit chosen on page 3 decides which weight wheel and label are shown; both
                // wheels are still set up below.
                if(UserSettingINI.getUnitType()) {       //KG
                    edit_weight.setVisibility(View.VISIBLE);
                    edit_weight2.setVisibility(View.GONE);
                    weight_unit.setVisibility(View.VISIBLE);
                    weight_unit2.setVisibility(View.GONE);
                }
                else{                       //Pound
                    edit_weight.setVisibility(View.GONE);
                    edit_weight2.setVisibility(View.VISIBLE);
                    weight_unit.setVisibility(View.GONE);
                    weight_unit2.setVisibility(View.VISIBLE);

                }

                edit_weight.setViewAdapter(new NumericWheelAdapter(this, 30, 250));
                edit_weight.setCyclic(true);
                // The wheel runs from 30 to 250 kg, so index 35 is 65 kg.
                edit_weight.setCurrentItem(35);

                // The pound bounds are 30 and 250 kg converted by Utility.getPound and truncated
                // to whole numbers. The start index is the converted 65 kg minus min, so this
                // wheel opens at that converted weight.
                int min = (int)Utility.getPound(30);
                int max = (int)Utility.getPound(250);
                edit_weight2.setViewAdapter(new NumericWheelAdapter(this, min, max));
                edit_weight2.setCyclic(true);
                int indx = (int)Utility.getPound(65) - min;
                edit_weight2.setCurrentItem(indx);

                UserSettingINI si = new UserSettingINI();

                break;
            default:
                break;
        }

        /** set right and left listener **/
        if (firstRightBtn != null)
            firstRightBtn.setOnClickListener(rightListener);
        if (firstLeftBtn != null)
            firstLeftBtn.setOnClickListener(leftListener);
    }

    /**
     * Replaces the container's fragment with a placeholder numbered from 1, since drawer positions
     * start at 0.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager
                .beginTransaction()
                .replace(R.id.container,
                        Navigation.PlaceholderFragment.newInstance(position + 1)).commit();
    }

    /**
     * Shows the title text and the custom icon on the action bar; onCreateOptionsMenu calls this
     * right after inflating the menu.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setIcon(getResources().getDrawable(
                R.drawable._3_action_bar_icon));

        actionBar.setTitle(getString(R.string.inti));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.first_setting, menu);
        restoreActionBar();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The settings item is consumed here with no further action; any other item goes to the
        // superclass.
        if (id == R.id.action_settings) {

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

    }


    /**
     * Carries the page 3 height across when the unit switch changes, reading the UNITTYPE just
     * stored by unitSwitchListener. Metric takes its value from the imperial wheel's label, and
     * imperial takes its value from the cm wheel.
     */
    private void switchUnitHeight(){
        if(UserSettingINI.getUnitType()){
            edit_height.setVisibility(View.VISIBLE);
            footImperial.setVisibility(View.GONE);

            // Parses the label the same way as the right button, so 6'0'' gives 72 inches.
            String[] ImpA =HeighList1.get(footImperial.getCurrentItem()).replace("''", "").split("'");
            float feetInch = Float.parseFloat(ImpA[0])*12,
                    Inch = Float.parseFloat(ImpA[1]);
            float cm = Utility.ItoCM(feetInch + Inch);
            int cmIdx;
            // Below 100 cm goes to index 0 and above 250 cm to index 149. Otherwise the cm value
            // is truncated, so 165.1 cm gives index 65.
            if(cm < 100)
                cmIdx = 0;
            else if(cm > 250)
                cmIdx = 149;
            else
                cmIdx = (int)cm - 100;
            edit_height.setCurrentItem(cmIdx);

        }
        else{
            edit_height.setVisibility(View.GONE);
            footImperial.setVisibility(View.VISIBLE);

            int cmIdx = edit_height.getCurrentItem();
            int cm= cmIdx + 100;
            // Built with the same format as HeighList1, from a cm value between 100 and 250, so
            // indexOf finds the label in the list.
            String Height = String.format("%d'%.0f''", Utility.getFeet(cm), Utility.getInch(cm));
            int inchIdx = HeighList1.indexOf(Height);
            footImperial.setCurrentItem(inchIdx);

        }
    }

    private int GetImperialIdx(int val){
        return 0;
    }
}
