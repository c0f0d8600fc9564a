/*
 * Static helpers that map a progress value to backlight and overlay color, assemble the billing
 * key IabManager hands to IabHelper, and build purchase payloads. They also read version info from
 * the package manager, format times, and launch rating and feedback intents. Beyond constant
 * fields the class keeps no state.
 */
package es.zennotix.filter.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import es.zennotix.filter.R;
import es.zennotix.filter.object.Brightness;
import es.zennotix.filter.util.billing.Base64;

import java.util.Calendar;
import java.util.UUID;

/**
 * Utility methods.
 * <p/>
 */
public class Util {
    private static String TAG = Util.class.getSimpleName();
    /**
     * Backlight used for every progress at or below pivot.
     */
    private static float minBacklight = 0.04f;
    /**
     * Progress at and below which the overlay darkens instead of the backlight rising; 265 here.
     */
    private static int pivot = 255 + 10;

    // Decode a base64 string into a String
    private static String base64dec(String str) {
        byte[] dec = new byte[0];
        try {
            dec = Base64.decode(str);
        } catch (es.zennotix.filter.util.billing.Base64DecoderException e) {
            e.printStackTrace();
        }
        return new String(dec);
    }

    /**
     * Calculates the backlight and overlay color for a progress value.
     *
     * The pivot is the
     * brightness level at which dim starts to fade instead of increase. Up to
     * the pivot the backlight stays at its minimum and the overlay alpha grows
     * as progress falls; above it there is no overlay and the backlight rises.
     *
     * @param progress
     *            The brightness level
     * @return the backlight and overlay color
     */
    public static Brightness calculateBrightness(int progress) {
        int color;
        float backlight = minBacklight;
        // Worked values: progress 100 gives alpha 165, so the color is 165 << 24. Progress 0 gives
        // 265, capped to 255, so the color is 0xFF000000, which is negative as an int. Progress
        // 265 gives color 0 at backlight 0.04. Above the pivot, progress 300 gives backlight (300
        // - 255) / 255 ≈ 0.176 with no overlay.
        if (progress <= pivot) {
            // Value from 0 to max
            color = pivot - progress;

            // Cap it at 255 so it doesn't overflow into alpha
            color = color > 255 ? 255 : color;

            // Shift to alpha bits
            color = color << 24;
        } else {
            // Backlight goes from 0 to 1
            backlight = (progress - 255) / 255.0f;

            // No fade
            color = 0;
        }

        Log.d(TAG,
                String.format("Progress: %d, Backlight: %f, Color: %d", progress, backlight,
                        color));
        return new Brightness(backlight, color);
    }

    /**
     * XORs every character with key, keeping the length; applying the same key twice returns the
     * input.
     */
    private static String computeIabKey(String string1, int key) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < string1.length(); i++) {
            sb.append((char) (((int) string1.charAt(i)) ^ key));
        }
        return sb.toString();
    }

    /**
     * Android's DateFormat.getTimeFormat follows the device's 12- or 24-hour setting.
     */
    public static String getFormattedTime(Context context, Calendar cal) {
        java.text.DateFormat timeFormat = DateFormat
                .getTimeFormat(context);
        return timeFormat.format(cal.getTime());
    }

    /**
     * The key for IabHelper is built at run time: the Base64 text is decoded and each character is
     * XORed with 42.
     */
    static String getKey() {
        return computeIabKey(base64dec("Z2NjaGNAa2RoTUFbQkFDbRNdGmhre29sa2tlaWt7EmtnY2NoaU1haWt7b2tQfVJmHXNOfnllc2BfQmd7b3pjH31uUHMbRElPR314GltYBUscfHx/RHxTS0tdRkBlZ0YceU5+HV8FWXlvcxppUBNhbmgTZHpFSwVcWGVsRGVzaWJZfExeXnIeGFpZG2x6eXhnZX8ZSxMbeAVZYRpdYnJlYF1pflJIHkVtHURSS09weENZb3lbeEhNE0B9WFhNZhpSYEZlGnJCTWdaZUBuGXtfAUhucGNyQ3BwcGlefHlubkx4T31GaBhEfX9GSBtuUGV4fUJ/b2J6Zk9AS0Z9eUVeUFpmc2RwQFlsRHBnS2kfHFAbTltLQ2JbZ11ZfBhsfnxlUH9QYVMeGVh/QQFsYX5Cf1oYfWZCXmZfaW8THVlDWmxNeF5/E3sSSRhORVpEcGdSeXxFHH8TYF9lT2ZMGFtpXEVIfElcclNiYGJzRFIZUkJJeUUeT3poAVN/RwFta3pGZntjbmt7a2g="),
                42);
    }

    /**
     * Joins the current time in hexadecimal and a random UUID, so a time of 1000 ms would give
     * "3e8-" followed by the UUID.
     */
    public static String getPayload() {
        Long tsLong = System.currentTimeMillis();
        String uuid = UUID.randomUUID().toString();
        return String.format("%s-%s", Long.toHexString(tsLong), uuid);
    }

    /**
     * Falls back to "1" when the package lookup fails.
     */
    public static String getVersionCode(Context context) {
        String versionCode = "1";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TAG", e.getMessage());
        }
        return versionCode;
    }

    /**
     * On lookup failure the initial value is returned unchanged.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TAG", e.getMessage());
        }
        return versionName;
    }

    /**
     * Multiplying before dividing keeps integer precision; the result truncates toward zero and
     * equals 100 at MAXIMUM_VALUE.
     */
    public static int progress2Percent(int progress) {
        return progress * 100 / Constants.MAXIMUM_VALUE;
    }

    /**
     * If no activity can open the URI, a toast is shown instead of letting the exception escape.
     */
    public static void rateOnGooglePlay(Context context) {
        Uri uri = Uri.parse("https://link.example/rate");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "Could not find app in Google Play",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The subject carries the version name, with " [Premium]" appended for premium users, and the
     * intent goes through a chooser; if nothing can handle it, the failure is only logged.
     */
    public static void sendFeedback(Context context, Boolean isPremium) {
        String appVersion = getVersionName(context);
        String versionName = isPremium
                ? appVersion + " [Premium]"
                : appVersion;

        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto",
                        context.getString(R.string.developer_email), null));
        intent.putExtra(Intent.EXTRA_SUBJECT,
                context.getString(R.string.about_feedback_subject,
                        versionName));
        intent.putExtra(Intent.EXTRA_TEXT,
                context.getString(R.string.about_feedback_hint));
        try {
            context.startActivity(Intent.createChooser(intent,
                    context.getString(R.string.about_feedback_send)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
