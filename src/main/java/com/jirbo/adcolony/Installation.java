/*
 * Returns a per-install id that is created once from a random UUID, written to the app's files
 * folder and read back on every call, so it survives restarts but not the app's data being
 * cleared.
 */
package com.jirbo.adcolony;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/** The device id: a random UUID made on the first launch and kept in a private file. **/
class Installation
{
    static final String filename = "INSTALLATION";

    /**
     * Synchronized so two threads can't both find the file missing and write different ids.
     */
    static synchronized String id(Context context)
    {
        File file = new File(context.getFilesDir(), filename);
        try
        {
            if (!file.exists())
            {
                FileOutputStream out = new FileOutputStream(file);
                out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
                out.close();
            }
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            byte[] bytes = new byte[(int) file.length()];
            in.readFully(bytes);
            in.close();
            return new String(bytes, "UTF-8");
        }
        catch (IOException e)
        {
            // An unreadable file is fatal rather than yielding a new id.
            throw new RuntimeException(e);
        }
    }
}
