/*
 * Builds the result popup on the handler's thread, its text joining amount, name and a full stop.
 */
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Message;

/** Opens the result popup for a completed V4VC play; msg.obj is the ad. **/
class OnVCSuccessHandler extends Handler
{
    public void handleMessage(Message msg)
    {
        new AdColonyDialog(AdColonyVideoAd.vc_amount + " " + AdColonyVideoAd.vc_name + ".", AdColonyDialog.post_popup, (AdColonyVideoAd) msg.obj);
    }
}
