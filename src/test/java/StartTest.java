/*
 * Lets Warm's own repaint loop run in real time and records each new screen state it shows,
 * polling every 50 ms for at most 100 rounds. The test then ends that loop, as Phone's constructor
 * does, so the key press and the repaint that handles it both run on the test thread.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class StartTest {

    /** Job 1: Warm's own loop shows the three logos, then the title; a key opens the menu. */
    @Test
    public void startShowsLogosThenTitleAndAKeyOpensTheMenu() throws Exception {
        Warm midlet = Phone.start("http://127.0.0.1:1");
        Vector states = new Vector();
        for (int i = 0; i < 100 && midlet.gameCanvas.screenState != 128; i++) {
            Integer state = new Integer(midlet.gameCanvas.screenState);
            if (!states.contains(state)) {
                states.addElement(state);
            }
            Thread.sleep(50);
        }
        assertEquals("[1024, 1152, 1040]", states.toString());
        assertEquals(128, midlet.gameCanvas.screenState);

        midlet.thread = null;
        Thread.sleep(200);
        midlet.gameCanvas.keyPressed(Phone.FIRE);
        midlet.gameCanvas.repaint();
        midlet.gameCanvas.serviceRepaints();
        assertEquals(2048, midlet.gameCanvas.screenState);
    }
}
