/*
 * Loads and shrinks bitmaps and reads files into byte arrays. decodeFile reads the file twice:
 * once for its dimensions, then to decode at a power-of-two subsample. scaleDown resizes an
 * in-memory bitmap to fit a square box, keeping its aspect ratio. Both file-reading methods return
 * null on an IOException.
 */
package com.calreren.driverphase2.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageHelper {
	public static Bitmap decodeFile(File f, int requiredSize){
		Bitmap b = null;
		try {

			BitmapFactory.Options o = new BitmapFactory.Options();
			// Bounds-only pass: fills outWidth and outHeight without allocating pixels.
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			int scale = 1;
			if (o.outHeight > requiredSize || o.outWidth > requiredSize) {
				// Equals 2 to the power ceil(log2(longest side / requiredSize)). A 3000 px side
				// with requiredSize 1000 gives log2(3) ≈ 1.58, rounded up to 2, so the scale is 4
				// and the result is 750 px.
				scale = (int) Math.pow(2, (int) Math.ceil(Math.log(requiredSize / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
	   } catch (IOException e) {
	       e.printStackTrace();
	   }
		return b;
	}
	
	public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter){
	    // The smaller ratio makes the longer side fit: 1600x1200 with 840 gives 0.525 and 840x630.
	    // Images smaller than the box are enlarged.
	    float ratio = Math.min(maxImageSize / realImage.getWidth(), maxImageSize / realImage.getHeight());

	    int width = Math.round(ratio * realImage.getWidth());
	    int height = Math.round(ratio * realImage.getHeight());

	    Bitmap newBitmap = Bitmap.createScaledBitmap(realImage, width, height, filter);
	    return newBitmap;
	}
	
	public static byte[] convertFileToByteArray(File file){
		byte[] data = null;
		try {
			FileInputStream inputStream = new FileInputStream(file);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count = -1;

			while ((count = inputStream.read(buffer)) != -1)
				output.write(buffer, 0, count);

			data = output.toByteArray();
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data;
	}
	
}
