/*
 * Fetches text over HTTP with OkHttp, building a fresh client with 15-second connect, write and
 * read timeouts for every request. getFromServer does a GET with an optional Referer and with
 * cookies shared with the WebView's CookieManager. When it throws, it retries the same URL through
 * HttpURLConnection in getFromUrlConnection. The other methods send multipart form posts, or GETs
 * with extra headers and query parameters. Each returns the response body as a string, including
 * bodies of error statuses, and null for a null URL, a missing body or a caught exception; the
 * calls block, so they must run off the main thread.
 */
package unnamed;

import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpHelper {

    private static final String logTag = "hu";
    private static HttpHelper instance;

    /**
     * The helper has no instance fields, so the shared instance only saves allocations.
     */
    public static HttpHelper getInstance() {
        if (instance == null)
            instance = new HttpHelper();
        return instance;
    }

    public String getFromServer(String url, String referer) {

        if (url != null) {
            try {

                // Cookies are shared with the WebView cookie store
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS).retryOnConnectionFailure(true).cookieJar(new CookieJar() {
                            // Each cookie is stored in its full Set-Cookie form, attributes
                            // included, under the URL it came from.
                            @Override
                            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                                CookieManager cookieManager = CookieManager.getInstance();
                                for (Cookie cookie : cookies)
                                    cookieManager.setCookie(url.toString(), cookie.toString());
                            }

                            @Override
                            public List<Cookie> loadForRequest(HttpUrl url) {
                                CookieManager cookieManager = CookieManager.getInstance();
                                List<Cookie> cookies = new ArrayList<>();
                                // getCookie returns null when nothing is stored for the URL, which
                                // gives an empty list.
                                if (cookieManager.getCookie(url.toString()) != null) {
                                    String[] temp = cookieManager.getCookie(url.toString()).split("[,;]");
                                    for (int i = 0; i < temp.length; i++)
                                        cookies.add(Cookie.parse(url, temp[i].trim()));
                                }
                                return cookies;
                            }
                        }).build();

                Request.Builder builder = new Request.Builder();

                builder.url(url);
                if (referer != null)
                    builder.addHeader("Referer", referer);

                Request request = builder.build();

                Response response = client.newCall(request).execute();

                ResponseBody responseBody = response.body();

                if (responseBody != null) {
                    // string() reads the whole body into memory and closes it, so it can be called
                    // only once per response.
                    return responseBody.string();
                }

            } catch (Exception e) {
                Log.e(logTag, "getResponseFromServer: " + e.getMessage());
                // The fallback runs for every exception, including timeouts and malformed URLs,
                // and its result, which may be null, is returned as it is.
                return getFromUrlConnection(url, referer);
            }
        }

        return null;
    }

    /**
     * Posts one multipart form field, with the value before the key in the parameters:
     * postFormData(url, "42", "id") sends id=42. This client has no cookie jar, and failures are
     * only logged, with no fallback.
     */
    public String postFormData(String url, String value, String key) {

        if (url != null) {
            try {
                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS).retryOnConnectionFailure(true).build();

                MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart(key, value).build();

                Request.Builder builder = new Request.Builder();

                builder.url(url);

                builder.post(requestBody);

                Request request = builder.build();

                Response response = client.newCall(request).execute();

                ResponseBody responseBody = response.body();
                if (responseBody != null)
                    return responseBody.string();
            } catch (Exception e) {
                Log.e(logTag, "postDataToServerWithPara: " + e.getMessage());
            }
        }

        return null;
    }

    /**
     * Headers are added with addHeader, so a name already on the request gets a second value
     * rather than being replaced.
     */
    public String getWithParams(String url, HashMap<String, String> headerParams, HashMap<String, String> dataParams) {

        if (url != null) {
            try {

                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS).retryOnConnectionFailure(true).build();

                Request.Builder builder = new Request.Builder();

                builder.url(url);

                if (headerParams != null) {
                    for (String key : headerParams.keySet())
                        builder.addHeader(key, headerParams.get(key));
                }

                if (dataParams != null) {
                    // Parameters are appended to any query already in the URL, in HashMap
                    // iteration order: ".../search?x=1" with {q: "naruto"} becomes
                    // ".../search?x=1&q=naruto". HttpUrl.get throws for a URL that is not http or
                    // https, which is caught and gives null.
                    HttpUrl.Builder dataBuilder = HttpUrl.get(url).newBuilder();
                    for (String key : dataParams.keySet())
                        dataBuilder.addQueryParameter(key, dataParams.get(key));
                    builder.url(dataBuilder.build());
                }

                Request request = builder.build();

                Response response = client.newCall(request).execute();

                ResponseBody responseBody = response.body();

                if (responseBody != null) {
                    return responseBody.string();
                }

            } catch (Exception e) {
                Log.e(logTag, "getDataFromServer: " + e.getMessage());
            }
        }

        return null;
    }

    /**
     * With null dataParams no body is set and the request goes out as a GET. An empty map makes
     * MultipartBody build throw because it has no parts, which is caught and gives null.
     */
    public String postWithParams(String url, HashMap<String, String> headerParams, HashMap<String, String> dataParams) {

        if (url != null) {
            try {

                OkHttpClient client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS).retryOnConnectionFailure(true).build();

                Request.Builder builder = new Request.Builder();

                builder.url(url);

                if (headerParams != null) {
                    for (String key : headerParams.keySet())
                        builder.addHeader(key, headerParams.get(key));
                }

                if (dataParams != null) {
                    MultipartBody.Builder dataBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                    for (String key : dataParams.keySet())
                        dataBuilder.addFormDataPart(key, dataParams.get(key));
                    builder.post(dataBuilder.build());
                }

                Request request = builder.build();

                Response response = client.newCall(request).execute();

                ResponseBody responseBody = response.body();

                if (responseBody != null) {
                    return responseBody.string();
                }

            } catch (Exception e) {
                Log.e(logTag, "postDataToServer: " + e.getMessage());
            }
        }

        return null;
    }

    /**
     * Uses the platform's default timeouts and no shared cookies. A non-2xx status makes
     * getInputStream throw an IOException, which is logged and gives null.
     */
    public String getFromUrlConnection(String url, String referer) {
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("GET");
            if (referer != null)
                urlConnection.setRequestProperty("Referer", referer);
            return readStream(new BufferedInputStream(urlConnection.getInputStream()));
        } catch (MalformedURLException e1) {
            Log.e(logTag, "MalformedURLException: " + e1.getMessage());
        } catch (ProtocolException e2) {
            Log.e(logTag, "ProtocolException: " + e2.getMessage());
        } catch (IOException e3) {
            Log.e(logTag, "IOException: " + e3.getMessage());
        } catch (Exception e4) {
            Log.e(logTag, "Exception: " + e4.getMessage());
        }
        return null;
    }

    /**
     * Reads line by line in the platform default charset and appends '\n' after each line, so
     * "\r\n" endings become "\n" and non-empty output always ends with a newline. On a read error
     * it returns what was read so far, and the stream is closed in every case.
     */
    private String readStream(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
