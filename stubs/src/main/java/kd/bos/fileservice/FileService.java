// Stand-in for the host platform's file service (kd.bos): files kept in a temporary folder, each upload in a folder of
// its own; a url is a path.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import kd.bos.exception.KDException;

public class FileService {
    private final Path root;
    private final java.util.concurrent.atomic.AtomicInteger uploads = new java.util.concurrent.atomic.AtomicInteger();

    FileService(Path root) {
        this.root = root;
    }

    private Path path(String url) {
        return root.resolve(url.startsWith("/") && !Files.exists(Paths.get(url)) ? url.substring(1) : url);
    }

    /** Keeps the stream's content under the given path, in a folder of its own, and returns its url (a url per upload). */
    public String upload(String path, InputStream in) {
        try {
            Path file = path(uploads.incrementAndGet() + "/" + path);
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return file.toString();
        } catch (IOException e) {
            throw new KDException("upload failed: " + path + ": " + e.getMessage());
        }
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(path(url));
        } catch (IOException e) {
            throw new KDException("no file at " + url);
        }
    }
}
