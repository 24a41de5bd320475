import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameWorld extends Canvas implements Runnable {
    public static String strPath = "/str";
    public static String binPath = "/bin";
    public static String animPath = "/a";
    public static String soundPath = "/s";
    public static String mapPath = "/map";
    public static String imagePath = "/i";
    public static String itbinPath = "/itbin";
    public static String fontPath = "/f";
    public XConnection connection;
    public boolean paused;
    public boolean confirmed;
    public boolean loaded;
    public boolean started;
    public boolean suspended;
    public boolean closing;
    /**
     * Face 0, style 0 and size 8 are the MIDP constants for system face, plain style and small
     * size.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font font;
    public static final int charWidth;
    public static final int lineHeight;
    public static final int digitWidth;
    public static final int wideDigitWidth;
    public static Graphics currentGraphics;
    public int currentState;
    private int pendingState;
    private Object[] pendingArgs;
    public static int frameCounter;
    public static int tickCount;
    public boolean accelerating;
    public boolean inTransition;
    public boolean showLoading;
    public boolean runOnEnter;
    public boolean releaseOnExit;
    public int loadProgress = 0;
    public int progressStep = 1;
    public static int progressMax;
    public Actor loadingActor;
    public static final int[] introImages;
    public int introTimer;
    public String messageText;
    public static int selectedIndex;
    public static int scrollOffset;
    public static String[] mainMenuLabels;
    public int menuCursor;
    public static final int mainMenuCount;
    public static String[] helpTitles;
    public static String[] helpTexts;
    public static final int helpPageCount;
    public byte helpPage;
    public static String[] settingNames;
    public static final String[][] settingValues;
    public static int settingCursor;
    public static byte[] settingStates;
    public static int blinkTimer;
    public static Image titleImage;
    public Actor selectedActor;
    public Actor hoveredActor;
    public Actor lastActor;
    public static boolean storyShown;
    public static String heroName;
    public static ObjectList activeList;
    public static int viewX;
    public static int viewY;
    public static short mapCols;
    public static short mapRows;
    public static short tileWidth;
    public static short tileHeight;
    public static short cameraX;
    public static short cameraY;
    public static short cameraTargetX;
    public static short cameraTargetY;
    public static short spawnX;
    public static short spawnY;
    public static short exitX;
    public static short exitY;
    public static boolean cameraLocked;
    public static boolean eventRunning;
    public static boolean stageLoaded;
    public static short offsetX;
    public static short offsetY;
    public static int stageIndex;
    public static int levelIndex;
    public static boolean stageStarted;
    public static boolean stageEnded;
    public static int stageTimer;
    public static short[] eventQueue;
    public static int eventCount;
    public static ObjectList eventList;
    public static byte modeIndex;
    public static byte chapterIndex;
    public static byte roundIndex;
    public static byte livesLeft;
    public static byte continuesLeft;
    public static byte comboLevel;
    public static UnitData[] units;
    public static ObjectList entryList;
    public static Image backgroundImage;
    public String[] buttonLabels = new String[10];
    private static long baseSeed;
    private static long[] checkValues;
    public static byte saveSlot;
    public static boolean saveLoaded;
    public static int[] scoreDigits;
    public static int score;
    public static int highScore;
    public static int money;
    public static int experience;
    public static Actor mainActor;
    public static int scaleX;
    public static int scaleY;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewportX;
    public static int viewportY;
    private static boolean pointerDown;
    private static int pointerX;
    private static int pointerY;
    public static int shakeOffset;
    public static int shakeAmplitude;
    public static byte facingX;
    public static byte facingY;
    private static int[][] shakeOffsets;
    public String dialogText;
    public boolean messageQueued;
    public boolean messageShown;
    public boolean messageModal;
    public int messageX;
    public int messageY;
    public int messageWidth;
    public int messageHeight;
    public int messageTimer;
    public String[] messageLines;
    public static Actor messageActor;
    public static String[] pauseMenuLabels;
    public static int[] pauseMenuIds;
    public static int pauseMenuTop;
    public static UnitData[] partyUnits;
    public static int pauseCursor;
    public static int pauseScroll;
    public static final int pauseMenuCount;
    public static final int pauseMenuY;
    public static final int pauseMenuWidth;
    public static final int pauseMenuHeight;
    public static boolean soundReady;
    public static Player[] players;
    public static String[] mediaTypes;
    public static byte[] trackStates;
    public static boolean soundOn;
    public static int currentTrack;
    public static int queuedTrack;
    public static int loopCount;
    public static int volume;
    public static final String[] texts;
    public static int textCount;
    public static byte[] mapData;
    public static int mapWidth;
    public static int mapHeight;
    public static short[] tileIds;
    public static short[] tileFlags;
    public static int tileCount;
    public static short[] layerData;
    public static int layerWidth;
    public static int layerHeight;
    public static short[] objectXs;
    public static short[] objectYs;
    public static short[][] objectTable;
    public static byte[][][] collisionMaps;
    public static int spawnCount;
    public static int spawnIndex;
    public static Actor bossActor;
    public static boolean bossActive;
    public static boolean stageClear;
    public static boolean gameOver;
    public static final short[] eventFlags;
    public static int eventFlagCount;
    public static short[][][] scriptTable;
    public static short[] scriptData;
    private static int scriptSpeed;
    public static boolean scriptRunning;
    public static boolean scriptEnabled;
    private static int scriptStep;
    public static Actor scriptActor;
    public static boolean waitingForKey;
    public static Image[] images;
    public static AnimationData[] animations;
    public static int animationCount;
    public static int[] imageRefCounts;
    public static Actor[] enemies;
    public static Actor[] effects;
    public static int enemyCount;
    public static int effectCount;
    public static int groundY;
    public static int spawnTimer;
    public static int waveIndex;
    public static int waveCount;
    public static int killCount;
    public static boolean autoSpawn;
    public static short[][][] frameTables;
    public static Image[] iconImages;
    public static byte[] itemCounts;
    public static boolean invincible;
    public static boolean comboActive;
    public static int comboCount;
    public static short[] itemIds;
    public static short[] itemPrices;
    public static byte[] skillLevels;
    public static byte[] skillCooldowns;
    public static byte[] skillCosts;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int hitX;
    public static int hitY;
    public static int hitWidth;
    public static int hitHeight;
    public static int targetX;
    public static int targetY;
    public static int moveX;
    public static int moveY;
    public static int jumpHeight;
    public static int jumpSpeed;
    public static int attackTimer;
    public static int attackPower;
    public static int defense;
    public static int hp;
    public static int maxHp;
    public static int mp;
    public static int maxMp;
    public static int level;
    public static int exp;
    public static int nextExp;
    public static int gold;
    public static int skillPoints;
    public static Random random;
    public static String[] npcNames;
    public static String[] npcLines;
    public static short[][] npcTable;
    public static short npcIndex;
    public static short npcCount;
    public static int talkTarget;
    public static int talkLine;
    public static int talkTimer;
    public static Image[] portraitImages;
    public static String[] imageNames;
    public static long startTime;
    public static byte[] recordData;
    public static int recordSize;
    public boolean active;
    public int touchX;
    public int touchY;
    public Scene[] overlays;
    public int overlayCount;
    public static int keyState;
    public static int keyPressed;
    public static int keyReleased;
    public static int keyHeld;
    public static int lastKey;
    public static int[] keyBuffer;
    public static int keyBufferHead;
    public static int keyBufferTail;
    public static int[] keyTimes;
    public static int keyRepeat;
    public static boolean keyLocked;
    public static int glyphWidth;
    public static int glyphHeight;
    private int helpLine;
    private String[] helpLines;
    private int scrollX;
    private int scrollY;
    private int scrollMax;
    private int scrollStep;
    private boolean scrollingLeft;
    private boolean scrollingRight;
    private int scrollDelay;
    private static byte[] fontData;
    private static String fontChars;
    public static int fontWidth;
    public static int fontHeight;
    public static int fontHalfWidth;
    public static int fontLineHeight;
    public static int colorIndex;
    public static int[] colorTable;
    public static int colorCount;
    public static String titleText;
    public static String[] dialogLines;
    public static int dialogIndex;
    public static int dialogLineCount;
    public static int dialogTimer;
    public static final int panelHeight;
    public static final int panelY;
    public static final int boxHeight;
    public static final int boxY;
    public static final int rowHeight;
    public static final int listBottom;
    public static final int[] menuImageIds;
    public static int textColor;
    public static int[] textColors;
    public Actor promptActor;
    public static boolean promptShown;
    public Image lastImage;
    public int returnState;

    static {
        Font.getDefaultFont();
        font = smallFont;
        // Measured on a CJK ideograph, so this is the width of one full-width character.
        charWidth = font.charWidth('\u5b57');
        // A full-width glyph as wide as the font is tall gets 2 pixels of line spacing; otherwise
        // the font height alone is used.
        lineHeight = charWidth == font.getHeight() ? charWidth + 2 : font.getHeight();
        // Integer division by the ten digit characters: 80 / 10 = 8 and 140 / 10 = 14.
        digitWidth = 80 / "0123456789".length();
        wideDigitWidth = 140 / "0123456789".length();
        progressMax = 100;
        introImages = new int[]{21, 29, 6};
        mainMenuLabels = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
                "\u66f4\u591a\u6e38\u620f", "\u5173\u4e8e\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e",
                "\u9000\u51fa\u6e38\u620f"};
        mainMenuCount = mainMenuLabels.length;
        helpTitles = new String[]{"\u6e38\u620f\u7b80\u4ecb", "\u6e38\u620f\u5e2e\u52a9"};
        helpTexts = new String[]{"\u6e38\u620f\u7b80\u4ecb^     \u6309\u5de6\u53f3\u952e\u7ffb\u9875^\u4e00\u5e74\u4e00\u5ea6\u7684\u62f3\u7687\u4e89\u9738\u8d5b\u5c31\u8981\u5f00\u59cb\u4e86\uff0c\u4e16\u754c\u5404\u5730\u7684\u9009\u624b\u9f50\u805a\u4e9a\u6d32\u3002\u53f6\u51e1\u4ece\u5c0f\u8ddf\u968f\u6b66\u5b66\u5e08\u5085\u5728\u6d77\u5916\u4fee\u70bc\u3002\u6ee1\u8154\u70ed\u8840\u7684\u4ed6\u7ed9\u5e08\u5085\u9020\u6210\u4e0d\u5c11\u56f0\u6270\u3002\u5e08\u5085\u4e3a\u4e86\u8fc7\u4e0a\u5e73\u548c\u7684\u751f\u6d3b\u3002\u4e8e\u662f\u5728\u4ed6\u5b66\u6709\u6240\u6210\u7684\u90a3\u5929\u544a\u8bc9\u4ed6\uff0c\u4ed6\u7684\u5bb6\u4e61\u662f\u6bd4\u8d5b\u5730\u70b9\u3002\u901a\u8fc7\u8fd9\u4e9b\u5e74\u7684\u6559\u5bfc\u4ed6\u5df2\u7ecf\u5f88\u5389\u5bb3\u4e86\uff0c\u5b8c\u5168\u53ef\u4ee5\u56de\u53bb\u95ef\u8361\u4e00\u756a\u3002\u4e8e\u662f\u542c\u4fe1\u5e08\u5085\u7684\u8bdd\u7684\u53f6\u51e1\uff0c\u6000\u7740\u4e00\u8154\u70ed\u8840\u56de\u5230\u4e86\u81ea\u5df1\u7684\u5bb6\u4e61\u3002\u800c\u5728\u6bd4\u8d5b\u4e4b\u524d\uff0c\u4ed6\u6709\u9047\u5230\u4e86\u8bb8\u591a\u6709\u8da3\u7684\u4e8b\u60c5.....",
                "\u64cd\u4f5c\u5e2e\u52a9^^\u65b9\u5411\u952e\uff1a\u6309\u6570\u5b57\u952e2\uff0c4\uff0c6\uff0c8\u6216\u5bfc\u822a\u952e\u8fdb\u884c\u89d2\u8272\u79fb\u52a8\u548c\u9009\u9879\u9009\u62e9^\u6570\u5b57\u952e5:\u786e\u5b9a,\u653b\u51fb^\u6570\u5b57\u952e3\uff1a\u89d2\u8272\u9707\u5730\u6280\u80fd\u653b\u51fb^\u6570\u5b57\u952e9:\u89d2\u8272\u817f\u6280\u6280\u80fd\u653b\u51fb^\u6570\u5b57\u952e1:\u4f7f\u7528\u8fde\u7eed\u6280\u653b\u51fb^\u6570\u5b57\u952e7:\u4f7f\u7528\u5934\u69cc\u653b\u51fb^\u624b\u673a\u5de6\u8f6f\u4ef6\u4e3a\u83dc\u5355\u952e\uff0c\u53f3\u8f6f\u952e\u4e3a\u6682\u505c\u3001\u8fd4\u56de\u952e\u3002"};
        helpPageCount = helpTitles.length;
        settingNames = new String[]{"\u58f0\u97f3"};
        settingValues = new String[][]{{"\u5f00", "\u5173"}};
        settingCursor = 0;
        // One state per setting name; Java zero-fills the array.
        settingStates = new byte[settingNames.length];
        heroName = "\u827e\u4e9a";
        activeList = new ObjectList();
        eventQueue = new short[64];
        eventCount = 0;
        modeIndex = 0;
        chapterIndex = 0;
        roundIndex = 0;
        livesLeft = 2;
        continuesLeft = 1;
        comboLevel = 0;
        entryList = new ObjectList();
        baseSeed = 16777216L;
        checkValues = new long[]{baseSeed, 45605201L, 123967790L, 336979391L, 916004956L};
        saveSlot = 0;
        saveLoaded = false;
        scoreDigits = new int[4];
        scaleX = 1;
        scaleY = 1;
        // Drawing code assumes this 240 by 320 screen throughout; 120 and 160 are its centre.
        screenWidth = 240;
        screenHeight = 320;
        pointerDown = false;
        shakeOffset = 0;
        shakeAmplitude = 2;
        shakeOffsets = new int[][]{{0, 4}, {4, 0}, {4, -4}};
        pauseMenuLabels = new String[]{"\u56de\u5230\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6253\u5f00\u97f3\u4e50",
                "\u56de\u4e3b\u83dc\u5355", "\u9000\u51fa\u6e38\u620f"};
        // One id per entry of pauseMenuLabels, in the same order.
        pauseMenuIds = new int[]{0, 1, 2, 3, 4};
        pauseMenuTop = 30;
        pauseCursor = 0;
        pauseScroll = 0;
        pauseMenuCount = pauseMenuLabels.length;
        // Subtraction binds before the shift: (320 - 5 * 21) >> 1 = 215 >> 1 = 107, which centres
        // the menu vertically on a 320-pixel screen.
        pauseMenuY = 320 - pauseMenuLabels.length * 21 >> 1;
        // Wide enough for four full-width characters plus a 2-pixel border.
        pauseMenuWidth = charWidth * 4 + 2;
        // 21 pixels per item plus 2 for the border: 21 * 5 + 2 = 107.
        pauseMenuHeight = 21 * pauseMenuCount + 2;
        mediaTypes = new String[]{"audio/midi", "audio/x-wav", "audio/mmf", "audio/amr", "audio/x-tone-seq"};
        currentTrack = 0;
        queuedTrack = -1;
        loopCount = -1;
        new ObjectList();
        volume = 100;
        texts = new String[297];
        eventFlags = new short[100];
        scriptSpeed = 5;
        scriptEnabled = true;
        scriptStep = 0;
        groundY = 230;
        autoSpawn = true;
        // Seeded from the clock, so each run draws a different sequence.
        random = new Random(System.currentTimeMillis());
        new ObjectList();
        npcIndex = 0;
        npcCount = 0;
        talkTarget = -1;
        talkLine = -1;
        talkTimer = 0;
        keyBuffer = new int[32];
        keyTimes = new int[32];
        int[] cellCounts = {4, 4, 1};
        int[] cellSteps = {4, 4, 2};
        int[] cellLimits = {8192, 8192, 16};
        glyphWidth = 6;
        glyphHeight = 7;
        fontWidth = 12;
        fontHeight = 12;
        fontHalfWidth = 6;
        fontLineHeight = 12;
        colorIndex = 0;
        // Each entry is 5376 below the one before it, and the last value is repeated.
        colorTable = new int[]{16773376, 16768000, 16762624, 16757248, 16751872, 16746496, 16741120, 16735744, 16730368,
                16724992, 16719616, 16719616};
        colorCount = colorTable.length;
        // Panel geometry follows lineHeight. With a 14-pixel lineHeight, panelHeight = 42, panelY
        // = 276, boxHeight = 43, boxY = 187, rowHeight = 16 and listBottom = 258.
        panelHeight = lineHeight * 3;
        panelY = 320 - panelHeight - 2;
        boxHeight = panelHeight + 1;
        boxY = 320 - boxHeight - 90;
        rowHeight = lineHeight + 2;
        listBottom = panelY - rowHeight - 2;
        menuImageIds = new int[]{8, 9, 10, 11, 12, 13};
        textColor = 16777215;
    }

    /**
     * The live instance is held in XConnection.game, not in this class.
     */
    public static GameWorld updateFrame() {
        return XConnection.game;
    }

    public GameWorld(XConnection connection) {
        String[] shopItems = {"\u8d2d\u4e70\u91d1\u94b1", "\u8d2d\u4e70\u529f\u592b\u5957\u88c5",
                "\u6280\u80fd\u65e0\u51b7\u5374", "\u6280\u80fd0\u6d88\u8017"};
        active = true;
        overlays = new Scene[4];
        helpLine = 0;
        // Full-screen mode is set before any loading so later size-dependent setup sees the whole
        // display.
        setFullScreenMode(true);
        this.connection = connection;
        loadImageNames();
        eventFlags[0] = 1;
        loadStrings();
        loadAudioPlayers();
        // A failed font load is only printed; construction continues without it.
        try {
            loadFontData(fontPath);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The game thread starts last, after every load above has finished.
        new Thread(this).start();
    }

    public final void startScene(int nextState, boolean onEnter, boolean releaseCurrent, boolean withLoading, Object[] args) {
        // Input is cleared first so a key still held from the old scene does not act in the new
        // one.
        resetInput();
        // Resetting frameCounter lets per-scene first-frame setup, as in state 102, run again.
        frameCounter = 0;
        this.pendingState = nextState;
        this.pendingArgs = args;
        releaseOnExit = releaseCurrent;
        runOnEnter = onEnter;
        showLoading = withLoading;
        // Nothing switches here. beginScene only starts the transition, and runTransitionStep
        // later makes pendingState current.
        beginScene();
    }

    private void runStateEnter() {
        try {
            switch (pendingState) {
                case 1:
                    loadIntroImages();
                    break;
                case 2:
                    centerTitle();
                    break;
                case 4:
                    updateIntro();
                    break;
                case 5:
                    drawCredits();
                    break;
                case 6:
                    showFirstRule();
                    break;
                case 7:
                    resetSettingCursor();
                    break;
                case 10:
                    enterStage();
                    break;
                case 20:
                    break;
                case 34:
                    updateGuide();
                    break;
                case 35:
                    setPendingText();
                    return;
                default:
                    return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void releaseState(int state) {
        switch (state) {
            case 1:
                releaseIntroImages();
                break;
            case 4:
                resetLayout();
                break;
            case 5:
                releaseCredits();
                break;
            case 6:
                releaseMemory();
                break;
            case 10:
                unloadLevel();
                break;
            case 34:
                releaseGuide();
                break;
            case 35:
                clearPendingText();
                break;
            default:
                break;
        }
        // Requests a collection after the release so freed images can be reclaimed before the next
        // scene loads.
        System.gc();
    }

    private void updateState() {
        // Keys are read before every early return, so key state stays current even while paused or
        // in transition.
        updateKeys();
        if (paused) {
            handleResumeKey();
            return;
        }
        // Order of precedence: pause, then transition, then modal message, then script, then the
        // top overlay item, and only then the current state. Each one that applies returns, so the
        // handlers after it see no input this tick.
        if (inTransition) {
            return;
        }
        if (messageShown && messageModal) {
            handleMessageDismiss();
            return;
        }
        if (scriptRunning) {
            return;
        }
        if (getTopItem() != null) {
            getTopItem().update();
            return;
        }
        switch (currentState) {
            case 1:
                return;
            case 2:
                handleSoundPrompt();
                return;
            case 4:
                handleMenuInput();
                return;
            case 5:
                handleBackInput();
                return;
            case 6:
                handleSaveSlotInput();
                return;
            case 7:
                handleSettingInput();
                return;
            case 10:
                updateMenuState();
                return;
            case 20:
                restartScene();
                return;
            case 34:
                handleSkipInput();
                return;
            case 35:
                handleMainMenuInput();
                break;
            default:
                break;
        }
    }

    private void renderState() {
        // Transitions advance only from here, one runTransitionStep per render tick.
        if (inTransition) {
            runTransitionStep();
            return;
        }
        if (paused) {
            return;
        }
        if (scriptRunning) {
            return;
        }
        if (messageShown && messageModal) {
            updateMessage();
            return;
        }
        switch (currentState) {
            case 1:
                advanceIntro();
                break;
            case 2:
                scrollTitle();
                break;
            case 4:
                advanceScroll();
                break;
            case 5:
                handleSelectBack();
                break;
            case 6:
                handleBackSelect();
                break;
            case 10:
                updateWorld();
                break;
            default:
                break;
        }
        // A non-modal message updates after the state, on top of whatever the state did this tick.
        if (messageShown && !messageModal) {
            updateMessage();
        }
    }

    public final void paint(Graphics graphics) {
        GameWorld.currentGraphics = graphics;
        graphics.setFont(font);
        // The clip reaches 340 pixels high, 20 more than the screen height used elsewhere.
        graphics.setClip(0, 0, 240, 340);
        if (inTransition) {
            if (showLoading) {
                drawTransition(graphics);
            }
        } else {
            if (paused) {
                // The pause screen returns early, so overlays and paintTransition are not drawn
                // while paused.
                drawPauseScreen(graphics);
                return;
            }
            if (messageShown && messageModal) {
                drawMessage(graphics);
            } else {
                switch (currentState) {
                    case 1:
                        drawIntro(graphics);
                        break;
                    case 2:
                        drawBackground(graphics);
                        break;
                    case 4:
                        drawLoadingPanel(graphics);
                        break;
                    case 5:
                        drawSplash(graphics);
                        break;
                    case 6:
                        drawSettingsTitle(graphics);
                        break;
                    case 7:
                        drawSettingsList(graphics);
                        break;
                    case 10:
                        paintWorld(graphics);
                        break;
                    case 20:
                        paintWorld(graphics);
                        break;
                    case 34:
                        drawSlideIn(graphics);
                        break;
                    case 35:
                        drawMenu(graphics);
                        break;
                    case 100:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setColor(16777215);
                        // Anchor 17 is HCENTER|TOP and 24 is RIGHT|TOP. Anchor 0 is treated as
                        // TOP|LEFT.
                        graphics.drawString("\u786e\u8ba4\u9000\u51fa", 120, 160, 17);
                        graphics.drawString("\u5426", 0, 320 - graphics.getFont().getHeight(), 0);
                        graphics.drawString("\u662f", 240, 320 - graphics.getFont().getHeight(), 24);
                        // The combined mask 112, which includes bit 64, is tested first. Bit 64
                        // within it then chooses the branch.
                        if (isKeyPressed(112)) {
                            if (isKeyPressed(64)) {
                                currentState = 101;
                                try {
                                    lastImage = Image.createImage("/last");
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                // Declining the exit returns to the state saved in returnState and
                                // restarts the current track.
                                currentState = returnState;
                                playTrack(currentTrack, -1);
                            }
                            resetInput();
                        }
                        break;
                    case 101:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setColor(16777215);
                        // Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen.
                        graphics.drawImage(lastImage, 120, 160, 3);
                        graphics.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 120, 144, 17);
                        graphics.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", 120, 169, 17);
                        graphics.drawString("wap.games.example", 120, 192, 17);
                        graphics.drawString("\u786e\u5b9a", 0, 320 - graphics.getFont().getHeight(), 0);
                        graphics.drawString("\u9000\u51fa", 240, 320 - graphics.getFont().getHeight(), 24);
                        if (isKeyPressed(112)) {
                            // In state 101, bit 64 sets confirmed and any other key in the mask
                            // calls quitGame.
                            if (isKeyPressed(64)) {
                                confirmed = true;
                            } else {
                                quitGame();
                            }
                            resetInput();
                        }
                        break;
                    case 102:
                        // frameCounter is 0 only on the first frame after startScene reset it.
                        // Setting it to 1 makes this spawn run once.
                        if (frameCounter == 0) {
                            loadAnimation(63);
                            promptActor = new Actor().spawn(-1, 63, 0);
                            promptActor.posX = 120;
                            promptActor.posY = 160;
                            frameCounter = 1;
                        }
                        promptActor.update();
                        if (promptActor.animationDone) {
                            // Prompt sequence: action 0 plays and then moves to 1, action 1 waits
                            // for the key choice, and when action 2 finishes the prompt player is
                            // closed and state 4 starts.
                            if (promptActor.getAction() == 0) {
                                promptActor.setAction(1, true, true);
                            } else if (promptActor.getAction() == 2) {
                                try {
                                    players[14].stop();
                                    players[14].close();
                                    players[14] = null;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                promptActor = null;
                                clearImages();
                                startScene(4, true, true, true, null);
                                // promptActor is now null, so returning here keeps the update and
                                // paint code below from dereferencing it.
                                return;
                            }
                        }
                        frameCounter++;
                        fillScreen(graphics, 0);
                        promptActor.paint(graphics, promptActor.posX, promptActor.posY, false, false);
                        // A key choice is accepted only while action 1 is showing. With bit 64
                        // set, sound stays off; otherwise player 14 is prepared and started.
                        if (promptActor.getAction() == 1 && isKeyPressed(112)) {
                            if (isKeyPressed(64)) {
                                soundOn = false;
                            } else {
                                soundOn = true;
                                prepareSound(14);
                                try {
                                    players[14].start();
                                } catch (Exception ignored) {
                                }
                            }
                            resetInput();
                            promptActor.setAction(2, true, true);
                        }
                        break;
                    default:
                        break;
                }
                if (messageShown && !messageModal) {
                    drawMessage(graphics);
                }
                // Overlays are painted in index order, so a higher index draws on top.
                for (int i = 0; i < overlayCount; i++) {
                    Scene overlay;
                    (overlay = overlays[i]).paint(graphics);
                }
            }
        }
        // Runs on every non-paused frame, after state, message and overlays, so the transition
        // draws over them.
        paintTransition(graphics);
    }

    private void beginScene() {
        // Transition state is reset before the flags below mark a new transition as running.
        resetTransition();
        startGame();
        accelerating = false;
        inTransition = true;
        loadProgress = 0;
        progressStep = 1;
        // The loading animation is loaded only when a loading screen is shown. endScene releases
        // slot 8 either way.
        if (showLoading) {
            loadAnimation(8);
            loadingActor = new Actor();
            loadingActor.spawn(0, 8, 0);
        }
    }

    private void endScene() {
        loadingActor = null;
        releaseAnimation(8);
        clearImageSlot(8);
    }

    // Advances the loading bar; once it reaches 100 the pending state becomes current.
    private void runTransitionStep() {
        // The outgoing state is released once, before the incoming state's enter hook can load
        // anything. The flag is cleared so a later step does not release it again.
        if (releaseOnExit) {
            releaseState(currentState);
            releaseOnExit = false;
        }
        // Without a loading screen the enter hook runs at once and progress jumps to 100, so the
        // switch to pendingState happens in this same call.
        if (!showLoading) {
            if (runOnEnter) {
                runStateEnter();
            }
            loadProgress = 100;
        } else if (loadProgress > 5 && runOnEnter) {
            runStateEnter();
        }
        if (loadProgress >= 100) {
            loadProgress = progressMax;
            accelerating = true;
            showLoading = false;
            inTransition = false;
            currentState = pendingState;
            loadProgress = 0;
            runOnEnter = false;
            releaseOnExit = false;
            endScene();
            // Runs in the same tick as the switch, so the new state gets its first update without
            // an extra blank frame.
            renderState();
            return;
        }
        if (accelerating) {
            // accelerating is false from beginScene until completion, so during a transition the
            // bar advances by a fixed step.
            progressStep += 4;
        }
        loadProgress += progressStep;
    }

    private void drawTransition(Graphics graphics) {
        fillScreen(graphics, 0);
        loadingActor.paint(graphics, 120, 290, false, false);
        // Multiplying before dividing keeps integer precision. At loadProgress 50, filled = 143 *
        // 50 / 100 = 71, so the rectangle starts at x = 130 and is 53 wide.
        int filled = 143 * loadProgress / progressMax;
        graphics.fillRect(59 + filled, 281, 124 - filled, 21);
    }

    private void loadIntroImages() {
        loadImages(introImages);
        introTimer = 0;
    }

    private static void releaseIntroImages() {
        releaseImages(introImages);
    }

    private void advanceIntro() {
        introTimer++;
        // After 80 ticks the intro moves to state 2 with no loading screen, releasing its images
        // on the way.
        if (introTimer > 80) {
            startScene(2, true, true, false, null);
        }
    }

    private void drawIntro(Graphics graphics) {
        fillScreen(graphics, 16777215);
        // Ticks 0 to 29 show image 21 and ticks 30 to 59 show image 29. From tick 60 image 6
        // shows, following the order of introImages.
        if (introTimer < 30) {
            graphics.drawImage(getImage(21), 120, 160, 3);
            return;
        }
        if (introTimer < 60) {
            graphics.drawImage(getImage(29), 120, 160, 3);
            return;
        }
        fillScreen(graphics, 16777215);
        graphics.drawImage(getImage(6), 120, 160, 3);
    }

    private void setPendingText() {
        // pendingArgs must hold at least one element. With null or empty args the exception is
        // caught in runStateEnter and messageText keeps its old value.
        messageText = pendingArgs[0].toString();
    }

    private void clearPendingText() {
        messageText = null;
    }
}
