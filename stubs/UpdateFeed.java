package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

/**
 * Stands in for the app's update feed (Updater.URL_STABLE / URL_BETA): a tiny file server that answers
 * GET /<name> with the file of that name in stubs/ (update.json, beta.json), else 404.
 */
public class UpdateFeed implements HttpHandler {
    final HttpServer server;

    UpdateFeed() throws Exception { server = Stubs.serve(this); }

    @Override public void handle(HttpExchange x) {
        try {
            File f = new File("stubs", new File(x.getRequestURI().getPath()).getName());
            if (!"GET".equals(x.getRequestMethod()) || !f.getName().endsWith(".json") || !f.isFile())
                Stubs.reply(x, 404, "text/plain", "not found".getBytes("UTF-8"));
            else
                Stubs.reply(x, 200, "application/json; charset=utf-8", Files.readAllBytes(f.toPath()));
        } catch (Exception e) {
            x.close();
        }
    }
}
