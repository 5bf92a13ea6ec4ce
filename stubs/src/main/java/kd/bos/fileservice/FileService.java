/* Stand-in for the platform's file service: opens a stored file by its URL. */
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    InputStream getInputStream(String url);
}
