/*
 * The start, not a test: launches the app as the launcher does (the manifest's MAIN/LAUNCHER
 * intent) under Robolectric, follows each screen that the launch hands on to, and prints what the
 * last one shows. Run: mvn test -Dtest=Start
 */
package com.priterel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The device's parts that the app asks for: its keystore and its WebView package. */
    static void installDevice() {
        AndroidKeyStoreStub.install();
        PackageInfo web = new PackageInfo();
        web.packageName = "com.android.webview";
        web.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(web);
    }

    @Test
    public void start() throws Exception {
        installDevice();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.priterel.app");
        Activity screen = null;
        while (intent != null) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
            screen = Robolectric.buildActivity(cls, intent).setup().get();
            System.out.println("opened " + cls.getSimpleName() + (screen.isFinishing() ? " (finished)" : ""));
            intent = screen.isFinishing() ? shadowOf(screen).getNextStartedActivity() : null;
        }
        if (screen instanceof ActivationActivity) {
            System.out.println("install id: " + ((TextView) screen.findViewById(R.id.tvId)).getText());
            System.out.println("QR shown: " + (((ImageView) screen.findViewById(R.id.ivQr)).getDrawable() != null));
        }
    }
}
