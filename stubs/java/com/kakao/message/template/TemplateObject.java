package com.kakao.message.template;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Kakao Link SDK (not served): the part of a message template, kept as the fields of
 * the JSON message that is handed to KakaoTalk. Each builder is its own object.
 */
public class TemplateObject<T extends TemplateObject<T>> {
    final Map<String, Object> params = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    T put(String key, Object value) {
        params.put(key, value);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T build() {
        return (T) this;
    }

    public JSONObject toJson() {
        return new JSONObject(params);
    }
}
