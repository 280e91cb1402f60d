/*
 * Displays a web page full-screen: onCreate makes a WebView the whole content and loads the static
 * url, so callers must set url before starting the activity.
 */
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows the end screen's info or buy link. **/
public class AdColonyBrowser extends Activity
{
    static String url;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        WebView web_view = new WebView(this);
        setContentView(web_view);
        web_view.loadUrl(url);
    }
}
