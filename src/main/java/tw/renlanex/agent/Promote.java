/*
 * Fetches the user's promotion link from a SOAP-style endpoint and shows it as text, as a QR code,
 * and on a list of promo images that can each be saved with the code on top. onCreate wires the
 * buttons. region() posts the request through Soap and handles the reply on the UI thread: it
 * builds the QR bitmap into the QRcode field and fills the static list that Mybaseadapter renders.
 * A row's save button captures that row into QRcode_mix, then requestPermission decides when
 * saveImage runs. The canSubmit flag blocks a new request while one is pending.
 */
package tw.renlanex.agent;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gmail.samehadar.iosdialog.IOSDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class Promote extends AppCompatActivity {

    private LinearLayout view_txt, view_promote;
    private TextView txt_appurl, btn_copy;
    private Button submit;
    private Uri shareimage;
    /**
     * QRcode holds the bitmap last built by createQRCodeBitmap and is shown in every list row;
     * QRcode_mix is the captured row image that saveImage and Activity_share write to the media
     * store.
     */
    private Bitmap QRcode, QRcode_mix;

    IOSDialog iosDialog2;
    /**
     * Cleared by region() before sending and set back by both network callbacks on the UI thread,
     * so a second tap during a request does nothing.
     */
    Boolean canSubmit = true;

    private static Mybaseadapter list_item;
    /**
     * Rows for the adapter, each a map with "img_url" and "appurl"; being static it outlives the
     * activity, which is why region() clears it before refilling.
     */
    private static ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    private static ListView lv;
    /**
     * Last promotion URL from the server; parseJSONWithJSONObject copies it into every row, so it
     * must be set before parsing.
     */
    private static String appurl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 去除預設背景
        getWindow().getDecorView().setBackground(null);
        // 初始化
        setContentView(R.layout.page_promote);
        // loading
        iosDialog2 = new IOSDialog.Builder(this)
                .setTitle(getString(R.string.loading))
                .build();
        // Not cancelable, so the loading dialog stays until a network callback dismisses it.
        iosDialog2.setCancelable(false);

        Intent intent = getIntent();
        String event = intent.getStringExtra("event");

        view_txt = findViewById(R.id.view_txt);
        view_promote = findViewById(R.id.view_promote);
        // 列表
        lv = findViewById(R.id.list_QrCode);

        // The caller must pass an "event" extra; with none, getStringExtra returns null and this
        // call throws. The value "1" hides the text panel and requests the link at once, the same
        // path the submit button takes.
        if (event.equals("1")) { view_txt.setVisibility(View.GONE); region(); }

        //返回
        TextView txt_back = findViewById(R.id.txt_back);
        txt_back.setOnClickListener(view -> {
            // 防止快速連續點擊
            if (Utils.isFastDoubleClick()) return;

            finish();
        });

        txt_appurl = findViewById(R.id.txt_appurl);
        // 送出
        submit = findViewById(R.id.submit);
        submit.setOnClickListener(view -> {
            // 防止快速連續點擊
            if (Utils.isFastDoubleClick()) return;

            region();
        });
        // 複製網址
        btn_copy = findViewById(R.id.btn_copy);
        btn_copy.setOnClickListener(view-> {
            // 防止快速連續點擊
            if (Utils.isFastDoubleClick()) return;

            ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
            // 將文字與標籤名稱存入剪貼簿 (label name 可以自訂義)
            if(txt_appurl.getText().toString() != null  && !txt_appurl.getText().toString().equals("")){
                cm.setPrimaryClip(ClipData.newPlainText("text", txt_appurl.getText().toString()));
                Toast.makeText(Promote.this, "網址複製成功!!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // 取得站長推廣網址
    private void region(){
        // Re-entry guard: returns while a request is pending, before the dialog or network work
        // starts.
        if (!canSubmit) return;
        canSubmit = false;
        iosDialog2.show();

        HashMap<String, Object> params = new HashMap<>();
        // Parameters come from HomeActivity's static user and IPV4 fields, which must be filled
        // before this page opens.
        params.put("uid", HomeActivity.user);
        params.put("ip", HomeActivity.IPV4);
        // 發送參數
        Soap.XmlRequest("app_api/profile.aspx", "get_appurl", params);

        // Soap.XmlRequest prepares Soap.requestPost, which is then queued on the shared
        // Soap.Client; OkHttp runs the callbacks off the main thread, so each one posts its UI
        // work through HomeActivity's runOnUiThread.
        Soap.Client.newCall(Soap.requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HomeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iosDialog2.dismiss();
                        canSubmit = true;
                        Soap.Message((getString(R.string.system_busy)), Promote.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, on the callback thread, before switching to the UI
                // thread, since reading it is stream I/O.
                String bodystring = response.body().string();
                HomeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iosDialog2.dismiss();
                        canSubmit = true;
                        // Splitting on "<" or a blank line keeps only the leading JSON: a reply
                        // like {"appurl":"x","data":[...]}<?xml ... leaves the JSON object alone
                        // in sp[0].
                        String [] sp = bodystring.split("<|\r\n\r\n");

                        // An empty first piece, such as a reply starting with "<", shows the busy
                        // message and stops.
                        if(sp[0] == null || sp[0].length() == 0){ Soap.Message((getString(R.string.system_busy)), Promote.this); return;}

                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(sp[0]);
                            // A reply with no "appurl", such as the other-device notice, leaves it
                            // empty, so the checks below still see it.
                            appurl = jsonObject.optString("appurl");

                            // 被他人帳號登入
                            if (sp[0].contains(getString(R.string.account_detected))) Soap.isLoginOtherDevice(sp[0], Promote.this);
                            else if(appurl != null && !appurl.equals("")) {
                                // The static list is emptied and a fresh adapter attached before
                                // parsing, so rows from an earlier reply are not shown twice.
                                list.clear();
                                list_item = new Mybaseadapter();
                                lv.setAdapter(list_item);

                                // 解析 json
                                parseJSONWithJSONObject(sp[0]);
                                // 站長網址轉QR圖片
                                createQRCodeBitmap(appurl, HomeActivity.getWidth/6, HomeActivity.getWidth/6,
                                        "UTF-8", "H", "1", Color.BLACK, Color.WHITE);
                                // 顯示qrcode
                                view_txt.setVisibility(View.GONE);
                                // The QR bitmap is built just above with sides of one sixth of
                                // HomeActivity.getWidth, e.g. 1080 gives 180 by 180 pixels; its
                                // return value is ignored because the method also stores the
                                // bitmap in QRcode, which the rows read.
                                view_promote.setVisibility(View.VISIBLE);
                                txt_appurl.setText(appurl);
                            }else Soap.Message((getString(R.string.system_busy)), Promote.this);
                        } catch (JSONException e) {
                            // Reply text that is not valid JSON only prints a trace; the dialog
                            // and canSubmit were already reset above, so the user can tap submit
                            // again.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    // 站長網址轉QR圖片
    public Bitmap createQRCodeBitmap(String content, int width, int height, String character_set,
                                     String error_correction, String margin, int color_black, int color_white) {

        // Empty content gives null; a zero width or height passes this check and goes on to the
        // encoder.
        if (TextUtils.isEmpty(content)) return null;
        // 条形码的宽度不能小于0
        if (width < 0 || height < 0) return null;

        // Each hint is added only when its argument is non-empty, so null or "" leaves that
        // setting to ZXing's default.
        try {
            // 配置参数
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            /** 1.设置字符集 */
            if (!TextUtils.isEmpty(character_set)) { hints.put(EncodeHintType.CHARACTER_SET, character_set);}

            /** 2.容错级别设置-纠错等级，可取值ErrorCorrectionLevel.L\ErrorCorrectionLevel.M\ErrorCorrectionLevel.Q\ErrorCorrectionLevel.H */
            if (!TextUtils.isEmpty(error_correction)) { hints.put(EncodeHintType.ERROR_CORRECTION, error_correction);}

            /** 3.设置空白边距的宽度，取值不能小于0 */
            if (!TextUtils.isEmpty(margin)) { hints.put(EncodeHintType.MARGIN, margin);}

            // 生成二维码
            com.google.zxing.Writer writer = new QRCodeWriter();
            // The matrix is addressed by (x, y), and true marks a dark module.
            BitMatrix bit_matrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);

            // 按矩阵逐像素填入前景色或背景色
            int[] pixels = new int[width * height];
            // Pixels are stored row by row at y * width + x; at width 180 the pixel (2, 1) lands
            // at index 182.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bit_matrix.get(x, y)) {
                        pixels[y * width + x] = color_black;
                    } else {
                        pixels[y * width + x] = color_white;
                    }
                }
            }
            // The bitmap is kept in the QRcode field as well as returned, because the adapter
            // reads the field rather than the return value.
            QRcode = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            QRcode.setPixels(pixels, 0, width, 0, 0, width, height);
            // 返回QR圖
            return QRcode;
        } catch (WriterException er) { er.printStackTrace();
            // On a WriterException null is returned and QRcode keeps whatever bitmap it held
            // before.
            return null;
        }
    }
    // 請求保存圖片權限
    private static final int REQUEST_CODE_SAVE_IMG = 10;
    /**
     * Below API 23 permissions are granted at install, and from API 29 the media store takes the
     * image with none, so the image is saved straight away.
     */
    @AfterPermissionGranted(REQUEST_CODE_SAVE_IMG)
    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (EasyPermissions.hasPermissions(this, perms)) { saveImage(); } else {
                // Request code 10 ties the dialog result back to this method through
                // @AfterPermissionGranted; if the user denies, the method is not called again and
                // nothing is saved.
                EasyPermissions.requestPermissions(this, "保存图片需要读取sd卡的权限",
                        REQUEST_CODE_SAVE_IMG, perms);
            }
        } else saveImage();
    }

    // 獲得權限後，EasyPermissions 再呼叫 requestPermission 保存圖片
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls the method annotated with the matching
        // request code once all permissions are granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    private void shareImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (EasyPermissions.hasPermissions(this, perms)) { Activity_share(); } else {
                EasyPermissions.requestPermissions(this, "保存图片需要读取sd卡的权限",
                        REQUEST_CODE_SAVE_IMG, perms);
            }
        } else Activity_share();
    }

    // 分享图片
    private void Activity_share() {
        // QRcode_mix is filled only when a row's save button is tapped, so before that nothing is
        // shared.
        if(QRcode_mix != null){
            // The image is inserted into the media store under a title built from the current
            // time, and the resulting content URI is sent with ACTION_SEND.
            shareimage = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), QRcode_mix, "IMG_" + Calendar.getInstance().getTime(), null));
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, shareimage);
            intent.setType("image/*");
            startActivity(intent);
        }
    }

    /**
     * 保存图片到媒体库
     */
    private void saveImage() {
        // Nothing happens until a row has been captured into QRcode_mix.
        if(QRcode_mix != null){
            // 保存失败时 insertImage 返回 null
            String saved = MediaStore.Images.Media.insertImage(getContentResolver(), QRcode_mix, "IMG_" + Calendar.getInstance().getTime(), null);
            shareimage = saved != null ? Uri.parse(saved) : null;
            if(shareimage != null){
                Toast.makeText(this, "保存图片成功", Toast.LENGTH_SHORT).show();
            }else Toast.makeText(this, "保存图片失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Caches one row's views in the row's tag so a recycled row can skip the findViewById lookups.
     */
    static final class ViewHolder {
        TextView txt_appurl;
        ImageView Img_qrCode, Img_bg;
        Button btn_save;
        FrameLayout view_img;
    }

    private class Mybaseadapter extends BaseAdapter {
        public int getCount() { return list.size(); }

        public Object getItem(int position) { return list.get(position); }

        public long getItemId(int position) { return position; }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new holder is made on every call but is replaced by the tagged one when
            // convertView is reused.
            ViewHolder viewHolder = new ViewHolder();
            if (convertView == null) {
                // Inflated with HomeActivity's inflater and no parent, then tagged with the
                // holder.
                convertView = HomeActivity.getInstance().getLayoutInflater().inflate(R.layout.page_promote_list, null);
                viewHolder.txt_appurl = convertView.findViewById(R.id.txt_appurl);
                viewHolder.Img_qrCode = convertView.findViewById(R.id.Img_qrCode);
                viewHolder.Img_bg = convertView.findViewById(R.id.Img_bg);
                viewHolder.btn_save = convertView.findViewById(R.id.btn_save);
                viewHolder.view_img = convertView.findViewById(R.id.view_img);
                convertView.setTag(viewHolder);
            } else viewHolder = (ViewHolder) convertView.getTag();

            // 大圖
            Picasso.with(getApplicationContext())
                    .load(list.get(position).get("img_url").toString())
                    .placeholder(R.drawable.promote_img01)
                    .error(R.drawable.promote_img01)
                    .fit()
                    .into(viewHolder.Img_bg);
            // 網址
            viewHolder.txt_appurl.setText(list.get(position).get("appurl").toString());
            // QRcode
            viewHolder.Img_qrCode.setImageBitmap(QRcode);

            // 儲存
            ViewHolder finalViewHolder = viewHolder;
            // The listener is set again on every bind, so a recycled row saves the content it is
            // showing now; all rows share the same QRcode and appurl and differ only in their
            // background image.
            viewHolder.btn_save.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // 防止快速連續點擊
                    if (Utils.isFastDoubleClick()) return;

                    //允许获取缓存
                    finalViewHolder.view_img.setDrawingCacheEnabled(true);
                    //measure 这个布局
                    finalViewHolder.view_img.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                    // Measuring first gives the frame a size for the drawing cache; the cached
                    // bitmap is the background image with the QR code on top, which becomes
                    // QRcode_mix.
                    finalViewHolder.view_img.buildDrawingCache();

                    //从缓存中拿Bitmap
                    QRcode_mix = finalViewHolder.view_img.getDrawingCache();
                    //儲存
                    requestPermission();
                }
            });

            return convertView;
        }
    }

    /**
     * Message 1 refreshes the adapter; parseJSONWithJSONObject sends it 100 ms after filling the
     * list.
     */
    private static Handler handler01 = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // list_item must already exist when the message arrives; region() assigns it
                // before parsing.
                case 1: list_item.notifyDataSetChanged(); break;
            }
        }
    };

    /**
     * Expects an object such as {"data":["a.png","b.png"]}; each string becomes one row paired
     * with the current appurl. An empty array hides the list.
     */
    public void parseJSONWithJSONObject(String jsonData) {
        if (jsonData == null) { return; }

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            // An empty object returns before the list or its visibility is touched.
            if (jsonObject.length() == 0) { return; }

            JSONArray jarray = jsonObject.getJSONArray("data");

            if (jarray.length() <= 0) { lv.setVisibility(View.GONE); }
            else { lv.setVisibility(View.VISIBLE); }

            // With data ["a.png","b.png"] this adds two rows, both carrying the same appurl.
            for (int i = 0; i < jarray.length(); i++) {
                String img_url = jarray.getString(i);

                Map<String, Object> List_map = new HashMap<String, Object>();
                List_map.put("img_url", img_url);
                List_map.put("appurl", appurl);

                // 加入新資料
                list.add(List_map);
            }
            // 畫面
            handler01.sendEmptyMessageDelayed(1, 100);

        } catch (Exception e) {
            // A missing "data" key or a non-string entry ends parsing here; rows added before the
            // error stay in the list, but the refresh message is not sent.
            e.printStackTrace();
        }
    }
}
