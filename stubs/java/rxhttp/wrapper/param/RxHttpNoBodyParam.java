// Replaces the RxHttp library's GET request builder (RxHttp is not on Maven Central).
package rxhttp.wrapper.param;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class RxHttpNoBodyParam extends RxHttp<RxHttpNoBodyParam> {
    private final HttpUrl.Builder query;

    RxHttpNoBodyParam(String url) {
        super(url);
        query = this.url.newBuilder();
    }

    @Override
    public RxHttpNoBodyParam add(String key, Object value) {
        query.addQueryParameter(key, String.valueOf(value));
        return this;
    }

    @Override
    protected Request buildRequest() {
        return new Request.Builder().url(query.build()).get().build();
    }
}
