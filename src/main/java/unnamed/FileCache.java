/*
 * Manages files in a folder inside the app's private files directory: it builds paths, creates the
 * folder, writes bytes or PNG-encoded drawables, appends to a size-capped log, reads chunks, lists
 * and measures the contents and deletes trees. Every write goes through writeBytes, which skips
 * null or empty data. saveFileIfAbsent writes to a suffixed name first and renames that file to
 * the final name only after the write.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.appsee.Appsee;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jcodec.MathUtil;
import org.jcodec.VUIParameters;

public class FileCache
{
	/**
	 * An encoded prefix joined with a suffix constant; collectFiles skips sub-directories with
	 * this name.
	 */
	public static final String cacheFolderName = VUIParameters.I("") + Appsee.FOLDER_SUFFIX;

	private static File getCacheDir()
	{
		// Resolved on each call, so AppContext must already hold an Application.
		return new File(AppContext.getApplication().getFilesDir() + File.separator + "");
	}

	public static File getFile(String path)
	{
		return new File(getCacheDir(), path);
	}

	public static File getSubdirFile(String subdir, String filename)
	{
		String path = getCacheDir() + File.separator + subdir;

		File subdirFolder = new File(path);
		if (!subdirFolder.exists())
		{
			// Creates the subdirectory and any missing parents before the File is returned.
			subdirFolder.mkdirs();
		}

		return new File(path, filename);
	}

	public static File getExistingFile(String filePath)
	{
		File result = getFile(filePath);
		return result.exists() ? result : null;
	}

	// Recursively collects files, skipping sub-directories named cacheFolderName.
	private static void collectFiles(File dir, List<File> collectedFiles)
	{
		File[] files = dir.listFiles();

		for (File file : files)
		{
			if (file.isDirectory() && !file.getName().equals(FileCache.cacheFolderName))
			{
				// Traverse into the sub-directory.
				collectFiles(file, collectedFiles);
			}
			else if (!file.isDirectory())
			{
				// Only regular files are added, not the sub-directories themselves.
				collectedFiles.add(file.getAbsoluteFile());
			}
		}
	}

	public static byte[] readChunk(File source, long offset, long limit) throws IOException
	{
		byte[] result;
		FileInputStream fis = null;

		try
		{
			// The buffer is the smaller of the limit and the bytes left after offset: a 1000-byte
			// file with offset 900 and limit 500 gives 100 bytes.
			result = new byte[(int)Math.min(limit, source.length() - offset)];
			fis = new FileInputStream(source);
			fis.skip(offset);
			fis.read(result);
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return result;
	}

	public static void createCacheDir() throws IOException
	{
		File cacheDir = getCacheDir();

		// mkdirs returns false when the folder already exists, so the exception is thrown only
		// when the path is absent or is not a directory.
		boolean result = cacheDir.mkdirs();

		if (result)
		{
			Logger.log(VUIParameters.I(""), 1);
		}

		if (!result && (!cacheDir.exists() || !cacheDir.isDirectory()))
			throw new IOException(MathUtil.I(""));
	}

	public static void saveFileIfAbsent(String content, String filePath) throws IOException
	{
		String actualFilePath = filePath + MathUtil.I("") + "";
		// The existence check and the write both use this suffixed name; the final name comes from
		// the rename below.
		File file = getFile(actualFilePath + VUIParameters.I(""));
		if (file.exists())
		{
			// Do not overwrite a file that already exists.
			ErrorLogger.log(MathUtil.I(""));
			return;
		}
		Logger.log(VUIParameters.I("") + file.getAbsolutePath(), 1);
		FileCache.writeBytes(file, content.getBytes(), false);
		file.renameTo(getFile(actualFilePath));
	}

	public static void deleteRecursively(File file)
	{
		if (file == null || !file.exists())
			return;

		if (file.isDirectory())
		{
			// Children are removed first because File.delete fails on a non-empty directory.
			for (String child : file.list())
				deleteRecursively(new File(file, child));
		}
		file.delete();
	}

	public static List<File> listCachedFiles()
	{
		List<File> result = new ArrayList<File>();

		File cacheDir = getCacheDir();

		if (cacheDir.exists())
		{
			collectFiles(cacheDir, result);
		}
		return result;
	}

	public static void appendLog(String message)
	{
		try
		{
			File logFile = FileCache.getFile(MathUtil.I(""));
			// Once the log reaches 1 MB (1,048,576 bytes), further messages are dropped.
			if (logFile.exists() && logFile.length() >= 1024 * 1024)
			{
				return;
			}

			StringBuilder record = new StringBuilder();
			// Each record is the elapsed time from EventRecorder, a separator, the message and a
			// terminator, appended in one write.
			record.append(EventRecorder.getInstance().getElapsed());
			record.append(VUIParameters.I(""));
			record.append(message);
			record.append(MathUtil.I(""));

			FileCache.writeBytes(logFile, record.toString().getBytes(), true);
		}
		catch (Exception e)
		{
			// Failures go to logcat and are swallowed, so appending a log line never throws to the
			// caller.
			Log.e("", VUIParameters.I(""), e);
		}
	}

	public static byte[] toPngBytes(Drawable drawable)
	{
		ByteArrayOutputStream baos = null;
		Bitmap bitmap = ViewUtils.drawableToBitmap(drawable);
		try
		{
			baos = new ByteArrayOutputStream();
			// Quality 100 has no effect because PNG is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			return baos.toByteArray();
		}
		finally
		{
			if (baos != null)
			{
				try
				{
					baos.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}

	public static void saveDrawable(String filePath, Drawable drawable) throws IOException
	{
		if (drawable == null)
		{
			return;
		}

		Logger.log(MathUtil.I("") + filePath, 1);

		byte[] imageData = toPngBytes(drawable);
		FileCache.saveBytes(filePath, imageData);
	}

	public static void saveBytes(String filePath, byte[] imageData) throws IOException
	{
		FileCache.writeBytes(getFile(filePath), imageData, false);
	}

	private static void writeBytes(File file, byte[] data, boolean append) throws IOException
	{
		// Null or empty data returns before the stream opens, so the file is neither created nor
		// truncated.
		if (data == null || data.length == 0)
		{
			return;
		}

		FileOutputStream fileOutputStream = null;
		try
		{
			fileOutputStream = new FileOutputStream(file, append);
			fileOutputStream.write(data);
		}
		finally
		{
			if (fileOutputStream != null)
			{
				fileOutputStream.close();
			}
		}
	}

	private static long directorySize(File directory)
	{
		long size = 0;
		if (directory.exists())
		{
			File[] files = directory.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				// Nested folders are added by recursing into them.
				if (files[i].isDirectory())
					size += directorySize(files[i]);
				else
					size += files[i].length();
			}
			return size;
		}
		else
			return 0;
	}

	// Returns true if the cache folder holds at least the given number of bytes.
	public static boolean isCacheFull(int bytesCount)
	{
		return directorySize(getCacheDir()) >= bytesCount;
	}
}
