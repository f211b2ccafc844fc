package com.g.pulse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.provider.Settings;

import com.g.pulse.alarm.BLEProximityService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the phone's part under Robolectric: Bluetooth LE present and on, GPS on, a screen
 * brightness, and the system's
 * part for services, which Robolectric does not create: each service of the manifest is built
 * and its binder handed to bindService, and each startService intent is delivered to it.
 */
public final class Phone {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public Phone() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        for (ServiceInfo si : info.services) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(si.name);
            Intent intent = new Intent(app, cls);
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
            services.put(si.name, controller);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, cls), controller.get().onBind(intent));
        }
        // The application bound BLEProximityService as it started, before this ran, and is
        // answered with no binder at the first idle: the system answers that bind again.
        shadowOf(Looper.getMainLooper()).idle();
        ComponentName proximity = new ComponentName(app, BLEProximityService.class);
        IBinder binder = service(BLEProximityService.class).onBind(new Intent(app, BLEProximityService.class));
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceConnected(proximity, binder);
        }
    }

    /** The running instance of a service. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        return (T) services.get(cls.getName()).get();
    }

    /** Delivers every intent the app has passed to startService since the last call. */
    public void deliverStarts() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = services.get(intent.getComponent().getClassName());
            if (controller != null) {
                controller.withIntent(intent).startCommand(0, 1);
            }
        }
    }
}
