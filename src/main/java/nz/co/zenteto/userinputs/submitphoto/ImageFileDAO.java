/*
 * Wraps a storage path in a File object without reading the disk.
 */
package nz.co.zenteto.userinputs.submitphoto;

import java.io.File;

public class ImageFileDAO {

    public static File loadFileFromStorage(String filePath) {
        return new File(filePath);
    }
}
