package com.zenmerio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import portal.GamePortalStub;

@RunWith(RobolectricTestRunner.class)
public class ZenmerioAccountBridgeTest {
  /**
   * Every rejected request gets this one text, so a caller cannot tell which check failed.
   */
  private static final String REFUSED = "ok=0&message=Nao foi possivel concluir a solicitacao.";
  private static final String HEAD = "POST /bridge HTTP/1.1\r\nHost: 127.0.0.1:27273\r\n";
  private GamePortalStub portal;
  private ActivityController<MainActivity> app;
  private String session;
  private String token;

  @Before
  public void launch() throws Exception {
    portal = new GamePortalStub();
    app = Robolectric.buildActivity(MainActivity.class).setup();
    File file = new File(app.get().getFilesDir(), "zenmerio_runtime/session.lua");
    session = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
    // The dot-all regex keeps only what sits between token=" and the last quote, so a session of
    // return {port=27273,token="X"} yields X.
    token = session.replaceAll("(?s).*token=\"(.*)\".*", "$1");
  }

  @After
  public void destroy() throws IOException {
    portal.close();
    if (!app.get().isDestroyed()) app.destroy();
  }

  /** Posts as the game's Lua client does and returns the decoded reply body. */
  private static String post(String head, String body) throws IOException {
    try (Socket socket = new Socket("127.0.0.1", 27273)) {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      socket.getOutputStream().write((head + "Content-Length: " + bytes.length + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
      String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      // Refusals also use status 200, so this check only confirms the reply's shape, not that the
      // request succeeded.
      assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK\r\nContent-Type: application/x-www-form-urlencoded"));
      return URLDecoder.decode(reply.substring(reply.indexOf("\r\n\r\n") + 4), "UTF-8");
    }
  }

  private String create(String account, String character) {
    // Values go in unescaped, so callers pass form-encoded text such as Sir+Arn, which the bridge
    // reads as Sir Arn.
    return "_bridge_token=" + token + "&action=create_character&account=" + account + "&password=secret&character=" + character;
  }

  @Test
  public void launchWritesSessionAndListens() throws IOException {
    // The regex pins the exact file text, including the trailing newline and a 64-digit lowercase
    // hex token.
    assertTrue(session, session.matches("return \\{port=27273,token=\"[0-9a-f]{64}\"\\}\n"));
    new Socket("127.0.0.1", 27273).close();
  }

  @Test
  public void destroyClosesPortAndDropsClients() throws Exception {
    try (Socket client = new Socket("127.0.0.1", 27273)) {
      Thread.sleep(500); // lets the listener take the connection before the activity goes
      app.destroy();
      // A result of -1 means the bridge closed the accepted connection during destroy instead of
      // leaving it open.
      assertEquals(-1, client.getInputStream().read());
    }
    assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 27273));
  }

  @Test
  public void createCharacterReturnsPortalMessageThenDetail() throws IOException {
    // The same name under a second account is rejected, and the portal's detail text comes back in
    // the message field.
    assertEquals("ok=1&message=Personagem Sir Arn criado com sucesso.", post(HEAD, create("player1", "Sir+Arn")));
    assertEquals("ok=0&message=O nome Sir Arn ja esta em uso.", post(HEAD, create("player2", "Sir+Arn")));
  }

  @Test
  public void otherActionsGoToTheSite() throws IOException {
    assertEquals("ok=0&message=Use o site ZENMERIO para essa operacao.", post(HEAD, "_bridge_token=" + token + "&action=create_account"));
  }

  @Test
  public void refusesCallersThatAreNotTheGameClient() throws IOException {
    // Every request here names the character Nobody, which is never created, so a request that got
    // past the checks would get a success message instead of REFUSED.
    assertEquals(REFUSED, post(HEAD, create("player1", "Nobody").replace("_bridge_token=" + token + "&", "")));
    assertEquals(REFUSED, post(HEAD, create("player1", "Nobody").replace(token, "0".repeat(64))));
    assertEquals(REFUSED, post(HEAD + "Origin: http://127.0.0.1\r\n", create("player1", "Nobody")));
    assertEquals(REFUSED, post(HEAD.replace("127.0.0.1:27273", "localhost"), create("player1", "Nobody")));
    assertEquals(REFUSED, post(HEAD.replace("POST", "GET"), create("player1", "Nobody")));
    // The two-letter character Al and the two-character account p1 are refused as well.
    assertEquals(REFUSED, post(HEAD, create("player1", "Al")));
    assertEquals(REFUSED, post(HEAD, create("p1", "Nobody")));
    List<Socket> silent = new ArrayList<>();
    try {
      for (int i = 0; i < 4; i++) silent.add(new Socket("127.0.0.1", 27273));
      try (Socket fifth = new Socket("127.0.0.1", 27273)) {
        // With four silent connections held open, a fifth is closed at once without a reply, so
        // the bridge serves at most four clients at a time.
        assertEquals(-1, fifth.getInputStream().read());
      }
    } finally {
      for (Socket socket : silent) socket.close();
    }
  }
}
