/*
 * Backend answer with a status code, a message and a user; VipActivity treats 200 as success.
 */
package com.wellenor.office.docs.loginAndVip.model;

public class ApiModel {

    private int code;
    private String msg;
    private User obj;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public User getObj() {
        return obj;
    }
}
