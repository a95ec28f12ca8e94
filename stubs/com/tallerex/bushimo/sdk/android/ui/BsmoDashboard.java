// Stand-in for the bsmo sign-in service's client: the dashboard and contact form screens, which show nothing here.
package com.tallerex.bushimo.sdk.android.ui;

import com.tallerex.bushimo.sdk.android.api.BsmoContactAppObject;
import com.tallerex.bushimo.sdk.android.api.Bushimo;

public class BsmoDashboard {
    /** The activity whose dashboard is open, or null. */
    public static BsmoBaseActivity dashboardActivity;
    /** The contact data that the last contact form showed. */
    public static BsmoContactAppObject contactShown;
    private static BsmoBaseActivity openActivity;

    public static void go(BsmoBaseActivity activity) {
        openActivity = dashboardActivity = activity;
    }

    public static void goContactApp(BsmoBaseActivity activity) {
        openActivity = activity;
        contactShown = Bushimo.getSharedInstance().contactAppParam;
        System.out.println("contact form: gameUid=" + contactShown.gameUid + ", gameVersion="
                + contactShown.gameVersion + ", nickname=" + contactShown.nickname);
    }

    /** Stand-in only: plays the user closing the open screen. */
    public static void userCloses() {
        BsmoBaseActivity activity = openActivity;
        openActivity = dashboardActivity = null;
        if (activity != null) {
            activity.bushimoDashBoardClosed();
        }
    }
}
