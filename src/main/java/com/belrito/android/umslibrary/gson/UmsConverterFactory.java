package com.belrito.android.umslibrary.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Reads server answers with Gson, but turns an empty body (the servers answer some calls with
 * no content) into null instead of a parse error. Request bodies are left to the next factory.
 */
public class UmsConverterFactory extends Converter.Factory {

    private final Gson gson;

    private UmsConverterFactory(Gson gson) {
        this.gson = gson;
    }

    public static UmsConverterFactory create(Gson gson) {
        return new UmsConverterFactory(gson);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        final TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody value) throws java.io.IOException {
                try {
                    String body = value.string();
                    return body.trim().isEmpty() ? null : adapter.fromJson(body);
                } finally {
                    value.close();
                }
            }
        };
    }
}
