/*
 * Backend answer of which only the status code is kept.
 */
package com.wellenor.office.docs.loginAndVip.model;

public class VipConfigModel {

    private int code;

    public int getCode() {
        return code;
    }
}
