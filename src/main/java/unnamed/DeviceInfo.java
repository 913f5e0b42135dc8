/*
 * Gathers device, display, network, memory and app-version facts through static methods that read
 * from the Application held by AppContext, so AppContext.initApplication must have succeeded
 * before most calls. The OS version, locale tag, manufacturer, version name and density are
 * computed on first use and cached in unsynchronized static fields. Screen sizes come back as
 * Fraction objects with the width as numerator and the height as denominator, and
 * getOrientationFor decides whether the two are swapped. getDeviceId runs its work through
 * TaskExecutor as a ThrowingTask and reads the result from a shared StringBuilder.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

import org.jcodec.PictureParameterSet;
import org.jcodec.RefPicMarkingIDR;
import org.jcodec.TapeTimecode;

class DeviceInfo implements OrientationHolder
{
	/**
	 * Zero until initDisplayMetrics fills it, and that zero is the test for loading; pxToDp
	 * divides by this value.
	 */
	private static float density;
	private static int densityDpi;
	private static String osVersion;
	private static String versionName;
	private static String manufacturer;
	private static String localeTag;

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static boolean hasPermanentMenuKey()
	{
		// Below API 14 the query is not available, so a permanent menu key is assumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			return ViewConfiguration.get(AppContext.getApplication()).hasPermanentMenuKey();
		}

		return true;
	}

	/**
	 * Returns version of the Android operating system: e.g. 1.6, 2.1, etc.
	 */
	public static String getOsVersion()
	{
		// Cached after the first call, so the SDK level is logged only on that call.
		if (osVersion == null)
		{
			osVersion = Build.VERSION.RELEASE;
			Logger.log(PictureParameterSet.I("") + Build.VERSION.SDK_INT, 1);
		}
		return osVersion;
	}

	public static String getLocaleTag()
	{
		if (localeTag == null)
		{
			Locale locale = AppContext.getApplication().getResources().getConfiguration().locale;
			// Built as language, a separator from an encoded lookup, then country; the value is
			// cached, so a later locale change is not picked up by later calls.
			localeTag = locale.getLanguage() + RefPicMarkingIDR.I("") + locale.getCountry();
		}
		return localeTag;
	}

	public static String getManufacturer()
	{
		if (manufacturer == null)
		{
			manufacturer = Build.MANUFACTURER;
		}
		return manufacturer;
	}

	public static String getModel()
	{
		// Emulators get a fixed string from an encoded lookup instead of Build.MODEL.
		if (isEmulator())
		{
			return PictureParameterSet.I("");
		}
		return Build.MODEL;
	}

	/**
	 * Returns current network connection type.
	 */
	public static NetworkType getNetworkType()
	{
		Context context = AppContext.getApplication();
		// Without the checked permission the result is UNDETERMINED and ConnectivityManager is
		// never queried.
		if (context.checkCallingOrSelfPermission(PictureParameterSet.I("")) != PackageManager.PERMISSION_GRANTED)
		{
			return NetworkType.UNDETERMINED;
		}

		NetworkType networkType = NetworkType.UNDETERMINED;
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(RefPicMarkingIDR.I(""));
		NetworkInfo ni = cm.getActiveNetworkInfo();

		// Wi-Fi, WiMAX, Bluetooth and, above API 13, Ethernet map to WIFI; the three mobile types
		// map to MOBILE; any other type stays UNDETERMINED.
		if (ni == null)
			networkType = NetworkType.NOT_CONNECTED;
		else if (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_WIMAX || ni.getType() == ConnectivityManager.TYPE_BLUETOOTH || (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2 && ni.getType() == ConnectivityManager.TYPE_ETHERNET))
			networkType = NetworkType.WIFI;
		else if (ni.getType() == ConnectivityManager.TYPE_MOBILE || ni.getType() == ConnectivityManager.TYPE_MOBILE_DUN || ni.getType() == ConnectivityManager.TYPE_MOBILE_HIPRI)
			networkType = NetworkType.MOBILE;

		// A known network that is not connected becomes NOT_CONNECTED, overriding the type chosen
		// above.
		if (!(ni == null) && !ni.isConnected())
			networkType = NetworkType.NOT_CONNECTED;

		return networkType;
	}

	public static int getSdkInt()
	{
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Device ID is derived from the Android ID, the telephony device ID and the
	 * SIM serial number. It might be changed when the user changes SIM card.
	 */
	public static String getDeviceId()
	{
		// The task appends into this builder, which is read after TaskExecutor.execute returns.
		final StringBuilder sb = new StringBuilder(1);

		TaskExecutor.execute(new ThrowingTask()
		{
			@Override
			public void run()
			{
				Context context = AppContext.getApplication();
				if (context.checkCallingOrSelfPermission(TapeTimecode.I("")) != PackageManager.PERMISSION_GRANTED)
				{
					// Without the permission the ID is an encoded prefix followed by the Android
					// ID alone, with no UUID built.
					sb.append(RefPicMarkingIDR.I("") + getAndroidId());
					return;
				}

				TelephonyManager tm = (TelephonyManager)context.getSystemService(TapeTimecode.I(""));
				if (tm == null)
				{
					sb.append(RefPicMarkingIDR.I("") + getAndroidId());
					return;
				}

				// Concatenating with an empty string turns a null from TelephonyManager into the
				// text "null", so hashCode is never called on null.
				String deviceId = "" + tm.getDeviceId();
				String simSerial = "" + tm.getSimSerialNumber();
				String androidId = "" + getAndroidId();
				// The Android ID hash fills the high 64 bits; in the low 64 bits the device ID
				// hash is shifted into the top half and OR-ed with the SIM serial hash masked to
				// 32 bits. The mask stops a negative SIM hash from sign-extending over the device
				// ID bits: a SIM hash of -1 contributes 0xffffffff, not all 64 bits set.
				UUID uuid = new UUID(androidId.hashCode(), (long)deviceId.hashCode() << 32 | (simSerial.hashCode() & 0xffffffffL));
				sb.append(uuid.toString());
			}
		});

		return sb.toString();
	}

	public static String getVersionName() throws PackageManager.NameNotFoundException
	{
		if (versionName == null)
		{
			Context context = AppContext.getApplication();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// A null PackageInfo is turned into the same exception the package manager throws for
			// an unknown package.
			if (packageInfo == null)
			{
				throw new PackageManager.NameNotFoundException(RefPicMarkingIDR.I(""));
			}

			versionName = packageInfo.versionName;
			// Blank names become the empty string, which is then cached like any other value.
			if (TextUtil.isBlank((versionName)))
			{
				versionName = "";
			}
		}

		return versionName;
	}

	/**
	 * Incremental build value of the system version.
	 */
	public static String getIncrementalVersion()
	{
		return Build.VERSION.INCREMENTAL;
	}

	private static String getAndroidId()
	{
		return Settings.Secure.getString(AppContext.getApplication().getContentResolver(), RefPicMarkingIDR.I(""));
	}

	public static boolean isEmulator()
	{
		// Matches when the lower-cased brand starts with one encoded string or the lower-cased
		// manufacturer contains another.
		return Build.BRAND.toLowerCase().startsWith(RefPicMarkingIDR.I("")) || Build.MANUFACTURER.toLowerCase().contains(PictureParameterSet.I(""));
	}

	public static float getFontScale()
	{
		return AppContext.getApplication().getResources().getConfiguration().fontScale;
	}

	/**
	 * Users Screen Size. Usable - allowed for the applications area.
	 * 
	 * @return width and height of the screen.
	 */
	@SuppressWarnings("deprecation")
	private static Fraction getUsableSize(Display display, boolean swap)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		// The width from the deprecated getMetrics call goes into the numerator and the height
		// into the denominator.
		Fraction result = new Fraction(metrics.widthPixels, metrics.heightPixels);

		// On API levels 11 and 12, subtract a dimension resource from the height.
		if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1))
		{
			Resources resources = AppContext.getApplication().getResources();
			int res_id = resources.getIdentifier(PictureParameterSet.I(""), RefPicMarkingIDR.I(""), PictureParameterSet.I(""));
			// The first dimension resource found with a positive size is subtracted from the
			// height; the second lookup runs only when the first is missing or zero.
			if ((res_id > 0) && (resources.getDimensionPixelSize(res_id) > 0))
				result.denominator -= resources.getDimensionPixelSize(res_id);
			else
			{
				res_id = resources.getIdentifier(RefPicMarkingIDR.I(""), PictureParameterSet.I(""), RefPicMarkingIDR.I(""));
				if ((res_id > 0) && (resources.getDimensionPixelSize(res_id) > 0))
					result.denominator -= resources.getDimensionPixelSize(res_id);
			}
		}

		// With swap set, a 1280x800 reading is returned as Fraction(800, 1280).
		if (swap)
			return new Fraction(result.denominator, result.numerator);
		else
			return result;
	}

	/**
	 * Full screen size. Uses reflection on API levels 12 to 16.
	 * 
	 * @return width and height of the screen.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@SuppressWarnings("rawtypes")
	private static Fraction getRealSize(Display display, boolean swap)
	{
		Fraction result = new Fraction();

		// API 17 and above read the full size directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			Point point = new Point();
			display.getRealSize(point);
			result.numerator = point.x;
			result.denominator = point.y;
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			// API 13 to 16 call two methods found by reflection, one giving the height and the
			// other the width; any failure yields 0x0.
			try
			{
				Method mt = Display.class.getMethod(RefPicMarkingIDR.I(""));
				result.numerator = (Integer)Display.class.getMethod(PictureParameterSet.I("")).invoke(display);
				result.denominator = (Integer)mt.invoke(display);
			}
			catch (Exception e)
			{
				result.denominator = result.numerator = 0;
			}
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
		{
			// API 12 repeats the same reflective read with the same 0x0 fallback.
			try
			{
				Method mt = Display.class.getMethod(RefPicMarkingIDR.I(""));
				result.numerator = (Integer)Display.class.getMethod(PictureParameterSet.I("")).invoke(display);
				result.denominator = (Integer)mt.invoke(display);
			}
			catch (Exception e)
			{
				result.denominator = result.numerator = 0;
			}
		}
		else
		{
			// Older releases fall back to the deprecated width and height getters.
			result.numerator = display.getWidth();
			result.denominator = display.getHeight();
		}

		if (swap)
			return new Fraction(result.denominator, result.numerator);
		else
			return result;
	}

	private static boolean isLandscape(Display display)
	{
		Orientation orientation = getOrientationFor(display);

		return (orientation == Orientation.LANDSCAPE || orientation == Orientation.REVERSE_LANDSCAPE);
	}

	public static Fraction getScreenSize()
	{
		WindowManager window = (WindowManager)AppContext.getApplication().getSystemService(PictureParameterSet.I(""));
		Display display = window.getDefaultDisplay();

		// Returns the full size, swapped when the display reports a landscape orientation.
		return getRealSize(display, isLandscape(display));
	}

	public static Orientation getOrientation()
	{
		// Getting the screen orientation.
		WindowManager window = (WindowManager)AppContext.getApplication().getSystemService(RefPicMarkingIDR.I(""));
		Display display = window.getDefaultDisplay();

		return getOrientationFor(display);
	}

	public static Fraction[] getScreenSizes()
	{
		// Index 0 holds the usable size and index 1 the real size, both swapped by the same
		// landscape test.
		Fraction[] result = new Fraction[2];

		WindowManager window = (WindowManager)AppContext.getApplication().getSystemService(PictureParameterSet.I(""));
		Display display = window.getDefaultDisplay();
		boolean isLandscape = isLandscape(display);

		result[0] = getUsableSize(display, isLandscape);
		result[1] = getRealSize(display, isLandscape);

		return result;
	}

	private static Orientation getOrientationFor(Display display)
	{
		Orientation result = Orientation.UNSPECIFIED;

		// Pairing the rotation with whether the width exceeds the height separates devices whose
		// natural orientation is landscape. For example, ROTATION_90 on a display that is not wide
		// gives REVERSE_PORTRAIT instead of LANDSCAPE.
		boolean wideScreen = (display.getWidth() > display.getHeight());

		switch (display.getRotation())
		{
		case Surface.ROTATION_0:
			result = Orientation.PORTRAIT;
			if (wideScreen)
				result = Orientation.LANDSCAPE;
			break;
		case Surface.ROTATION_90:
			result = Orientation.LANDSCAPE;
			if (!wideScreen)
				result = Orientation.REVERSE_PORTRAIT;
			break;
		case Surface.ROTATION_180:
			result = Orientation.REVERSE_PORTRAIT;
			if (wideScreen)
				result = Orientation.REVERSE_LANDSCAPE;
			break;
		case Surface.ROTATION_270:
			result = Orientation.REVERSE_LANDSCAPE;
			if (!wideScreen)
				result = Orientation.PORTRAIT;
			break;
		// Any rotation value outside the four Surface constants yields UNSPECIFIED.
		default:
			result = Orientation.UNSPECIFIED;
			break;
		}

		return result;
	}

	public static float pxToDp(float px)
	{
		initDisplayMetrics();
		// For example, 300 px at density 2.0 gives 150 dp.
		return px / density;
	}

	/**
	 * Returns true if the default display is currently in a landscape
	 * orientation.
	 */
	public static boolean isLandscape()
	{
		Orientation orientation = getOrientation();
		return orientation == Orientation.LANDSCAPE || orientation == Orientation.REVERSE_LANDSCAPE;
	}

	public static int getDensityDpi()
	{
		initDisplayMetrics();
		return densityDpi;
	}

	public static float getMemoryUsage()
	{
		long free;
		long total;
		try
		{
			Runtime rt = Runtime.getRuntime();
			free = rt.freeMemory();
			total = rt.totalMemory();
		}
		catch (Exception e)
		{
			return -1;
		}
		// Percentage of the current heap in use: 25 MB free of 100 MB total gives 75; -1 is
		// returned only if reading the runtime throws.
		return 100 * (1 - (float)free / total);
	}

	public static long getUptimeMillis()
	{
		// Milliseconds since boot, including time spent in deep sleep.
		return SystemClock.elapsedRealtime();
	}

	private static void initDisplayMetrics()
	{
		// Both values are loaded together, so the density check alone decides whether densityDpi
		// is loaded too.
		if (density == 0)
		{
			density = AppContext.getApplication().getResources().getDisplayMetrics().density;
			densityDpi = AppContext.getApplication().getResources().getDisplayMetrics().densityDpi;
		}
	}
}
