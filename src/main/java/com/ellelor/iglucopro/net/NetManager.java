/*
 * Builds one Retrofit client for the app's REST API and keeps it behind a lazy singleton, along
 * with a few static and string helpers. The private constructor calls setHost with one of two base
 * URLs, chosen by MyApplication.isProduction; setHost builds the OkHttpClient through getClient,
 * adds a Gson converter and creates the RequestApi proxy that getRequestApi returns. Each request
 * passes through one interceptor. It rewrites the URL with serverUrl, logs the exchange when
 * debugging is on, and sends the request again when the first reply is not 200. TLS checks use the
 * platform default trust manager from getTrustManager, wrapped by getSocketFactoryAll.
 */
package com.ellelor.iglucopro.net;

import retrofit2.converter.gson.GsonConverterFactory;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ellelor.iglucopro.application.MyApplication;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import retrofit2.Retrofit;

/**
 * The instance owns the Retrofit builder and the current RequestApi proxy, so a later setHost call
 * replaces the proxy that getRequestApi hands out.
 */
public class NetManager {

    private final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Holds the builder from the most recent getClient call; nothing else reads it after build.
     */
    private OkHttpClient.Builder okhttp_builder = null;
    /**
     * Created on the first setHost call and kept, so later calls change only the base URL and
     * reuse the same client and converter.
     */
    private Retrofit.Builder retrofit_builder = null;
    private static NetManager INSTANCE = null;
    private Retrofit retrofit = null;
    private RequestApi request = null;
    /**
     * Static caches for haveNetwork: the manager is stored once a context supplies it, and the
     * network info is overwritten on every call.
     */
    private static NetworkInfo network_info;
    private static ConnectivityManager connectivity_manager;

    private NetManager() {
        if(MyApplication.isProduction){
            setHost("https://service.example/proapi/");
        }else{
            setHost("https://service-staging.example/proapi/");
        }

    }

    /**
     * Sets 60-second connect and read timeouts and uses TLS from getSocketFactoryAll with the
     * default trust manager. Only the first setHost call builds a client, so later host changes
     * keep this one.
     */
    private OkHttpClient getClient(){
        okhttp_builder = new OkHttpClient().newBuilder();
        okhttp_builder.connectTimeout(60L, TimeUnit.SECONDS);
        okhttp_builder.readTimeout(60L, TimeUnit.SECONDS);

        SSLSocketFactory socketFactory = getSocketFactoryAll();
        X509TrustManager trustManager = getTrustManager();
        okhttp_builder.sslSocketFactory(socketFactory, trustManager);

        // Because this is an application interceptor, it may call chain.proceed a second time,
        // which both non-200 branches do.
        okhttp_builder.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // The copy goes to the host set by serverUrl (the same host unless the setting is
                // given), so later code works on that copy.
                request = request.newBuilder().url(serverUrl(request.url().toString())).build();
                RequestBody requestBody = request.body();
                String body = null;

                if(MyApplication.debugEnabled){

                    if (requestBody != null) {
                        Buffer requestBuffer = new Buffer();
                        // Writing into a separate buffer copies the body text for logging. The
                        // charset falls back to UTF-8 when there is no content type or it names no
                        // charset.
                        requestBody.writeTo(requestBuffer);
                        Charset charset = UTF8;
                        MediaType contentType = requestBody.contentType();
                        if (contentType != null) {
                            charset = contentType.charset(UTF8);
                        }
                        body = requestBuffer.readString(charset);
                        // Prints only the body object's toString; the decoded text is logged below
                        // as Request-Body, and stays null for requests without a body.
                        Log.e("NetManager", "requestBody.toString():  = \n" + requestBody.toString());
                    }

                    Log.e("NetManager", request.method() + " = " + request.url());
                    Log.e("NetManager", "Request-Headers  = \n" + request.headers());
                    Log.e("NetManager", "Request-Body  = \n" + body);

                    long requestStartTime = System.nanoTime();

                    Response response = chain.proceed(request);

                    // Elapsed nanoseconds are divided by 1e6 for the log, so 12,345,678 ns prints
                    // as 12.3ms.
                    long requestTimes = System.nanoTime() - requestStartTime;
                    int code = response.code();

                    if (code == 200) {
                        // bytes() consumes the stream, so a new body has to be built from the
                        // string before the response is returned; new String decodes with the
                        // platform default charset.
                        byte[] results = response.body().bytes();
                        String json = new String(results);
                        Log.e("NetManager", String.format("%d %.1fms = ", response.code(), requestTimes / 1e6d) + json);
                        // An empty-string ReturnValue is turned into an empty JSON object
                        json = json.replace("\"ReturnValue\":\"\"","\"ReturnValue\":{}");

                        // Keeps the original content type around the edited text.
                        return response.newBuilder().body(ResponseBody.create(response.body().contentType(),
                                json)).build();

                    } else {
                        // On any other code the first response is closed, which frees its
                        // connection, and the request is sent once more. The second response is
                        // returned as it comes, whatever its code, and its body is not rewritten.
                        Log.e("NetManager", "code = " + code + " 错误返回 ：" + response.toString());
                        Log.e("NetManager", "NetManager Request 执行二次请求............ code = " + code);
                        response.close();
                        return chain.proceed(request);
                    }

                }else{

                    // Follows the same repeat rule without logging or the ReturnValue edit; a 200
                    // body is read and rewrapped as text.
                    Response response = chain.proceed(request);
                    if(response.code()==200){
                        byte[] results = response.body().bytes();
                        String json = new String(results);
                        response = response.newBuilder().body(ResponseBody.create(response.body().contentType(),
                                json)).build();
                        return response;
                    }else{
                        response.close();
                        return chain.proceed(request);
                    }
                }

            }
        });

        return okhttp_builder.build();
    }

    /**
     * The first call builds the instance, and with it the client and API for the production or
     * staging host.
     */
    public static NetManager getInstance() {
        if (INSTANCE == null) {
            synchronized (NetManager.class) {
                if (INSTANCE == null) INSTANCE = new NetManager();
            }
        }
        return INSTANCE;
    }

    /**
     * Returns the proxy made by the latest setHost call.
     */
    public RequestApi getRequestApi(){
        return request;
    }

    /**
     * Setting for a stand-in server on this machine: the system property "iglucopro.server" (for
     * example http://127.0.0.1:8765) replaces the scheme, host and port of the URL and keeps its
     * path. Without it the URL is returned as it is. Used for every request and by
     * ZendeskHttpsClient.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("iglucopro.server");
        HttpUrl to = server == null ? null : HttpUrl.parse(server), from = HttpUrl.parse(url);
        if (to == null || from == null) return url;
        return from.newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build().toString();
    }

    /**
     * Wraps the default trust manager in one that forwards each check unchanged, then builds a TLS
     * context around it.
     */
    public static SSLSocketFactory getSocketFactoryAll(){
        // Certificate checks are delegated to the platform's default trust manager
        final X509TrustManager defaultTrustManager = getTrustManager();
        final X509TrustManager[] trustManagers = new X509TrustManager[]{ new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                defaultTrustManager.checkClientTrusted(chain, authType);
            }
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                defaultTrustManager.checkServerTrusted(chain, authType);
            }
            @Override
            public X509Certificate[] getAcceptedIssuers() { return defaultTrustManager.getAcceptedIssuers(); }
        }};

        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The empty key manager array means no client certificate is offered.
            sslContext.init(new KeyManager[0], trustManagers, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            return sslSocketFactory;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        // Reached only after one of the exceptions above has been printed.
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }


    /**
     * The default algorithm with a null KeyStore yields the system trust store. Throws
     * IllegalStateException unless the factory returns exactly one manager and it is an
     * X509TrustManager.
     */
    public static X509TrustManager getTrustManager() {
        TrustManagerFactory trustManagerFactory = null;
        try {
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            trustManagerFactory.init((KeyStore) null);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
        }
        return (X509TrustManager) trustManagers[0];
    }


    /**
     * Returns the installed package's versionName, or "0.0.0" when the package lookup throws
     * NameNotFoundException.
     */
    private String getVersion(){
        String version = "0.0.0";
        PackageManager pm = MyApplication.getContext().getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(MyApplication.getContext().getPackageName(), 0);
            version =  info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * The ConnectivityManager comes from the first context that supplies one. Returns false when
     * there is no service or no active network, and otherwise whether the active network is
     * available.
     */
    public static boolean haveNetwork(Context context) {
        if (connectivity_manager == null) {
            connectivity_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (connectivity_manager == null) return false;
        network_info = connectivity_manager.getActiveNetworkInfo();
        if (network_info == null) {
            return false;
        } else {return network_info.isAvailable(); }
    }

    // MD5 digest as a lowercase hex string
    public String MD5(String md5) {
        byte[] dataBytes ;
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            // An empty string signals that the MD5 algorithm was unavailable.
            return "";
        }
        char[] data = md5.toCharArray();
        dataBytes = new byte[data.length];
        for (int i = 0; i < data.length; i++)
            dataBytes[i] = (byte) data[i];
        byte[] b = md.digest(dataBytes);
        StringBuffer buf = new StringBuffer();
        for (int offset = 0, bb; offset < b.length; offset++) {
            // Masking turns the signed byte into 0..255, and values under 16 get a leading zero,
            // so 0x0A gives "0a" and the result is always 32 characters.
            bb = b[offset] & 0xFF;
            if (bb < 0x10) buf.append("0");
            buf.append(Integer.toHexString(bb));
        }
        return buf.toString();
    }

    /**
     * Formats each entry as key=value on its own line inside braces, so a map {a=1, b=2} yields
     * "{\na=1,\nb=2\n}". A null or empty map yields "{}".
     */
    public String logData(Map<String, String> map) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("{");
        if (map != null && !map.isEmpty()) {
            for (Map.Entry<String, String> entity : map.entrySet()) {
                stringBuffer.append("\n");
                stringBuffer.append(entity.getKey());
                stringBuffer.append('=');
                stringBuffer.append(entity.getValue());
                stringBuffer.append(',');
            }
            // Drops the comma after the last entry.
            stringBuffer.deleteCharAt(stringBuffer.length()-1);
            stringBuffer.append("\n");
        }
        stringBuffer.append("}");
        return stringBuffer.toString();
    }

    /**
     * Each call sets the base URL only if the host parses. A first call with an unparseable host
     * leaves no base URL, and Retrofit's build then throws; on later calls the previous URL stays.
     * Retrofit also rejects a base URL whose path does not end in "/".
     */
    public void setHost(String host) {
        if (retrofit_builder == null) {
            retrofit_builder = new Retrofit.Builder();
            retrofit_builder.addConverterFactory(GsonConverterFactory.create());
            retrofit_builder.client(getClient());
            HttpUrl url = HttpUrl.parse(host);
            if (url != null) retrofit_builder.baseUrl(host);
        } else {
            HttpUrl url = HttpUrl.parse(host);
            if (url != null) retrofit_builder.baseUrl(host);
        }
        retrofit = retrofit_builder.build();
        request = retrofit.create(RequestApi.class);
    }

}
