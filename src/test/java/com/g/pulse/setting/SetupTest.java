/*
 * Drives the first-run profile pages of FirstSettingActivity, the sensor pairing screen and the
 * tire size screen under Robolectric, then checks what ended up in UserSettingINI and
 * DevInfoStore. A page is reached in one of two ways: next follows the activity a button started,
 * and page builds a page directly with the "layout_position" extra. Every click drains the main
 * looper, so posted work, dialogs and started activities exist before the next assertion. Pairing
 * needs a running scan before advertise can feed it a device, so each advertise follows a click on
 * a pair button.
 */
package com.g.pulse.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import antistatic.spinnerwheel.AbstractWheel;

import com.g.pulse.HomeStartActivity;
import com.g.pulse.Phone;
import com.g.pulse.R;
import com.g.pulse.global.DevInfoStore;
import com.g.pulse.setting.pair.DevicesPairActivity;
import com.g.pulse.setting.pair.DevicesPairBikeActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

/** Issue 7: the first-run setup pages and the pairing screen. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    /**
     * Advertising records handed to the scan callback, one per kind of sensor; the three differ
     * only in their sixth byte.
     */
    static final byte[] STRAP = {2, 1, 6, 3, 3, 0x0D, 0x18};
    static final byte[] BIKE = {2, 1, 6, 3, 3, 0x16, 0x18};
    static final byte[] KEYRING = {2, 1, 6, 3, 3, 0x02, 0x18};

    /**
     * Runs every task already due on the paused main looper; delayed tasks stay queued until the
     * clock is moved on, as idleFor does.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the activity that `from` started last, checking its class. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Takes the oldest started intent off the activity's queue, so each call checks one start;
        // if nothing was started the intent is null and the call throws a NullPointerException.
        // The intent is passed on so the new activity sees the same extras.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Builds a page directly and skips the earlier ones; following the walk in the first test,
     * page 3 is the height page, 4 the birthday page and 5 the weight page.
     */
    static Activity page(int n) {
        return Robolectric.buildActivity(FirstSettingActivity.class,
                new Intent().putExtra("layout_position", n)).setup().get();
    }

    /**
     * Clicks and then drains the looper, so the listener's posted work and any dialog or started
     * activity exist before the caller looks.
     */
    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static AbstractWheel wheel(Activity a, int id) {
        return (AbstractWheel) a.findViewById(id);
    }

    /** Advertises a device from the phone's scanner. */
    static BluetoothDevice advertise(String mac, String name, byte[] record) {
        // A scan must already be running: the device arrives through the LE scan callback
        // registered with the shadow adapter, with a fixed signal strength of -50, and the looper
        // is drained so the screen can react to it.
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(d).setName(name);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(d, -50, record);
        idle();
        return d;
    }

    /**
     * Walks from the default page through all five pages; wheel index 80 is expected to read as
     * 180 cm, weight index 40 as 70 kg and sex item 1 as false.
     */
    @Test
    public void firstRunWalksFivePagesAndStoresProfile() {
        Activity a = Robolectric.buildActivity(FirstSettingActivity.class).setup().get();
        click(a, R.id.im_first);
        a = next(a, FirstSettingActivity.class);
        ((Spinner) a.findViewById(R.id.first_sp_sex)).setSelection(1);
        click(a, R.id.first_rignt_btn2);
        a = next(a, FirstSettingActivity.class);
        wheel(a, R.id.first_edit_weight).setCurrentItem(80);
        click(a, R.id.first_rignt_btn2_1);
        a = next(a, FirstSettingActivity.class);
        click(a, R.id.buttonBirthday);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so 4 is May; the stored birthday is expected at midnight of that
        // day, which the string below checks as hour 0.
        dialog.getDatePicker().updateDate(1985, 4, 20);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(a, R.id.first_right_btn3);
        a = next(a, FirstSettingActivity.class);
        wheel(a, R.id.first_edit_weight).setCurrentItem(40);
        click(a, R.id.first_right_btn4);
        // The last page must hand over to the pairing screen rather than start another page.
        assertEquals(DevicesPairActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        assertFalse(UserSettingINI.getSex());
        assertEquals(180f, UserSettingINI.getHeight(), 0f);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(UserSettingINI.getBirthDay());
        assertEquals("1985-4-20 0", c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-"
                + c.get(Calendar.DAY_OF_MONTH) + " " + c.get(Calendar.HOUR_OF_DAY));
        assertEquals(70f, UserSettingINI.getWeight(), 0f);
    }

    /**
     * Flips the height page to feet and inches and then the weight page to pounds, checking the
     * stored values after conversion to cm and kg.
     */
    @Test
    public void imperialUnitsAreStoredInCmAndKg() {
        Activity a = page(3);
        AbstractWheel cm = wheel(a, R.id.first_edit_weight), feet = wheel(a, R.id.foot);
        cm.setCurrentItem(80);
        ((Switch) a.findViewById(R.id.first_weight_unit_switch)).setChecked(false);
        // Unchecking the switch is expected to store the imperial unit at once, before any button
        // is pressed.
        assertFalse(UserSettingINI.getUnitType());
        // the chosen 180 cm carries over to the feet and inches wheel
        assertEquals("5'11''", feet.getViewAdapter().getItemText(feet.getCurrentItem()));
        // Labels are looked up, so the test does not depend on where the feet wheel's items start.
        feet.setCurrentItem(indexOf(feet, "6'2''"));
        click(a, R.id.first_rignt_btn2_1);
        // 74 × 2.54 = 187.96, which must be stored as 188.
        assertEquals(188f, UserSettingINI.getHeight(), 0f); // 74 in

        a = page(5);
        AbstractWheel pounds = wheel(a, R.id.first_edit_weight2);
        // With the unit still imperial from the switch above, a newly built weight page must show
        // the pounds wheel and hide the kg one.
        assertEquals(View.VISIBLE, pounds.getVisibility());
        assertEquals(View.GONE, wheel(a, R.id.first_edit_weight).getVisibility());
        pounds.setCurrentItem(indexOf(pounds, "154"));
        click(a, R.id.first_right_btn4);
        assertEquals(69.84f, UserSettingINI.getWeight(), 0.01f);
    }

    /**
     * A unit stored through setUnitType alone must not change the wheels a new page shows, and
     * leaving the birthday page without picking a date must keep the stored birthday.
     */
    @Test
    public void newPagesKeepTheUnitShownAndTheStoredBirthday() {
        UserSettingINI.setUnitType(false); // from an earlier run
        click(page(3), R.id.first_rignt_btn2_1);
        assertEquals(165f, UserSettingINI.getHeight(), 0f); // the cm wheel shown
        assertEquals(View.VISIBLE, wheel(page(5), R.id.first_edit_weight).getVisibility()); // kg

        Calendar c = Calendar.getInstance();
        // Calendar.set leaves the milliseconds of now in place, so the exact comparison below also
        // catches a birthday rebuilt from its date fields.
        c.set(1985, 4, 20, 0, 0, 0);
        UserSettingINI.setBirthDay(c.getTimeInMillis());
        click(page(4), R.id.first_right_btn3); // no date picked on this page
        assertEquals(c.getTimeInMillis(), UserSettingINI.getBirthDay());
    }

    /**
     * Finds a label's index by comparing it with each item's text; contentEquals compares the
     * adapter's CharSequence as text, and an absent label fails the test with the label as
     * message.
     */
    private static int indexOf(AbstractWheel w, String label) {
        for (int i = 0; i < w.getViewAdapter().getItemsCount(); i++)
            if (label.contentEquals(w.getViewAdapter().getItemText(i)))
                return i;
        throw new AssertionError(label);
    }

    /**
     * Each pair button is expected to store the advertised device's MAC and name, set its enable
     * flag and leave the button selected.
     */
    @Test
    public void pairingFindsAndStoresEachSensor() throws Exception {
        new Phone();
        Activity a = Robolectric.buildActivity(DevicesPairActivity.class).setup().get();
        idle();
        click(a, R.id.pair_hrm_btn);
        advertise("00:11:22:33:44:01", "Strap", STRAP);
        click(a, R.id.pair_bike_btn);
        advertise("00:11:22:33:44:02", "Cadence", BIKE);
        // Pairing the bike sensor starts the tire size screen; next checks this and takes the
        // intent off the queue.
        next(a, DevicesPairBikeActivity2.class);
        click(a, R.id.pair_alarm_btn);
        advertise("00:11:22:33:44:03", "Keyring", KEYRING);

        assertEquals("00:11:22:33:44:01 Strap", DevInfoStore.getHrmMAC(a) + " " + DevInfoStore.getHrmDevName(a));
        assertEquals("00:11:22:33:44:02 Cadence", DevInfoStore.getBikeMAC(a) + " " + DevInfoStore.getBikeDevName(a));
        assertEquals("00:11:22:33:44:03 Keyring", DevInfoStore.getAlarmMAC(a) + " " + DevInfoStore.getAlarmDevName(a));
        assertTrue(UserSettingINI.getHrmEnable() && UserSettingINI.getBikeEnable() && UserSettingINI.getAlarmEnable());
        for (int id : new int[]{R.id.pair_hrm_btn, R.id.pair_bike_btn, R.id.pair_alarm_btn})
            assertTrue(a.findViewById(id).isSelected());
        // No scan may still be registered once the three sensors are found.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    /**
     * The record differs from STRAP only in its third byte and must be ignored; after five seconds
     * of looper time the scan must have stopped, the dialog closed and nothing been stored or
     * selected.
     */
    @Test
    public void strapThatIsNotDiscoverableIsNotPairedAndScanEndsAfterFiveSeconds() throws Exception {
        new Phone();
        Activity a = Robolectric.buildActivity(DevicesPairActivity.class).setup().get();
        click(a, R.id.pair_hrm_btn);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        advertise("00:11:22:33:44:01", "Strap", new byte[]{2, 1, 4, 3, 3, 0x0D, 0x18});
        // Moves the looper clock on by five seconds and runs the delayed tasks due by then; the
        // scan is expected to end within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", DevInfoStore.getHrmMAC(a));
        assertFalse(a.findViewById(R.id.pair_hrm_btn).isSelected());
    }

    /**
     * Without BLE support and with the adapter off, the screen is expected to finish during setup.
     */
    @Test
    public void pairingScreenWithoutBleOnlyCloses() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity a = Robolectric.buildActivity(DevicesPairActivity.class).setup().get();
        assertTrue(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity()); // no request to turn Bluetooth on
    }

    /**
     * Choosing 700x23C by its label and confirming must store 2096 as the tire size and close the
     * screen.
     */
    @Test
    public void tireSizeChoiceIsStored() {
        Activity a = Robolectric.buildActivity(DevicesPairBikeActivity2.class).setup().get();
        AbstractWheel w = wheel(a, R.id.tire_size_wheel);
        w.setCurrentItem(indexOf(w, "700x23C"));
        click(a, R.id.pair_bike_yes_btn);
        assertEquals(2096, UserSettingINI.getTireSize());
        assertTrue(a.isFinishing());
    }

    /**
     * Yes must open the home screen, finish the pairing screen, clear the first-startup flag and
     * store the current year and week of year joined by a colon.
     */
    @Test
    public void yesLeadsHomeWithSetupDone() throws Exception {
        new Phone();
        // With this flag cleared, the user-data question that UploadTest answers is not shown, so
        // yes leads straight home.
        UserSettingINI.setAskRecordUserData(false);
        Activity a = Robolectric.buildActivity(DevicesPairActivity.class).setup().get();
        click(a, R.id.pair_yes_btn);
        next(a, HomeStartActivity.class);
        assertTrue(a.isFinishing());
        assertFalse(UserSettingINI.getFirstStartup());
        Calendar c = Calendar.getInstance();
        assertEquals(c.get(Calendar.YEAR) + ":" + c.get(Calendar.WEEK_OF_YEAR), UserSettingINI.getFirstStartupYearWeek());
    }
}
