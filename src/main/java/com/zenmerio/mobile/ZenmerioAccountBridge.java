/*
 * Runs a loopback-only HTTP endpoint that takes form-encoded POSTs to /bridge, checks a random
 * per-instance token, and for create_character forwards account, password and character name as
 * JSON to a remote HTTPS service, answering with a form-encoded ok/message pair. The constructor
 * makes the token; start binds the socket, writes port and token into a Lua file in app-private
 * storage for the local caller, and launches a listener thread that gives each connection to its
 * own worker running handle. The clients set is shared by the listener, workers and close. Calling
 * close sets the flag, closes the server socket so accept fails and the loop ends, then closes
 * every open client.
 */
package com.zenmerio.mobile;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class ZenmerioAccountBridge implements AutoCloseable {
  private static final int PORT = 27273;
  private static final String HOST = "127.0.0.1";
  /**
   * Names start with a letter, followed by 2 to 19 letters, spaces or hyphens, so 3 to 20
   * characters in all; "Ab" fails, "Ana Li" passes.
   */
  private static final String CHARACTER_PATTERN = "[A-Za-z][A-Za-z -]{2,19}";
  /**
   * 64 lowercase hex characters from 32 random bytes, published through session.lua and compared
   * against each request's _bridge_token field.
   */
  private final String token;
  /**
   * Iteration and check-then-add still lock on the set explicitly, because the synchronized
   * wrapper only guards single calls.
   */
  private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<>());
  private ServerSocket server;
  /**
   * Volatile so the listener thread sees a close made from another thread.
   */
  private volatile boolean closed;

  public ZenmerioAccountBridge() {
    byte[] random = new byte[32];
    new SecureRandom().nextBytes(random);
    StringBuilder value = new StringBuilder();
    // Masking with 255 turns a signed byte into 0 to 255, so byte -1 prints as "ff" rather than
    // eight hex digits.
    for (byte item : random) value.append(String.format(Locale.ROOT, "%02x", item & 255));
    token = value.toString();
  }

  public void start(Context context) throws IOException {
    // Bound to loopback with backlog 4; if the port is taken this throws before the configuration
    // file is written.
    server = new ServerSocket(PORT, 4, InetAddress.getByName(HOST));
    File directory = new File(context.getFilesDir(), "zenmerio_runtime");
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Private configuration unavailable");
    try (FileOutputStream output = new FileOutputStream(new File(directory, "session.lua"))) {
      // The token is pure hex, so it can sit inside the Lua string literal without escaping.
      String configuration = "return {port=" + PORT + ",token=\"" + token + "\"}\n";
      output.write(configuration.getBytes(StandardCharsets.US_ASCII));
    }
    Thread accept = new Thread(() -> {
      while (!closed) {
        try {
          Socket client = server.accept();
          // A stalled client times out after 15 seconds, the exception lands in handle, and its
          // slot is released.
          client.setSoTimeout(15000);
          synchronized (clients) {
            // Caps concurrent workers at four; extra connections are closed with no response.
            if (clients.size() >= 4) {
              client.close();
              continue;
            }
            clients.add(client);
          }
          Thread worker = new Thread(() -> handle(client), "zenmerio-account");
          worker.setDaemon(true);
          worker.start();
        } catch (IOException ignored) {
          break;
        }
      }
    }, "zenmerio-account-listener");
    accept.setDaemon(true);
    accept.start();
  }

  /**
   * Turns end of stream into EOFException so the header loop need not test for -1.
   */
  private static int next(InputStream input) throws IOException {
    int value = input.read();
    if (value < 0) throw new EOFException();
    return value;
  }

  private void handle(Socket client) {
    String status = "0";
    String message = "Nao foi possivel concluir a solicitacao.";
    try {
      InputStream input = client.getInputStream();
      ByteArrayOutputStream header = new ByteArrayOutputStream();
      int marker = 0;
      while (header.size() < 16384) {
        int value = next(input);
        header.write(value);
        // Track the \r\n\r\n sequence that ends the headers.
        if (marker == 0 && value == '\r') marker = 1;
        else if (marker == 1 && value == '\n') marker = 2;
        else if (marker == 2 && value == '\r') marker = 3;
        else if (marker == 3 && value == '\n') marker = 4;
        else marker = 0;
        if (marker == 4) break;
      }
      // Reached when 16384 bytes arrive without the blank line that ends the headers.
      if (marker != 4) throw new IOException("Headers too large");
      String[] lines = new String(header.toByteArray(), StandardCharsets.US_ASCII).split("\r\n");
      // Only this exact request line passes; other paths or a query string are rejected.
      if (!"POST /bridge HTTP/1.1".equals(lines[0]) && !"POST /bridge HTTP/1.0".equals(lines[0])) throw new IOException("Invalid endpoint");
      Map<String, String> headers = new HashMap<>();
      for (String line : lines) {
        int delimiter = line.indexOf(':');
        // The request line has no colon and is skipped; a repeated header keeps its last value.
        if (delimiter > 0) headers.put(line.substring(0, delimiter).toLowerCase(Locale.ROOT), line.substring(delimiter + 1).trim());
      }
      if (headers.containsKey("origin")) throw new IOException("Invalid caller");
      if (!(HOST + ":" + PORT).equals(headers.get("host")) && !(HOST.equals(headers.get("host")))) throw new IOException("Invalid caller");
      // A missing length becomes 0 and is rejected next; a non-numeric one throws
      // NumberFormatException, caught below.
      int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
      if (length <= 0 || length > 32768 || headers.containsKey("transfer-encoding")) throw new IOException("Invalid length");
      byte[] body = new byte[length];
      int received = 0;
      // Loops because a single read may return fewer bytes than asked.
      while (received < length) {
        int read = input.read(body, received, length - received);
        if (read < 0) throw new EOFException();
        received += read;
      }
      Map<String, String> form = new HashMap<>();
      for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
        String[] parts = pair.split("=", 2);
        // Pairs without '=' are dropped, and a repeated key keeps its last value.
        if (parts.length == 2) form.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
      }
      // MessageDigest.isEqual compares without stopping at the first differing byte; a missing
      // field compares as empty and cannot match the 64-character token.
      if (!MessageDigest.isEqual(token.getBytes(StandardCharsets.US_ASCII), form.getOrDefault("_bridge_token", "").getBytes(StandardCharsets.US_ASCII))) {
        throw new IOException("Invalid session");
      }
      String operation = form.get("action");
      if (!"create_character".equals(operation)) {
        // Other actions are not errors: they reply with status 0 and this message.
        message = "Use o site ZENMERIO para essa operacao.";
      } else {
        String account = form.getOrDefault("account", "");
        String password = form.getOrDefault("password", "");
        String characterName = form.getOrDefault("character", "");
        if (account.length() < 3 || account.length() > 32 || password.length() > 255 || !characterName.matches(CHARACTER_PATTERN)) throw new IOException("Invalid request");
        JSONObject requestPayload = new JSONObject();
        requestPayload.put("account", account);
        requestPayload.put("password", password);
        requestPayload.put("character", characterName);
        requestPayload.put("vocation", 0);
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://game-portal.example/ghost-api/v1/characters").openConnection();
        try {
          connection.setConnectTimeout(15000);
          connection.setReadTimeout(20000);
          // A redirect is not followed; its 3xx code takes the error-stream branch below.
          connection.setInstanceFollowRedirects(false);
          connection.setRequestMethod("POST");
          connection.setRequestProperty("Content-Type", "application/json");
          connection.setRequestProperty("Accept", "application/json");
          connection.setRequestProperty("User-Agent", "ZENMERIO-Mobile/0.1.0");
          connection.setDoOutput(true);
          byte[] bytes = requestPayload.toString().getBytes(StandardCharsets.UTF_8);
          connection.setFixedLengthStreamingMode(bytes.length);
          try (OutputStream sink = connection.getOutputStream()) { sink.write(bytes); }
          int code = connection.getResponseCode();
          // The error stream may be null, for example when the body is empty, which is rejected
          // next.
          InputStream responseStream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
          if (responseStream == null) throw new IOException("Empty response");
          ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
          byte[] buffer = new byte[4096];
          try (responseStream) {
            int read;
            while ((read = responseStream.read(buffer)) != -1) {
              // Stops reading once the body would pass 64 KiB.
              if (responseBytes.size() + read > 65536) throw new IOException("Response too large");
              responseBytes.write(buffer, 0, read);
            }
          }
          JSONObject responsePayload = new JSONObject(new String(responseBytes.toByteArray(), StandardCharsets.UTF_8));
          // Success needs both a 2xx code and "ok": true in the JSON; otherwise the server's
          // "detail" is shown.
          if (code >= 200 && code < 300 && responsePayload.optBoolean("ok", false)) {
            status = "1";
            message = responsePayload.optString("message", "Nao foi possivel concluir a solicitacao.");
          } else {
            message = responsePayload.optString("detail", "Nao foi possivel concluir a solicitacao.");
          }
          // Replaces overlong server text rather than relaying it.
          if (message.length() > 500) message = "Resposta invalida do servidor.";
        } finally {
          connection.disconnect();
        }
      }
    } catch (Exception error) {
      // Logs only the exception class, plus the message for IOException.
      System.err.println("ZENMERIO account request ended: " + error.getClass().getSimpleName() + (error instanceof IOException ? " - " + error.getMessage() : ""));
    } finally {
      // Runs on every path, so the caller always gets HTTP 200; any failure leaves status "0" and
      // the default message, since both change only on success.
      try {
        String encoded = "ok=" + status + "&message=" + URLEncoder.encode(message, "UTF-8");
        byte[] bytes = encoded.getBytes(StandardCharsets.UTF_8);
        OutputStream output = client.getOutputStream();
        String response = "HTTP/1.1 200 OK\r\nContent-Type: application/x-www-form-urlencoded; charset=utf-8\r\nCache-Control: no-store\r\nConnection: close\r\nContent-Length: " + bytes.length + "\r\n\r\n";
        output.write(response.getBytes(StandardCharsets.US_ASCII));
        output.write(bytes);
        output.flush();
      } catch (IOException ignored) {
      }
      // Removing before closing frees the slot for the listener's four-connection limit.
      clients.remove(client);
      try { client.close(); } catch (IOException ignored) {}
    }
  }

  @Override
  public void close() {
    // Setting the flag first means the accept loop does not retry after the server socket closes.
    closed = true;
    if (server != null) {
      try { server.close(); } catch (IOException ignored) {}
    }
    synchronized (clients) {
      for (Socket client : clients) {
        try { client.close(); } catch (IOException ignored) {}
      }
      clients.clear();
    }
  }
}
