/*
 * Drives first-run activation: it shows this install's id as text and as a QR code, lets the user
 * copy or share that id, and accepts a license typed in, pasted from the clipboard or scanned by
 * camera. Every input route ends in activar(), which passes the text to LicenseManager.activate
 * and then either opens MainActivity or shows why the license was refused. The LicenseManager
 * built in onCreate is shared by all the click handlers, so the screen closes if it cannot be
 * created.
 */
package com.priterel.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

/**
 * Primera ejecución: muestra el QR de instalación y permite activar con
 * el QR de la licencia (escaneo por cámara), copiando/compartiendo el código,
 * o pegándolo a mano. Al activar entra a la app (MainActivity) sin volver
 * aquí salvo que la licencia caiga.
 */
public class ActivationActivity extends AppCompatActivity {
    private LicenseManager lm;
    private EditText etLic;
    private TextView tvMsg;

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity is started; registering from inside a click handler would
     * throw.
     */
    private final ActivityResultLauncher<ScanOptions> scanner =
        registerForActivityResult(new ScanContract(), result -> {
            // Contents are null when the scan is cancelled, so the field is left as it was and no
            // activation is tried.
            if (result.getContents() != null) {
                etLic.setText(result.getContents());
                // A successful scan activates at once, through the same path as the Activate
                // button.
                activar();
            }
        });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);

        // Creating the encrypted preferences can fail; the screen then closes and returns before
        // any view setup uses lm.
        try {
            lm = new LicenseManager(this);
        } catch (Exception e) {
            Toast.makeText(this, "Error de almacenamiento seguro",
                Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        etLic = findViewById(R.id.etLic);
        tvMsg = findViewById(R.id.tvMsg);

        TextView tvId = findViewById(R.id.tvId);
        tvId.setText(lm.installId());

        // En Android Studio: Logcat filtrado por la palabra "PriterelLic"
        Log.d("PriterelLic", "installId=" + lm.installId());

        // Generar QR del installId
        try {
            BarcodeEncoder enc = new BarcodeEncoder();
            // Encodes the "VXID:"-prefixed value from qrPayload, not the bare id shown in tvId, as
            // a 600 by 600 pixel bitmap.
            Bitmap bmp = enc.encodeBitmap(lm.qrPayload(),
                BarcodeFormat.QR_CODE, 600, 600);
            ((ImageView) findViewById(R.id.ivQr)).setImageBitmap(bmp);
        } catch (Exception e) {
            tvMsg.setText("No se pudo generar el QR");
        }

        // Copiar ID al portapapeles
        findViewById(R.id.btnCopy).setOnClickListener(v -> {
            ClipboardManager cb =
                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cb.setPrimaryClip(ClipData.newPlainText("installId", lm.installId()));
            Toast.makeText(this, "Copiado", Toast.LENGTH_SHORT).show();
        });

        // Compartir ID
        findViewById(R.id.btnShare).setOnClickListener(v -> {
            Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, lm.installId());
            startActivity(Intent.createChooser(send, "Enviar código del dispositivo"));
        });

        // Pegar licencia desde el portapapeles
        findViewById(R.id.btnPaste).setOnClickListener(v -> {
            ClipboardManager cb =
                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // Does nothing on an empty clipboard; pasting only fills the field, and the user must
            // still press Activate.
            if (cb.hasPrimaryClip() && cb.getPrimaryClip().getItemCount() > 0) {
                etLic.setText(cb.getPrimaryClip().getItemAt(0).coerceToText(this));
            }
        });

        // Escanear QR de licencia
        findViewById(R.id.btnScan).setOnClickListener(v ->
            scanner.launch(new ScanOptions()
                .setDesiredBarcodeFormats("QR_CODE")
                .setPrompt("Escanea el QR de tu licencia")
                .setBeepEnabled(false)
                .setOrientationLocked(false)));

        // Activar
        findViewById(R.id.btnActivate).setOnClickListener(v -> activar());
    }

    private void activar() {
        LicenseManager.Status st = lm.activate(etLic.getText().toString());
        switch (st) {
            case OK:
                // finish() removes this screen from the back stack, so pressing Back in the app
                // does not return to activation.
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            case WRONG_DEVICE:
                tvMsg.setText("Esta licencia pertenece a otro dispositivo.");
                break;
            case EXPIRED:
                tvMsg.setText("La licencia está vencida.");
                break;
            // Covers INVALID, which verify returns for malformed text, a bad signature and
            // unreadable fields alike.
            default:
                tvMsg.setText("Licencia no válida.");
        }
    }
}
