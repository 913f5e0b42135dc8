/*
 * Scales bitmaps down to fit a square bound and encodes them as JPEG, each with a blocking method
 * and an AsyncTask wrapper. Each wrapper runs its blocking method in doInBackground and passes the
 * result to the callback in onPostExecute, which runs on the main thread.
 */
package com.calreren.driverphase2.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {
    public interface Action<T> {
        void run(T value);
    }

    /**
     * The task holds the bitmap and callback until it finishes; the callback receives the scaled
     * bitmap.
     */
    public static void scaleDownAsync(@NonNull final Bitmap bitmap, final int maxSize, final boolean filter, final Action<Bitmap> callback) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return scaleInBackground(params);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                deliver(bitmap);
            }

            protected Bitmap scaleInBackground(Void... params) {
                return scaleDown(bitmap, maxSize, filter);
            }

            protected void deliver(Bitmap bitmap) {
                callback.run(bitmap);
            }
        }.execute();
    }

    public static Bitmap scaleDown(@NonNull final Bitmap bitmap, final int maxSize, final boolean filter) {
        // The smaller of the two ratios makes both sides fit within maxSize and keeps the aspect
        // ratio. Example: 4000 by 3000 with maxSize 1000 gives min(0.25, 0.333) = 0.25, so the
        // result is 1000 by 750. A bitmap smaller than maxSize gets a scale above 1 and is
        // enlarged.
        final double scale = computeScale(bitmap.getWidth(), bitmap.getHeight(), maxSize);

        int width = scaleDimension(bitmap.getWidth(), scale);
        int height = scaleDimension(bitmap.getHeight(), scale);

        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    private static double computeScale(int width, int height, int maxSize) {
        return Math.min((double) maxSize / (double) width, (double) maxSize / (double) height);
    }

    private static int scaleDimension(int dimension, double scale) {
        // Rounds to the nearest pixel instead of truncating; for example, 0.25 times 1002 gives
        // 250.5, which becomes 251.
        return (int) Math.round(scale * dimension);
    }

    public static void convertToJpegAsync(@NonNull final Bitmap bitmap, final Action<byte[]> callback) {
        new AsyncTask<Void, Void, byte[]>() {
            @Override
            protected byte[] doInBackground(Void... params) {
                return compressInBackground(params);
            }

            @Override
            protected void onPostExecute(byte[] bytes) {
                deliver(bytes);
            }

            protected byte[] compressInBackground(Void... params) {
                return convertToJpeg(bitmap);
            }

            protected void deliver(byte[] bytes) {
                callback.run(bytes);
            }
        }.execute();
    }

    public static byte[] convertToJpeg(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // Quality is 80 out of 100, and the whole encoded image is returned as one in-memory
        // array.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);

        return byteArrayOutputStream.toByteArray();
    }
}
