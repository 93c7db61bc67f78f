/*
 * Holds permission names as string constants, so callers can refer to a field instead of retyping
 * the literal. The nested permission class only groups them.
 */
package com.ixvenor.EOP.Test;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.chongbang.EOP.permission.C2D_MESSAGE";
    public static final String DELETE_MESSAGES = "com.chongbang.EOP.permission.DELETE_MESSAGES";
    public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
    public static final String MESSAGE = "com.chongbang.EOP.push.permission.MESSAGE";
    public static final String MIPUSH_RECEIVE = "com.chongbang.EOP.permission.MIPUSH_RECEIVE";
    public static final String READ_ATTACHMENT = "com.chongbang.EOP.permission.READ_ATTACHMENT";
    public static final String READ_MESSAGES = "com.chongbang.EOP.permission.READ_MESSAGES";
    /**
     * Its value uses the com.android.permission prefix rather than the prefix shared by the other
     * custom names, and the field name copies the value's mixed casing.
     */
    public static final String RECV_OFFLine = "com.android.permission.RECV_OFFLine";
    public static final String REMOTE_CONTROL = "com.chongbang.EOP.permission.REMOTE_CONTROL";
  }
}
