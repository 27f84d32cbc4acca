/*
 * Builds the home screen. It restores the login flag, member id, session and cached IP from the
 * "data" preferences, then starts background requests for the public IP, an update manifest, a
 * marquee message and banner image URLs, and posts each result back to the UI thread. The screen
 * has an auto-flipping banner, an optional swipeable tip carousel with dot indicators, feature
 * buttons and a five-tab bottom bar; most buttons open a screen only when login_state is "1" and
 * otherwise call login_check. Every touch passes through dispatchTouchEvent into a
 * GestureDetector, whose onFling moves the banner and tip flippers together. Shared values such as
 * user, IPV4, RegistrationID and screen size live in static fields, and getInstance returns the
 * last created activity.
 */
package tw.renlanex.agent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import cn.jpush.android.api.JPushInterface;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.gmail.samehadar.iosdialog.IOSDialog;
import com.google.android.material.appbar.AppBarLayout;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.apk.autoupdate.UpdateManager;

/**
 * The activity is its own gesture, click and touch listener: the gesture callbacks drive swiping,
 * onTouch pauses banner auto-flipping, and onClick does nothing.
 */
public class HomeActivity extends AppCompatActivity implements GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener {

    /**
     * Screen width in pixels, set in onCreate and refreshed again in onStart.
     */
    public static int getWidth;
    /**
     * Screen height in pixels, set only in onCreate.
     */
    public static int getHeight;
    /**
     * Installed versionName parsed as a float by getVersion; it stays 0 until the update manifest
     * has been fetched and compared.
     */
    public static float app_version;
    //推播
    public static String RegistrationID = "";
    public static String URL = "https://portal.example/";
    /**
     * Member id read from "idField" (default "Member"); shown on the login text when logged in and
     * sent as uid by addToken.
     */
    public static String user;
    /**
     * Session id read from "sessionidField"; logout empties the stored value, which the next
     * onCreate reads back.
     */
    public static String sessionid;
    public static String station;
    public static String apkurl;//apk下載網址
    /**
     * "1" means logged in. It is read once from the "singin" key in onCreate, and every gated
     * button and logout compare it with "1".
     */
    String login_state = "0";
    public static String BaseURL = "https://api.example/";
    /**
     * Last known public IP: first the cached "IP" preference or a placeholder, later replaced by
     * onip's response, or by "NO IP" once retries run out.
     */
    public static String IPV4;
    /**
     * Address of the JSON update manifest, read from string resources and fetched by run().
     */
    public static String jsonurl;//自動更新網址
    public static String uniqueID;
    private ViewFlipper viewFlipper = null;
    CheckBox check_close_flipper;
    Button btn_close_flipper;
    LinearLayout WhitePointLinearLayout;
    Context mContext;
    /**
     * Read from "checkTip" (default true). It decides whether the tip carousel and dots are built,
     * and onFling checks it before touching them. The checkbox only rewrites the preference, so a
     * change takes effect on the next onCreate.
     */
    Boolean check_view_flipper;

    /**
     * Set in onCreate; the addToken callbacks reach the UI thread through it.
     */
    private static HomeActivity instance;
    private static int num;
    String signin = "0";
    Boolean canSubmit = true;
    private String csURL = "https://support.example/chat";
    IOSDialog iosDialog2;
    private ViewFlipper ViewFlipper_tip;
    /**
     * Counts failed IP lookups across onip's recursive retries and is not reset, so one activity
     * gets at most six attempts in total (counts 0 to 4 retry, the sixth failure gives up).
     */
    private int number;
    private SharedPreferences settings;
    private TextView txt_login;
    private LinearLayout btn_friend, btn_Ecommerce;
    private FrameLayout btn_comm;
    private LinearLayout li_content;
    private GestureDetector gestureDetector;
    private FrameLayout flipperframe;
    LinearLayout view_flipper;
    private BottomNavigationBar bottom_navigation_bar;
    private AppBarLayout top_bar;
    private String downurl;
    private UpdateManager updateManager;
    /**
     * Client used only by run() for the update manifest; it keeps OkHttp's default timeouts,
     * unlike the 30-second client built in onip.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Server versionCode from the manifest, parsed as an int and held as a float for the
     * comparison in getVersion.
     */
    private float intversionCode;
    private String versionCode2;
    private float floatversionName;
    private String versionName;
    private TextView marquee;
    private FrameLayout btn_settlement;
    /**
     * Local banner images that Banner() shows when the remote list fails, is empty or yields no
     * image.
     */
    private int[] resId = {R.drawable.banner02, R.drawable.banner03,};
    /**
     * Tip images. Their count also sets the number of dots in getWhitePoint, so tip child i and
     * dot i always match (four of each).
     */
    private int[] resId2 = {R.drawable.tip_02, R.drawable.tip_03, R.drawable.tip_04, R.drawable.tip_05};
    /**
     * Index of the tip child shown before a fling, kept so that dot can be switched off after the
     * flip.
     */
    int flipper_number = 0;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Clears the window background so only the layout's own background is drawn behind the
        // content.
        getWindow().getDecorView().setBackground(null);
        setContentView(R.layout.home_main);
        station = getString(R.string.station);

        jsonurl = getString(R.string.jsonurl);
        apkurl = getString(R.string.apkurl);
        //loading
        iosDialog2 = new IOSDialog.Builder(this)
                .setTitle(getString(R.string.loading))
                .setTitleColorRes(R.color.appcolor)
                .build();
        // The loading dialog can't be dismissed by a tap outside or by back.
        iosDialog2.setCancelable(false);

        settings = getSharedPreferences("data", Context.MODE_PRIVATE);  //將會員資料從Local讀取
        // The key is spelled "singin", and logout writes that same key, so the two must stay
        // matched.
        login_state = settings.getString("singin", "0");
        user = settings.getString("idField", "Member");
        sessionid = settings.getString("sessionidField", "no value");
        IPV4 = settings.getString("IP", "123.123.123.123");
        // onip only enqueues the request; until it answers, IPV4 keeps the cached value read just
        // above.
        onip();//IP
        check_view_flipper = settings.getBoolean("checkTip", true);
        uniqueID = "";
        // run only enqueues the request, so this catch covers exceptions raised while building it,
        // such as Request.Builder rejecting a malformed jsonurl; network and parse errors surface
        // later in the callback.
        try {
            run(jsonurl);//get version code ,實際版本號碼
        } catch (Exception e) {
            e.printStackTrace();
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        getWidth = displayMetrics.widthPixels;
        getHeight = displayMetrics.heightPixels;
        // addToken's callbacks go through getInstance, and it is first called from onStart, which
        // runs after this assignment.
        instance = this;
        mContext = this;

        JPushInterface.init(this); //極光推播_Token
        // The registration id is read once here; addToken later sends whatever value this field
        // holds at that moment.
        RegistrationID = JPushInterface.getRegistrationID(this);

        txt_login = findViewById(R.id.txt_login);
        marquee = findViewById(R.id.marquee);
        // When logged in the label shows the member id; otherwise it shows the login/register
        // prompt.
        if (login_state.equals("1")) {
            txt_login.setText(user);
        } else {
            txt_login.setText("登入/註冊");
        }

        // The banner flipper must be bound before onxmlbanner, because its callbacks and Banner()
        // add children to it.
        viewFlipper = findViewById(R.id.viewflipper); //設置ViewFlipperz
        // The marquee and banner requests run in parallel, so their responses may arrive in either
        // order.
        onxmlmessage();
        onxmlbanner();


        //取得觸控手勢
        gestureDetector = new GestureDetector(this);

        check_close_flipper = findViewById(R.id.check_close_flipper);
        view_flipper = findViewById(R.id.view_flipper);
        ViewFlipper_tip = findViewById(R.id.ViewFlipper_tip);
        // When tips are off, WhitePointLinearLayout stays null and the tip flipper stays empty;
        // onFling guards on the same flag.
        if (check_view_flipper) {
            view_flipper.setVisibility(View.VISIBLE);
            Banner_tip();
            WhitePointLinearLayout = findViewById(R.id.WhitePoints);
            // getWhitePoint needs WhitePointLinearLayout, bound on the line above.
            getWhitePoint();
            btn_close_flipper = findViewById(R.id.btn_close_flipper);
            btn_close_flipper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the tips only for this activity instance; whether they return next
                    // time depends on the checkbox.
                    view_flipper.setVisibility(View.GONE);

                }
            });

            check_close_flipper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked means "don't show again", so false is stored and the next onCreate
                    // skips the carousel.
                    if (check_close_flipper.isChecked()) {
                        settings.edit().putBoolean("checkTip", false).apply();
                    } else {
                        settings.edit().putBoolean("checkTip", true).apply();
                    }

                }
            });
        }

        // findView ignores its argument and only binds bottom_navigation_bar, which
        // initBottomNavigationBar dereferences, so this call must come first.
        findView(R.id.fl_content);
        initBottomNavigationBar();
        /**登入帳號*/
        txt_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When already logged in, the label holds the member id and tapping it does
                // nothing.
                if (login_state.equals("0")) {
                    Soap.startActivity("", "", HomeActivity.this, MainActivity.class);
                }
            }
        });

        /**電商*/
        btn_Ecommerce = findViewById(R.id.btn_Ecommerce);
        btn_Ecommerce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each feature button below follows this pattern: open its screen when login_state
                // is "1", otherwise show the login prompt from login_check.
                if (login_state.equals("1")) {
                    Soap.startActivity("", "", HomeActivity.this, webstore.class);
                } else {
                    login_check();
                }
            }
        });

        /**客服中心*/
        btn_comm = findViewById(R.id.btn_comm);
        // Inside a lambda, this is the activity itself, so it can be passed directly where the
        // anonymous classes need HomeActivity.this.
        btn_comm.setOnClickListener(v -> {
            if (login_state.equals("1")) {
                Soap.startActivity("", "", this, Center.class);
            } else {
                login_check();
            }
        });

        /**好友邀請*/
        btn_friend = findViewById(R.id.btn_friend);
        btn_friend.setOnClickListener(view -> {
            if (login_state.equals("1")) {
                Soap.startActivity("event", "0", this, Promote.class);
            } else {
                login_check();
            }
        });

        /**業績結算*/
        btn_settlement = findViewById(R.id.btn_settlement);
        btn_settlement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (login_state.equals("1")) {
                    Soap.startActivity("", "", HomeActivity.this, ReportResult.class);

                } else {
                    login_check();
                }
            }
        });

        /**銷售達成*/
        FrameLayout btn_Salesachievement = findViewById(R.id.btn_Salesachievement);
        btn_Salesachievement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (login_state.equals("1")) {
                    // The three sales buttons open the same screen and differ only in the "type"
                    // value passed: "2" here, "1" for the competition button, "3" for the gift
                    // button.
                    Soap.startActivity("type", "2", HomeActivity.this, sales.class);
                } else {
                    login_check();
                }
            }
        });


        /**銷售競賽*/
        FrameLayout btn_salescompetition = findViewById(R.id.btn_salescompetition);
        btn_salescompetition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (login_state.equals("1")) {
                    Soap.startActivity("type", "1", HomeActivity.this, sales.class);
                } else {
                    login_check();
                }
            }
        });
        /**贈品*/
        FrameLayout btn_gift = findViewById(R.id.btn_gift);
        btn_gift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (login_state.equals("1")) {
                    Soap.startActivity("type", "3", HomeActivity.this, sales.class);
                } else {
                    login_check();
                }
            }
        });

    }

    /**
     * Configures the five-tab bar. Tab 0 shows the content area, tabs 1 to 3 open About, Suggest
     * and Help, and tab 4 runs logout.
     */
    private void initBottomNavigationBar() {
        li_content = findViewById(R.id.flcontent);
        // bottom_navigation_bar is bound by findView; calling this method before it would throw a
        // NullPointerException.
        bottom_navigation_bar.setMode(BottomNavigationBar.MODE_FIXED);
        bottom_navigation_bar.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_RIPPLE);
        bottom_navigation_bar.setInActiveColor(R.color.txt_color)
                .setActiveColor(R.color.bg_color3)
                .setBarBackgroundColor(R.color.colorfoot);
        BottomNavigationItem shopfind = new BottomNavigationItem(R.drawable.footer_icon01, "首頁");
        bottom_navigation_bar
                .addItem(shopfind)
                .addItem(new BottomNavigationItem(R.drawable.footer_icon02, "介紹"))
                .addItem(new BottomNavigationItem(R.drawable.footer_icon03, "客服"))
                .addItem(new BottomNavigationItem(R.drawable.footer_icon04, "幫助"))
                .addItem(new BottomNavigationItem(R.drawable.footer_icon05, "登出"))
                .initialise();
        // Selection and reselection run the same branches. A tab that opened a screen stays
        // selected, so tapping it again after returning arrives as a reselect and still opens its
        // screen or logs out.
        bottom_navigation_bar.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position) {
                if (position == 4) {

                    logout();
                } else {
                    if (position == 1) {
                        Soap.startActivity("", "", HomeActivity.this, About.class);
                    } else if (position == 2) {
                        Soap.startActivity("", "", HomeActivity.this, Suggest.class);
                    } else if (position == 3) {
                        Soap.startActivity("", "", HomeActivity.this, Help.class);
                    } else {
                        // Tab 0, the home tab, makes the content area visible again.
                        li_content.setVisibility(View.VISIBLE);
                    }
                }

            }

            @Override
            public void onTabUnselected(int position) {
            }

            @Override
            public void onTabReselected(int position) {
                if (position == 4) {
                    logout();
                } else {
                    if (position == 1) {
                        Soap.startActivity("", "", HomeActivity.this, About.class);
                    } else if (position == 2) {
                        Soap.startActivity("", "", HomeActivity.this, Suggest.class);
                    } else if (position == 3) {
                        Soap.startActivity("", "", HomeActivity.this, Help.class);
                    } else {
                        li_content.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private void findView(int id) {
        bottom_navigation_bar = findViewById(R.id.bottom_navigation_bar);
    }

    /**
     * The horizontal distance picks the direction. From x=300 to x=450 is +150, which is over 120,
     * so the banners go back one; from 450 to 300 is -150, so they go forward. Shorter or mostly
     * vertical flings change nothing, and all three paths return true.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Read before flipping so the previously lit dot can be switched off afterwards.
        flipper_number = ViewFlipper_tip.getDisplayedChild();
        if (e2.getX() - e1.getX() > 120) {
            Animation rInAnim = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
            Animation rOutAnim = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
            //設置向右滑動進的動畫
            viewFlipper.setInAnimation(rInAnim);
            //設置向右滑動出的動畫
            viewFlipper.setOutAnimation(rOutAnim);
            //調用ViewFlipper的showPrevious()顯示上一組圖片

            viewFlipper.showPrevious();

            // 提示關閉時沒有提示圖與白點
            if (check_view_flipper) {
                ViewFlipper_tip.setInAnimation(rInAnim);
                //設置向右滑動出的動畫
                ViewFlipper_tip.setOutAnimation(rOutAnim);
                //調用ViewFlipper的showPrevious()顯示上一組圖片
                ViewFlipper_tip.showPrevious();

                // ViewFlipper wraps around, so from tip 0 showPrevious lands on tip 3; dot 0 is
                // then disabled and dot 3 enabled.
                WhitePointLinearLayout.getChildAt(flipper_number).setEnabled(false);
                WhitePointLinearLayout.getChildAt(ViewFlipper_tip.getDisplayedChild()).setEnabled(true);
            }
            //自動顯示下一個圖片
            viewFlipper.setAutoStart(true);
            //當顯示多過于一個圖片時切換動畫
            viewFlipper.startFlipping();
            return true;

        } else if (e2.getX() - e1.getX() < -120) {
            Animation lInAnim = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
            Animation lOutAnim = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
            //設置向左滑動進的動畫
            viewFlipper.setInAnimation(lInAnim);
            //設置向左滑動出的動畫
            viewFlipper.setOutAnimation(lOutAnim);
            //調用ViewFlipper的showNext()顯示下一組圖片
            viewFlipper.showNext();

            // 提示關閉時沒有提示圖與白點
            if (check_view_flipper) {
                ViewFlipper_tip.setInAnimation(lInAnim);
                //設置向左滑動出的動畫
                ViewFlipper_tip.setOutAnimation(lOutAnim);
                //調用ViewFlipper的showNext()顯示下一組圖片
                ViewFlipper_tip.showNext();
                WhitePointLinearLayout.getChildAt(flipper_number).setEnabled(false);
                WhitePointLinearLayout.getChildAt(ViewFlipper_tip.getDisplayedChild()).setEnabled(true);
            }
            //自動顯示下一個圖片
            viewFlipper.setAutoStart(true);
            //當顯示多過于一個圖片時切換動畫
            viewFlipper.startFlipping();
            return true;
        }

        return true;
    }

    /**
     * Loads banner image URLs from the server and adds one view per downloaded image. It falls
     * back to local images through Banner() on a network failure, an empty leading segment, an
     * empty "urlList" or invalid JSON.
     */
    public void onxmlbanner() {
        String methodName = "banner";
        String url = "app_api/banner.aspx";
        HashMap<String, String> dict = new HashMap<>();

        // Soap.requestPost is a shared static that the next line reads right after XmlRequest is
        // called with this request's arguments.
        Soap.XmlRequest(url, methodName, dict);
        Soap.Client.newCall(Soap.requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> Banner());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on OkHttp's thread; only the parsing and view work are posted
                // to the UI thread.
                String bodystring = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Splits on "<" or on a blank line (CRLF CRLF) and keeps the first
                            // piece, so "{"urlList":[...]}<html>..." leaves only the JSON.
                            String[] msglistarray = bodystring.split("<|\r\n\r\n");
                            Log.d("jsondata", "run:" + msglistarray[0]);
                            if (msglistarray[0].equals("") || msglistarray[0] == null
                            ) {
                                Banner();
                            } else {
                                // Expects an object whose "urlList" is an array of image URL
                                // strings.
                                JSONObject jsonobj = new JSONObject(msglistarray[0]);
                                JSONArray array = jsonobj.getJSONArray("urlList");
                                if (array.length() == 0) {
                                    Banner();
                                } else {
                                    for (int i = 0; i < array.length(); i++) {
                                        String imgurl = array.getString(i);

                                        // Each URL gets its own ImageView, which joins the flipper
                                        // only if its download returns a bitmap.
                                        ImageView iv = new ImageView(HomeActivity.this);
                                        AsyncImageLoader asyncImageLoader_adv = new AsyncImageLoader(getApplicationContext());
                                        asyncImageLoader_adv.downloadImage(imgurl, false, new AsyncImageLoader.ImageCallback() {
                                            @Override
                                            public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                                                if (bitmap != null) {
                                                    iv.setImageBitmap(bitmap);
                                                    iv.setScaleType(ImageView.ScaleType.FIT_XY);

                                                    // Remote banners use WRAP_CONTENT height, while the
                                                    // local ones in Banner() use MATCH_PARENT.
                                                    viewFlipper.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                                                    viewFlipper.setAutoStart(true);
                                                    viewFlipper.setFlipInterval(5000);
                                                    Animation rInAnim = AnimationUtils.loadAnimation(HomeActivity.this, R.anim.push_left_in);
                                                    Animation rOutAnim = AnimationUtils.loadAnimation(HomeActivity.this, R.anim.push_left_out);
                                                    //設置向右滑動進的動畫
                                                    viewFlipper.setInAnimation(rInAnim);
                                                    //設置向右滑動出的動畫
                                                    viewFlipper.setOutAnimation(rOutAnim);
                                                    viewFlipper.setOnTouchListener(HomeActivity.this);

                                                    // The guard keeps later images from restarting a
                                                    // flipper that is already running.
                                                    if (viewFlipper.isAutoStart() && !viewFlipper.isFlipping()) {
                                                        viewFlipper.startFlipping();
                                                    }

                                                } else if (viewFlipper.getChildCount() == 0) {
                                                    // Local banners are added only while the flipper is
                                                    // still empty. Two failed downloads add them once
                                                    // (the second sees two children), and images that
                                                    // succeed afterwards are appended after them.
                                                    Banner();
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Malformed JSON falls back to the local banners just as an empty list
                            // does.
                            Banner();
                        }
                    }
                });
            }
        });
    }

    /**
     * Adds the local banner images with a 5-second interval and left-push animations; the
     * startFlipping guard keeps flipping from being restarted on each pass.
     */
    private void Banner() {
        for (int i = 0; i < resId.length; i++) {
            ImageView img = getImageView(resId[i]);
            viewFlipper.addView(img, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            viewFlipper.setAutoStart(true);
            viewFlipper.setFlipInterval(5000);
            Animation rInAnim = AnimationUtils.loadAnimation(HomeActivity.this, R.anim.push_left_in);
            Animation rOutAnim = AnimationUtils.loadAnimation(HomeActivity.this, R.anim.push_left_out);
            //設置向右滑動進的動畫
            viewFlipper.setInAnimation(rInAnim);
            //設置向右滑動出的動畫
            viewFlipper.setOutAnimation(rOutAnim);
            // Touching the banner calls onTouch, which pauses auto-flipping until the next fling.
            viewFlipper.setOnTouchListener(this);

            if (viewFlipper.isAutoStart() && !viewFlipper.isFlipping()) {
                viewFlipper.startFlipping();
            }
        }
    }

    /**
     * Auto-start stays off for the tips, so they change only through onFling.
     */
    private void Banner_tip() {
        for (int i = 0; i < resId2.length; i++) {
            ImageView img = getImageView(resId2[i]);
            ViewFlipper_tip.addView(img, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ViewFlipper_tip.setAutoStart(false);

        }
    }


    /**
     * Adds one dot per tip image, all disabled, then enables dot 0 to match the first tip shown.
     */
    private void getWhitePoint() {
        for (int i = 0; i < resId2.length; i++) {
            View whiteView = new View(this);
            whiteView.setBackgroundResource(R.drawable.whitepoint_background);
            whiteView.setEnabled(false);

            // Size and gap are raw pixels, not dp, so dots look smaller on denser screens.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(15, 15);

            // Every dot after the first gets a 15 px left gap, so four dots span 4×15 + 3×15 = 105
            // px.
            if (i != 0) {
                //如果是第一个不需要设置左边距，从第二个起设置
                params.leftMargin = 15;
            }
            WhitePointLinearLayout.addView(whiteView, params);
        }
        WhitePointLinearLayout.getChildAt(0).setEnabled(true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch reaches the gesture detector before normal dispatch, so a swipe anywhere on
        // the screen, even over buttons, flips the banners. Any exception from either step is
        // caught, and the event is then reported as unhandled (false).
        boolean flag = false;
        try {
            gestureDetector.onTouchEvent(ev);
            flag = super.dispatchTouchEvent(ev);
        } catch (Exception e) {
        }
        return flag;
    }

    public void onip() {
        // Builds a fresh client with 30-second connect, read and write timeouts for each attempt,
        // including retries.
        OkHttpClient httpClient = new OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();


        // Asks the server for the caller's public IP as a plain-text body.
        String url = BaseURL + "getip.aspx";
        Request request = new Request.Builder().url(url).get().build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Gives up after five retries and marks the IP as unavailable; until then each
                // failure increments the counter and re-requests.
                if (number >= 5) {
                    IPV4 = "NO IP";
                } else {
                    number = number + 1;
                    onip();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is stored as-is and persisted, so the next launch starts from
                // this value. Both this and the failure branch write IPV4 from OkHttp's thread.
                IPV4 = response.body().string();
                settings.edit().putString("IP", IPV4).apply();
            }

        });
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Pauses auto-flipping as soon as the banner is touched. Returning false lets the event
        // continue, so onFling can still fire and restart flipping.
        viewFlipper.stopFlipping();
        viewFlipper.setAutoStart(false);//true自動滾動
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back is consumed, so back never leaves this screen. Key repeats
        // and other keys go to default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // 按下BACK，不進行任何操作
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onStart() {
        // Sends the push registration to the server each time a logged-in user brings the activity
        // to the foreground.
        if (login_state.equals("1")) {
            addToken();
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        getWidth = displayMetrics.widthPixels;
        super.onStart();
    }

    /**
     * Fetches the update manifest and reads versionCode, versionName and downurl. A non-success
     * status closes the response and throws inside the callback, so no update check happens; a
     * network failure is ignored.
     */
    public void run(String rl) throws Exception {
        Request request = new Request.Builder()
                .url(rl)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                } else {
                    try {
                        String jsonObject = response.body().string();
                        JSONObject obj = new JSONObject(jsonObject);
                        versionCode2 = obj.getString("versionCode");
                        versionName = obj.getString("versionName");
                        downurl = obj.getString("downurl");
                        // Both values must be numeric strings: "12" becomes 12.0 and "1.5" becomes
                        // 1.5f before the comparison.
                        intversionCode = Integer.valueOf(versionCode2);
                        floatversionName = Float.parseFloat(versionName);
                        // The comparison and dialog run on the UI thread because getVersion may
                        // show an AlertDialog.
                        runOnUiThread(() -> getVersion(intversionCode, floatversionName));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Compares the installed versionCode and the versionName parsed as a float with the server
     * values, and prompts for an upgrade if either server value is larger. For installed code 10
     * and name "1.2" against server 10 and "1.3", 1.2 < 1.3 shows the dialog. Returns the
     * installed versionCode, or 0 if reading or parsing fails.
     */
    public int getVersion(float versioncode, float versionname) {
        int versionCode = 0;
        try {
            PackageInfo manager = this.getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            versionCode = manager.versionCode;
            app_version = Float.parseFloat(manager.versionName);
            if (versionCode < versioncode || app_version < versionname) {//intversionCode和floatversionName為服務器上的版本號比app_version 大的話，就跳出來提示更新。
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Version Upgrade");
                builder.setMessage("Software Upgrade");
                // The only button starts the download; the dialog has no cancel button.
                builder.setPositiveButton(getString(R.string.dialog_confirm), (dialog, i) -> {
                    downLoadApk();
                });
                builder.create().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
        return versionCode;
    }

    /**
     * Hands downurl to whatever app handles ACTION_VIEW for that URI, instead of downloading
     * inside this app. Exceptions, such as no app handling the intent, are printed.
     */
    protected void downLoadApk() {
        Thread downLoadThread = new Thread() {
            @Override
            public void run() {
                try {
                    // downurl is always set here, because the upgrade dialog is only shown from
                    // run's callback after the manifest has been parsed.
                    Intent intentDownloadApk = new Intent(Intent.ACTION_VIEW, Uri.parse(downurl));
                    HomeActivity.this.startActivity(intentDownloadApk);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        downLoadThread.start();
    }


    /**
     * Asks the user to log in; confirming opens the same screen the login label opens, and
     * cancelling just closes the dialog.
     */
    public void login_check() {
        AlertDialog.Builder mDialog = new AlertDialog.Builder(HomeActivity.this);
        mDialog.setMessage("請先登入");
        mDialog.setPositiveButton(getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Soap.startActivity("", "", HomeActivity.this, MainActivity.class);
            }
        });
        mDialog.setNegativeButton(getString(R.string.cancle), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mDialog.show();
    }

    /**
     * When logged in, asks for confirmation; otherwise shows a "not logged in" message.
     */
    public void logout() {
        if (login_state.equals("1")) {
            AlertDialog.Builder mDialog = new AlertDialog.Builder(HomeActivity.this);
            mDialog.setMessage(getString(R.string.dialog_logout));
            mDialog.setPositiveButton(getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    signin = "0";
                    // Writes "0" to the same "singin" key onCreate reads, and empties the stored
                    // session id.
                    settings.edit().putString("singin", signin).apply();
                    settings.edit().putString("sessionidField", "").apply();
                    // Starts a fresh HomeActivity and finishes this one, so the new instance's
                    // onCreate rereads the cleared preferences and shows the logged-out state.
                    Soap.startActivity("", "", HomeActivity.this, HomeActivity.class);
                    HomeActivity.this.finish();
                }
            });
            mDialog.setNegativeButton(getString(R.string.cancle), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            mDialog.show();
        } else {
            Soap.Message("您尚未登入", HomeActivity.this);
        }
    }

    /**
     * Returns the most recently created HomeActivity; it is null before the first onCreate, and
     * after logout it points at the finished instance until the new one's onCreate runs.
     */
    public static HomeActivity getInstance() {
        return instance;
    }

    @Override
    public void onClick(View v) {
    }

    private View.OnClickListener btnListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    li_content.setVisibility(View.VISIBLE);
                    break;

            }
        }
    };

    private ImageView getImageView(int resId) {
        // The drawable is set as the background, not the image source, so it stretches to fill the
        // view's bounds.
        ImageView img = new ImageView(this);
        img.setBackgroundResource(resId);
        return img;
    }

    /**
     * Registers this device's push id for the member by sending uid and token with the "addtoken"
     * method to the profile endpoint.
     */
    private void addToken() {

        HashMap<String, String> dict = new HashMap<>();
        dict.put("uid", user);
        dict.put("token", HomeActivity.RegistrationID);
        String method = "addtoken";
        Soap.XmlRequest("app_api/profile.aspx", method, dict);
        Soap.Client.newCall(Soap.requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                // A failed request shows the system-busy message on the UI thread.
                HomeActivity.getInstance().runOnUiThread(() -> {
                    Soap.Message(getString(R.string.system_busy), HomeActivity.this);
                });

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String resp = response.body().string();
                HomeActivity.getInstance().runOnUiThread(() -> {
                    String[] msglistarray = resp.split("<|\r\n\r\n");
                });
            }
        });
    }

    /**
     * Fetches the scrolling marquee text with the "message" method. A failure is only logged, and
     * the layout's own text stays in place.
     */
    public void onxmlmessage() {
        String methodName = "message";
        String url = "APP_api/banner.aspx";
        HashMap<String, String> dict = new HashMap<>();
        Soap.XmlRequest(url, methodName, dict);
        Soap.Client.newCall(Soap.requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("HttpPo1234", "testHttpPost ... onFailure() e=" + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String resp = response.body().string();
                // views may only be touched on the UI thread
                runOnUiThread(() -> {
                    TextView txt = findViewById(R.id.marquee);
                    // A TextView marquee scrolls only while the view is selected.
                    txt.setSelected(true);
                    // Trims the body and keeps the part before the first "<!"; "  Hi
                    // <b>all</b><!DOCTYPE..." becomes "Hi <b>all</b>", which is then rendered as
                    // HTML with bold text.
                    String[] msglistarray = resp.trim().split("<!");
                    // An empty leading piece, for example a body that starts with "<!", leaves the
                    // marquee text unchanged.
                    if (msglistarray[0].equals("") || msglistarray[0].length() == 0) {

                    } else {
                        txt.setText(Html.fromHtml(msglistarray[0]));
                    }
                });
            }
        });
    }
}
