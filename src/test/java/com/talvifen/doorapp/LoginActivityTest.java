package com.talvifen.doorapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.talvifen.doorapp.domain.dao.UserDao;
import com.talvifen.doorapp.view.CordovaActivity;
import com.talvifen.doorapp.view.homepage.ForgetPassordActivity;
import com.talvifen.doorapp.view.homepage.LoginActivity;
import com.talvifen.doorapp.view.homepage.RegisterActivity;
import com.talvifen.doorapp.view.homepage.mvppresenter.LoginPresenter;
import com.talvifen.doorapp.wxapi.WXEntryActivity;
import com.talvifen.library.util.SPManager;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Application app;
    private SPManager sp;

    @Before
    public void setUp() throws Exception {
        StartApp.ensureServer();
        app = RuntimeEnvironment.getApplication();
        sp = SPManager.getInstance(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private LoginActivity launch(boolean granted) {
        if (!granted) {
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        LoginActivity activity = start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
        if (!granted) {
            activity.onRequestPermissionsResult(1, new String[0], new int[]{-1});
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return activity;
    }

    private boolean shows(Activity activity, int id) {
        return activity.findViewById(id).isShown();
    }

    private void submit(Activity activity, int button, String account, String password) {
        ((TextView) activity.findViewById(R.id.etUserName)).setText(account);
        ((TextView) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String nextScreen() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent.getComponent().getShortClassName() + " " + intent.getAction() + " " + intent.getStringExtra("url");
    }

    private AlertDialog dialog(Activity activity) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("commonDialog");
        return dialog == null ? null : (AlertDialog) dialog.getDialog();
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), path).toPath()));
    }

    @Test
    public void launchShowsWelcomeThenLoginFrame() {
        LoginActivity activity = launch(false);
        assertTrue(shows(activity, R.id.welcomeView));
        StartApp.waitFor(() -> !shows(activity, R.id.welcomeView));
        assertTrue(shows(activity, R.id.loginFrame));

        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(shows(start(LoginActivity.class, new Intent()), R.id.welcomeView));
        assertEquals(app.getString(R.string.ebei_network_disconnect), toast());
    }

    @Test
    public void accountLoginOpensH5Home() {
        LoginActivity activity = start(LoginActivity.class, new Intent());
        submit(activity, R.id.btnLogin, "", "");
        assertEquals(app.getString(R.string.ebei_login_account_null), toast());
        submit(activity, R.id.btnLogin, "13800000000", "");
        assertEquals(app.getString(R.string.ebei_login_password_null), toast());
        submit(activity, R.id.btnLogin, "13800000000", "bad");
        StartApp.waitFor(() -> "账号或密码错误".equals(toast()));
        assertEquals("账号或密码错误", toast());
        submit(activity, R.id.btnLogin, "13800000000", "123456");
        StartApp.waitFor(activity::isFinishing);
        assertTrue(nextScreen().matches(".*CordovaActivity null file:.*/10025/10025/index.html"));
        assertFalse(sp.get("isLoginOffline", true));
        assertEquals("13800000000", sp.get("userAccount", ""));
        assertEquals(sp.get("token", ""), UserDao.getInstance().getLoginUser().getToken());
    }

    @Test
    public void relaunchAfterLoginLogsStartAndSkipsForm() throws Exception {
        String userId = "log" + System.nanoTime();
        LoginPresenter.saveLoginUser(app, userId, "{\"data\":{\"userId\":\"" + userId + "\",\"token\":\"t\"}}");
        LoginActivity activity = launch(false);
        StartApp.waitFor(activity::isFinishing);
        assertTrue(nextScreen().contains("CordovaActivity"));
        assertTrue(new Scanner(new URL("http://127.0.0.1:18080/log/start").openStream()).next().contains(userId));
    }

    @Test
    public void registerLogsInAndFinishesLogin() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        login.findViewById(R.id.tvRegister).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        RegisterActivity register = start(RegisterActivity.class, intent);
        submit(register, R.id.btnSubmit, "13800000000", "x");
        StartApp.waitFor(() -> "账号已存在".equals(toast()));
        assertEquals("账号已存在", toast());
        submit(register, R.id.btnSubmit, "reg" + System.nanoTime(), "x");
        StartApp.waitFor(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertTrue(nextScreen().contains("CordovaActivity"));
        shadowOf(login).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void forgottenPasswordSetsNewPassword() {
        start(LoginActivity.class, new Intent()).findViewById(R.id.tvForgetPassword).performClick();
        ForgetPassordActivity forget = start(ForgetPassordActivity.class, shadowOf(app).getNextStartedActivity());
        submit(forget, R.id.btnSubmit, "nobody", "x");
        StartApp.waitFor(() -> "账号不存在".equals(toast()));
        assertEquals("账号不存在", toast());
        submit(forget, R.id.btnSubmit, "13900000000", "new");
        StartApp.waitFor(forget::isFinishing);
        LoginActivity login = start(LoginActivity.class, new Intent());
        submit(login, R.id.btnLogin, "13900000000", "new");
        StartApp.waitFor(login::isFinishing);
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginElsewhereReminderLogsOut() {
        sp.put("token", "t");
        sp.put("isLoginOfflineRemind", false);
        LoginActivity activity = start(LoginActivity.class, new Intent());
        AlertDialog dialog = dialog(activity);
        assertEquals(app.getString(R.string.login_with_another_client), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", sp.get("token", "x"));
        assertTrue(sp.get("isLoginOffline", false));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("isLogout", false));
        assertTrue(shows(start(LoginActivity.class, intent), R.id.loginFrame));
    }

    @Test
    public void newerH5PackageIsDownloaded() throws Exception {
        LoginActivity activity = launch(true);
        StartApp.waitFor(() -> !shows(activity, R.id.welcomeView));
        assertTrue(((TextView) activity.findViewById(R.id.tv_progress)).getText().toString().endsWith("KB/0"));
        assertTrue(read("10025/10025/index.html").contains("20221101000000000"));
        assertEquals("10025-20221101000000000", sp.get("updateVersion", ""));
    }

    @Test
    public void builtInH5PackageWhenNotNewer() throws Exception {
        sp.put("updateVersion", "10025-30000000000000000");
        LoginActivity activity = launch(true);
        StartApp.waitFor(() -> !shows(activity, R.id.welcomeView));
        assertTrue(read("10025/10025/index.html").contains("20211015165322934"));
    }

    @Test
    public void failedH5DownloadToasts() throws Exception {
        new File(app.getFilesDir(), "10025").createNewFile();
        launch(true);
        StartApp.waitFor(() -> toast() != null);
        assertEquals("离线包下载失败，请退出后重新下载", toast());
    }

    @Test
    public void advertisementIsFetchedThenShown() {
        LoginPresenter.saveLoginUser(app, "13800000000", "{\"data\":{\"userId\":\"13800000000\",\"token\":\"t\"}}");
        LoginActivity first = launch(false);
        StartApp.waitFor(() -> new File(sp.get("advertisementFile", "/")).isFile());
        assertEquals("1001", sp.get("advertisementId", ""));
        shadowOf(app).clearNextStartedActivities();

        LoginActivity activity = launch(false);
        StartApp.waitFor(() -> shows(activity, R.id.advertisementView));
        TextView count = activity.findViewById(R.id.timeCountText);
        assertEquals("5跳过", count.getText().toString());
        StartApp.waitFor(() -> !count.getText().toString().startsWith("5"));
        assertEquals("4跳过", count.getText().toString());
        activity.findViewById(R.id.advertisementImage).performClick();
        StartApp.waitFor(activity::isFinishing);
        assertTrue(nextScreen().endsWith("index.html#/commodityDetail/1001"));
        assertTrue(nextScreen().endsWith("index.html"));
    }

    @Test
    public void newerAppVersionIsOfferedOncePerRun() {
        LoginActivity activity = launch(true);
        StartApp.waitFor(() -> dialog(activity) != null);
        assertEquals("发现新版本 1.1", shadowOf(dialog(activity)).getMessage());
        LoginActivity again = launch(true);
        StartApp.waitFor(() -> !shows(again, R.id.welcomeView));
        assertNull(dialog(again));
    }

    @Test
    public void sameAppVersionIsNotOffered() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
        LoginActivity activity = launch(true);
        StartApp.waitFor(() -> !shows(activity, R.id.welcomeView));
        StartApp.waitFor(() -> false);
        assertNull(dialog(activity));
    }

    @Test
    public void wechatLoginBindsThenLogsIn() {
        LoginActivity activity = start(LoginActivity.class, new Intent());
        activity.findViewById(R.id.btnLoginWX).performClick();
        assertEquals("请安装微信", toast());

        WXEntryActivity entry = start(WXEntryActivity.class, new Intent());
        SendAuth.Resp cancel = new SendAuth.Resp();
        cancel.errCode = -2;
        entry.onResp(cancel);
        StartApp.waitFor(() -> false);
        assertEquals(app.getString(R.string.ebei_login_failure), toast());

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx" + System.nanoTime();
        entry.onResp(resp);
        StartApp.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent bind = shadowOf(app).getNextStartedActivity();
        assertEquals("ACTION_WX_BIND", bind.getAction());
        RegisterActivity register = start(RegisterActivity.class, bind);
        submit(register, R.id.btnSubmit, "wx" + resp.code, "x");
        StartApp.waitFor(register::isFinishing);
        shadowOf(activity).receiveResult(bind, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());

        LoginActivity again = start(LoginActivity.class, new Intent());
        entry.onResp(resp);
        StartApp.waitFor(again::isFinishing);
        assertTrue(again.isFinishing());
    }

    @Test
    public void broadcastsFinishTheScreen() {
        for (String action : new String[]{"com.xinghewan.community.ACTION_EXIT_APP", "userInfoCompleteSuccess"}) {
            LoginActivity activity = start(LoginActivity.class, new Intent());
            app.sendBroadcast(new Intent(action));
            StartApp.waitFor(activity::isFinishing);
            assertTrue(activity.isFinishing());
        }
    }
}
