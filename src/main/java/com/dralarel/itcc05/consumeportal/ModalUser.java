/*
 * Plain holder for a user id and a mobile number, both null until set.
 */
package com.dralarel.itcc05.consumeportal;

public class ModalUser {
    private String userId;
    private String mobile;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
