/*
 * Login screen with two paths, and both end by opening the home screen and finishing this
 * activity. The email path checks the trimmed address and stores it in UserSettingINI along with
 * an email-login flag. The Facebook path opens an active Session that asks for publish_actions,
 * and it moves on only if the session comes back already opened.
 */
package com.g.pulse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.Session;
import com.g.pulse.setting.UserSettingINI;

import java.util.Arrays;

/**
 * Where every logout leads: log in with an email address or through Facebook, then the home
 * screen opens.
 */
public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final EditText email = (EditText) findViewById(R.id.login_email);
        findViewById(R.id.login_email_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String address = email.getText().toString().trim();
                // An empty or malformed address only shows the message.
                if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
                    Toast.makeText(LoginActivity.this, R.string.login_invalid_email, Toast.LENGTH_LONG).show();
                    return;
                }
                // The address and the flag are stored before the home screen opens.
                UserSettingINI.setEmail(address);
                UserSettingINI.setEmailLogin(true);
                openHome();
            }
        });
        findViewById(R.id.login_facebook_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // publish_actions lets the record detail share its picture.
                final Session session = Session.openActiveSession(LoginActivity.this,
                        Arrays.asList("publish_actions"));
                // If the session is not open right away, nothing happens here and the user stays
                // on this screen.
                if (session != null && session.isOpened()) {
                    openHome();
                }
            }
        });
    }

    /**
     * finish() removes the login screen from the back stack, so Back from the home screen does not
     * come back to it.
     */
    private void openHome() {
        startActivity(new Intent(this, HomeStartActivity.class));
        finish();
    }
}
