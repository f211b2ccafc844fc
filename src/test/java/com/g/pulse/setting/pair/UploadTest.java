/*
 * Checks what follows the pairing screen's yes or skip button: a consent question, and only with
 * consent a profile record posted over HTTPS to a local UserDataServer, whose records file the
 * tests read line by line. setUp starts that server, points the "pulse.server.url" property at its
 * port and installs a default SSL socket factory that trusts the server's key store. tearDown puts
 * back the earlier factory, clears the property and stops the server. awaitPosts relies on the
 * posts going through AsyncTask's serial executor and must run before the records are read.
 */
package com.g.pulse.setting.pair;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;

import com.g.pulse.HomeStartActivity;
import com.g.pulse.Phone;
import com.g.pulse.R;
import com.g.pulse.global.DevInfoStore;
import com.g.pulse.http.DesUtils;
import com.g.pulse.http.HttpPost;
import com.g.pulse.setting.UserSettingINI;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import server.UserDataServer;

/** Issue 10: finishing the pairing screen posts the profile to the user-data server, with consent. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so records never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File records;
    private HttpServer server;
    /**
     * The default factory as it was before setUp, put back in tearDown so later tests in the same
     * JVM use the previous trust again.
     */
    private SSLSocketFactory systemTls;

    @Before
    public void setUp() throws Exception {
        records = new File(tmp.getRoot(), "records.jsonl");
        server = UserDataServer.start(records, 0);
        // The URL is built from the port the server actually bound, read back from its address.
        System.setProperty("pulse.server.url", "https://127.0.0.1:" + server.getAddress().getPort());
        // The phone trusts the stand-in's self-signed certificate.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // try-with-resources closes the key store file even when loading fails.
        try (FileInputStream in = new FileInputStream(UserDataServer.KEY_STORE)) {
            keys.load(in, UserDataServer.KEY_STORE_PASSWORD);
        }
        // The trust manager is built from this key store alone, so connections through the new
        // factory accept the server's certificate.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null key managers mean the client presents no certificate; null randomness takes the
        // default source.
        tls.init(null, trust.getTrustManagers(), null);
        systemTls = HttpsURLConnection.getDefaultSSLSocketFactory();
        // This changes the default for every HttpsURLConnection created afterwards in this JVM,
        // until tearDown restores it.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(systemTls);
        System.clearProperty("pulse.server.url");
        server.stop(0);
    }

    /** Opens the pairing screen and taps yes (or skip); returns the screen. */
    private Activity finish(int button) throws Exception {
        new Phone();
        Activity a = Robolectric.buildActivity(DevicesPairActivity.class).setup().get();
        a.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void answer(int button) {
        // The message is checked before the button is pressed, so any dialog other than the
        // consent question fails the test.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ask.getContext().getString(R.string.record_user_data_ask), shadowOf(ask).getMessage().toString());
        ask.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void leadsHome(Activity a) {
        assertEquals(HomeStartActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /** Waits (at most 10 s) until every post the app handed to AsyncTask before now has ended. */
    private static void awaitPosts() throws Exception {
        // A no-op task queued behind the app's posts: the serial executor runs tasks one at a time
        // in order, so when this one completes all earlier ones have ended; get throws a
        // TimeoutException after 10 s.
        FutureTask<Void> last = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get(10, TimeUnit.SECONDS);
    }

    private static String enc(String value) throws Exception {
        // The expected records hold encoded values without line breaks, so they are stripped here
        // as well.
        return DesUtils.encode(value).replaceAll("\n", "");
    }

    /**
     * The record is compared as one string, so field order and each encoded value must match
     * exactly: sex false as "1", and the birthday as year/month/day with a one-based month, so
     * zero-based 4 becomes 05.
     */
    @Test
    public void yesPostsOneRecordOfTheStoredProfile() throws Exception {
        UserSettingINI.setName("Rider");
        UserSettingINI.setSex(false);
        Calendar c = Calendar.getInstance();
        c.set(1985, 4, 20, 0, 0, 0);
        UserSettingINI.setBirthDay(c.getTimeInMillis());
        UserSettingINI.setHeight(180);
        UserSettingINI.setWeight(72.5f);
        UserSettingINI.setEmail("rider@example.com");
        Activity a = finish(R.id.pair_yes_btn);
        // The device names are written after the click but before the answer, so the record must
        // be built only once consent is given.
        DevInfoStore.setHrmDevName(a, "Strap");
        DevInfoStore.setBikeDevName(a, "Cadence");
        DevInfoStore.setAlarmDevName(a, "Keyring");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(UserSettingINI.isRecordUserData());
        assertFalse(UserSettingINI.getAskRecordUserData());
        leadsHome(a);

        awaitPosts();
        List<String> lines = Files.readAllLines(records.toPath());
        assertEquals(1, lines.size());
        assertEquals("{\"Name\":\"" + enc("Rider") + "\",\"Unit\":\"" + enc("公制") + "\",\"Sex\":\"" + enc("1")
                + "\",\"Birthday\":\"" + enc("1985/05/20") + "\",\"Height\":\"" + enc("180.0")
                + "\",\"Weight\":\"" + enc("72.5") + "\",\"HRM\":\"" + enc("Strap") + "\",\"CSC\":\"" + enc("Cadence")
                + "\",\"Alarm\":\"" + enc("Keyring") + "\",\"Locale\":\"" + enc(Locale.getDefault().toString())
                + "\",\"Email\":\"" + enc("rider@example.com") + "\"}", lines.get(0));
    }

    /**
     * Declining must be stored and lead home; a second finish must then show no new dialog, and no
     * records file may appear.
     */
    @Test
    public void noPostsNothingThenAndIsNotAskedAgain() throws Exception {
        Activity a = finish(R.id.skip_btn);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(UserSettingINI.isRecordUserData());
        assertFalse(UserSettingINI.getAskRecordUserData());
        leadsHome(a);

        int dialogs = ShadowDialog.getShownDialogs().size();
        a = finish(R.id.pair_yes_btn);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        leadsHome(a);
        awaitPosts();
        assertFalse(records.exists());
    }

    /**
     * Sends a body with non-ASCII characters through HttpPost, once over HTTPS and once over plain
     * HTTP, and expects each handler to receive the same text when it decodes the body as UTF-8.
     */
    @Test
    public void jsonBodyArrivesAsUtf8OverHttpsAndHttp() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        // Both servers share this handler; CopyOnWriteArrayList is used because the handlers run
        // on server threads while the test thread reads the list. Length -1 sends no response
        // body.
        HttpHandler keep = x -> {
            bodies.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            x.sendResponseHeaders(200, -1);
            x.close();
        };
        server.createContext("/json", keep);
        // Port 0 lets the system choose a free port.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/json", keep);
        plain.start();
        try {
            String json = "{\"Name\":\"王小明\"}";
            // Results are ignored; only the bodies the handlers received are checked, after
            // awaitPosts.
            HttpPost.post(new URL(System.getProperty("pulse.server.url") + "/json"), json, HttpPost.HTTPS, (d, s) -> {});
            HttpPost.post(new URL("http://127.0.0.1:" + plain.getAddress().getPort() + "/json"), json, HttpPost.HTTP, (d, s) -> {});
            awaitPosts();
            assertEquals(Arrays.asList(json, json), bodies);
        } finally {
            // Stops the plain server even when an assertion fails.
            plain.stop(0);
        }
    }
}
