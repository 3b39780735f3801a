import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * load image 
 */
public class ImageCache {

  /**
   * ImageCache
   */
  private static ImageCache instance = null;
  
  static final byte tileSize = 16; 
  /**
   * source rectangles (x, y, width, height) of the image slices, per group
   */
  static final int[][][] frameRects = {
    {
      {  0,   0,  17,  39 },
      { 17,   0,  14,  39 },
      { 31,   0,  17,  39 },
      { 50,   0,  22,  39 }, 
      { 72,   0,  21,  39 },
      { 93,   0,  27,  36 },
      { 120,  1,  25,  41 },
	  { 0 ,  39,  15,  39 },
      { 15,  39,  21,  39 },
      { 36,  43,  29,  35 },
      { 65,  44,  29,  34 },
      { 94,  43,  24,  35 },
      { 119, 42,  26,  40 },
	  { 0 ,  78,  17,  39 },
      { 17,  78,  17,  41 },
	  { 34,  79,  17,  40 },
	  { 51,  78,  17,  41 },
	  { 68,  79,  17,  40 },
	  { 85,  79,  26,  40 },
	  { 113, 82,  25,  40 }
    },
    {
      { 0 ,  0,   27,  36 },
      { 27,  0,   27,  37 },
      { 54,  0,   27,  37 },		
      { 81,  0,   31,  50 },
      { 0 , 37 ,  40,  38 },
      { 40, 37 ,  32,  36 },
      { 104, 50,  23,  37 },
      { 0,  75,   40,  38 },
      { 41, 78,   32,  36 },
      { 73,  59,  31,  50 }
    },
    {
      { 0,   0,   40,    37 },
      { 40,  0,   54,    37 },
      { 94,  0,   37,    37 },
      { 0,   37,  48,    38 },
      { 48,  37,  42,    38 },
      { 90,  37,  48,    38 },
      { 138, 38, 42,  37}
    },
    {
      { 0,    0,   49,  50 },
      { 49,   0,   54,  65 },
      { 103,  0,   65,  65 }
    },
    {
      {  0,  0,  80,  12 }, 
      {  0,   12,   63,   5 }
    },
    {
      { 0,    0,    34,  57 },
      { 34,   0,    34,  57 },
      { 68,   0,    34,  58 },
      { 0,    58,   97,  13 },
      { 3,    72,   91,  9 },
      { 3,    82,   91,  9 }
    },
    {
      { 51, 3,  7,  9 },
      { 59, 3,  5,  9 },
      { 65, 3,  7,  9 },
      { 73, 3,  7,  9 },
      { 81, 3,  7,  9 },
      { 89, 3,  7,  9 },
      { 98, 3,  7,  9 },
      { 106, 3,  7,  9 },
      { 114, 3,  7,  9 },
      { 122, 3,  7,  9 },
      { 47, 5,  3,  7 },
      { 0,  0,   46,17 }
    }
  };
  
  static final int[] frameSizes = {16, 32, 32};
  /**
   * frame sequences; a negative entry -n jumps to frame n - 1
   */
  static final int[][][] rowIndexes = {

    { {  7,  -1,   3,   1, -1,   8,   1 , -1,  15,  -9,  11,  -11 },
      { 14,  15,  16,  17 },
      { 12,  18,  -1,  13,  -4,  18,  18,  18,  18,  -9,  19,  19,  19,  -1,  19, -15,},
      { 1,   3,   4,   4,   5,   6,   6,   3,   3,  -8},
      { 1,   8,   9,   10,  11 , -3},
      { 0,   1,   2,   1} 
    },
    { {  0},{},		
      {  3,   4,   5,   9,   9,   7,   8,   3,   3,   3},
      {},{},
      {  0,   1,   1,   0,   0,   0,   2,   2,   2,   2}
    },
    { {  0},{},			
      {  0,   0,   1,   2,   1,   2,   1,   2,   0,   3,   4,   4,   4,   5,   6,   6,   6,   3,   4,   4,   4,   5,   4,   4,   4,   4,   4},
      {},{},{}
    }
  };

  /**
   * the start position of current group images 
   */
  private int groupStart = 0;


  /**
   * current progress of loading progress
   */
  private int progress = 0;


  /**
   * total number of image slices 
   */
  private int total = 0;


  /**
   * current group index
   */
  private int group = 0;


  /**
   * current image spriteSheet
   */
  private Image spriteSheet = null;


  /**
   *  final array of game images 
   */
  private Image[][][] images = null;




  /**
   * Constructs the single ImageCache.
   */
  private ImageCache () {

  }


  /**
   * get ImageCache instance
   * @return ImageCache
   */
  public static ImageCache getInstance() {
    // Created lazily on the first call, then the same instance is returned each time.
    if (instance == null) {
      instance = new ImageCache();
    }
    return instance;
  }


  /**
   * compute image total number
   */
  public void computeTotal() {
    // Each group costs one step to load its sheet, one step per slice and one step to move on.
    // With 20+10+7+3+2+6+12 = 60 slices in 7 groups, this gives 14 + 60 = 74.
    total = (frameRects.length << 1);
    for (int i = 0; i < frameRects.length; ++i) {
      total += frameRects[i].length;
    }
  }

  /**
   * Drops both references so the images can be collected. getGroupImages then fails until group 0
   * is loaded again.
   */
  public void release() {
    spriteSheet = null;
    images = null;
    System.gc();
  }

  /**
   * return the current progress of image loading
   * @return progress the current progress of image loading
   */
  public int getProgress() {
    return progress;
  }


  /**
   * set the current progress of image loading
   * @param progress new progress value
   */
  public void setProgress(int progress) {
    this.progress = progress;
    // Loading restarts from group 0, and with progress 0 the next loadNext loads the first sheet.
    group = 0;
    groupStart = 0;
  }


  /** 
   * return total number of image slices 
   * @return total total number of image slices
   */
  public int getTotal() {
    return total;
  }


  /**
   * load next image 
   */
  public void loadNext() {
    String imageName = null;
    // After setProgress(0), call this exactly getTotal() times; one more call indexes a group past
    // the end of frameRects. For group 0 with 20 slices, step 0 loads the sheet, steps 1 to 20 cut
    // slices 0 to 19, and step 21 moves on and sets groupStart to 22.
    if ((progress - groupStart) == 0) {
      try {
        spriteSheet = null;
        // The sheets are "/r0.png" to "/r6.png", one per group.
        imageName = "/r" + group + ".png";
        spriteSheet = Image.createImage(imageName);
      } catch(IOException e) {
      }
      if (group == 0) {
        // Allocated only when group 0 starts, so the slots of every group stay filled while later
        // groups load.
        images = new Image[frameRects.length][2][];
      }
      // Slot 0 holds the cut slices. Only group 0 also gets slot 1 for mirrored copies; other
      // groups leave it null.
      images[group][0] = new Image[frameRects[group].length];
      if (group == 0)
        images[group][1] = new Image[frameRects[group].length];
      progress++;
    } else if ((progress - groupStart) <= frameRects[group].length) {
      int index = progress - groupStart -1;
      images[group][0][index] = Image.createImage(spriteSheet, frameRects[group][index][0],
          frameRects[group][index][1], frameRects[group][index][2], frameRects[group][index][3],
          Sprite.TRANS_NONE);

      if (group == 0) {
        // Mirrors the cut slice across its vertical axis and keeps its width and height.
        images[group][1][index] = Image.createImage(images[group][0][index], 0, 0,
            frameRects[group][index][2], frameRects[group][index][3], Sprite.TRANS_MIRROR);
      }
      progress++;
    } else {
      // The sheet reference is dropped before gc so its memory can be freed before the next sheet
      // loads.
      spriteSheet = null; 
      group++;
      progress++;
      // Makes the next call see a difference of 0 and load the following sheet.
      groupStart = progress;
      System.gc();
    }
  }
  /**
   * Index 0 holds the plain slices and index 1 the mirrored ones (group 0 only). The result is
   * valid once that group has been loaded.
   */
  public Image [][] getGroupImages(int group) {
    return images[group];
  }
}
