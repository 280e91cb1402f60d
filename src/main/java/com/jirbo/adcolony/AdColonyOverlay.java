package com.jirbo.adcolony;

/** The video activity on tablets, over the app. **/
public class AdColonyOverlay extends AdColonyVideo
{
}
