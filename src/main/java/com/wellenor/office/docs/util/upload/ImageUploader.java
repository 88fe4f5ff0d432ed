package com.wellenor.office.docs.util.upload;

import java.io.File;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import rxhttp.wrapper.param.RxHttp;

/**
 * Uploads pictures to the backend's api/uploadImage (one "file" part each).
 */
public final class ImageUploader {
    private static final ImageUploader INSTANCE = new ImageUploader();

    public static ImageUploader getInstance() {
        return INSTANCE;
    }

    /** Calls back on the main thread with the uploaded files' addresses, or null on failure. */
    public void uploadImages(List<String> paths, UploadCallback<List<String>> callback) {
        UploadParam param = new UploadParam();
        for (String path : paths) {
            File file = new File(path);
            param.body.addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.get("application/octet-stream")));
        }
        param.asClass(Answer.class).observeOn(AndroidSchedulers.mainThread()).subscribe(
                answer -> callback.onResult(answer.code == 200 ? answer.obj : null),
                error -> callback.onResult(null));
    }

    private static final class Answer {
        int code;
        List<String> obj;
    }

    private static final class UploadParam extends RxHttp<UploadParam> {
        final MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);

        UploadParam() {
            super("api/uploadImage");
        }

        @Override
        public UploadParam add(String key, Object value) {
            body.addFormDataPart(key, String.valueOf(value));
            return this;
        }

        @Override
        protected Request buildRequest() {
            return new Request.Builder().url(url).post(body.build()).build();
        }
    }
}
