/*
 * Shows a title, tips and content text from a TextMsgBean passed as "TEXTMSGBEAN". OK returns
 * RESULT_OK with the same bean under that key, and cancel returns RESULT_CANCELED.
 */
package com.braletec.cashier.activity.trans.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.TextMsgBean;

/**
 * 显示文本画面
 */
public class ShowTextActivity extends TransBaseActivity {

    /**
     * Taken from the "TEXTMSGBEAN" extra in onCreate and returned unchanged on OK.
     */
    private TextMsgBean textMsgBean;

    private TextView tv_show_tips;
    private TextView tv_show_content;
    private Button bu_show_cancle;
    private Button bu_show_ok;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_text);

        textMsgBean = (TextMsgBean) getIntent().getSerializableExtra("TEXTMSGBEAN");
        // Without a bean the screen ends before any view is looked up, and the return keeps the
        // init methods from running.
        if(textMsgBean == null) {
            finish(RESULT_CANCELED);
            return;
        }

        // initViews must run first, because initData and initListener use the views it looks up.
        initViews();
        initData();
        initListener();
    }

    private void initViews() {

        View titleBar = findViewById(R.id.title_bar);
        ((TextView)titleBar.findViewById(R.id.tv_title)).setText(textMsgBean.getTitle());
        titleBar.findViewById(R.id.im_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        tv_show_tips = (TextView) findViewById(R.id.tv_show_tips);
        tv_show_content = (TextView) findViewById(R.id.tv_show_content);
        bu_show_cancle = (Button) findViewById(R.id.bu_show_cancle);
        bu_show_ok = (Button) findViewById(R.id.bu_show_ok);

        // Cancel is hidden unless the bean allows cancelling. The title bar back icon still calls
        // onBackPressed.
        if (textMsgBean.isSupportCancel()) {
            bu_show_cancle.setVisibility(View.VISIBLE);
        } else {
            bu_show_cancle.setVisibility(View.GONE);
        }

    }

    private void initData() {

        tv_show_tips.setText(textMsgBean.getTips());
        tv_show_content.setText(textMsgBean.getContent());
    }

    private void initListener() {

        bu_show_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(RESULT_CANCELED);
            }
        });
        bu_show_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("TEXTMSGBEAN", textMsgBean);
                finish(RESULT_OK, intent.getExtras());
            }
        });

    }

    @Override
    protected void addTxnSteps() {

    }
}
