/*
 * Each entry point of ShinChanPluginActivity starts BushimoActivity for a result; the tests build
 * that activity from the started intent as Android would, act on the service side through Bushimo
 * and BsmoDashboard, hand the result back and compare the messages sent to Unity. open and answer
 * must be called in that order, since answer reuses the intent and helper that open stored. The
 * last test also covers result codes that carry no message, a BushimoActivity started without an
 * intent, and the version-up request.
 */
package com.syvivex.shinchanplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tallerex.bushimo.sdk.android.api.Bushimo;
import com.tallerex.bushimo.sdk.android.ui.BsmoDashboard;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class BushimoActivityTest {
    private final Bushimo bushimo = Bushimo.getSharedInstance();
    private ShinChanPluginActivity main;
    private IntentForResult started;
    private BushimoActivity helper;

    @Before
    public void setUp() {
        // The shared Bushimo instance outlives each test, so signing out here keeps a user from
        // leaking in from another test.
        bushimo.userSignsIn(null);
        main = Robolectric.buildActivity(ShinChanPluginActivity.class).setup().get();
        UnityPlayer.messages.clear();
    }

    /** Builds the BushimoActivity that the main activity asked for, as Android would. */
    private void open() {
        started = shadowOf(main).getNextStartedActivityForResult();
        helper = Robolectric.buildActivity(BushimoActivity.class, started.intent).setup().get();
    }

    /** Hands the finished BushimoActivity's result back to the main activity. */
    private void answer(String... expected) {
        // The helper must already have finished, or its result code and intent aren't final yet.
        assertTrue(helper.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(helper).getResultCode(), shadowOf(helper).getResultIntent());
        assertEquals(Arrays.asList(expected), UnityPlayer.messages);
        UnityPlayer.messages.clear();
    }

    @Test
    public void requestBushimoIdSendsSignedInId() {
        ShinChanPluginActivity.CallRequestBushimoId(main);
        open();
        // With nobody signed in, the id after the colon is empty.
        answer("GameData.SetBushimoId: ");
        bushimo.userSignsIn("U-77");
        ShinChanPluginActivity.CallRequestBushimoId(main);
        open();
        answer("GameData.SetBushimoId: U-77");
    }

    @Test
    public void loginWaitsForSignInOrAnswersAtOnce() {
        ShinChanPluginActivity.CallBushimoSDKLogin(main, "opt");
        open();
        // With nobody signed in, login leaves the helper open and only passes the option on to
        // Bushimo.
        assertFalse(helper.isFinishing());
        assertEquals("opt", bushimo.appUseOption);
        // Signing in while the helper waits finishes it, and the main activity reports the new id.
        bushimo.userSignsIn("U-5");
        answer("GameData.UpdateBushimoId: U-5");
        // With a user already signed in, login answers at once, even with a null option.
        ShinChanPluginActivity.CallBushimoSDKLogin(main, null);
        open();
        answer("GameData.UpdateBushimoId: U-5");
    }

    @Test
    public void dashboardClosesQuietlyAndResetsLoginOnUserSwitch() {
        bushimo.userSignsIn("A");
        ShinChanPluginActivity.CallBushimoDashboard(main);
        open();
        assertFalse(helper.isFinishing());
        // Closing the dashboard finishes the helper without any message.
        BsmoDashboard.userCloses();
        answer();
        ShinChanPluginActivity.CallBushimoDashboard(main);
        open();
        // A different user signing in while the dashboard is open ends in ResetLogin.
        bushimo.userSignsIn("B");
        answer("GameData.ResetLogin: ");
    }

    @Test
    public void customerInfoShowsContactData() {
        // The customer info is stored first, so the screen opened next shows these three values.
        ShinChanPluginActivity.CallSetCustomerInfo(main, "P-1", "2.0.1", "Nene");
        ShinChanPluginActivity.CallBushimoCustomerInfo(main);
        open();
        assertEquals(Arrays.asList("P-1", "2.0.1", "Nene"), Arrays.asList(BsmoDashboard.contactShown.gameUid,
                BsmoDashboard.contactShown.gameVersion, BsmoDashboard.contactShown.nickname));
        BsmoDashboard.userCloses();
        answer();
    }

    @Test
    public void resultRoutingAndEmptyAndVersionUpAnswers() {
        Intent data = new Intent().putExtra("key.BushimoId", "X");
        // The same data goes back under each code; only one ResetLogin arises from all three, and
        // the BushimoId extra never produces a SetBushimoId message here.
        for (int code : new int[] {200, 7, 500}) {
            ShinChanPluginActivity.CallBushimoDashboard(main);
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, code, data);
        }
        assertEquals(Arrays.asList("GameData.ResetLogin: "), UnityPlayer.messages);
        UnityPlayer.messages.clear();
        // Built without an intent, the helper cancels and finishes straight away.
        helper = Robolectric.buildActivity(BushimoActivity.class).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(helper).getResultCode());
        assertTrue(helper.isFinishing());
        ShinChanPluginActivity.CallRequestBushimoId(main);
        started = shadowOf(main).getNextStartedActivityForResult();
        // The METHOD extra is set to 0 on the started intent before the helper is built; the
        // version-up request then ends in ResetLogin.
        helper = Robolectric.buildActivity(BushimoActivity.class, started.intent.putExtra("METHOD", 0)).setup().get();
        helper.bushimoVersionUpRequest();
        answer("GameData.ResetLogin: ");
    }
}
