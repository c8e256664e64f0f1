// Stand-in for the Umeng social SDK's configuration: no single sign-on handler is registered, so
// getSsoHandler answers null for every request code.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

	public SocializeConfig() {
	}

	/** The sign-on handler for an activity result's request code: none here. */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
