// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: the host app's icon.
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

class AppIcon {
    static Drawable getAppIcon() {
        Context context = AppContext.getApplication();
        return context.getApplicationInfo().loadIcon(context.getPackageManager());
    }
}
