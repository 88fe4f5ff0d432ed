/*
 * Single-method callback that delivers one result of type T.
 */
package com.wellenor.office.docs.util.upload;

public interface UploadCallback<T> {
    void onResult(T result);
}
