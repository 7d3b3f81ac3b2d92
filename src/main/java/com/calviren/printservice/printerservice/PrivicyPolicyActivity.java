/*
 * Shows one of two bundled HTML pages, the privacy policy or the user agreement, in a
 * BridgeWebView chosen by the "url" intent extra, with a back button that closes the screen.
 */
package com.calviren.printservice.printerservice;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.calviren.printservice.R;

public class PrivicyPolicyActivity extends Activity {

    BridgeWebView webView;
    TextView tvTitle;
    ImageView imgBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the activity_advice_upload layout, which provides the web view, title and back
        // views looked up in init.
        setContentView(R.layout.activity_advice_upload);
        init();
    }

    private void init() {
        webView = findViewById(R.id.web_view_advice);
        tvTitle = findViewById(R.id.tv_title);
        imgBack = findViewById(R.id.imgv_back);


        webView.setDefaultHandler(new DefaultHandler());
        // The console override only delegates to the default behaviour.
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }
        });
        // The "url" extra is required: if it is missing, getStringExtra returns null and equals
        // throws. Any value other than "policy" or "user" leaves the title unchanged and the page
        // empty.
        if(getIntent().getStringExtra("url").equals("policy")){
            tvTitle.setText("隐私政策");
            webView.loadUrl("file:///android_asset/plocy.html");
        }else if(getIntent().getStringExtra("url").equals("user")){
            tvTitle.setText("用户协议");
            webView.loadUrl("file:///android_asset/user.html");
        }


        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
