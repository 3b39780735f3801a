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

    /** Main-menu item 0: both loading screens, then play at level 1's start. */
    void newGame() {
        toMenu();
        choose(0);
        until(528, 80);
        until(4096, 100);
    }

    /** Holds the key until the player's x (LEFT, RIGHT) or y (UP, DOWN) is reached. */
    void move(int key, int to) {
        canvas.keyPressed(key);
        for (int i = 0; i < 100 && position(key) != to; i++) {
            canvas.paint(graphics);
        }
        canvas.keyReleased(key);
        assertEquals(to, position(key));
    }

    int position(int key) {
        return key == LEFT || key == RIGHT ? canvas.player.getPosX() : canvas.player.getPosY();
    }

    /** Climbs the pipe to the floor of window i and walks to where its person stands. */
    void toWindow(int i) {
        int[] window = LevelData.levels[canvas.slot][1][i];
        move(UP, (window[2] + 2) * 16 + 8);
        int x = (window[1] + 1) * 16;
        move(x > canvas.player.getPosX() ? RIGHT : LEFT, x);
    }

    int target() {
        int i = 0;
        while (canvas.enemies[i].getMode() != 0) {
            i++;
        }
        return i;
    }

    /** Beside the open target window, waits for the minute and opens the camera. */
    void toCamera(int minute) {
        toWindow(target());
        for (int i = 0; i < 1200 && !(canvas.enemies[target()].isEnabled()
                && canvas.minutes % 3 == minute && canvas.seconds < 50); i++) {
            canvas.paint(graphics);
        }
        press(FIRE);
        assertEquals(4352, canvas.screenState);
    }

    /** Photographs the target in the minute that counts and climbs back down: level clear. */
    void playLevel() {
        int minute = 0;
        while (MainCanvas.slotData[canvas.slot][minute][0] != 0) {
            minute++;
        }
        toCamera(minute);
        press(FIRE);
        frames(8);
        press(RIGHT_SOFT);
        assertEquals(4096, canvas.screenState);
        int[] start = LevelData.levelPositions[canvas.slot];
        move(start[0] > canvas.player.getPosX() ? RIGHT : LEFT, start[0]);
        move(DOWN, start[1]);
        until(64, 2);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
