package com.jirbo.adcolony;

/** The video activity on phones. **/
public class AdColonyFullscreen extends AdColonyVideo
{
}
