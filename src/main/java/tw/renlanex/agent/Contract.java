/*
 * Shows the terms page in a WebView behind a loading dialog, which is dismissed when the page
 * finishes or an error arrives. Host lookup, connect and timeout errors blank the view and show a
 * dialog whose button closes the screen. An SSL certificate error cancels the load and shows a
 * non-cancelable dialog that also closes the screen.
 */
package tw.renlanex.agent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gmail.samehadar.iosdialog.IOSDialog;

public class Contract extends AppCompatActivity {
    /**
     * Dismissed by whichever callback comes first: onPageFinished, onReceivedError or
     * onReceivedSslError.
     */
    IOSDialog iosDialog2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().getDecorView().setBackground(null);
        setContentView(R.layout.page_contract);

        iosDialog2 = new IOSDialog.Builder(this).setTitle(getString(R.string.loading)).build();
        iosDialog2.setCancelable(false);
        // Shown before loading starts and non-cancelable, so the user waits until a WebView
        // callback dismisses it.
        iosDialog2.show();

        TextView txt_close= findViewById(R.id.txt_close);
        txt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        WebView webView = findViewById(R.id.webview);
        // Compatibility mode lets the page load some http resources inside the https page.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);  //http跟https都可顯示
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Uses the error-code form of onReceivedError; the dialog is dismissed for every
                // error, whatever its code.
                Log.d("errorCode12", "onReceivedError: " + errorCode);
                iosDialog2.dismiss();
                //错误码:
                //-2:找不到网址 -6:无法连线 -8:伺服器回应逾时
                if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
                    // Loading about:blank replaces the WebView's own error page before the dialog
                    // is shown.
                    view.loadUrl("about:blank");
                    AlertDialog.Builder dialog = new AlertDialog.Builder(Contract.this);
                    dialog.setMessage("網頁異常或連線超時，請稍後在試!!");
                    dialog.setPositiveButton(getString(R.string.dialog_confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }).show();
                }
            }
            // https：安全套接層 網頁加SSL憑證在此被攔截
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Cancelling the handler stops the load instead of going on with the unverified
                // certificate.
                handler.cancel();
                iosDialog2.dismiss();
                AlertDialog.Builder dialog  = new AlertDialog.Builder(Contract.this);
                dialog.setTitle("SSL 憑證錯誤");
                dialog.setMessage("無法驗證伺服器SSL憑證。");
                // Non-cancelable, so the only way out is the button, which finishes the screen.
                dialog.setCancelable(false);
                dialog.setPositiveButton(getString(R.string.dialog_confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                AlertDialog alertDialog = dialog.create();
                alertDialog.show();
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeps the default, so links on the page open inside this WebView.
                return super.shouldOverrideUrlLoading(view, url);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Also runs for the about:blank load after an error; dismissing an already hidden
                // dialog again has no effect.
                iosDialog2.dismiss();
                super.onPageFinished(view, url);
            }
        });
        webView.loadUrl("https://app.agent-portal.example/ipa/terms.html");

    }
}
