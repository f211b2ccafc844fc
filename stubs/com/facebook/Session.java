// Stand-in for the Facebook SDK's Session: a sign-in that is opened with a list of permissions and
// is active until closed. No account or network is involved.
package com.facebook;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Session {

    private static Session sActiveSession;

    private final List<String> mPermissions;
    private boolean mOpened = true;

    private Session(List<String> permissions) {
        mPermissions = new ArrayList<>(permissions);
    }

    /** Opens a session holding the given permissions and makes it the active one. */
    public static Session openActiveSession(Context context, List<String> permissions) {
        setActiveSession(new Session(permissions));
        return sActiveSession;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public boolean isOpened() {
        return mOpened;
    }

    public List<String> getPermissions() {
        return mPermissions;
    }

    public void closeAndClearTokenInformation() {
        mOpened = false;
        mPermissions.clear();
    }
}
