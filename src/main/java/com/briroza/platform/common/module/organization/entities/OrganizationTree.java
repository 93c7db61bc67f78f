package com.briroza.platform.common.module.organization.entities;

/**
 * One org unit, parsed with fastjson. flags tells the sync whether to insert, update or delete it.
 */
public class OrganizationTree {

    private String id;
    private String objname;
    /** Name in the other language (English). */
    private String objNameML;
    private String parentId;
    private String flags;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjname() {
        return objname;
    }

    public void setObjname(String objname) {
        this.objname = objname;
    }

    public String getObjNameML() {
        return objNameML;
    }

    public void setObjNameML(String objNameML) {
        this.objNameML = objNameML;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getFlags() {
        return flags;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }
}
