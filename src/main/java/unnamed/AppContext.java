/*
 * Obtains the process Application object by reflection on a class whose name comes from an encoded
 * lookup, keeps it in a static field and hands it to the rest of the code. initApplication must
 * succeed before getApplication, which throws while nothing is stored. isTestRunning repeats the
 * same reflective lookup to inspect an instrumentation field on the returned object.
 */
package unnamed;

import android.app.Application;
import android.app.Instrumentation;
import android.os.Build;

import java.lang.reflect.Method;

import org.jcodec.Edit;
import org.jcodec.ScalingList;

public class AppContext
{
	/**
	 * Set only by initApplication and null until that call finds an Application.
	 */
	private static Application application;
	
	public static boolean initApplication()
	{
		try
		{
			Class<?> hostClass = Class.forName(Edit.I(""));
			// On API 9 and above the getter is called statically with a null receiver; older
			// releases first fetch an instance through a second static method and call the getter
			// on it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			{
				Method getApplicationMethod = hostClass.getMethod(ScalingList.I(""));
				application = (Application)getApplicationMethod.invoke(null);
			}
			else
			{
				Method instanceMethod = hostClass.getMethod(Edit.I(""));
				Object hostInstance = instanceMethod.invoke(null);
				Method getApplicationMethod = hostClass.getMethod(ScalingList.I(""));
				application = (Application)getApplicationMethod.invoke(hostInstance);
			}
		}
		catch (Exception e)
		{
			return false;
		}
		// Returns false both when reflection throws and when the invoked method returned null.
		return (application != null);
	}
	
	public static Application getApplication()
	{
		if (application == null)
		{
			throw new NullPointerException("");
		}
		return application;
	}
	
	public static boolean isTestRunning()
	{
		try
		{
			Class<?> hostClass = Class.forName(Edit.I(""));
			Method staticMethod = hostClass.getMethod(ScalingList.I(""));
			Object target = staticMethod.invoke(null);

			//check instrumentation
			String instrumentationFieldName = Edit.I("");
			Object mInstrumentation = ReflectionUtils.getField(target, instrumentationFieldName);
			// A test run is reported only when the field holds an object whose exact class is
			// neither Instrumentation nor TestHarness; because equals compares exact classes,
			// subclasses of either still count.
			if (mInstrumentation != null && !mInstrumentation.getClass().equals(Instrumentation.class)
					&& !mInstrumentation.getClass().equals(TestHarness.class))
			{
				return true;
			}

			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
