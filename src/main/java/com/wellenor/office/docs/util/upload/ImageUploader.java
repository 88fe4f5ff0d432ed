package com.wellenor.office.docs.util.upload;

import java.io.File;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import rxhttp.wrapper.param.RxHttp;
import rxhttp.wrapper.param.RxHttpFormParam;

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
        RxHttpFormParam param = RxHttp.postForm("api/uploadImage");
        for (String path : paths) {
            param.addFile("file", new File(path));
        }
        param.asClass(Answer.class).observeOn(AndroidSchedulers.mainThread()).subscribe(
                answer -> callback.onResult(answer.code == 200 ? answer.obj : null),
                error -> callback.onResult(null));
    }

    private static final class Answer {
        int code;
        List<String> obj;
    }
}
