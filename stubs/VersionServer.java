// Stand-in for the app's version server, which can't be had here: a small working replacement
// on the JDK alone. Usage: java stubs/VersionServer.java [port] [latest version code]
import com.sun.net.httpserver.*;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.*;
import javax.crypto.Cipher;
import javax.crypto.spec.*;

public class VersionServer {
    static final byte[] KEY = "prvserver-aes-16".getBytes(); // as SplashActivity.keyBytes

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int latest = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/prefetch", x -> {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            reply(x, 200, Base64.getEncoder().encodeToString(iv));
        });
        server.createContext("/check", x -> {
            String body;
            try {
                String request = new String(x.getRequestBody().readAllBytes()).replace("\\/", "/");
                byte[] iv = Base64.getDecoder().decode(field(request, "iv"));
                String json = new String(aes(Cipher.DECRYPT_MODE, iv, Base64.getDecoder().decode(field(request, "payload"))));
                String u = "{\"u\":" + (Integer.parseInt(field(json, "vc")) < latest) + "}";
                body = "{\"payload\":\"" + Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, iv, u.getBytes())) + "\"}";
            } catch (Exception e) {
                reply(x, 400, "unreadable request");
                return;
            }
            reply(x, 200, body);
        });
        server.start();
        System.out.println("version server on port " + port + ", latest " + latest);
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    static byte[] aes(int mode, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    static void reply(HttpExchange x, int code, String body) throws java.io.IOException {
        x.sendResponseHeaders(code, body.length());
        x.getResponseBody().write(body.getBytes());
        x.close();
    }
}
