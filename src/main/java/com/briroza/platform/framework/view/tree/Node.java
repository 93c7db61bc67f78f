package com.briroza.platform.framework.view.tree;

/**
 * A person in the organisation tree. id and userId are two different user ids of the same person.
 */
public class Node {

    private String id;
    private String userId;
    private String empCname;
    private String empName_en;
    private String empAdname;

    public Node(String id, String userId, String empCname, String empName_en, String empAdname) {
        this.id = id;
        this.userId = userId;
        this.empCname = empCname;
        this.empName_en = empName_en;
        this.empAdname = empAdname;
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public String getEmpCname() {
        return empCname;
    }

    public String getEmpName_en() {
        return empName_en;
    }

    public String getEmpAdname() {
        return empAdname;
    }
}
