/*
 * Runs the whole game on one full-screen MIDP canvas. Each paint call goes through updateAndDraw,
 * which uses the bit-packed screenState to pick a draw method and an update method, so one repaint
 * both renders a frame and advances it. Key events are folded into two bit masks: pressedKeys is a
 * latch that handlers clear, and heldKeys follows the keys currently down. setScreen switches
 * states and loads or resets what a state needs, while sub-screens are opened and closed by
 * setting and clearing single bits without it. Play combines TileMap tiles and collisions,
 * ImageCache frames and FrameAnimation figures; photos taken in the camera view are kept per
 * level, saved to a record store on exit, and the finishing time can be uploaded through HttpForm.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;

/**
 * 游戏主画布类，负责游戏的所有渲染、输入处理和状态管理
 * 实现了MIDP应用程序主画布功能，包括菜单系统、关卡加载、玩家控制等功能
 */
public class MainCanvas extends Canvas
{
    /**
     * keyPressed sets bit keyCode − KEY_POUND for keys from KEY_POUND through KEY_NUM9, so
     * KEY_NUM0 (48) − 35 = 13 gives 1 << 13. The other digit masks follow the same rule, e.g.
     * KEY_NUM9 (57) gives bit 22.
     */
    static final int KEY_NUM0_MASK = 8192; // 数字键0
    static final int KEY_NUM1_MASK = 16384; // 数字键1
    static final int KEY_NUM3_MASK = 65536; // 数字键3
    static final int KEY_NUM5_MASK = 262144; // 数字键5
    static final int KEY_NUM7_MASK = 1048576; // 数字键7
    static final int KEY_NUM9_MASK = 4194304; // 数字键9
    /**
     * Combined masks cover both input paths: game actions land on bit action + 22, so UP (1) is
     * bit 23 = 8388608, and digit 2 (50 − 35) is bit 15 = 32768; their sum is this value, so
     * testing against the mask accepts either key.
     */
    static final int KEY_UP_MASK = 8421376; // 方向键上或数字键2
    static final int KEY_LEFT_MASK = 16908288; // 方向键左或数字键4
    static final int KEY_RIGHT_MASK = 134742016; // 方向键右或数字键6
    static final int KEY_DOWN_MASK = 270532608; // 方向键下或数字键8
    /**
     * FIRE (game action 8) maps to bit 30 and digit 5 to bit 18, giving 1073741824 + 262144.
     * Because bit 18 alone is KEY_NUM5_MASK, digit 5 satisfies both masks.
     */
    static final int KEY_FIRE_MASK = 1074003968; // 选择键或数字键5

    /**
     * Soft keys are recognised by the raw codes −6 and −7 in keyPressed and only ever set
     * pressedKeys; keyReleased does not touch them.
     */
    static final int KEY_SOFT_LEFT_MASK = 256; // 左软键标识
    static final int KEY_SOFT_RIGHT_MASK = 512; // 右软键标识

    /**
     * Latch of keys pressed since a handler last cleared it. Bits are set on press and are not
     * dropped on release, so each screen clears it after acting, or one press would keep acting on
     * later frames.
     */
    int pressedKeys = 0; // 当前按下的键
    /**
     * Mirror of the keys currently down: set on press and cleared on release. Screens use it for
     * repeating moves such as scrolling and walking, and setScreen zeroes it together with
     * pressedKeys so a held key does not carry over to the new screen.
     */
    int heldKeys = 0; // 持续按下的键

    /**
     * screenState bases are 4096 play, 512 loading, 1024 logo screens, 2048 main menu, and 32, 64,
     * 128, 256 standalone screens. Sub-screens (SCREEN_) OR in 16, 32, 64, 1, 256, 512 or 1024 and
     * are left by clearing that bit again. For example, 2048 | 16 = 2064 is the album opened from
     * the menu.
     */
    static final int STATE_GAME_OVER = 32; // 游戏结束菜单
    static final int STATE_LEVEL_CLEAR = 64; // 过关提示
    static final int STATE_TITLE = 128; // 标题画面
    static final int STATE_RESULT = 256; // 通关结果
    /**
     * Shares the value 512 with STATE_LOADING; the two are told apart by the base bit, since pause
     * is only ORed onto STATE_PLAY (4096 | 512 = 4608) while loading uses 512 as its own base.
     */
    static final int SCREEN_PAUSE = 512; // 暂停菜单
    static final int STATE_LOGO = 1024; // Logo画面
    static final int STATE_MENU = 2048; // 主菜单
    static final int STATE_PLAY = 4096; // 游戏中
    /**
     * Same value as STATE_RESULT; it only appears ORed onto STATE_PLAY as 4352, while the result
     * screen is 256 alone.
     */
    static final int SCREEN_CAMERA = 256; // 相机
    static final int STATE_LOADING = 512; // 加载
    /**
     * Same value as STATE_LOGO; as a sub-screen it gives 4096 | 1024 = 5120, the prompt shown over
     * a frozen level.
     */
    static final int SCREEN_PROMPT = 1024; // 提示层
    static final byte SCREEN_ALBUM = 16; // 相册
    static final byte SCREEN_HELP = 32; // 帮助
    static final byte SCREEN_OPTIONS = 64; // 选项
    static final byte OPTION_SECOND_CHOICE = 16; // 对话框的第二个选项
    static final byte OPTION_MUSIC = 1; // 音乐开关
    Display display = null; // 显示对象
    Warm midlet = null; // 主MIDlet对象
    static final byte SCREEN_PHOTOS = 1; // 照片列表
    /**
     * Starts true, so the first pure play frame with music switched on calls start(); updateMusic
     * and hideNotify keep it in step with every stop and start.
     */
    boolean musicStopped = true; // 音乐是否停止
    SoundPlayer music = null; // 音乐播放器对象
    /**
     * Bit 0 (OPTION_MUSIC) switches music. Bit 0x10 (OPTION_SECOND_CHOICE) holds the second
     * choice of the two-button dialogs: upload on the result screen and delete in the album.
     */
    int options = 0; // 选项标志
    /**
     * The constructor replaces this at once with setScreen(STATE_LOGO). updateAndDraw tests the
     * base bit first and then compares the exact value to pick a screen.
     */
    int screenState = STATE_LOADING; // 当前界面状态
    static final int LIFE_GROUP = 4; // 生命条图组
    /**
     * All layout below is in pixels for a 176 × 220 screen; half width 88 and half height 110 are
     * used for centring.
     */
    static final int SCREEN_WIDTH = 176; // 屏幕宽度
    static final int SCREEN_HEIGHT = 220; // 屏幕高度
    /**
     * The photo window covers (22, 51) to (158, 166); camera pan limits and the album clip are
     * both derived from it.
     */
    static final int PHOTO_VIEW_X = 22; // 照片视窗X
    static final int PHOTO_VIEW_Y = 51; // 照片视窗Y
    static final int PHOTO_VIEW_WIDTH = 136; // 照片视窗宽度
    static final int PHOTO_VIEW_HEIGHT = 115; // 照片视窗高度
    /**
     * Each row is {x, y, width, height} within char.png. Rows 0–6 are item images, rows 7–13 the
     * other look of the same items, row 14 the highlight bar and row 15 the options heading, as
     * the menu draw methods use them.
     */
    static final int[][] charSprites = {
        {0, 0, 76, 30},
        {0, 90, 74, 30},
        {0, 60, 57, 30},
        {0, 30, 52, 30},
        {106, 31, 99, 28},
        {212, 0, 24, 33},
        {148, 90, 28, 30},
        {76, 0, 76, 30},
        {74, 90, 74, 30},
        {57, 60, 57, 30},
        {52, 30, 52, 30},
        {114, 61, 99, 28},
        {212, 33, 23, 33},
        {176, 90, 28, 30},
        {0, 120, 119, 24},
        {152, 1, 53, 29}
    }; // char.png 切图区域

    /**
     * Rows of help.png: 0–2 are the top edge, middle and bottom edge of the panel, 3 and 4 the
     * left and right corner images, and 5 and 6 the two states of the icon drawn beside row 3.
     */
    static final int[][] helpSprites = {
        {0, 0, 164, 8},
        {0, 8, 164, 47},
        {0, 55, 164, 10},
        {164, 0, 34, 53},
        {198, 0, 42, 54},
        {166, 53, 15, 13},
        {182, 56, 15, 10}
    }; // 帮助界面图像数据
    /**
     * Rows of load.png: 0 is the bar frame (97 × 13), 1 the fill revealed by a clip, and 2 a
     * 91-pixel stripe that drawLoadingBar scrolls.
     */
    static final int[][] loadSprites = {
        {0, 0, 97, 13},
        {3, 14, 91, 9},
        {3, 24, 91, 9}
    }; // 加载界面图像数据

    /**
     * Rows of pause.png: row 0 is shown by drawLevelClear and row 1 by drawOverlay.
     */
    static final int[][] overlaySprites = {
        {0, 0, 97, 61},
        {0, 61, 90, 39}
    }; // 覆盖层图像数据

    /**
     * Rows of rim.png: 0–3 are slot badges indexed by slot number, 4 and 5 the unselected and
     * selected slot frames, 6 the dialog box, 7 and 8 its two buttons, 9 the pointer, 10 the album
     * frame, and 12–14 the images for the album's centre, left and right buttons.
     */
    static final int[][] rimSprites = {
        {2, 216, 6, 18},
        {12, 217, 14, 16},
        {28, 216, 15, 18},
        {46, 217, 13, 17},
        {64, 215, 51, 37},
        {116, 215, 51, 37},
        {71, 175, 71, 32},
        {17, 194, 19, 22},
        {143, 176, 16, 24},
        {1, 193, 15, 16},
        {0, 0, 168, 174},
        {0, 174, 36, 19},
        {36, 176, 34, 17},
        {36, 197, 11, 11},
        {48, 197, 11, 11}
    }; // rim.png 切图区域

    /**
     * The values index charImages, so an item shows row n when selected and row n + 7 otherwise.
     */
    static final int[] pauseItems = {1, 2, 3, 4}; // 暂停菜单项
    /**
     * Reuses charImages rows 0 and 4; cursor 0 restarts the level and cursor 1 returns to the main
     * menu.
     */
    static final int[] gameOverItems = {0, 4}; // 游戏结束菜单项
    /**
     * Cursor 0 starts a game, 1 opens the album, 2 help, 3 options and 4 the exit sequence, as
     * handled in updateMainMenu.
     */
    static final int[] mainItems = {0, 1, 2, 3, 4}; // 主菜单项
    /**
     * Row i of the options screen is highlighted when the OPTION_MUSIC bit equals i, so row 0
     * stands for music off and row 1 for music on.
     */
    static final int[] optionItems = {5, 6}; // 声音选项菜单项
    /**
     * A list of n rows is centred by starting at (220 − (n − 1) × 40) / 2, e.g. y 30 for the five
     * main items.
     */
    static final int MENU_ROW_SPACING = 40; // 菜单行距
    /**
     * Shown six lines at a time by drawHelpScroll, so updateHelpScroll caps the first visible line
     * at length − 6; empty strings act as blank lines.
     */
    static final String[] helpTexts = {
        "＝＝游戏介绍＝＝", "我们的水管工也搞了",
        "个兼职，在工作之余", "，帮助做一些私家侦",
        "探刺探私密的活儿，", "不过我们的水管工只",
        "接刺探美女的活哦。", "",
        "玩家通过上下左右键", "和选择键，在大楼上",
        "飞檐走壁，找到自己", "的目标人物，为了完",
        "成任务偷拍到美女最", "性感的照片，怎么感",
        "觉象是狗崽队？收藏", "美女照片，不过要注",
        "意的是躲避那些不是", "目标人物的房子哦，",
        "老太太，肌肉男，都", "是会干扰你完成任务",
        "的，是你收藏美女照", "片的最大的敌人哦。",
        "特别提醒所有任务一", "定要在规定的２４分",
        "钟内完成哦，好运。", "＝＝操作说明＝＝",
        "数字键２／方向键↑", "，数字键４／方向键",
        "←，数字键６／方向", "键→，数字键８／方",
        "向键↓上下左右移动", "",
        "数字键５／选择键跳", "跃，进入房间，拍照", "", "＝＝客服信息＝＝",
        "发行：示例发行商", "",
        "客服电话：　　　　", "010-00000000",
        "客服电子邮件：　　", "service@", "publisher.example", "",
        "＝＝版本信息＝＝", "游戏版本：１.０",
        "版权所属：　　　　", "示例公司",
        "更多帮助请访问：　", "www.developer.example", ""
    }; // 帮助文本数组

    /**
     * Revealed one line at a time on state 1088; setScreen sets timer to this length and
     * updateLogo counts it down.
     */
    static final String[] loginTexts = {
        "游戏用户登录", "wap.game.example",
        "即可参与活动，", "赢取免费游戏和奖品！"
    }; // 登录提示文本

    /**
     * The empty entry is not printed; drawResult draws the moving clock with the finishing time in
     * that row instead.
     */
    static final String[] winTexts = {
        "恭喜通关！", "", "上传即可参与Game-X",
        "社区积分兑奖活动，", "赢取免费游戏和奖品!"
    }; // 胜利提示文本

    /**
     * ImageCache group whose frames 0–9 are the digits used by drawDigits, 10 the blinking
     * separator and 11 the clock background.
     */
    static final int CLOCK_GROUP = 6; // 时钟图组
    /**
     * Indexed by cursor on the title screen, which cycles 0..3. drawTitleScreen adds the pair to
     * one ball and subtracts it from the other around (88, 165), so cursor 0 puts them at (68,
     * 180) and (108, 150).
     */
    static final int[][] carouselOffsets = {
        {-20, 15},
        {-18, 0},
        {-9, -12},
        {0, -16}
    }; // 标题画面小球动画偏移量

    /**
     * The entry for a shot is slotData[slot][minutes % 3], holding {layer in photoLayers, dx, dy}.
     * Layer 0 means the base picture alone, and only that variant counts as the target shot.
     */
    static final int[][][] slotData = {
        {{0, 0, 0}, {1, 0, 83}, {2, 11, 86}},
        {{2, 8, 72}, {0, 0, 0}, {1, 16, 86}},
        {{1, 96, 58}, {2, 90, 80}, {0, 0, 0}},
        {{0, 0, 0}, {1, 42, 84}, {2, 17, 0}}
    }; // 每关照片的叠加图层及偏移

    /**
     * The Graphics from the latest paint call; every draw method uses this field instead of taking
     * a parameter, so they only work while paint runs.
     */
    Graphics graphics = null; // 图形对象
    /**
     * Scratch image: holds a whole sheet while the constructor slices it, and later the current
     * logo picture.
     */
    Image tempImage = null; // 临时图像
    Image ballImage = null; // 球图像
    Image cameraImage = null; // 相机图像
    Image keyImage = null; // 钥匙图像
    Image menuImage = null; // 菜单图像
    Image noneImage = null; // 无图像
    Image titleImage = null; // 标题图像
    Image pauseImage = null; // 暂停图像
    Image rimImage = null; // 边框图像
    /**
     * The three pictures of the current scene, s<slot>/0..2.png: layer 0 is the base picture and
     * 1–2 the overlays named by slotData. Loaded for the camera and the album and dropped when
     * they close.
     */
    Image[] photoLayers = null; // 照片图层数组
    Image[] charImages = null; // 菜单图像数组
    Image[] helpImages = null; // 帮助图像数组
    Image[] loadImages = null; // 加载图像数组
    static Random random = new Random(); // 随机数生成器
    /**
     * Current level, 0..3; advanceLevel moves past 3 to the result screen.
     */
    byte slot = 0; // 当前关卡
    /**
     * Slot highlighted in the album; during state 528 it is also borrowed to hold
     * levelManager.getLoadState().
     */
    byte selectedSlot = 0; // 选中槽位
    ImageCache imageCache = null; // 图像资源管理器
    TileMap levelManager = null; // 关卡管理器
    /**
     * Open only inside savePhotos and loadPhotos, which close it and set it to null in their
     * finally blocks.
     */
    RecordStore recordStore = null; // 记录存储对象
    /**
     * Set once both loading states finish, so later new games from the menu go straight to
     * STATE_PLAY.
     */
    boolean resourcesLoaded = false; // 资源是否已加载
    /**
     * On the result screen it shows the upload status text; in the album photo list it marks the
     * delete dialog as open.
     */
    boolean messageMode = false; // 消息模式
    /**
     * Set by a camera shot whose variant uses layer 0; with it set, returning to the level's start
     * height clears the level.
     */
    boolean targetShot = false; // 是否拍到目标照片
    /**
     * Scratch {variant, x, y} record used while building, saving, loading and drawing photos.
     */
    int[] currentRecord = null; // 当前记录
    /**
     * Camera pan offset into the base picture, {x, y}; set to {−1, −1} at level start and to {0,
     * 0} when the camera opens.
     */
    int[] photoPos = null; // 照片位置
    /**
     * One Vector per level, each holding int[3] photo records {minutes % 3 at shot time, pan x,
     * pan y}.
     */
    Vector[] photos = null; // 照片数组
    FrameAnimation player = null; // 玩家角色
    /**
     * One per entry of LevelData.levels[slot][1]. Mode 0 entries open the camera on contact; the
     * other modes push or hurt the player.
     */
    FrameAnimation[] enemies = null; // 关卡人物数组
    int photoWidth = 0; // 照片宽度
    int photoHeight = 0; // 照片高度
    /**
     * A key mask (KEY_FIRE_MASK, KEY_LEFT_MASK or KEY_RIGHT_MASK) kept until timer runs out, so
     * the result and album screens finish a short button animation before acting.
     */
    int pendingAction = 0; // 待执行动作
    int levelWidth = 0; // 关卡宽度
    int levelHeight = 0; // 关卡高度
    /**
     * Multipurpose: menu selection, loading progress, title frame, help scroll line, album photo
     * index, result-clock phase, login wipe and the camera's 0..64 meter.
     */
    int cursor = 0; // 光标位置
    /**
     * Multipurpose countdown: menu slide (±16, stepped by 2), logo duration, loading total, button
     * press delay, album slide and camera flash.
     */
    int timer = 0; // 计时器
    /**
     * In play it counts pixels fallen since the last landing (8 per frame); in the camera it is
     * the scroll offset of the meter stripe.
     */
    int gauge = 0; // 仪表值
    /**
     * Player position on screen, passed to the TileMap window updates whenever the player moves
     * vertically.
     */
    int screenX = 0; // 玩家屏幕X位置
    int screenY = 0; // 玩家屏幕Y位置
    int enemyCount = 0; // 人物数量
    /**
     * Level clock: six frames make one second (frameCount 0..5), and at 23:59 the next second ends
     * the level in STATE_GAME_OVER.
     */
    int minutes = 0; // 分钟
    int seconds = 0; // 秒
    int frameCount = 0; // 帧计数

    /**
     * 构造函数，初始化游戏画布
     * @param midlet 主MIDlet对象
     * @param display 显示对象
     */
    public MainCanvas(Warm midlet, Display display) {
        this.midlet = midlet;
        this.display = display;

        // The canvas is made current and switched to full screen before anything is drawn, so
        // painting uses the whole 176 × 220 area.
        this.display.setCurrent(this);
        this.setFullScreenMode(true);

        // ImageCache and TileMap are shared singletons; computeTotal and computeSize run here,
        // before the loading states read getTotal and getTotalSize.
        this.imageCache = ImageCache.getInstance();
        this.imageCache.computeTotal();

        this.levelManager = TileMap.getInstance();
        this.levelManager.computeSize();

        // Music starts here regardless of OPTION_MUSIC, which starts at 0.
        this.music = SoundPlayer.getInstance();
        this.music.play("/m.mid");

        // The four lists must exist before loadPhotos, which appends into them.
        this.photos = new Vector[4];
        for (int i = 0; i < 4; i++) {
            this.photos[i] = new Vector();
        }

        this.loadPhotos();

        // Each charSprites rectangle becomes its own Image cut from char.png, so menus draw it
        // with no clipping; tempImage is then set to null so the sheet can be collected.
        this.charImages = new Image[charSprites.length];
        try {
            this.menuImage = Image.createImage("/menu.png");
            this.tempImage = Image.createImage("/char.png");
        } catch (IOException e) {
        }
        for (int i = 0; i < charSprites.length; i++) {
            this.charImages[i]
                    = Image.createImage(
                            this.tempImage,
                            charSprites[i][0],
                            charSprites[i][1],
                            charSprites[i][2],
                            charSprites[i][3],
                            Sprite.TRANS_NONE);
        }
        this.tempImage = null;

        // Same slicing for help.png by helpSprites.
        this.helpImages = new Image[helpSprites.length];
        try {
            this.tempImage = Image.createImage("/help.png");
        } catch (IOException e) {
        }
        for (int i = 0; i < helpSprites.length; i++) {
            this.helpImages[i]
                    = Image.createImage(
                            this.tempImage,
                            helpSprites[i][0],
                            helpSprites[i][1],
                            helpSprites[i][2],
                            helpSprites[i][3],
                            Sprite.TRANS_NONE);
        }
        this.tempImage = null;

        // Same slicing for load.png by loadSprites.
        this.loadImages = new Image[loadSprites.length];
        try {
            this.tempImage = Image.createImage("/load.png");
        } catch (IOException e) {
        }
        for (int i = 0; i < loadSprites.length; i++) {
            this.loadImages[i]
                    = Image.createImage(
                            this.tempImage,
                            loadSprites[i][0],
                            loadSprites[i][1],
                            loadSprites[i][2],
                            loadSprites[i][3],
                            Sprite.TRANS_NONE);
        }
        this.tempImage = null;

        // Requests collection of the released sheets before the logos load.
        System.gc();

        // Starts the logo chain STATE_LOGO → 1152 → 1040 → STATE_TITLE driven by updateLogo.
        this.setScreen(STATE_LOGO);

        serverUrl = "http://203.0.113.50:8080/servlets-examples/servlet/MobileServlet"; // 服务器地址
        // The progress canvas gets this canvas for its callbacks; the thread starts now and upload
        // later calls wake on it.
        uploadListener = new LoadingCanvas(this); // 上传进度画布
        uploader = new UploadThread(this, uploadListener, serverUrl); // 上传线程
        uploader.start(); // 启动上传线程
    }

    /**
     * 更新音乐播放状态
     */
    public final void updateMusic() {
        // Only the exact STATE_PLAY value plays music: any sub-screen, menu or overlay takes the
        // else branch and stops it. With OPTION_MUSIC clear neither branch runs, so the player is
        // left as it is.
        if ((this.screenState == STATE_PLAY)
                && (this.options & OPTION_MUSIC) != 0) {
            // start() resumes the stopped player; if it throws, play reloads the file instead.
            if (this.musicStopped) {
                try {
                    this.music.start();
                    this.musicStopped = false;
                } catch (Exception e) {
                    this.music.play("/m.mid");
                }
            }
        } else if ((this.options & OPTION_MUSIC) != 0) {
            try {
                this.music.stop();
                this.musicStopped = true;
            } catch (MediaException e) {
                this.music.close();
            }
        }
    }

    /**
     * 处理键盘按下事件
     * @param keyCode 按下的键码
     */
    public void keyPressed(int keyCode) {
        int gameAction = 0;

        // Codes −6 and −7 are taken as the left and right soft keys and only latched in
        // pressedKeys.
        if (keyCode == -6) {
            this.pressedKeys |= KEY_SOFT_LEFT_MASK;
        } else if (keyCode == -7) {
            this.pressedKeys |= KEY_SOFT_RIGHT_MASK;
        } else if ((keyCode - KEY_POUND) >= 0
                && (keyCode - KEY_NUM9) <= 0) {
            // Keys from KEY_POUND (35) through KEY_NUM9 (57) map to bits 0..22; KEY_NUM5 (53) sets
            // bit 18 and KEY_STAR (42) bit 7.
            this.pressedKeys |= 1 << (keyCode - KEY_POUND);
            this.heldKeys |= 1 << (keyCode - KEY_POUND);
        } else if (keyCode != 0) {
            // Other codes go through getGameAction; actions UP (1) through FIRE (8) take bits
            // 23..30, above every digit bit, so both sources can share one mask.
            gameAction = this.getGameAction(keyCode);
            if ((gameAction - UP) >= 0
                    && (gameAction - FIRE) <= 0) {
                this.pressedKeys |= 1 << (gameAction + 22);
                this.heldKeys |= 1 << (gameAction + 22);
            }
        }
    }

    /**
     * 处理键盘释放事件
     * @param keyCode 释放的键码
     */
    public void keyReleased(int keyCode) {
        int gameAction = 0;

        // Only heldKeys is cleared; the pressedKeys latch outlives the release until a screen
        // handler consumes it.
        if ((keyCode - KEY_POUND) >= 0
                && (keyCode - KEY_NUM9) <= 0) {
            this.heldKeys &= ~(1 << (keyCode - KEY_POUND));
        } else if (keyCode != 0) {
            gameAction = this.getGameAction(keyCode);
            if ((gameAction - UP) >= 0
                    && (gameAction - FIRE) <= 0) {
                this.heldKeys &= ~(1 << (gameAction + 22));
            }
        }
    }

    /**
     * 当画布不可见时调用
     */
    public void hideNotify() {
        // Music is stopped whenever the canvas is hidden; if stop throws, the player is closed.
        try {
            this.music.stop();
            this.musicStopped = true;
        } catch (MediaException ex) {
            this.music.close();
        }
        // Leaving mid-play puts the prompt over the frozen level (5120), so play does not resume
        // until the player dismisses it; keys are cleared so nothing held before hiding acts
        // afterwards.
        if (this.screenState == STATE_PLAY) {
            try {
                this.pauseImage = Image.createImage("/pause.png");
            } catch (IOException ex) {
            }
            this.pressedKeys = 0;
            this.heldKeys = 0;

            this.screenState |= SCREEN_PROMPT;
        }
    }

    /**
     * 设置当前界面状态
     * @param state 要设置的界面状态
     */
    public void setScreen(int state) {
        // Every state change starts with empty key masks, so the key that caused the change cannot
        // act again on the new screen.
        this.pressedKeys = 0;
        this.heldKeys = 0;

        this.screenState = state;
        if (state == STATE_PLAY) {
            // The level must be loaded before its width, height and sheet count are read below.
            this.levelManager.loadLevel(this.slot);

            this.messageMode = false;
            this.targetShot = false;

            this.levelWidth = this.levelManager.getWidth();
            this.levelHeight = this.levelManager.getHeight();
            this.photoPos = null;
            this.photoPos = new int[]{-1, -1};

            for (int i = 0; i < this.levelManager.getSheetCount(); i++) {
                this.levelManager.loadTiles(i);
            }

            // Fall distance and clock restart with each attempt, including a retry from the
            // game-over menu.
            this.gauge = 0;

            // enemyCount >> 1 is used as a divisor below, so each level must list at least two
            // figures.
            this.enemyCount = LevelData.levels[this.slot][1].length;

            this.minutes = 0;
            this.seconds = 0;
            this.frameCount = 0;

            this.player = null;
            this.player
                    = new FrameAnimation(
                            ImageCache.frameSizes[0],
                            0,
                            ImageCache.rowIndexes[0]);
            // The player starts with getLife() equal to levelHeight. The life bar divides by
            // this value, and 0 ends the game.
            this.player.setLife(this.levelHeight);
            this.player.setPosition(
                    LevelData.levelPositions[this.slot],
                    0,
                    0);
            // Called after setPosition, so TileMap is prepared with the player's starting Y.
            this.levelManager.prepareSprites(this.player.getPosY());

            this.enemies = null;
            this.enemies = new FrameAnimation[this.enemyCount];

            // Picks one of the first half of the figures to get mode 0 and the player's frame set.
            // With 6 figures nextInt() % 3 lies in −2..2, so abs gives index 0, 1 or 2.
            int index = Math.abs(random.nextInt() % (this.enemyCount >> 1));

            for (int i = 0; i < this.enemyCount; i++) {
                if (i == index) {
                    this.enemies[i]
                            = new FrameAnimation(
                                    ImageCache.frameSizes[0],
                                    0,
                                    ImageCache.rowIndexes[0]);
                } else {
                    // The other figures take their mode and frame set from column 5 of their
                    // LevelData row.
                    this.enemies[i]
                            = new FrameAnimation(
                                    ImageCache.frameSizes[LevelData.levels[this.slot][1][i][5]],
                                    LevelData.levels[this.slot][1][i][5],
                                    ImageCache.rowIndexes[LevelData.levels[this.slot][1][i][5]]);
                }
                // Every figure starts disabled; updateEnemies skips disabled ones.
                this.enemies[i].setEnabled(false);
                // Grid cells become pixel positions: x = (column + 1) × 16 and y = (row + 2) × 16
                // + 8, so column 3, row 4 gives (64, 104).
                this.enemies[i].setPosition(
                        new int[]{(LevelData.levels[this.slot][1][i][1] + 1) * 16, (LevelData.levels[this.slot][1][i][2] + 2) * 16 + 8},
                        -1,
                        0);
            }
        } else if ((state & STATE_LOADING) != 0) {
            // 528 loads level data from levelManager and 544 loads shared images from imageCache.
            // Each stores its total step count in timer.
            if (state == 528) {
                // Progress restarts at 0 so the bar starts empty and the first loading frame
                // releases the previous data.
                this.levelManager.resetLoad(0);

                this.timer = this.levelManager.getTotalSize();
            } else if (state == 544) {
                this.imageCache.setProgress(0);

                this.timer = this.imageCache.getTotal();
            }
        } else if ((state & STATE_LOGO) != 0) {
            // Each logo lasts nine frames: timer starts at 8 and updateLogo counts it to 0, then
            // switches on the frame after.
            tempImage = null;
            timer = 8;
            try {
                if (state == STATE_LOGO) {
                    tempImage = Image.createImage("/logo0.png");
                } else if (state == 1040 || state == 1056) {
                    tempImage = Image.createImage("/logo2.png");
                } else if (state == 1088) {
                    // The login text screen uses timer as the number of lines still to reveal and
                    // cursor as an 8-step wipe for each line.
                    this.timer = loginTexts.length;
                    this.cursor = 8;
                } else if (state == 1152) {
                    tempImage = Image.createImage("/logo1.png");
                }
            } catch (IOException ex) {
            }
            // The exit state saves the albums first, so photos are written before destroyApp runs
            // nine frames later.
            if (state == 1056) {
                this.savePhotos();
            }
        } else if (state == STATE_MENU) {
            cursor = 0;
            timer = 0;
        } else if (state == STATE_GAME_OVER) {
            cursor = 0;
        } else if (state == STATE_LEVEL_CLEAR) {
            // The level-clear panel image is loaded here and freed by advanceLevel.
            try {
                pauseImage = Image.createImage("/pause.png");
            } catch (IOException ex) {
            }
        } else if (state == STATE_TITLE) {
            tempImage = null;
            cursor = 0;
            try {
                ballImage = Image.createImage("/ball.png");
                keyImage = Image.createImage("/key.png");
                titleImage = Image.createImage("/title.png");
            } catch (IOException ex) {
            }
        } else if (state == STATE_RESULT) {
            // The dialog opens with the second choice selected and cursor 8, the first phase of
            // the result clock's motion.
            try {
                rimImage = Image.createImage("/rim.png");
            } catch (IOException ex) {
            }
            messageMode = false;
            cursor = 8;

            options |= OPTION_SECOND_CHOICE;
        }
        System.gc();
    }

    public void paint(Graphics g) {
        graphics = g;

        updateAndDraw();
    }

    public void updateAndDraw() {
        // Music is checked every frame, so it follows screenState changes without hooks in each
        // handler.
        updateMusic();

        if ((screenState & STATE_PLAY) != 0) {
            // Play updates before drawing; every other screen draws first and updates after, so a
            // key's effect there shows one frame later.
            if (screenState == STATE_PLAY) {
                updateLevel();

                drawLevel(true);
            } else if (screenState == 4352) {
                drawCamera();

                updateCamera();
            } else if (screenState == 4608) {
                drawPauseMenu();

                updatePauseMenu();
            } else if (screenState == 4624) {
                drawSlotMenu();

                updateSlotMenu();
            } else if (screenState == 4625) {
                drawPhotoList();

                updatePhotoList();
            } else if (screenState == 4640) {
                drawHelpScroll();

                updateHelpScroll();
            } else if (screenState == 4672) {
                drawOptions();

                updateOptions();
            } else if (screenState == 5120) {
                drawOverlay();

                updateOverlay();
            }
        } else if ((screenState & STATE_LOADING) != 0) {
            // Level loading draws the bar and then performs one step per frame; at progress 0 the
            // previous level data is released first.
            if (screenState == 528) {
                this.cursor = this.levelManager.getFrameCounter();
                this.drawLoadingBar(cursor, timer);

                if (cursor < timer) {
                    if (cursor == 0) {
                        this.levelManager.release();
                        System.gc();
                    }
                    // Load states 0 and 1 load sheet images; later states load sprite sheets.
                    this.selectedSlot = this.levelManager.getLoadState();
                    if (this.selectedSlot <= 1) {
                        this.levelManager.loadSheetImage();
                    } else {
                        this.levelManager.loadSpriteSheet();
                    }
                } else {
                    // resourcesLoaded lets later games skip both loading states.
                    this.resourcesLoaded = true;

                    this.setScreen(STATE_PLAY);
                }
            } else if (screenState == 544) {
                this.cursor = this.imageCache.getProgress();
                this.drawLoadingBar(cursor, timer);
                if (cursor < timer) {
                    if (cursor == 0) {
                        this.imageCache.release();

                        System.gc();
                    }
                    this.imageCache.loadNext();
                } else {
                    this.setScreen(528);
                }
            }
        } else if ((screenState & STATE_LOGO) != 0) {
            this.drawLogo();

            this.updateLogo();
        } else if ((screenState & STATE_MENU) != 0) {
            if (screenState == STATE_MENU) {
                this.drawMainMenu();
                this.updateMainMenu();
            } else if (screenState == 2064) {
                this.drawSlotMenu();

                this.updateSlotMenu();
            } else if (screenState == 2065) {
                this.drawPhotoList();

                this.updatePhotoList();
            } else if (screenState == 2080) {
                this.drawHelpScroll();

                this.updateHelpScroll();
            } else if (screenState == 2112) {
                this.drawOptions();

                this.updateOptions();
            }
        } else if (screenState == STATE_GAME_OVER) {
            this.drawGameOver();

            this.updateGameOver();
        } else if (screenState == STATE_LEVEL_CLEAR) {
            // Level clear has no update method of its own; advanceLevel waits for a confirm key.
            this.drawLevelClear();

            this.advanceLevel();
        } else if (screenState == STATE_TITLE) {
            this.drawTitleScreen();

            this.updateTitleScreen();
        } else if (screenState == STATE_RESULT) {
            this.drawResult();

            this.updateResult();
        }
    }

    /**
     * 绘制背景
     */
    public void drawBackground() {
        // The background is centred at (88, 110).
        graphics.drawImage(menuImage, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * 绘制加载进度条
     * @param cur 当前进度
     * @param total 总进度
     */
    public void drawLoadingBar(int cur, int total) {
        // The frame sits at x = (176 - 97) / 2 = 39 with its bottom left on y = 170.
        // total must be positive, because the fill width divides by it.
        drawBackground();

        graphics.drawImage(
                loadImages[0],
                (SCREEN_WIDTH - loadSprites[0][2]) >> 1,
                170,
                Graphics.BOTTOM | Graphics.LEFT);

        // The fill is revealed by clipping at (42, 159) to a width of 91 × cur / total, e.g. 45
        // pixels at cur 20 of 40.
        graphics.setClip(
                ((SCREEN_WIDTH - loadSprites[0][2]) >> 1) + 3,
                170 - loadSprites[0][3] + 2,
                (loadSprites[1][2] * cur) / total,
                loadSprites[1][3]);

        graphics.drawImage(
                loadImages[1],
                ((SCREEN_WIDTH - loadSprites[0][2]) >> 1) + 3,
                170 - loadSprites[0][3] + 2,
                Graphics.TOP | Graphics.LEFT);

        graphics.setClip(
                ((SCREEN_WIDTH - loadSprites[0][2]) >> 1) + 3,
                170 - loadSprites[0][3] + 2,
                loadSprites[2][2],
                loadSprites[2][3]);

        // The stripe is offset by (cur × 8) mod 91 inside the 91 × 9 clip, and a second copy one
        // stripe width to the left fills the gap. At cur 20 the offset is 160 mod 91 = 69, so the
        // copies start at x 20 and 111.
        if (((cur << 3) % loadSprites[2][2]) != 0) {
            graphics.drawImage(
                    loadImages[2],
                    (((SCREEN_WIDTH - loadSprites[0][2]) >> 1) + 3 - loadSprites[2][2]) + ((cur << 3) % loadSprites[2][2]),
                    170 - loadSprites[0][3] + 2,
                    Graphics.TOP | Graphics.LEFT);
        }

        graphics.drawImage(
                loadImages[2],
                (((SCREEN_WIDTH - loadSprites[0][2]) >> 1) + 3) + ((cur << 3) % loadSprites[2][2]),
                170 - loadSprites[0][3] + 2,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 更新通关结果界面（选择是否上传成绩）
     */
    public void updateResult() {
        // While the status text is up, only a confirm key closes it; nothing else on the screen
        // runs.
        if (messageMode) {
            if (((pressedKeys & KEY_SOFT_LEFT_MASK) != 0)
                    || ((pressedKeys & KEY_FIRE_MASK) != 0)) {

                pressedKeys = 0;
                heldKeys = 0;

                messageMode = false;
            }

            return;
        }
        // A confirm counts down by one per frame from 8 and a choice flip by two per frame from 4;
        // only a confirm acts when it reaches 0.
        if (timer > 0) {
            if (pendingAction == KEY_FIRE_MASK) {
                timer--;
            } else {
                timer -= 2;
            }
            if ((timer == 0) && (pendingAction == KEY_FIRE_MASK)) {
                // The second choice uploads the finishing time as MM:SS, e.g. 7 minutes 5 seconds
                // gives "07:05"; the first frees rim.png and returns to the menu.
                if ((options & OPTION_SECOND_CHOICE) != 0) {
                    String temp = "";

                    temp += minutes >= 10
                            ? "" + minutes
                            : "0" + minutes;

                    temp += ":";

                    temp += seconds >= 10
                            ? "" + seconds
                            : "0" + seconds;

                    upload(temp);
                }

                else {
                    rimImage = null;

                    System.gc();

                    setScreen(STATE_MENU);
                }
            }
            return;
        }
        // The clock phase runs 8 down to 1, then −8 up to −1, then back to 8; drawResult turns it
        // into a position.
        if (cursor > 0) {
            cursor--;
            if (cursor == 0) {
                cursor = -8;
            }
        } else if (cursor < 0) {
            cursor++;
            if (cursor == 0) {
                cursor = 8;
            }
        }
        // Soft right leaves for the menu at once; left or right flips the choice.
        if (((pressedKeys & KEY_SOFT_LEFT_MASK) == 0) && ((pressedKeys & KEY_FIRE_MASK) == 0)) {
            if ((pressedKeys & KEY_SOFT_RIGHT_MASK) != 0) {
                rimImage = null;

                System.gc();

                setScreen(STATE_MENU);
                return;
            }
            if (((heldKeys & KEY_LEFT_MASK) != 0) || ((heldKeys & KEY_RIGHT_MASK) != 0)) {
                if ((options & OPTION_SECOND_CHOICE) == 0) {
                    options |= OPTION_SECOND_CHOICE;
                } else {
                    options &= ~OPTION_SECOND_CHOICE;
                }
                // The flip is no confirm, whatever confirm came before it.
                pendingAction = 0;
                timer = 4;
            }
            return;
        }
        // A confirm is latched into pendingAction and acted on when the 8-frame timer ends.
        pressedKeys = 0;
        heldKeys = 0;
        pendingAction = KEY_FIRE_MASK;
        timer = 8;
    }

    /**
     * 绘制游戏结果界面
     */
    public void drawResult() {
        drawBackground();

        graphics.setColor(0x00888888);
        // Rows are bottom-anchored at (220 − 4 × 25) / 2 + i × 25, i.e. 60, 85, 110, 135 and 160;
        // the empty row 1 holds the clock.
        for (int i = 0; i < (winTexts.length); i++) {
            if (winTexts[i] == "") {
                // The clock slides between x 132 and 44: with cursor 8..1 it is at 44 + 88 ×
                // cursor / 8 (132 down to 55), with −8..−1 at 132 + 88 × cursor / 8 (44 up to
                // 121). The separator shows when cursor / 2 is even.
                if (cursor > 0) {
                    graphics.drawImage(
                            imageCache.getGroupImages(CLOCK_GROUP)[0][11],
                            44 + 88 * cursor / 8,
                            ((SCREEN_HEIGHT - (winTexts.length - 1) * 25) >> 1) + i * 25,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    if (cursor / 2 % 2 == 0) {
                        graphics.drawImage(
                                imageCache.getGroupImages(CLOCK_GROUP)[0][10],
                                44 + 88 * cursor / 8,
                                ((SCREEN_HEIGHT - (winTexts.length - 1) * 25) >> 1) + i * 25 - 4,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    }

                    // Minutes sit 18 pixels left of the clock centre and seconds 4 pixels right,
                    // each as two 8-pixel digits.
                    drawDigits(
                            minutes >= 10 ? "" + minutes : "0" + minutes,
                            44 + 88 * cursor / 8 - 18,
                            ((SCREEN_HEIGHT - (winTexts.length - 1) * 25) >> 1) + i * 25 - 4);

                    drawDigits(
                            seconds >= 10 ? "" + seconds : "0" + seconds,
                            44 + 88 * cursor / 8 + 4,
                            ((SCREEN_HEIGHT - (winTexts.length - 1) * 25) >> 1) + i * 25 - 4);
                } else if (cursor < 0) {
                    graphics.drawImage(
                            imageCache.getGroupImages(CLOCK_GROUP)[0][11],
                            132 + 88 * cursor / 8,
                            ((SCREEN_HEIGHT - (winTexts.length - 1) * 25) >> 1) + i * 25,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    if (cursor / 2 % 2 == 0) {
                        graphics.drawImage(
                                imageCache.getGroupImages(CLOCK_GROUP)[0][10],
                                132 + 88 * cursor / 8,
                                ((SCREEN_HEIGHT - (winTexts.length - 1) * 25) >> 1) + i * 25 - 4,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    }

                    drawDigits(
                            minutes >= 10 ? "" + minutes : "0" + minutes,
                            132 + 88 * cursor / 8 - 18,
                            ((SCREEN_HEIGHT - (winTexts.length - 1) * 25) >> 1) + i * 25 - 4);

                    drawDigits(
                            seconds >= 10 ? "" + seconds : "0" + seconds,
                            132 + 88 * cursor / 8 + 4,
                            ((SCREEN_HEIGHT - (winTexts.length - 1) * 25) >> 1) + i * 25 - 4);
                }
            } else {
                graphics.drawString(
                        winTexts[i],
                        SCREEN_WIDTH >> 1,
                        ((SCREEN_HEIGHT - (winTexts.length - 1) * 25) >> 1) + i * 25,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
        }

        // The dialog box is centred at (88, 180); the buttons and pointer are placed on it.
        drawSprite(graphics, rimImage, 88, 180, rimSprites[6], Graphics.VCENTER | Graphics.HCENTER);

        // After an upload the status text replaces the buttons until a confirm clears messageMode.
        if (messageMode) {
            graphics.setColor(0x00000000);
            graphics.drawString(
                    statusText,
                    88,
                    188,
                    Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            drawSprite(graphics, rimImage, 72, 172, rimSprites[7], Graphics.VCENTER | Graphics.HCENTER);

            drawSprite(graphics, rimImage, 104, 188, rimSprites[8], Graphics.VCENTER | Graphics.HCENTER);

            // The pointer marks the chosen button and bobs down by timer pixels during a press or
            // flip.
            if ((options & OPTION_SECOND_CHOICE) == 0) {
                drawSprite(graphics, rimImage, 72, 172 + timer, rimSprites[9], Graphics.TOP | Graphics.LEFT);
            } else {
                drawSprite(graphics, rimImage, 104, 188 + timer, rimSprites[9], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * 更新Logo及登录提示画面
     */
    public void updateLogo() {
        if (this.timer == 0) {
            // At timer 0 each logo hands on: STATE_LOGO → 1152 → 1040 → STATE_TITLE, while 1056
            // closes the music and ends the MIDlet.
            if (this.screenState == STATE_LOGO) {
                this.setScreen(1152);
            } else if (this.screenState == 1040) {
                this.setScreen(STATE_TITLE);
            } else if (this.screenState == 1056) {
                this.music.close();

                this.midlet.destroyApp(true);
            } else if (this.screenState == 1088) {
                // After its last line, 1088 holds for eight more frames by counting cursor down
                // before ending the MIDlet.
                if (this.cursor == 0) {
                    this.music.close();

                    this.midlet.destroyApp(true);
                } else {
                    cursor--;
                }
            } else if (this.screenState == 1152) {
                this.setScreen(1040);
            }
        } else {
            // On 1088 one line is revealed every nine frames: cursor runs 8 down to 0, then timer
            // drops and cursor resets to 8.
            if (this.screenState == 1088) {
                if (this.cursor == 0) {
                    this.timer--;

                    this.cursor = 8;
                } else {
                    this.cursor--;
                }
            } else {
                this.timer--;
            }
        }
    }

    /**
     * 绘制Logo及登录提示画面
     */
    public void drawLogo() {
        // Other logos are painted only on the frame where timer is 8, their first frame.
        if (this.screenState != 1088) {
            if (this.timer == 8) {
                this.graphics.setColor(0x00ffffff);
                this.graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

                this.graphics.drawImage(
                        tempImage,
                        SCREEN_WIDTH >> 1,
                        (SCREEN_HEIGHT >> 1),
                        Graphics.VCENTER | Graphics.HCENTER);
            }
        } else {
            this.graphics.setColor(0x00ffffff);
            this.graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

            this.graphics.setColor(0x00000000);
            // Revealed lines are drawn in full, 40 pixels apart from (220 − 3 × 40) / 2 = 50, so
            // at y 50, 90, 130 and 170.
            for (int i = 0; i < (loginTexts.length - this.timer); i++) {
                graphics.drawString(
                        loginTexts[i],
                        SCREEN_WIDTH >> 1,
                        (((SCREEN_HEIGHT - ((loginTexts.length - 1)) * 40) >> 1) + i * 40),
                        Graphics.TOP | Graphics.HCENTER);
            }

            if (this.timer != 0) {
                // The line being revealed is clipped to a width of 44 + 88 × (8 − cursor) / 8,
                // growing from 44 to 132 as cursor falls from 8 to 0.
                this.graphics.setClip(
                        0,
                        (((SCREEN_HEIGHT - ((loginTexts.length - 1)) * 40) >> 1) + ((loginTexts.length - timer) * 40)),
                        44 + 88 * (8 - cursor) / 8,
                        40);
                graphics.drawString(
                        loginTexts[loginTexts.length - timer],
                        SCREEN_WIDTH >> 1,
                        (((SCREEN_HEIGHT - ((loginTexts.length - 1)) * 40) >> 1) + ((loginTexts.length - timer) * 40)),
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * 更新大标题
     */
    public void updateTitleScreen() {
        // cursor steps through the four carouselOffsets rows, one per frame.
        if (this.cursor < (carouselOffsets.length - 1)) {
            this.cursor++;
        } else {
            cursor = 0;
        }
        // Any latched key, soft keys included, frees the three title images and opens the menu.
        if (pressedKeys != 0) {
            ballImage = null;
            keyImage = null;
            titleImage = null;

            System.gc();

            setScreen(STATE_MENU);
        }
    }

    /**
     * 绘制大标题
     */
    public void drawTitleScreen() {
        this.graphics.drawImage(
                titleImage,
                SCREEN_WIDTH >> 1,
                (SCREEN_HEIGHT >> 1),
                Graphics.VCENTER | Graphics.HCENTER);

        this.graphics.drawImage(
                ballImage,
                (SCREEN_WIDTH >> 1) + carouselOffsets[this.cursor][0],
                165 + carouselOffsets[this.cursor][1],
                Graphics.TOP | Graphics.HCENTER);
        this.graphics.drawImage(
                ballImage,
                (SCREEN_WIDTH >> 1) - carouselOffsets[this.cursor][0],
                165 - carouselOffsets[this.cursor][1],
                Graphics.TOP | Graphics.HCENTER);

        this.graphics.drawImage(
                keyImage,
                44,
                165,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 推进关卡
     */
    public void advanceLevel() {
        if (((pressedKeys & KEY_SOFT_LEFT_MASK) != 0)
                || ((pressedKeys & KEY_FIRE_MASK) != 0)) {

            this.pauseImage = null;

            System.gc();

            // Levels 0..3 run in order; finishing level 3 goes to the result screen.
            if (this.slot < 3) {
                this.slot++;

                this.setScreen(STATE_PLAY);
            } else {

                this.setScreen(STATE_RESULT);
            }
        }
    }

    /**
     * 绘制过关提示界面
     */
    public void drawLevelClear() {
        // The level is drawn frozen, and its narrowed life-bar clip is opened again before the
        // panel is drawn.
        drawLevel(false);

        graphics.setClip(
                0,
                0,
                SCREEN_WIDTH,
                SCREEN_HEIGHT);

        // The panel is centred vertically: the top edge ends at (220 − 47) / 2 = 86, the middle
        // starts at 86 and the bottom edge at (220 + 47) / 2 = 133.
        graphics.drawImage(
                helpImages[0],
                SCREEN_WIDTH >> 1,
                (SCREEN_HEIGHT - helpSprites[1][3]) >> 1,
                Graphics.BOTTOM | Graphics.HCENTER);

        graphics.drawImage(
                helpImages[1],
                SCREEN_WIDTH >> 1,
                (SCREEN_HEIGHT - helpSprites[1][3]) >> 1,
                Graphics.TOP | Graphics.HCENTER);

        graphics.drawImage(
                helpImages[2],
                SCREEN_WIDTH >> 1,
                ((SCREEN_HEIGHT + helpSprites[1][3]) >> 1),
                Graphics.TOP | Graphics.HCENTER);

        graphics.drawImage(
                helpImages[3],
                3,
                217,
                Graphics.BOTTOM | Graphics.LEFT);

        // The icon beside the left corner switches to its second image while a confirm key is
        // latched.
        if (((pressedKeys & KEY_SOFT_LEFT_MASK) == 0)
                && ((pressedKeys & KEY_FIRE_MASK) == 0)) {
            graphics.drawImage(
                    helpImages[5],
                    3 + helpSprites[3][2] + 3,
                    217,
                    Graphics.BOTTOM | Graphics.LEFT);
        } else {
            graphics.drawImage(
                    helpImages[6],
                    3 + helpSprites[3][2] + 3,
                    217,
                    Graphics.BOTTOM | Graphics.LEFT);
        }

        graphics.drawImage(
                helpImages[4],
                173,
                220,
                Graphics.BOTTOM | Graphics.RIGHT);

        drawSprite(
                graphics,
                pauseImage,
                SCREEN_WIDTH >> 1,
                SCREEN_HEIGHT >> 1,
                overlaySprites[0],
                Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * 更新游戏结束菜单
     */
    public void updateGameOver() {
        // The slide animation takes eight frames (16 down by 2) and blocks input meanwhile.
        if (timer > 0) {
            timer -= 2;

            return;
        }
        if (((pressedKeys & KEY_SOFT_LEFT_MASK) == 0)
                && ((pressedKeys & KEY_FIRE_MASK) == 0)) {
            if ((heldKeys & KEY_UP_MASK) != 0) {
                if (cursor > 0) {
                    cursor--;

                    timer = 16;
                }
            } else if (((heldKeys & KEY_DOWN_MASK) != 0) && (cursor < (gameOverItems.length - 1))) {
                cursor++;

                timer = 16;
            }
        } else {
            // Cursor 0 restarts the same level through setScreen(STATE_PLAY); cursor 1 goes back
            // to the main menu.
            if (cursor == 0) {
                this.setScreen(STATE_PLAY);
            } else if (cursor == 1) {
                this.setScreen(STATE_MENU);
            }
        }
    }

    /**
     * 绘制游戏结束菜单
     */
    public void drawGameOver() {
        drawBackground();

        // Rows sit at y 110 and 150. At rest the selected row shows charImages row n raised to
        // (76, y − 8) with the bar at x 0, and the other shows row n + 7 at (44, y) with the bar
        // at −16. During a slide, at timer 8 the selected item is at x 60 and its bar at −8.
        for (int i = 0; i < gameOverItems.length; i++) {
            if (timer > 0) {
                if (cursor == i) {
                    graphics.drawImage(
                            charImages[14],
                            -timer,
                            110 + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(
                            charImages[gameOverItems[i] + 7],
                            44 + ((16 - timer) << 1),
                            110 + i * MENU_ROW_SPACING - 16 + timer,
                            Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    graphics.drawImage(
                            charImages[14],
                            -16 + timer,
                            110 + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(
                            charImages[gameOverItems[i]],
                            44 + (timer << 1),
                            110 + i * MENU_ROW_SPACING - timer,
                            Graphics.VCENTER | Graphics.HCENTER);
                }
            } else {
                if (cursor == i) {
                    graphics.drawImage(
                            charImages[14],
                            0,
                            110 + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(
                            charImages[gameOverItems[i]],
                            76,
                            110 + i * MENU_ROW_SPACING - 8,
                            Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    graphics.drawImage(
                            charImages[14],
                            -16,
                            110 + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(
                            charImages[gameOverItems[i] + 7],
                            44,
                            110 + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * 处理主菜单
     */
    public void updateMainMenu() {
        // Moving up sets timer to −16 and moving down to +16; it steps 2 per frame toward 0 and
        // input waits until it gets there.
        if (timer != 0) {
            if (timer < 0) {
                timer += 2;
            } else if (timer > 0) {
                timer -= 2;
            }

            return;
        }
        if (((pressedKeys & KEY_SOFT_LEFT_MASK) == 0)
                && ((pressedKeys & KEY_FIRE_MASK) == 0)) {

            if ((heldKeys & KEY_UP_MASK) != 0) {
                if (cursor > 0) {
                    cursor--;

                    timer = -16;
                }
            } else if (((heldKeys & KEY_DOWN_MASK) != 0) && (cursor < (mainItems.length - 1))) {
                cursor++;

                timer = 16;
            }
        } else {
            // Item 0 always starts at level 0 and loads resources only before the first game.
            if (cursor == 0) {
                slot = 0;

                if (resourcesLoaded) {
                    setScreen(STATE_PLAY);
                } else {
                    setScreen(544);
                }
            } else if (cursor == 1) {
                // Album, help and options are opened by ORing a sub-screen bit, which keeps the
                // menu base, so clearing that bit on exit returns here.
                try {
                    rimImage = Image.createImage("/rim.png");
                } catch (IOException e) {
                }
                pressedKeys = 0;
                heldKeys = 0;
                selectedSlot = 0;
                timer = 0;
                screenState |= SCREEN_ALBUM;
            } else if (cursor == 2) {
                pressedKeys = 0;
                heldKeys = 0;
                cursor = 0;

                screenState |= SCREEN_HELP;
            } else if (cursor == 3) {
                pressedKeys = 0;
                heldKeys = 0;
                timer = 0;

                screenState |= SCREEN_OPTIONS;
            } else if (cursor == 4) {
                // Exit goes through 1056, which saves photos and ends the MIDlet after its logo.
                setScreen(1056);
            }
        }
    }

    /**
     * 绘制主菜单列表
     */
    public void drawMainMenu() {
        int index = 0;

        drawBackground();

        // Rows sit at y 30, 70, 110, 150 and 190. A negative timer (moving up) animates the old
        // selection at i = cursor + 1, a positive one (moving down) the old selection at i =
        // cursor − 1.
        for (int i = 0; i < mainItems.length; i++) {
            index = mainItems[i];
            if (timer < 0) {
                // Old selection leaving: at timer −16 its bar is at x 0 and its image at (76, y −
                // 16), easing to −14 and (48, y − 2) at timer −2.
                if (cursor == (i - 1)) {
                    graphics.drawImage(
                            charImages[14],
                            -16 - timer,
                            ((SCREEN_HEIGHT - (mainItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(
                            charImages[index],
                            44 - (timer << 1),
                            ((SCREEN_HEIGHT - (mainItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING + timer,
                            Graphics.VCENTER | Graphics.HCENTER);
                } else if (cursor == i) {
                    graphics.drawImage(
                            charImages[14],
                            timer,
                            ((SCREEN_HEIGHT - (mainItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(
                            charImages[index + 7],
                            44 + ((16 + timer) << 1),
                            ((SCREEN_HEIGHT - (mainItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING - 16 - timer,
                            Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    graphics.drawImage(
                            charImages[14],
                            -16,
                            ((SCREEN_HEIGHT - (mainItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(
                            charImages[index + 7],
                            44,
                            ((SCREEN_HEIGHT - (mainItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.HCENTER);
                }
            } else if (timer > 0) {
                if (cursor == i) {
                    graphics.drawImage(
                            charImages[14],
                            -timer,
                            ((SCREEN_HEIGHT - (mainItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(
                            charImages[index + 7],
                            44 + ((16 - timer) << 1),
                            ((SCREEN_HEIGHT - (mainItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING - 16 + timer,
                            Graphics.VCENTER | Graphics.HCENTER);
                } else if (cursor == (i + 1)) {
                    graphics.drawImage(
                            charImages[14],
                            -16 + timer,
                            ((SCREEN_HEIGHT - (mainItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(
                            charImages[index],
                            44 + (timer << 1),
                            ((SCREEN_HEIGHT - (mainItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING - timer,
                            Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    graphics.drawImage(
                            charImages[14],
                            -16,
                            ((SCREEN_HEIGHT - (mainItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(
                            charImages[index + 7],
                            44,
                            ((SCREEN_HEIGHT - (mainItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.HCENTER);
                }
            } else {
                if (cursor == i) {
                    graphics.drawImage(
                            charImages[14],
                            0,
                            ((SCREEN_HEIGHT - (mainItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(
                            charImages[index],
                            76,
                            ((SCREEN_HEIGHT - (mainItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING - 8,
                            Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    graphics.drawImage(
                            charImages[14],
                            -16,
                            ((SCREEN_HEIGHT - (mainItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(
                            charImages[index + 7],
                            44,
                            ((SCREEN_HEIGHT - (mainItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * 更新帮助滚动
     */
    public void updateHelpScroll() {

        // Soft right closes help in either context by clearing SCREEN_HELP, leaving the menu or
        // pause base underneath.
        if ((pressedKeys & KEY_SOFT_RIGHT_MASK) != 0) {
            this.pressedKeys = 0;
            this.heldKeys = 0;

            this.cursor = 0;
            this.timer = 0;

            this.screenState &= ~SCREEN_HELP;
        }

        // Scrolling repeats every frame while held; cursor is the first visible line, from 0 to
        // length − 6.
        if ((heldKeys & KEY_UP_MASK) != 0) {
            if (cursor > 0) {
                cursor--;
            }
        } else if (((heldKeys & KEY_DOWN_MASK) != 0) && (cursor < (helpTexts.length - 6))) {
            cursor++;
        }
    }

    /**
     * 绘制帮助滚动
     */
    public void drawHelpScroll() {
        drawBackground();

        graphics.drawImage(
                helpImages[0],
                SCREEN_WIDTH >> 1,
                6,
                Graphics.TOP | Graphics.HCENTER);

        int j;
        // Middle pieces repeat from y 14 while j < 220 − 57 = 163, so they land at 14, 61, 108 and
        // 155, and j ends at 202 for the bottom edge.
        for (j = (6 + helpSprites[0][3]); j < (SCREEN_HEIGHT - (helpSprites[1][3] + helpSprites[2][3])); j += helpSprites[1][3]) {
            graphics.drawImage(
                    helpImages[1],
                    SCREEN_WIDTH >> 1,
                    j,
                    Graphics.TOP | Graphics.HCENTER);
        }

        // 底边接在最后一段中间图之后
        graphics.drawImage(
                helpImages[2],
                SCREEN_WIDTH >> 1,
                j,
                Graphics.TOP | Graphics.HCENTER);

        // Six lines from cursor onward, 25 pixels apart starting at y 35.
        for (int i = cursor; i < (cursor + 6); i++) {
            graphics.drawString(
                    helpTexts[i],
                    SCREEN_WIDTH >> 1,
                    35 + (i - cursor) * 25,
                    Graphics.TOP | Graphics.HCENTER);
        }

        graphics.drawImage(
                helpImages[3],
                3,
                217,
                Graphics.BOTTOM | Graphics.LEFT);

        // The icon shows its second image while up or down is held.
        if (((heldKeys & KEY_UP_MASK) == 0)
                && ((heldKeys & KEY_DOWN_MASK) == 0)) {

            graphics.drawImage(
                    helpImages[5],
                    3 + helpSprites[3][2] + 3,
                    217,
                    Graphics.BOTTOM | Graphics.LEFT);
        } else {
            graphics.drawImage(
                    helpImages[6],
                    3 + helpSprites[3][2] + 3,
                    217,
                    Graphics.BOTTOM | Graphics.LEFT);
        }

        graphics.drawImage(
                helpImages[4],
                173,
                220,
                Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * 绘制选项界面
     */
    public void drawOptions() {
        drawBackground();

        graphics.drawImage(
                charImages[15],
                SCREEN_WIDTH >> 1,
                55,
                Graphics.VCENTER | Graphics.HCENTER);

        // Selection follows the music bit rather than cursor: row i is highlighted when (options &
        // 1) == i.
        for (int i = 0; i < optionItems.length; i++) {
            if (timer > 0) {
                if ((options & OPTION_MUSIC) == i) {
                    graphics.drawImage(
                            charImages[14],
                            -timer,
                            110 + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(
                            charImages[optionItems[i] + 7],
                            44 + ((16 - timer) << 1),
                            110 + i * MENU_ROW_SPACING - 16 + timer,
                            Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    graphics.drawImage(
                            charImages[14],
                            -16 + timer,
                            110 + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(
                            charImages[optionItems[i]],
                            44 + (timer << 1),
                            110 + i * MENU_ROW_SPACING - timer,
                            Graphics.VCENTER | Graphics.HCENTER);
                }
            } else {
                if ((options & OPTION_MUSIC) == i) {
                    graphics.drawImage(
                            charImages[14],
                            0,
                            110 + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(
                            charImages[optionItems[i]],
                            76,
                            110 + i * MENU_ROW_SPACING - 8,
                            Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    graphics.drawImage(
                            charImages[14],
                            -16,
                            110 + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(
                            charImages[optionItems[i] + 7],
                            44,
                            110 + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * 更新选项
     */
    public void updateOptions() {
        // A flip starts a slide of 16 stepped down by 2, so input is ignored for eight frames.
        if (timer > 0) {
            timer -= 2;

            return;
        }
        // Confirm and soft right both close the options by clearing SCREEN_OPTIONS, so the menu or
        // pause base shows again; the music bit keeps its value.
        if (((pressedKeys & KEY_SOFT_LEFT_MASK) != 0) || ((pressedKeys & KEY_FIRE_MASK) != 0)) {
            this.pressedKeys = 0;
            this.heldKeys = 0;

            this.cursor = 0;
            this.timer = 0;

            this.screenState &= ~SCREEN_OPTIONS;
        }

        if ((pressedKeys & KEY_SOFT_RIGHT_MASK) != 0) {
            this.pressedKeys = 0;
            this.heldKeys = 0;

            this.cursor = 0;
            this.timer = 0;

            this.screenState &= ~SCREEN_OPTIONS;
        }
        // Up or down flips the music bit; updateMusic acts on it once pure play resumes.
        if (((heldKeys & KEY_UP_MASK) != 0) || ((heldKeys & KEY_DOWN_MASK) != 0)) {
            if ((options & OPTION_MUSIC) == 0) {
                options |= OPTION_MUSIC;
                this.timer = 16;
            } else {
                options &= ~OPTION_MUSIC;
                this.timer = 16;
            }
        }
    }

    /**
     * Checks every enabled figure against the player and runs its reaction, returning true after a
     * contact with a nonzero-mode figure, which makes updateLevel skip movePlayer for that frame.
     * A mode 0 figure opens the camera on FIRE while touched and is retired once the player is
     * away; modes 1 and 2 play an animation and are retired when it ends, each retirement reported
     * through levelManager.incrementSpriteState.
     */
    public final boolean updateEnemies() {
        for (int i = 0; i < this.enemyCount; i++) {
            if (this.enemies[i].isEnabled()) {
                // A figure in group 2 on the last frame of its group-2 row is retired; if the
                // player still touches it, the player gets group 2, frame 10.
                if ((this.enemies[i].getGroup() == 2)
                        && (this.enemies[i].getFrame() == ImageCache.rowIndexes[this.enemies[i].getMode()][2].length - 1)) {
                    this.enemies[i].setEnabled(false);
                    this.enemies[i].setGroup(0);

                    // Contact means the player is 0..8 px below the enemy and closer than half the
                    // summed widths. For the player (16) and a width of 32, |dx| must be under 24.
                    if ((player.getPosY() - this.enemies[i].getPosY()) >= 0
                            && (player.getPosY() - this.enemies[i].getPosY()) <= 8
                            && (player.getPosX() - this.enemies[i].getPosX()) > -((player.width + this.enemies[i].width) >> 1)
                            && (player.getPosX() - this.enemies[i].getPosX()) < (player.width + this.enemies[i].width) >> 1) {
                        this.player.setGroup(0);
                        this.player.setGroup(2);
                        this.player.setFrame(10);
                    }
                    levelManager.incrementSpriteState(i);
                } else if ((player.getPosY() - this.enemies[i].getPosY()) >= 0
                        && (player.getPosY() - this.enemies[i].getPosY()) <= 8
                        && (player.getPosX() - this.enemies[i].getPosX()) > -((player.width + this.enemies[i].width) >> 1)
                        && (player.getPosX() - this.enemies[i].getPosX()) < (player.width + this.enemies[i].width) >> 1) {
                    // Contact with a nonzero-mode figure puts both in group 2. Figure frame 0
                    // pushes the player 8 pixels down with frame 3; mode 1 on frames 1 or 5 and
                    // mode 2 on frames 10, 14, 18 or 22 cost one life and set frame 5 and a facing
                    // direction.
                    if (this.enemies[i].getMode() != 0) {
                        this.enemies[i].setGroup(2);
                        this.player.setGroup(0);
                        this.player.setGroup(2);
                        if (this.enemies[i].getFrame() == 0) {
                            this.player.movePosY(8);

                            this.player.setFrame(3);
                        } else if ((this.enemies[i].getMode() == 1)
                                || (this.enemies[i].getMode() == 2
                                && this.enemies[i].getFrame() >= 10)) {
                            if ((this.enemies[i].getMode() == 1)
                                    && (this.enemies[i].getFrame() == 1
                                    || this.enemies[i].getFrame() == 5)) {

                                this.player.addLife(-1);
                                this.player.setFrame(5);

                                if (this.enemies[i].getFrame() == 1) {
                                    this.player.setDirection(0);
                                } else if (this.enemies[i].getFrame() == 5) {
                                    this.player.setDirection(2);
                                }
                            } else if ((this.enemies[i].getMode() == 2)
                                    && (this.enemies[i].getFrame() == 10
                                    || this.enemies[i].getFrame() == 14
                                    || this.enemies[i].getFrame() == 18
                                    || this.enemies[i].getFrame() == 22)) {
                                this.player.addLife(-1);
                                this.player.setFrame(5);

                                if (this.enemies[i].getFrame() == 10 || this.enemies[i].getFrame() == 18) {
                                    this.player.setDirection(2);
                                } else if (this.enemies[i].getFrame() == 14 || this.enemies[i].getFrame() == 22) {
                                    this.player.setDirection(0);
                                }
                            }
                        }
                        // Returning here ends the loop, so later figures are not checked this
                        // frame.
                        return true;
                    } else if ((pressedKeys & KEY_FIRE_MASK) != 0) {
                        // FIRE beside a mode 0 figure loads the scene for the current level and
                        // opens the camera (4096 | 256) with the meter and pan reset.
                        this.photoLayers = new Image[3];
                        try {
                            this.cameraImage = Image.createImage("/cam.png");
                            for (int j = 0; j < 3; j++) {
                                this.photoLayers[j]
                                        = Image.createImage(
                                                "/s" + this.slot + "/" + j + ".png");
                            }
                        } catch (IOException ex) {
                        }
                        // The base layer's size bounds the camera pan in updateCamera.
                        this.photoWidth = this.photoLayers[0].getWidth();
                        this.photoHeight = this.photoLayers[0].getHeight();

                        pressedKeys = 0;
                        heldKeys = 0;
                        cursor = 0;
                        timer = 0;
                        gauge = 0;

                        this.screenState |= SCREEN_CAMERA;
                        this.photoPos[0] = 0;
                        this.photoPos[1] = 0;
                    }
                } else {
                    // Out of contact, mode 0 figures are retired at once, mode 1 plays group 5 to
                    // its last frame, and mode 2 switches to group 2 so the first branch retires
                    // it.
                    if (this.enemies[i].getMode() == 0) {
                        this.enemies[i].setEnabled(false);

                        levelManager.incrementSpriteState(i);
                    } else if (this.enemies[i].getMode() == 1) {
                        if ((this.enemies[i].getGroup() == 5)
                                && (this.enemies[i].getFrame() == ImageCache.rowIndexes[this.enemies[i].getMode()][5].length - 1)) {
                            this.enemies[i].setEnabled(false);
                            this.enemies[i].setGroup(0);

                            levelManager.incrementSpriteState(i);
                        } else {
                            this.enemies[i].setGroup(5);
                        }
                    } else if (this.enemies[i].getMode() == 2) {
                        this.enemies[i].setGroup(2);
                    }
                }
            }
        }

        return false;
    }

    /**
     * True only when every tile sheet and every layer returns exactly FLAG_EMPTY at the player's
     * spot. movePlayer takes that as nothing underfoot and makes the player fall.
     */
    public final boolean isPathClear() {
        // Sheets are checked from last to first, then layers; the first answer other than
        // FLAG_EMPTY ends the test.
        for (int i = (this.levelManager.getSheetCount() - 1); i >= 0; i--) {
            if (this.levelManager.collideTile(
                    this.player,
                    this.player.getPosX(),
                    this.player.getPosY(),
                    i) != TileMap.FLAG_EMPTY) {
                return false;
            }
        }

        for (int i = 0; i < this.levelManager.getLayerCount(); i++) {
            if (this.levelManager.checkCollision(
                    this.player.getPosX(),
                    this.player.getPosY(),
                    i) != TileMap.FLAG_EMPTY) {
                return false;
            }
        }

        return true;
    }

    /**
     * Runs one step of player movement for updateLevel, with x kept between minX and maxX. It ends
     * the level on zero life or a completed target shot, then handles falling, then turns held
     * keys into one proposed 8-pixel step, asks TileMap about the target spot and commits
     * position, group and frame from the returned flags.
     */
    public final void movePlayer(int minX, int maxX) {
        int x = this.player.getPosX();
        int y = this.player.getPosY();
        int direction = -1;
        int state = TileMap.FLAG_EMPTY;

        if (this.player.getLife() == 0) {
            this.setScreen(STATE_GAME_OVER);

            return;
        }

        // The level is cleared once a target shot is taken and the player's Y equals
        // levelPositions[slot][1], from the array given to setPosition at level start.
        if (this.targetShot && this.player.getPosY() == LevelData.levelPositions[this.slot][1]) {
            this.setScreen(STATE_LEVEL_CLEAR);

            return;
        }

        // Falling takes priority over input except in group 3; group 2 frames 2..13 hold the
        // player in place, otherwise each frame drops 8 pixels and adds 8 to gauge.
        if ((this.player.getGroup() != 3) && isPathClear()) {
            if (this.player.getGroup() != 2
                    || this.player.getFrame() < 2
                    || this.player.getFrame() > 13) {
                this.player.movePosY(8);
                this.gauge += 8;
                for (int i = 0; i < this.levelManager.getLayerCount(); i++) {
                    this.levelManager.extendWindow(y, this.screenY, i);
                }
            }
            this.player.setGroup(2);
            // After eight falling steps (gauge 64) frame 14 is shown.
            if (this.gauge == 64) {
                this.player.setFrame(14);
            }

            return;
        }
        // Landing costs −(gauge − 32) / 32 life: gauge 64 costs 1 and 96 costs 2, while anything
        // below 64 rounds to 0.
        if (this.gauge > 0) {
            this.player.addLife(-(this.gauge - 32) / 32);
            this.gauge = 0;
        }

        // FIRE is consumed from the latch and starts group 3.
        if ((this.pressedKeys & KEY_FIRE_MASK) != 0) {
            this.pressedKeys &= ~KEY_FIRE_MASK;

            this.player.setGroup(3);
        }
        // Only one direction is taken per frame, in the order up, left, right, down. In group 3
        // vertical keys give no step and horizontal keys move x only during frames 1..7.
        if ((this.heldKeys & KEY_UP_MASK) != 0) {
            if (y > 32) {
                if (this.player.getGroup() != 3) {
                    y -= 8;
                    direction = 1;
                }
            } else {
                // FLAG_BLOCK marks a blocked move. Setting it at the map edge skips the tile
                // queries below.
                state |= TileMap.FLAG_BLOCK;
            }
        } else if ((this.heldKeys & KEY_LEFT_MASK) != 0) {
            if (x > minX) {
                if (this.player.getGroup() != 3) {
                    x -= 8;
                    direction = 2;
                } else if ((this.player.getFrame() >= 1)
                        && (this.player.getFrame() <= 7)) {
                    x -= 8;
                }
            } else {
                state |= TileMap.FLAG_BLOCK;

            }
        } else if ((this.heldKeys & KEY_RIGHT_MASK) != 0) {
            if (x < maxX) {
                if (this.player.getGroup() != 3) {
                    x += 8;
                    direction = 0;
                } else if ((this.player.getFrame() >= 1)
                        && (this.player.getFrame() <= 7)) {
                    x += 8;
                }
            } else {
                state |= TileMap.FLAG_BLOCK;
            }
        } else if ((this.heldKeys & KEY_DOWN_MASK) != 0) {
            if (y < (this.levelHeight * 16)) {
                if (this.player.getGroup() != 3) {
                    y += 8;
                    direction = 3;
                }
            } else {
                state |= TileMap.FLAG_BLOCK;
            }
        }
        // Group 3 frames 1..3 rise 8 pixels (not above y 32) and frames 5..7 drop 8 (not below the
        // map bottom); direction ends at −1, so the step is committed in the no-move branch below.
        if (this.player.getGroup() == 3) {
            if ((this.player.getFrame() >= 1)
                    && (this.player.getFrame() < 4)) {
                if (y > 32) {
                    y -= 8;
                }
            } else if ((this.player.getFrame() > 4)
                    && (this.player.getFrame() <= 7)
                    && y < (this.levelHeight * 16)) {

                y += 8;
            }
            if ((direction == 2) || (direction == 0)) {
                this.player.setDirection(direction);
            }
            direction = -1;
        }
        // Tile answers are ORed into state: FLAG_BLOCK blocked, FLAG_PIPE climbable, FLAG_LEDGE
        // sets row 4, FLAG_FLOOR sets row 5.
        if ((state & TileMap.FLAG_BLOCK) == 0) {
            // Every sheet and every layer is asked about the target (x, y), and their flags are
            // ORed together.
            for (int i = 0; i < this.levelManager.getSheetCount(); i++) {
                state |= this.levelManager.collideTile(this.player, x, y, i);
            }

            for (int i = 0; i < this.levelManager.getLayerCount(); i++) {
                state |= this.levelManager.checkCollision(x, y, i);
            }
        }
        // A vertical step is taken when climbing (FLAG_PIPE), or when moving down while already in
        // row 1 and not blocked.
        if ((direction == 1) || (direction == 3)) {
            // Climbing up trims the TileMap windows and climbing down extends them, both at the
            // new y.
            if (((direction == 3)
                    && (this.player.getGroup() == 1)
                    && ((state & TileMap.FLAG_BLOCK) == 0))
                    || ((state & TileMap.FLAG_PIPE) != 0)) {
                this.player.setPosY(y);
                if (direction == 1) {
                    for (int i = 0; i < this.levelManager.getLayerCount(); i++) {
                        this.levelManager.trimWindow(y, this.screenY, i);
                    }
                } else if (direction == 3) {
                    for (int i = 0; i < this.levelManager.getLayerCount(); i++) {
                        this.levelManager.extendWindow(y, this.screenY, i);
                    }
                }
                this.player.setGroup(1);
            } else {
                // A vertical key that cannot step leaves the player in place in group 0.
                this.player.setGroup(0);
            }
        } else if ((direction == 2) || (direction == 0)) {
            // Flags are checked in this order: FLAG_LEDGE moves into group 4, FLAG_FLOOR or no
            // flag moves into group 5, and FLAG_BLOCK alone stays put in group 0; the facing
            // direction is set in every case.
            if ((state & TileMap.FLAG_LEDGE) != 0) {
                this.player.setPosX(x);
                this.player.setGroup(4);
            } else if ((state & TileMap.FLAG_FLOOR) != 0) {
                this.player.setPosX(x);
                this.player.setGroup(5);
            } else if ((state & TileMap.FLAG_BLOCK) != 0) {
                this.player.setGroup(0);
            } else {
                this.player.setPosX(x);
                this.player.setGroup(5);
            }
            this.player.setDirection(direction);
        } else if ((this.player.getGroup() != 0) || (this.player.getFrame() == 0)) {
            if (this.player.getGroup() == 3) {
                if ((state & TileMap.FLAG_BLOCK) == 0) {
                    this.player.setPosX(x);

                    this.player.setPosY(y);
                }
                if ((this.player.getFrame() >= 1)
                        && (this.player.getFrame() < 4)) {
                    for (int i = 0; i < this.levelManager.getLayerCount(); i++) {
                        this.levelManager.trimWindow(y, this.screenY, i);
                    }
                } else if ((this.player.getFrame() > 4)
                        && (this.player.getFrame() <= 7)) {
                    for (int i = 0; i < this.levelManager.getLayerCount(); i++) {
                        this.levelManager.extendWindow(y, this.screenY, i);
                    }
                }
                // During frames 1..7 ground underfoot ends group 3 early; frame 2 is set only if
                // the step was not blocked.
                if (((this.player.getFrame() >= 1)
                        && (this.player.getFrame() <= 7)
                        && !isPathClear())) {
                    this.player.setGroup(0);
                    if ((state & TileMap.FLAG_BLOCK) == 0) {
                        this.player.setFrame(2);
                    }
                } else if (this.player.getFrame() == 8) {
                    this.player.setGroup(0);

                    this.player.setFrame(2);
                }
            } else if (this.player.getGroup() == 4) {
                this.player.setGroup(0);

                this.player.setFrame(5);
            } else {
                this.player.setGroup(0);

                if ((state & TileMap.FLAG_PIPE) != 0) {
                    this.player.setFrame(8);
                } else if ((state & TileMap.FLAG_LEDGE) != 0) {

                    this.player.setFrame(10);
                }
            }
        }
    }

    /**
     * Advances one play frame: the six-frame clock, the pause and prompt keys, figure and player
     * updates, and then the scroll that keeps the player near screen position (80, 112) except
     * close to the map edges.
     */
    public final void updateLevel() {
        int x = 0;
        int y = 0;

        if (this.frameCount < 5) {
            this.frameCount++;
        } else {
            if (this.seconds < 59) {
                this.seconds++;
                this.frameCount = 0;
            } else {
                // At 23:59 the next second ends the level instead of showing 24:00.
                if (this.minutes >= 23) {
                    this.setScreen(STATE_GAME_OVER);

                    return;
                }

                this.minutes++;
                this.seconds = 0;
                this.frameCount = 0;
            }
        }
        // Soft left opens the pause menu and soft right the prompt overlay; either one skips
        // movement for this frame.
        if ((this.pressedKeys & KEY_SOFT_LEFT_MASK) != 0) {
            this.pressedKeys = 0;
            this.heldKeys = 0;

            this.cursor = 0;
            this.timer = 0;

            this.screenState |= SCREEN_PAUSE;
        } else if ((this.pressedKeys & KEY_SOFT_RIGHT_MASK) != 0) {
            try {
                this.pauseImage = Image.createImage("/pause.png");
            } catch (IOException ex) {
            }
            this.pressedKeys = 0;
            this.heldKeys = 0;

            this.screenState |= SCREEN_PROMPT;
        } else {
            // movePlayer runs only when no figure contact took the frame.
            if (!updateEnemies()) {
                movePlayer(
                        8,
                        (this.levelWidth * 16) - 8);
            }

            x = this.player.getPosX();
            y = this.player.getPosY();
            // Within 80 pixels of the left edge or 96 of the right the view is pinned and screenX
            // follows the player; otherwise the player stays at 80 and the map scrolls. At x 200
            // the scroll column is 7 with offset 8, and 7 × 16 + 8 = 120 = 200 − 80.
            if (x < 80) {
                this.screenX = x;
                this.levelManager.setScrollX(0);
                this.levelManager.setOffsetX(0);
            } else if (x > ((this.levelWidth * 16) - 96)) {
                this.screenX = ((x - (this.levelWidth * 16)) + SCREEN_WIDTH);
                this.levelManager.setScrollX(this.levelWidth - TileMap.TILE_COLUMNS);
                this.levelManager.setOffsetX(0);
            } else {
                this.screenX = 80;
                this.levelManager.setScrollX((x / 16) - 5);
                this.levelManager.setOffsetX(x % 16);
            }

            // Vertical scroll works the same around screen y 112: y 300 gives scroll row 11 and
            // offset 12, and 11 × 16 + 12 = 188 = 300 − 112.
            if (y < 112) {
                this.screenY = y;
                this.levelManager.setScrollY(0);
                this.levelManager.setOffsetY(0);
            } else if (y > ((this.levelHeight * 16) - 108)) {
                this.screenY = ((y - (this.levelHeight * 16)) + SCREEN_HEIGHT);
                this.levelManager.setScrollY(this.levelHeight - TileMap.TILE_ROWS);
                this.levelManager.setOffsetY(4);
            } else {
                this.screenY = 112;

                this.levelManager.setScrollY((y / 16) - 7);
                this.levelManager.setOffsetY(y % 16);
            }
        }
    }

    /**
     * animate false draws a frozen scene for the overlays: no frame advance and no clock.
     */
    public final void drawLevel(boolean animate) {
        // Tiles come first, then each TileMap layer with the figures array, then the figures whose
        // mode is nonzero; mode 0 figures get no draw call in this method.
        for (int i = 0; i < this.levelManager.getSheetCount(); i++) {
            this.levelManager.drawTiles(graphics, i);
        }
        for (int i = 0; i < this.levelManager.getLayerCount(); i++) {
            this.levelManager.drawSprites(graphics, i, this.enemies);
        }

        for (int i = 0; i < this.enemyCount; i++) {
            if (this.enemies[i].getMode() != 0) {
                // World to screen: x − scrollX × 16 − offsetX, and the same for y.
                this.enemies[i].draw(
                        graphics,
                        this.imageCache.getGroupImages(this.enemies[i].getMode()),
                        this.enemies[i].getPosX() - this.levelManager.getScrollX() * 16 - this.levelManager.getOffsetX(),
                        this.enemies[i].getPosY() - this.levelManager.getScrollY() * 16 - this.levelManager.getOffsetY());
            }

            if (animate) {
                this.enemies[i].nextFrame();
            }
        }
        // In group 2 frames 5..8 the player is shifted by (direction − 1) × (frame − 5) × 2
        // subtracted from x, and frames 5..7 also draw group 3 frame (frame − 5) at its spot.
        // Facing 0 at frame 7 moves 4 pixels right, facing 2 moves 4 left.
        if ((this.player.getGroup() == 2)
                && (this.player.getFrame() >= 5)
                && (this.player.getFrame() <= 8)) {
            if ((this.player.getFrame() >= 5)
                    && (this.player.getFrame() <= 7)) {
                graphics.drawImage(
                        this.imageCache.getGroupImages(3)[0][this.player.getFrame() - 5],
                        this.player.getPosX() - this.levelManager.getScrollX() * 16 - this.levelManager.getOffsetX(),
                        this.player.getPosY() - this.levelManager.getScrollY() * 16 - this.levelManager.getOffsetY(),
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
            this.player.draw(
                    graphics,
                    this.imageCache.getGroupImages(this.player.getMode()),
                    (this.player.getPosX() - this.levelManager.getScrollX() * 16 - this.levelManager.getOffsetX()) - ((this.player.getDirection() - 1) * ((this.player.getFrame() - 5) << 1)),
                    this.player.getPosY() - this.levelManager.getScrollY() * 16 - this.levelManager.getOffsetY());

        } else {
            this.player.draw(
                    graphics,
                    this.imageCache.getGroupImages(this.player.getMode()),
                    this.player.getPosX() - this.levelManager.getScrollX() * 16 - this.levelManager.getOffsetX(),
                    this.player.getPosY() - this.levelManager.getScrollY() * 16 - this.levelManager.getOffsetY());
        }

        // Frames advance only when animate is true, so overlays freeze figures and player alike.
        if (animate) {
            this.player.nextFrame();
        }
        if (animate) {
            graphics.drawImage(
                    this.imageCache.getGroupImages(CLOCK_GROUP)[0][11],
                    173,
                    217,
                    Graphics.BOTTOM | Graphics.RIGHT);

            // The separator blinks with frameCount: it shows for 0, 1, 4 and 5.
            if (((this.frameCount / 2) % 2) == 0) {
                graphics.drawImage(
                        this.imageCache.getGroupImages(CLOCK_GROUP)[0][10],
                        173 - (ImageCache.frameRects[CLOCK_GROUP][11][2] >> 1),
                        213,
                        Graphics.BOTTOM | Graphics.HCENTER);
            }

            this.drawDigits(
                    this.minutes >= 10 ? "" + this.minutes : "0" + this.minutes,
                    173 - (ImageCache.frameRects[CLOCK_GROUP][11][2] >> 1) - 18,
                    213);

            this.drawDigits(
                    this.seconds >= 10 ? "" + this.seconds : "0" + this.seconds,
                    173 - (ImageCache.frameRects[CLOCK_GROUP][11][2] >> 1) + 4,
                    213);
        }

        this.graphics.drawImage(
                this.imageCache.getGroupImages(LIFE_GROUP)[0][0],
                3,
                3,
                Graphics.TOP | Graphics.LEFT);

        // The life bar is scaled by getLife() / levelHeight, the value setLife gave at level
        // start. The clip is left narrowed here, so callers that draw more afterwards reset it.
        graphics.setClip(
                17,
                6,
                (ImageCache.frameRects[LIFE_GROUP][1][2] * this.player.getLife()) / this.levelHeight,
                ImageCache.frameRects[LIFE_GROUP][1][3]);

        graphics.drawImage(
                this.imageCache.getGroupImages(LIFE_GROUP)[0][1],
                17,
                6,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Handles the pause menu over a frozen level with the same slide timing as the main menu.
     * Confirm opens the album, help or options as sub-screens ORed onto 4608, or leaves for the
     * main menu; soft right clears SCREEN_PAUSE to resume play.
     */
    public void updatePauseMenu() {
        if (timer != 0) {
            if (timer < 0) {
                timer += 2;
            } else if (timer > 0) {
                timer -= 2;
            }

            return;
        }
        if (((pressedKeys & KEY_SOFT_LEFT_MASK) != 0) || ((pressedKeys & KEY_FIRE_MASK) != 0)) {
            if (this.cursor == 0) {
                try {
                    rimImage = Image.createImage("/rim.png");
                } catch (IOException e) {
                }
                pressedKeys = 0;
                heldKeys = 0;
                selectedSlot = 0;
                timer = 0;
                screenState |= SCREEN_ALBUM;
            } else if (this.cursor == 1) {
                pressedKeys = 0;
                heldKeys = 0;
                cursor = 0;

                screenState |= SCREEN_HELP;
            } else if (this.cursor == 2) {
                pressedKeys = 0;
                heldKeys = 0;
                timer = 0;

                screenState |= SCREEN_OPTIONS;
            } else if (this.cursor == 3) {
                // Leaving abandons the level; the next game starts it again through setScreen.
                this.setScreen(STATE_MENU);
            }
        } else if ((pressedKeys & KEY_SOFT_RIGHT_MASK) != 0) {
            pressedKeys = 0;
            heldKeys = 0;

            this.screenState &= ~SCREEN_PAUSE;
        } else {
            if ((heldKeys & KEY_UP_MASK) != 0) {
                if (cursor > 0) {
                    cursor--;

                    timer = -16;
                }
            } else if (((heldKeys & KEY_DOWN_MASK) != 0) && (cursor < (pauseItems.length - 1))) {
                cursor++;

                timer = 16;
            }
        }
    }

    /**
     * Draws the four pause items centred at y 50, 90, 130 and 170 with the same slide animation as
     * drawMainMenu, using pauseItems as charImages rows.
     */
    public void drawPauseMenu() {
        drawBackground();

        for (int i = 0; i < pauseItems.length; i++) {
            if (timer < 0) {
                if (cursor == i - 1) {
                    graphics.drawImage(
                            charImages[14],
                            -16 - timer,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(
                            charImages[pauseItems[i]],
                            44 - (timer << 1),
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING + timer,
                            Graphics.VCENTER | Graphics.HCENTER);
                } else if (cursor == i) {
                    graphics.drawImage(
                            charImages[14],
                            timer,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(
                            charImages[pauseItems[i] + 7],
                            44 + ((16 + timer) << 1),
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING - 16 - timer,
                            Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    graphics.drawImage(
                            charImages[14],
                            -16,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(
                            charImages[pauseItems[i] + 7],
                            44,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.HCENTER);
                }
            } else if (timer > 0) {
                if (cursor == i) {
                    graphics.drawImage(
                            charImages[14],
                            -timer,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(
                            charImages[pauseItems[i] + 7],
                            44 + ((16 - timer) << 1),
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING - 16 + timer,
                            Graphics.VCENTER | Graphics.HCENTER);
                } else if (cursor == (i + 1)) {
                    graphics.drawImage(
                            charImages[14],
                            -16 + timer,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(
                            charImages[pauseItems[i]],
                            44 + (timer << 1),
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING - timer,
                            Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    graphics.drawImage(
                            charImages[14],
                            -16,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(
                            charImages[pauseItems[i] + 7],
                            44,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.HCENTER);
                }
            } else {
                if (cursor == i) {
                    graphics.drawImage(
                            charImages[14],
                            0,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(
                            charImages[pauseItems[i]],
                            76,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING - 8,
                            Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    graphics.drawImage(
                            charImages[14],
                            -16,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.LEFT);
                    graphics.drawImage(
                            charImages[pauseItems[i] + 7],
                            44,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Draws the frozen level with the help panel, the corner images and the second pause.png
     * region in the middle, as the prompt shown after soft right in play or after the canvas was
     * hidden. The icon beside the left corner changes while any soft or fire key is latched.
     */
    public void drawOverlay() {
        drawLevel(false);

        graphics.setClip(
                0,
                0,
                SCREEN_WIDTH,
                SCREEN_HEIGHT);

        graphics.drawImage(
                helpImages[0],
                SCREEN_WIDTH >> 1,
                (SCREEN_HEIGHT - helpSprites[1][3]) >> 1,
                Graphics.BOTTOM | Graphics.HCENTER);

        graphics.drawImage(
                helpImages[1],
                SCREEN_WIDTH >> 1,
                (SCREEN_HEIGHT - helpSprites[1][3]) >> 1,
                Graphics.TOP | Graphics.HCENTER);

        graphics.drawImage(
                helpImages[2],
                SCREEN_WIDTH >> 1,
                ((SCREEN_HEIGHT + helpSprites[1][3]) >> 1),
                Graphics.TOP | Graphics.HCENTER);

        graphics.drawImage(
                helpImages[3],
                3,
                217,
                Graphics.BOTTOM | Graphics.LEFT);

        if (((pressedKeys & KEY_SOFT_LEFT_MASK) == 0) && ((pressedKeys & KEY_FIRE_MASK) == 0) && ((pressedKeys & KEY_SOFT_RIGHT_MASK) == 0)) {
            graphics.drawImage(
                    helpImages[5],
                    3 + helpSprites[3][2] + 3,
                    217,
                    Graphics.BOTTOM | Graphics.LEFT);
        } else {
            graphics.drawImage(
                    helpImages[6],
                    3 + helpSprites[3][2] + 3,
                    217,
                    Graphics.BOTTOM | Graphics.LEFT);
        }


        graphics.drawImage(
                helpImages[4],
                173,
                220,
                Graphics.BOTTOM | Graphics.RIGHT);

        drawSprite(
                graphics,
                pauseImage,
                SCREEN_WIDTH >> 1,
                SCREEN_HEIGHT >> 1,
                overlaySprites[1],
                Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Soft left, fire and soft right all close the prompt, freeing pause.png and clearing
     * SCREEN_PROMPT so play resumes; other keys keep it open.
     */
    public void updateOverlay() {
        if (((pressedKeys & KEY_SOFT_LEFT_MASK) == 0)
                && ((pressedKeys & KEY_FIRE_MASK) == 0)) {
            if ((pressedKeys & KEY_SOFT_RIGHT_MASK) != 0) {
                pauseImage = null;

                System.gc();

                pressedKeys = 0;
                heldKeys = 0;

                screenState &= ~SCREEN_PROMPT;
                return;
            }
            return;
        }
        pauseImage = null;

        System.gc();

        pressedKeys = 0;
        heldKeys = 0;

        screenState &= ~SCREEN_PROMPT;
    }

    /**
     * Runs the album's slot list. Confirm loads the chosen slot's scene and none.png and opens the
     * photo list by ORing SCREEN_PHOTOS; soft right frees rim.png and closes the album. A move
     * sets timer to ±103 and halves it each frame: 103, 51, 25, 12, 6, 3, 1, 0 going down, and
     * −103, −52, −26, −13, −7, −4, −2, −1, 0 going up, since the shift rounds negatives down.
     */
    public void updateSlotMenu() {
        if (timer != 0) {
            if (this.timer == -1 || timer == 1) {
                this.timer = 0;
            } else {
                this.timer >>= 1;
            }
            return;
        }
        if (((pressedKeys & KEY_SOFT_LEFT_MASK) == 0)
                && ((pressedKeys & KEY_FIRE_MASK) == 0)) {
            if ((pressedKeys & KEY_SOFT_RIGHT_MASK) != 0) {

                this.rimImage = null;

                System.gc();

                pressedKeys = 0;
                heldKeys = 0;
                cursor = 0;
                timer = 0;

                screenState &= ~SCREEN_ALBUM;
            } else if (((heldKeys & KEY_UP_MASK) != 0) && (selectedSlot > 0)) {
                this.selectedSlot--;

                this.timer = -103;
            } else if (((heldKeys & KEY_DOWN_MASK) != 0) && (selectedSlot < 3)) {
                this.selectedSlot++;

                this.timer = 103;
            }
        } else {
            this.photoLayers = new Image[3];

            try {
                this.noneImage = Image.createImage("/none.png");

                for (int i = 0; i < 3; i++) {
                    this.photoLayers[i] = Image.createImage("/s" + selectedSlot + "/" + i + ".png");
                }
            } catch (IOException ex) {
            }

            pressedKeys = 0;
            heldKeys = 0;

            this.messageMode = false;
            // The photo list opens with pendingAction RIGHT and timer 0, so its pointer rests on
            // the right-hand button.
            this.pendingAction = KEY_RIGHT_MASK;
            this.cursor = 0;
            this.timer = 0;

            this.screenState |= SCREEN_PHOTOS;
        }
    }

    /**
     * Draws four slot rows centred at y 50, 90, 130 and 170, spaced by the four-entry pauseItems.
     * An unselected row is rimSprites[4] at x 3 with its badge at x 28; the selected row adds grey
     * bars up to x 128, the larger frame at 106, the badge at 131, the photo count and a pointer
     * at 141. The slide shifts these by timer as it goes from ±103 to 0.
     */
    public void drawSlotMenu() {
        drawBackground();

        graphics.setColor(0x00888888);

        for (int i = 0; i < 4; i++) {
            if (timer < 0) {
                if ((i - 1) == this.selectedSlot) {
                    graphics.fillRect(
                            3 + rimSprites[5][2] - timer,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING - 13,
                            SCREEN_WIDTH + timer,
                            3);
                    graphics.fillRect(
                            3 + rimSprites[5][2] - timer,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING - 8,
                            SCREEN_WIDTH + timer,
                            16);
                    graphics.fillRect(
                            3 + rimSprites[5][2] - timer,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING + 10,
                            SCREEN_WIDTH + timer,
                            3);

                    drawSprite(
                            graphics,
                            rimImage,
                            3 - timer,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            rimSprites[5],
                            Graphics.VCENTER | Graphics.LEFT);

                    drawSprite(
                            graphics,
                            rimImage,
                            3 + (rimSprites[5][2] >> 1) - timer,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            rimSprites[i],
                            Graphics.VCENTER | Graphics.HCENTER);
                } else if (i == this.selectedSlot) {
                    graphics.fillRect(
                            0 + timer,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING - 13,
                            128,
                            3);
                    graphics.fillRect(
                            0 + timer,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING - 8,
                            128,
                            16);
                    graphics.fillRect(
                            0 + timer,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING + 10,
                            128,
                            3);

                    drawSprite(
                            graphics,
                            rimImage,
                            131 - (rimSprites[4][2] >> 1) + timer,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            rimSprites[4],
                            Graphics.VCENTER | Graphics.LEFT);

                    drawSprite(
                            graphics,
                            rimImage,
                            131 + timer,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            rimSprites[i],
                            Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    drawSprite(
                            graphics,
                            rimImage,
                            3,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            rimSprites[4],
                            Graphics.VCENTER | Graphics.LEFT);

                    drawSprite(
                            graphics,
                            rimImage,
                            3 + (rimSprites[4][2] >> 1),
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            rimSprites[i],
                            Graphics.VCENTER | Graphics.HCENTER);
                }
            } else if (timer > 0) {
                if (i == this.selectedSlot) {
                    graphics.fillRect(
                            0 - timer,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING - 13,
                            128,
                            3);

                    graphics.fillRect(
                            0 - timer,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING - 8,
                            128,
                            16);

                    graphics.fillRect(
                            0 - timer,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING + 10,
                            128,
                            3);

                    drawSprite(
                            graphics,
                            rimImage,
                            131 - (rimSprites[4][2] >> 1) - timer,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            rimSprites[4],
                            Graphics.VCENTER | Graphics.LEFT);

                    drawSprite(
                            graphics,
                            rimImage,
                            131 - timer,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            rimSprites[i],
                            Graphics.VCENTER | Graphics.HCENTER);
                } else if ((i + 1) == this.selectedSlot) {
                    graphics.fillRect(
                            3 + rimSprites[5][2] + timer,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING - 13,
                            SCREEN_WIDTH - timer,
                            3);
                    graphics.fillRect(
                            3 + rimSprites[5][2] + timer,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING - 8,
                            SCREEN_WIDTH - timer,
                            16);
                    graphics.fillRect(
                            3 + rimSprites[5][2] + timer,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING + 10,
                            SCREEN_WIDTH - timer,
                            3);

                    drawSprite(
                            graphics,
                            rimImage,
                            3 + timer,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            rimSprites[5],
                            Graphics.VCENTER | Graphics.LEFT);

                    drawSprite(
                            graphics,
                            rimImage,
                            3 + (rimSprites[5][2] >> 1) + timer,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            rimSprites[i],
                            Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    drawSprite(
                            graphics,
                            rimImage,
                            3,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            rimSprites[4],
                            Graphics.VCENTER | Graphics.LEFT);
                    drawSprite(
                            graphics,
                            rimImage,
                            3 + (rimSprites[4][2] >> 1),
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            rimSprites[i],
                            Graphics.VCENTER | Graphics.HCENTER);
                }
            } else {
                if (i == this.selectedSlot) {
                    graphics.fillRect(
                            0,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING - 13,
                            128,
                            3);
                    graphics.fillRect(
                            0,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING - 8,
                            128,
                            16);
                    graphics.fillRect(
                            0,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING + 10,
                            128,
                            3);

                    drawSprite(
                            graphics,
                            rimImage,
                            131 - (rimSprites[5][2] >> 1),
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            rimSprites[5],
                            Graphics.VCENTER | Graphics.LEFT);

                    // 描边文字：先黑后白再黑
                    for (int k = 0; k < 3; k++) {
                        if (k == 1) {
                            graphics.setColor(0x00ffffff);
                        } else {
                            graphics.setColor(0x00000000);
                        }

                        // The count is right-aligned at x 77..79 (128 − 51 + k), bottom at the
                        // row's y + 8.
                        graphics.drawString(
                                new StringBuffer().append("§ ").append(this.photos[i].size()).append(" §").toString(),
                                k + 128 - rimSprites[5][2],
                                ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING + 8,
                                Graphics.BOTTOM | Graphics.RIGHT);
                    }

                    drawSprite(
                            graphics,
                            rimImage,
                            131,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            rimSprites[i],
                            Graphics.VCENTER | Graphics.HCENTER);

                    drawSprite(
                            graphics,
                            rimImage,
                            141,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING + 8,
                            rimSprites[9],
                            Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    drawSprite(
                            graphics,
                            rimImage,
                            3,
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            rimSprites[4],
                            Graphics.VCENTER | Graphics.LEFT);

                    drawSprite(
                            graphics,
                            rimImage,
                            3 + (rimSprites[4][2] >> 1),
                            ((SCREEN_HEIGHT - (pauseItems.length - 1) * MENU_ROW_SPACING) >> 1) + i * MENU_ROW_SPACING,
                            rimSprites[i],
                            Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Runs the photo list and its delete dialog. Outside the dialog a key sets pendingAction and a
     * timer of 4 stepped by 2; at 0 the action runs: left and right move cursor within the slot's
     * photos, and confirm opens the dialog with the first choice selected. In the dialog a confirm
     * counts 8 frames and then removes the shown photo if the second choice is selected.
     */
    public void updatePhotoList() {
        if (this.messageMode) {
            if (this.timer > 0) {
                if (this.pendingAction == KEY_FIRE_MASK) {
                    this.timer--;
                } else {
                    this.timer -= 2;
                }
                if ((this.timer == 0) && (this.pendingAction == KEY_FIRE_MASK)) {
                    if ((this.options & OPTION_SECOND_CHOICE) != 0) {
                        if (!this.photos[this.selectedSlot].isEmpty()) {
                            // Removing at cursor and then stepping back keeps cursor on a photo:
                            // with three photos and cursor 2, deleting leaves two with cursor 1;
                            // at cursor 0 it stays 0.
                            this.photos[this.selectedSlot].removeElementAt(this.cursor);

                            if (this.cursor > 0) {
                                this.cursor--;
                            }
                        }
                    }

                    this.messageMode = false;
                }

                return;
            }
            if (((this.pressedKeys & KEY_SOFT_LEFT_MASK) != 0)
                    || ((this.pressedKeys & KEY_FIRE_MASK) != 0)) {

                pressedKeys = 0;
                heldKeys = 0;
                pendingAction = KEY_FIRE_MASK;

                this.timer = 8;
            } else {
                if (((this.heldKeys & KEY_LEFT_MASK) != 0) || ((this.heldKeys & KEY_RIGHT_MASK) != 0)) {
                    if ((options & OPTION_SECOND_CHOICE) == 0) {
                        this.options |= OPTION_SECOND_CHOICE;
                    } else {
                        this.options &= ~OPTION_SECOND_CHOICE;
                    }

                    this.timer = 4;
                }
            }
            return;
        }

        if (timer > 0) {
            timer -= 2;

            if (timer == 0) {
                if (this.pendingAction == KEY_FIRE_MASK) {
                    if (!this.photos[this.selectedSlot].isEmpty()) {
                        this.messageMode = true;
                        this.pendingAction = 0;

                        this.options &= ~OPTION_SECOND_CHOICE;
                    }
                } else if (this.pendingAction == KEY_LEFT_MASK) {
                    if (this.cursor > 0) {
                        this.cursor--;
                    }
                } else {
                    if (this.pendingAction == KEY_RIGHT_MASK) {
                        if (this.cursor < (this.photos[this.selectedSlot].size() - 1)) {
                            this.cursor++;
                        }
                    }
                }
            }

            return;
        }
        if (((pressedKeys & KEY_SOFT_LEFT_MASK) != 0) || ((pressedKeys & KEY_FIRE_MASK) != 0)) {
            pressedKeys = 0;
            heldKeys = 0;

            pendingAction = KEY_FIRE_MASK;
            timer = 4;
        } else if ((pressedKeys & KEY_SOFT_RIGHT_MASK) != 0) {
            // Soft right frees the scene images and returns to the slot list, which restarts at
            // slot 0.
            this.noneImage = null;
            this.photoLayers = null;

            System.gc();

            pressedKeys = 0;
            heldKeys = 0;
            selectedSlot = 0;
            timer = 0;

            screenState &= ~SCREEN_PHOTOS;
        } else if ((heldKeys & KEY_LEFT_MASK) != 0) {
            pendingAction = KEY_LEFT_MASK;
            timer = 4;
        } else if ((heldKeys & KEY_RIGHT_MASK) != 0) {
            pendingAction = KEY_RIGHT_MASK;
            timer = 4;
        }
    }

    /**
     * Draws the current photo through the 136 × 115 window: the base layer offset by the record's
     * pan plus, when slotData names one, the overlay of its variant, then the album frame and
     * either the dialog or the button row.
     */
    public void drawPhotoList() {
        drawBackground();

        if (photos[selectedSlot].isEmpty()) {
            graphics.setColor(0x00888888);
            graphics.fillRect(
                    PHOTO_VIEW_X,
                    PHOTO_VIEW_Y,
                    PHOTO_VIEW_WIDTH,
                    PHOTO_VIEW_HEIGHT);
            graphics.drawImage(
                    noneImage,
                    90,
                    108,
                    Graphics.VCENTER | Graphics.HCENTER);
        } else {
            currentRecord
                    = ((int[]) photos[selectedSlot].elementAt(cursor));
            // During an accepted delete the window shrinks around its middle to timer × 12 pixels,
            // from 96 at timer 8 (starting at y 60) down to 12 at timer 1.
            if (this.messageMode && this.pendingAction == KEY_FIRE_MASK && (this.options & OPTION_SECOND_CHOICE) != 0 && this.timer != 0) {
                graphics.setClip(
                        PHOTO_VIEW_X,
                        PHOTO_VIEW_Y + ((PHOTO_VIEW_HEIGHT - (this.timer * 12)) >> 1),
                        PHOTO_VIEW_WIDTH,
                        (this.timer * 12));
            } else {
                graphics.setClip(
                        PHOTO_VIEW_X,
                        PHOTO_VIEW_Y,
                        PHOTO_VIEW_WIDTH,
                        PHOTO_VIEW_HEIGHT);
            }

            graphics.drawImage(
                    photoLayers[0],
                    PHOTO_VIEW_X - currentRecord[1],
                    PHOTO_VIEW_Y - currentRecord[2],
                    Graphics.TOP | Graphics.LEFT);

            if (slotData[selectedSlot][currentRecord[0]][0] != 0) {
                graphics.drawImage(
                        photoLayers[slotData[selectedSlot][currentRecord[0]][0]],
                        (PHOTO_VIEW_X - currentRecord[1]) + slotData[selectedSlot][currentRecord[0]][1],
                        (PHOTO_VIEW_Y - currentRecord[2]) + slotData[selectedSlot][currentRecord[0]][2],
                        Graphics.TOP | Graphics.LEFT);
            }

            graphics.setClip(
                    0,
                    0,
                    SCREEN_WIDTH,
                    SCREEN_HEIGHT);
        }

        drawSprite(
                graphics,
                rimImage,
                4,
                18,
                rimSprites[10],
                Graphics.TOP | Graphics.LEFT);

        if (this.messageMode) {
            drawSprite(
                    graphics,
                    rimImage,
                    19,
                    160,
                    rimSprites[12],
                    Graphics.TOP | Graphics.LEFT);

            drawSprite(
                    graphics,
                    rimImage,
                    90,
                    108,
                    rimSprites[6],
                    Graphics.VCENTER | Graphics.HCENTER);

            drawSprite(
                    graphics,
                    rimImage,
                    74,
                    100,
                    rimSprites[7],
                    Graphics.VCENTER | Graphics.HCENTER);

            drawSprite(
                    graphics,
                    rimImage,
                    106,
                    116,
                    rimSprites[8],
                    Graphics.VCENTER | Graphics.HCENTER);

            if ((options & OPTION_SECOND_CHOICE) == 0) {
                drawSprite(
                        graphics,
                        rimImage,
                        74,
                        100 + timer,
                        rimSprites[9],
                        Graphics.TOP | Graphics.LEFT);
            } else {
                drawSprite(
                        graphics,
                        rimImage,
                        106,
                        116 + timer,
                        rimSprites[9],
                        Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // The pointer sits on the button of the last action and bobs by timer; the pressed
            // image appears only while timer runs and the action can take effect.
            if (pendingAction == KEY_FIRE_MASK) {
                if ((timer > 0) && !(photos[selectedSlot].isEmpty())) {
                    drawSprite(
                            graphics,
                            rimImage,
                            19,
                            160,
                            rimSprites[12],
                            Graphics.TOP | Graphics.LEFT);
                }

                drawSprite(
                        graphics,
                        rimImage,
                        (19 + (rimSprites[12][2] >> 1)),
                        (160 + (rimSprites[12][3] >> 1)) + timer,
                        rimSprites[9],
                        Graphics.TOP | Graphics.LEFT);
            } else if (pendingAction == KEY_LEFT_MASK) {
                if ((timer > 0) && (cursor > 0)) {
                    drawSprite(
                            graphics,
                            rimImage,
                            112,
                            165,
                            rimSprites[13],
                            Graphics.TOP | Graphics.LEFT);
                }

                drawSprite(
                        graphics,
                        rimImage,
                        112 + (rimSprites[13][2] >> 1),
                        165 + (rimSprites[13][3] >> 1) + timer,
                        rimSprites[9],
                        Graphics.TOP | Graphics.LEFT);
            } else if (pendingAction == KEY_RIGHT_MASK) {
                if ((timer > 0) && (cursor < (photos[selectedSlot].size() - 1))) {
                    drawSprite(
                            graphics,
                            rimImage,
                            140,
                            165,
                            rimSprites[14],
                            Graphics.TOP | Graphics.LEFT);
                }

                drawSprite(
                        graphics,
                        rimImage,
                        140 + (rimSprites[14][2] >> 1),
                        165 + (rimSprites[14][3] >> 1) + timer,
                        rimSprites[9],
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Runs the camera view while the level clock keeps running. A meter in cursor fills by one on
     * four of every six frames up to 64, and from then each such frame costs a life; confirm takes
     * a photo with an 8-frame flash. Directions pan the view 8 pixels at a time inside the base
     * picture, and soft right frees the images and returns to play.
     */
    public void updateCamera() {
        if (this.frameCount < 5) {
            this.frameCount++;
        } else {
            if (this.seconds < 59) {
                this.seconds++;
                this.frameCount = 0;
            } else {
                if (this.minutes >= 23) {
                    this.photoLayers = null;
                    this.cameraImage = null;

                    System.gc();

                    setScreen(STATE_GAME_OVER);

                    return;
                }

                this.minutes++;
                this.seconds = 0;
                this.frameCount = 0;
            }
        }
        if (this.player.getLife() == 0) {
            this.photoLayers = null;
            this.cameraImage = null;

            System.gc();

            setScreen(STATE_GAME_OVER);

            return;
        }
        // With four counts per six-frame second the meter fills in 16 clock seconds.
        if ((this.frameCount / 2) % 2 == 0) {
            if (this.cursor < 64) {
                this.cursor++;
            } else {
                this.player.addLife(-1);
            }
        }
        // gauge moves the stripe faster as the meter fills (cursor / 4 pixels per frame), wrapping
        // at the stripe width frameRects[5][5][2].
        gauge += this.cursor >> 2;
        if (gauge >= ImageCache.frameRects[5][5][2]) {
            gauge -= ImageCache.frameRects[5][5][2];
        }

        if (timer > 0) {
            timer--;

            return;
        }
        if (((pressedKeys & KEY_SOFT_LEFT_MASK) != 0)
                || ((pressedKeys & KEY_FIRE_MASK) != 0)) {
            pressedKeys = 0;
            heldKeys = 0;
            timer = 8;

            // Which variant is photographed depends only on the clock. In slot 1 at minute 4, 4 %
            // 3 = 1 selects {0,0,0}, so the shot sets targetShot.
            if (slotData[slot][minutes % 3][0] == 0) {
                this.targetShot = true;
            }
            this.currentRecord = new int[3];
            this.currentRecord[0] = minutes % 3;
            this.currentRecord[1] = photoPos[0];
            this.currentRecord[2] = photoPos[1];
            photos[slot].addElement(this.currentRecord);
        } else if ((pressedKeys & KEY_SOFT_RIGHT_MASK) != 0) {
            this.photoLayers = null;
            this.cameraImage = null;

            System.gc();

            pressedKeys = 0;
            heldKeys = 0;
            // The scroll position must not count as a fall once play resumes.
            gauge = 0;
            screenState &= ~SCREEN_CAMERA;
        } else {
            // Pan limits are 0 ≤ x ≤ photoWidth − 136 and 0 ≤ y ≤ photoHeight − 115 in 8-pixel
            // steps; a 200-pixel-wide picture allows x from 0 to 64.
            if (((heldKeys & KEY_UP_MASK) != 0) && (photoPos[1] - 8 >= 0)) {
                photoPos[1] -= 8;
            } else if (((heldKeys & KEY_LEFT_MASK) != 0) && (photoPos[0] - 8 >= 0)) {
                photoPos[0] -= 8;
            } else if (((heldKeys & KEY_RIGHT_MASK) != 0) && (photoPos[0] + 8 <= photoWidth - PHOTO_VIEW_WIDTH)) {
                photoPos[0] += 8;
            } else if (((heldKeys & KEY_DOWN_MASK) != 0) && (photoPos[1] + 8 <= photoHeight - PHOTO_VIEW_HEIGHT)) {
                photoPos[1] += 8;
            }
        }
    }

    /**
     * Draws the camera frame: the scene at the pan offset with the overlay for minutes % 3, or a
     * flash while timer runs (white at timer 1 and 2, black otherwise), then cam.png, the clock,
     * the life bar and the meter whose icon follows cursor / 16.
     */
    public void drawCamera() {
        if (timer == 0) {
            drawBackground();

            graphics.drawImage(
                    photoLayers[0],
                    PHOTO_VIEW_X - photoPos[0],
                    PHOTO_VIEW_Y - photoPos[1],
                    Graphics.TOP | Graphics.LEFT);

            if (slotData[slot][minutes % 3][0] != 0) {
                graphics.drawImage(
                        photoLayers[slotData[slot][minutes % 3][0]],
                        (PHOTO_VIEW_X - photoPos[0]) + slotData[slot][minutes % 3][1],
                        (PHOTO_VIEW_Y - photoPos[1]) + slotData[slot][minutes % 3][2],
                        Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (timer == 1 || timer == 2) {
                graphics.setColor(0x00ffffff);
            } else {
                graphics.setColor(0x00000000);
            }

            graphics.fillRect(
                    0,
                    0,
                    SCREEN_WIDTH,
                    SCREEN_HEIGHT);
        }

        graphics.drawImage(
                cameraImage,
                0,
                0,
                Graphics.TOP | Graphics.LEFT);

        graphics.drawImage(
                this.imageCache.getGroupImages(CLOCK_GROUP)[0][11],
                173,
                217,
                Graphics.BOTTOM | Graphics.RIGHT);

        if (((frameCount / 2) % 2) == 0) {
            graphics.drawImage(
                    this.imageCache.getGroupImages(CLOCK_GROUP)[0][10],
                    173 - (ImageCache.frameRects[CLOCK_GROUP][11][2] >> 1),
                    213,
                    Graphics.BOTTOM | Graphics.HCENTER);
        }

        this.drawDigits(
                minutes >= 10 ? "" + minutes : "0" + minutes,
                173 - (ImageCache.frameRects[CLOCK_GROUP][11][2] >> 1) - 18,
                213);

        this.drawDigits(
                seconds >= 10 ? "" + seconds : "0" + seconds,
                173 - (ImageCache.frameRects[CLOCK_GROUP][11][2] >> 1) + 4,
                213);

        graphics.drawImage(
                this.imageCache.getGroupImages(LIFE_GROUP)[0][0],
                3,
                3,
                Graphics.TOP | Graphics.LEFT);

        // cursor 0..31 shows icon 0, 32..47 icon 1 and 48..64 icon 2.
        if ((this.cursor / 16) < 2) {
            graphics.drawImage(
                    this.imageCache.getGroupImages(5)[0][0],
                    3,
                    217 - ImageCache.frameRects[5][4][3],
                    Graphics.BOTTOM | Graphics.LEFT);
        } else if ((this.cursor / 16) < 3) {
            graphics.drawImage(
                    this.imageCache.getGroupImages(5)[0][1],
                    3,
                    217 - ImageCache.frameRects[5][4][3],
                    Graphics.BOTTOM | Graphics.LEFT);
        } else {
            graphics.drawImage(
                    this.imageCache.getGroupImages(5)[0][2],
                    3,
                    217 - ImageCache.frameRects[5][4][3],
                    Graphics.BOTTOM | Graphics.LEFT);
        }

        graphics.drawImage(
                this.imageCache.getGroupImages(5)[0][3],
                3,
                217,
                Graphics.BOTTOM | Graphics.LEFT);

        graphics.setClip(
                17,
                6,
                (ImageCache.frameRects[LIFE_GROUP][1][2] * this.player.getLife()) / this.levelHeight,
                ImageCache.frameRects[LIFE_GROUP][1][3]);

        graphics.drawImage(
                this.imageCache.getGroupImages(LIFE_GROUP)[0][1],
                17,
                6,
                Graphics.TOP | Graphics.LEFT);

        // The meter fill is frameRects[5][4][2] × cursor / 64 wide, full at 64.
        graphics.setClip(
                6,
                217 - ImageCache.frameRects[5][3][3] + 2,
                (ImageCache.frameRects[5][4][2] * this.cursor) / 64,
                ImageCache.frameRects[5][4][3]);

        graphics.drawImage(
                this.imageCache.getGroupImages(5)[0][4],
                6,
                217 - ImageCache.frameRects[5][3][3] + 2,
                Graphics.TOP | Graphics.LEFT);

        graphics.setClip(
                6,
                217 - ImageCache.frameRects[5][3][3] + 2,
                ImageCache.frameRects[5][5][2],
                ImageCache.frameRects[5][5][3]);

        // The stripe is drawn twice, one width apart, so the scroll wraps without a gap; at gauge
        // 0 one copy covers the area.
        if (gauge != 0) {
            graphics.drawImage(
                    this.imageCache.getGroupImages(5)[0][5],
                    6 - ImageCache.frameRects[5][5][2] + gauge,
                    217 - ImageCache.frameRects[5][3][3] + 2,
                    Graphics.TOP | Graphics.LEFT);
        }

        graphics.drawImage(
                this.imageCache.getGroupImages(5)[0][5],
                6 + gauge,
                217 - ImageCache.frameRects[5][3][3] + 2,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a string of decimal digits left to right, 8 pixels apart, using CLOCK_GROUP frames
     * 0..9 picked by character − '0'; "07" draws frames 0 and 7. Only digit characters may be
     * passed.
     */
    public final void drawDigits(String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            graphics.drawImage(
                    this.imageCache.getGroupImages(CLOCK_GROUP)[0][s.charAt(i) - 48],
                    x,
                    y,
                    Graphics.BOTTOM | Graphics.LEFT);
            x += 8;
        }
    }

    /**
     * Writes the four photo lists into the record store "warm", one record per level with ids
     * 1..4: an int count followed by three ints per photo, so two photos take 4 + 2 × 12 = 28
     * bytes. Missing records are added and existing ones overwritten; any exception makes it
     * return false.
     */
    public final boolean savePhotos() {
        try {
            this.recordStore = RecordStore.openRecordStore("warm", true);

            int recordCount = this.recordStore.getNumRecords();

            ByteArrayOutputStream outputStream = null;
            DataOutputStream dataStream = null;
            byte[] temp = null;

            for (int i = 0; i < 4; i++) {
                outputStream = null;
                dataStream = null;
                temp = null;

                outputStream = new ByteArrayOutputStream();
                dataStream = new DataOutputStream(outputStream);

                dataStream.writeInt(this.photos[i].size());

                for (int j = 0; j < this.photos[i].size(); j++) {
                    this.currentRecord = ((int[]) this.photos[i].elementAt(j));

                    dataStream.writeInt(this.currentRecord[0]);
                    dataStream.writeInt(this.currentRecord[1]);
                    dataStream.writeInt(this.currentRecord[2]);
                }

                temp = outputStream.toByteArray();
                // On a new store addRecord hands out ids 1, 2, 3 and 4 in order, matching i + 1.
                if (recordCount < (i + 1)) {
                    this.recordStore.addRecord(temp, 0, temp.length);
                } else {
                    this.recordStore.setRecord((i + 1), temp, 0, temp.length);
                }
            }

            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            // Closed here, so that a failed write leaves it closed too.
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
            this.recordStore = null;

            System.gc();
        }
    }

    /**
     * Reads the lists back only when the store holds exactly four records, appending to the
     * existing Vectors; any other count, including a newly created empty store, returns false with
     * nothing read. After an exception the lists keep whatever was read before it.
     */
    public final boolean loadPhotos() {
        try {
            this.recordStore = RecordStore.openRecordStore("warm", true);

            if (this.recordStore.getNumRecords() == 4) {
                ByteArrayInputStream inputStream = null;
                DataInputStream dataStream = null;
                byte[] temp = null;

                for (int i = 0; i < 4; i++) {
                    inputStream = null;
                    dataStream = null;
                    temp = null;

                    temp = this.recordStore.getRecord(i + 1);
                    inputStream = new ByteArrayInputStream(temp);
                    dataStream = new DataInputStream(inputStream);

                    int recordCount = dataStream.readInt();

                    for (int j = 0; j < recordCount; j++) {
                        this.currentRecord = new int[3];

                        this.currentRecord[0] = dataStream.readInt();
                        this.currentRecord[1] = dataStream.readInt();
                        this.currentRecord[2] = dataStream.readInt();

                        this.photos[i].addElement(this.currentRecord);
                    }
                }

                return true;
            }
        } catch (Exception ex) {
            return false;
        } finally {
            // Closed here, so that a new store or a failure leaves it closed too.
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
            this.recordStore = null;

            System.gc();
        }

        return false;
    }

    /**
     * The image is placed so the region {x, y, w, h} appears at (x, y) under the anchor bits
     * RIGHT, HCENTER, BOTTOM and VCENTER. Anchor 0 on the inner call means top-left.
     */
    public static void drawSprite(Graphics g, Image img, int x, int y, int[] sprite, int anchor) {
        if (g == null) {
            throw new NullPointerException();
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= sprite[2];
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= sprite[2] >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= sprite[3];
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= sprite[3] >> 1;
        }
        // The clip is set to the target rectangle and the whole sheet is drawn shifted so the
        // region lands there: rimSprites[9] {1, 193, 15, 16} at (74, 100) clips (74, 100, 15, 16)
        // and draws the sheet at (73, −93).
        g.setClip(x, y, sprite[2], sprite[3]);
        g.drawImage(img, x - sprite[0], y - sprite[1], 0);
        // The clip is opened again afterwards, so callers need not reset it.
        g.setClip(0, 0, 177, 221);
    }

    private UploadThread uploader;           // 上传线程

    private LoadingCanvas uploadListener;    // 加载画布

    private String serverUrl;                // 服务器地址

    /**
     * Set by the upload callbacks and shown by drawResult while messageMode is on.
     */
    private String statusText;               // 状态消息

    /**
     * Holds what HttpForm.submit returned for the last upload.
     */
    public String uploadResult;

    // 上传成功时处理

    public void onUploadSuccess() {
        // Both callbacks clear the key masks, set the status text, switch messageMode on and take
        // the display back, so the result screen shows the message until a confirm key.
        uploader.stopRunning();

        pressedKeys = 0;
        heldKeys = 0;
        statusText = "上传成功";

        messageMode = true;

        display.setCurrent(this);
    }

    // 上传失败时处理

    public void onUploadFailed() {

        uploader.cancel();

        pressedKeys = 0;
        heldKeys = 0;
        statusText = "上传失败";

        messageMode = true;

        display.setCurrent(this);
    }

    private void upload(String uploadData) {
        // The form gets three fields in order: the action word, the time string and a fixed client
        // tag.
        HttpForm form = new HttpForm();

        form.addField("upload");
        form.addField(uploadData);
        form.addField("warm_sony_k700");

        uploadResult = form.submit();

        // The progress canvas takes the display before the thread is woken; the callbacks hand it
        // back to this canvas.
        display.setCurrent(uploadListener);
        uploader.wake();
    }
}
