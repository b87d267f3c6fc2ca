/*
 * Callback that receives the name of a directory reported as changed.
 */
package com.mellario.io;

public interface DirChangeListener {
    public void         onDirChanged (String  dirName);
}
