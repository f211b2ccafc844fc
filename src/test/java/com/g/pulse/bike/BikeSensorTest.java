/*
 * Drives the bike screen with a Bluetooth speed and cadence sensor. Each test stores the sensor
 * and lets the app connect through start(), then feeds measurements with send() and reads the
 * speed, cadence and distance labels. send() packs one measurement and advances the main looper by
 * a second, so each reading is followed by the screen's once-a-second refresh. Ride buttons go
 * through click(), which idles so their effects show before the next step. The expected figures
 * rest on wheel circumferences in millimetres and on times in 1/1024 s.
 */
package com.g.pulse.bike;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;
import android.widget.TextView;

import com.g.pulse.HomeStartActivity;
import com.g.pulse.Phone;
import com.g.pulse.R;
import com.g.pulse.global.DatabaseHelper;
import com.g.pulse.global.DevInfoStore;
import com.g.pulse.hrm.HeartRateTest;
import com.g.pulse.hrm.RunningFragment;
import com.g.pulse.setting.UserSettingINI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Issue 5: a speed and cadence sensor, played through Robolectric's Bluetooth shadows, on the bike screen. */
@RunWith(RobolectricTestRunner.class)
public class BikeSensorTest {
    private static final String MAC = "00:11:22:33:44:66";
    private HomeStartActivity home;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic meas;

    @Before
    public void reset() {
        // Static fields, so each test sets them back to 0 before starting.
        RunningFragment.RecordState = 0;
        BikeFragment.RecordState = 0;
    }

    /** Stores the sensor (and the tire size, if any), starts the home screen, connects, opens the bike screen. */
    private void start(int tire) throws Exception {
        // 0 stores no tire size, leaving the app's default in use.
        if (tire > 0)
            UserSettingINI.setTireSize(tire);
        DevInfoStore.setBikeMAC(UserSettingINI.getContext(), MAC);
        UserSettingINI.setBikeEnable(true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // meas is the characteristic that send() reports as changed.
        meas = HeartRateTest.peer(device, BikeManager.CYCLING_SPEED_AND_CADENCE_SERVICE_UUID, 0x2A5B, false);
        Phone phone = new Phone();
        home = Robolectric.buildActivity(HomeStartActivity.class).setup().get();
        phone.deliverStarts();
        idle(0);
        // The first GATT link the app opened to the sensor; reporting it connected lets
        // measurements reach the app.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(MAC);
        home.optionS.performClick();
        idle(0);
    }

    private static void idle(int ms) {
        // Moves the main looper's clock forward by ms and runs every task due by then; 0 runs only
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void click(int id) {
        home.findViewById(id).performClick();
        idle(0);
    }

    /** One CSC measurement with wheel and crank data; times in 1/1024 s. */
    private void send(long wheel, int wheelTime, int crank, int crankTime) {
        // After the flags byte come a 32-bit wheel count, a 16-bit wheel time, a 16-bit crank
        // count and a 16-bit crank time, each low byte first; the casts keep only the low bits.
        byte[] v = {3, (byte) wheel, (byte) (wheel >> 8), (byte) (wheel >> 16), (byte) (wheel >> 24),
                (byte) wheelTime, (byte) (wheelTime >> 8), (byte) crank, (byte) (crank >> 8),
                (byte) crankTime, (byte) (crankTime >> 8)};
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, meas, v);
        idle(1000); // the speed label and the ride's distance refresh once a second
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void speedAndCadenceBeforeAndDuringRide() throws Exception {
        start(2096);
        send(100, 0, 50, 0);
        // 10 wheel turns of 2096 mm in 2048 / 1024 = 2 s give 10.48 m/s, or 37.728 km/h, shown as
        // 37.7; 3 crank turns in 2 s give 90 per minute.
        send(110, 2048, 53, 2048);
        assertEquals("37.7", text(R.id.biking_speed_per_hour));
        assertEquals("90", text(R.id.textViewRPM));
        click(R.id.biking_play);
        // During the ride, the same deltas must give the same figures.
        send(120, 4096, 56, 4096);
        assertEquals("37.7", text(R.id.biking_speed_per_hour));
        assertEquals("90", text(R.id.textViewRPM));
    }

    @Test
    public void countersAndTimesWrap() throws Exception {
        start(2096);
        send(0xFFFFFFFCL, 65000, 65534, 65000);
        // Counters wrap: 0xFFFFFFFC to 6 is 10 wheel turns, 65534 to 1 is 3 crank turns, and times
        // 65000 to 1512 are 1512 + 65536 - 65000 = 2048 ticks, the same 2 s as before.
        send(6, 1512, 1, 1512);
        assertEquals("37.7", text(R.id.biking_speed_per_hour));
        assertEquals("90", text(R.id.textViewRPM));
    }

    @Test
    public void noTireSizeUsesDefault() throws Exception {
        // With no size stored, the default circumference gives 11.7 m/s, or 42.12 km/h, shown as
        // 42.1.
        start(0);
        send(100, 0, 50, 0);
        send(110, 2048, 53, 2048);
        assertEquals("42.1", text(R.id.biking_speed_per_hour)); // 10 x 2.340 m in 2 s
    }

    /** 50 wheel turns of 2096 mm are 104.8 m: a ride shows 0.1 km for each. */
    @Test
    public void rideDistanceSurvivesPauseAndRestartsAtZero() throws Exception {
        start(2096);
        send(100, 0, 50, 0);
        click(R.id.biking_play);
        assertEquals("0.0", text(R.id.biking_km));
        // Readings are 20 s apart (20480 / 1024), with 50 wheel turns each.
        send(150, 20480, 60, 20480);
        assertEquals("0.1", text(R.id.biking_km));
        click(R.id.imageViewPause);
        click(R.id.biking_play);
        // After pause and play, the next 50 turns add to the distance already kept: 209.6 m shows
        // as 0.2.
        send(200, 40960, 70, 40960);
        assertEquals("0.2", text(R.id.biking_km));
        click(R.id.imageViewPause);
        click(R.id.biking_stop);
        // The stop dialog's negative button ends this ride; after the bike screen is reopened and
        // play pressed, distance counts from zero, so 50 turns show 0.1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        home.optionS.performClick();
        idle(0);
        click(R.id.biking_play);
        send(250, 61440, 80, 61440);
        assertEquals("0.1", text(R.id.biking_km));
    }

    /** A locale with decimal commas: the ride's distance still counts and its saved speed reads back. */
    @Test
    @Config(qualifiers = "de")
    public void commaLocaleRideCountsAndSaves() throws Exception {
        start(2096);
        send(100, 0, 50, 0);
        click(R.id.biking_play);
        send(150, 20480, 60, 20480);
        // The German locale writes 0.1 with a decimal comma.
        assertEquals("0,1", text(R.id.biking_km));
        click(R.id.imageViewPause);
        click(R.id.biking_stop);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        DatabaseHelper db = new DatabaseHelper(home);
        // Records are polled for up to 250 x 20 ms = 5 s, idling the looper each round, until the
        // saved ride appears.
        for (int i = 0; i < 250 && db.getAllRecords().isEmpty(); i++) {
            Thread.sleep(20);
            idle(0);
        }
        // Float.parseFloat throws on a decimal comma, so this passes only if MaxSpeed was stored
        // in a form it can parse.
        assertTrue(Float.parseFloat(db.getAllRecords().get(0).MaxSpeed) > 0);
    }
}
