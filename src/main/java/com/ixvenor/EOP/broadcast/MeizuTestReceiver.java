/*
 * Takes all push handling from its superclass unchanged and adds no members of its own.
 */
package com.ixvenor.EOP.broadcast;

import org.android.agoo.mezu.MeizuPushReceiver;

public class MeizuTestReceiver extends MeizuPushReceiver{

}
