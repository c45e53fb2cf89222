/*
 * Serializable account record holding id, token, bind flag and login status, filled either from a
 * JSON string or through setters.
 */
package com.talvifen.doorapp.domain;

import org.json.*;

import java.io.Serializable;

public class User implements Serializable {

	private String userId;
	private String token;
	private String isBind;
	private String loginStatus;

	/**
	 * Fills id, token and bind flag, with absent keys becoming empty strings through optString,
	 * and leaves loginStatus unchanged.
	 */
	public void initWithJson(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		userId = object.optString("userId");
		token = object.optString("token");
		isBind = object.optString("isBind");
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getIsBind() {
		return isBind;
	}

	public void setIsBind(String isBind) {
		this.isBind = isBind;
	}

	public String getLoginStatus() {
		return loginStatus;
	}

	public void setLoginStatus(String loginStatus) {
		this.loginStatus = loginStatus;
	}
}
