/*
 * Robolectric tests that drive ActivationActivity through its buttons. They cover the install id
 * shown as text and as a QR code, copying and sharing that id, pasting and scanning a license, and
 * refusing bad licenses. Each test gets a fresh activity over a keystore with no keys. Clicks are
 * made with performClick, and results are read from the views, the clipboard, toasts and the
 * intents Robolectric records instead of launching.
 */
package com.priterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {
    private ActivationActivity screen;

    @Before
    public void setUp() {
        // The in-memory keystore is installed and emptied before the activity is built, so any
        // keys the activity's storage creates exist only within one test.
        AndroidKeyStoreStub.install();
        screen = Robolectric.buildActivity(ActivationActivity.class).setup().get();
    }

    /**
     * Casts the view to TextView, which also covers EditText fields; an id naming another kind of
     * view fails with ClassCastException.
     */
    private String text(int id) { return ((TextView) screen.findViewById(id)).getText().toString(); }

    private ClipboardManager clipboard() {
        return (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Test
    public void showsInstallIdAsTextAndQrAndKeepsIt() throws Exception {
        String id = text(R.id.tvId);
        // Requires the lowercase 8-4-4-4-12 hex form; uppercase digits or braces would fail the
        // match.
        assertTrue(id.matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
        Bitmap bmp = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.ivQr)).getDrawable()).getBitmap();
        assertEquals(600, bmp.getWidth());
        // The pixel buffer and the reads below assume a 600 by 600 image; a shorter bitmap would
        // make getPixels throw.
        int[] px = new int[600 * 600];
        bmp.getPixels(px, 0, 600, 0, 0, 600, 600);
        // Decoding with ZXing's QR reader checks that a scanner can read the code back, not only
        // that some image is set.
        String qr = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
            new RGBLuminanceSource(600, 600, px)))).getText();
        assertEquals("VXID:" + id, qr);
        // A second activity is built in the same test without reinstalling the keystore, so it
        // sees the stored state; the id must be the same as before.
        screen = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        assertEquals(id, text(R.id.tvId));
    }

    @Test
    public void copyPutsIdOnClipboard() {
        screen.findViewById(R.id.btnCopy).performClick();
        assertEquals(text(R.id.tvId), clipboard().getPrimaryClip().getItemAt(0).getText());
        // The toast text must match exactly, including the Spanish wording.
        assertEquals("Copiado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsIdThroughChooser() {
        screen.findViewById(R.id.btnShare).performClick();
        // The share button must start a chooser whose EXTRA_INTENT holds the plain-text SEND
        // intent carrying the id.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(text(R.id.tvId), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void pasteFillsFieldWithoutActivating() {
        EditText et = screen.findViewById(R.id.etLic);
        et.setText("kept");
        // Robolectric's clipboard starts with no clip, so pasting here must leave the typed text
        // in place.
        screen.findViewById(R.id.btnPaste).performClick();
        assertEquals("kept", et.getText().toString());
        clipboard().setPrimaryClip(ClipData.newPlainText("lic", "VXLIC:abc.def"));
        screen.findViewById(R.id.btnPaste).performClick();
        assertEquals("VXLIC:abc.def", et.getText().toString());
        // Pasting only fills the field: the message stays empty, whereas an activation attempt on
        // this text would show the refusal message.
        assertEquals("", text(R.id.tvMsg));
    }

    @Test
    public void scanResultActivatesAndCancelChangesNothing() {
        screen.findViewById(R.id.btnScan).performClick();
        // This recorded intent is passed back to receiveResult below, so the result is matched to
        // the request that started the scan.
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));
        // A cancelled scan with null data must leave both the field and the message empty.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("", text(R.id.etLic));
        assertEquals("", text(R.id.tvMsg));
        screen.findViewById(R.id.btnScan).performClick();
        // Unlike paste, a successful scan fills the field and tries to activate at once, so the
        // unsigned text gives the refusal message.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "VXLIC:x.y"));
        assertEquals("VXLIC:x.y", text(R.id.etLic));
        assertEquals("Licencia no válida.", text(R.id.tvMsg));
    }

    @Test
    public void activateRefusesBadTextAndBadSignatureStoringNothing() throws Exception {
        EditText et = screen.findViewById(R.id.etLic);
        et.setText("not a license");
        screen.findViewById(R.id.btnActivate).performClick();
        assertEquals("Licencia no válida.", text(R.id.tvMsg));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The payload names this install's id and an expiry far ahead, so the refusal below is
        // left to the signature part.
        String payload = "{\"exp\":\"2099-12-31\",\"iid\":\"" + text(R.id.tvId) + "\",\"plan\":\"pro\",\"tel\":\"1\"}";
        // The text has the VXLIC:<payload>.<signature> shape, with both parts in unpadded URL-safe
        // base64.
        et.setText("VXLIC:" + b64.encodeToString(payload.getBytes()) + "." + b64.encodeToString(new byte[70]));
        ((TextView) screen.findViewById(R.id.tvMsg)).setText("");
        // The message was cleared just above, so the refusal seen next comes from this click and
        // not the first one.
        screen.findViewById(R.id.btnActivate).performClick();
        assertEquals("Licencia no válida.", text(R.id.tvMsg));
        assertNull(shadowOf(screen).getNextStartedActivity());
        // A fresh LicenseManager still reports NO_LICENSE, so neither refused text was stored.
        assertEquals(LicenseManager.Status.NO_LICENSE, new LicenseManager(screen).check());
    }
}
