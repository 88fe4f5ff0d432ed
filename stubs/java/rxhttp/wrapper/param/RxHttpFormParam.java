// Replaces the RxHttp library's form POST request builder (RxHttp is not on Maven Central).
package rxhttp.wrapper.param;

import java.io.File;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Builds a form POST: fields go URL-encoded unless a file was added, when buildRequest appends
 * them to the multipart after the files.
 */
public class RxHttpFormParam extends RxHttp<RxHttpFormParam> {
    private final FormBody.Builder form = new FormBody.Builder();
    /** Set once a file is added: the form then goes as multipart. */
    private MultipartBody.Builder multipart;

    RxHttpFormParam(String url) {
        super(url);
    }

    @Override
    public RxHttpFormParam add(String key, Object value) {
        form.add(key, String.valueOf(value));
        return this;
    }

    public RxHttpFormParam addFile(String key, File file) {
        if (multipart == null) {
            multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        }
        multipart.addFormDataPart(key, file.getName(), RequestBody.create(file, MediaType.get("application/octet-stream")));
        return this;
    }

    @Override
    protected Request buildRequest() {
        FormBody fields = form.build();
        if (multipart == null) {
            return new Request.Builder().url(url).post(fields).build();
        }
        for (int i = 0; i < fields.size(); i++) {
            multipart.addFormDataPart(fields.name(i), fields.value(i));
        }
        return new Request.Builder().url(url).post(multipart.build()).build();
    }
}
