/*
 * Decides how the card holder is verified for a card transaction and returns the PassWordBean from
 * the "PASSWORDBEAN" extra to the caller. initData reads the mode string and the current step of
 * the PbocController singleton. It then finishes at once, marks the payment as small-amount
 * pin-free, or opens CertInfoConfirmActivity or InputPinActivity, and onActivityResult forwards
 * what those screens return. The controller's step is read only once, when this activity starts.
 * chkCardTable and getCrdCurCode are helpers for card-bin and card-currency checks.
 */
package com.braletec.cashier.activity.trans.common;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.PassWordBean;
import com.braletec.cashier.device.pboc.PbocController;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;
import com.zenranor.jatools.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**  持卡人验证
 * */

public class CardHolderCertificationActivity extends TransBaseActivity {

    /**
     * These are the request codes for the two child screens. RESCODE_TRANS_CONFIRM has no
     * initializer and so is 0, which keeps it distinct from 1 in onActivityResult.
     */
    private static int RESCODE_TRANS_INPUTPIN = 1;
    private static int RESCODE_TRANS_CONFIRM;

    private boolean isPboc=false;
    private boolean isQPboc=false;
    private PbocController pbocController;
    private PassWordBean passWordBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing bean ends the flow with RESULT_CANCELED before PbocController is touched.
        passWordBean= (PassWordBean) getIntent().getSerializableExtra("PASSWORDBEAN");
        if(passWordBean==null){
            finish(RESULT_CANCELED);
            return;
        }
        initData();
    }

    private void initData() {
        pbocController=PbocController.getInstance();
        if(pbocController==null){
            ToastUtils.show(this,"PBOC流程未初始化");
            finish(RESULT_CANCELED);
            return;
        }
        //是否输入pin
        boolean needPin=false;
        String mod=passWordBean.getMod();
        try{
            // The mode needs at least three characters: the first two pick the flow and the third
            // is the pin flag. For example, "051" with a non-empty pin sets isPboc and needPin to
            // true. A null or shorter mode leaves every flag false, so the flow falls through to
            // the pin entry screen.
            if(mod!=null&&mod.length()>=3){
                //是否PBOC流程
                isPboc=mod.substring(0,2).equals("05");
                isQPboc=mod.substring(0,2).equals("07");
                //pin是否输入
                needPin=(mod.charAt(2)=='1')&&(!StringUtils.isEmpty(passWordBean.getPin()));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        //是否避免输入pin, isQPboc &&（消费 || 预授权）
        boolean isAvoidPin=false;
        // Pin-free checking is asked for only in the "07" flow on SALE or PREAUTH.
        if(isQPboc&&(AppConstant.TransType.SALE==passWordBean.getTransType()||AppConstant.TransType.PREAUTH==passWordBean.getTransType()))
            isAvoidPin=checkPinAvoid();

        // A pin already held in the bean takes priority over every later branch.
        if(needPin){
            //pboc流程中只有要求输入密码及待认证步骤可以输入密码
            if(isPboc&&pbocController.getPbocStep()!= PbocController.PBOCStep.RequestInputPIN&&pbocController.getPbocStep()!= PbocController.PBOCStep.ConfirmCertInfo){
                Log.i(TAG,"have pin or not in requestInput pin follow, return");
                finish(RESULT_OK);
            }else{
                Intent intent=new Intent();
                intent.putExtra("PASSWORDBEAN",passWordBean);
                finish(RESULT_OK,intent.getExtras());
            }
        }else if(isAvoidPin){//满足小额免密条件
            // Calls importPin with 1 and no pin data before the bean is returned.
            pbocController.importPin(1,null);
            // Keeps the two-character flow prefix and sets the pin flag to 9, so "071" becomes
            // "079". The mode is known to be non-null here, because isQPboc needed at least three
            // characters.
            String  pinLimit = mod.substring(0, 2) + "9";
            Log.d(TAG,"符合小额免密");
            passWordBean.setMod(pinLimit);
            passWordBean.setNonePin(true);//小额免密的标志
            Intent intent=new Intent();
            intent.putExtra("PASSWORDBEAN",passWordBean);
            finish(RESULT_OK,intent.getExtras());
        }else if(isPboc&&pbocController.getPbocStep()== PbocController.PBOCStep.ConfirmCertInfo){
            Intent intent = new Intent(this, CertInfoConfirmActivity.class);
            intent.putExtra("PASSWORDBEAN",passWordBean);
            startActivity(intent,RESCODE_TRANS_CONFIRM);
        }else{
            Intent intent = new Intent(this, InputPinActivity.class);
            intent.putExtra("PASSWORDBEAN",passWordBean);
            startActivity(intent,RESCODE_TRANS_INPUTPIN);
        }
    }

    /**
     * This method is protected so that a subclass can supply a small-amount pin-free rule. The
     * default returns false, so the pin-free branch never runs without an override.
     */
    protected boolean checkPinAvoid(){//小额免密检查，默认不免密
        return false;
    }

    //在assets文件中查找卡bin，首行跳过
    private boolean chkCardTable(String crd_index,String fileName)
    {
        // The first line of the asset file is read and only logged. The method returns true at the
        // first later line that equals crd_index exactly; reaching end of file or an IOException
        // gives false.
        InputStream is;
        try {
            is = getAssets().open(fileName);
            InputStreamReader isr = new InputStreamReader(is,"UTF-8");
            BufferedReader br = new BufferedReader(isr);

            String temp;
            String str = br.readLine();
            Log.i("assets",str);
            while((temp = br.readLine()) != null) {
                Log.i("content",temp);
                if(temp.equals(crd_index)){
                    is.close();isr.close();br.close();
                    return true;
                }
            }
            is.close();isr.close();br.close();
            return false;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    //卡片货币代码(9F51/DF71)是否非人民币
    private boolean getCrdCurCode() {
        // Returns true only when at least one of the tags 9F51 and DF71 is present and no present
        // value reads "0156" as BCD. When both tags are absent it returns false.
        byte[] data_9F51,data_DF71;
        data_9F51=pbocController.getCardData("9F51");
        data_DF71=pbocController.getCardData("DF71");
        Log.i(TAG,"aid: "+ Utils.bcd2Str(data_9F51)+"data_9F51.length"+data_9F51.length);
        Log.i(TAG,"aid: "+Utils.bcd2Str(data_DF71)+"data_DF71.length"+data_DF71.length);
        if((data_9F51 == null) && (data_DF71 == null))
            return false;
        else if (data_9F51!=null && Utils.bcd2Str(data_9F51).equals("0156"))
            return false;
        else if (data_DF71!=null && Utils.bcd2Str(data_DF71).equals("0156"))
            return false;
        else
            return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pin entry returns its own bean, which replaces the one held here so that the entered pin
        // reaches the caller.
        if(requestCode==RESCODE_TRANS_INPUTPIN){
            if(resultCode==RESULT_OK){
                passWordBean= (PassWordBean) data.getSerializableExtra("PASSWORDBEAN");
                Intent intent=new Intent();
                intent.putExtra("PASSWORDBEAN",passWordBean);
                finish(RESULT_OK,intent.getExtras());
            }else{
                finish(RESULT_CANCELED);
            }
        }else if(requestCode==RESCODE_TRANS_CONFIRM){
            // The confirm screen sends no extras, so the bean held since onCreate is returned.
            if(resultCode==RESULT_OK){
                Intent intent = new Intent();
                intent.putExtra("PASSWORDBEAN", passWordBean);
                finish(RESULT_OK, intent.getExtras());
            }else{
                finish(RESULT_CANCELED);
            }
        }

    }

    @Override
    protected void addTxnSteps() {
    }

}
