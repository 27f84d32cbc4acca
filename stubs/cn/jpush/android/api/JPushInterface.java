// Stand-in for the JPush push client SDK, which no package registry here serves. It reaches no
// push service: init makes a registration id once for the install and keeps it, and
// getRegistrationID returns it.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {

    private static final String KEY = "registration_id";

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        if (!store(context).contains(KEY)) {
            store(context).edit().putString(KEY, UUID.randomUUID().toString().replace("-", "")).apply();
        }
    }

    public static String getRegistrationID(Context context) {
        return store(context).getString(KEY, "");
    }
}
