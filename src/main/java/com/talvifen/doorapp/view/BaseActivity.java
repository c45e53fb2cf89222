/*
 * Base activity that sets the fit-system-windows flag on the content root. It also reduces the
 * storage-write permission check to a single onPermissionResult callback.
 */
package com.talvifen.doorapp.view;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;

public class BaseActivity extends Activity {

	private boolean isFitStatusBar = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the flag from saved state, defaulting to true when the key is absent.
			isFitStatusBar = savedInstanceState.getBoolean("IS_FIT_STATUS_BAR", true);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		// The first child of android.R.id.content only exists after the layout is set, so the flag
		// is applied after super.
		super.setContentView(layoutResID);
		((ViewGroup) findViewById(android.R.id.content)).getChildAt(0).setFitsSystemWindows(isFitStatusBar);
	}

	protected void doPermission() {
		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			onPermissionResult(true);
		} else {
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result, as for an interrupted request, counts as denied. Only the first entry
		// is checked, whatever the request code.
		onPermissionResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
	}

	public void onPermissionResult(boolean granted) {
	}
}
