package com.talvifen.doorapp;

import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;

import com.talvifen.doorapp.view.homepage.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.*;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

// The start (the device's part): opens LoginActivity as the launcher does and prints the texts it shows.
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ensureServer();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		waitFor(() -> !activity.findViewById(R.id.welcomeView).isShown());
		System.out.println("LoginActivity shows:" + texts(activity.getWindow().getDecorView()));
	}

	private static String texts(View view) {
		String texts = view instanceof TextView && view.isShown() ? " [" + ((TextView) view).getText() + "]" : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts += texts(((ViewGroup) view).getChildAt(i));
		}
		return texts;
	}

	// starts stubs/StubServer.java unless it runs; it stops with this JVM
	public static void ensureServer() throws Exception {
		for (int i = 0; i < 150; i++) {
			try {
				new Socket("127.0.0.1", 18080).close();
				return;
			} catch (IOException e) {
				if (i == 0) {
					Process server = new ProcessBuilder("java", "stubs/StubServer.java").redirectErrorStream(true)
							.redirectOutput(new File("target/stub-server.log")).start();
					Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
				}
				Thread.sleep(200);
			}
		}
	}

	// idles the main looper 100 ms a step until the condition holds (30 s at most)
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
