// Stand-in for the host platform's file service factory (kd.bos): one service over a temporary folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class FileServiceFactory {
    private static FileService service;

    public static synchronized FileService getAttachmentFileService() {
        if (service == null) {
            try {
                service = new FileService(Files.createTempDirectory("standin-files"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return service;
    }
}
