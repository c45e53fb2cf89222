/*
 * Gson target for the data field of a start-log response.
 */
package com.talvifen.doorapp.http.model;

// 启动日志返回
public class AddLogBean {

	private String data;
}
