/*
 * Logs each HTTP exchange that passes through the OkHttp chain. It copies the request body to
 * text, logs the method, URL, headers and body, then forwards the request. It then buffers the
 * full response body and logs the status, elapsed milliseconds and both bodies. Each body is
 * decoded with the charset from its content type, falling back to UTF-8.
 */
package com.ellelor.iglucopro.net;

import com.orhanobut.logger.Logger;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public class LoggingInterceptor implements Interceptor {
    private final Charset UTF8 = Charset.forName("UTF-8");

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // 发送请求日志
        RequestBody requestBody = request.body();
        String requestBodyString = null;
        if (requestBody != null) {
            Buffer requestBuffer = new Buffer();
            requestBody.writeTo(requestBuffer);
            Charset charset = UTF8;
            MediaType contentType = requestBody.contentType();
            if (contentType != null) {
                charset = contentType.charset(UTF8);
            }
            requestBodyString = requestBuffer.readString(charset);
        }
        Headers headers = request.headers();
        // Only the logged copy is masked: headers is a rebuilt copy, and the request passed to
        // proceed still carries the real token.
        if (headers.get("AccessToken") != null) {
            // 访问令牌不写入日志
            headers = headers.newBuilder().set("AccessToken", "***").build();
        }
        Logger.d("发送请求\nmethod：%s\nurl：%s\nheaders: %sbody：%s",
                request.method(),
                request.url(),
                headers,
                requestBodyString);

        long st = System.nanoTime();
        Response response = chain.proceed(request);
        long et = System.nanoTime();

        long time = et- st;
        // The elapsed time covers proceed, i.e. the rest of the chain and the network; e.g.
        // 1,500,000,000 ns becomes 1500.
        time = TimeUnit.NANOSECONDS.toMillis(time);

        ResponseBody responseBody = response.body();
        BufferedSource source = responseBody.source();
        // Requesting Long.MAX_VALUE bytes pulls the entire body into the source's buffer. Reading
        // a clone leaves those bytes unconsumed, so the caller still gets the full body from the
        // returned response.
        source.request(Long.MAX_VALUE);
        Buffer buffer = source.buffer();
        Charset charset = UTF8;
        MediaType contentType = responseBody.contentType();
        if (contentType != null) {
            try {
                charset = contentType.charset(UTF8);
            } catch (UnsupportedCharsetException e) {
                e.printStackTrace();
            }
        }
        String responseBodyString = buffer.clone().readString(charset);

        // 返回日志
        Logger.d("收到响应 %s%s %ss\n请求url：%s\n请求body：%s\n响应body：%s",
                response.code(),
                response.message(),
                time,
                response.request().url(),
                requestBodyString,
                responseBodyString);

        return response;
    }

}
