/*
 * Shows the app's version and an about screen whose user-agreement and privacy-policy rows each
 * open PrivicyPolicyActivity, passing "user" or "policy" under the "url" extra, while the back
 * image closes the screen with finish().
 */
package com.calviren.printservice.printerservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calviren.printservice.R;
import com.calviren.printservice.printerservice.tools.MyTool;

public class AboutActivity extends Activity {

    TextView tvVersion;
    RelativeLayout rlUserRule, rlPrivicyPolicy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        init();
    }

    /**
     * Must run after setContentView, because every lookup here searches the about layout and a
     * view missing from it would come back null.
     */
    private void init(){
        tvVersion = findViewById(R.id.tv_cur_version);
        rlUserRule = findViewById(R.id.rl_user_rule);
        rlPrivicyPolicy = findViewById(R.id.rl_privicy_policy);

        // The user-rule and privacy-policy rows stay visible only when the app name equals
        // "com.calviren.printservice"; for any other name both rows are hidden.
        if (! MyTool.getAppName(getApplicationContext()).equals("com.calviren.printservice")) {
            rlPrivicyPolicy.setVisibility(View.GONE);
            rlUserRule.setVisibility(View.GONE);
        }

        tvVersion.setText(MyTool.getVersion(this));
        initClickListener(R.id.imgv_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Both rows open the same activity; only the "url" extra tells it which page to show.
        initClickListener(R.id.rl_user_rule, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, PrivicyPolicyActivity.class);
                intent.putExtra("url","user");
                startActivity(intent);
            }
        });
        initClickListener(R.id.rl_privicy_policy, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, PrivicyPolicyActivity.class);
                intent.putExtra("url","policy");
                startActivity(intent);
            }
        });
    }

    /**
     * 根据View的id为View添加点击事件监听器
     * @param id View的id
     * @param vc View.OnClickListener
     */
    private void initClickListener(int id, View.OnClickListener vc){
        // The id must exist in the current layout: findViewById returns null otherwise and this
        // call throws NullPointerException.
        findViewById(id).setOnClickListener(vc);
    }

}
