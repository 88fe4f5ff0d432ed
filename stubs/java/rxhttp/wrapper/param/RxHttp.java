// Replaces the RxHttp library (not on Maven Central): requests on OkHttp, answers as RxJava 3 Observables.
package rxhttp.wrapper.param;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** A request being built; relative urls resolve against the domain given to {@link #init}. */
public abstract class RxHttp<R extends RxHttp<R>> {
    private static OkHttpClient client = new OkHttpClient();
    private static HttpUrl defaultDomain;
    private static final Gson GSON = new Gson();

    protected final HttpUrl url;

    protected RxHttp(String url) {
        this.url = defaultDomain == null ? HttpUrl.get(url) : defaultDomain.resolve(url);
    }

    public static void init(OkHttpClient okHttpClient, String domain) {
        client = okHttpClient;
        defaultDomain = HttpUrl.get(domain);
    }

    public static RxHttpNoBodyParam get(String url) {
        return new RxHttpNoBodyParam(url);
    }

    public static RxHttpFormParam postForm(String url) {
        return new RxHttpFormParam(url);
    }

    /** GET: a query parameter; form POST: a form field. */
    public abstract R add(String key, Object value);

    protected abstract Request buildRequest();

    /** Emits the body parsed as {@code type}; a non-2xx answer or an IO/parse error goes to onError. */
    public <T> Observable<T> asClass(Class<T> type) {
        return execute(response -> GSON.fromJson(response.body().charStream(), type));
    }

    /** Writes the body to {@code destPath} and emits the path; a failed download leaves no file. */
    public Observable<String> asDownload(String destPath) {
        return execute(response -> {
            File file = new File(destPath);
            try (InputStream in = response.body().byteStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                file.delete();
                throw e;
            }
            return destPath;
        });
    }

    private interface BodyReader<T> {
        T read(Response response) throws Exception;
    }

    private <T> Observable<T> execute(BodyReader<T> reader) {
        return Observable.fromCallable(() -> {
            try (Response response = client.newCall(buildRequest()).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " " + response.request().url());
                }
                return reader.read(response);
            }
        }).subscribeOn(Schedulers.io());
    }
}
