/*
 * Removes a file or a whole folder tree, children first because a folder must be empty to delete;
 * listFiles gives null for plain files.
 */
package com.jirbo.adcolony;

import java.io.File;

class Dir
{
    /** Deletes a folder with all that is in it. **/
    static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children) delete(child);
        file.delete();
    }
}
