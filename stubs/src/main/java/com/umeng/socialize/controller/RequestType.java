// Stand-in for the Umeng social SDK's request type: which kind of social service is asked for.
package com.umeng.socialize.controller;

public enum RequestType {
	SOCIAL
}
