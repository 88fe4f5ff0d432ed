package com.wellenor.office.docs.entity;

import java.io.Serializable;
import java.util.List;

/**
 * One page of the template API's list answer.
 */
public class TemplateModel {

    public List<DataModel> data;

    /**
     * One template; passed to TemplateDetailsActivity as an intent extra.
     */
    public static class DataModel implements Serializable {
        public int id;
        public String title;
        public CoverModel cover;
    }

    public static class CoverModel implements Serializable {
        public String imgUrl;
    }
}
