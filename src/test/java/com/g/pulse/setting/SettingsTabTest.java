/*
 * Runs the settings tab of HomeStartActivity under Robolectric and checks what each edit stores
 * through UserSettingINI and DevInfoStore and what the rows then show. It also checks the
 * advertising data rules of ScannerServiceParser. open builds the activity, delivers service
 * starts, selects tab 3 and expands one group of the expandable list; row, tap, type and ok then
 * reach children by group and child index. Each row is scrolled into view before use, because only
 * visible children have views. The parser tests call the static decoders directly on built byte
 * arrays.
 */
package com.g.pulse.setting;

import static com.g.pulse.setting.SetupTest.advertise;
import static com.g.pulse.setting.SetupTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.NumberPicker;
import android.widget.TabHost;
import android.widget.TextView;

import com.g.pulse.HomeStartActivity;
import com.g.pulse.Phone;
import com.g.pulse.R;
import com.g.pulse.alarm.BLEProximity;
import com.g.pulse.global.DevInfoStore;
import com.g.pulse.global.ScannerServiceParser;
import com.g.pulse.hrm.HRMManager;
import com.g.pulse.hrm.HeartRateTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Calendar;
import java.util.UUID;

/** Issue 7: the settings tab (HomeStartActivity tab 3) and the advertising data rules. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

    private HomeStartActivity a;
    private ExpandableListView list;

    /**
     * Group 0 holds the profile, 1 the sensors and 2 the exercise levels, as the tests below use
     * them.
     */
    private void open(int group) throws Exception {
        Phone phone = new Phone();
        a = Robolectric.buildActivity(HomeStartActivity.class).setup().get();
        // Lets started services run, then idles so bound-service callbacks arrive before the tab
        // is opened.
        phone.deliverStarts();
        idle();
        ((TabHost) a.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).performClick();
        idle();
        list = (ExpandableListView) a.findViewById(R.id.exp_list);
        list.expandGroup(group);
        idle();
    }

    /** The on-screen view of a child row, scrolled into view. */
    private View row(int group, int child) {
        // Packs (group, child) and converts it to a flat list position, which counts group headers
        // as rows.
        int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.setSelection(pos);
        idle();
        // getChildAt counts only visible views, so the flat position is made relative to the first
        // visible one.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    private String text(int group, int child, int id) {
        return ((TextView) row(group, child).findViewById(id)).getText().toString();
    }

    /** Taps a profile row and returns the dialog it opens. */
    private AlertDialog tap(int child) {
        int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
        // Clicks through the list so its item-click listener sees the flat position and the child
        // id.
        list.performItemClick(row(0, child), pos, child);
        idle();
        // The dialog the tap opened is the latest one shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void type(int child, String value) {
        AlertDialog d = tap(child);
        ((EditText) d.findViewById(R.id.dialog_et)).setText(value);
        ok(d);
    }

    private static void ok(AlertDialog d) {
        // The positive button applies the value; idling lets the row refresh.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String content(int child) {
        return text(0, child, R.id.set_profile_content);
    }

    @Test
    public void profileEditsAreStoredAndBmiFollows() throws Exception {
        open(0);
        type(0, "Rider");
        assertEquals("Rider", UserSettingINI.getName());
        assertEquals("Rider", content(0));

        // Item 1 of the sex dialog is women, stored as false.
        shadowOf(tap(2)).clickOnItem(1);
        idle();
        assertFalse(UserSettingINI.getSex());
        assertEquals("WOMEN", content(2));

        DatePickerDialog date = (DatePickerDialog) tap(3);
        // Months are zero-based, so 4 is May; the stored birth day keeps the same fields.
        date.getDatePicker().updateDate(1985, 4, 20);
        ok(date);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(UserSettingINI.getBirthDay());
        assertEquals("1985-4-20", c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH));

        type(4, "180");
        assertEquals(180f, UserSettingINI.getHeight(), 0f);
        type(5, "81");
        assertEquals(81f, UserSettingINI.getWeight(), 0f);
        // The BMI text is formatted with the device locale and one decimal, so the expectation is
        // formatted the same way.
        assertEquals(String.format("%.1f", 25.0f), content(6)); // 81 / 1.8^2
    }

    @Test
    public void imperialUnitShowsFeetAndPoundsAndStoresCmAndKg() throws Exception {
        // Stored in centimetres and kilograms before the activity opens.
        UserSettingINI.setHeight(180);
        UserSettingINI.setWeight(70);
        open(0);
        // Item 1 of the unit dialog is imperial, stored as false.
        shadowOf(tap(1)).clickOnItem(1);
        idle();
        assertFalse(UserSettingINI.getUnitType());
        // 180 cm is about 70.9 in, shown rounded as 5 ft 11 in.
        assertEquals("5'11''", content(4));
        // 70 kg is about 154.3 lb.
        assertEquals(String.format("%.1f", 154.3f), content(5));

        AlertDialog d = tap(4);
        // Feet and inches each have their own picker.
        pick((NumberPicker) d.findViewById(R.id.numberPickerf), 6);
        pick((NumberPicker) d.findViewById(R.id.numberPickerI), 2);
        ok(d);
        // 74 × 2.54 = 187.96 cm, stored as 188.
        assertEquals(188f, UserSettingINI.getHeight(), 0f); // 74 in
        assertEquals("6'2''", content(4));

        type(5, "176");
        // 176 is entered in pounds and stored in kilograms, about 79.82.
        assertEquals(79.82f, UserSettingINI.getWeight(), 0.01f);
        assertEquals(String.format("%.1f", 22.6f), content(6)); // 79.8 / 1.88^2
    }

    /** Turns a picker as a finger would, so that its change listener hears it. */
    private static void pick(NumberPicker p, int value) {
        // Calls the picker's private setter with notify set to true, so the dialog's change
        // listener updates as it would on a real turn.
        ReflectionHelpers.callInstanceMethod(p, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    @Test
    public void sensorSwitchWithoutPairedSensorTurnsBackOff() throws Exception {
        open(1);
        // No strap address is stored, so switching on cannot succeed.
        row(1, 0).findViewById(R.id.switch_sensor).performClick();
        idle();
        assertEquals(a.getString(R.string.please_pair_device), ShadowToast.getTextOfLatestToast());
        // The row is fetched again; the switch is unchecked and the setting stays off.
        assertFalse(((CompoundButton) row(1, 0).findViewById(R.id.switch_sensor)).isChecked());
        assertFalse(UserSettingINI.getHrmEnable());
    }

    @Test
    public void scanDialogFindsNewStrapAndStoresIt() throws Exception {
        open(1);
        row(1, 0).findViewById(R.id.buttonScan).performClick();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // A strap advertises while the scan dialog is open; SetupTest.STRAP is its advertising
        // data.
        advertise("00:11:22:33:44:01", "Strap", SetupTest.STRAP);
        // Each entry shows the name and the address on two lines.
        assertEquals("Strap\n00:11:22:33:44:01", d.getListView().getAdapter().getItem(0));
        shadowOf(d).clickOnItem(0);
        idle();
        // Choosing the entry closes the dialog, stores the address and name, and turns HRM on.
        assertFalse(d.isShowing());
        assertEquals("00:11:22:33:44:01", DevInfoStore.getHrmMAC(a));
        assertEquals("Strap", DevInfoStore.getHrmDevName(a));
        assertTrue(UserSettingINI.getHrmEnable());
        assertEquals("Strap", text(1, 0, R.id.textViewDevName));
        assertTrue(((CompoundButton) row(1, 0).findViewById(R.id.switch_sensor)).isChecked());
    }

    /**
     * Application context used by the tests to read and write DevInfoStore.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Opens the HRM row's scanner, lets a strap advertise and picks it. */
    private void pickStrap(String mac) {
        row(1, 0).findViewById(R.id.buttonScan).performClick();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Entry 0 is the only device advertising, and it is the one picked.
        advertise(mac, "Strap", SetupTest.STRAP);
        shadowOf(d).clickOnItem(0);
        idle();
    }

    @Test
    public void sensorRowsWorkWhileTheServicesAreGone() throws Exception {
        // Both sensors have stored addresses, so the switch failures below come from the dropped
        // services.
        DevInfoStore.setHrmMAC(ctx, "00:11:22:33:44:01");
        DevInfoStore.setBikeMAC(ctx, "00:11:22:33:44:02");
        open(1);
        // the system drops both services, as it may while they run
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof SettingFragment)
                for (String c : new String[]{"mHRMServiceConnection", "mBikeServiceConnection"})
                    ReflectionHelpers.<ServiceConnection>getField(f, c).onServiceDisconnected(null);
        // Child 0 is the heart-rate row and child 1 the bike row; each tries to switch on, shows
        // turn_on_error and stays unchecked.
        for (int child = 0; child < 2; child++) {
            row(1, child).findViewById(R.id.switch_sensor).performClick();
            idle();
            assertEquals(a.getString(R.string.turn_on_error), ShadowToast.getTextOfLatestToast());
            assertFalse(((CompoundButton) row(1, child).findViewById(R.id.switch_sensor)).isChecked());
        }
        // Scanning still works and stores the new strap while no service is bound.
        pickStrap("00:11:22:33:44:03");
        assertEquals("00:11:22:33:44:03", DevInfoStore.getHrmMAC(ctx));
    }

    @Test
    public void newStrapIsStoredOnceTheOldLinkDropsWhileTheScreenRuns() throws Exception {
        String old = "00:11:22:33:44:05";
        DevInfoStore.setHrmMAC(ctx, old);
        UserSettingINI.setHrmEnable(true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(old);
        // No body sensor location this time; the app connects to this strap when the tab opens.
        HeartRateTest.peer(device, HRMManager.HR_SERVICE_UUID, 0x2A37, false);
        open(1);
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(old);
        idle();
        // the old strap reports the drop of its link only later
        BluetoothGattCallback appCallback = shadowOf(gatt).getGattCallback();
        // A no-op callback takes the shadow's later events, so the app hears of the link's end
        // only through the call below.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {});
        pickStrap("00:11:22:33:44:01");
        // While the old link is still up, the old address stays stored.
        assertEquals(old, DevInfoStore.getHrmMAC(ctx));
        appCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // 250 ms after the drop is reported, the new address is stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals("00:11:22:33:44:01", DevInfoStore.getHrmMAC(ctx));
    }

    @Test
    public void newWeekKeepsLastWeeksGoalApart() throws Exception {
        int w = Calendar.getInstance().get(Calendar.WEEK_OF_YEAR);
        // Stores a goal tagged with next week's number, wrapping 52 to 1, and the value 3.
        UserSettingINI.setWeekGoalVal(w % 52 + 1 + ":3");
        open(0);
        // On open, the goal for a week other than the current one moves to last week with a third
        // field of 0, and this week starts at 0 under the current week number.
        assertEquals(w % 52 + 1 + ":3:0", UserSettingINI.getLastWeekGoalVal());
        assertEquals(w + ":0", UserSettingINI.getWeekGoalVal());
    }

    @Test
    public void exerciseLevelIsSelectedAndStored() throws Exception {
        open(2);
        // Row 1 of group 2 is the training level.
        row(2, 1).performClick();
        idle();
        assertEquals(1, UserSettingINI.getExeLevel());
        // The toast names the level and its heart-rate range.
        assertEquals(a.getString(R.string.training) + "\nMHR 65%-85%", ShadowToast.getTextOfLatestToast());
        // the chosen level is shown in blue, the other in black
        assertEquals(Color.BLUE, ((TextView) row(2, 1).findViewById(R.id.set_version_title)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) row(2, 0).findViewById(R.id.set_version_title)).getCurrentTextColor());
    }

    /**
     * Heart Rate service UUID, the target in the parser tests.
     */
    private static final UUID HR = HRMManager.HR_SERVICE_UUID;

    private static boolean available(UUID uuid, boolean discoverable, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = (byte) bytes[i];
        // The first argument is passed as null; the result tells whether the data offers the given
        // service, checking the discoverable flags only when asked.
        return ScannerServiceParser.decodeDeviceAvailable(null, data, uuid, discoverable);
    }

    @Test
    public void parserReadsSixteenAndHundredTwentyEightBitLists() {
        // partial 16-bit list: Battery (0x180F), then Heart Rate
        assertTrue(available(HR, true, 2, 1, 6, 5, 2, 0x0F, 0x18, 0x0D, 0x18));
        // The same data does not offer the immediate alert service.
        assertFalse(available(BLEProximity.IMMEDIATE_ALERT_SERVICE_UUID, true, 2, 1, 6, 5, 2, 0x0F, 0x18, 0x0D, 0x18));
        // complete 128-bit list holding 0000180D-0000-1000-8000-00805F9B34FB, little endian
        int[] hr128 = {2, 1, 6, 17, 7, 0xFB, 0x34, 0x9B, 0x5F, 0x80, 0, 0, 0x80, 0, 0x10, 0, 0, 0x0D, 0x18, 0, 0};
        assertTrue(available(HR, true, hr128));
        byte[] b = new byte[hr128.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) hr128[i];
        // IsHRS accepts the 128-bit form too.
        assertTrue(ScannerServiceParser.IsHRS(b));
        // The heart-rate data matches neither the cycling check nor the keyring check.
        assertFalse(ScannerServiceParser.IsCSCS(b) || ScannerServiceParser.IsKeyring(b));
        // SetupTest's BIKE and KEYRING data each pass their own check.
        assertTrue(ScannerServiceParser.IsCSCS(SetupTest.BIKE) && ScannerServiceParser.IsKeyring(SetupTest.KEYRING));
    }

    @Test
    public void parserNeedsDiscoverableFlagWhenAskedAndWellFormedData() {
        // flags 0x04 (BR/EDR not supported) mark neither limited nor general discoverable
        assertFalse(available(HR, true, 2, 1, 4, 3, 3, 0x0D, 0x18));
        // With discoverable false, the flags are not checked.
        assertTrue(available(HR, false, 2, 1, 4, 3, 3, 0x0D, 0x18));
        assertTrue(available(HR, true, 2, 1, 1, 3, 3, 0x0D, 0x18)); // limited discoverable
        assertFalse(available(HR, true, 3, 3, 0x0D, 0x18)); // no flags at all
        // a structure longer than the data, a zero length before the list, no data
        assertFalse(available(HR, true, 2, 1, 6, 5, 3, 0x0D, 0x18));
        // With a zero-length structure before the list, the data is rejected.
        assertFalse(available(HR, true, 2, 1, 6, 0, 3, 3, 0x0D, 0x18));
        // Null data yields false rather than an exception.
        assertFalse(ScannerServiceParser.decodeDeviceAvailable(null, null, HR, false));
    }
}
