/*
 * Only reply conversion goes to Retrofit's scalars factory, which returns null for types other
 * than String, primitives and their wrappers, so Retrofit then tries its next factory; request
 * bodies get the base factory's null and go to later factories too.
 */
package helper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Hands the server's reply to the caller as raw text (Call&lt;String&gt;); the callers parse the
 * JSON themselves.
 */
public class ToStringConverterFactory extends Converter.Factory {

    private final Converter.Factory scalars = ScalarsConverterFactory.create();

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return scalars.responseBodyConverter(type, annotations, retrofit);
    }
}
