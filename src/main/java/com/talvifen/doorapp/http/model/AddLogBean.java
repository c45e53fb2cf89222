package com.talvifen.doorapp.http.model;

// 启动日志返回，内容未用
public class AddLogBean {
}
