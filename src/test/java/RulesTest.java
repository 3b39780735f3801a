import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RulesTest {

    /** Floors hold the feet 8 px below a row's top, pipes take x % 16 == 8, the ground blocks. */
    @Test
    public void tilesAnswerForFloorPipeWallAndWindow() {
        TileMap map = TileMap.getInstance();
        map.loadLevel((byte) 0);
        map.loadTiles(0);
        map.loadTiles(1);
        map.prepareSprites(616);
        FrameAnimation player = new FrameAnimation(16, 0, ImageCache.rowIndexes[0]);

        assertEquals(0x0007, map.collideTile(player, 40, 616, 0));
        assertEquals(0x0001, map.collideTile(player, 40, 620, 0));
        assertEquals(0x0019, map.collideTile(player, 24, 624, 0));
        assertEquals(0x0001, map.collideTile(player, 40, 600, 0));
        assertEquals(0x0121, map.collideTile(player, 24, 600, 1));
        assertEquals(0x0001, map.collideTile(player, 32, 600, 1));
        assertEquals(0x0001, map.collideTile(player, 40, 600, 1));

        // window 2's floor opens window 2 alone, the one visible from the start
        assertEquals(0x0207, map.collideTile(player, 72, 520, 0));
        assertEquals(1, LevelData.sprites[0][1][2][4]);
        assertEquals(0, LevelData.sprites[0][1][0][4]);
    }

    /** A negative entry jumps back; group 3, the jump, is left only for group 0. */
    @Test
    public void jumpFramesLoopAndStick() {
        FrameAnimation player = new FrameAnimation(16, 0, ImageCache.rowIndexes[0]);
        player.setGroup(3);
        for (int i = 0; i < 9; i++) {
            player.nextFrame();
        }
        assertEquals(7, player.getFrame());
        player.setGroup(2);
        assertEquals(3, player.getGroup());
        player.setGroup(0);
        assertEquals(0, player.getGroup());
    }
}
