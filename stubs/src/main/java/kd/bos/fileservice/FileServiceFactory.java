/* Stand-in for the platform's file service factory: the attachment service reads a URL as a local file path. */
package kd.bos.fileservice;

import java.io.FileInputStream;
import java.io.IOException;

public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        return url -> {
            try {
                return new FileInputStream(url);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        };
    }
}
