/*
 * Robolectric tests of MainActivity running past the license check. The LicensedCheck shadow
 * replaces LicenseManager.check with a static answer, so stored licenses need no valid signature.
 * setUp reads the private preferences of LicenseManager by reflection, and storePayload writes a
 * license payload into them. The tests then read what the WebView's VX interface reports, or
 * change the answer between launch and resume to see the activity hand over to activation.
 */
package com.priterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Begins behind the license check: the shadow below answers check() in these tests alone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LicensedLaunchTest.LicensedCheck.class)
public class LicensedLaunchTest {
    @Implements(LicenseManager.class)
    public static class LicensedCheck {
        /**
         * Static and shared by every test here; setUp resets it to OK, so a test that changes it
         * does not affect the next one.
         */
        static LicenseManager.Status answer = LicenseManager.Status.OK;

        @Implementation
        public LicenseManager.Status check() { return answer; }
    }

    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Start.installDevice();
        LicensedCheck.answer = LicenseManager.Status.OK;
        // The field is found by its name "sp", so renaming it makes setUp fail with
        // NoSuchFieldException.
        Field sp = LicenseManager.class.getDeclaredField("sp");
        sp.setAccessible(true);
        prefs = (SharedPreferences) sp.get(new LicenseManager(RuntimeEnvironment.getApplication()));
    }

    private void storePayload(String tel) {
        String payload = "{\"exp\":\"2030-01-31\",\"iid\":\"x\",\"plan\":\"pro\",\"tel\":\"" + tel + "\"}";
        // Stored as base64url(payload) plus ".sig", with padding, unlike the unpadded text in the
        // activation test; the shadowed check never looks at the signature.
        prefs.edit().putString("lic", Base64.getUrlEncoder().encodeToString(payload.getBytes()) + ".sig").commit();
    }

    private static String info(WebView wv) throws Exception {
        // The interface is looked up by the name it was added under, and info is called by
        // reflection; setAccessible lets the call work even if the object's class is not public.
        Object vx = shadowOf(wv).getJavascriptInterface("VX");
        Method m = vx.getClass().getMethod("info");
        m.setAccessible(true);
        return (String) m.invoke(vx);
    }

    @Test
    public void licensedLaunchLoadsWebAppWithVxInfo() throws Exception {
        storePayload("123456789");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        WebView wv = main.getBridge().getWebView();
        assertEquals(main.getBridge().getAppUrl(), shadowOf(wv).getLastLoadedUrl());
        assertTrue(main.getAssets().open("public/index.html").available() > 0);
        JSONObject info = new JSONObject(info(wv));
        assertEquals("pro", info.getString("plan"));
        assertEquals("2030-01-31", info.getString("exp"));
        // The nine-digit number is shown as asterisks followed by its last four digits.
        assertEquals("******6789", info.getString("tel"));
        storePayload("6789");
        // A new payload is seen without relaunching, so info reads storage on each call; a
        // four-digit number is shown unmasked.
        assertEquals("6789", new JSONObject(info(wv)).getString("tel"));
        prefs.edit().remove("lic").commit();
        // With no license stored, info returns an empty JSON object.
        assertEquals("{}", info(wv));
    }

    @Test
    public void resumeWithoutValidLicenseGoesToActivation() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        LicensedCheck.answer = LicenseManager.Status.CLOCK_TAMPERED;
        // The stop and restart cycle makes the activity check again on resume, now getting
        // CLOCK_TAMPERED, so it must open activation and finish.
        app.pause().stop().restart().start().resume();
        assertEquals(ActivationActivity.class.getName(),
            shadowOf(app.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.get().isFinishing());
    }
}
