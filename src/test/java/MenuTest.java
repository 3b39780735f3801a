/*
 * Drives the main menu's album, help, options and exit items through Phone, which paints a fresh
 * MainCanvas of the shared MIDlet frame by frame and feeds it key presses. Each test reaches the
 * menu with toMenu, opens an item with choose, and then checks screenState and canvas fields after
 * a scripted run of keys. The eight-frame pauses between presses are the same pauses choose leaves
 * between cursor moves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {

    /** Job 10: an empty slot shows none.png; a stored photo is deleted after yes. */
    @Test
    public void albumShowsEmptySlotAndDeletesAPhoto() throws Exception {
        Phone phone = new Phone();
        // Slot 1 gets one photo record before the menu opens, so the album holds a filled slot
        // next to the empty slot 0 that is shown first.
        phone.canvas.photos[1].addElement(new int[] {0, 0, 0});
        phone.toMenu();
        phone.choose(1);
        assertEquals(2064, phone.canvas.screenState);

        phone.press(Phone.FIRE);
        phone.frames(1);
        assertEquals(2065, phone.canvas.screenState);
        // Phone.pixel masks off alpha, so this compares only the colour of one screen point with
        // the first pixel of none.png.
        assertEquals(Phone.pixel(Image.createImage("/none.png"), 0, 0),
                Phone.pixel(phone.screen, 90, 108));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2064, phone.canvas.screenState);

        // DOWN moves from slot 0 to the filled slot 1, and FIRE selects it. The second FIRE opens
        // the yes/no message, RIGHT moves its marker, and the last FIRE answers it, which must
        // empty the photo vector of slot 1.
        phone.press(Phone.DOWN);
        phone.frames(8);
        phone.press(Phone.FIRE);
        phone.frames(2);
        assertEquals(1, phone.canvas.selectedSlot);
        phone.press(Phone.FIRE);
        phone.frames(2);
        assertTrue(phone.canvas.messageMode);
        phone.press(Phone.RIGHT);
        phone.frames(2);
        phone.press(Phone.FIRE);
        phone.frames(8);
        assertEquals(0, phone.canvas.photos[1].size());

        // The first right soft press leaves the album view and the second leaves the album, ending
        // on the main menu state 2048.
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2048, phone.canvas.screenState);
    }

    /** Job 11: help scrolls down and up and the right soft key goes back. */
    @Test
    public void helpScrollsAndGoesBack() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.choose(2);
        assertEquals(2080, phone.canvas.screenState);
        phone.hold(Phone.DOWN, 100);
        // One hundred frames of DOWN is more than the help text needs, so the cursor rests at its
        // last stop, helpTexts.length - 6. Five frames of UP then take it to length - 11, one line
        // per frame.
        assertEquals(MainCanvas.helpTexts.length - 6, phone.canvas.cursor);
        phone.hold(Phone.UP, 5);
        assertEquals(MainCanvas.helpTexts.length - 11, phone.canvas.cursor);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(2048, phone.canvas.screenState);
    }

    /** Job 12: up or down switches the music bit; confirm goes back. */
    @Test
    public void optionsSwitchMusicAndGoBack() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.choose(3);
        assertEquals(2112, phone.canvas.screenState);
        phone.frames(8);
        phone.press(Phone.DOWN);
        // Bit 0 of options is the music bit: DOWN sets it and UP clears it, with eight frames
        // between the two presses.
        assertEquals(1, phone.canvas.options & 1);
        phone.frames(8);
        phone.press(Phone.UP);
        assertEquals(0, phone.canvas.options & 1);
        phone.frames(8);
        phone.press(Phone.FIRE);
        assertEquals(2048, phone.canvas.screenState);
    }

    /** Job 13: exit writes the album to "warm" and ends the MIDlet; a new canvas reads it back. */
    @Test
    public void exitSavesTheAlbumForTheNextStart() throws Exception {
        Phone phone = new Phone();
        // Slot 2's record {1, 16, 8} is the value that must survive the exit through the "warm"
        // record store.
        phone.canvas.photos[2].addElement(new int[] {1, 16, 8});
        phone.toMenu();
        phone.choose(4);
        assertEquals(1056, phone.canvas.screenState);
        phone.frames(9);
        // Nine frames after the exit item, the MIDlet no longer has a game canvas.
        assertEquals(null, Phone.midlet.gameCanvas);

        // Phone.start runs the emulator with an in-memory record store, so the store written on
        // exit is still there in this JVM.
        RecordStore store = RecordStore.openRecordStore("warm", false);
        assertEquals(4, store.getNumRecords());
        store.closeRecordStore();
        MainCanvas next = new MainCanvas(Phone.midlet, Phone.midlet.display);
        assertEquals(1, next.photos[2].size());
        int[] photo = (int[]) next.photos[2].elementAt(0);
        assertEquals("1 16 8", photo[0] + " " + photo[1] + " " + photo[2]);
    }
}
