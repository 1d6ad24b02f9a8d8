package com.jaltatia.deskphoneservices;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Provides a utility methods for Platform application.
 */
final class PlatformUtil {

    /*
     * Size of the buffer used to read files.
     */
    private static final int BUFFER_SIZE = 8192;

    /*
     * Provides access to the Content Provider that stores the SPARK configuration.
     */
    private static final String AUTHORITY = "com.jaltatia.endpoint.providers.configurationproxy";
    /**
     * The data store holds one row per parameter, keyed by "name" and read through the
     * "current_value" column.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/spark");

    // This class has only static methods and can not be instantiated.
    private PlatformUtil() {
    }

    /**
     * This method creates an intent indicating a service state change.
     *
     * @param context
     *            Android Context
     * @param serviceType
     *            The service type for which state has changed.
     * @param status
     *            The current service status
     * @param reason
     *            This string will provide more information about the nature of the change.
     * @param retry
     *            Set to true if the application will re-attempt the service.
     */
    public static void sendServiceStateChangeIntent(@NonNull Context context,
                                                    @NonNull DeskPhoneServiceType serviceType,
                                                    @NonNull ServiceStatus status,
                                                    @NonNull String reason,
                                                    boolean retry) {
        // The broadcast is identified only by its action. The service type and status travel as
        // their toString text, and retry as a boolean extra.
        Intent intent = new Intent();
        intent.setAction("com.jaltatia.endpoint.SERVICE_STATE_CHANGE");
        intent.putExtra("serviceType", serviceType.toString());
        intent.putExtra("status", status.toString());
        intent.putExtra("reason", reason);
        intent.putExtra("retry", retry);

        Log.d("Sending service state change: " + serviceType + ", " + status + ", " + reason +
              (retry ? ", retry" : ", no retry"));
        context.sendBroadcast(intent);
    }

    /**
     * Gets the value of a parameter from the CONTENT_URI data store.
     *
     * @param resolver
     *            A ContentResolver.
     * @param name
     *            The parameter name.
     * @return The parameter value.
     */
    @Nullable
    static String getParameter(@NonNull final ContentResolver resolver, @NonNull final String name) {
        Cursor cursor = null;
        try {
            final String[] projections = new String[] {
                "current_value"
            };

            final String[] selection = new String[] {
                name
            };

            // Any exception from the query is logged and leaves cursor null, so the method returns
            // null.
            cursor = resolver.query(CONTENT_URI, projections, "name=?", selection, null);
        } catch (Exception e) {
            Log.w("getParameter(" + name + "): exception thrown in resolver.query()");
        }

        if (cursor == null) {
            Log.w("getParameter(" + name + "): query failed");
        } else {
            // Every return path that follows closes the cursor.
            if (cursor.getCount() < 1) {
                Log.w("getParameter(" + name + "): parameter does not exist in database.");
                cursor.close();
                return null;
            }

            // When several rows match, the first row's value is used.
            if (cursor.getCount() > 1) {
                Log.w("getParameter(" + name + "): multiple entries found");
            }

            if (!cursor.moveToFirst()) {
                Log.w("unable to get data for " + name);
                cursor.close();
                return null;
            }

            final int valueColumn = cursor.getColumnIndex("current_value");
            // getColumnIndex returns -1 when the column is not in the result.
            if (valueColumn == -1) {
                Log.w("No value exists for " + name);
                cursor.close();
                return null;
            }

            // The value may still be null if the stored column is null.
            final String value = cursor.getString(valueColumn);
            Log.i("getParameter(" + name + ")=" + value);
            cursor.close();
            return value;
        }
        return null;
    }

    /**
     * Returns the contents of a file as string.
     *
     * @param file
     *            A file.
     * @return The contents of the file.
     * @throws IOException
     */
    @NonNull
    static String slurpFile(@NonNull final File file) throws IOException {
        // The stream is closed even when reading throws.
        final InputStream in = new FileInputStream(file);
        try {
            return slurpStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * Returns the contents of an input stream as string.
     *
     * @param in
     *            An inputstream.
     * @return The contents of the file.
     * @throws IOException
     */
    @NonNull
    static String slurpStream(@NonNull final InputStream in) throws IOException {
        final StringBuilder out = new StringBuilder();
        final Reader reader;
        try {
            // Every Java platform must support UTF-8, so this AssertionError is not expected to be
            // reached.
            reader = new InputStreamReader(in, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new AssertionError(uee); // UTF-8 must be supported
        }
        try {
            final char[] buffer = new char[BUFFER_SIZE];
            int rsz;
            while (true) {
                // Characters are appended in chunks of up to BUFFER_SIZE (8192) until read returns
                // -1 at end of stream.
                rsz = reader.read(buffer, 0, buffer.length);
                if (rsz < 0) {
                    break;
                }
                out.append(buffer, 0, rsz);
            }
        } finally {
            reader.close();
        }
        return out.toString();
    }
}
