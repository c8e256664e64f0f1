// Stand-in for the Umeng social SDK's service factory: one UMSocialService per descriptor and type.
package com.umeng.socialize.controller;

import java.util.concurrent.ConcurrentHashMap;

public class UMServiceFactory {

	private static final ConcurrentHashMap<String, UMSocialService> SERVICES =
			new ConcurrentHashMap<String, UMSocialService>();

	private UMServiceFactory() {
	}

	public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
		String key = descriptor + "|" + type;
		UMSocialService service = SERVICES.get(key);
		if (service == null) {
			UMSocialService created = new UMSocialService(descriptor, type);
			service = SERVICES.putIfAbsent(key, created);
			if (service == null) {
				service = created;
			}
		}
		return service;
	}
}
