/*
 * Replacement for the app's backend, which can't be had here: an HTTP server on this machine that
 * answers the POST of cat_id to Main.Passurl with {"data":[...]}, the videos of that category in
 * stubs/videos.json; an unknown category gets an empty array.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;

public class BackendServer
{
    /** Serves at the host, port and path of listUrl. */
    public static HttpServer start(String listUrl) throws IOException
    {
        final JsonObject videos = JsonParser.parseString(Files.readString(Paths.get("stubs/videos.json"))).getAsJsonObject();
        URI uri = URI.create(listUrl);
        HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                String catId = "";
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&"))
                {
                    String[] nameValue = pair.split("=", 2);
                    if (nameValue.length == 2 && nameValue[0].equals("cat_id"))
                    {
                        catId = URLDecoder.decode(nameValue[1], "UTF-8");
                    }
                }
                JsonObject reply = new JsonObject();
                reply.add("data", videos.has(catId) ? videos.get(catId) : new JsonArray());
                byte[] body = reply.toString().getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        return server;
    }
}
