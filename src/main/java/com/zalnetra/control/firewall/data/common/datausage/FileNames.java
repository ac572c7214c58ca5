/*
 * Declares two operations for subclasses: nextFile supplies a File, and fixup maps a File to
 * another.
 */
package com.zalnetra.control.firewall.data.common.datausage;

import java.io.File;

public abstract class FileNames {
    public abstract File nextFile();
    
    public abstract File fixup(File file); 
}
