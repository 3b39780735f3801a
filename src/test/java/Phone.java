import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Warm in MicroEmulator without a window, once a JVM, and drives a MainCanvas frame by
 * frame: keys go in through keyPressed and keyReleased, and each frame is painted on an
 * off-screen image.
 */
class Phone {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = '2';
    static final int LEFT = '4';
    static final int FIRE = '5';
    static final int RIGHT = '6';
    static final int DOWN = '8';

    static Warm midlet;

    /** Starts the MIDlet with its JAD attribute Upload-Proxy set to the given address. */
    static Warm start(String uploadProxy) throws Exception {
        if (midlet == null) {
            File jad = File.createTempFile("warm", ".jad");
            jad.deleteOnExit();
            FileWriter writer = new FileWriter(jad);
            writer.write("Upload-Proxy: " + uploadProxy + "\n");
            writer.close();
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "Warm", "--propertiesjad", jad.getPath()});
            midlet = (Warm) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    final MainCanvas canvas;
    final Image screen;
    final Graphics graphics;

    /** A new MainCanvas of the running MIDlet, whose own repaint loop is ended first. */
    Phone() throws Exception {
        start("http://127.0.0.1:1");
        midlet.thread = null;
        Thread.sleep(200);
        canvas = new MainCanvas(midlet, midlet.display);
        screen = Image.createImage(176, 220);
        graphics = screen.getGraphics();
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.paint(graphics);
        }
    }

    void press(int key) {
        canvas.keyPressed(key);
        canvas.paint(graphics);
        canvas.keyReleased(key);
    }

    void hold(int key, int count) {
        canvas.keyPressed(key);
        frames(count);
        canvas.keyReleased(key);
    }

    /** Paints until the screen state is reached, at most limit frames. */
    void until(int state, int limit) {
        for (int i = 0; i < limit && canvas.screenState != state; i++) {
            canvas.paint(graphics);
        }
        assertEquals(state, canvas.screenState);
    }

    /** From the logos through the title to the main menu. */
    void toMenu() {
        until(128, 40);
        press(FIRE);
        assertEquals(2048, canvas.screenState);
    }

    /** Moves the cursor of a list with a sliding bar down to the item and confirms it. */
    void choose(int item) {
        for (int i = 0; i < item; i++) {
            press(DOWN);
            frames(8);
        }
        press(FIRE);
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
