// Stand-in for the JPush SDK's service, which no package registry here serves: a plain Service
// that the app's PushService extends; it receives no pushes.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
