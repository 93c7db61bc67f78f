package com.briroza.platform.common.entities;

/**
 * Token check fields of a reply: type "0" with a message means the token expired.
 */
public class TokenBean {

    private String message;
    private String type;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
