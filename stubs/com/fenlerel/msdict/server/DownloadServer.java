package com.fenlerel.msdict.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the dictionary download server: a small HTTP server on this machine. It serves
 * each dictionary folder under its root, whole, as "<folder>.zip"; HEAD gives the zip's size.
 */
public class DownloadServer {
    private final HttpServer server;

    public DownloadServer(final File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String name = exchange.getRequestURI().getPath().substring(1);
                File folder = new File(root, name.replaceFirst("\\.zip$", ""));
                if (!name.endsWith(".zip") || !folder.isDirectory()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] zip = zip(folder);
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(zip.length));
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                exchange.sendResponseHeaders(200, head ? -1 : zip.length);
                if (!head) {
                    OutputStream out = exchange.getResponseBody();
                    out.write(zip);
                    out.close();
                }
                exchange.close();
            }
        });
    }

    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (File file : folder.listFiles()) {
            zip.putNextEntry(new ZipEntry(file.getName()));
            zip.write(Files.readAllBytes(file.toPath()));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address for the app's "download_server" setting. */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }
}
