// Stand-in for the Appsee SDK's background upload service: unnamed only checks that it is
// declared; there is nothing to upload from this host, so it offers no binding.
package com.appsee;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AppseeBackgroundUploader extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
