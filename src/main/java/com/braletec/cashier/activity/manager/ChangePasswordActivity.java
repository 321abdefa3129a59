/*
 * Lets the user replace one of several stored passwords, chosen by the numeric "reset_pwd_type"
 * intent extra. initData maps the type to a fixed length (6 → 6, 2 → 8, 3 → 6) and caps all three
 * fields to it; any other type closes the screen. On save, savePwd checks the old entry against
 * the value stored under that type's parameter key, checks both new entries for length and
 * equality, then writes the new value under the same key. The type and length set in initData are
 * shared state that savePwd relies on.
 */
package com.braletec.cashier.activity.manager;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.BaseActivity;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {
	private EditText et_old_pwd;
	private EditText et_new_pwd1;
	private EditText et_new_pwd2;
	private Button  but_save_pwd;
	/**
	 * Required password length. It stays 0 until initData picks it from type, and every field must
	 * then hold exactly this many characters.
	 */
	private int pswLen = 0;
	
	private int type;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		
		View view = this.findViewById(R.id.title_bar);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_title.setText("修改密码");
		view.findViewById(R.id.im_left).setOnClickListener(this);
		
		// When this extra is non-empty it replaces the default title.
		String setpwdtitle =  getIntent().getStringExtra("reset_pwd_title");
		if(!StringUtils.isEmpty(setpwdtitle)) tv_title.setText(setpwdtitle);
		
		// initView must run first, because initData sets filters on the fields that initView looks
		// up.
		initView();
		initData();
		initListener();
	}

	private void initView() {
		et_old_pwd = (EditText) findViewById(R.id.et_old_pwd);
		et_new_pwd1 = (EditText) findViewById(R.id.et_new_pwd1);
		et_new_pwd2 = (EditText) findViewById(R.id.et_new_pwd2);
		but_save_pwd = (Button) findViewById(R.id.but_save_pwd);
		
	}
	
	private void initData() {
		
		getIntent().getStringExtra("reset_pwd_operno");
		String prtype =	getIntent().getStringExtra("reset_pwd_type");
		// An empty extra becomes type 0, which falls to the else branch below and closes the
		// screen.
		type =  prtype.isEmpty() ? 0 :  Integer.valueOf(prtype);
				
		if (type == 6) {
			pswLen = 6;
		}else if (type == 2){
			pswLen = 8;
		}else if (type == 3){
			pswLen = 6;
		}else {
			// Unsupported types end the activity before any filter or focus is set.
			finish();	
			return;
		}
		
		// LengthFilter stops typing past pswLen, so an entry can be shorter but never longer, e.g.
		// at most 8 characters for type 2.
		et_old_pwd.setFilters(new InputFilter[] {new InputFilter.LengthFilter(pswLen)});
		et_new_pwd1.setFilters(new InputFilter[] {new InputFilter.LengthFilter(pswLen)});
		et_new_pwd2.setFilters(new InputFilter[] {new InputFilter.LengthFilter(pswLen)});
		et_old_pwd.requestFocus();
	}

	private void initListener() {
		but_save_pwd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.but_save_pwd:		
			// Only a successful save shows this toast and closes the screen; each failed check has
			// already shown its own message.
			if (savePwd()) {
				ToastUtils.show(this, "修改成功");
				finish();
			}
			break;
		case R.id.im_left:
			onBackPressed();
			break;
		}
	}
	
	private boolean savePwd(){
		// Input is trimmed, so leading or trailing spaces don't count toward the required length.
		String oldPwd = et_old_pwd.getText().toString().trim();
		String newPwd1 = et_new_pwd1.getText().toString().trim();
		String newPwd2 = et_new_pwd2.getText().toString().trim();
		
		if (oldPwd.isEmpty() || oldPwd.length()!=pswLen) {
			ToastUtils.show(this, "请正确输入原密码");
			return false;
		}
		
		// Each type reads its own parameter key, with a built-in default used when nothing has
		// been stored yet.
		String curpwd = null;
		if (type == 6) {
			curpwd = ParamsUtil.getString(AppParam.System.security_pwd, "888888");
		}else if (type == 2){
			curpwd = ParamsUtil.getString(AppParam.System.sys_pwd, "99999999");
		}else if (type == 3){
			curpwd =  ParamsUtil.getString(AppParam.System.dir_pwd, "123456");
		}else {
			curpwd = ParamsUtil.getString(AppParam.System.oper_pwd, "0000");
		}
		
		// The old password is checked before the new ones, so a wrong old password is reported
		// even when the new entries are also invalid.
		if(!oldPwd.equals(curpwd)){
			ToastUtils.show(this, "原密码错误");
			return false;
		}		
		
		if (newPwd1.isEmpty() || newPwd1.length()!=pswLen) {
			ToastUtils.show(this, "新密码长度不正确");
			return false;
		}
		if (newPwd2.isEmpty() || newPwd2.length()!=pswLen) {
			ToastUtils.show(this, "再次输入的新密码长度不正确");
			return false;
		}
		if (!newPwd1.equals(newPwd2)) {
			ToastUtils.show(this, "两次密码输入不一致");
			return false;
		}

		// The new value is written to the same key the old one was read from.
		if (type == 6) {
			ParamsUtil.setString(AppParam.System.security_pwd, newPwd1);
		}else if (type == 2){
			ParamsUtil.setString(AppParam.System.sys_pwd, newPwd1);
		}else if (type == 3){
			ParamsUtil.setString(AppParam.System.dir_pwd, newPwd1);
		}else {
			ParamsUtil.setString(AppParam.System.oper_pwd, newPwd1);
		}
		
		return true;	
	}
	
	
}
