package com.talvifen.doorapp;

import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.talvifen.doorapp.http.HttpService;
import com.talvifen.doorapp.view.homepage.*;
import com.talvifen.doorapp.wxapi.WXEntryActivity;
import com.talvifen.library.util.SPManager;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import static com.talvifen.doorapp.StartApp.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private static final String PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
	private Application app;
	private SPManager sp;

	@Before
	public void setUp() throws Exception {
		StartApp.ensureServer();
		app = RuntimeEnvironment.getApplication();
		sp = SPManager.getInstance(app);
		shadowOf(app).grantPermissions(PERMISSION);
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * A plain Intent without ACTION_MAIN: the tests expect this to open straight on the form with
	 * no welcome view, while launch uses ACTION_MAIN as the launcher does.
	 */
	private LoginActivity form() {
		return start(LoginActivity.class, new Intent());
	}

	private LoginActivity launch(boolean granted) {
		// Denying before the start makes the activity find the permission missing. The result is
		// then delivered by hand, with -1 being PackageManager.PERMISSION_DENIED, and the grant is
		// restored for later starts in the same test.
		if (!granted) {
			shadowOf(app).denyPermissions(PERMISSION);
		}
		LoginActivity activity = start(LoginActivity.class, new Intent(Intent.ACTION_MAIN));
		if (!granted) {
			activity.onRequestPermissionsResult(1, new String[0], new int[]{-1});
			shadowOf(app).grantPermissions(PERMISSION);
		}
		return activity;
	}

	private boolean shows(Activity activity, int id) {
		return activity.findViewById(id).isShown();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	// a null toast: the screen is to finish
	private void submit(Activity activity, int button, String account, String password, String toast) {
		((TextView) activity.findViewById(R.id.etUserName)).setText(account);
		((TextView) activity.findViewById(R.id.etPassword)).setText(password);
		// Idling runs what the click posted. The assert repeats the condition because waitFor
		// gives up without failing. Inside the lambda, toast is the parameter, while toast() is
		// the latest shown toast.
		activity.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> toast == null ? activity.isFinishing() : toast.equals(toast()));
		assertTrue(toast == null ? activity.isFinishing() : toast.equals(toast()));
	}

	private String nextScreen() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// getNextStartedActivity removes the intent it returns, so two calls read two started
		// screens in order, and it gives null when none is left, which fails here. An intent with
		// no action reads like ".view.CordovaActivity null file:/…/index.html".
		return intent.getComponent().getShortClassName() + " " + intent.getAction() + " " + intent.getStringExtra("url");
	}

	private AlertDialog dialog(Activity activity) {
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("commonDialog");
		return dialog == null ? null : (AlertDialog) dialog.getDialog();
	}

	private String h5Index() throws Exception {
		// The H5 package is expected to be unpacked under files/10025/10025. Tests tell the
		// built-in package from a downloaded one by the version string in its index.html.
		return new String(Files.readAllBytes(new File(app.getFilesDir(), "10025/10025/index.html").toPath()));
	}

	@Test
	public void launchShowsWelcomeThenLoginFrame() throws Exception {
		LoginActivity activity = launch(false);
		assertTrue(shows(activity, R.id.welcomeView));
		waitFor(() -> !shows(activity, R.id.welcomeView));
		assertFalse(shows(activity, R.id.welcomeView));

		// Points the HttpService singleton's private updateRetrofit at its getRxGsonRetrofit()
		// client by reflection, so update requests go through that client. resetHttp is called
		// before the assert so it still runs if that assert fails.
		Field update = HttpService.class.getDeclaredField("updateRetrofit");
		update.setAccessible(true);
		update.set(HttpService.getInstance(), HttpService.getInstance().getRxGsonRetrofit());
		LoginActivity offline = launch(true);
		waitFor(() -> !shows(offline, R.id.welcomeView));
		HttpService.getInstance().resetHttp();
		assertFalse(shows(offline, R.id.welcomeView));

		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertFalse(shows(form(), R.id.welcomeView));
		assertEquals(app.getString(R.string.ebei_network_disconnect), toast());
	}

	@Test
	public void accountLoginThenLaunchesGoHomeWithStartLogAndAdvertisement() throws Exception {
		LoginActivity activity = form();
		submit(activity, R.id.btnLogin, "", "", app.getString(R.string.ebei_login_account_null));
		submit(activity, R.id.btnLogin, "13800000000", "", app.getString(R.string.ebei_login_password_null));
		submit(activity, R.id.btnLogin, "13800000000", "bad", "账号或密码错误");
		submit(activity, R.id.btnLogin, "13800000000", "123456", null);
		assertTrue(nextScreen().matches(".view.CordovaActivity null file:.*/10025/10025/index.html"));
		assertEquals("13800000000", sp.get("userAccount", ""));

		// launch(false) runs once, when the method reference is made, so waitFor polls that one
		// activity. The saved login from above is expected to make it finish and open the H5
		// screen.
		waitFor(launch(false)::isFinishing);
		assertTrue(nextScreen().startsWith(".view.CordovaActivity"));
		// /log/start with no further path segment returns every logged value joined by commas.
		// contains is used because logs from earlier tests stay on the server.
		assertTrue(new Scanner(new URL("http://127.0.0.1:18080/log/start").openStream()).next().contains("13800000000"));
		// The default "/" is a directory, so isFile stays false until advertisementFile names the
		// downloaded picture.
		waitFor(() -> new File(sp.get("advertisementFile", "/")).isFile());
		assertEquals("1001", sp.get("advertisementId", ""));

		LoginActivity ad = launch(false);
		waitFor(() -> shows(ad, R.id.advertisementView));
		TextView count = ad.findViewById(R.id.timeCountText);
		assertEquals("5跳过", count.getText().toString());
		// waitFor advances the looper 100 ms per step and stops at the first change, so the count
		// is caught at 4 rather than lower.
		waitFor(() -> !count.getText().toString().startsWith("5"));
		assertEquals("4跳过", count.getText().toString());
		ad.findViewById(R.id.advertisementImage).performClick();
		waitFor(ad::isFinishing);
		// Tapping the ad starts two screens, popped in order: first the commodity page for ad
		// 1001, then the plain index.
		assertTrue(nextScreen().endsWith("index.html#/commodityDetail/1001"));
		assertTrue(nextScreen().endsWith("index.html"));
	}

	@Test
	public void registerLogsInAndFinishesLogin() {
		LoginActivity login = form();
		login.findViewById(R.id.tvRegister).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		RegisterActivity register = start(RegisterActivity.class, intent);
		submit(register, R.id.btnSubmit, "13800000000", "x", "账号已存在");
		submit(register, R.id.btnSubmit, "reg" + System.nanoTime(), "x", null);
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		assertTrue(nextScreen().startsWith(".view.CordovaActivity"));
		// receiveResult matches this intent to the request login made with it, so the same intent
		// object must be passed.
		shadowOf(login).receiveResult(intent, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
	}

	@Test
	public void forgottenPasswordSetsNewPassword() {
		form().findViewById(R.id.tvForgetPassword).performClick();
		ForgetPassordActivity forget = start(ForgetPassordActivity.class, shadowOf(app).getNextStartedActivity());
		submit(forget, R.id.btnSubmit, "nobody", "x", "账号不存在");
		// The reset password stays on the server for later tests, and the new form must log in
		// with it.
		submit(forget, R.id.btnSubmit, "13900000000", "new", null);
		submit(form(), R.id.btnLogin, "13900000000", "new", null);
	}

	@Test
	public void loginElsewhereReminderLogsOut() {
		sp.put("token", "t");
		sp.put("isLoginOfflineRemind", false);
		AlertDialog dialog = dialog(form());
		assertEquals(app.getString(R.string.login_with_another_client), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The default "x" tells a cleared token ("") apart from a missing key.
		assertEquals("", sp.get("token", "x"));
		assertTrue(sp.get("isLoginOffline", false));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("isLogout", false));
		assertTrue(shows(start(LoginActivity.class, intent), R.id.loginFrame));
	}

	@Test
	public void newerH5PackageIsDownloadedAndNewerAppOfferedOncePerRun() throws Exception {
		LoginActivity activity = launch(true);
		waitFor(() -> dialog(activity) != null);
		assertTrue(((TextView) activity.findViewById(R.id.tv_progress)).getText().toString().endsWith("KB/0"));
		assertTrue(h5Index().contains("20221101000000000"));
		assertEquals("10025-20221101000000000", sp.get("updateVersion", ""));
		assertEquals("发现新版本 1.1", shadowOf(dialog(activity)).getMessage());
		LoginActivity again = launch(true);
		// The condition is meant to stay false, so waitFor runs all 300 steps before the null
		// check. A second launch in the same process must not offer the update again.
		waitFor(() -> dialog(again) != null);
		assertNull(dialog(again));
	}

	@Test
	public void builtInH5PackageAndNoOfferWhenNotNewer() throws Exception {
		// The stored updateVersion is larger than 20221101000000000, and the installed versionName
		// equals the 1.1 offered in the test above. This should keep the built-in package and show
		// no offer; the wait below again runs in full.
		sp.put("updateVersion", "10025-30000000000000000");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
		LoginActivity activity = launch(true);
		waitFor(() -> dialog(activity) != null);
		assertFalse(shows(activity, R.id.welcomeView));
		assertTrue(h5Index().contains("20211015165322934"));
		assertNull(dialog(activity));
	}

	@Test
	public void failedH5DownloadToasts() throws Exception {
		// A plain file named 10025 takes the place of the package folder, so nothing can be
		// unpacked to 10025/10025 and the failure toast is expected.
		new File(app.getFilesDir(), "10025").createNewFile();
		launch(true);
		waitFor(() -> toast() != null);
		assertEquals("离线包下载失败，请退出后重新下载", toast());
	}

	@Test
	public void wechatLoginBindsThenLogsIn() {
		LoginActivity activity = form();
		activity.findViewById(R.id.btnLoginWX).performClick();
		assertEquals("请安装微信", toast());
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		wechat.signatures = new Signature[]{new Signature("00")};
		shadowOf(app.getPackageManager()).installPackage(wechat);
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.btnLoginWX).performClick();
		assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(log -> log.msg.startsWith("sendReq")));

		WXEntryActivity entry = start(WXEntryActivity.class, new Intent());
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = -2;
		entry.onResp(resp);
		// The count must be more than one because the install prompt above was the first toast. A
		// nonzero errCode is expected to give the login-failure toast.
		waitFor(() -> ShadowToast.shownToastCount() > 1);
		assertEquals(app.getString(R.string.ebei_login_failure), toast());

		resp.errCode = 0;
		// A fresh code has no binding on the server, which then answers with isBind 0, so the app
		// is expected to start the bind screen.
		resp.code = "wx" + System.nanoTime();
		entry.onResp(resp);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent bind = shadowOf(app).getNextStartedActivity();
		assertEquals("ACTION_WX_BIND", bind.getAction());
		submit(start(RegisterActivity.class, bind), R.id.btnSubmit, resp.code, "x", null);
		shadowOf(activity).receiveResult(bind, Activity.RESULT_OK, null);
		assertTrue(activity.isFinishing());

		LoginActivity again = form();
		// The same code is now bound on the server, which returns a login, so the new form
		// finishes.
		entry.onResp(resp);
		waitFor(again::isFinishing);
		assertTrue(again.isFinishing());
	}

	@Test
	public void broadcastsFinishTheScreen() {
		for (String action : new String[]{"com.xinghewan.community.ACTION_EXIT_APP", "userInfoCompleteSuccess"}) {
			LoginActivity activity = form();
			// A global broadcast must not finish the screen; only the LocalBroadcastManager one
			// below does. Idling first gives any delivery of the global broadcast the chance to
			// run before the check.
			app.sendBroadcast(new Intent(action));
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(activity.isFinishing());
			LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action));
			waitFor(activity::isFinishing);
			assertTrue(activity.isFinishing());
		}
	}
}
