/*
 * Wraps one configured Jackson ObjectMapper. The factory sets the inclusion rule, and toJson turns
 * serialisation errors into a warning log and a null result.
 */
package com.brabeno.utils;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * 对Jackson ObjectMapper的简单封装
 */
public class JsonMapper {

	private static final String TAG = "JsonMapper";

	private ObjectMapper mapper;

	/**
	 * The constructor is private, so instances come only from the factory; every instance accepts
	 * empty beans and ignores unknown properties.
	 */
	private JsonMapper(JsonInclude.Include include) {
		mapper = new ObjectMapper();
		mapper.setSerializationInclusion(include);
		// 空对象不报错，未知属性忽略
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/**
	 * 输出全部属性（包括null）的Mapper
	 */
	public static JsonMapper buildNormalMapper() {
		return new JsonMapper(JsonInclude.Include.ALWAYS);
	}

	/**
	 * 对象转成JSON字符串，出错时返回null
	 */
	public String toJson(Object object) {
		try {
			// Callers must handle a null result, because any failure is logged with the object's
			// toString and swallowed.
			return mapper.writeValueAsString(object);
		} catch (Exception e) {
			Log.w(TAG, "write to json string error:" + object, e);
			return null;
		}
	}
}
