/*
 * Sends one POST with a UTF-8 body through DataDownloader's connection setup and returns the reply
 * as text.
 */
package com.jirbo.adcolony;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

class HTTPRequest
{
    /** POSTs the body and gives the answer's status line and then its body, or "" when it fails. **/
    static String post(String url, String body, String content_type)
    {
        try
        {
            HttpURLConnection connection = DataDownloader.open(url);
            try
            {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", content_type);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
                int code = connection.getResponseCode();
                // Codes of 400 and above put the body on the error stream, which can be null when
                // there is none; the body part of the result is then empty.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                if (in != null) DataDownloader.copy(in, answer, null);
                // Header field 0 is the status line, such as "HTTP/1.1 200 OK", so the first line
                // of the result is the status and the rest is the body.
                return connection.getHeaderField(0) + "\n" + answer.toString("UTF-8");
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            AdColony.logError("POST failed: " + url);
            return "";
        }
    }
}
