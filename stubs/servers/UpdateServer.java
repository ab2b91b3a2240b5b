// Stand-in for the content server at UpdateService.DOWNLOAD_BASE_URL, which cannot be had here:
// it serves the files of a folder and answers dloads_ts.txt with a manifest made from that folder.
package servers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import fi.iki.elonen.SimpleWebServer;

public class UpdateServer extends SimpleWebServer {

    public static final String MANIFEST = "/dloads_ts.txt";

    private final File root;

    public UpdateServer(int port, File root) {
        super("127.0.0.1", port, root, true);
        this.root = root;
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (!session.getUri().equals(MANIFEST)) {
            return super.serve(session);
        }
        try {
            return newFixedLengthResponse(Response.Status.OK, "text/plain", manifest());
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", e.toString());
        }
    }

    // One line a file: last modified in seconds since 1970, path relative to the folder, size in bytes
    private String manifest() throws IOException {
        List<Path> files;
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            files = paths.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        StringBuilder manifest = new StringBuilder();
        for (Path file : files) {
            String path = root.toPath().relativize(file).toString().replace(File.separatorChar, '/');
            manifest.append(Files.getLastModifiedTime(file).toMillis() / 1000).append(' ')
                    .append(path).append(' ').append(Files.size(file)).append('\n');
        }
        return manifest.toString();
    }
}
