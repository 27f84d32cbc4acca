/*
 * Shows the user's promotion URL and a list of promotional images, each paired with a QR code of
 * that URL. On creation, region posts the user id and IP to the profile endpoint. The reply's
 * "appurl" fills apiUrl and the text view, and the whole reply is kept in data. Pressing the
 * status tab calls showList, which draws the QR bitmap into QRcode and turns the reply's "data"
 * array into rows in the static list shown by Mybaseadapter. A row's save button captures that
 * row's image into QRcode_mix, and requestPermission then saves it to the media store, asking for
 * storage access on Android M through P. The share button sends apiUrl as plain text.
 */
package tw.renlanex.agent;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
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

public class webstore extends AppCompatActivity implements View.OnClickListener {
    LinearLayout view_code, view_status;
    private static final int REQUEST_CODE_SAVE_IMG = 10;
    /**
     * These fields are static, so the list, its adapter and these views are shared by every
     * instance; showList clears list before each rebuild.
     */
    private static ListView listview;
    private static ArrayList<Map<String, Object>> list = new ArrayList<>();
    /**
     * QRcode is the bitmap set by createQRCodeBitmap and shown in every row. QRcode_mix is the
     * captured row image that saveImage writes out.
     */
    private Bitmap QRcode, QRcode_mix;
    private Uri shareimage;
    private static TextView back, text_code;
    private Button btn_code, btn_status, btn_share;
    private static Mybaseadapter list_item;
    private ImageView btn_service01, btn_service02, btn_service03;
    /**
     * Both are set by region: apiUrl holds the server's "appurl" and data the whole JSON reply
     * kept for showList. Both stay null until that call succeeds.
     */
    String apiUrl, data;

    IOSDialog iosDialog2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_webstore);

        iosDialog2 = new IOSDialog.Builder(this).setTitle(getString(R.string.loading)).build();
        iosDialog2.setCancelable(false);

        listview = findViewById(R.id.listview);
        back = findViewById(R.id.back);
        back.setOnClickListener(v -> {
            // A tap that Utils.isFastDoubleClick rejects does nothing.
            if (Utils.isFastDoubleClick()) return;
            finish();
        });

        text_code = findViewById(R.id.text_code);
        view_code = findViewById(R.id.view_code);
        view_status = findViewById(R.id.view_status);

        btn_code = findViewById(R.id.btn_code);
        btn_code.setOnClickListener(this);

        btn_status = findViewById(R.id.btn_status);
        btn_status.setOnClickListener(this);

        btn_service01 = findViewById(R.id.btn_service01);
        // Each service icon opens another screen through Soap.startActivity with two empty
        // strings.
        btn_service01.setOnClickListener((v) -> Soap.startActivity("", "", this, Sales_comm.class));

        btn_service02 = findViewById(R.id.btn_service02);
        btn_service02.setOnClickListener((v) -> Soap.startActivity("", "", this, Video.class));

        btn_service03 = findViewById(R.id.btn_service03);
        btn_service03.setOnClickListener((v) -> Soap.startActivity("", "", this, teach.class));

        btn_share = findViewById(R.id.btn_share);
        btn_share.setOnClickListener(v -> {
            if (Utils.isFastDoubleClick()) return;
            ShareEvent();
        });

        // Starts the profile request at once, because the status tab and the share button read the
        // fields it fills.
        region();
    }

    @Override
    public void onClick(View v) {
        // Two tabs: each press swaps which button gets the highlighted drawable and which panel is
        // visible.
        switch (v.getId()) {
            case R.id.btn_code:
                btn_code.setBackground(getDrawable(R.drawable.topleft));
                btn_status.setBackground(getDrawable(R.drawable.topright_gray));
                view_code.setVisibility(View.VISIBLE);
                view_status.setVisibility(View.GONE);
                break;
            case R.id.btn_status:
                btn_code.setBackground(getDrawable(R.drawable.topleft_gray));
                btn_status.setBackground(getDrawable(R.drawable.topright));
                view_code.setVisibility(View.GONE);
                view_status.setVisibility(View.VISIBLE);
                // Every press of the status tab rebuilds the list and the QR code from the reply
                // stored by region.
                showList(data);
                break;
        }
    }

    private void region() {
        iosDialog2.show();
        HashMap<String, Object> datas = new HashMap<>();
        datas.put("uid", HomeActivity.user);
        datas.put("ip", HomeActivity.IPV4);
        // The call below uses Soap.requestPost right after XmlRequest is given the endpoint,
        // method and fields, so the two lines must stay in this order.
        Soap.XmlRequest("app_api/profile.aspx", "get_appurl", datas);
        Soap.Client.newCall(Soap.requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException
                    e) {
                // Posts to the UI thread through HomeActivity's instance rather than this
                // activity, so this relies on HomeActivity.getInstance() returning an activity
                // when the reply arrives.
                HomeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iosDialog2.dismiss();
                        Soap.Message(getString(R.string.system_busy), webstore.this);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String bodystring = response.body().string();
                HomeActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iosDialog2.dismiss();
                        // Keeps only the text before the first '<' or blank line. A body that is
                        // empty or starts with '<' leaves rets[0] empty and shows the busy
                        // message.
                        String[] rets = bodystring.split("<|\r\n\r\n");
                        if (rets[0] == null || rets[0].length() == 0) {
                            Soap.Message(getString(R.string.system_busy), webstore.this);
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(rets[0]);
                            Log.d("123456789", "run: "+json);
                            apiUrl = json.getString("appurl");
                            // An empty appurl shows the busy message and leaves data unchanged. A
                            // missing key throws and ends in the catch.
                            if (apiUrl == null || apiUrl.equals("")) {
                                Soap.Message(getString(R.string.system_busy), webstore.this);

                            } else {
                                text_code.setText(apiUrl);
                                // The whole reply is kept so showList can later read its "data"
                                // array.
                                data = json.toString();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Soap.Message(getString(R.string.system_busy), webstore.this);
                        }
                    }
                });

            }
        });
    }


    private void ShareEvent() {
        // Shares the URL as plain text through the system chooser; apiUrl is still null until
        // region succeeds.
        String text = apiUrl;
        Intent openCameraIntent = new Intent(Intent.ACTION_SEND);
        openCameraIntent.setType("text/plain");
        openCameraIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(openCameraIntent, "Share"));
    }

    public void showList(String data) {
        // The static list is cleared and a fresh adapter is set before parsing, so rows from an
        // earlier press do not remain.
        list.clear();
        list_item = new Mybaseadapter();
        listview.setAdapter(list_item);

        // Each side of the QR code is a sixth of HomeActivity.getWidth, so 1080 gives a 180 px
        // square, with "H" error correction and a margin of 1. The return value is ignored; the
        // rows read the QRcode field that this method sets.
        createQRCodeBitmap(apiUrl, HomeActivity.getWidth / 6, HomeActivity.getWidth / 6, "UTF-8", "H", "1", Color.BLACK, Color.WHITE);

        parseJSONWithJSONObject(data);
        // With no rows the list is hidden. This also happens when data is null or has no "data"
        // array, because parsing then fails inside its catch.
        if (list.toArray().length == 0) {
            listview.setVisibility(View.GONE);
        } else {
            listview.setVisibility(View.VISIBLE);
        }
    }

    private void parseJSONWithJSONObject(String result) {
        try {
            // 创建JSONObject 对象
            JSONObject jsonObject = new JSONObject(result);
            // An empty object adds nothing. A reply without a "data" array throws, is caught below
            // and leaves list empty.
            if (jsonObject.length() == 0) return;
            // 拿出存放着数组的数据
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            for (int n = 0; n < jsonArray.length(); n++) {
                // Each array element becomes one row holding its text as img_url plus the shared
                // apiUrl. For example, data ["a.png","b.png"] gives two rows with the same URL.
                String values = jsonArray.get(n).toString();

                Map<String, Object> map = new HashMap<>();
                try {
                    map.put("img_url", values);
                    map.put("appurl", apiUrl);
                    list.add(map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建二维码位图 （支持自定义配置和自定义样式）
     *
     * @param content             字符串内容
     * @param width               位图宽度,要求>=0(单位:px)
     * @param height              位图高度,要求>=0(单位:px)
     * @param character_set       字符集/字符转码格式。传null时，zxing源码默认使用 "ISO-8859-1"
     * @param error_correction    容错级别。传null时，zxing源码默认使用 "L"
     * @param margin              空白边距 (可修改,要求:整型且>=0), 传null时，zxing源码默认使用"4"。
     * @param color_black         黑色色块的自定义颜色值
     * @param color_white         白色色块的自定义颜色值
     * @return 位图
     */
    public Bitmap createQRCodeBitmap(String content, int width, int height,
                                     String character_set, String error_correction, String margin,
                                     int color_black, int color_white) {
        // 字符串内容判空
        if (TextUtils.isEmpty(content)) {
            // No content, or a negative size below, returns null, and QRcode keeps whatever it
            // held before.
            return null;
        }
        // 宽和高>=0
        if (width < 0 || height < 0) {
            return null;
        }
        try {
            /** 1.设置二维码相关配置 */
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();
            // 字符转码格式设置
            if (!TextUtils.isEmpty(character_set)) {
                hints.put(EncodeHintType.CHARACTER_SET, character_set);
            }
            // 容错级别设置
            if (!TextUtils.isEmpty(error_correction)) {
                hints.put(EncodeHintType.ERROR_CORRECTION, error_correction);
            }
            // 空白边距设置
            if (!TextUtils.isEmpty(margin)) {
                hints.put(EncodeHintType.MARGIN, margin);
            }
            /** 2.将配置参数传入到QRCodeWriter的encode方法生成BitMatrix(位矩阵)对象 */
            BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            /** 3.创建像素数组,并根据BitMatrix(位矩阵)对象为数组元素赋颜色值 */
            int[] pixels = new int[width * height];
            // Row-major fill: pixel (x, y) goes to index y * width + x. With width 180, the module
            // at x=5, y=2 is index 365.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    //bitMatrix.get(x,y)方法返回true是黑色色块，false是白色色块
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = color_black;//黑色色块像素设置
                    } else {
                        pixels[y * width + x] = color_white;// 白色色块像素设置
                    }
                }
            }
            /** 4.创建Bitmap对象,根据像素数组设置Bitmap每个像素点的颜色值,并返回Bitmap对象 */
            QRcode = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            QRcode.setPixels(pixels, 0, width, 0, 0, width, height);
            return QRcode;
        } catch (WriterException e) {
            e.printStackTrace();
            // A WriterException also returns null without touching QRcode.
            return null;
        }
    }

    // 申请保存图片需要的读取和写入sd卡的权限
    @AfterPermissionGranted(REQUEST_CODE_SAVE_IMG)
    private void requestPermission() {
        // Below Android M, storage permissions are granted at install, and from Android Q the
        // media store takes the image with none, so the image is saved directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            String[] permission = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // Both read and write access must be held; holding only one still triggers the
            // request.
            if (EasyPermissions.hasPermissions(this, permission)) {
                // 执行需要申请权限的操作
                saveImage();
            } else {
                // 第二参数是被拒绝后再次申请该权限的解释
                // 第三参数是请求码
                // 第四参数是要申请的权限
                EasyPermissions.requestPermissions(this, "保存图片需要读取sd卡的权限", REQUEST_CODE_SAVE_IMG, permission);
            }
        } else {
            saveImage();
        }
    }

    // 获得权限后，EasyPermissions 再调用 requestPermission 保存图片
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this forwarding, EasyPermissions could not match REQUEST_CODE_SAVE_IMG, and the
        // save would not resume after the user grants access.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    // 保存图片
    private void saveImage() {
        // Nothing is saved until a row's save button has captured QRcode_mix.
        if (QRcode_mix != null) {
            // insertImage returns the new image's content URI as a string, or null on failure; the
            // title carries the current time.
            String uriStr = MediaStore.Images.Media.insertImage(getContentResolver(), QRcode_mix, "IMG_" + Calendar.getInstance().getTime(), null);
            // The URI is kept in shareimage, and only whether it is null decides which toast
            // appears.
            shareimage = uriStr == null ? null : Uri.parse(uriStr);
            if (shareimage == null) {
                Toast.makeText(this, "保存图片失败，请稍后重试", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "保存图片成功", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class Mybaseadapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reads the static list directly, so the row count follows whatever showList last
            // parsed.
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // A fresh holder is made on each call but is replaced by the stored one when a
            // recycled row is passed in; the views are looked up only when a row is inflated.
            Promote.ViewHolder holder = new Promote.ViewHolder();
            if (convertView == null) {
                convertView = HomeActivity.getInstance().getLayoutInflater().inflate(R.layout.page_promote_list, null);
                holder.txt_appurl = convertView.findViewById(R.id.txt_appurl);
                holder.Img_qrCode = convertView.findViewById(R.id.Img_qrCode);
                holder.Img_bg = convertView.findViewById(R.id.Img_bg);
                holder.btn_save = convertView.findViewById(R.id.btn_save);
                holder.view_img = convertView.findViewById(R.id.view_img);
                convertView.setTag(holder);
            } else {
                holder = (Promote.ViewHolder) convertView.getTag();
            }
            // Loads the row's background from img_url, shows promote_img01 while loading and on
            // error, and sizes the image to fit the view.
            Picasso.with(getApplicationContext())
                    .load(list.get(i).get("img_url").toString())
                    .placeholder(R.drawable.promote_img01)
                    .error(R.drawable.promote_img01)
                    .fit().into(holder.Img_bg);

            holder.txt_appurl.setText(list.get(i).get("appurl").toString());
            // Every row shows the same QR bitmap, and every row's URL text is the same apiUrl.
            holder.Img_qrCode.setImageBitmap(QRcode);

            // Copied into an effectively final local so the click listener can capture it.
            Promote.ViewHolder finalViewHolder = holder;
            holder.btn_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utils.isFastDoubleClick()) return;
                    // Measures view_img with no size limits and builds its drawing cache, so the
                    // captured bitmap holds what view_img draws at that moment.
                    finalViewHolder.view_img.setDrawingCacheEnabled(true);
                    finalViewHolder.view_img.measure(
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    finalViewHolder.view_img.buildDrawingCache();
                    QRcode_mix = finalViewHolder.view_img.getDrawingCache();
                    // Saving goes through the permission check, which may hold back saveImage
                    // until access is granted.
                    requestPermission();
                }
            });

            return convertView;
        }
    }

    final static class ViewHolder {
        TextView txt_appurl;
        ImageView Img_qrCode, Img_bg;
        Button btn_save;
        FrameLayout view_img;
    }
}
