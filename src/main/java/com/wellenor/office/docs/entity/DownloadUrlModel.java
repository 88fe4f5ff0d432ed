package com.wellenor.office.docs.entity;

/**
 * The template API's answer to a download address request.
 */
public class DownloadUrlModel {

    public DataModel data;

    public static class DataModel {
        public String downAddr;
    }
}
