/*
 * Fetches HTTP resources with the library's timeouts, either returning a whole body or, run as a
 * task, saving one file. run writes to a sibling .part file, hashes the bytes as copy streams
 * them, and only after the SHA-1 matches renames it over the target, so a failed or corrupt
 * download never replaces the file already there. The caller reads success and the updated
 * timestamp once run returns.
 */
package com.jirbo.adcolony;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Downloads over HTTP: a whole body into memory, or a file into the ADC folder, asking with
 * If-Modified-Since and checking the SHA-1 hash of what it gets.
 */
class DataDownloader implements Runnable
{
    String url;
    String filepath;
    String sha1_hash;
    /**
     * In: the Last-Modified time of the copy on disk, 0 if none; out: the server's Last-Modified
     * after a fresh download, unchanged after a 304.
     */
    long timestamp;
    /**
     * Stays false on any failure; true after a 304 or after a verified, renamed download.
     */
    boolean success;

    DataDownloader(String url_in, String filepath_in, long timestamp_in, String sha1_hash_in)
    {
        url = url_in;
        filepath = filepath_in;
        timestamp = timestamp_in;
        sha1_hash = sha1_hash_in;
    }

    static HttpURLConnection open(String url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(AdColony.timeout_ms);
        connection.setReadTimeout(AdColony.timeout_ms);
        return connection;
    }

    /** The body of a GET, or null when it fails or answers other than 200. **/
    static byte[] download(String url)
    {
        try
        {
            HttpURLConnection connection = open(url);
            try
            {
                if (connection.getResponseCode() != 200) return null;
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                copy(connection.getInputStream(), body, null);
                return body.toByteArray();
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            AdColony.logError("Download failed: " + url);
            return null;
        }
    }

    static void copy(InputStream in, OutputStream out, MessageDigest digest) throws IOException
    {
        byte[] buffer = new byte[8192];
        // read gives -1 only at the end of the stream, and n can be smaller than the buffer, so
        // only the first n bytes are written and hashed.
        for (int n = in.read(buffer); n != -1; n = in.read(buffer))
        {
            out.write(buffer, 0, n);
            if (digest != null) digest.update(buffer, 0, n);
        }
        // Closes the input but leaves out open for the caller.
        in.close();
    }

    static String hex(byte[] bytes)
    {
        StringBuilder text = new StringBuilder();
        // Masking stops sign extension, so byte -1 prints as ff and every byte takes exactly two
        // digits.
        for (byte b : bytes) text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }

    public void run()
    {
        File file = new File(filepath);
        File part = new File(filepath + ".part");
        try
        {
            HttpURLConnection connection = open(url);
            try
            {
                // Asks conditionally only when there is a file to keep; otherwise a 304 would
                // report success with nothing on disk.
                if (timestamp != 0 && file.exists()) connection.setIfModifiedSince(timestamp);
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_NOT_MODIFIED)
                {
                    success = true;
                    return;
                }
                if (code != HttpURLConnection.HTTP_OK)
                {
                    AdColony.logError("Download of " + url + " answered " + code);
                    return;
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                FileOutputStream out = new FileOutputStream(part);
                try
                {
                    copy(connection.getInputStream(), out, digest);
                }
                finally
                {
                    out.close();
                }
                // A null or empty expected hash skips the check.
                if (sha1_hash != null && sha1_hash.length() > 0 && !sha1_hash.equalsIgnoreCase(hex(digest.digest())))
                {
                    AdColony.logError("SHA-1 mismatch for " + url);
                    return;
                }
                if (!part.renameTo(file)) return;
                // getLastModified gives 0 when the answer has no Last-Modified header, which this
                // class treats as having no timestamp.
                timestamp = connection.getLastModified();
                success = true;
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            AdColony.logError("Download failed: " + url);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            // Runs on every path; after a successful rename the .part file no longer exists and
            // nothing is deleted.
            part.delete();
        }
    }
}
