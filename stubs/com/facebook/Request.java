// Stand-in for the Facebook SDK's Request: a photo upload. With an open session holding
// "publish_actions" the photo is written as PNG to the folder named by the system property
// "facebook.upload.dir" (default: java.io.tmpdir/facebook-uploads); otherwise the response carries
// an error. The callback comes on the main looper, as after an asynchronous request.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session mSession;
    private final Bitmap mImage;
    private final Callback mCallback;

    private Request(Session session, Bitmap image, Callback callback) {
        mSession = session;
        mImage = image;
        mCallback = callback;
    }

    public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
        return new Request(session, image, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Response response = execute();
                if (mCallback != null)
                    mCallback.onCompleted(response);
            }
        });
    }

    private Response execute() {
        if (mSession == null || !mSession.isOpened())
            return new Response(null, new FacebookRequestError("session is not open"));
        if (!mSession.getPermissions().contains("publish_actions"))
            return new Response(null, new FacebookRequestError("publish_actions not granted"));
        File dir = new File(System.getProperty("facebook.upload.dir",
                new File(System.getProperty("java.io.tmpdir"), "facebook-uploads").getPath()));
        String id = "photo-" + System.currentTimeMillis();
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, id + ".png"))) {
            mImage.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return new Response(null, new FacebookRequestError(e.getMessage()));
        }
        return new Response(new GraphObject(Collections.<String, Object>singletonMap("id", id)), null);
    }
}
