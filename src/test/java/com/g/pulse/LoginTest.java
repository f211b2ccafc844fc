/*
 * Tests log out from the home screen, the email check of LoginActivity, and sharing a saved ride
 * from DetailMapActivity's Facebook button. Before each test the active Facebook Session is
 * cleared, and the system property facebook.upload.dir is pointed at a fresh temporary folder; the
 * share tests count the files left in it. Activities are built through Robolectric, and idle()
 * drains the main looper after each step that posts work.
 */
package com.g.pulse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.facebook.Session;
import com.g.pulse.global.DatabaseHelper;
import com.g.pulse.global.Record;
import com.g.pulse.map.DetailMapActivity;
import com.g.pulse.setting.UserSettingINI;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Issue 9: log out, the login screen, and sharing a record through Facebook. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

    /**
     * JUnit creates the folder's root before each test and deletes it, with everything in it,
     * afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File uploads;

    @Before
    public void setUp() throws Exception {
        // A session left open by another test would make the no-session share test see a logged-in
        // user.
        Session.setActiveSession(null);
        uploads = tmp.newFolder();
        // Share output goes to this per-test folder, so the tests can tell exactly how many
        // pictures a single share wrote.
        System.setProperty("facebook.upload.dir", uploads.getPath());
    }

    @After
    public void tearDown() {
        // Cleared so that later tests in the same JVM do not point at a folder JUnit has already
        // deleted.
        System.clearProperty("facebook.upload.dir");
        Session.setActiveSession(null);
    }

    /**
     * Runs every task that is due on the main looper without moving the virtual clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens home, signed in by email and Facebook, and picks log out from its menu. */
    private HomeStartActivity logOutFromHome(boolean recording) throws Exception {
        // Phone must exist before home starts, so that its service binders are in place;
        // deliverStarts then hands over the startService intents home sent while it was being
        // created.
        Phone phone = new Phone();
        HomeStartActivity a = Robolectric.buildActivity(HomeStartActivity.class).setup().get();
        phone.deliverStarts();
        idle();
        UserSettingINI.setEmailLogin(true);
        UserSettingINI.setRecording(recording);
        // Opening the session can record activity starts, and the following loop drains every
        // pending start, so each test's getNextStartedActivity sees only what log out starts.
        Session.openActiveSession(a, Arrays.asList("publish_actions"));
        while (shadowOf(a).getNextStartedActivity() != null) ;
        a.findViewById(R.id.imageButtonLogout).performClick();
        // Robolectric does not display the popup, so its click listener is called directly with
        // menu1, the item these tests treat as log out.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu1));
        idle();
        return a;
    }

    @Test
    public void logOutFromHomeOpensLogin() throws Exception {
        HomeStartActivity a = logOutFromHome(false);
        // A successful log out has four effects: LoginActivity is started, home finishes, the
        // email login flag is cleared and no session remains.
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertFalse(UserSettingINI.getEmailLogin());
        assertNull(Session.getActiveSession());
    }

    @Test
    public void logOutDoesNothingWhileRecording() throws Exception {
        HomeStartActivity a = logOutFromHome(true);
        // While recording, none of the four effects happens and the session is still open.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
        assertTrue(UserSettingINI.getEmailLogin());
        assertTrue(Session.getActiveSession().isOpened());
    }

    @Test
    public void emailLoginRefusesMalformedAddressAndStoresGoodOne() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = (EditText) a.findViewById(R.id.login_email);
        // A text without an address form must produce the login_invalid_email toast, start nothing
        // and leave the email flag false.
        email.setText("not-an-email");
        a.findViewById(R.id.login_email_btn).performClick();
        assertEquals(a.getString(R.string.login_invalid_email), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing() || UserSettingINI.getEmailLogin());

        // The same button then accepts a valid address: it is stored, the flag is set, home is
        // started and login finishes.
        email.setText("rider@example.com");
        a.findViewById(R.id.login_email_btn).performClick();
        assertEquals("rider@example.com", UserSettingINI.getEmail());
        assertTrue(UserSettingINI.getEmailLogin());
        assertEquals(HomeStartActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /** Opens the detail screen of a saved ride and taps share. */
    private Activity share() throws Exception {
        // Built only for its side effects (Bluetooth, GPS and service binders); the instance is
        // not kept.
        new Phone();
        Record r = new Record(true);
        // Total_time is in milliseconds: 3725000 ms is 1 h 2 min 5 s; TotalDistance is in metres,
        // 12.345 km; PathData holds two latitude,longitude pairs.
        r.Total_time = "3725000";
        r.TotalDistance = "12345";
        r.PathData = "25.0,121.5,25.1,121.6";
        r.CreatedDate = "2024-05-01 10:00:00";
        // createRecord returns the new row id as a long, which the screen receives as an int extra
        // under the key id.
        long id = new DatabaseHelper(RuntimeEnvironment.getApplication()).createRecord(r);
        Activity a = Robolectric.buildActivity(DetailMapActivity.class,
                new Intent().putExtra("id", (int) id)).setup().get();
        idle();
        a.findViewById(R.id.buttonFB).performClick();
        idle();
        return a;
    }

    @Test
    public void afterFacebookLoginShareSucceedsAndLeavesPicture() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The Facebook button must lead to home; the share that follows relies on the session this
        // login leaves behind.
        login.findViewById(R.id.login_facebook_btn).performClick();
        assertEquals(HomeStartActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        Activity a = share();
        assertEquals(a.getString(R.string.share_successful), ShadowToast.getTextOfLatestToast());
        File[] pictures = uploads.listFiles();
        assertEquals(1, pictures.length);
        byte[] png = Files.readAllBytes(pictures[0].toPath());
        // Bytes 1 to 3 of the PNG signature spell PNG; the length guard keeps the indexing inside
        // the array.
        assertTrue(png.length > 8 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G');
    }

    @Test
    public void shareWithoutSessionAsksToLogIn() throws Exception {
        Activity a = share();
        // Without a session the fb1 toast is shown and no picture is written.
        assertEquals(a.getString(R.string.fb1), ShadowToast.getTextOfLatestToast());
        assertEquals(0, uploads.listFiles().length);
    }
}
