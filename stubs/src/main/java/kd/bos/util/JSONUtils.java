/* Stand-in for the platform's JSON helper: serialises an object to JSON text. */
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class JSONUtils {

    public static String toString(Object o) throws IOException {
        return JSON.toJSONString(o, SerializerFeature.WriteNonStringKeyAsString);
    }
}
