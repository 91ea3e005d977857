/*
 * Keeps the Capacitor web app behind the license: on create and on every resume it runs
 * LicenseManager.check and switches to ActivationActivity unless the result is OK. It also exposes
 * the masked license info to page JavaScript as window.VX.info().
 */
package com.priterel.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private LicenseManager lm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A storage failure leaves lm null, which counts as unlicensed.
        try { lm = new LicenseManager(this); } catch (Exception e) { lm = null; }

        boolean ok = lm != null && lm.check() == LicenseManager.Status.OK;
        super.onCreate(savedInstanceState);
        if (!ok) {
            Log.d("PriterelLic", "Sin licencia válida -> activación");
            startActivity(new Intent(this, ActivationActivity.class));
            finish();
            return;
        }
        // Reached only with a valid license, so the VX interface is registered only then.
        registerVXBridge();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Catches expiry or a clock rollback that happens while the app is in the background.
        if (lm != null && lm.check() != LicenseManager.Status.OK) {
            startActivity(new Intent(this, ActivationActivity.class));
            finish();
        }
    }

    /** Puente que expone window.VX.info() al JavaScript del WebView. */
    private void registerVXBridge() {
        try {
            getBridge().getWebView().addJavascriptInterface(new Object() {
                @JavascriptInterface
                public String info() {
                    return lm != null ? lm.infoJson() : "{}";
                }
            }, "VX");
        } catch (Exception e) {
            Log.w("PriterelLic", "No se pudo registrar el puente VX: " + e.getMessage());
        }
    }
}
