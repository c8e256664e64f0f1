// Stand-in for the Umeng social SDK's service: gives its configuration (which has no sign-in
// handlers; see SocializeConfig).
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SocializeConfig;

public class UMSocialService {

	private final String descriptor;
	private final RequestType type;
	private final SocializeConfig config = new SocializeConfig();

	UMSocialService(String descriptor, RequestType type) {
		this.descriptor = descriptor;
		this.type = type;
	}

	public SocializeConfig getConfig() {
		return config;
	}
}
