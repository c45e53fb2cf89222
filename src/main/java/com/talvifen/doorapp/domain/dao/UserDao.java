/*
 * Stores users in the SQLite table user of ebei.db, keyed by userId, and finds the user whose
 * loginStatus is "1". Each getInstance call builds a new helper on the application context. Each
 * data method closes the database when it is done.
 */
package com.talvifen.doorapp.domain.dao;

import android.content.*;
import android.database.Cursor;
import android.database.sqlite.*;

import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.domain.User;

public class UserDao extends SQLiteOpenHelper {

	private UserDao(Context context) {
		super(context, "ebei.db", null, 1);
	}

	public static UserDao getInstance() {
		return new UserDao(EbeiApplication.getContext().getApplicationContext());
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE user (userId TEXT PRIMARY KEY, token TEXT, isBind TEXT, loginStatus TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insertOrUpdate(User user) {
		ContentValues values = new ContentValues();
		values.put("userId", user.getUserId());
		values.put("token", user.getToken());
		values.put("isBind", user.getIsBind());
		values.put("loginStatus", user.getLoginStatus());
		// replace inserts the row or overwrites the one with the same userId, so saving a user
		// twice leaves one row.
		getWritableDatabase().replace("user", null, values);
		close();
	}

	public User getLoginUser() {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT userId, token, isBind FROM user WHERE loginStatus = ?", new String[]{"1"});
		User user = null;
		// Only the first matching row is read, and with no match null is returned.
		if (cursor.moveToFirst()) {
			user = new User();
			user.setUserId(cursor.getString(0));
			user.setToken(cursor.getString(1));
			user.setIsBind(cursor.getString(2));
			user.setLoginStatus("1");
		}
		cursor.close();
		close();
		return user;
	}
}
