/* Stand-in for the platform's multi-language text, stored as JSON text; the default locale is zh_CN. */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {
    public static final String DEFAULT_LOCALE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String text) {
        put(DEFAULT_LOCALE, text);
    }

    public static LocaleString fromJson(String json) {
        LocaleString ls = new LocaleString();
        if (json != null && json.startsWith("{")) {
            JSONObject obj = JSON.parseObject(json);
            obj.forEach((k, v) -> ls.put(k, v == null ? null : v.toString()));
        } else if (json != null) {
            ls.put(DEFAULT_LOCALE, json);
        }
        return ls;
    }

    public String toJson() {
        return JSON.toJSONString(this);
    }

    @Override
    public String getDefaultItem() {
        return get(DEFAULT_LOCALE);
    }

    @Override
    public String toString() {
        String text = getDefaultItem();
        return text == null ? "" : text;
    }
}
