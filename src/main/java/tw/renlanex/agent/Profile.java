/*
 * Shows the user's profile and offers a password change panel. onCreate finds the views and wires
 * five controls: back, the change-password label (opens view_ChangePS), the add-bank label (starts
 * AddBankCard), cancel and submit. It then calls profile to load the data. profile and
 * ChangePassword each send a request to app_api/profile.aspx, with method "profile" or
 * "changepassword". Both share the hashMap field and the loading dialog, and handle the reply on
 * the UI thread through HomeActivity's instance. Submit copies the three password inputs into
 * NowPass, NewPass and RePass before ChangePassword reads them, so that order must hold.
 */
package tw.renlanex.agent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gmail.samehadar.iosdialog.IOSDialog;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends AppCompatActivity {

    IOSDialog iosDialog2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackground(null);
        setContentView(R.layout.page_profile);

        iosDialog2 = new IOSDialog.Builder(this)
                .setTitle(getString(R.string.loading))
                .build();
        // Not cancellable, so only the request callbacks close it.
        iosDialog2.setCancelable(false);

        view_ChangePS = findViewById(R.id.view_ChangePS);

        TextView txt_back = findViewById(R.id.txt_back);
        txt_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                finish();
            }
        });

        txt_account = findViewById(R.id.txt_account);
        txt_password = findViewById(R.id.txt_password);
        txt_name =  findViewById(R.id.txt_name);
        txt_mail =  findViewById(R.id.txt_mail);
        txt_phone = findViewById(R.id.txt_phone);
        txt_line =  findViewById(R.id.txt_line);
        txt_bank =  findViewById(R.id.txt_bank);

        txt_ChangePassword = findViewById(R.id.txt_ChangePassword);
        txt_ChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                view_ChangePS.setVisibility(View.VISIBLE);
            }
        });

        txt_AddBank = findViewById(R.id.txt_AddBank);
        txt_AddBank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                // Both leading arguments passed to Soap.startActivity are empty strings.
                Soap.startActivity("", "", Profile.this, AddBankCard.class);
            }
        });

        edit_current = findViewById(R.id.edit_current);
        edit_new = findViewById(R.id.edit_new);
        edit_renew = findViewById(R.id.edit_renew);
        btn_cancel = findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }

                view_ChangePS.setVisibility(View.GONE);

                // All three inputs are cleared, so reopening the panel starts empty.
                edit_current.getText().clear();
                edit_new.getText().clear();
                edit_renew.getText().clear();
            }
        });

        btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick()) {
                    return;
                }

                // Values are trimmed, so "  abc123 " is taken as "abc123".
                NowPass = edit_current.getText().toString().trim();
                NewPass = edit_new.getText().toString().trim();
                RePass = edit_renew.getText().toString().trim();
                // The new password must be 6 to 12 ASCII letters or digits: "abc123" passes, while
                // "abc12" (five characters) and "abc-123" fail. Only NewPass is tested; RePass is
                // never compared with it here, and all three go to the server.
                final boolean pw_1 = NewPass.matches("^[a-zA-Z0-9]{6,12}$");

                // The empty check runs before the format check, so a blank field gets the fill-all
                // message rather than the format error.
                if (NowPass.equals("") || NewPass.equals("") || RePass.equals("")) {
                    Soap.Message("請填寫所有資料", Profile.this);
                } else if (pw_1 == false) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Profile.this);
                    alertDialogBuilder.setMessage("密碼格式錯誤");
                    alertDialogBuilder.setPositiveButton(getString(R.string.dialog_confirm),
                            new DialogInterface.OnClickListener() {
                                // Dismissing the format error clears the new and repeat inputs but
                                // keeps the current password.
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    edit_new.getText().clear();
                                    edit_renew.getText().clear();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    alertDialog.show();
                } else {
                    ChangePassword();
                }
            }
        });

        profile();
    }

    private TextView txt_account, txt_password, txt_name, txt_mail;
    private TextView txt_phone, txt_line, txt_bank, txt_ChangePassword, txt_AddBank;

    private void profile() {
        iosDialog2.show();

        // A new map is assigned to the shared field on each request; only the user id is sent
        // here.
        hashMap = new HashMap<String, String>();
        hashMap.put("uid", HomeActivity.user);

        Soap.XmlRequest("app_api/profile.aspx", "profile", hashMap);

        Soap.Client.newCall(Soap.requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HomeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iosDialog2.dismiss();
                        Soap.Message(getString(R.string.system_busy), Profile.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String bodystring = response.body().string();

                HomeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iosDialog2.dismiss();

                        // Keeps only the text before any "<" or blank line, as on the other
                        // screens; an empty first piece gets the busy message.
                        String[] CurResponseData = bodystring.split("<|\r\n\r\n");
                        if (CurResponseData[0] == null || CurResponseData[0].length() == 0) {
                            Soap.Message(getString(R.string.system_busy), Profile.this);

                            return;
                        }

                        JSONObject data = null;
                        try {
                            data = new JSONObject(CurResponseData[0]);

                            // All seven keys are read before the account_detected check, so a
                            // reply missing any of them throws. The catch only prints the stack
                            // trace, leaving the fields unfilled and showing no message.
                            String userid = data.getString("userid");
                            String password = data.getString("password");
                            String cname = data.getString("cname");
                            String email = data.getString("email");
                            String tel = data.getString("tel");
                            String line = data.getString("line");
                            String bank = data.getString("bank");
                            if (CurResponseData[0].contains(getString(R.string.account_detected))){
                                Soap.isLoginOtherDevice(CurResponseData[0], Profile.this);
                            }else{
                                // An empty userid counts as a failed load; the busy message is
                                // shown and no field is filled.
                                if (userid.equals("")) {
                                    Soap.Message(getString(R.string.system_busy), Profile.this);
                                    return;
                                }

                                txt_account.setText(userid);
                                // Each character becomes "*", so "abc123" shows as "******"; "."
                                // skips line terminators, so those would remain.
                                txt_password.setText(password.replaceAll(".", "*"));
                                txt_name.setText(cname);
                                txt_mail.setText(email);
                                txt_phone.setText(tel);
                                txt_line.setText(line);

                                // A bank value of four characters or fewer counts as absent: "" or
                                // "1234" shows the add-bank link and hides txt_bank. Longer values
                                // are shown as they are, and txt_bank keeps its layout visibility.
                                if (bank.length() <= 4) {
                                    txt_AddBank.setVisibility(View.VISIBLE);
                                    txt_bank.setVisibility(View.GONE);
                                } else {
                                    txt_AddBank.setVisibility(View.GONE);
                                    txt_bank.setText(bank);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    // CHANGE PASSWORD
    LinearLayout view_ChangePS;
    /**
     * Controls of the change-password panel, which txt_ChangePassword shows and btn_cancel hides.
     */
    Button btn_cancel, btn_submit;
    EditText edit_current, edit_new, edit_renew;
    /**
     * Filled by the submit listener just before ChangePassword, which sends them as given.
     */
    String NowPass, NewPass, RePass;

    private void ChangePassword() {
        iosDialog2.show();

        hashMap = new HashMap<String, String>();
        hashMap.put("uid", HomeActivity.user);
        // The current, new and repeated passwords all go to the server; this code never compares
        // new with repeat.
        hashMap.put("password", NowPass);
        hashMap.put("newpassword", NewPass);
        hashMap.put("confirmpassword", RePass);

        Soap.XmlRequest("app_api/profile.aspx", "changepassword", hashMap);

        Soap.Client.newCall(Soap.requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HomeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iosDialog2.dismiss();
                        Soap.Message(getString(R.string.system_busy), Profile.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String bodystring = response.body().string();

                HomeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iosDialog2.dismiss();

                        String[] CurResponseData = bodystring.split("<|\r\n\r\n");
                        if (CurResponseData[0] == null || CurResponseData[0].length() == 0) {
                            Soap.Message(getString(R.string.system_busy), Profile.this);

                            return;
                        }

                        JSONObject data = null;
                        try {
                            data = new JSONObject(CurResponseData[0]);

                            String status = data.getString("status");
                            String msg = data.getString("msg");
                            if (CurResponseData[0].contains(getString(R.string.account_detected))){
                                Soap.isLoginOtherDevice(CurResponseData[0], Profile.this);
                            }else{
                                // "success" shows a confirmation, and its button hides the panel
                                // without clearing the inputs. "failed" shows the server's msg.
                                // Any other status gets the busy message.
                                if (status.equals("success")) {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Profile.this);
                                    alertDialogBuilder.setMessage("修改密碼成功");
                                    alertDialogBuilder.setPositiveButton(getString(R.string.dialog_confirm), (dialog, id) -> view_ChangePS.setVisibility(View.GONE));

                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.show();
                                } else if (status.equals("failed")) {
                                    Soap.Message(msg, Profile.this);
                                } else {
                                    Soap.Message(getString(R.string.system_busy), Profile.this);
                                }
                            }

                        } catch (JSONException e) {
                            // A parse failure or missing key only prints the stack trace; the
                            // dialog is already closed and no message appears.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Raw map shared by profile and ChangePassword; each assigns a fresh map before adding its
     * parameters.
     */
    HashMap hashMap;
}
