/**
 * level data
 */
public class LevelData {

  /**
   * per level and layer, records of {type, x, y, frame, state, mode}. Layer 0 holds the
   * platforms cut from s0.png, in pixels. Layer 1 holds one record per window of the map, in
   * cells and in the map's row order: type 0 for marker tile 31 and 1 for tile 3, and in mode the
   * person behind it, 1 the old lady and 2 the muscle man
   */
  static final int[][][][] levels = {
    {
      { {0, 128, 608, 0, 0, 0} },
      {
        {0, 4, 14, 0, 0, 2},
        {1, 7, 22, 0, 0, 1},
        {0, 4, 30, 0, 0, 2}
      }
    },
    {
      { {1, 256, 608, 0, 0, 0} },
      {
        {1, 9, 10, 0, 0, 2},
        {0, 16, 20, 0, 0, 1},
        {0, 6, 30, 0, 0, 2}
      }
    },
    {
      { {2, 400, 608, 0, 0, 0} },
      {
        {0, 4, 9, 0, 0, 1},
        {1, 26, 16, 0, 0, 2},
        {1, 8, 23, 0, 0, 1},
        {0, 28, 30, 0, 0, 2}
      }
    },
    {
      { {3, 560, 608, 0, 0, 0} },
      {
        {1, 6, 8, 0, 0, 2},
        {0, 36, 14, 0, 0, 1},
        {0, 12, 20, 0, 0, 2},
        {1, 30, 26, 0, 0, 1},
        {0, 40, 32, 0, 0, 2}
      }
    }
  };

  /**
   * the sprite records that TileMap draws and animates: the same records as levels
   */
  static final int[][][][] sprites = levels;

  /**
   * start position {x, y} of each level: on the bottom floor at the foot of the pipe
   */
  static final int[][] levelPositions = {
    { 24, 616 },
    { 56, 616 },
    { 264, 616 },
    { 360, 616 }
  };
}
