/*
 * Runs a local HttpServer as the game's Upload-Proxy, plays all four levels to the result screen
 * and confirms the upload. It then checks the request that was posted and the status the canvas
 * shows for each server answer. The server records every request in requests and replies with
 * whatever answer holds at that moment.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Vector;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;

public class UploadTest {

    static HttpServer server;
    /**
     * A port of 0 lets the system pick a free port; serve then stores the port it got, so a later
     * serve binds that same port again, the one the MIDlet was given.
     */
    static int port;
    static String answer;
    /**
     * Each entry holds the request URI, the X-Online-host header and the body, separated by
     * spaces.
     */
    static Vector requests = new Vector();

    /** A small server on this machine that the game's Upload-Proxy points at. */
    static void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            requests.addElement(exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Online-host") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1"));
            byte[] body = (answer + "\n").getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        port = server.getAddress().getPort();
    }

    @BeforeClass
    public static void startGame() throws Exception {
        serve();
        // Phone.start uses this address only when no MIDlet is running yet in the JVM.
        Phone.start("http://127.0.0.1:" + port);
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so the named field must be declared
     * there and not in a superclass.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Each playLevel ends on the level-clear screen, and FIRE moves on; after the fourth level the
     * result screen, state 256, is expected.
     */
    static Phone resultScreen() throws Exception {
        Phone phone = new Phone();
        phone.newGame();
        for (int level = 0; level < 4; level++) {
            phone.playLevel();
            phone.press(Phone.FIRE);
        }
        assertEquals(256, phone.canvas.screenState);
        return phone;
    }

    /** Waits for the display to show the screen: the switch is passed on by another thread. */
    static void showing(Object screen) throws Exception {
        for (int i = 0; i < 50 && Phone.midlet.display.getCurrent() != screen; i++) {
            Thread.sleep(20);
        }
        assertTrue(Phone.midlet.display.getCurrent() == screen);
    }

    /** Confirms the upload choice and returns the progress screen's last message. */
    static String upload(Phone phone) throws Exception {
        phone.press(Phone.FIRE);
        phone.frames(8);
        // uploadListener is the progress screen; its message field is read by reflection while the
        // upload runs on another thread.
        Object progress = field(phone.canvas, "uploadListener");
        String message = null;
        for (int i = 0; i < 100 && !phone.canvas.messageMode; i++) {
            Thread.sleep(50);
            message = (String) field(progress, "message");
            // Messages beginning with these two prefixes count as still waiting, so polling goes
            // on. The method returns the last message read, which is null if none was set.
            if (message != null && !message.startsWith("请稍候") && !message.startsWith("正在")) {
                break;
            }
        }
        return message;
    }

    /** Job 14: the result screen posts "upload", the time and the client tag; upload-OK shows. */
    @Test
    public void resultScreenUploadsTheTime() throws Exception {
        Phone phone = resultScreen();
        // Minutes and seconds are zero-padded, so 3 min 7 s gives "03:07", the second field of the
        // expected body.
        String time = (phone.canvas.minutes < 10 ? "0" : "") + phone.canvas.minutes + ":"
                + (phone.canvas.seconds < 10 ? "0" : "") + phone.canvas.seconds;
        answer = "upload-OK";
        requests.removeAllElements();
        upload(phone);
        assertTrue(phone.canvas.messageMode);
        assertEquals("上传成功", field(phone.canvas, "statusText"));
        showing(phone.canvas);
        // The body holds three fields, each ending in a newline as HttpForm writes them.
        assertEquals("[/servlets-examples/servlet/MobileServlet 203.0.113.50:8080 upload\n"
                + time + "\nwarm_sony_k700\n]", requests.toString());
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2048, phone.canvas.screenState);
    }

    /** The other answers, no server, and the right soft key on the progress screen, retried. */
    @Test
    public void failedUploadsSayWhyAndCanBeRetried() throws Exception {
        Phone phone = resultScreen();
        requests.removeAllElements();
        String[][] cases = {{"upload-error", "上传失败."}, {"busy", "服务忙,请稍后再试."},
            {null, "网络连接不可用."}};
        for (int i = 0; i < cases.length; i++) {
            answer = cases[i][0];
            if (answer == null) {
                server.stop(0);
            }
            assertEquals(cases[i][1], upload(phone));
            LoadingCanvas progress = (LoadingCanvas) field(phone.canvas, "uploadListener");
            showing(progress);
            // The right soft key on the progress screen sets the failed status and hands the
            // display back to the canvas. FIRE then dismisses the message.
            progress.keyPressed(Phone.RIGHT_SOFT);
            assertEquals("上传失败", field(phone.canvas, "statusText"));
            showing(phone.canvas);
            phone.press(Phone.FIRE);
        }
        // once the failure is dismissed, a flip of the choice only moves the marker
        phone.press(Phone.RIGHT);
        phone.frames(8);
        assertEquals(256, phone.canvas.screenState);
        phone.press(Phone.LEFT);
        phone.frames(8);
        serve();
        answer = "upload-OK";
        upload(phone);
        assertEquals("上传成功", field(phone.canvas, "statusText"));
        // Three requests are expected: the two that got a failure answer and the final successful
        // one. The stopped server recorded nothing.
        assertEquals(3, requests.size());
        for (int i = 0; i < requests.size(); i++) {
            assertTrue(((String) requests.elementAt(i)).indexOf(" 203.0.113.50:8080 ") > 0);
        }
    }

    /** HttpForm's body gives LineParser the fields back, newline and backslash included. */
    @Test
    public void formBodyReadsBackFieldByField() {
        HttpForm form = new HttpForm();
        form.addField("a\nb");
        form.addField("c\\d");
        // An empty field is still written as a line of its own, so the parser returns "" before it
        // returns null at the end.
        form.addField("");
        LineParser parser = new LineParser(form.submit());
        assertEquals("a\nb", parser.readLine());
        assertEquals("c\\d", parser.readLine());
        assertEquals("", parser.readLine());
        assertNull(parser.readLine());
        // a backslash that ends the text escapes nothing
        assertEquals("a", new LineParser("a\\").readLine());
    }
}
