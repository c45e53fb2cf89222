package com.talvifen.doorapp.view.homepage;

import android.os.Bundle;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.talvifen.doorapp.R;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 忘记密码：为账号设置新密码
 */
public class ForgetPassordActivity extends BaseActivity {

    @BindView(R.id.etUserName)
    EditText etUserName;
    @BindView(R.id.etPassword)
    EditText etPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_account);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.btnSubmit)
    void onClick() {
        if (StringUtil.isStringNullOrEmpty(etUserName.getText().toString())) {
            ViewUtil.toastMsg(this, R.string.ebei_login_account_null);
            return;
        }
        if (StringUtil.isStringNullOrEmpty(etPassword.getText().toString())) {
            ViewUtil.toastMsg(this, R.string.ebei_login_password_null);
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("account", etUserName.getText().toString());
        params.put("password", etPassword.getText().toString());
        HttpService.getInstance().executeHttp(this,
                HttpService.getInstance().getRxGsonRetrofit().create(HttpCommonServiceRx.class)
                        .resetPassword(HttpService.generateParams(params), HttpService.generateHeaders(params)),
                new HttpListener<String>() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(String response) {
                        ViewUtil.toastMsg(ForgetPassordActivity.this, "密码已重置");
                        finish();
                    }

                    @Override
                    public void onError(EbeiErrorCode errorCode) {
                        ViewUtil.toastMsg(ForgetPassordActivity.this, errorCode.getErrorMsg());
                    }
                }, String.class, false);
    }
}
