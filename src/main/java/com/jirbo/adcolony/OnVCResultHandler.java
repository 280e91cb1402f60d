/*
 * Passes each message's what to AdColony.onV4VCResult on the thread this handler runs on.
 */
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Message;

/** Brings a V4VC result to the main thread: msg.what is the number of rewards, 0 for a refusal. **/
class OnVCResultHandler extends Handler
{
    public void handleMessage(Message msg)
    {
        AdColony.onV4VCResult(msg.what);
    }
}
