/*
 * Plugs into Retrofit to turn raw byte arrays and unparsed bodies into HTTP bodies and back,
 * leaving every other type to the other registered factories. Request bodies declared as byte[]
 * get a shared request converter, while responses declared as byte[] or ResponseBody get matching
 * singleton converters. Instances come only from create(), because the constructor is private.
 */
package cn.belvatix.android.thermometer.network.retrofit2.Converter;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public final class BelvatixConverterFactory extends Converter.Factory {

    public static BelvatixConverterFactory create() {
        return new BelvatixConverterFactory();
    }

    private BelvatixConverterFactory() {
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                          Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations,
                                                          Retrofit retrofit) {
        // Only a plain Class that is an array passes, so a generic Type falls through;
        // byte[].class matches, but Byte[].class has component Byte.class, which is not
        // byte.class.
        if (type instanceof Class && ((Class) type).isArray()) {
            Class componentType = ((Class) type).getComponentType();
            if (componentType == byte.class){
                return BelvatixRequestBodyConverter.INSTANCE;
            }
        }
        // Null tells Retrofit this factory declines the type, so it tries the next factory.
        return null;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type,
                                                            Annotation[] annotations,
                                                            Retrofit retrofit) {
        if (type instanceof Class && ((Class) type).isArray()) {
            Class componentType = ((Class) type).getComponentType();
            if (componentType == byte.class){
                return BelvatixResponseBodyConverters.ByteArrayResponseBodyConverter.INSTANCE;
            }
        }
        // This is exact equality, so a subclass of ResponseBody does not match here.
        if (type == ResponseBody.class) {
            return BelvatixResponseBodyConverters.RawResponseBodyConverter.INSTANCE;
        }
        return null;
    }

}
