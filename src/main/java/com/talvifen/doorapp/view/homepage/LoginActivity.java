/*
 * Runs the app's entry login screen: a welcome view, an optional guide pager and a countdown
 * advertisement play first, while on a launcher start the offline H5 package is checked against
 * the update server and then downloaded or reset. Login happens automatically through the injected
 * presenter, by username and password, or by a WeChat code that arrives as a local broadcast.
 * Boolean fields shared by all these callbacks track the current stage. welcomeRunnable re-enters
 * showLoginLayout after each stage, and loginSuccess and showLoginFrame wait for isWelcomeFinish,
 * so whichever of the welcome sequence and the login ends last moves on. A completed login opens
 * the H5 home view through H5Util and finishes this activity with RESULT_OK.
 */
package com.talvifen.doorapp.view.homepage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.talvifen.doorapp.R;
import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.domain.User;
import com.talvifen.doorapp.domain.dao.UserDao;
import com.talvifen.doorapp.http.EbeiErrorCode;
import com.talvifen.doorapp.http.HttpListener;
import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.http.model.AddLogBean;
import com.talvifen.doorapp.http.service.HttpCommonServiceRx;
import com.talvifen.doorapp.util.DownloadUtils;
import com.talvifen.doorapp.util.FileUtils;
import com.talvifen.doorapp.util.H5Util;
import com.talvifen.doorapp.util.MtaUtil;
import com.talvifen.doorapp.util.PublicUtil;
import com.talvifen.doorapp.view.BaseActivity;
import com.talvifen.doorapp.view.homepage.bean.UpdateBean;
import com.talvifen.doorapp.view.homepage.mvppresenter.LoginPresenterModule;
import com.talvifen.doorapp.view.homepage.mvpview.DaggerLoginComponent;
import com.talvifen.doorapp.view.homepage.mvpview.LoginContract;
import com.talvifen.doorapp.wechat.WechatShareManager;
import com.talvifen.library.ui.dialog.CommonAlertDialogFragment;
import com.talvifen.library.util.CommonUtil;
import com.talvifen.library.util.FileUtil;
import com.talvifen.library.util.SPManager;
import com.talvifen.library.util.StringUtil;
import com.talvifen.library.util.ViewUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import me.relex.circleindicator.CircleIndicator;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * 登录页面
 */
public class LoginActivity extends BaseActivity implements LoginContract.View {

    /**
     * Asset image URIs of the guide pages; initIndicator inflates one page per entry and shows the
     * go-next button only on the last.
     */
    private String[] images = {
            "file:///android_asset/images/img_loading_one.png",
            "file:///android_asset/images/img_loading_two.png",
            "file:///android_asset/images/img_loading_three.png"
    };
    /**
     * Built in initIndicator over mViewList; stays null until the guide pager is shown.
     */
    private PagerAdapter adapter;
    private List<View> mViewList = new ArrayList<>();
    /**
     * Advertisement countdown; it is non-null only while the advertisement is on screen, which is
     * how the skip handler in onClick tells that there is a countdown to stop.
     */
    private CountDownTimer timer;

    @BindView(R.id.welcomeView)
    View welcomeView;
    @BindView(R.id.guidePage)
    RelativeLayout guidePage;

    // 账号
    // 密码
    // 登录
    @BindView(R.id.etUserName)
    EditText etUserName;
    @BindView(R.id.etPassword)
    EditText etPassword;
    @BindView(R.id.btnLogin)
    TextView btnLogin;

    /**
     * Both context and mContext are set to this activity in onCreate.
     */
    private Context context;

    private Context mContext;

    /**
     * Passed to the H5 home view in loginSuccess; showLoginLayout sets it true when it picks up a
     * finished login and false when it shows the form, and setIsHomeShowVersionUpdateDialog can
     * overwrite it.
     */
    private boolean isHomeShowVersionDialog = false;
    /**
     * Set when the welcome stage ends; loginSuccess and showLoginFrame change no view until it is
     * true, so a login that completes during the welcome stage is finished later by
     * showLoginLayout.
     */
    private boolean isWelcomeFinish = false;
    private boolean isViewInitFinish = false;
    /**
     * Set by loginSuccess and cleared by showLoginFrame; showLoginLayout reads it to choose
     * between entering home and showing the form.
     */
    private boolean isLoginSuccess = false;
    /**
     * Read from the starting intent; when true, initView skips auto-login and shows the form.
     */
    private boolean isLogout;
    /**
     * Set when showLoginLayout shows the form; if the permission result arrives after that,
     * onPermissionResult runs the version check.
     */
    private boolean isNeedCheckVersion = false;
    /**
     * Guard that makes checkVersion run at most once per activity instance.
     */
    private boolean isCheckVersinFinish = false;
    /**
     * Last permission result; the form stage checks the version only when this is true.
     */
    private boolean isGranted = false;

    /**
     * Created with the activity, so it posts to the main thread; onDestroy removes all its pending
     * callbacks.
     */
    private Handler mHandler = new Handler();
    /**
     * Single re-entry point of the welcome sequence, posted after the package check, from the
     * guide's go-next button, on skip and when the countdown ends; each run advances
     * showLoginLayout by one stage.
     */
    private Runnable welcomeRunnable = new Runnable() {

        @Override
        public void run() {
            showLoginLayout();
        }
    };
    /**
     * Holds the dialog from the latest showProgress call, which is the one dismissProgress closes.
     */
    private CommonAlertDialogFragment mProgressDialog;

    @BindView(R.id.loginFrame)
    RelativeLayout loginFrame;

    @BindView(R.id.viewpager)
    ViewPager viewpager;
    @BindView(R.id.pb_progress)
    NumberProgressBar pbProgress;
    @BindView(R.id.tv_progress)
    TextView tvProgress;
    @BindView(R.id.indicator)
    CircleIndicator indicator;
    // 广告页面布局
    @BindView(R.id.advertisementView)
    View mAdvertisementView;
    // 广告详情页面
    @BindView(R.id.advertisementImage)
    ImageView mAdvertisementImage;
    // 跳过广告显示文字
    @BindView(R.id.timeCountText)
    TextView mTimeCountText;
    /**
     * Action of the starting intent, read in onPermissionResult; ACTION_MAIN marks a launcher
     * start, the only case that checks the package, shows a stored advertisement and refreshes it.
     */
    private String mAction;
    /**
     * True once the advertisement stage is over or not needed; while it is false and the guide is
     * hidden, showLoginLayout and loginSuccess go to loadAdvertisement instead of moving on.
     */
    private boolean isLoadAdvertisement;
    @Inject
    LoginContract.Presenter presenter;

    /**
     * Set when the advertisement image is tapped; loginSuccess then skips the success toast and
     * opens the commodity detail page for gmId after the home view.
     */
    private boolean isAdvertisementClick;
    /**
     * Advertisement id, taken from the server response or from the stored advertisementId, and
     * used to build the commodityDetail route.
     */
    private String gmId;
    /**
     * Local receiver registered in registerBroadCast for these three actions and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The exit action and userInfoCompleteSuccess both just finish this screen.
            if ("com.xinghewan.community.ACTION_EXIT_APP".equals(action)) {
                finish();
            } else if ("com.xinghewan.community.ACTION_WEIXIN_LOGIN".equals(action)) {
                if (intent != null) {
                    String weChatCode = intent.getStringExtra("weChatCode");
                    // With no code, a failure toast is shown and no login request is sent.
                    if (StringUtil.isStringNullOrEmpty(weChatCode)) {
                        ViewUtil.toastMsg(mContext, R.string.ebei_login_failure);
                        return;
                    }
                    doWeiXinLogin(weChatCode);
                }
            } else if ("userInfoCompleteSuccess".equals(action)) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity.onCreate receives IS_FIT_STATUS_BAR as false through the bundle, so a
        // bundle is created when there is none and the flag is put before the super call.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putBoolean("IS_FIT_STATUS_BAR", false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ebei_activity_login);

        context = this;

        MtaUtil.startMTA(this);

        // Views are bound and the presenter injected before initView, which touches bound views
        // and may call presenter.autoLogin.
        ButterKnife.bind(this);
        DaggerLoginComponent.builder().loginPresenterModule(new LoginPresenterModule(this)).build().inject(this);

        mContext = this;
        // The welcome sequence continues from onPermissionResult, overridden below.
        doPermission();
        // Only warns; startup goes on without a network.
        if (!CommonUtil.isNetworkAvailable(mContext)) {
            ViewUtil.toastMsg(mContext, R.string.ebei_network_disconnect);
        }
        // 清除dialog
        EbeiApplication.removeAllDialog();
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to false, so a plain start may auto-login.
            isLogout = intent.getBooleanExtra("isLogout", false);
        }
        startLog();
        initView();
        // Registered after initView, so local broadcasts sent before this point are not received.
        registerBroadCast();
    }

    /**
     * Reports an app start for the stored user with empty parameters; with no stored user nothing
     * is sent, and the listener ignores start, success and error alike.
     */
    private void startLog() {
        User user = EbeiApplication.getUser();
        if (user != null) {
            HttpCommonServiceRx httpCommonService = HttpService.getInstance().getRxGsonRetrofit().create(HttpCommonServiceRx.class);
            Map<String, String> params = new HashMap();
            Call<ResponseBody> responseBodyCall = httpCommonService.appStartAddLog(user.getUserId(), params);

            HttpService.getInstance().executeHttp(context,
                    responseBodyCall,
                    new HttpListener<AddLogBean>() {

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(AddLogBean response) {
                        }

                        @Override
                        public void onError(EbeiErrorCode errorCode) {
                        }
                    }, AddLogBean.class, false);
        }
    }

    /**
     * Handles the login, register, forgot-password and WeChat buttons plus the two advertisement
     * controls.
     */
    @OnClick({R.id.btnLogin, R.id.tvRegister, R.id.tvForgetPassword, R.id.btnLoginWX, R.id.timeCountText, R.id.advertisementImage})
    void onClick(View view) {
        switch (view.getId()) {
            // 登录
            case R.id.btnLogin:
                // Both fields must be non-empty; each empty one gets its own toast and stops
                // before the presenter is called.
                if (StringUtil.isStringNullOrEmpty(etUserName.getText().toString())) {
                    ViewUtil.toastMsg(this, R.string.ebei_login_account_null);
                    return;
                }
                if (StringUtil.isStringNullOrEmpty(etPassword.getText().toString())) {
                    ViewUtil.toastMsg(this, R.string.ebei_login_password_null);
                    return;
                }

                String password = etPassword.getText().toString();
                presenter.doLogin(etUserName.getText().toString(), password);
                break;

            // 微信登录
            case R.id.btnLoginWX:
                WechatShareManager.getInstance(mContext);
                // Without WeChat installed a toast is shown and no code is requested.
                if (!WechatShareManager.isWeixinAvilible(mContext)) {
                    ViewUtil.toastMsg(mContext, "请安装微信");
                    return;
                }
                // The code comes back as the ACTION_WEIXIN_LOGIN broadcast with a weChatCode
                // extra, handled by mBroadcastReceiver.
                getWeiXinCode();
                break;

            // 广告点击
            case R.id.advertisementImage:
                // No break here: a tap on the advertisement image also runs the skip steps below,
                // so it ends the countdown the same way and additionally sets
                // isAdvertisementClick.
                isLoadAdvertisement = true;
                isAdvertisementClick = true;

            case R.id.timeCountText:
                isLoadAdvertisement = true;

                // Cancelling and clearing the timer means a second tap posts nothing and onFinish
                // does not post welcomeRunnable again; when the timer is already null the tap only
                // sets the flags.
                if (timer != null) {
                    timer.cancel();
                    timer = null;

                    mHandler.post(welcomeRunnable);
                }
                break;

            // 忘记密码
            case R.id.tvForgetPassword:
                Intent intent = new Intent(this, ForgetPassordActivity.class);
                // Request code 2 is not handled in onActivityResult, so returning from this screen
                // leaves the login screen open.
                startActivityForResult(intent, 2);
                break;
            // 注册
            case R.id.tvRegister:
                intent = new Intent(this, RegisterActivity.class);
                // Request code 1 is shared with the WeChat bind flow; onActivityResult finishes
                // this screen when it returns RESULT_OK.
                startActivityForResult(intent, 1);
                break;

        }

    }

    /**
     * Chooses one of three paths: a one-time notice that another client logged in, automatic login
     * with the form hidden, or the form prefilled with the saved account.
     */
    private void initView() {
        // 设置状态栏
        PublicUtil.initStatusBar(this, R.color.ebei_transparent);

        TextView tvTitleTag = findViewById(R.id.tv_title_tag);
        tvTitleTag.getPaint().setFakeBoldText(true);
        // LoadingCount is stored as 1 here; showLoginLayout and loginSuccess open the guide pager
        // only when it reads 0.
        SPManager.getInstance(this).put("LoadingCount", 1);
        // Missing values count as true, so with nothing stored the form is shown and no notice
        // appears; doWeiXinLogin stores isLoginOffline as false once it gets a token.
        boolean isLoginOffline = SPManager.getInstance(this).get("isLoginOffline", true);
        boolean isLoginOfflineRemind = SPManager.getInstance(this).get("isLoginOfflineRemind", true);
        // A false remind flag is reset to true right away, so the notice appears once per stored
        // change; confirming it calls PublicUtil.doLogout, and the dialog has no cancel button.
        if (!isLoginOfflineRemind) {
            SPManager.getInstance(this).put("isLoginOfflineRemind", true);

            // The dialog is built and shown with the application context rather than this
            // activity.
            final Context context = EbeiApplication.getContext();
            CommonAlertDialogFragment alertDialog = ViewUtil.getAlertDialog(context, "", context.getString(R.string.login_with_another_client), new CommonAlertDialogFragment.OnBtnClickListener() {

                @Override
                public void onClick(View view, CommonAlertDialogFragment dialog) {
                    ViewUtil.dismissDialog(dialog);
                    PublicUtil.doLogout(context);
                }
            }, null, "", "");
            alertDialog.setCancelButtonVisible(false);
            ViewUtil.showCommonDialog(context, alertDialog);

            // The form is made visible behind the notice.
            loginFrame.setVisibility(View.VISIBLE);
        } else {
            if (!isLogout && !isLoginOffline) {
                // The form stays hidden during presenter.autoLogin until showLoginFrame makes it
                // visible.
                loginFrame.setVisibility(View.GONE);

                // 自动登录
                presenter.autoLogin(this);
            } else {
                // Prefills the saved userAccount from preferences read through the top activity;
                // the password argument is empty and ignored by showUserAccount.
                showUserAccount(SPManager.getInstance(EbeiApplication.getTopActivity()).get("userAccount", ""), "");
                showLoginFrame();
            }
        }
    }

    /**
     * Fetches update info for H5 package 10025 and either downloads a newer package or prepares
     * the local one, then posts welcomeRunnable; on a request error the welcome sequence resumes
     * after 2 seconds.
     */
    private void getH5CodeInfo() {
        Call<ResponseBody> responseBodyCall = HttpService.getInstance().getRxUpdateGsonRetrofit().create(HttpCommonServiceRx.class).getH5UpdateInfo("10025");
        HttpService.getInstance().executeHttp(context,
                responseBodyCall,
                new HttpListener<UpdateBean>() {

                    @Override
                    public void onStart() {
                        showProgress(context.getString(R.string.ebei_login_doing));
                    }

                    @Override
                    public void onError(EbeiErrorCode code) {
                        dismissProgress();
                        mHandler.postDelayed(welcomeRunnable, 2000);
                    }

                    @Override
                    public void onSuccess(UpdateBean response) {
                        dismissProgress();
                        String loadedVersion = SPManager.getInstance(context).get("updateVersion", "");
                        // Version strings share the "10025-" prefix and are compared as plain
                        // strings, so the order is decided character by character by the part
                        // after it.
                        String updateVersion = "10025" + "-" + response.getRetData().getAppPack().getVersion();
                        // 已加载版本与内置离线包版本取较新者
                        String versionCode = ("10025-20211015165322934".compareTo(loadedVersion) < 0) ? loadedVersion : "10025-20211015165322934";
                        // versionCode is the later of the bundled version and the stored
                        // updateVersion; an empty stored value compares lower than any non-empty
                        // string, so on a first run the bundled version is used. A remote version
                        // above versionCode triggers the download.
                        if (versionCode.compareTo(updateVersion) < 0) {
                            // 检查离线包更新
                            DownloadUtils downloadUtils = new DownloadUtils(LoginActivity.this, response.getRetData().getAppPack().getPackageUrl());
                            // The progress text shows only the bytes received so far, formatted by
                            // FileUtils.
                            downloadUtils.downloadFile(response.getRetData().getAppPack().getPackageUrl(), "10025", "10025", new DownloadUtils.DownloadListener() {
                                @Override
                                public void onStart() {
                                    tvProgress.setVisibility(View.VISIBLE);
                                    tvProgress.setText("正在更新:0%");
                                }

                                @Override
                                public void onProgress(long currentLength) {
                                    tvProgress.setText(FileUtils.formatFileLen(currentLength) + "/" + "0");
                                }

                                @Override
                                public void onFinish(String localPath) {
                                    // The new version is stored only after the download finishes,
                                    // and the welcome sequence resumes 300 ms later.
                                    SPManager.getInstance(context).put("updateVersion", "10025" + "-" + response.getRetData().getAppPack().getVersion());
                                    mHandler.postDelayed(welcomeRunnable, 300);
                                }

                                @Override
                                public void onFailure() {
                                    Toast.makeText(LoginActivity.this, "离线包下载失败，请退出后重新下载", Toast.LENGTH_LONG).show();
                                    // Clearing updateVersion makes the next launch compare against
                                    // the bundled version again.
                                    SPManager.getInstance(context).put("updateVersion", "");
                                }
                            });
                        } else {
                            // 初始化离线包
                            H5Util h5Util = new H5Util(LoginActivity.this);
                            // When the stored version is older than the bundled one, including
                            // when it is empty, the bundled version is recorded and the downloaded
                            // package directory for 10025 is deleted before H5Util.initH5Url runs.
                            if (loadedVersion.compareTo("10025-20211015165322934") < 0) {
                                SPManager.getInstance(context).put("updateVersion", "10025-20211015165322934");
                                FileUtil.deleteFile(new File(CommonUtil.getFile(mContext, "10025") + File.separator + "10025"));
                            }
                            h5Util.initH5Url();
                            mHandler.postDelayed(welcomeRunnable, 2000);
                        }
                    }
                }, UpdateBean.class, false);
    }

    /**
     * 检测版本
     */
    private void checkVersion() {
        // Only the first call reaches PublicUtil.checkVersionOnce.
        if (isCheckVersinFinish) {
            return;
        }
        isCheckVersinFinish = true;
        PublicUtil.checkVersionOnce(this);
    }

    /**
     * On a launcher start with permission granted, the package check drives the welcome sequence;
     * without permission it resumes after 2 seconds. Any other start ends the welcome stage at
     * once, with no package check or advertisement. A version check deferred by showLoginLayout
     * runs here.
     */
    @Override
    public void onPermissionResult(boolean granted) {
        super.onPermissionResult(granted);
        isGranted = granted;
        Intent intent = getIntent();
        if (intent != null) {
            mAction = intent.getAction();
        }
        if (Intent.ACTION_MAIN.equals(mAction)) {

            if (granted) {
                getH5CodeInfo();
            } else {
                mHandler.postDelayed(welcomeRunnable, 2000);
            }

        } else {
            // 正式启动页面
            isWelcomeFinish = true;
            // For a non-launcher start the welcome stage ends here, so a later showLoginFrame or
            // loginSuccess proceeds at once.
            welcomeView.setVisibility(View.GONE);
        }

        if (isNeedCheckVersion) {
            checkVersion();
        }
    }

    /**
     * Builds the three guide pages, stores LoadingCount as 1 so the guide counts as seen, and
     * swaps the welcome view for the pager; the last page's go-next button posts welcomeRunnable.
     */
    private void initIndicator() {
        SPManager.getInstance(this).put("LoadingCount", 1);

        for (int i = 0; i < images.length; i++) {
            View inflate = LayoutInflater.from(this).inflate(R.layout.layout_loading_page, null);
            ImageView ivLoadingPage = inflate.findViewById(R.id.iv_loading_page);
            TextView tvGoNext = inflate.findViewById(R.id.tv_go_next);
            Glide.with(this).load(images[i]).into(ivLoadingPage);

            if (i == images.length - 1) {
                tvGoNext.setVisibility(View.VISIBLE);
            } else {
                tvGoNext.setVisibility(View.GONE);
            }

            // Every page gets the listener, but the button is visible only on the last one.
            tvGoNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHandler.post(welcomeRunnable);
                }
            });
            mViewList.add(inflate);
        }
        // Serves the views built above; instantiateItem returns the view itself, so
        // isViewFromObject can compare by identity.
        adapter = new PagerAdapter() {

            @Override
            public int getCount() {
                return mViewList.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(mViewList.get(position));
                return mViewList.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(mViewList.get(position));
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        };

        viewpager.setAdapter(adapter);
        indicator.setViewPager(viewpager);
        // Registers the indicator's observer so its dots follow changes in the page count.
        adapter.registerDataSetObserver(indicator.getDataSetObserver());
        welcomeView.setVisibility(View.GONE);
        guidePage.setVisibility(View.VISIBLE);
    }

    /**
     * 显示登录页面
     */
    public void showLoginLayout() {
        // Each call advances one stage. On a first run (LoadingCount 0) it shows the guide and
        // returns; otherwise, with the guide hidden and no advertisement handled yet, it runs
        // loadAdvertisement and returns; after that, a finished login enters home and anything
        // else shows the form. Example, a launcher start with a stored advertisement file: the
        // first call shows the advertisement and returns; the countdown sets isLoadAdvertisement
        // and reposts, so the second call reaches the login branch.
        isWelcomeFinish = true;
        if (SPManager.getInstance(mContext).get("LoadingCount", 0) == 0) {
            initIndicator();
            isLoadAdvertisement = true;
            return;
        } else {
            if (guidePage.getVisibility() != View.VISIBLE) {
                if (!isLoadAdvertisement) {
                    loadAdvertisement();
                    return;
                }
            }
        }

        if (isLoginSuccess) {
            if (Intent.ACTION_MAIN.equals(mAction)) {
                // The advertisement is refreshed only on launcher starts with network, for use on
                // a later launch.
                if (CommonUtil.isNetworkAvailable(mContext)) {
                    loadAdvertisementFromWeb();
                }
            }
            // loginSuccess now runs with isWelcomeFinish set, and the home view is told to show
            // the version dialog.
            isHomeShowVersionDialog = true;
            loginSuccess();
        } else {
            guidePage.setVisibility(View.GONE);
            showLoginFrame();
            isHomeShowVersionDialog = false;

            // The version check needs the permission result; without it, isNeedCheckVersion leaves
            // the check to onPermissionResult.
            isNeedCheckVersion = true;
            if (isGranted) {
                checkVersion();
            }
        }
    }

    @Override
    public void showProgress(String message) {
        // The message argument is not shown.
        mProgressDialog = ViewUtil.showProgressDialog(this);
    }

    @Override
    public void dismissProgress() {
        ViewUtil.dismissDialog(mProgressDialog);
    }

    @Override
    public void showLoginResult(String errorMsg) {
        // Null or empty messages produce no toast.
        if (!StringUtil.isStringNullOrEmpty(errorMsg))
            ViewUtil.toastMsg(this, errorMsg);
    }

    /**
     * Records the login, then proceeds only after the welcome stage, passing the same guide and
     * advertisement gates as showLoginLayout. It stops while a tokenValidDialog is registered;
     * otherwise it opens the H5 home view with isHomeShowVersionDialog, plus the commodity page
     * for a tapped advertisement, sets RESULT_OK and finishes.
     */
    @Override
    public void loginSuccess() {

        isViewInitFinish = true;
        isLoginSuccess = true;

        // resetHttp runs on every call, even when the method returns before navigating.
        HttpService.getInstance().resetHttp();
        // Before the welcome stage ends, isLoginSuccess alone records the login, and
        // showLoginLayout calls this method again later.
        if (!isWelcomeFinish) {
            return;
        }
        if (SPManager.getInstance(mContext).get("LoadingCount", 0) == 0) {
            initIndicator();
            isLoadAdvertisement = true;
            return;
        } else {
            if (guidePage.getVisibility() != View.VISIBLE) {
                if (!isLoadAdvertisement) {
                    loadAdvertisement();
                    return;
                }
            }
        }
        if (EbeiApplication.getDialog("tokenValidDialog") != null) {
            return;
        }
        if (!isAdvertisementClick) {
            ViewUtil.toastMsg(this, R.string.ebei_login_success, 500L);
        }
        MtaUtil.doLogin(this, etUserName.getText().toString());


        H5Util h5Util = new H5Util(mContext);

        Bundle bundle = new Bundle();
        bundle.putBoolean("isHomeShowVersionDialog", isHomeShowVersionDialog);
        h5Util.skipToCordovaView(null, bundle, false);

        // Opens the detail page of the tapped advertisement after the home view, using gmId.
        if (isAdvertisementClick) {
            h5Util.skipToCordovaView("commodityDetail/" + gmId);
        }

        // RESULT_OK tells the caller that login completed.
        setResult(RESULT_OK, null);
        finish();
    }

    @Override
    public void setIsHomeShowVersionUpdateDialog(boolean isShowDialog) {
        isHomeShowVersionDialog = isShowDialog;
    }

    /**
     * Clears isLoginSuccess and marks the advertisement stage done, so the next showLoginLayout
     * call goes straight to the form; views change only after the welcome stage has ended.
     */
    @Override
    public void showLoginFrame() {
        isViewInitFinish = true;
        isLoginSuccess = false;
        isLoadAdvertisement = true;
        if (!isWelcomeFinish) {
            return;
        }
        welcomeView.setVisibility(View.GONE);
        loginFrame.setVisibility(View.VISIBLE);

    }

    @Override
    public void showUserAccount(String userAccount, String userPassword) {
        // Only the account is filled; the password argument is ignored.
        etUserName.setText(StringUtil.getDefaultString(userAccount));
    }

    /****
     * 注册监听
     */
    private void registerBroadCast() {
        // These actions must match the ones tested in mBroadcastReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.xinghewan.community.ACTION_EXIT_APP");
        intentFilter.addAction("com.xinghewan.community.ACTION_WEIXIN_LOGIN");
        intentFilter.addAction("userInfoCompleteSuccess");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 绑定后跳转处理
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Request code 1 covers both registration and WeChat binding; RESULT_OK from either
            // closes the login screen.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        // Removing pending runnables stops welcomeRunnable from touching views after destruction;
        // the countdown is cancelled as well.
        mHandler.removeCallbacksAndMessages(null);
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Only launcher starts show a stored advertisement; other starts mark the stage done and rerun
     * showLoginLayout at once, first removing any delayed welcomeRunnable so it does not run
     * twice.
     */
    private void loadAdvertisement() {
        if (Intent.ACTION_MAIN.equals(mAction)) {
            loadAdvertisementFromLocal();
        } else {
            isLoadAdvertisement = true;
            mHandler.removeCallbacks(welcomeRunnable);
            mHandler.post(welcomeRunnable);
        }
    }

    /**
     * Asks the server for the start-page advertisement of the stored projectId and downloads the
     * first image into the external cache welcome directory; the stored path, URL and id are
     * replaced only after the download succeeds, so the next launcher start shows it.
     */
    private void loadAdvertisementFromWeb() {
        HttpCommonServiceRx httpCommonService = HttpService.getInstance().getRxGsonRetrofit().create(HttpCommonServiceRx.class);
        Map<String, String> params = new HashMap<String, String>();
        params.put("projectId", SPManager.getInstance(mContext).get("projectId", ""));
        params.put("recommendType", "ad_startPage");
        // 获取宣传图片
        Call<ResponseBody> responseBodyCall = httpCommonService.getAPPAdvertisement(HttpService.generateParams(params), HttpService.generateHeaders(params));

        HttpService.getInstance().executeHttp(mContext,
                responseBodyCall,
                new HttpListener<String>() {

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(String response) {
                        // An empty response, unparsable JSON, no data entries or no picture all
                        // leave the stored advertisement unchanged.
                        if (StringUtil.isStringNullOrEmpty(response)) {
                            return;
                        }
                        String advertisementUrl = "";
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray images = jsonObject.optJSONArray("data");
                            if (images != null && images.length() > 0) {
                                JSONObject image = images.optJSONObject(0);
                                advertisementUrl = image.optString("picture");
                                gmId = image.optString("gmId");
                            }
                        } catch (Exception e) {
                        }
                        final String advertisementUrlT = advertisementUrl;
                        if (StringUtil.isStringNullOrEmpty(advertisementUrlT)) {
                            return;
                        }
                        // The file name is the part after the last slash, with .jpg added when it
                        // has no dot; for example "img/banner" becomes "banner" and then
                        // "banner.jpg".
                        String fileName = advertisementUrlT;
                        if (fileName.contains("/")) {
                            String fileNameTemp = fileName.substring(fileName.lastIndexOf("/"));
                            if (fileNameTemp.length() > 0) {
                                // substring at lastIndexOf keeps the slash, so substring(1) drops
                                // it; a URL ending in a slash yields an empty name.
                                fileName = fileNameTemp.substring(1);
                            }
                        }
                        //判断文件名是否包含扩展名
                        if (!fileName.contains(".")) {
                            fileName = fileName + ".jpg";
                        }
                        // Path of the previously downloaded advertisement, deleted once the new
                        // download succeeds.
                        final String advertisementFileOld = SPManager.getInstance(mContext).get("advertisementFile", "");

                        final String filePath = CommonUtil.getExternalCacheFile(mContext, "welcome")
                                + File.separator + fileName;
                        HttpService.getInstance().downloadFile(mContext,
                                new HttpListener<String>() {

                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onSuccess(String response) {
                                        // The old file is deleted only when its path differs, so a
                                        // download to the same path is not removed.
                                        if (!filePath.equals(advertisementFileOld)) {
                                            FileUtil.deleteFile(advertisementFileOld);
                                        }
                                        SPManager.getInstance(mContext).put("advertisementUrl", advertisementUrlT);
                                        SPManager.getInstance(mContext).put("advertisementFile", filePath);
                                        SPManager.getInstance(mContext).put("advertisementId", gmId);
                                    }

                                    @Override
                                    public void onError(EbeiErrorCode errorCode) {
                                        mHandler.sendEmptyMessage(-1);
                                    }
                                }, null, advertisementUrlT, filePath);
                    }

                    @Override
                    public void onError(EbeiErrorCode errorCode) {
                    }
                }, String.class, false);
    }

    /**
     * Shows the stored advertisement for five seconds with a skip label counting down, then posts
     * welcomeRunnable; if no file exists, the stage is marked done and the sequence continues only
     * when the welcome stage has already ended.
     */
    private void loadAdvertisementFromLocal() {
        String filePath = SPManager.getInstance(mContext).get("advertisementFile", "");
        if (FileUtil.fileExist(filePath)) {
            // A pending delayed welcomeRunnable is removed so it cannot cut the advertisement
            // short.
            mHandler.removeCallbacks(welcomeRunnable);

            gmId = SPManager.getInstance(mContext).get("advertisementId", "");
            DrawableTypeRequest<String> stringDrawableTypeRequest = Glide.with(this).load(filePath);
            String mimeType = PublicUtil.getMimeType(filePath);
            // GIF files are loaded as animated GIFs and other files as still images.
            if ("image/gif".equals(mimeType)) {
                stringDrawableTypeRequest.asGif();
            }
            // The target size is the screen width by the screen height plus the status bar,
            // cropped to fill.
            stringDrawableTypeRequest.override(ViewUtil.getScreenSize((Activity) mContext).widthPixels, ViewUtil.getScreenSize((Activity) mContext).heightPixels + ViewUtil.getStatusBarHeight(mContext))
                    .dontAnimate()
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(mAdvertisementImage);

            welcomeView.setVisibility(View.GONE);
            mAdvertisementView.setVisibility(View.VISIBLE);

            final int duration = 5;
            mTimeCountText.setText(duration + "跳过");
            // Runs 5000 ms in 1000 ms ticks; onTick shows whole seconds left by integer division,
            // so 3999 ms shows 3.
            timer = new CountDownTimer(5000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    mTimeCountText.setText(millisUntilFinished / 1000 + "跳过");
                }

                @Override
                public void onFinish() {
                    // Like the skip path, this sets isLoadAdvertisement before posting, so
                    // showLoginLayout moves past the advertisement.
                    isLoadAdvertisement = true;
                    mHandler.post(welcomeRunnable);
                }
            }.start();
        } else {
            isLoadAdvertisement = true;
            if (isWelcomeFinish) {
                mHandler.post(welcomeRunnable);
            }
        }
    }

    /****
     * 获取微信code，然后获取微信用户
     */
    public void getWeiXinCode() {
        WechatShareManager.getInstance(mContext).doLogin();
    }

    /***
     * 微信登录
     */
    public void doWeiXinLogin(String weChatCode) {
        final Context context = mContext;
        // 清除旧token
        SPManager.getInstance(context).put("token", "");
        // The stored token is cleared first, so no earlier token remains while the WeChat code is
        // exchanged.
        HttpCommonServiceRx httpCommonService = HttpService.getInstance().getRxGsonRetrofit().create(HttpCommonServiceRx.class);
        Map<String, String> params = new HashMap<String, String>();
        params.put("appletId", "116");
        params.put("code", weChatCode);

        Call<ResponseBody> responseBodyCall = httpCommonService.doLoginByWechat(HttpService.generateParams(params), HttpService.generateHeaders(params));
        HttpService.getInstance().executeHttp(context,
                responseBodyCall,
                new HttpListener<String>() {

                    @Override
                    public void onStart() {
                        showProgress(context.getString(R.string.ebei_login_doing));
                    }

                    @Override
                    public void onError(EbeiErrorCode errorCode) {
                        String failMsg = errorCode.getErrorMsg();
                        if (StringUtil.isStringNullOrEmpty(failMsg)) {
                            failMsg = context.getString(R.string.ebei_login_failure);
                        }
                        loginFail(failMsg);
                    }

                    // When the response carries user data with a token, this stores the token,
                    // sets isLoginOffline to false and saves the user through loginSuccess(User).
                    @Override
                    public void onDoInBackground(String response) {
                        super.onDoInBackground(response);
                        if (!StringUtil.isStringNullOrEmpty(response)) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String retDataStr = jsonObject.optString("data");
                                if (!StringUtil.isStringNullOrEmpty(retDataStr)) {
                                    User mUser = new User();
                                    mUser.initWithJson(retDataStr);
                                    if (!StringUtil.isStringNullOrEmpty(mUser.getToken())) {
                                        SPManager.getInstance(context).put("token", mUser.getToken());
                                        SPManager.getInstance(context).put("isLoginOffline", false);

                                        loginSuccess(mUser);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }

                    @Override
                    public void onSuccess(String response) {
                        // The generic failure text is the default, used whenever no better outcome
                        // is found below.
                        String failMsg = context.getString(R.string.ebei_login_failure);
                        if (!StringUtil.isStringNullOrEmpty(response)) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String retDataStr = jsonObject.optString("data");
                                if (!StringUtil.isStringNullOrEmpty(retDataStr)) {
                                    User mUser = new User();
                                    mUser.initWithJson(retDataStr);
                                    // A user whose isBind is not "1" goes to the phone binding
                                    // screen with request code 1; a bound user with a token enters
                                    // home through loginSuccess().
                                    if (!"1".equals(mUser.getIsBind())) {
                                        dismissProgress();

                                        doBindWeiXin(mUser);
                                        return;
                                    } else if (!StringUtil.isStringNullOrEmpty(mUser.getToken())) {
                                        loginSuccess();
                                        return;
                                    }
                                }
                                // A server message replaces the default failure text when present;
                                // a parse error keeps the default.
                                if (!StringUtil.isStringNullOrEmpty(jsonObject.optString("message"))) {
                                    failMsg = jsonObject.optString("message");
                                }
                            } catch (Exception e) {
                            }
                        }
                        loginFail(failMsg);
                    }
                }, String.class, false);
    }

    /**
     * 微信绑定手机号
     */
    private void doBindWeiXin(User user) {
        // Starts RegisterActivity with ACTION_WX_BIND and the WeChat user; RESULT_OK from it
        // closes this screen through onActivityResult.
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.setAction("ACTION_WX_BIND");
        intent.putExtra("user", user);
        startActivityForResult(intent, 1);
    }

    /**
     * 登录失败处理
     */
    private void loginFail(String failMsg) {
        // Shows the message, returns to the form and closes the progress dialog.
        showLoginResult(failMsg);
        showLoginFrame();
        dismissProgress();
    }

    /**
     * 利用微信登录成功处理
     */
    public void loginSuccess(User mUser) {
        // Marks the WeChat user as logged in, makes it the application's current user and stores
        // it through UserDao; navigation is left to loginSuccess().
        mUser.setLoginStatus("1");
        EbeiApplication.setUser(mUser);
        UserDao.getInstance().insertOrUpdate(mUser);
    }

}
