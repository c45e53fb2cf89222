package com.talvifen.doorapp.view.homepage.bean;

// 更新信息：retData.appPack
public class UpdateBean {

	/**
	 * Filled by Gson from the update response. Any level is null when its field is missing.
	 */
	private RetData retData;

	public RetData getRetData() {
		return retData;
	}

	public static class RetData {

		private AppPack appPack;

		public AppPack getAppPack() {
			return appPack;
		}
	}

	public static class AppPack {

		private String version;
		private String packageUrl;

		public String getVersion() {
			return version;
		}

		public String getPackageUrl() {
			return packageUrl;
		}
	}
}
