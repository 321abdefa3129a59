/*
 * Shows the certificate type and holder information read from the PbocController singleton, and
 * lets the operator confirm, reject or cancel them. Each button passes its code to
 * importCertConfirmResult before finishing, so the controller learns the choice even when the
 * activity ends cancelled. onCreate runs initViews, initData and initListener in that order. The
 * data step fills the views found first, and the listeners use the controller that initData
 * fetched.
 */
package com.braletec.cashier.activity.trans.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.PassWordBean;
import com.braletec.cashier.device.pboc.PbocController;
import com.braletec.utils.ToastUtils;

/**
 * 证件信息确认
 */
public class CertInfoConfirmActivity extends TransBaseActivity {

    /**
     * These are the codes for importCertConfirmResult: confirm is 1, cancel is 0 and not matching
     * is 2.
     */
    private final static int CONFIRM = 1;
    private final static int CANCEL = 0;
    private final static int NOTMATCH = 2;

    private Button bu_check_cancle, bu_check_true, bu_check_flase;
    private TextView tv_check_type, tv_holder_info;

    private PbocController pbocController;
    private PassWordBean passWordBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certinfo_confirm);
        // The bean supplies only the title here; without it the screen closes with
        // RESULT_CANCELED.
        passWordBean = (PassWordBean) getIntent().getSerializableExtra("PASSWORDBEAN");
        if (passWordBean == null) {
            finish(RESULT_CANCELED);
            return;
        }

        initViews();
        initData();
        initListener();
    }

    private void initViews() {
        View view = findViewById(R.id.title_bar);
        ((TextView) view.findViewById(R.id.tv_title)).setText(passWordBean.getTitle());
        view.findViewById(R.id.im_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon in the title bar calls onBackPressed rather than a button handler,
                // so this path does not call importCertConfirmResult in this activity.
                onBackPressed();
            }
        });

        tv_check_type = (TextView) findViewById(R.id.tv_check_type);
        tv_holder_info = (TextView) findViewById(R.id.tv_holder_info);

        bu_check_true = (Button) findViewById(R.id.bu_check_true);
        bu_check_flase = (Button) findViewById(R.id.bu_check_flase);
        bu_check_cancle = (Button) findViewById(R.id.bu_check_cancle);
    }

    private void initData() {
        pbocController = PbocController.getInstance();
        if (pbocController == null) {
            ToastUtils.show(this, "PBOC流程未初始化");
            finish(RESULT_CANCELED);
            return;
        }
        String certType = pbocController.getPbocCertType();
        String certInfo = pbocController.getPbocCertInfo();
        tv_check_type.setText(certType);
        tv_holder_info.setText(certInfo);
    }

    private void initListener() {
        bu_check_true.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pbocController.importCertConfirmResult(CONFIRM);
                Intent intent = new Intent();
                // A new Intent carries no extras, so the caller gets RESULT_OK alone and keeps its
                // own PassWordBean.
                finish(RESULT_OK, intent.getExtras());
            }
        });

        bu_check_flase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pbocController.importCertConfirmResult(NOTMATCH);
                // A mismatch and a cancel both finish with RESULT_CANCELED, so only the code sent
                // to the controller tells them apart.
                finish(RESULT_CANCELED);
            }
        });

        bu_check_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pbocController.importCertConfirmResult(CANCEL);
                finish(RESULT_CANCELED);
            }
        });
    }

    @Override
    protected void addTxnSteps() {

    }
}
