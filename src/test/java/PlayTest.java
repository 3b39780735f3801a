import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    /** Job 2: the shared images load in 74 steps and the level data in 95, then play starts. */
    @Test
    public void newGameLoadsEverythingAndStartsLevelOne() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.choose(0);
        assertEquals(544, phone.canvas.screenState);
        phone.frames(74);
        phone.until(528, 1);
        phone.frames(95);
        phone.until(4096, 1);
        for (int group = 0; group < ImageCache.frameRects.length; group++) {
            for (int i = 0; i < ImageCache.frameRects[group].length; i++) {
                assertNotNull(phone.canvas.imageCache.getGroupImages(group)[0][i]);
            }
        }
        TileMap map = phone.canvas.levelManager;
        assertNotNull(map.tileImages[1][TileMap.TILE_IMAGE_COUNTS[1] - 1]);
        assertNotNull(map.spriteImages[1][TileMap.SPRITE_RECTS[1].length - 1]);
        assertEquals(0, phone.canvas.slot);
        assertEquals(24, phone.canvas.player.getPosX());
        assertEquals(616, phone.canvas.player.getPosY());
    }

    /** Job 3: walk, climb with the view scrolling, jump, the clock, and a 64 px fall costs life. */
    @Test
    public void playerWalksClimbsJumpsAndFalls() throws Exception {
        Phone phone = new Phone();
        phone.newGame();
        phone.frames(6);
        assertEquals(1, phone.canvas.seconds);

        phone.move(Phone.RIGHT, 48);
        phone.press(Phone.FIRE);
        phone.frames(3);
        assertEquals(616 - 24, phone.canvas.player.getPosY());
        phone.frames(6);
        assertEquals(616, phone.canvas.player.getPosY());
        phone.move(Phone.LEFT, 24);
        phone.move(Phone.UP, 608);
        phone.hold(Phone.DOWN, 3);
        assertEquals(616, phone.canvas.player.getPosY());

        assertEquals(26, phone.canvas.levelManager.getScrollY());
        phone.move(Phone.UP, 520);
        assertEquals(25, phone.canvas.levelManager.getScrollY());
        assertEquals(8, phone.canvas.levelManager.getOffsetY());

        fall(phone, 64);
        assertEquals(39, phone.canvas.player.getLife());
    }

    /** Climbs the pipe to that height above the bottom floor and steps off it. */
    static void fall(Phone phone, int height) {
        int y = 616 - height;
        phone.move(phone.canvas.player.getPosY() > y ? Phone.UP : Phone.DOWN, y);
        phone.move(Phone.RIGHT, 32);
        phone.frames(height / 8 + 2);
        assertEquals(616, phone.canvas.player.getPosY());
    }

    /** The landing costs (fall - 32) / 32 lives, rounded toward zero: 56 px cost nothing. */
    @Test
    public void fallDamageStartsAtSixtyFourPixels() throws Exception {
        Phone phone = new Phone();
        phone.newGame();
        fall(phone, 56);
        assertEquals(40, phone.canvas.player.getLife());
    }

    /** Job 4: the target waits beside the player; the old lady and the muscle man cost life. */
    @Test
    public void windowsOpenOnTheirFloorAndPeopleAct() throws Exception {
        Phone phone = new Phone();
        phone.newGame();
        assertEquals(0, phone.target());
        phone.toWindow(0);
        phone.frames(40);
        assertTrue(phone.canvas.enemies[0].isEnabled());
        assertEquals(40, phone.canvas.player.getLife());

        for (int i = 1; i <= 2; i++) {
            phone.move(Phone.LEFT, 24);
            phone.move(Phone.DOWN, 616);
            phone.toWindow(i);
            int floor = phone.canvas.player.getPosY();
            for (int frame = 0; frame < 40 && phone.canvas.player.getLife() == 40; frame++) {
                phone.frames(1);
            }
            assertEquals(i, phone.canvas.enemies[i].getMode());
            assertEquals(39, phone.canvas.player.getLife());
            assertTrue(phone.canvas.player.getPosY() - floor <= 8);
            phone.frames(80);
            phone.canvas.player.setLife(40);
        }
    }

    /** Job 5: the camera pans, a shot fills the album slot and counts only in its minute. */
    @Test
    public void cameraShotsCountInTheTargetMinute() throws Exception {
        Phone phone = new Phone();
        phone.newGame();
        phone.toCamera(1);
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        assertEquals(8, phone.canvas.photoPos[0]);
        assertEquals(8, phone.canvas.photoPos[1]);
        phone.press(Phone.FIRE);
        assertEquals(1, phone.canvas.photos[0].size());
        assertFalse(phone.canvas.targetShot);
        phone.frames(8);
        // the stripe's scroll is no fall: leaving the camera with it past 64 costs no life
        for (int i = 0; i < 60 && (phone.canvas.gauge < 64 || phone.canvas.gauge > 80); i++) {
            phone.frames(1);
        }
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(4096, phone.canvas.screenState);
        phone.frames(1);
        assertEquals(40, phone.canvas.player.getLife());

        phone.toCamera(0);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(2, phone.canvas.photos[0].size());
        assertTrue(phone.canvas.targetShot);
        phone.frames(110);
        assertEquals(64, phone.canvas.cursor);
        assertTrue(phone.canvas.player.getLife() < 40);
    }

    /** Job 7: the nerves bar takes the last life; retry restarts the level; the clock ends too. */
    @Test
    public void gameOverOffersRetryAndTheMenu() throws Exception {
        Phone phone = new Phone();
        phone.newGame();
        phone.toCamera(0);
        phone.until(32, 400);
        phone.frames(1);
        phone.press(Phone.FIRE);
        assertEquals(4096, phone.canvas.screenState);
        assertEquals(40, phone.canvas.player.getLife());

        phone.until(32, 24 * 60 * 6);
        assertEquals(23, phone.canvas.minutes);
        assertEquals(59, phone.canvas.seconds);
        phone.choose(1);
        assertEquals(2048, phone.canvas.screenState);
    }

    /** Job 8: the pause menu opens album, help and options over play, and resumes or quits. */
    @Test
    public void pauseMenuOpensItsScreensAndResumes() throws Exception {
        Phone phone = new Phone();
        phone.newGame();
        int[] opened = {4624, 4640, 4672};
        for (int item = 0; item < 3; item++) {
            phone.press(Phone.LEFT_SOFT);
            assertEquals(4608, phone.canvas.screenState);
            phone.choose(item);
            assertEquals(opened[item], phone.canvas.screenState);
            phone.frames(8);
            phone.press(Phone.RIGHT_SOFT);
            assertEquals(4608, phone.canvas.screenState);
            phone.press(Phone.RIGHT_SOFT);
            assertEquals(4096, phone.canvas.screenState);
        }
        phone.press(Phone.LEFT_SOFT);
        phone.choose(3);
        assertEquals(2048, phone.canvas.screenState);
    }

    /** Job 9: right soft or a hidden canvas shows the prompt; confirm or a soft key resumes. */
    @Test
    public void promptOverlayResumesOnAnyOfItsKeys() throws Exception {
        Phone phone = new Phone();
        phone.newGame();
        int[] keys = {Phone.FIRE, Phone.LEFT_SOFT, Phone.RIGHT_SOFT};
        for (int i = 0; i < keys.length; i++) {
            phone.press(Phone.RIGHT_SOFT);
            assertEquals(5120, phone.canvas.screenState);
            phone.press(keys[i]);
            assertEquals(4096, phone.canvas.screenState);
        }
        phone.canvas.hideNotify();
        assertEquals(5120, phone.canvas.screenState);
    }

    /** Job 6: each level's target shot and the way back down clear it; after level 4 the result. */
    @Test
    public void allFourLevelsLeadToTheResultScreen() throws Exception {
        Phone phone = new Phone();
        phone.newGame();
        for (int level = 0; level < 4; level++) {
            assertEquals(level, phone.canvas.slot);
            phone.playLevel();
            phone.press(Phone.FIRE);
        }
        assertEquals(256, phone.canvas.screenState);
    }
}
