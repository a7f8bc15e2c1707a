/*
 * Provides a hex MD5 digest of a string and a device id. The id prefers the system ANDROID_ID and
 * otherwise falls back to a random UUID kept in private preferences, so later calls return the
 * same value.
 */
package com.ixdalio.rx.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Util
{
    /**
     * MD5 of the UTF-8 bytes as lowercase hex (callers upper-case it).
     */
    public static String md5(String text)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            // The 16 digest bytes become 32 hex digits. %x treats a byte as unsigned, so -1 prints
            // as ff.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide MD5, so this is not expected.
            throw new IllegalStateException(e);
        }
    }

    /**
     * ANDROID_ID, or a random id kept in preferences when the system gives none.
     */
    public static String getDeviceId(Context context)
    {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id))
            return id;
        SharedPreferences preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        id = preferences.getString("device_id", null);
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            // apply writes in the background, but the in-memory preferences already hold the id
            // for the next call.
            preferences.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
