package com.jallaren.antivirussc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import standin.StandInServer;

/** Starts the stand-in server on a free port of this machine, on a copy of its data folder. */
public final class StandIn {
    public static File dataDir;

    private StandIn() {
    }

    public static StandInServer start() throws IOException {
        Path src = Paths.get("stubs/server/data");
        Path dst = Files.createTempDirectory("standin");
        try (Stream<Path> paths = Files.walk(src)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = dst.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        dataDir = dst.toFile();
        StandInServer server = new StandInServer(0, dataDir);
        String base = "http://127.0.0.1:" + server.port();
        Value.AppServerURL = base + StandInServer.APP_PATH;
        Value.UpdateServerURL = base + StandInServer.UPDATE_PATH;
        Value.ContactServerURL = base + StandInServer.CONTACT_PATH;
        Value.UserServerURL = base + StandInServer.USER_PATH;
        return server;
    }

    /** Stops the server and removes its data folder copy. */
    public static void stop(StandInServer server) throws IOException {
        server.stop();
        try (Stream<Path> paths = Files.walk(dataDir.toPath())) {
            paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
