package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.stub.Json;

/** Stand-in for the host platform's serializer: JSON through fastjson, data objects as maps. */
public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(Json.toPlain(value), SerializerFeature.WriteDateUseDateFormat);
    }
}
