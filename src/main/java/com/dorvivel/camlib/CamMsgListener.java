/*
 * Callback interface through which camera events arrive as Android Message objects.
 */
package com.dorvivel.camlib;

import android.os.Message;

public interface CamMsgListener {

	void cameraMsg(Message msg);
}
