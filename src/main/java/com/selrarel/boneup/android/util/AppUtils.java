/*
 * Static helpers shared across the app: formatting of ratings, plural counts, file sizes and
 * dates, toasts and error display, Enter handling for text fields, network checks, file deletion
 * and reading, host extraction and network streams with timeouts. A timeout from openStream
 * arrives as SocketTimeoutException, which showError reports with the no-network message.
 */
package com.selrarel.boneup.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import com.selrarel.boneup.android.ruen.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class AppUtils {

    public static double similarity(String value1, String value2) {
        return StringSimilarity.similarity(value1, value2);
    }

    /**
     * Returns null for non-positive ratings. Otherwise it rounds the rating, clamps it to 1..5 and
     * adds "-" or "+" when the rating is more than 0.2 below or above that integer. Aggregate
     * ratings print the digit; other ratings print 'F' minus the digit, so 5 is A and 1 is E.
     * Example: 3.7 rounds to 4 with a diff of -0.3, giving "4-" or "B-".
     */
    public static String formatRating(double rating, boolean aggregate) {
        if (rating <= 0.0)
            return null;
        long integerRating = Math.round(rating);
        if (integerRating > 5)
            integerRating = 5;
        else if (integerRating < 1)
            integerRating = 1;
        double diff = rating - integerRating;
        String suffix = Math.abs(diff) <= 0.2 ?
                "" : (diff < 0 ? "-" : "+");
        return (aggregate ? String.valueOf(integerRating) :
                String.valueOf((char) ('F' - integerRating))) +
                suffix;
    }

    /**
     * Picks one of three plural resources from the last digits. For n above 100, n10 is reduced by
     * hundreds into 1..100, so 112 becomes 12, and 11..14 fall in the 5..20 "many" range.
     * Otherwise a last digit of 1 takes the singular and 2..4 the "few" form: 21 is singular, 23
     * is few, 100 and 111 are many.
     */
    public static String formatCount(int n, Context context, int resSingular,
                                     int resFew, int resMany) {
        int n10 = n;
        while (n10 > 100)
            n10 -= 100;
        int n1 = n % 10;
        if (n10 == 0 || n10 >= 5 && n10 <= 20 || n1 == 0 || n1 >= 5 && n1 <= 9)
            return n + " " + context.getString(resMany);
        else if (n1 == 1)
            return n + " " + context.getString(resSingular);
        else
            return n + " " + context.getString(resFew);
    }

    /**
     * Each step truncates by 1024 and the first unit below 1024 is reported: 1536 bytes gives 1 KB
     * and 5,000,000 bytes gives 4 MB.
     */
    public static String formatFileSize(Context context, long bytes) {
        if (bytes < 1024)
            return context.getString(R.string.util_size_bytes, bytes);
        long kbytes = bytes / 1024L;
        if (kbytes < 1024)
            return context.getString(R.string.util_size_kbytes, kbytes);
        long mbytes = kbytes / 1024L;
        if (mbytes < 1024)
            return context.getString(R.string.util_size_mbytes, mbytes);
        long gbytes = mbytes / 1024L;
        return context.getString(R.string.util_size_gbytes, gbytes);
    }

    /**
     * Uses a minimum resolution of one day, so spans under a day are not reported in hours or
     * minutes.
     */
    public static String formatRelativeDate(Context context, Date date) {
        return String.valueOf(DateUtils.getRelativeTimeSpanString(
                date.getTime(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS));
    }

    public static String capitalize(String s) {
        return (s != null && !s.isEmpty()) ?
                (Character.toUpperCase(s.charAt(0)) + s.substring(1)) : s;
    }

    /**
     * Returns a new instance on each call because SimpleDateFormat instances must not be shared
     * across threads; it formats UTC time with milliseconds and no zone suffix.
     */
    public static DateFormat createIsoDateFormat() {
        DateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT);
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utcDateFormat;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showError(Context context, Throwable error) {
        Log.e(context.toString(), "error", error);
        Toast.makeText(context,
                error instanceof SocketTimeoutException ?
                        context.getString(R.string.util_error_no_network) :
                        context.getString(R.string.util_error, error.getLocalizedMessage()),
                Toast.LENGTH_LONG).show();
    }

    public static void setOnEnterAction(EditText editText, Runnable runnable) {
        // Done, Go, Next and Send run the action and consume the event. An unspecified action
        // comes from an Enter key press, which fires both down and up, so only the down event runs
        // the action and it runs once.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                case EditorInfo.IME_ACTION_GO:
                case EditorInfo.IME_ACTION_NEXT:
                case EditorInfo.IME_ACTION_SEND:
                    runnable.run();
                    return true;
                case EditorInfo.IME_ACTION_UNSPECIFIED:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        runnable.run();
                        return true;
                    } else
                        return false;
                default:
                    return false;
            }
        });
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    /**
     * Deletes the children depth-first before the directory itself, because a non-empty directory
     * cannot be deleted. A missing path counts as success; the first failure stops the walk,
     * returns false and leaves the remaining files in place.
     */
    public static boolean deleteRecursively(File fileOrDirectory) {
        if (!fileOrDirectory.exists())
            return true;
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!deleteRecursively(file))
                        return false;
                }
            }
        }
        return fileOrDirectory.delete();
    }

    public static String readFile(File file) {
        StringWriter result = new StringWriter();
        char[] buffer = new char[512];
        try (Reader input = new InputStreamReader(new BufferedInputStream(new FileInputStream(file)),
                "utf-8")) {
            int length;
            while ((length = input.read(buffer)) != -1)
                result.write(buffer, 0, length);
        } catch (IOException e) {
            // sneakyThrow never returns. The throw here only shows the compiler that the method
            // ends, while the IOException reaches the caller unchecked.
            throw sneakyThrow(e);
        }
        return result.toString();
    }

    public static String getHost(String url) {
        int schemeEnd = url.indexOf("://");
        if (schemeEnd > 0) {
            int hostStart = schemeEnd + 3;
            int hostEnd = url.indexOf('/', hostStart);
            return hostEnd != -1 ?
                    url.substring(hostStart, hostEnd) :
                    url.substring(hostStart);
        }
        return url.startsWith("mailto:") ?
                url.substring(7) : url;
    }

    public static boolean isBlank(String value) {
        return value == null ||
                value.trim().isEmpty();
    }

    /**
     * Connecting times out after 10 seconds and reading after 30 seconds; the caller owns the
     * returned stream and must close it.
     */
    public static InputStream openStream(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        return connection.getInputStream();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
