/*
 * Decides whether crash collection may start by reading one boolean from the app's manifest
 * metadata.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.crashlytics.android.CrashlyticsInitProvider;

public class CrashlyticsCollectionCheck implements CrashlyticsInitProvider.a {

    @Override
    public boolean a(Context context) {
        try {
            final String packageName = context.getPackageName();
            final PackageManager pm = context.getPackageManager();

            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            // A missing metadata bundle or a missing key both count as enabled, so only an
            // explicit false turns collection off.
            return bundle == null || bundle.getBoolean("firebase_crashlytics_collection_enabled", true);
        } catch (PackageManager.NameNotFoundException nnfe) {
            // If the package lookup fails, collection stays enabled.
            return true;
        }
    }
}
