/*
 * Holds one news item as six string fields with direct getters and setters, no defaults and no
 * checks, so every field is null until set. The fields have package-private access, so other
 * classes in this package can read or write them without going through the accessors.
 */
package com.ixvenor.EOP.module.bdoActivity.model;

import java.io.Serializable;

public class BDONews implements Serializable {

	String id;

	String type;

	String docsubject;

	String doccreatedate;

	String istop;
	
	String doccreateuser;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDocsubject() {
		return docsubject;
	}

	public void setDocsubject(String docsubject) {
		this.docsubject = docsubject;
	}

	public String getDoccreatedate() {
		return doccreatedate;
	}

	public void setDoccreatedate(String doccreatedate) {
		this.doccreatedate = doccreatedate;
	}

	public String getIstop() {
		return istop;
	}

	public void setIstop(String istop) {
		this.istop = istop;
	}

	public String getDoccreateuser() {
		return doccreateuser;
	}

	public void setDoccreateuser(String doccreateuser) {
		this.doccreateuser = doccreateuser;
	}

	/**
	 * Prints all six fields in bracket form, with unset fields shown as null, e.g. BDONews [id=7,
	 * type=null, ...].
	 */
	@Override
	public String toString() {
		return "BDONews [id=" + id + ", type=" + type + ", docsubject=" + docsubject
				+ ", doccreatedate=" + doccreatedate + ", istop=" + istop + ", doccreateuser=" + doccreateuser + "]";
	}

	
}
