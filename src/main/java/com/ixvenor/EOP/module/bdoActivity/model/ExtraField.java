package com.ixvenor.EOP.module.bdoActivity.model;

import java.io.Serializable;

/**
 * One custom sign-up field of an activity: its name, whether it is required (1) or not (0), and
 * the value a user entered for it.
 */
public class ExtraField implements Serializable {

    private String id;
    private String fieldName;
    private String fieldValue;
    private int required;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public int getRequired() {
        return required;
    }

    public void setRequired(int required) {
        this.required = required;
    }
}
