package com.talvifen.doorapp.domain.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvifen.doorapp.application.EbeiApplication;
import com.talvifen.doorapp.domain.User;

/**
 * 用户表
 */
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
        getWritableDatabase().insertWithOnConflict("user", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        close();
    }

    /**
     * 已登录用户
     */
    public User getLoginUser() {
        Cursor cursor = getReadableDatabase().query("user", null, "loginStatus = ?", new String[]{"1"}, null, null, null, "1");
        User user = null;
        if (cursor.moveToFirst()) {
            user = new User();
            user.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
            user.setToken(cursor.getString(cursor.getColumnIndex("token")));
            user.setIsBind(cursor.getString(cursor.getColumnIndex("isBind")));
            user.setLoginStatus("1");
        }
        cursor.close();
        close();
        return user;
    }
}
