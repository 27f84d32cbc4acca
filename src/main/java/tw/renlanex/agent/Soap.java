package tw.renlanex.agent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputFilter;
import android.widget.EditText;

import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The calls every screen shares with the API server, and the small UI helpers around them.
 */
public class Soap {

    /**
     * Reads each reply whole before a screen's onResponse sees it, so a reply cut off mid-body
     * reaches the screen's onFailure instead of escaping its callback.
     */
    public static final OkHttpClient Client = new OkHttpClient.Builder().addInterceptor(chain -> {
        Response response = chain.proceed(chain.request());
        return response.newBuilder().body(ResponseBody.create(response.body().contentType(), response.body().bytes())).build();
    }).build();
    /**
     * The request that the last XmlRequest built. Callers send it with Client right after.
     */
    public static Request requestPost;

    /**
     * Builds a POST to HomeActivity.BaseURL + url whose form body names the method and carries
     * every entry of the map.
     */
    public static void XmlRequest(String url, String method, Map<String, ?> map) {
        FormBody.Builder body = new FormBody.Builder().add("method", method);
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            body.add(entry.getKey(), String.valueOf(entry.getValue()));
        }
        requestPost = new Request.Builder().url(HomeActivity.BaseURL + url).post(body.build()).build();
    }

    public static void Message(String text, Context context) {
        new AlertDialog.Builder(context)
                .setMessage(text)
                .setPositiveButton(context.getString(R.string.dialog_confirm), null)
                .show();
    }

    /**
     * Starts the class, with the extra key=value when key is not empty.
     */
    public static void startActivity(String key, String value, Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        if (!key.equals("")) {
            intent.putExtra(key, value);
        }
        context.startActivity(intent);
    }

    /**
     * The account is in use on another device: shows the reply's message, clears the saved login
     * as logout does, and opens the login screen.
     */
    public static void isLoginOtherDevice(String reply, Activity activity) {
        String message = reply;
        try {
            message = new JSONObject(reply).getString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        activity.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                .putString("singin", "0")
                .putString("sessionidField", "")
                .apply();
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.dialog_confirm), (dialog, which) -> {
                    startActivity("", "", activity, MainActivity.class);
                    activity.finish();
                })
                .show();
    }

    /**
     * Keeps spaces out of the field, typed or pasted.
     */
    public static void setEditTextInputSpace(EditText editText) {
        editText.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            String text = source.subSequence(start, end).toString();
            return text.contains(" ") ? text.replace(" ", "") : null;
        }});
    }
}
