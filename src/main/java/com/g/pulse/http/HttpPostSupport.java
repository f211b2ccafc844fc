/*
 * Sends a blocking HTTP POST and returns the whole response body as one string. The public
 * PostWithResponse picks an overload by the data's runtime type. A PostParameters array is sent as
 * a form body and a String as a JSON body, and any other type throws IllegalArgumentException.
 * Both overloads use a 5-second connect and 10-second read timeout, read the reply as UTF-8, and
 * let failures propagate to the caller.
 */
package com.g.pulse.http;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpPostSupport
{
    public static String PostWithResponse(URL _TargetURL, Object data) throws Exception
    {
        String result;

        if (data instanceof PostParameters[])
        {
            result = PostWithResponse(_TargetURL, (PostParameters[]) data);
        }
        else if (data instanceof String)
        {
            result = PostWithResponse(_TargetURL, (String) data);
        }
        else
        {
            throw new IllegalArgumentException("資料格式錯誤!");
        }

        return result;
    }

    /**
     * Builds the body by joining Name=Value pairs with "&" and does not encode them here. For
     * pairs ("a","1") and ("b","2") the body is "a=1&b=2". An empty array sends an empty body.
     */
    private static String PostWithResponse(URL _TargetURL, PostParameters[] _Parameters) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) _TargetURL.openConnection();

        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("charset", "UTF-8");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);

        String UrlParameters = "";

        for (int i = 0; i < _Parameters.length; i++)
        {
            PostParameters parameter = _Parameters[i];

            if (i == _Parameters.length - 1)
            {
                UrlParameters += parameter.Name + "=" + parameter.Value;
            }
            else
            {
                UrlParameters += parameter.Name + "=" + parameter.Value + "&";
            }
        }

        DataOutputStream writer = new DataOutputStream(connection.getOutputStream());

        // writeBytes keeps only the low eight bits of each char, so the body is expected to be
        // ASCII, as URL-encoded values are.
        writer.writeBytes(UrlParameters);
        writer.flush();
        writer.close();

        // For an error status, HttpURLConnection's getInputStream throws an IOException, which
        // propagates to the caller.
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        String Response = "";

        String inputLine;

        // readLine strips line terminators, so a multi-line reply is joined without line breaks.
        while ((inputLine = reader.readLine()) != null)
        {
            Response += inputLine;
        }

        reader.close();

        return Response;
    }

    private static String PostWithResponse(URL _TargetURL, String json) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) _TargetURL.openConnection();

        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("charset", "UTF-8");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);

        DataOutputStream writer = new DataOutputStream(connection.getOutputStream());

        // Unlike the form variant, the JSON text is written as full UTF-8 bytes, so non-ASCII
        // characters survive.
        writer.write(json.getBytes("UTF-8"));
        writer.flush();
        writer.close();

        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        String Response = "";

        String inputLine;

        while ((inputLine = reader.readLine()) != null)
        {
            Response += inputLine;
        }

        reader.close();

        return Response;
    }
}
