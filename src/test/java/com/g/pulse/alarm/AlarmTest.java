/*
 * Drives the app's key-ring alarm through the home screen's Alarm, Setting and Detail tabs and
 * through BLEProximityService, checking what is written to the key-ring, what rings and what is
 * shown or saved. Setup registers a connection interceptor. Once the app opens its GATT link, the
 * interceptor keeps that link and the app's callback and puts Air between them, so connection
 * reports pass only while inRange is set and every characteristic write lands in writes. Tests
 * move the key-ring with connect(), inRange and rssi(), then wait for the service's own timer
 * threads with ticks() and await(), which poll writes and players while running the main looper.
 * State shared with those threads is volatile or held in copy-on-write lists.
 */
package com.g.pulse.alarm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.g.pulse.HomeStartActivity;
import com.g.pulse.Phone;
import com.g.pulse.R;
import com.g.pulse.global.DevInfoStore;
import com.g.pulse.setting.UserSettingINI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The key-ring alarm, end to end. The key-ring is played through Robolectric's Bluetooth shadows:
 * a GATT peer with the Immediate Alert service that connects only while in range and answers RSSI
 * requests only when a test says so. The phone's sounds, camera and crop apps are Robolectric's
 * shadows. BLEProximityService checks its flags on a real-time timer each second, so steps that
 * rest on it wait (at most a few seconds) for its next ticks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmTest {
    /**
     * Stored as the alarm device's address and used both to look up the remote device and for its
     * connection and disconnection reports, so all three name the same key-ring.
     */
    private static final String MAC = "00:11:22:AA:BB:CC";
    /**
     * The characteristic added to the key-ring's Immediate Alert service; the key-ring-button test
     * also looks it up on the phone's own GATT server to write to it.
     */
    private static final UUID LEVEL = UUID.fromString("00002A06-0000-1000-8000-00805f9b34fb");
    /**
     * Given media info in setup, so a player for the phone's default notification sound can be
     * prepared and played; a URI given none, such as Bell in the ringtone list, cannot.
     */
    private static final Uri SOUND = Settings.System.DEFAULT_NOTIFICATION_URI;
    private final Application app = RuntimeEnvironment.getApplication();
    /** Alert levels written to the key-ring, in order (the flag check writes one each tick). */
    private final List<Integer> writes = new CopyOnWriteArrayList<>();
    /**
     * Every MediaPlayer the app creates, in order. The create listener may add to it from the
     * service's timer threads, so a copy-on-write list lets ringing() walk it while it grows.
     */
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * Read by Air on whatever thread delivers connection reports, and written by the tests; false
     * makes connects go unheard while disconnects still pass.
     */
    private volatile boolean inRange = true;
    private Phone phone;
    private BluetoothDevice ring;
    /**
     * Set by the interceptor when the app connects and null before that; every helper that reports
     * connections or readings needs it, and the first test checks it is set once setup ends.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;

    /**
     * The address, interceptor and media must all be in place before the service's bind is
     * answered again, so the interceptor sees the app's connection and the service finds the
     * stored address.
     */
    @Before
    public void keyRing() throws Exception {
        phone = new Phone();
        DevInfoStore.setAlarmMAC(app, MAC);
        ring = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        shadowOf(ring).setName("KeyRing");
        shadowOf(ring).setCreatedBond(true);
        // Runs when the app opens a GATT connection to the key-ring: it keeps the app's callback
        // for rssi() and Air, then routes the link's events through Air instead.
        shadowOf(ring).setGattConnectionInterceptor(g -> {
            gatt = g;
            appCallback = shadowOf(g).getGattCallback();
            shadowOf(g).setGattCallback(new Air());
            // Service discovery finds an Immediate Alert service holding one
            // write-without-response characteristic.
            BluetoothGattService ias = new BluetoothGattService(BLEProximity.IMMEDIATE_ALERT_SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            ias.addCharacteristic(new BluetoothGattCharacteristic(LEVEL,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            shadowOf(g).addDiscoverableService(ias);
        });
        // Records every player the app creates, whether or not it is later started.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        sound(SOUND);
        // Routes the app's media store queries and calls to Media, so the ringtone list and the
        // camera's output URI come from it.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Phone answered the Application's start bind before the key-ring's address could be
        // stored (stored earlier, the first, binder-less answer would fail): answer it again.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceConnected(
                new ComponentName(app, BLEProximityService.class), phone.service(BLEProximityService.class).onBind(null));
        idle();
    }

    @After
    public void leave() {
        BLEProximityBridge.Disconnect(); // the service's timers outlive the test
    }

    @Test
    public void connectsBondsAndSettingsTabShowsConnected() {
        assertNotNull(gatt);
        // The link exists but no connection has been reported yet, so the device is not ready.
        assertFalse(BLEProximityBridge.DeviceIsReady());
        connect();
        assertEquals(BluetoothDevice.BOND_BONDED, ring.getBondState());
        assertTrue(BLEProximityBridge.DeviceIsReady());
        Fragment f = tab(home(), 3, "Setting");
        ExpandableListView list = (ExpandableListView) f.getView().findViewById(R.id.exp_list);
        // Group 1, child 2 of the settings list is the key-ring's row; getChildView builds it anew
        // from the current state, with no view to reuse.
        View row = list.getExpandableListAdapter().getChildView(1, 2, false, null, list);
        assertEquals(app.getString(R.string.connected), text(row, R.id.textViewDevState));
    }

    @Test
    public void alertLevelIconsStoreLevelAndShowIt() {
        HomeStartActivity a = home();
        View v = tab(a, 2, "Alarm").getView();
        int[] icons = {R.id.imageViewAlertLow, R.id.imageViewAlertMid, R.id.imageViewAlertHigh};
        int[] signals = {R.drawable._6_3_signal, R.drawable._6_5_signal, R.drawable._6_6_signal};
        assertEquals(R.drawable._2_2_dark_green, res(v, icons[0])); // nothing stored: near
        // Each icon stores its own level, -85 - 10 * i: low -85, mid -95, high -105. The clicked
        // icon turns dark green, the other two green, and the signal picture follows.
        for (int i = 0; i < 3; i++) {
            v.findViewById(icons[i]).performClick();
            assertEquals(-85 - 10 * i, UserSettingINI.getAlarmAlertLevel(0));
            for (int j = 0; j < 3; j++) {
                assertEquals(i == j ? R.drawable._2_2_dark_green : R.drawable._2_1_green, res(v, icons[j]));
            }
            assertEquals(signals[i], res(v, R.id.imageViewSignal));
        }
        // Mid is chosen; going to the Setting tab and back rebuilds the Alarm view, which must
        // read -95 back from storage.
        v.findViewById(icons[1]).performClick();
        tab(a, 3, "Setting");
        v = tab(a, 2, "Alarm").getView();
        assertEquals(R.drawable._2_2_dark_green, res(v, icons[1]));
        assertEquals(R.drawable._2_1_green, res(v, icons[2]));
        assertEquals(R.drawable._6_5_signal, res(v, R.id.imageViewSignal));
    }

    @Test
    public void findMeWritesAlertAndChangesButton() throws Exception {
        connect();
        Button b = (Button) tab(home(), 2, "Alarm").getView().findViewById(R.id.find_me);
        // Only writes after the click count, since the flag check may already have written other
        // levels.
        int n = writes.size();
        b.performClick();
        assertTrue(writes.subList(n, writes.size()).contains(2));
        assertEquals(R.drawable.buttonshape2, shadowOf(b.getBackground()).getCreatedFromResId());
        // One more flag check must not undo the alert: its write is still 2.
        ticks(1);
        assertEquals(2, (int) writes.get(writes.size() - 1)); // the flag check keeps it ringing
        n = writes.size();
        b.performClick();
        assertTrue(writes.subList(n, writes.size()).contains(0));
        assertEquals(R.drawable.buttonshape, shadowOf(b.getBackground()).getCreatedFromResId());
    }

    @Test
    public void soundOptionOnOnlyWhenReadyOffAlways() {
        // The key-ring is out of range and connect() has not run, so the device is not ready when
        // the option is first tapped.
        inRange = false;
        ImageView option = (ImageView) tab(home(), 2, "Alarm").getView().findViewById(R.id.optionA);
        option.performClick();
        assertFalse(UserSettingINI.getAlarmSoundEnable());
        assertEquals(app.getString(R.string.msg1), ShadowToast.getTextOfLatestToast());
        connect();
        // Once the device is ready, each tap toggles the setting and brings its own toast and
        // icon.
        option.performClick();
        assertTrue(UserSettingINI.getAlarmSoundEnable());
        assertEquals(app.getString(R.string.alarm1), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable._4_3_alarm_icon, shadowOf(option.getDrawable()).getCreatedFromResId());
        option.performClick();
        assertFalse(UserSettingINI.getAlarmSoundEnable());
        assertEquals(app.getString(R.string.alarm2), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable._6_2_unlock, shadowOf(option.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void outOfRangeAfterFiveReadingsAlertsShowsMessageAndRings() throws Exception {
        connect();
        UserSettingINI.setAlarmSoundEnable(true);
        // Four readings of -100: the flag check has nothing to average yet.
        rssi(-100, -100, -100, -100);
        ticks(2);
        assertFalse(writes.contains(2)); // fewer than five readings: no average yet
        // The fifth reading gives an average of -100, below the level in force when none is
        // stored, so the check alerts, rings and shows the toast.
        rssi(-100);
        assertTrue(await(() -> ringing() > 0));
        assertTrue(writes.contains(2));
        assertEquals(app.getString(R.string.alarm3), ShadowToast.getTextOfLatestToast());
    }

    /** The last five readings, averaged (truncated toward zero), must fall below the chosen level. */
    @Test
    public void rssiAverageOfLastFiveAgainstChosenLevel() throws Exception {
        connect();
        UserSettingINI.setAlarmSoundEnable(true);
        UserSettingINI.setAlarmAlertLevel(-95);
        rssi(-91, -93, -95, -97, -100); // -95.2 counts as -95: not below -95 (though below -85)
        // n marks where the two ticks began, so only writes made after the five readings are
        // checked.
        int n = ticks(2);
        assertFalse(writes.subList(n, writes.size()).contains(2));
        rssi(-99); // -91 drops out: -96.8 counts as -96 (all six would give -95)
        assertTrue(await(() -> writes.contains(2)));
    }

    @Test
    public void linkLostWhileArmedNotifiesAndRingsUntilOkThenConnectedNotification() throws Exception {
        connect();
        // Enabling the alarm sound arms the alarm; the disarmed test below differs only in leaving
        // it off.
        UserSettingINI.setAlarmSoundEnable(true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Out of range, so reconnection attempts after the drop are not reported as connected.
        inRange = false;
        shadowOf(gatt).notifyDisconnection(MAC);
        assertTrue(await(() -> ringing() > 0 && shadowOf(nm).getNotification(1) != null));
        Notification lost = shadowOf(nm).getNotification(1);
        assertEquals(app.getString(R.string.alarm_notification_title), lost.extras.getString(Notification.EXTRA_TITLE));
        lost.actions[0].actionIntent.send(); // its OK
        idle();
        assertNull(shadowOf(nm).getNotification(1));
        // After OK, two more flag checks must start no new player and must not bring back the
        // lost-link notification.
        int rung = players.size();
        ticks(2);
        assertEquals(rung, players.size());
        assertNull(shadowOf(nm).getNotification(1));
        // Back in range, the connected notification appears under id 2.
        connect();
        assertTrue(await(() -> shadowOf(nm).getNotification(2) != null));
        assertEquals(app.getString(R.string.alarm_connected_notification_title),
                shadowOf(nm).getNotification(2).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void linkLostWhileDisarmedStaysSilent() throws Exception {
        connect();
        inRange = false;
        shadowOf(gatt).notifyDisconnection(MAC);
        ticks(2);
        assertEquals(0, players.size());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    /** Bluetooth goes off while the flag check rings for the lost link: the check goes on. */
    @Test
    public void bluetoothOffDuringFlagCheckKeepsItRunning() throws Exception {
        connect();
        UserSettingINI.setAlarmSoundEnable(true);
        // The first player created for the lost link turns the service's link off from inside the
        // flag check, as Bluetooth going off would.
        ShadowMediaPlayer.setCreateListener((p, s) -> { // the check rings for the lost link
            if (players.isEmpty()) BLEProximityBridge.Disconnect();
            players.add(p);
        });
        inRange = false;
        shadowOf(gatt).notifyDisconnection(MAC);
        assertTrue(await(() -> ringing() > 0));
        Thread.sleep(100); // the tick goes on to its write
        // Turns the link back on; the final ticks(2) is the check itself and fails unless the flag
        // check writes twice more.
        BLEProximityBridge.Connect();
        connect();
        ticks(2);
    }

    @Test
    public void keyRingButtonRingsEachSecondUntilItWritesZero() throws Exception {
        connect();
        // Reflection reaches the service's own GATT server, which the key-ring writes to when its
        // button is pressed.
        Object proximity = ReflectionHelpers.getField(phone.service(BLEProximityService.class), "BLEProximity");
        BluetoothGattServer server = ReflectionHelpers.getField(
                ReflectionHelpers.getField(proximity, "GattServerDelegate"), "BluetoothGattServer");
        BluetoothGattCharacteristic level = server.getService(BLEProximity.IMMEDIATE_ALERT_SERVICE_UUID).getCharacteristic(LEVEL);
        // Value 1 from the key-ring starts ringing; at least two started players within the 4 s
        // wait show that it repeats.
        shadowOf(server).notifyOnCharacteristicWriteRequest(ring, 1, level, false, false, 0, new byte[] {1});
        assertTrue(await(() -> ringing() >= 2));
        // Value 0 stops it. After 100 ms for a tick already under way, two further ticks must
        // create no player.
        shadowOf(server).notifyOnCharacteristicWriteRequest(ring, 2, level, false, false, 0, new byte[] {0});
        Thread.sleep(100);
        int rung = players.size();
        ticks(2);
        assertEquals(rung, players.size());
    }

    @Test
    public void reconnectClosesTheEarlierGattServerAndUnpairingClosesTheClient() {
        // The fields are reached by reflection so the server object can be compared before and
        // after a second Connect().
        BLEProximity proximity = ReflectionHelpers.getField(phone.service(BLEProximityService.class), "BLEProximity");
        Object delegate = ReflectionHelpers.getField(proximity, "GattServerDelegate");
        BluetoothGattServer first = ReflectionHelpers.getField(delegate, "BluetoothGattServer");
        proximity.Connect(); // as the service's retry does while the key-ring is away
        assertTrue(ReflectionHelpers.<Boolean>getField(shadowOf(first), "isClosed"));
        assertNotSame(first, ReflectionHelpers.getField(delegate, "BluetoothGattServer"));
        // Disconnect closes the client link the interceptor kept in gatt.
        BLEProximityBridge.Disconnect();
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void ringtoneListPlaysTappedSoundAndOkStoresIt() {
        // Id 2 is Chime's row in Media, and this URI gets media info here, so Chime can be
        // prepared; Bell (id 1) gets none.
        Uri chime = ContentUris.withAppendedId(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, 2);
        sound(chime);
        tab(home(), 2, "Alarm").getView().findViewById(R.id.select_ringtone).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = d.getListView();
        assertEquals(2, list.getCount());
        // Chime's index is found by its label rather than assumed from the list's order.
        int i = "Chime".equals(list.getItemAtPosition(0)) ? 0 : 1;
        shadowOf(list).performItemClick(i);
        // Tapping plays the sound but stores nothing; only OK stores its URI, as a string.
        assertEquals(1, ringing());
        assertEquals(chime, shadowOf(players.get(0)).getSourceUri());
        assertNull(UserSettingINI.getAlarmSound());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(chime.toString(), UserSettingINI.getAlarmSound());
    }

    @Test
    public void ringtoneThePhoneCannotPrepareIsSkipped() {
        tab(home(), 2, "Alarm").getView().findViewById(R.id.select_ringtone).performClick();
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        shadowOf(list).performItemClick("Bell".equals(list.getItemAtPosition(0)) ? 0 : 1); // no sound data
        assertEquals(0, ringing());
    }

    /** A crop result to a fragment made anew, or one that left no picture: the photo stays. */
    @Test
    public void cropResultWithoutPictureKeepsPhoto() {
        HomeStartActivity a = home();
        Fragment f = tab(a, 2, "Alarm");
        ImageView photo = (ImageView) f.getView().findViewById(R.id.imageView2);
        Drawable before = photo.getDrawable();
        // A crop result on a fragment that started no crop must leave the photo as it is.
        f.onActivityResult(103, Activity.RESULT_OK, null); // the crop request's code
        photo.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // from the album
        idle();
        Intent album = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(album, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7)));
        idle();
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        // The crop's output file is removed before its result arrives, so the result carries no
        // picture.
        new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete();
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
        idle();
        assertSame(before, photo.getDrawable());
    }

    @Test
    public void alarmTabPhotoFromCameraIsCroppedShownRoundAndSaved() throws Exception {
        HomeStartActivity a = home();
        ImageView photo = (ImageView) tab(a, 2, "Alarm").getView().findViewById(R.id.imageView2);
        photo.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // take a photo
        idle();
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(Media.SCANNED, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)); // the app's temp file
        // Media.call recorded the path the app asked it to scan; the shot is written there, as the
        // camera would write it.
        File shot = new File(Media.scannedPath);
        picture(shot);
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        // The Alarm tab saves its photo as cardimage; the Detail tab below saves as myimage.
        cropAndCheck(a, Uri.fromFile(shot), photo, "cardimage");
    }

    @Test
    public void recordsTabPhotoFromAlbumIsCroppedShownRoundAndSaved() throws Exception {
        HomeStartActivity a = home();
        ImageView photo = (ImageView) tab(a, 1, "Detail").getView().findViewById(R.id.imageViewB);
        photo.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // from the album
        idle();
        Intent album = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        // Id 7 in the external images table is the picture the album returns; the crop must then
        // be asked to crop that same URI.
        Uri chosen = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7);
        shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().setData(chosen));
        cropAndCheck(a, chosen, photo, "myimage");
    }

    /** The crop app gets the picture, writes its square result; the tab shows it round and keeps it. */
    private void cropAndCheck(HomeStartActivity a, Uri picture, ImageView photo, String saved) throws Exception {
        idle();
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picture, crop.getData());
        // The crop app's result is written to the file the app named as the crop's output.
        picture(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
        idle();
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // The centre pixel (50, 50) of the 100 px picture stays red, while pixel (2, 2) near the
        // corner is clear in the round copy shown but red in the saved file.
        assertEquals(Color.RED, shown.getPixel(50, 50));
        assertEquals(0, Color.alpha(shown.getPixel(2, 2))); // round: the corners are clear
        // The kept file is read from the app's private image directory, under the name each tab
        // saves to.
        try (InputStream in = new FileInputStream(new File(app.getDir("image", Context.MODE_PRIVATE), saved))) {
            assertEquals(Color.RED, BitmapFactory.decodeStream(in).getPixel(2, 2)); // kept square
        }
    }

    /** A 100 px red square, as the camera or crop app leaves it. */
    private static void picture(File f) throws Exception {
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so every pixel reads back as exactly Color.RED.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The key-ring comes in range; the phone reports the bond the app asked for. */
    private void connect() {
        // inRange is set first, or Air would drop the connection report.
        inRange = true;
        shadowOf(gatt).notifyConnection(MAC);
        // The bond broadcast is sent by hand, carrying the bonded state and the key-ring.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, ring)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        idle();
    }

    /** The key-ring answers the app's RSSI requests with these readings. */
    private void rssi(int... readings) {
        for (int r : readings) {
            // Goes straight to the app's callback, past Air. Air forwards no readings itself, so
            // these are the only readings the app gets.
            appCallback.onReadRemoteRssi(gatt, r, BluetoothGatt.GATT_SUCCESS);
        }
    }

    /** Waits for n more ticks of the service's flag check (each writes an alert level); returns the count before. */
    private int ticks(int n) throws InterruptedException {
        // For example, ticks(2) with 7 writes so far waits for 9 or more and returns 7, so callers
        // can take writes.subList(7, ...) for the ticks' own writes.
        int before = writes.size();
        assertTrue(await(() -> writes.size() >= before + n));
        return before;
    }

    /** How many ringtones have started playing. */
    private int ringing() {
        int n = 0;
        for (MediaPlayer p : players) {
            // Only players in the STARTED state count; players that were created or prepared but
            // never started do not.
            n += shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED ? 1 : 0;
        }
        return n;
    }

    private void sound(Uri uri) {
        // Media info with a 500 ms duration and no preparation delay lets players for this URI
        // prepare and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    private HomeStartActivity home() {
        // setup() takes a new activity through create, start and resume until it is visible; each
        // call builds another activity.
        return Robolectric.buildActivity(HomeStartActivity.class).setup().get();
    }

    private static Fragment tab(HomeStartActivity a, int index, String tag) {
        ((TabHost) a.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
        idle();
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static int res(View v, int id) {
        // The drawable resource the image was created from, so tests compare ids instead of
        // bitmaps.
        return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs only the main-looper tasks due now; it does not wait for the service's timer
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (real time, at most 4 s) for the service's timers, running the main looper meanwhile. */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 20 ms give the 4 s limit; done is checked once more at the end, so a final
        // idle still counts.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        return done.getAsBoolean();
    }

    /** The phone's media store: two notification sounds, no music; it indexes a file it is asked to scan. */
    public static class Media extends ContentProvider {
        /**
         * Returned by call() as the scanned file's URI; the camera test expects it as the camera's
         * output.
         */
        static final Uri SCANNED = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 9);
        /**
         * The path last passed to call(), read by the camera test to write the shot there; static,
         * because Robolectric creates the provider instance.
         */
        static String scannedPath;

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // The cursor takes whatever columns the app asks for, but each row has four values, so
            // MatrixCursor.addRow throws unless exactly four are asked for. Any other URI gets an
            // empty cursor.
            MatrixCursor c = new MatrixCursor(columns);
            if (uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI)) {
                c.addRow(new Object[] {1, "Bell", "Bell", "bell"});
                c.addRow(new Object[] {2, "Chime", "Chime", "chime"});
            }
            return c;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Any method name gets the same answer: the argument is taken as the path, and SCANNED
            // is returned under EXTRA_STREAM.
            scannedPath = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, SCANNED);
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    /** The air between phone and key-ring: it connects only in range and leaves RSSI requests to the test. */
    private class Air extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            // Disconnects always pass, connects only while inRange, so an out-of-range key-ring
            // never appears connected.
            if (inRange || state == BluetoothProfile.STATE_DISCONNECTED) {
                appCallback.onConnectionStateChange(g, status, state);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Only the first byte is kept, read as unsigned (0 to 255), before the app hears of
            // the write.
            writes.add(c.getValue()[0] & 0xff);
            appCallback.onCharacteristicWrite(g, c, status);
        }
    }
}
