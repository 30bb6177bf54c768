package com.velvefen.courier.network;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velvefen.courier.network.exception.NetErrorException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Unwraps the server's {"code", "msg", "data"} reply: code 200 gives data as the requested type,
 * any other code a NetErrorException carrying the code, msg and the whole body.
 */
public class FastJsonConverterFactory extends Converter.Factory {

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return (Converter<ResponseBody, Object>) body -> {
            String text = body.string();
            JSONObject reply = JSON.parseObject(text);
            int code = reply.getIntValue("code");
            if (code != 200) {
                throw new NetErrorException(code, reply.getString("msg"), text);
            }
            return JSON.parseObject(JSON.toJSONString(reply.get("data")), type);
        };
    }
}
