/*
 * Stand-in for the game portal (https://game-portal.example), a game's server that can't be had here.
 * It listens on 127.0.0.1 at the JVM's https.proxyPort and is reached as the HTTPS proxy: it answers
 * CONNECT game-portal.example:443 with 200, then serves TLS on that socket with the certificate for
 * game-portal.example in stubs/game-portal.p12, the same file the JVM trusts (javax.net.ssl.trustStore).
 * It serves POST /ghost-api/v1/characters alone and keeps the names it has created, compared without case.
 */
package portal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public final class GamePortalStub implements AutoCloseable {
  private final Set<String> names = Collections.synchronizedSet(new HashSet<>());
  private final SSLSocketFactory tls;
  private final ServerSocket server;

  public GamePortalStub() throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      store.load(input, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), null, null);
    tls = context.getSocketFactory();
    server = new ServerSocket(Integer.getInteger("https.proxyPort"), 50, InetAddress.getLoopbackAddress());
    Thread accept = new Thread(() -> {
      while (true) {
        try {
          Socket client = server.accept();
          Thread worker = new Thread(() -> serve(client), "game-portal");
          worker.setDaemon(true);
          worker.start();
        } catch (IOException closed) {
          return;
        }
      }
    }, "game-portal-listener");
    accept.setDaemon(true);
    accept.start();
  }

  /** Reads a request head up to its blank line; the request line is kept under "". */
  private static Map<String, String> head(InputStream input) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The last four bytes read, packed into an int: 0x0d0a0d0a is the blank line's \r\n\r\n.
    for (int last = 0; last != 0x0d0a0d0a; ) {
      int value = input.read();
      if (value < 0) throw new EOFException();
      bytes.write(value);
      last = last << 8 | value;
    }
    String[] lines = bytes.toString(StandardCharsets.US_ASCII).split("\r\n");
    Map<String, String> head = new HashMap<>();
    head.put("", lines[0]);
    for (String line : lines) {
      int colon = line.indexOf(':');
      if (colon > 0) head.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
    }
    return head;
  }

  private void serve(Socket client) {
    try (Socket plain = client) {
      if (!head(plain.getInputStream()).get("").startsWith("CONNECT game-portal.example:443 ")) return;
      plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
      try (SSLSocket secure = (SSLSocket) tls.createSocket(plain, "game-portal.example", 443, false)) {
        secure.setUseClientMode(false);
        Map<String, String> request = head(secure.getInputStream());
        JSONObject reply = new JSONObject();
        int code = 404;
        if (request.get("").startsWith("POST /ghost-api/v1/characters ")) {
          byte[] body = new byte[Integer.parseInt(request.get("content-length"))];
          new DataInputStream(secure.getInputStream()).readFully(body);
          String name = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("character");
          if (names.add(name.toLowerCase(Locale.ROOT))) {
            code = 201;
            reply.put("ok", true).put("message", "Personagem " + name + " criado com sucesso.");
          } else {
            code = 409;
            reply.put("ok", false).put("detail", "O nome " + name + " ja esta em uso.");
          }
        } else {
          reply.put("ok", false).put("detail", "Caminho desconhecido.");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        OutputStream output = secure.getOutputStream();
        output.write(("HTTP/1.1 " + code + " \r\nContent-Type: application/json\r\nConnection: close\r\nContent-Length: " + bytes.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        output.write(bytes);
        output.flush();
      }
    } catch (Exception error) {
      System.err.println("Game portal stand-in: " + error);
    }
  }

  @Override
  public void close() throws IOException {
    server.close();
  }
}
