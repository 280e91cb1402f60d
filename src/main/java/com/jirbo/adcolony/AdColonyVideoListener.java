package com.jirbo.adcolony;

/**
 * The finished callback also comes when show refuses to play, with no start callback before it.
 */
public interface AdColonyVideoListener
{
    /** AdColony will invoke the onAdColonyVideoStarted method of your AdColonyVideoListener when video ad playback commences. **/
    void onAdColonyVideoStarted();

    /** AdColony will invoke the onAdColonyVideoFinished method of your AdColonyVideoListener when video ad playback ends or fails to commence. **/
    void onAdColonyVideoFinished();
}
