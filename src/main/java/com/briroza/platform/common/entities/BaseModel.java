package com.briroza.platform.common.entities;

/**
 * Server reply envelope {"ok":..,"value":..,"objValue":..}, parsed with fastjson. objValue stays
 * an Object so it comes back as a String, JSONObject or JSONArray.
 */
public class BaseModel {

    private boolean ok;
    private String value;
    private Object objValue;

    public BaseModel() {
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Object getObjValue() {
        return objValue;
    }

    public void setObjValue(Object objValue) {
        this.objValue = objValue;
    }
}
