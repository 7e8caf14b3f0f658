// Stand-in for the address lookup server, which can't be had here. Plain Java, no Android: it
// serves {"status":"success","data":{"encrypted_url":E}} on localhost at the port that the app's
// address_urls name, where E is the site address it was given, encrypted with the cipher, key and
// IV of crypto.UrlCipher. Run by hand: java stubs/LookupServer.java <address>
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class LookupServer {
    public static final int PORT = 8765;
    public static final String KEY = "okavWebappUrlKey";
    public static final String IV = "okavWebappUrlIv0";

    public static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static HttpServer start(String address) throws Exception {
        byte[] body = ("{\"status\":\"success\",\"data\":{\"encrypted_url\":\"" + encrypt(address) + "\"}}")
                .getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(args[0]);
        System.out.println("Lookup stand-in on http://localhost:" + PORT + "/ serving " + args[0]);
    }
}
