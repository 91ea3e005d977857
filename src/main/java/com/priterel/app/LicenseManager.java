/*
 * Verifies signed licenses and keeps the accepted one, a per-install id and a last-seen clock
 * watermark in encrypted shared preferences. activate cleans and verifies user input and stores it
 * only on success; check re-verifies the stored license on every call and compares the current
 * time with the watermark; infoJson reads display fields from the stored payload. verify is the
 * shared step, and it checks the signature first, then the device id, then expiry.
 */
package com.priterel.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Motor de licencias (Android). Formato de licencia:
 *
 *   VXLIC:<payload_b64url>.<firma_b64url>
 *   payload JSON {exp,iid,plan,tel}   firma ECDSA / SHA-256
 *
 * Seguridad:
 *  - La clave PÚBLICA está embebida (es pública, no es un secreto).
 *  - installId guardado en EncryptedSharedPreferences (Android Keystore).
 *  - Detección de retroceso de reloj.
 */
public final class LicenseManager {

    public enum Status { OK, NO_LICENSE, INVALID, WRONG_DEVICE, EXPIRED, CLOCK_TAMPERED }

    // Clave pública (X.509, Base64) para verificar la firma de las licencias
    private static final String PUBLIC_KEY_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEaCZcPg0tCrDdl8xENMOnKVU3s7S"
      + "EFsRD/dQJIU6f6HOXDevhG4C5yEN67FE4G9o5ftbVqrLDJGgcl45ilZs0aA==";

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long CLOCK_TOLERANCE_MS = 24L * 3600L * 1000L;
    private final SharedPreferences sp;

    public LicenseManager(Context ctx) throws Exception {
        MasterKey mk = new MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        sp = EncryptedSharedPreferences.create(ctx, "vx_lic", mk,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    /**
     * Synchronized so that concurrent first calls cannot each create and store a different UUID;
     * the id is made on first use and reused afterwards.
     */
    public synchronized String installId() {
        String iid = sp.getString("iid", null);
        if (iid == null) {
            iid = UUID.randomUUID().toString();
            sp.edit().putString("iid", iid).apply();
        }
        return iid;
    }

    public String qrPayload() { return "VXID:" + installId(); }

    public Status check() {
        String lic = sp.getString("lic", null);
        if (lic == null) return Status.NO_LICENSE;
        Status st = verify(lic);
        if (st != Status.OK) return st;
        long now = System.currentTimeMillis();
        long last = sp.getLong("last", 0);
        // Rollback of up to a day is tolerated: with last at 10:00 and now at 09:00 the same day,
        // check passes and last is kept; a time more than 24 hours before last gives
        // CLOCK_TAMPERED. With no stored last the default 0 lets any time pass.
        if (now < last - CLOCK_TOLERANCE_MS) return Status.CLOCK_TAMPERED;
        if (now > last) sp.edit().putLong("last", now).apply();
        return Status.OK;
    }

    public Status activate(String raw) {
        String lic = clean(raw);
        Status st = verify(lic);
        if (st == Status.OK) {
            // Only a verified license is stored, so a failed activation leaves any earlier license
            // and the watermark untouched; Math.max keeps the watermark from moving back when the
            // clock is behind.
            sp.edit().putString("lic", lic)
                     .putLong("last", Math.max(sp.getLong("last", 0),
                                               System.currentTimeMillis()))
                     .apply();
        }
        return st;
    }

    /** Datos NO secretos para mostrar en la app (plan, vence, teléfono). */
    public String infoJson() {
        try {
            String lic = sp.getString("lic", null);
            if (lic == null) return "{}";
            String[] parts = lic.split("\\.");
            byte[] pb = Base64.getUrlDecoder().decode(parts[0]);
            JSONObject p = new JSONObject(new String(pb, StandardCharsets.UTF_8));
            String tel = p.optString("tel", "");
            // A value longer than four characters keeps only its last four, so "123456789" becomes
            // "******6789"; four or fewer are returned unchanged.
            if (tel.length() > 4) tel = "******" + tel.substring(tel.length() - 4);
            return new JSONObject()
                .put("plan", p.optString("plan"))
                .put("exp", p.optString("exp"))
                .put("tel", tel).toString();
        } catch (Exception e) { return "{}"; }
    }

    private static String clean(String raw) {
        if (raw == null) raw = "";
        // All whitespace, including line breaks from pasted or wrapped text, is removed before the
        // six-character "VXLIC:" prefix is dropped; input without the prefix passes through
        // unchanged.
        raw = raw.replaceAll("\\s+", "");
        return raw.startsWith("VXLIC:") ? raw.substring(6) : raw;
    }

    private Status verify(String lic) {
        try {
            String[] parts = lic.split("\\.");
            if (parts.length != 2) return Status.INVALID;
            byte[] payloadJson = Base64.getUrlDecoder().decode(parts[0]);
            byte[] sig = Base64.getUrlDecoder().decode(parts[1]);

            PublicKey pub = KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY_B64)));
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(pub);
            // The signature covers the raw decoded payload bytes and is checked before the JSON is
            // parsed.
            s.update(payloadJson);
            if (!s.verify(sig)) return Status.INVALID;

            JSONObject p = new JSONObject(new String(payloadJson, StandardCharsets.UTF_8));
            // installId() creates the id if none exists yet, so a license only matches the id this
            // install has displayed.
            if (!installId().equals(p.getString("iid"))) return Status.WRONG_DEVICE;
            // exp is parsed as an ISO local date; a license that expires today is still OK because
            // isBefore is strict.
            if (LocalDate.parse(p.getString("exp")).isBefore(LocalDate.now()))
                return Status.EXPIRED;
            return Status.OK;
        } catch (Exception e) {
            // Bad Base64, a missing field or an unparsable date all end here as INVALID.
            return Status.INVALID;
        }
    }
}
