/*
 * Uploads the user's profile and paired device names to the server over HTTPS as a form post. Each
 * field value goes through encode and is collected into an eleven-element PostParameters array,
 * which HttpPost.post sends asynchronously. Setup failures are reported to the same callback at
 * once.
 */
package com.g.pulse.http;

import android.content.Context;
import android.text.TextUtils;

import com.g.pulse.global.DevInfoStore;
import com.g.pulse.setting.UserSettingINI;

import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ServerTalk
{
    private static final String URL = "https://server.example";

    /**
     * Blank or whitespace-only input becomes "". Other text is passed through DesUtils.encode,
     * stripped of newlines, then URL-encoded as UTF-8, so the result is safe to place in a form
     * body.
     */
    private static String encode(String data) throws Exception
    {
        return !TextUtils.isEmpty(data) && TextUtils.getTrimmedLength(data) != 0 ? URLEncoder.encode
                (DesUtils.encode(data).replaceAll("\n", ""), "UTF-8") : "";
    }

    public static void sendUserData(Context context, HttpPost.HttpResponse response)
    {
        try
        {
            // The system property "pulse.server.url" overrides the built-in base address.
            URL url = new URL(System.getProperty("pulse.server.url", URL) + "/api/Values");
            PostParameters[] Pars = new PostParameters[11];

            Pars[0] = new PostParameters("Name", encode(UserSettingINI.getName()));
            Pars[1] = new PostParameters("Unit", encode((UserSettingINI.getUnitType()) ? "公制" : "英制"));
            // A true sex flag is sent as "0" and false as "1".
            Pars[2] = new PostParameters("Sex", encode((UserSettingINI.getSex()) ? "0" : "1"));
            // Birthday milliseconds are formatted as yyyy/MM/dd in the device locale.
            Pars[3] = new PostParameters("Birthday", encode(new SimpleDateFormat("yyyy/MM/dd",
                    Locale.getDefault()).format(new Date(UserSettingINI.getBirthDay()))));
            Pars[4] = new PostParameters("Height", encode(UserSettingINI.getHeight()+""));
            Pars[5] = new PostParameters("Weight", encode(UserSettingINI.getWeight()+""));
            Pars[6] = new PostParameters("HRM", encode(DevInfoStore.getHrmDevName(context)));
            Pars[7] = new PostParameters("CSC", encode(DevInfoStore.getBikeDevName(context)));
            Pars[8] = new PostParameters("Alarm", encode(DevInfoStore.getAlarmDevName(context)));
            Pars[9] = new PostParameters("Locale", encode(Locale.getDefault().toString()));
            Pars[10] = new PostParameters("Email", encode(UserSettingINI.getEmail()));

            HttpPost.post(url, Pars, HttpPost.HTTPS, response);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // This runs synchronously on the caller's thread, unlike the asynchronous success
            // path, so response must not be null here.
            response.onResponse(e.getMessage(), HttpPost.HttpResponse.HTTP_CONNECTION_FAIL);
        }
    }
}
