/*
 * Drives the login screen. The saved account id and server IP are read from the "data"
 * preferences. When both fields are filled, the sign-in button builds a request map with a new
 * 10-character session code, the device hash and the push token, and sends it through Soap's
 * OkHttp client. The reply is parsed as JSON on the UI thread. On success the account, session
 * code and signed-in flag are saved, HomeActivity opens and this screen closes; otherwise the
 * error labels or a message dialog are shown.
 */
package tw.renlanex.agent;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gmail.samehadar.iosdialog.IOSDialog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Signed-in flag kept as text: "0" until a successful login sets "1" and saves it under
     * "singin".
     */
    String singin = "0";
    private SharedPreferences settings;

    private HashMap hashMap;
    private String Random,Random2,versionCode2,versionName,IPV4,registrationID;
    private int number;
    private int intversionCode;
    private float floatversionName;
    Button signbtn,registerbtn;
    private EditText userId;
    private EditText userPw;
    private TextView error_account;
    private TextView error_password;
    IOSDialog iosDialog2;
    /**
     * Set in onCreate and read by the network callbacks to reach the UI thread; it stays null
     * until the first onCreate runs.
     */
    private static MainActivity instance = null;
    public static MainActivity getInstance() {
        return instance;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().getDecorView().setBackground(null);
        setContentView(R.layout.page_login);
        iosDialog2 = new IOSDialog.Builder(this).setTitle(getString(R.string.loading)).build();
        // The loading dialog cannot be dismissed by the user while a request is pending; the
        // failure and response callbacks dismiss it.
        iosDialog2.setCancelable(false);
        settings = getSharedPreferences("data", Context.MODE_PRIVATE);
        // Prefills the account field with the last saved id, or leaves it empty when none was
        // saved.
        String userid = settings.getString("idField", "");
        // This address is sent as the "ip" field of the login request, with the fixed default when
        // nothing was stored.
        IPV4 = settings.getString("IP", "123.123.123.123");
        instance = this;
        userId = findViewById(R.id.edittextaccount);
        userPw = findViewById(R.id.edittextpw);
        error_account = findViewById(R.id.txt_error_account);
        error_account.setVisibility(View.GONE);
        error_password = findViewById(R.id.txt_error_password);
        error_password.setVisibility(View.GONE);
        userId.setText(userid);
        signbtn = findViewById(R.id.signbtn);

        signbtn.setOnClickListener(view -> {
            // Both fields must be non-empty before a request is sent. The check uses the raw text,
            // so a field holding only spaces passes here even though Login trims it.
            if(userId.getText().toString().length()!=0 && userPw.getText().toString().length()!=0) {
                Login();
            }else{
                // If either field is empty, both labels are marked as required, even the one that
                // is filled.
                error_account.setVisibility(View.VISIBLE);
                error_account.setText("*必填");
                error_password.setVisibility(View.VISIBLE);
                error_password.setText("*必填");
            }
        });

        registerbtn = findViewById(R.id.registerbtn);

        registerbtn.setOnClickListener(view -> {
            Soap.startActivity("", "", MainActivity.this, RegisterActivity.class);
        });
    }
    /**
     * Shows the loading dialog and sends one login request; the reply arrives on OkHttp's thread
     * and is passed to the UI thread. Each call replaces Random and hashMap, and the success
     * branch saves whatever Random holds when the reply is handled.
     */
    public void  Login(){
        iosDialog2.show();

        StringBuffer sb = new StringBuffer();
        String str = "0123456789abcdefghijklmnopqrstuvwxyz";
        SecureRandom r = new SecureRandom();
        // Ten picks from the 36-character alphabet make the session code. nextInt(36) returns
        // 0..35, so every pick is a valid index.
        for(int i=0;i<10;i++){
            //產生一個介於0~str字串長度之間的亂數，當作索引從字串中取出一個隨機字元
            int number = r.nextInt(str.length());
            char charAt = str.charAt(number);//取得索引的字元
            sb.append(charAt);//將字元加入StringBuffer中
        }
        // Kept in a field so the success branch can store the same code that was sent as
        // "session_code".
        Random = sb.toString();
        String ip = IPV4;
        hashMap = new HashMap();
        hashMap.put("uid", userId.getText().toString().trim());
        hashMap.put("session_code", Random);
        hashMap.put("ip", ip);
        hashMap.put("token", HomeActivity.RegistrationID);
        hashMap.put("pwd", userPw.getText().toString().trim());
        // The device value is "and" followed by the 32-digit hash from getDeviceId.
        hashMap.put("device", "and" + getDeviceId(this));
        // The endpoint path, method name and field map go to Soap.XmlRequest; the call below then
        // enqueues Soap.requestPost on Soap.Client.
        Soap.XmlRequest("app_api/app1.aspx","Login",hashMap);
        Log.d("Login", "Login: " + Soap.requestPost);
        Soap.Client.newCall(Soap.requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // OkHttp callbacks run on a worker thread, so UI work is posted through the static
                // instance.
                MainActivity.getInstance().runOnUiThread(() -> {
                    Soap.Message(getString(R.string.system_busy),MainActivity.this);
                    iosDialog2.dismiss();
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException { //當收到OKhttp回傳的資料時進行下一步
                // The body is read here, on the worker thread, because reading it is blocking I/O
                // and an OkHttp body can be read only once.
                String bodystring = response.body().string();
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            iosDialog2.dismiss();
                            JSONObject jsonObject = new JSONObject(bodystring);
                            // A missing or non-JSON status throws JSONException, which the catch
                            // below turns into the system-busy message.
                            String status = jsonObject.getString("status");
                            // Only the exact string "sucess" counts as success; any status other
                            // than it or "fail" shows the system-busy message.
                            if (status.equals("sucess")) {//成功
                                settings = getSharedPreferences("data", Context.MODE_PRIVATE);
                                settings.edit().putString("idField", userId.getText().toString()).apply();//儲存帳號
                                settings.edit().putString("sessionidField", Random).apply();//儲存sessionID
                                singin = "1";
                                settings.edit().putString("singin", singin).apply();//儲存登入狀態
                                Soap.startActivity("", "", MainActivity.this, HomeActivity.class);//轉換頁面

                                finish();//關閉登入頁
                            } else if(status.equals("fail")){

                                String message = jsonObject.getString("msg");

                                // The server message is matched by substring. A wrong password
                                // shows only the password label, a wrong account shows only the
                                // account label, and any other message is shown in a dialog.
                                if(message.contains("密碼錯誤")){
                                    error_account.setVisibility(View.GONE);
                                    error_password.setVisibility(View.VISIBLE);
                                    error_password.setText("密碼錯誤");

                                }else if (message.contains("帳號錯誤")){
                                    error_account.setVisibility(View.VISIBLE);
                                    error_account.setText("帳號錯誤");
                                    error_password.setVisibility(View.GONE);

                                }else{
                                    Soap.Message(message,MainActivity.this);
                                }

                            }else{
                                Soap.Message(getString(R.string.system_busy),MainActivity.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Soap.Message(getString(R.string.system_busy),MainActivity.this);
                        }
                    }
                });
            }
        });
    }

    @Override
    public  void onResume() {
        super.onResume();
    }

    /**
     * Returns the MD5 of the Wi-Fi MAC text followed by the Bluetooth address (none on a device
     * without Bluetooth), as 32 uppercase hex digits.
     */
    public String getDeviceId(Context context){
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        String m_szWifiMAC = MainActivity.getMacAddr()+    (bluetooth == null ? "" : bluetooth.getAddress());
        MessageDigest mDigest = null;
        try {
            mDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The byte count passed is the String length. This equals the encoded byte count when the
        // text is all ASCII, such as hex digits and colons.
        mDigest.update(m_szWifiMAC.getBytes(),0,m_szWifiMAC.length());
        byte[] p = mDigest.digest();
        String uniqueID = "";
        for (int i=0;i<p.length;i++) {
            // Masking with 0xFF turns the signed byte into 0..255, and values up to 0xF get a
            // leading zero so each byte becomes two digits. For example, byte -1 becomes 255,
            // giving "ff", and byte 10 gives "0a".
            int b = (0xFF & p[i]);
            if (b <= 0xF) uniqueID+="0";
            uniqueID+=Integer.toHexString(b);
        }
        return uniqueID.toUpperCase();
    }

    public static String getMacAddr()  {
        try {
            // Keeps the first 17 characters of the uppercased file text: six two-digit hex pairs
            // plus five colons, 6*2+5 = 17. A read failure returns the empty string instead.
            return loadFileAsString().toUpperCase().substring(0, 17);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads the whole wlan0 address file from sysfs in chunks of up to 1024 characters, stopping
     * when read returns -1.
     */
    private static String loadFileAsString() throws IOException {
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new FileReader( "/sys/class/net/wlan0/address"));
        char[] buf = new char[1024];
        int numRead = 0;

        while ((numRead = reader.read(buf)) != -1) {
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
        }

        reader.close();
        return fileData.toString();
    }
}
