/*
 * Plays a heart-rate strap to the app through Robolectric's Bluetooth shadows and checks what the
 * running and settings screens show. peer describes the strap's service so that the app's own
 * connect and discovery find it. start stores the address, starts the home activity and the
 * delivered service starts, then reports the link as up. send calls the app's GATT callback with
 * raw measurement bytes. gatt and meas are set by start and used by send, so start must run first.
 */
package com.g.pulse.hrm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.g.pulse.HomeStartActivity;
import com.g.pulse.Phone;
import com.g.pulse.R;
import com.g.pulse.bike.BikeFragment;
import com.g.pulse.global.DevInfoStore;
import com.g.pulse.setting.UserSettingINI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;

/** Issue 4: a heart-rate strap, played through Robolectric's Bluetooth shadows, seen on the screens. */
@RunWith(RobolectricTestRunner.class)
public class HeartRateTest {
    static final String MAC = "00:11:22:33:44:55";
    private HomeStartActivity home;
    private Phone phone;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic meas;

    @Before
    public void reset() {
        // These static fields keep their value between tests, so each test resets the recording
        // state to 0.
        RunningFragment.RecordState = 0;
        BikeFragment.RecordState = 0;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GATT peer offering one service whose measurement characteristic notifies. */
    public static BluetoothGattCharacteristic peer(BluetoothDevice device, UUID service, int measUuid, boolean location) {
        BluetoothGattService svc = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // 0x2A37, passed from start, is the standard Heart Rate Measurement characteristic, notify
        // only.
        BluetoothGattCharacteristic meas = new BluetoothGattCharacteristic(uuid(measUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // 0x2902 is the client characteristic configuration descriptor; the app must write it to
        // turn notifications on, which the first test checks.
        meas.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902),
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        svc.addCharacteristic(meas);
        if (location) {
            // Optional body sensor location characteristic, readable, with value 1.
            BluetoothGattCharacteristic loc = new BluetoothGattCharacteristic(uuid(0x2A38),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            loc.setValue(new byte[]{1});
            svc.addCharacteristic(loc);
        }
        // Runs when the app connects, so service discovery finds svc and notification on meas is
        // allowed.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            shadowOf(g).addDiscoverableService(svc);
            shadowOf(g).allowCharacteristicNotification(meas);
        });
        return meas;
    }

    static UUID uuid(int id) {
        // Places a 16-bit id into the Bluetooth base UUID: 0x2902 gives
        // 00002902-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805f9b34fb", id));
    }

    /** Stores the strap, starts the home screen as the app does and lets the strap accept the link. */
    private void start(String mac) throws Exception {
        DevInfoStore.setHrmMAC(UserSettingINI.getContext(), mac);
        UserSettingINI.setHrmEnable(true);
        BluetoothDevice device = null;
        // checkBluetoothAddress accepts only upper-case hex, so "aa:bb:cc:dd:ee:01" gets no
        // device, no peer and no link.
        if (BluetoothAdapter.checkBluetoothAddress(mac)) {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
            meas = peer(device, HRMManager.HR_SERVICE_UUID, 0x2A37, true);
        }
        phone = new Phone();
        home = Robolectric.buildActivity(HomeStartActivity.class).setup().get();
        // Lets the services the activity started run before idling.
        phone.deliverStarts();
        idle();
        if (device != null) {
            // The first GATT the app opened on the device; notifyConnection then reports it
            // connected.
            gatt = shadowOf(device).getBluetoothGatts().get(0);
            shadowOf(gatt).notifyConnection(mac);
            idle();
        }
    }

    private void send(byte... value) {
        // The flags byte comes first: 0 means the rate follows in one byte, 1 means two bytes
        // little endian, so 150, 0 reads as 150.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, meas, value);
        idle();
    }

    private String bpm() {
        return ((TextView) home.findViewById(R.id.running_health_bpm)).getText().toString();
    }

    private void openRunning() {
        home.optionS.performClick(); // start -> bike
        idle();
        home.optionB.performClick(); // bike -> running
        idle();
    }

    @Test
    public void strapValuesShowOnRunningScreen() throws Exception {
        start(MAC);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, meas.getDescriptor(uuid(0x2902)).getValue());
        openRunning();
        // No value has arrived yet, so the screen shows 0.
        assertEquals("0", bpm());
        send((byte) 0, (byte) 72);
        assertEquals("72", bpm());
        send((byte) 1, (byte) 150, (byte) 0);
        assertEquals("150", bpm());
    }

    /** The sensor row of the settings tab (group 1, child 0), expanded. */
    private android.view.View sensorRow() {
        ((TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).performClick();
        idle();
        ExpandableListView list = home.findViewById(R.id.exp_list);
        list.expandGroup(1);
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only the sensor row holds the switch; other visible children are skipped.
            if (list.getChildAt(i).findViewById(R.id.switch_sensor) != null)
                return list.getChildAt(i);
        }
        throw new AssertionError("no sensor row");
    }

    @Test
    public void settingsShowStrapConnected() throws Exception {
        start(MAC);
        TextView state = sensorRow().findViewById(R.id.textViewDevState);
        assertEquals(home.getString(R.string.connected), state.getText().toString());
    }

    @Test
    public void linkDropShowsDashesThenReconnects() throws Exception {
        start(MAC);
        openRunning();
        send((byte) 0, (byte) 72);
        shadowOf(gatt).notifyDisconnection(MAC);
        idle();
        // On the drop the rate shows dashes and the binder reports no link.
        assertEquals("--", bpm());
        HRMService.LocalBinder binder = (HRMService.LocalBinder) phone.service(HRMService.class).onBind(null);
        assertFalse(binder.isDevConnected());
        // Two seconds of main-looper time let the reconnect attempt run; afterwards the rate shows
        // 0 again, as before any value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(binder.isDevConnected());
        assertEquals("0", bpm());
    }

    @Test
    public void invalidAddressTurnsSwitchBackOff() throws Exception {
        start("aa:bb:cc:dd:ee:01");
        // Turned off after start, so the click below is an attempt to switch on.
        UserSettingINI.setHrmEnable(false);
        CompoundButton sw = sensorRow().findViewById(R.id.switch_sensor);
        sw.performClick();
        idle();
        assertEquals(home.getString(R.string.turn_on_error), ShadowToast.getTextOfLatestToast());
        // The row is fetched again after the click before its state is read.
        sw = sensorRow().findViewById(R.id.switch_sensor);
        assertFalse(sw.isChecked());
    }
}
