/*
 * Appends a lowercase-hex HMAC-SHA1 of the whole URL, computed before the signature parameter is
 * added.
 */
package com.jirbo.adcolony;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class URLSigner
{
    /** Gives the url with a signature parameter: the HMAC-SHA1 of the url under the secret. **/
    static String sign(String url, String secret)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
            String signature = DataDownloader.hex(mac.doFinal(url.getBytes("UTF-8")));
            // The separator follows the query: "/p" gains ?signature=…, while "/p?a=1" gains
            // &signature=….
            return url + (url.indexOf('?') == -1 ? "?" : "&") + "signature=" + signature;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
