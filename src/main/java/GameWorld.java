/*
 * Runs the whole game from one canvas. A 50 ms loop in run reads one key snapshot, updates the
 * current numbered state, then repaints. startScene moves between states (startup prompt, menus,
 * help, settings, play, in-game menu, banners, confirm screens) through a transition that releases
 * the old state and calls the new state's enter hook. A level loads in stages from packed
 * resources into static tables; each tick then spawns, updates, removes and depth-sorts actors and
 * moves a bounded, shakeable camera over a wrap-around tile back buffer. Menus and dialogs are
 * Scene objects on sceneStack: the newest takes input and all are painted over the state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance is expected: getGame returns XConnection.game, and most state is static, so
 * static methods and the anonymous Scene panels reach the world without a reference. The platform
 * calls keyPressed, keyReleased and the pointer methods on its own thread. Those methods only push
 * key snapshots into keyQueue, which the game thread drains one per tick.
 */
public final class GameWorld extends Canvas implements Runnable {
    // 资源路径
    public static String strPath = "/str";
    public static String binPath = "/bin";
    public static String animPath = "/a";
    public static String soundPath = "/s";
    public static String mapPath = "/map";
    public static String imagePath = "/i";
    public static String itbinPath = "/itbin";
    public static String fontPath = "/f";
    public XConnection connection;
    public boolean paused;       // 暂停
    public boolean finished;
    public boolean continuingGame;
    public boolean startingNewGame;
    public boolean levelOver;
    public boolean saveExists;
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font font;
    public static final int fontHeight;
    public static final int lineHeight;
    public static final int digitWidth;
    public static final int wideDigitWidth;
    public static Graphics gameGraphics;
    public int currentState;
    private int pendingState;
    private Object[] pendingArgs;
    public static int frameCounter;
    public static int hudIconOffsetY;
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
    public String pendingText;
    public static int titleX;
    public static int titleY;
    public static String[] mainMenuLabels;
    public int menuCursor;
    public static final int menuItemCount;
    public static String[] helpTitles;
    public static String[] helpTexts;
    public static final int helpLabelCount;
    public byte helpPage;
    public static String[] settingNames;
    public static final String[][] settingValues;
    public static int settingCursor;
    public static byte[] optionBytes;
    public static int flashFrames;
    public static Image flashImage;
    public Actor hudActor;
    public Actor coinActor;
    public Actor comboActor;
    public static boolean bossActive;
    public static String playerName;
    public static ObjectList activeList;
    public static int slowMotionFrames;
    public static int heroType;
    public static short savedHealth;
    public static short savedEnergy;
    public static short savedMaxEnergy;
    public static short savedMaxHealth;
    public static short savedHeroAttack;
    public static short savedRank;
    public static short savedSkillPoints;
    public static short savedStrength;
    public static short savedTechnique;
    public static short savedAgility;
    public static short savedCharm;
    public static short savedHeroDefense;
    public static boolean heroFacingLeft;
    public static boolean levelChange;
    public static boolean sceneChange;
    public static short targetSection;
    public static short targetSub;
    public static int maxCombo;
    public static int comboCount;
    public static boolean comboActive;
    public static boolean comboHit;
    public static int comboTimer;
    public static short[] glyphOffsets;
    public static int score;
    public static ObjectList aggroList;
    public static byte quakeSkillLevel;
    public static byte heroStyle;
    public static byte kickAndHeadbuttLevel;
    public static byte freeComboSkillUses;
    public static byte byteE;
    public static byte comboSkillLevel;
    public static UnitData[] savedEquipment;
    public static ObjectList savedInventory;
    public static Image cooldownMask;
    public String[] debugLabels = new String[10];
    private static long baseSeed;
    private static long[] checkValues;
    public static byte scrollMode;   // 镜头限制方式: 1=左, 2=右, 3=左上
    public static boolean cameraLocked;
    public static int[] cameraBounds;     // 镜头范围: 左, 上, 右, 下
    public static int cameraX;
    public static int cameraY;
    public static int focusX;
    public static int focusY;
    public static Actor cameraTarget;
    public static int cameraRampX;
    public static int cameraRampY;
    public static int viewWidth;
    public static int viewHeight;
    public static int focusOffsetX;
    public static int focusOffsetY;
    private static boolean shaking;
    private static int shakeTimer;
    private static int shakeIndex;
    public static int verticalShakeRow;
    public static int diagonalShakeRow;
    public static byte viewOffsetX;
    public static byte viewOffsetY;
    private static int[][] shakeOffsets;
    public String messageText;
    public boolean messageClosable;
    public boolean messageShown;
    public boolean messageModal;
    public int messageTimer;
    public int messageX;
    public int messageY;
    public int messageType;
    public int messageSpeed;
    public String[] messageLines;
    public static Actor panelSprite;
    public static String[] pauseMenuLabels;
    public static int[] pauseMenuFrames;
    public static int pauseMenuSpacing;
    public static UnitData[] itemTable;
    public static int descScrollTimer;
    public static int descScrollLine;
    public static final int pauseMenuCount;
    public static final int pauseMenuY;
    public static final int pauseMenuWidth;
    public static final int pauseMenuHeight;
    public static boolean inputLocked;
    public static Player[] players;
    public static String[] mediaTypes;
    public static byte[] audioTypes;
    public static boolean musicOn;
    public static int currentTrack;
    public static int previousTrack;
    public static int loopCount;
    public static int volume;
    public static final String[] texts;
    public static int levelByteCount;
    public static byte[] levelBytes;
    public static int levelObjectCount;
    public static int preloadSpriteCount;
    public static short[] preloadSpriteIds;
    public static short[] actorBounds;
    public static int secondaryCount;
    public static short[] secondaryList;
    public static int stringCount;
    public static int pathGroupCount;
    public static short[] pathLengths;
    public static short[] pathActorCounts;
    public static short[][] pathActorSlots;
    public static byte[][][] pathKeyframes;
    public static int pathGroup;
    public static int pathFrame;
    public static Actor followTarget;
    public static boolean pathPlaying;
    public static boolean pathPaused;
    public static boolean pathSkipping;
    public static final short[] variables;
    public static int scriptCount;
    public static short[][][] scripts;
    public static short[] scriptIds;
    private static int transitionStep;
    public static boolean transitionActive;
    public static boolean transitionHidden;
    private static int transitionDirection;
    public static Actor transitionTarget;
    public static boolean cutsceneMode;
    public static Image[] frameImages;
    public static FrameSprite[] frames;
    public static int spriteCount;
    public static int[] spriteTypeFlags;
    public static Actor[] objects;
    public static Actor[] activeActors;
    public static int actorCount;
    public static int activeObjectCount;
    public static int maxObjects;
    public static int nextSpawnSlot;
    public static int pendingSpawnCount;
    public static int tileShiftX;
    public static int tileShiftY;
    public static boolean doubleBuffered;
    public static short[][][] tileLayers;
    public static Image[] tileImages;
    public static byte[] tilesetColumns;
    public static boolean cameraDirty;
    public static boolean halfHeightTiles;
    public static int tileLayerCount;
    public static short[] layerRows;
    public static short[] layerCols;
    public static byte[] tileWidths;
    public static byte[] tileHeights;
    public static byte[] layerTypes;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int mapRows;
    public static int mapCols;
    public static int tileWidth;
    public static int tileHeight;
    public static int mapWidth;
    public static int mapHeight;
    public static int bufferRows;
    public static int bufferCols;
    public static int cachedLeft;
    public static int cachedRight;
    public static int cachedTop;
    public static int cachedBottom;
    public static int layer2Rows;
    public static int layer2Cols;
    public static int layer2TileWidth;
    public static int layer2TileHeight;
    public static int layer2Span;
    public static int scrollOffset;
    public static int scrollSpeed;
    public static int backgroundScrollMode;
    public static Random random;
    public static String[] frameImageNames;
    public static String[] tileImageNames;
    public static short[][] sectionImageIds;
    public static short currentSection;
    public static short currentSub;
    public static int spawnX;
    public static int spawnY;
    public static int gold;   // 金钱
    public static Image[] images;
    public static String[] imageNames;
    public static long frameStart; // Used to time updates
    public static byte[] resourceTable;
    public static int resourceEntryCount;
    public boolean dialogSuspended;
    public int sceneOriginX;
    public int sceneOriginY;
    public Scene[] sceneStack;
    public int sceneCount;
    public static int keysDown;
    public static int keysPressed;
    public static int keysReleased;
    public static int repeatCount;
    public static int keyState;
    public static int[] keyQueue;
    public static int queueTail;
    public static int queueHead;
    public static int[] repeatQueue;
    public static int repeatTail;
    public static boolean repeatCounting;
    public static int leftSoftKeyCode;
    public static int rightSoftKeyCode;
    private int scrollTextOffset;
    private String[] scrollTextLines;
    private int scrollTextHeight;
    private int scrollViewWidth;
    private int scrollViewHeight;
    private int scrollStep;
    private boolean scrollBarHidden;
    private boolean autoScrolling;
    private int scrollTextColor;
    private static byte[] dotChars;
    private static String glyphChars;
    public static int glyphSize;
    public static int wideCharWidth;
    public static int narrowWidth;
    public static int fontGlyphSize;
    public static int colorCycleIndex;
    public static int[] colorTable;
    public static int colorCount;
    public static String speaker;
    public static String[] dialogLines;
    public static int dialogPage;
    public static int dialogLineCount;
    public static int portraitIndex;
    public static final int panelHeight;
    public static final int panelY;
    public static final int boxHeight;
    public static final int portraitY;
    public static final int rowHeight;
    public static final int speakerBoxY;
    public static final int[] portraitIds;
    public static int colorWhite;
    public static int[] charColors;
    public Actor promptActor;
    public static boolean promptShown;
    public Image lastImage;
    public int returnState;
    public static int stepCount;
    public static boolean flagAB;
    public static boolean openMoreGamesOnExit;
    // Which ending the hero reached: 1 the chase, 2 to 4 the script's endings (Actor sets it).
    public static int endingType;
    // Enemies beaten, by sprite type.
    public static int[] killCounts;
    // Set once the controls tutorial has taught the attack.
    public static boolean attackEnabled;

    static {
        Font.getDefaultFont();
        font = smallFont;
        fontHeight = font.charWidth('\u5b57');
        lineHeight = fontHeight == font.getHeight() ? fontHeight + 2 : font.getHeight();
        digitWidth = 80 / "0123456789".length();
        wideDigitWidth = 140 / "0123456789".length();
        progressMax = 100;
        introImages = new int[]{21, 29, 6};
        mainMenuLabels = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
                "\u66f4\u591a\u6e38\u620f", "\u5173\u4e8e\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e",
                "\u9000\u51fa\u6e38\u620f"};
        menuItemCount = mainMenuLabels.length;
        helpTitles = new String[]{"\u6e38\u620f\u7b80\u4ecb", "\u6e38\u620f\u5e2e\u52a9"};
        helpTexts = new String[]{"\u6e38\u620f\u7b80\u4ecb^     \u6309\u5de6\u53f3\u952e\u7ffb\u9875^\u4e00\u5e74\u4e00\u5ea6\u7684\u62f3\u7687\u4e89\u9738\u8d5b\u5c31\u8981\u5f00\u59cb\u4e86\uff0c\u4e16\u754c\u5404\u5730\u7684\u9009\u624b\u9f50\u805a\u4e9a\u6d32\u3002\u53f6\u51e1\u4ece\u5c0f\u8ddf\u968f\u6b66\u5b66\u5e08\u5085\u5728\u6d77\u5916\u4fee\u70bc\u3002\u6ee1\u8154\u70ed\u8840\u7684\u4ed6\u7ed9\u5e08\u5085\u9020\u6210\u4e0d\u5c11\u56f0\u6270\u3002\u5e08\u5085\u4e3a\u4e86\u8fc7\u4e0a\u5e73\u548c\u7684\u751f\u6d3b\u3002\u4e8e\u662f\u5728\u4ed6\u5b66\u6709\u6240\u6210\u7684\u90a3\u5929\u544a\u8bc9\u4ed6\uff0c\u4ed6\u7684\u5bb6\u4e61\u662f\u6bd4\u8d5b\u5730\u70b9\u3002\u901a\u8fc7\u8fd9\u4e9b\u5e74\u7684\u6559\u5bfc\u4ed6\u5df2\u7ecf\u5f88\u5389\u5bb3\u4e86\uff0c\u5b8c\u5168\u53ef\u4ee5\u56de\u53bb\u95ef\u8361\u4e00\u756a\u3002\u4e8e\u662f\u542c\u4fe1\u5e08\u5085\u7684\u8bdd\u7684\u53f6\u51e1\uff0c\u6000\u7740\u4e00\u8154\u70ed\u8840\u56de\u5230\u4e86\u81ea\u5df1\u7684\u5bb6\u4e61\u3002\u800c\u5728\u6bd4\u8d5b\u4e4b\u524d\uff0c\u4ed6\u6709\u9047\u5230\u4e86\u8bb8\u591a\u6709\u8da3\u7684\u4e8b\u60c5.....",
                "\u64cd\u4f5c\u5e2e\u52a9^^\u65b9\u5411\u952e\uff1a\u6309\u6570\u5b57\u952e2\uff0c4\uff0c6\uff0c8\u6216\u5bfc\u822a\u952e\u8fdb\u884c\u89d2\u8272\u79fb\u52a8\u548c\u9009\u9879\u9009\u62e9^\u6570\u5b57\u952e5:\u786e\u5b9a,\u653b\u51fb^\u6570\u5b57\u952e3\uff1a\u89d2\u8272\u9707\u5730\u6280\u80fd\u653b\u51fb^\u6570\u5b57\u952e9:\u89d2\u8272\u817f\u6280\u6280\u80fd\u653b\u51fb^\u6570\u5b57\u952e1:\u4f7f\u7528\u8fde\u7eed\u6280\u653b\u51fb^\u6570\u5b57\u952e7:\u4f7f\u7528\u5934\u69cc\u653b\u51fb^\u624b\u673a\u5de6\u8f6f\u4ef6\u4e3a\u83dc\u5355\u952e\uff0c\u53f3\u8f6f\u952e\u4e3a\u6682\u505c\u3001\u8fd4\u56de\u952e\u3002"};
        helpLabelCount = helpTitles.length;
        settingNames = new String[]{"\u58f0\u97f3"};
        settingValues = new String[][]{{"\u5f00", "\u5173"}};
        settingCursor = 0;
        optionBytes = new byte[settingNames.length];
        playerName = "\u827e\u4e9a";
        activeList = new ObjectList();
        glyphOffsets = new short[64];
        score = 0;
        quakeSkillLevel = 0;
        heroStyle = 0;
        kickAndHeadbuttLevel = 0;
        freeComboSkillUses = 2;
        byteE = 1;
        comboSkillLevel = 0;
        savedInventory = new ObjectList();
        baseSeed = 16777216L;
        checkValues = new long[]{baseSeed, 45605201L, 123967790L, 336979391L, 916004956L};
        scrollMode = 0;
        cameraLocked = false;
        cameraBounds = new int[4];
        cameraRampX = 1;
        cameraRampY = 1;
        viewWidth = 240;
        viewHeight = 320;
        shaking = false;
        verticalShakeRow = 0;
        diagonalShakeRow = 2;
        shakeOffsets = new int[][]{{0, 4}, {4, 0}, {4, -4}};
        pauseMenuLabels = new String[]{"\u56de\u5230\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6253\u5f00\u97f3\u4e50",
                "\u56de\u4e3b\u83dc\u5355", "\u9000\u51fa\u6e38\u620f"};
        pauseMenuFrames = new int[]{0, 1, 2, 3, 4};
        pauseMenuSpacing = 30;
        descScrollTimer = 0;
        descScrollLine = 0;
        pauseMenuCount = pauseMenuLabels.length;
        pauseMenuY = 320 - pauseMenuLabels.length * 21 >> 1;
        pauseMenuWidth = fontHeight * 4 + 2;
        pauseMenuHeight = 21 * pauseMenuCount + 2;
        mediaTypes = new String[]{"audio/midi", "audio/x-wav", "audio/mmf", "audio/amr", "audio/x-tone-seq"};
        currentTrack = 0;
        previousTrack = -1;
        loopCount = -1;
        new ObjectList();
        volume = 100;
        texts = new String[297];
        variables = new short[100];
        transitionStep = 5;
        transitionHidden = true;
        transitionDirection = 0;
        maxObjects = 230;
        doubleBuffered = true;
        random = new Random(System.currentTimeMillis());
        new ObjectList();
        currentSection = 0;
        currentSub = 0;
        spawnX = -1;
        spawnY = -1;
        gold = 0;
        keyQueue = new int[32];
        repeatQueue = new int[32];
        int[] cellCounts = {4, 4, 1};
        int[] cellSteps = {4, 4, 2};
        int[] cellLimits = {8192, 8192, 16};
        leftSoftKeyCode = 6;
        rightSoftKeyCode = 7;
        glyphSize = 12;
        wideCharWidth = 12;
        narrowWidth = 6;
        fontGlyphSize = 12;
        colorCycleIndex = 0;
        colorTable = new int[]{16773376, 16768000, 16762624, 16757248, 16751872, 16746496, 16741120, 16735744, 16730368,
                16724992, 16719616, 16719616};
        colorCount = colorTable.length;
        // Panel geometry follows lineHeight. With a 14-pixel lineHeight, panelHeight = 42, panelY
        // = 276, boxHeight = 43, portraitY = 187, rowHeight = 16 and speakerBoxY = 258.
        panelHeight = lineHeight * 3;
        panelY = 320 - panelHeight - 2;
        boxHeight = panelHeight + 1;
        portraitY = 320 - boxHeight - 90;
        rowHeight = lineHeight + 2;
        speakerBoxY = panelY - rowHeight - 2;
        portraitIds = new int[]{8, 9, 10, 11, 12, 13};
        colorWhite = 16777215;
    }

    public static GameWorld getGame() {
        return XConnection.game;
    }

    public GameWorld(XConnection connection) {
        String[] shopItems = {"\u8d2d\u4e70\u91d1\u94b1", "\u8d2d\u4e70\u529f\u592b\u5957\u88c5",
                "\u6280\u80fd\u65e0\u51b7\u5374", "\u6280\u80fd0\u6d88\u8017"};
        dialogSuspended = true;
        sceneStack = new Scene[4];
        scrollTextOffset = 0;
        setFullScreenMode(true);
        this.connection = connection;
        loadImageNames();
        variables[0] = 1;
        loadImageTables();
        loadAudioPlayers();
        try {
            loadFontData(fontPath);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        new Thread(this).start();
    }

    public final void startScene(int nextState, boolean onEnter, boolean releaseCurrent, boolean withLoading, Object[] args) {
        resetInput();
        frameCounter = 0;
        this.pendingState = nextState;
        this.pendingArgs = args;
        releaseOnExit = releaseCurrent;
        runOnEnter = onEnter;
        showLoading = withLoading;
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
                    loadMainMenu();
                    break;
                case 5:
                    setupAboutText();
                    break;
                case 6:
                    showFirstHelpPage();
                    break;
                case 7:
                    resetSettingCursor();
                    break;
                case 10:
                    loadLevelStep();
                    break;
                case 20:
                    break;
                case 8:
                case 34:
                    loadSlideImage();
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
                releaseMainMenu();
                break;
            case 5:
                releaseAboutText();
                break;
            case 6:
                releaseHelpText();
                break;
            case 10:
                unloadLevel();
                break;
            case 8:
            case 34:
                releaseSlideImage();
                break;
            case 35:
                clearPendingText();
                break;
            default:
                break;
        }
        System.gc();
    }

    private void handleStateInput() {
        updateKeys();
        if (paused) {
            handlePauseInput();
            return;
        }
        if (inTransition) {
            return;
        }
        if (messageShown && messageModal) {
            handleMessageInput();
            return;
        }
        if (transitionActive) {
            return;
        }
        if (getTopScene() != null) {
            getTopScene().update();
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
                handleAboutInput();
                return;
            case 6:
                handleHelpInput();
                return;
            case 7:
                handleSettingInput();
                return;
            case 10:
                handleGameInput();
                return;
            case 20:
                leaveInGameMenu();
                return;
            case 8:
            case 34:
                handleSkipInput();
                return;
            case 35:
                handleConfirmInput();
                break;
            default:
                break;
        }
    }

    private void advanceState() {
        // Transitions advance only from here, one runTransitionStep per update tick.
        if (inTransition) {
            runTransitionStep();
            return;
        }
        if (paused) {
            return;
        }
        if (transitionActive) {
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
                advanceFrameCounter();
                break;
            case 5:
                scrollAbout();
                break;
            case 6:
                scrollHelp();
                break;
            case 10:
                updateWorld();
                break;
            default:
                break;
        }
        if (messageShown && !messageModal) {
            updateMessage();
        }
    }

    public final void paint(Graphics graphics) {
        GameWorld.gameGraphics = graphics;
        graphics.setFont(font);
        graphics.setClip(0, 0, 240, 340);
        if (inTransition) {
            if (showLoading) {
                drawTransition(graphics);
            }
        } else {
            if (paused) {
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
                        drawSoundPrompt(graphics);
                        break;
                    case 4:
                        drawMainMenu(graphics);
                        break;
                    case 5:
                        drawAboutScreen(graphics);
                        break;
                    case 6:
                        drawHelpScreen(graphics);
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
                    case 8:
                    case 34:
                        drawSlideIn(graphics);
                        break;
                    case 35:
                        drawConfirmScreen(graphics);
                        break;
                    case 100:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setColor(colorWhite);
                        // Anchor 0 is treated as TOP|LEFT.
                        graphics.drawString("\u786e\u8ba4\u9000\u51fa", 120, 160, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("\u5426", 0, 320 - graphics.getFont().getHeight(), 0);
                        graphics.drawString("\u662f", 240, 320 - graphics.getFont().getHeight(), Graphics.TOP | Graphics.RIGHT);
                        if (isKeyPressed(112)) {
                            if (isKeyPressed(64)) {
                                currentState = 101;
                                try {
                                    lastImage = Image.createImage("/last");
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                currentState = returnState;
                                playTrack(currentTrack, -1);
                            }
                            resetInput();
                        }
                        break;
                    case 101:
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setColor(colorWhite);
                        graphics.drawImage(lastImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        graphics.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 120, 144, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", 120, 169, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("wap.games.example", 120, 192, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("\u786e\u5b9a", 0, 320 - graphics.getFont().getHeight(), 0);
                        graphics.drawString("\u9000\u51fa", 240, 320 - graphics.getFont().getHeight(), Graphics.TOP | Graphics.RIGHT);
                        if (isKeyPressed(112)) {
                            // In state 101, bit 64 sets finished and any other key in the mask
                            // calls openUrl.
                            if (isKeyPressed(64)) {
                                finished = true;
                            } else {
                                openUrl();
                            }
                            resetInput();
                        }
                        break;
                    case 102:
                        if (frameCounter == 0) {
                            loadSprite(63);
                            promptActor = new Actor().spawn(-1, 63, 0);
                            promptActor.posX = 120;
                            promptActor.posY = 160;
                            frameCounter = 1;
                        }
                        promptActor.updateFrame();
                        if (promptActor.animationDone) {
                            if (promptActor.getAnimation() == 0) {
                                promptActor.playAnimation(1, true, true);
                            } else if (promptActor.getAnimation() == 2) {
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
                                return;
                            }
                        }
                        frameCounter++;
                        fillScreen(graphics, 0);
                        promptActor.drawAt(graphics, promptActor.posX, promptActor.posY, false, false);
                        if (promptActor.getAnimation() == 1 && isKeyPressed(112)) {
                            if (isKeyPressed(64)) {
                                musicOn = false;
                            } else {
                                musicOn = true;
                                loadSound(14);
                                try {
                                    players[14].start();
                                } catch (Exception ignored) {
                                }
                            }
                            resetInput();
                            promptActor.playAnimation(2, true, true);
                        }
                        break;
                    default:
                        break;
                }
                if (messageShown && !messageModal) {
                    drawMessage(graphics);
                }
                for (int i = 0; i < sceneCount; i++) {
                    sceneStack[i].paint(graphics);
                }
            }
        }
        paintTransition(graphics);
    }

    private void beginScene() {
        resetTransition();
        stopAllSounds();
        accelerating = false;
        inTransition = true;
        loadProgress = 0;
        progressStep = 1;
        if (showLoading) {
            loadSprite(8);
            loadingActor = new Actor();
            loadingActor.spawn(0, 8, 0);
        }
    }

    private void endScene() {
        loadingActor = null;
        releaseSpriteImages(8);
        clearImageSlot(8);
    }

    // Advances the loading bar; once it reaches 100 the pending state becomes current.
    private void runTransitionStep() {
        if (releaseOnExit) {
            releaseState(currentState);
            releaseOnExit = false;
        }
        if (!showLoading) {
            if (runOnEnter) {
                runStateEnter();
            }
            loadProgress = progressMax;
        } else if (loadProgress > 5 && runOnEnter) {
            runStateEnter();
        }
        if (loadProgress >= progressMax) {
            loadProgress = progressMax;
            accelerating = true;
            showLoading = false;
            inTransition = false;
            currentState = pendingState;
            loadProgress = 0;
            runOnEnter = false;
            releaseOnExit = false;
            endScene();
            advanceState();
            return;
        }
        if (accelerating) {
            progressStep += 4;
        }
        loadProgress += progressStep;
    }

    private void drawTransition(Graphics graphics) {
        fillScreen(graphics, 0);
        loadingActor.drawAt(graphics, 120, 290, false, false);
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
        if (introTimer > 80) {
            startScene(2, true, true, false, null);
        }
    }

    private void drawIntro(Graphics graphics) {
        fillScreen(graphics, colorWhite);
        if (introTimer < 30) {
            graphics.drawImage(getImage(introImages[0]), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        if (introTimer < 60) {
            graphics.drawImage(getImage(introImages[1]), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        fillScreen(graphics, colorWhite);
        graphics.drawImage(getImage(introImages[2]), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void setPendingText() {
        // pendingArgs must hold at least one element. With null or empty args the exception is
        // caught in runStateEnter and pendingText keeps its old value.
        pendingText = pendingArgs[0].toString();
    }

    private void clearPendingText() {
        pendingText = null;
    }

	private void handleConfirmInput() {
		if (this.pendingText.equals("回主菜单")) {
			if (isKeyPressed(64)) {
				getGame().startScene(((Integer) pendingArgs[1]).intValue(), false, true, false,
						null);
				this.resetInput();
				return;
			} else if (isKeyPressed(32)) {
				releaseState(10);
				getGame().startScene(4, true, true, true, null);

				this.resetInput();
			}
		} else if (this.pendingText.equals("更多游戏")) {
			if (isKeyPressed(32)) {
				getGame().startScene(((Integer) pendingArgs[1]).intValue(), true, false, false,
						null);
				this.resetInput();
				return;
			} else if (isKeyPressed(64)) {
				this.closeMessage();
				try {
					this.lastImage = Image.createImage("/last");
				} catch (IOException e) {
					e.printStackTrace();
				}
				openUrl();
				this.resetInput();
			}
		} else {
			if (isKeyPressed(16)) {
				getGame().startScene(((Integer) pendingArgs[1]).intValue(), true, false, false,
						null);
				this.resetInput();
			}
		}

	}

	private void drawConfirmScreen(Graphics g) {
		// 更多游戏
		if (this.pendingText.equals("更多游戏")) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);

			g.setColor(0xffffff);
			g.drawString("是否退出游戏", 120, (320 - lineHeight * 2) >> 1, (0x10 | 0x1));
			g.drawString("并激活联网？", 120, ((320 - lineHeight) >> 1) + lineHeight,
					(0x10 | 0x1));
			g.drawString("否", 0, 320 - g.getFont().getHeight(), 0);
			g.drawString("是", 240, 320 - g.getFont().getHeight(),
					Graphics.TOP | Graphics.RIGHT);
			return;
		}
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);

		g.setColor(0xffffff);
		g.drawString(this.pendingText, 120, (320 - lineHeight) >> 1, (0x10 | 0x1));

		drawHudIcon1(g);
		drawHudIcon2(g);
	}

	// 计算屏幕中文字正确位置
	private static void centerTitle() {
		titleX = (240 - measureText("打开背景音乐?")) >> 1;
		titleY = (320 - glyphSize) >> 1;
	}

	// 字体效果
	private static void scrollTitle() {
		if (frameCounter != -1
				&& frameCounter < measureText("打开背景音乐?")) {
			frameCounter += 4;
		} else {
			frameCounter = 0;
		}

	}

	private static void drawSoundPrompt(Graphics g) {
		fillScreen(g, 0);

		g.setColor(11184640);
		drawTextImpl(g, "打开背景音乐?", titleX, titleY, 0, true, true);

		// 逐步露出白色文字
		g.setClip(titleX + frameCounter, titleY, 4, 320);
		g.setColor(colorWhite);
		drawText(g, "打开背景音乐?", titleX, titleY, (0));
		g.setClip(0, 0, 240, 320);
		drawHudIcon3(g);
		drawHudIcon4(g);
	}

	private void handleSoundPrompt() {
		// 开
		if (isKeyPressed(48)) {
			musicOn = true;
			this.startScene(4, true, true, true, null);
			return;
		}
		// 关
		if (isKeyPressed(64)) {
			musicOn = false;
			this.startScene(4, true, true, true, null);
			return;
		}
	}

	private void loadMainMenu() {
		loadItemTable();
		if (loadProgress == 10) {
			score = 0;
			this.checkSaveExists(0);
			getImage(2);
			getImage(3);
			getImage(4);
			menuCursor = 0;
			if (this.saveExists) {
				menuCursor = 1;
			}
			this.accelerating = true;
		}

		if (this.loadProgress >= progressMax) {
			playTrack(0, -1);
		}
	}

	// 清除资源
	private static void releaseMainMenu() {
		clearImages();
		releaseImage(2);
		releaseImage(3);
		releaseImage(4);
		stopSound(0);
	}

	private static void advanceFrameCounter() {
		frameCounter++;
	}

	// 绘制标题的界面（画图片）
	private void drawMainMenu(Graphics g) {
		fillScreen(g, 0);
		g.drawImage(getImage(2), 0, 0, 0);

		drawFrame(g, menuCursor, getImage(3), 120, 267, 0, (0x10 | 0x1),
				100, 20);

		// 没有存档时覆盖"继续游戏"选项
		if (menuCursor == 1 && !this.saveExists) {
			drawFrame(g, 0, getImage(5), 120, 267, 0, (0x10 | 0x1),
					100, 20);
		}
		drawHudIcon1(g);
	}

	private void handleMenuInput() {
		if (isKeyPressed(5)) {
			this.menuCursor--;
			if (this.menuCursor < 0)
				this.menuCursor = menuItemCount - 1;
		}
		if (isKeyPressed(10)) {
			this.menuCursor++;
			if (this.menuCursor > menuItemCount - 1)
				this.menuCursor = 0;
		}

		if (isKeyPressed(48)) {
			switch (this.menuCursor) {
			// 游戏开始前的确认
			case 0:
				if (this.saveExists) {
					Screens.showMessageBox(this,
							"存档已经存在.如果你按确认将会覆盖原有存档.",
							-1, 0, true, null, "newGame");
					break;
				} else {
					getGame().startingNewGame = true;
					startScene(10, true, true, true, null);
					break;
				}

			// continue
			case 1:
				if (this.saveExists) {
					this.continuingGame = true;
					startScene(10, true, true, true, null);
				}
				break;

			case 2:
				startScene(6, true, false, false, null);
				break;

			case 3:
				startScene(35, true, true, false, new Object[] { "更多游戏",
						new Integer(currentState) });
				break;

			case 4:
				startScene(5, true, false, false, null);
				break;

			case 5:
				startScene(7, true, false, false, null);
				break;

			case 6:
				// 退出游戏
				showExitConfirm();
				break;
			}
		}
	}

	private void setupAboutText()// 版权声明
	{
		setupScroll("运营商：示例互娱工作室^简称：示例互娱 ^客服邮箱：service@publisher.example" + "^客服电话：000_00000000",
				colorWhite, 0, 236, 300, lineHeight, false, false);
	}

	private void releaseAboutText() {
		scrollTextLines = null;
		System.gc();
	}

	private void handleAboutInput() {
		if (isKeyPressed(64)) {
			startScene(4, false, true, false, null);
			GameWorld.playTrack(GameWorld.currentTrack, GameWorld.loopCount);
			return;
		}
		scrollByKey();
	}

	private void scrollAbout() {
		autoScroll();
	}

	private void drawAboutScreen(Graphics g) {
		fillScreen(g, 0);
		drawScrollText(g, 0, 0);

		drawHudIcon2(g);
	}

	private void showFirstHelpPage() {
		this.helpPage = 0;
		setupScroll(helpTexts[this.helpPage], colorWhite, 0,
				232, 262, lineHeight, false, false);
	}

	private void releaseHelpText() {
		scrollTextLines = null;
		System.gc();
	}

	private void handleHelpInput() {
		if (isKeyPressed(64)) {
			if (pendingArgs != null) {
				getGame()
						.startScene(((Integer) this.pendingArgs[0]).intValue(),
								false, false, false, null);
			} else {
				this.startScene(4, false, true, false, null);
			}
			GameWorld.playTrack(GameWorld.currentTrack, GameWorld.loopCount);
			return;
		}
		// 一个页面(UP)
		if (isKeyPressed(1)) {
			this.helpPage--;
			if (this.helpPage < 0)
				this.helpPage = (byte) (helpLabelCount - 1);
			setupScroll(helpTexts[this.helpPage],
					colorWhite, 0, 232, 262, lineHeight, false, false);
			return;
		}
		// 一个页面(DOWN)
		if (isKeyPressed(2)) {
			this.helpPage++;
			if (this.helpPage > helpLabelCount - 1)
				this.helpPage = 0;
			setupScroll(helpTexts[this.helpPage],
					colorWhite, 0, 232, 262, lineHeight, false, false);
			return;
		}
		scrollByKey();
	}

	private void scrollHelp() {
		autoScroll();
	}

	private void drawHelpScreen(Graphics g) {
		fillScreen(g, 0);

		g.setColor(0xffffff);
		g.drawString(helpTitles[helpPage], 120, 16, (0x10 | 0x1));

		drawScrollText(g, 4, 38);
		drawHudIcon2(g);
	}

	private void resetSettingCursor() {
		settingCursor = 0;
		loadOptions();
	}

	private void handleSettingInput() {
		if (isKeyPressed(35)) {
			optionBytes[settingCursor]++;
			if (optionBytes[settingCursor] > settingValues[settingCursor].length - 1) {
				optionBytes[settingCursor] = 0;
			}
			if (optionBytes[settingCursor] == 1) {
				musicOn = false;
				stopSound(currentTrack);
			} else {
				musicOn = true;
				playTrack(currentTrack, -1);
			}

			return;
		}
		if (isKeyPressed(64)) {
			if (optionBytes[0] == 0) {
				musicOn = true;
				playTrack(currentTrack, -1);
			} else if (optionBytes[0] == 1) {
				musicOn = false;
				stopSound(currentTrack);
			}

			if (pendingArgs != null) {
				this.startScene(
						((Integer) this.pendingArgs[0]).intValue(), false,
						true, false, null);
				GameWorld.resumeLoopingTrack();
			} else {
				this.startScene(4, false, true, false, null);
				GameWorld.resumeLoopingTrack();
			}
		}

	}

	private static void drawSettingsList(Graphics g) {
		int startYPos = (320 - settingNames.length * glyphSize) >> 1;
		fillScreen(g, 0);

		for (int i = 0; i < settingNames.length; i++) {
			String rowText = new StringBuffer().append(settingNames[i]).
			append(":  < ").
			append(settingValues[i][optionBytes[i]]).
			append(" >").toString();
			if (i == settingCursor) {
				g.setColor(251723520);
			} else {
				g.setColor(0xffffff);
			}
			drawText(g, rowText, (240 - measureText(rowText)) >> 1, startYPos + i * glyphSize, 0);
		}
		drawHudIcon1(g);
		drawHudIcon2(g);
	}

	private static void loadSlideImage() {
		getImage(7);
	}

	private static void releaseSlideImage() {
		releaseImage(7);
	}

	// 跳过
	private void handleSkipInput() {
		if (isKeyPressed(112)) {
			// 两侧图片合拢后才可跳过
			if (frameCounter == 120) {
				startScene(4, true, true, true, null);
				return;
			}
		}
	}

	private static void drawSlideIn(Graphics g) {
		frameCounter += 14;

		if (frameCounter > 120)
			frameCounter = 120;
		g.setColor(0);
		g.fillRect(0, 160, 240, 38);
		drawFrame(g, 0, getImage(7), -72 + frameCounter, 160, 0, 0, 72, 38);
		drawFrame(g, 1, getImage(7), 240 - frameCounter, 160, 0, 0, 72, 38);
		drawHudIcon2(g);
	}

	// 设置标志闪动的次数
	public static void startFlash(int duration) {
		flashImage = createBlankImage(-1996554240, 240, 320);
		flashFrames = duration;
	}

	private static void clearFlash() {
		flashFrames = 0;
		flashImage = null;
	}

	// 闪烁颜色
	private static void drawFlash() {
		if (flashFrames > 0) {
			if (flashFrames % 2 == 0) {
				if (flashImage != null) {
					gameGraphics.drawImage(flashImage, 0, 0, 0);
				} else {
					gameGraphics.setColor(0xff0000);
					gameGraphics.fillRect(0, 0, 240, 320);
				}
			}
			flashFrames--;
			if (flashFrames <= 0) {
				clearFlash();
			}
		}
	}

	public static void addScore(int points) {
		// The score stops at 9999999, and later calls hold it there.
		if (score < 9999999)
			score += points;
		if (score > 9999999)
			score = 9999999;
	}

	// 分步加载关卡
	private void loadLevelStep() {
		// Each block raises loadProgress past the next value tested, so only one block runs per
		// call: 10 becomes 20, 25 becomes 30, 35 becomes 42, 45 becomes 50.
		if (this.loadProgress == 10) {
			stopShake();
			GameWorld.loopCount = -1;
			GameWorld.backgroundScrollMode = 0;
			GameWorld.scrollOffset = 0;
			GameWorld.scrollSpeed = 0;
			GameWorld.cutsceneMode = false;
			this.showLoading = true;
			GameWorld.clearFlash();
			GameWorld.aggroList = new ObjectList();
			GameWorld.bossActive = false;
			GameWorld.comboCount = 0;
			GameWorld.comboActive = false;
			GameWorld.comboHit = false;
			GameWorld.comboTimer = 0;
			GameWorld.slowMotionFrames = 0;
			GameWorld.activeList.clear();
			GameWorld.transitionHidden = true;
			GameWorld.pathPlaying = false;
			GameWorld.followTarget = null;
			GameWorld.transitionActive = false;
			GameWorld.inputLocked = false;
			GameWorld.pathPaused = false;
			GameWorld.pathSkipping = false;
			GameWorld.pathPlaying = false;
			GameWorld.maxCombo = 0;

			this.loadProgress += 10;
			cooldownMask = createBlankImage(2131060584, 18, 18);
		}
		// The branches are checked in this order. continuingGame continues from slot 0.
		// startingNewGame starts a new game with default stats. Otherwise sceneChange or
		// levelChange decide, and the continue path restores the saved section before saving.
		if (this.loadProgress == 25) {
			if (this.continuingGame) {
				loadGame(0);
				GameWorld.maxCombo = 0;
				GameWorld.glyphOffsets = new short[64];
				Actor.partner = null;
			} else if (this.startingNewGame) {
				// 新游戏：重置全部状态
				GameWorld.savedStrength = 1;
				GameWorld.savedTechnique = 1;
				GameWorld.savedAgility = 1;
				GameWorld.savedCharm = 1;
				GameWorld.savedSkillPoints = 0;
				GameWorld.gold = 500;

				GameWorld.quakeSkillLevel = 0;
				GameWorld.heroStyle = 0;
				GameWorld.kickAndHeadbuttLevel = 0;
				GameWorld.freeComboSkillUses = 2;
				GameWorld.comboSkillLevel = 0;

				GameWorld.maxCombo = 0;
				GameWorld.score = 0;
				Actor.player = null;
				GameWorld.spawnX = -1;
				GameWorld.spawnY = -1;
				GameWorld.currentSection = 0;
				GameWorld.currentSub = 0;
				GameWorld.byteE = 1;

				GameWorld.heroType = 7;
				GameWorld.glyphOffsets = new short[64];
				Actor.partner = null;
				// Index 0 of variables is left as it was on a new game.
				for (int i = 1; i < GameWorld.variables.length; i++) {
					GameWorld.variables[i] = 0;
				}
			} else if (GameWorld.sceneChange) {
				getGame().saveGame(0);
			} else if (GameWorld.levelChange) {
				GameWorld.currentSection = GameWorld.targetSection;
				GameWorld.currentSub = GameWorld.targetSub;
				GameWorld.maxCombo = 0;
				GameWorld.spawnX = -1;
				GameWorld.spawnY = -1;
				GameWorld.glyphOffsets = new short[64];
				Actor.partner = null;
				getGame().saveGame(0);
			}

			allocateObjects();
			this.loadTileSet(GameWorld.currentSection);
			computeTileMetrics();
			loadProgress += 5;
		}

		// The three loaders read one stream in order. A failure is logged and the next loader still
		// runs, and loadProgress still advances. With the map opened, it goes 35+1+1+5 = 42. If
		// opening fails, only the final +5 applies and it is 40.
		if (this.loadProgress == 35) {
			try {
				DataInputStream dis = openResourceAt(GameWorld.mapPath, GameWorld.currentSection);
				try {
					loadLevelData(dis);
				} catch (final Exception e) {
					logError(e);
				}
				loadProgress++;
				try {
					loadPaths(dis);
				} catch (final Exception e) {
					logError(e);
				}
				loadProgress++;
				try {
					loadScripts(dis);
				} catch (final Exception e) {
					logError(e);
				}

				dis.close();
				System.gc();
			} catch (final Exception e) {
				logError(e);
			}
			loadProgress += 5;
		}
		if (this.loadProgress == 45) {
			for (int i = 0; i < GameWorld.preloadSpriteIds.length; i++) {
				loadSprite(GameWorld.preloadSpriteIds[i]);
			}
			loadProgress += 5;
		}

		if (this.loadProgress == 55) {
			this.accelerating = true;
			GameWorld.computeLayout();
			GameWorld.actorCount = 0;
			GameWorld.activeObjectCount = 0;
			// After this loop activeObjectCount equals levelObjectCount, and every loaded object
			// is reset and offered to the draw list.
			for (short i = 0; i < GameWorld.levelObjectCount; i++) {
				GameWorld.objects[i].initialize();
				collectVisibleObject(i);
				GameWorld.activeObjectCount++;
			}
			setCameraTarget(Actor.player, true);
			lockCameraRow();
			loadSprite(5);
			loadSprite(6);
			this.hudActor = new Actor().spawn(0, 9, 0);
			this.comboActor = new Actor().spawn(0, 6, 5);
			this.coinActor = new Actor().spawn(0, 9, 1);
			new Actor().spawn(0, 9, 2);
			new Actor().spawn(0, 9, 6);
			this.startingNewGame = false;
			this.continuingGame = false;
			// variables must hold at least 70 entries for this reset of 50..69.
			GameWorld.variables[2] = 1;
			for (int i = 50; i <= 69; i++) {
				GameWorld.variables[i] = 0;
			}
			this.updateWorld();

		}
	}

	private void updateWorld() {
		Actor obj = null;
		System.currentTimeMillis();
		if (GameWorld.transitionActive) {
			return;
		}
		if (this.levelOver) {
			getGame().startScene(34, true, true, false, null);
			this.levelOver = false;
			return;
		}

		// 把新生成的对象从对象池移入活动区
		if (GameWorld.pendingSpawnCount > 0) {
			for (int i = 0; i < GameWorld.pendingSpawnCount; i++) {
				short slot = (short) (i + GameWorld.activeObjectCount);
				swapObjects(GameWorld.objects, slot, GameWorld.nextSpawnSlot);
				GameWorld.objects[slot].slot = slot;
				collectVisibleObject(slot);
				GameWorld.nextSpawnSlot++;
			}

			GameWorld.activeObjectCount += GameWorld.pendingSpawnCount;
			GameWorld.pendingSpawnCount = 0;
		}

		int i = 0;
		for (i = 0; i < GameWorld.activeObjectCount; i++) {
			obj = GameWorld.objects[i];
			if (obj != null && !obj.hasFlag(8) && obj.typeId == 0) {
				obj.update();
			}
		}

		for (i = 0; i < GameWorld.activeObjectCount; i++) {
			obj = GameWorld.objects[i];
			if (obj.typeId != 0 && obj != Actor.player) {
				obj.update();
			}
		}

		Actor.player.update();
		if (allHitEnemiesDead()) {
			if (GameWorld.slowMotionFrames == 0) {
				GameWorld.startFlash(20);
				updateObjects(true, false);
			}
			if (GameWorld.slowMotionFrames < 20) {
				try {
					Thread.sleep(90L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				GameWorld.clearFlash();
			}
			GameWorld.slowMotionFrames++;
		} else if (Actor.player.hasFlag(4)) {
			if (GameWorld.slowMotionFrames < 20) {
				try {
					Thread.sleep(90L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			GameWorld.slowMotionFrames++;
		}

		for (i = 0; i < GameWorld.activeObjectCount; i++) {
			obj = GameWorld.objects[i];
			if (obj.hasFlag(64)) {
				removeObject(obj.slot);
			}
		}
		this.sortObjects(GameWorld.activeActors, GameWorld.actorCount);
		updateCamera(false);
	}

	/**
	 * A level's end meets the hero's death at the levelOver flag: updateWorld then shows the
	 * closing banner (state 34), and any key goes on to the main menu.
	 */
	public static void endLevel() {
		getGame().levelOver = true;
	}

	// Script command 32.
	public static void endStage() {
		endLevel();
	}

	// The chase actor calls this with true when the camera has caught up with it.
	public static void finishChase(boolean caught) {
		if (caught) {
			endLevel();
		}
	}

	/**
	 * A trigger opens the next wave: its hits are counted afresh, so that its last kill flashes
	 * and slows the game again as the first one did.
	 */
	public static void nextWave() {
		activeList.clear();
		slowMotionFrames = 0;
		bossActive = false;
	}

	public static void bossWave() {
		nextWave();
		bossActive = true;
	}

	// Script command 46: background scroll mode 1 to 4 (see drawTileMap), 0 stops it.
	public static void setBackgroundScroll(short mode) {
		backgroundScrollMode = mode;
	}

	/**
	 * Copies the hero's stats, inventory and equipment into the fields that Actor.enterStage reads
	 * back when the next hero is made from them.
	 */
	public static void storeHeroState() {
		Actor hero = Actor.player;
		savedRank = hero.rank;
		savedHealth = hero.health;
		savedEnergy = hero.energy;
		savedMaxEnergy = hero.maxEnergy;
		savedMaxHealth = hero.maxHealth;
		savedInventory = hero.inventory;
		savedEquipment = hero.equipment;
		savedStrength = hero.strength;
		savedTechnique = hero.technique;
		savedAgility = hero.agility;
		savedCharm = hero.charm;
		savedHeroAttack = (short) hero.heroAttack;
		savedSkillPoints = (short) hero.skillPoints;
		savedHeroDefense = (short) hero.heroDefense;
	}

	private void paintWorld(Graphics g) {
		if (!Screens.textPagesActive) {
			long t = System.currentTimeMillis();
			drawTileMap(g);
			t = System.currentTimeMillis() - t;
			// This stores the time spent drawing the tile map into debugLabels[5].
			this.debugLabels[5] = "drawTileMap " + t;
			t = System.currentTimeMillis();
			for (int i = 0; i < actorCount; i++) {
				activeActors[i].draw(g);
			}
			hudActor.updateFrame();
			hudActor.drawFrame(g, 0, 0, 0, 0, false, false);
			drawNumber(
					g,
					getImage(25),
					String.valueOf(Actor.player.rank),
					"0123456789",
					52, 8, digitWidth, 8, 0, 0, 2);

			// 人物状态条
			g.setClip(42, 20, Actor.player.health * 64
					/ Actor.player.maxHealth, 7);
			g.drawImage(getImage(15), 42, 20, 0);
			g.setClip(42, 30, Actor.player.energy * 60
					/ Actor.player.maxEnergy, 7);
			g.drawImage(getImage(16), 42, 30, 0);
			g.setClip(0, 0, 240, 320);
			// 显示分数
			drawNumber(g, getImage(24), String.valueOf(score),
					"0123456789", 160, 3, digitWidth, 8, 0, 1, 7);
			coinActor.updateFrame();
			coinActor.drawAt(g, 160, 20, false, false);
			// 显示金币
			drawNumber(
					g,
					getImage(25),
					String.valueOf(gold),
					"0123456789",
					184, 22, digitWidth, 8, 0, 0, 4);

			/*********************** 渲染物品技能 begin*******************************/
			hudActor.drawFrame(g, 0, 288, 12, 0, false, false);
			if (savedEquipment[3] != null) {
				drawItemIcon(g, savedEquipment[3], 23, 293, false, true);
			}
			if (savedEquipment[4] != null)
				drawItemIcon(g, savedEquipment[4], 59, 293, false, true);

			// 技能冷却遮罩
			if (Actor.cooldownActive1 && Actor.player.energy > 0) {
				int pos = Actor.cooldown1 * 18 / 100;
				if (!Actor.player.rapid) {
					g.setClip(95 + pos, 294, 18 - pos, 18);
					g.drawImage(cooldownMask, 95, 294, 0);
				}
				g.setClip(0, 0, 240, 320);
			}
			// 判断能量值如果小于等于0
			if (Actor.player.energy <= 0) {
				g.setClip(95, 294, 18, 18);
				g.drawImage(cooldownMask, 95, 294, 0);
				g.setClip(0, 0, 240, 320);
			}
			if (Actor.cooldownActive2 && Actor.player.energy > 0) {
				int pos = Actor.cooldown2 * 18 / 100;
				if (!Actor.player.rapid) {
					g.setClip(128 + pos, 294, 18 - pos, 18);
					g.drawImage(cooldownMask, 128, 294, 0);
				}
				g.setClip(0, 0, 240, 320);
			}
			// 判断能量值如果小于等于0
			if (Actor.player.energy <= 0) {
				g.setClip(128, 294, 18, 18);
				g.drawImage(cooldownMask, 128, 294, 0);
				g.setClip(0, 0, 240, 320);
			}
			if (Actor.cooldownActive3 && Actor.player.energy > 0) {
				int pos = Actor.cooldown3 * 18 / 100;
				if (!Actor.player.rapid) {
					g.setClip(164 + pos, 294, 18 - pos, 18);
					g.drawImage(cooldownMask, 164, 294, 0);
				}
				g.setClip(0, 0, 240, 320);
			}
			// 判断能量值如果小于等于0
			if (Actor.player.energy <= 0) {
				g.setClip(164, 294, 18, 18);
				g.drawImage(cooldownMask, 164, 294, 0);
				g.setClip(0, 0, 240, 320);
			}
			if (Actor.cooldownActive4 && Actor.player.energy > 0) {
				int pos = Actor.cooldown4 * 18 / 100;
				if (!Actor.player.rapid) {
					g.setClip(200 + pos, 294, 18 - pos, 18);
					g.drawImage(cooldownMask, 200, 294, 0);
				}
				g.setClip(0, 0, 240, 320);
			}
			// 判断能量值如果小于等于0
			if (Actor.player.energy <= 0) {
				g.setClip(200, 294, 18, 18);
				g.drawImage(cooldownMask, 200, 294, 0);
				g.setClip(0, 0, 240, 320);
			}
			/*********************** 渲染物品技能 end *******************************/

			// 连击数
			if (comboCount > 1) {
				comboActor.updateFrame();
				if (comboActor.getAnimation() == 2) {
					if (comboActor.animationDone) {
						comboActor.setAnimation(1, true);
						comboActor.drawFrameIdx(g, 70, 60, 6, false, false);
					}
				} else {
					comboActor.drawFrameIdx(g, 70, 60, 5, false, false);
				}

				Image img = comboActor.frameImages[comboActor.getAnimation()];

				drawNumber(g, img, String.valueOf(comboCount), "0123456789",
						70, 60, img.getWidth() / 10, img.getHeight(), 24,
						1, 2);
			}
			drawFlash();
			if (cutsceneMode) {
				g.setColor(0);
				g.fillRect(0, 0, 240, 70);
				g.fillRect(0, 280, 240, 40);
			}
		}
	}

	private void handleGameInput() {
		if (this.getTopScene() != null && !this.dialogSuspended) {
			this.getTopScene().update();
			return;
		} else if (!GameWorld.transitionActive
				&& (!GameWorld.inputLocked && !this.paused && !this.messageShown)) {
			if (isKeyPressed(32)) {
				this.openInGameMenu();
				return;
			}
			if (isKeyPressed(64)) {
				this.pauseGame();
				return;
			}
			return;
		}
	}

	private void unloadLevel() {
		comboActor = null;
		this.coinActor = null;
		this.hudActor = null;
		GameWorld.variables[2] = 0;
		GameWorld.activeList.clear();
		clearLevelData();
		clearPathData();
		clearImages();
		resetObjects();
		clearObjects();
		clearCameraTarget();
		GameWorld.clearTileData();
		GameWorld.releaseTileData();
		cooldownMask = null;
		System.gc();
	}

	private static void computeLayout() {
		GameWorld.viewWidth = 240;
		if (GameWorld.viewWidth > GameWorld.bufferWidth)
			GameWorld.viewWidth = GameWorld.bufferWidth;
		GameWorld.viewHeight = 320;
		if (GameWorld.viewHeight > GameWorld.bufferHeight)
			GameWorld.viewHeight = GameWorld.bufferHeight;
		GameWorld.cameraX = 0;
		GameWorld.cameraY = 0;
		GameWorld.focusOffsetX = GameWorld.viewWidth >> 1;
		GameWorld.focusOffsetY = GameWorld.viewHeight - 64;
		GameWorld.cameraRampX = 1;
		GameWorld.cameraRampY = 1;
		GameWorld.cameraLocked = false;
		GameWorld.setCameraBounds(0, 0, GameWorld.mapWidth, GameWorld.viewHeight);
	}

    private static void clearCameraTarget() {
        cameraTarget = null;
        cameraLocked = false;
        cameraBounds[0] = 0;
        cameraBounds[1] = 0;
        cameraBounds[2] = 0;
        cameraBounds[3] = 0;
    }

    public static void setCameraTarget(Actor target, boolean snap) {
        GameWorld.cameraTarget = target;
        GameWorld.cameraDirty = snap;
        cameraRampX = 1;
        cameraRampY = 1;
        if (snap) {
            setCameraBounds(0, 0, mapWidth, viewHeight);
            cameraX = 0;
            cameraY = 0;
        }
        updateCamera(snap);
    }

    private static void setCameraBounds(int left, int top, int right, int bottom) {
        cameraBounds[0] = left;
        cameraBounds[1] = top;
        cameraBounds[2] = right;
        cameraBounds[3] = bottom;
    }

    public static void lockCameraRow() {
        cameraLocked = true;
        cameraBounds[1] = Actor.player.posY / viewHeight * viewHeight;
        cameraBounds[3] = cameraBounds[1] + viewHeight;
        if (cameraBounds[3] > mapHeight) {
            cameraBounds[3] = mapHeight;
            cameraBounds[1] = mapHeight - viewHeight;
        }
        cameraBounds[2] = mapWidth;
    }

    public static void lockCameraRight() {
        cameraBounds[1] = Actor.player.posY / viewHeight * viewHeight;
        // focusX holds the target x last set by updateCamera, so this must run after a camera
        // update.
        cameraBounds[2] = focusX + focusOffsetX + 10;
        if (cameraBounds[2] < viewWidth) {
            cameraBounds[2] = viewWidth + 16;
        }
        cameraLocked = true;
    }

    public static void lockCameraToTarget() {
        lockCameraRow();
        lockCameraRight();
    }

    public static boolean isNearCamera(int x, int y) {
        int cameraLeft = GameWorld.cameraX;
        int cameraTop = GameWorld.cameraY;
        if (y < cameraTop + 480 && y >= cameraTop - 160 && x < cameraLeft + 360 && x >= cameraLeft - 120) {
            return true;
        }
        return false;
    }

    /**
     * index selects the row of shakeOffsets used for the jitter, and timer sets how many frames it
     * lasts.
     */
    public static void startShake(int timer, int index) {
        shaking = true;
        GameWorld.shakeTimer = timer;
        GameWorld.shakeIndex = index;
        viewOffsetX = 0;
        viewOffsetY = 0;
    }

    private static void stopShake() {
        shaking = false;
        shakeTimer = 0;
        viewOffsetY = 0;
        viewOffsetX = 0;
    }

    /**
     * followTarget takes priority over cameraTarget. With neither set, the last tracked point in
     * focusX/focusY is kept and the step speed is 1.
     */
    public static void updateCamera(boolean immediate) {
        int speed = 1;
        if (followTarget != null) {
            focusX = followTarget.posX;
            focusY = followTarget.posY;
            speed = Math.abs(followTarget.velX);
        } else if (cameraTarget != null) {
            focusX = cameraTarget.posX;
            focusY = cameraTarget.posY;
            if ((speed = Math.abs(cameraTarget.velX)) == 0 && cameraTarget.velY != 0) {
                speed = Math.abs(cameraTarget.velY);
            }
        }
        if (activeList.size <= 0 && Actor.player.typeId == 7) {
            if (scrollMode == 1) {
                if (cameraBounds[0] < cameraX - 16) {
                    cameraBounds[0] = cameraX - 16;
                }
                if (cameraBounds[0] < 0) {
                    cameraBounds[0] = 0;
                }
            } else if (scrollMode == 2) {
                if (cameraBounds[2] > cameraX + 240 + 16) {
                    cameraBounds[2] = cameraX + 240 + 16;
                }
                if (cameraBounds[2] > mapWidth) {
                    cameraBounds[2] = mapWidth;
                }
            } else if (scrollMode == 3) {
                if (cameraBounds[0] < cameraX - 16) {
                    cameraBounds[0] = cameraX - 16;
                }
                if (cameraBounds[0] < 0) {
                    cameraBounds[0] = 0;
                }
                if (cameraBounds[1] < cameraY) {
                    cameraBounds[1] = cameraY;
                }
                if (cameraBounds[1] < 0) {
                    cameraBounds[1] = 0;
                }
            }
        }
        // focusOffsetX and focusOffsetY offset the target so it sits at that point inside the view
        // rather than at its top-left corner.
        int targetX = focusX - focusOffsetX;
        int targetY = focusY - focusOffsetY;
        int left = cameraBounds[0];
        int right = cameraBounds[2];
        int top = cameraBounds[1];
        int bottom = cameraBounds[3];
        if (!immediate && backgroundScrollMode == 0) {
            // 平滑跟随, 速度逐帧递增
            if (targetX < left) {
                targetX = left;
            } else if (targetX >= right - viewWidth) {
                targetX = right - viewWidth;
            }
            if (cameraX < targetX) {
                cameraX += speed + cameraRampX;
                cameraRampX = (cameraRampX + 1) % 30;
                if (cameraX > targetX) {
                    cameraX = targetX;
                    cameraRampX = 0;
                }
            } else if (cameraX > targetX) {
                cameraX -= speed + cameraRampX;
                cameraRampX = (cameraRampX + 1) % 30;
                if (cameraX < targetX) {
                    cameraX = targetX;
                    cameraRampX = 0;
                }
            } else {
                cameraX = targetX;
                cameraRampX = 0;
            }
            if (cameraX <= cameraBounds[0]) {
                cameraX = cameraBounds[0];
                cameraRampX = 0;
            } else if (cameraX > cameraBounds[2] - viewWidth) {
                cameraX = cameraBounds[2] - viewWidth;
                cameraRampX = 0;
            }
            if (targetY < top) {
                targetY = top;
            } else if (targetY >= bottom) {
                targetY = bottom;
            }
            if (cameraY < targetY) {
                cameraY += 4 + cameraRampY;
                cameraRampY = (cameraRampY + 1) % 30;
                if (cameraY > targetY) {
                    cameraY = targetY;
                    cameraRampY = 0;
                }
            } else if (cameraY > targetY) {
                cameraY -= 4 + cameraRampY;
                cameraRampY = (cameraRampY + 1) % 30;
                if (cameraY < targetY) {
                    cameraY = targetY;
                    cameraRampY = 0;
                }
            } else {
                cameraY = targetY;
                cameraRampY = 0;
            }
            if (cameraY <= 0) {
                cameraY = 0;
                cameraRampY = 0;
            } else if (cameraY > bottom - viewHeight) {
                cameraY = bottom - viewHeight;
                cameraRampY = 0;
            }
        } else {
            cameraX = focusX - focusOffsetX;
            if (cameraX < left) {
                cameraX = left;
            }
            cameraY = focusY - focusOffsetY;
            if (cameraY < top) {
                cameraY = top;
            }
        }
        if (shaking) {
            // 震屏: 偏移方向逐帧交替
            shakeTimer--;
            viewOffsetX += shakeTimer % 2 == 0 ? shakeOffsets[shakeIndex][0] : -shakeOffsets[shakeIndex][0];
            viewOffsetY += shakeTimer % 2 == 0 ? shakeOffsets[shakeIndex][1] : -shakeOffsets[shakeIndex][1];
            if (shakeTimer < 0) {
                stopShake();
            }
        }
    }

    public final void pauseGame() {
        paused = true;
        stopAllSounds();
        resetInput();
    }

    public final void resumeGame() {
        paused = false;
        if (currentState != 20) {
            resumeLoopingTrack();
        }
        resetInput();
    }

    private static void drawPauseScreen(Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(0);
        // The text is drawn in black, then in white one pixel down and right, to give a shadow.
        graphics.drawString("\u6e38\u620f\u6682\u505c", 120, 160, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(colorWhite);
        graphics.drawString("\u6e38\u620f\u6682\u505c", 121, 161, Graphics.TOP | Graphics.HCENTER);
        drawHudIcon4(graphics);
    }

    private void handlePauseInput() {
        if (isKeyPressed(64)) {
            resumeGame();
        }
    }

    public final void showMessage(String title, String text, String subText, boolean waitKey, boolean autoClose, int type) {
        this.messageModal = waitKey;
        messageShown = true;
        this.messageText = title;
        messageTimer = 0;
        this.messageType = type;
        int width = 128 - fontHeight;
        messageLines = wrapText(text, font, width - 8, '^');
        this.messageClosable = autoClose;
        if (type == 13) {
            // 类型13: 自下向上滚动
            messageX = 240 - (font.stringWidth(this.messageText) + 4) >> 1;
            messageY = 320;
            messageSpeed = 5;
            return;
        }
        messageX = 240 - (font.stringWidth(this.messageText) + 4) >> 1;
        messageY = 56 + lineHeight;
    }

    private void closeMessage() {
        messageText = null;
        messageShown = false;
    }

    private void updateMessage() {
        if (messageType == 13) {
            messageTimer++;
            if (messageY > 0) {
                messageY -= messageSpeed;
                return;
            }
            if (messageTimer > 100) {
                closeMessage();
                return;
            }
        } else if (messageClosable) {
            messageTimer++;
            if (messageTimer > 30) {
                closeMessage();
            }
        }
    }

    private void handleMessageInput() {
        if (messageModal && !messageClosable && isKeyPressed(16)) {
            closeMessage();
            resetInput();
        }
    }

    private void drawMessage(Graphics graphics) {
        // messageShown works as the visible flag, and closeMessage clears it.
        if (!messageShown) {
            return;
        }
        font.stringWidth(messageText);
        if (messageType == 13) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        } else {
            graphics.setClip(55, 108, 130, 129);
            graphics.drawImage(getImage(0), 55, 108, 0);
        }
        graphics.setColor(9249800);
        graphics.drawString(messageText, messageX, messageY + 40, 0);
        for (int line = 0; line < messageLines.length; line++) {
            graphics.drawString(messageLines[line], messageX - 20, messageY + 3 * lineHeight + line * lineHeight, 0);
        }
        if (messageModal) {
            drawHudIcon1(graphics);
            drawHudIcon2(graphics);
        }
    }

    private static int panelWidth(int index) {
        loadSprite(52);
        if (panelSprite == null) {
            panelSprite = new Actor();
            panelSprite.spawn(0, 52, 0);
        }
        return panelSprite.spriteData.seqParams[1 + index * 5] & 0xff;
    }

    private static int panelHeight(int index) {
        loadSprite(52);
        if (panelSprite == null) {
            panelSprite = new Actor();
            panelSprite.spawn(0, 52, 0);
        }
        return panelSprite.spriteData.seqParams[2 + index * 5] & 0xff;
    }

    public static void showStatusPanel(GameWorld gameWorld) {
        int width = panelWidth(2);
        int height = panelHeight(2);
        Actor cursorSprite = new Actor().spawn(0, 52, 3);
        Scene panel = new Scene(gameWorld, null, 240 - width >> 1, 320 - height >> 1, 240, 320) {
            public boolean tabFocused;
            public Actor tabArrow;
            private final GameWorld world;
            private final Actor cursor;

            {
                world = gameWorld;
                cursor = cursorSprite;
                tabFocused = true;
                tabArrow = new Actor().spawn(-1, 52, 26);
            }

            public final void update() {
                if (tabFocused) {
                    if (GameWorld.isKeyPressed(8)) {
                        close();
                        GameWorld.showItemScreen(world);
                        return;
                    }
                    if (GameWorld.isKeyPressed(4)) {
                        close();
                        GameWorld.showOptionsPanel(world, null);
                        return;
                    }
                    if (GameWorld.isKeyPressed(64)) {
                        GameWorld.getGame().getTopScene().close();
                    }
                    return;
                }
                if (GameWorld.isKeyPressed(4)) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = 4;
                        return;
                    }
                } else if (GameWorld.isKeyPressed(8)) {
                    selectedIndex++;
                    if (selectedIndex > 4) {
                        selectedIndex = 0;
                        return;
                    }
                } else if (GameWorld.isKeyPressed(48)) {
                    GameWorld.resetInput();
                }
            }

            public final void paintContent(Graphics graphics) {
                UnitData[] equipment = Actor.player.equipment;
                tabArrow.updateFrame();
                panelActor.setAnimation(2, true);
                panelActor.updateFrame();
                cursor.updateFrame();
                panelActor.drawAt(graphics, getX() + 0, getY() + 0, false, false);
                tabArrow.drawAt(graphics, getX() + 0, getY() + 40, false, false);
                graphics.getColor();
                GameWorld.drawNumber(graphics, GameWorld.getImage(26), String.valueOf(Actor.player.heroAttack), "0123456789", 150, 98, GameWorld.wideDigitWidth, 14, 0, -5, 2);
                GameWorld.drawNumber(graphics, GameWorld.getImage(26), String.valueOf(Actor.player.heroDefense), "0123456789", 150, 118, GameWorld.wideDigitWidth, 14, 0, -5, 2);
                GameWorld.drawNumber(graphics, GameWorld.getImage(26), String.valueOf(Actor.player.health), "0123456789", 150, 141, GameWorld.wideDigitWidth, 14, 0, -5, 2);
                GameWorld.drawNumber(graphics, GameWorld.getImage(26), String.valueOf(Actor.player.energy), "0123456789", 150, 161, GameWorld.wideDigitWidth, 14, 0, -5, 2);
                GameWorld.drawNumber(graphics, GameWorld.getImage(26), String.valueOf(Actor.player.agility), "0123456789", 150, 181, GameWorld.wideDigitWidth, 14, 0, -5, 2);
                if (equipment[0] != null) {
                    GameWorld.drawItemIcon(graphics, equipment[0], getX() + 29, getY() + 167, false, false);
                }
                if (equipment[1] != null) {
                    GameWorld.drawItemIcon(graphics, equipment[1], getX() + 54, getY() + 167, false, false);
                }
                if (equipment[2] != null) {
                    GameWorld.drawItemIcon(graphics, equipment[2], getX() + 79, getY() + 167, false, false);
                }
                if (equipment[3] != null) {
                    GameWorld.drawItemIcon(graphics, equipment[3], getX() + 104, getY() + 167, false, false);
                }
                if (equipment[4] != null) {
                    GameWorld.drawItemIcon(graphics, equipment[4], getX() + 129, getY() + 167, false, false);
                }
                if (!tabFocused) {
                    cursor.drawAt(graphics, getX() + 69, getY() + 98 + selectedIndex * 18, false, false);
                }
            }
        };
        gameWorld.addScene(panel);
        gameWorld.showScene(panel, false, true);
    }

    public static void showOptionsPanel(GameWorld gameWorld, String title) {
        int width = panelWidth(23);
        int height = panelHeight(23);
        Scene panel = new Scene(gameWorld, title, 240 - width >> 1, 320 - height >> 1, 240, 320) {
            public Actor itemSprite;
            public Actor selectedItemSprite;
            public boolean tabFocused;
            public Actor tabArrow;
            private final GameWorld world;

            {
                world = gameWorld;
                itemSprite = new Actor().spawn(0, 52, 0);
                selectedItemSprite = new Actor().spawn(-1, 52, 1);
                tabFocused = true;
                tabArrow = new Actor().spawn(-1, 52, 26);
            }

            public final void update() {
                if (tabFocused) {
                    if (GameWorld.isKeyPressed(8)) {
                        close();
                        GameWorld.showStatusPanel(world);
                        return;
                    }
                    if (GameWorld.isKeyPressed(4)) {
                        close();
                        GameWorld.openAttributeDialog(world, null, "");
                        return;
                    }
                    if (GameWorld.isKeyPressed(64)) {
                        close();
                        return;
                    }
                    if (GameWorld.isKeyPressed(48)) {
                        GameWorld.resetInput();
                        tabFocused = false;
                    }
                    return;
                }
                if (GameWorld.isKeyPressed(4)) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = (short) (GameWorld.pauseMenuLabels.length - 1);
                        return;
                    }
                } else if (GameWorld.isKeyPressed(8)) {
                    selectedIndex++;
                    if (selectedIndex > GameWorld.pauseMenuLabels.length - 1) {
                        selectedIndex = 0;
                        return;
                    }
                } else {
                    if (GameWorld.isKeyPressed(48)) {
                        GameWorld.resetInput();
                        switch (selectedIndex) {
                            case 0:
                                GameWorld.getGame().getTopScene().close();
                                GameWorld.getGame().startScene(10, true, true, false, new Object[]{new Integer(GameWorld.getGame().currentState)});
                                return;
                            case 1:
                                GameWorld.getGame().getTopScene().close();
                                GameWorld.getGame().startScene(6, true, true, false, new Object[]{new Integer(GameWorld.getGame().currentState)});
                                return;
                            case 2:
                                GameWorld.musicOn = !GameWorld.musicOn;
                                GameWorld.resumeLoopingTrack();
                                return;
                            case 3:
                                GameWorld.getGame().getTopScene().close();
                                GameWorld.getGame().releaseState(10);
                                GameWorld.getGame().startScene(4, true, true, true, null);
                                return;
                            case 4:
                                GameWorld.getGame().getTopScene().close();
                                GameWorld.getGame().showExitConfirm();
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    if (GameWorld.isKeyPressed(64)) {
                        GameWorld.resetInput();
                        tabFocused = !tabFocused;
                    }
                }
            }

            public final void paintContent(Graphics graphics) {
                int color = graphics.getColor();
                graphics.setColor(colorWhite);
                panelActor.setAnimation(23, false);
                panelActor.updateFrame();
                panelActor.drawAt(graphics, getX() + 0, getY() + 0, false, false);
                if (tabFocused) {
                    tabArrow.updateFrame();
                }
                tabArrow.drawAt(graphics, getX() + 0, getY() + 155, false, false);
                int top = getY() + 30;
                itemSprite.updateFrame();
                selectedItemSprite.updateFrame();
                for (int row = 0; row < GameWorld.pauseMenuLabels.length; row++) {
                    if (row == selectedIndex && !tabFocused) {
                        graphics.setColor(16776960);
                        selectedItemSprite.drawFrame(graphics, 120, top + row * GameWorld.pauseMenuSpacing, 1, 17, false, false);
                    } else {
                        itemSprite.drawFrame(graphics, 120, top + row * GameWorld.pauseMenuSpacing, 0, 17, false, false);
                        graphics.setColor(colorWhite);
                    }
                    // 音乐已开启时换用另一帧文字
                    if (GameWorld.pauseMenuLabels[row].endsWith("\u6253\u5f00\u97f3\u4e50") && GameWorld.musicOn) {
                        // pauseMenuFrames.length is used as the frame index: the frame just after
                        // the last listed one. Each frame is 82x18.
                        GameWorld.drawFrame(graphics, GameWorld.pauseMenuFrames.length, GameWorld.getImage(1), 120, top + row * GameWorld.pauseMenuSpacing + 4, 0, Graphics.TOP | Graphics.HCENTER, 82, 18);
                    } else {
                        GameWorld.drawFrame(graphics, GameWorld.pauseMenuFrames[row], GameWorld.getImage(1), 120, top + row * GameWorld.pauseMenuSpacing + 4, 0, Graphics.TOP | Graphics.HCENTER, 82, 18);
                    }
                }
                graphics.setColor(color);
            }
        };
        gameWorld.addScene(panel);
        gameWorld.showScene(panel, false, true);
    }

    public static final void showShopPanel(GameWorld gameWorld, boolean shop, int filter, short[] itemIds, Object callbackArg, String title) {
        int width = panelWidth(11);
        int height = panelHeight(11);
        Actor cursorSprite = new Actor().spawn(0, 52, 5);
        Scene panel = new Scene(gameWorld, title, 240 - width >> 1, 320 - height >> 1, 240, 320) {
            public int rows;
            public int columns;
            public int cellSize;
            public int visibleRows;
            public int cursorRow;
            public int cursorColumn;
            private final boolean shopMode;
            private final int itemFilter;
            private final short[] shopItemIds;
            private final Object caller;
            private final String callerTitle;
            private final GameWorld world;
            private final Actor cursor;

            {
                shopMode = shop;
                itemFilter = filter;
                shopItemIds = itemIds;
                caller = callbackArg;
                callerTitle = title;
                world = gameWorld;
                cursor = cursorSprite;
                rows = 11;
                columns = 5;
                cellSize = 25;
                visibleRows = 2;
            }

            private UnitData[] currentItems() {
                if (shopMode) {
                    return GameWorld.collectItems(itemFilter, shopItemIds);
                }
                return Actor.player.getItems();
            }

            public final void update() {
                if (GameWorld.isKeyPressed(64)) {
                    close();
                    // The caller must be a Actor or a Scene. Any other non-null type fails the
                    // cast.
                    if (caller != null) {
                        if (caller instanceof Actor) {
                            ((Actor) caller).resumeScript();
                            return;
                        }
                        ((Scene) caller).handleEvent("tran", callerTitle, selectedIndex);
                        return;
                    }
                } else {
                    if (GameWorld.isKeyPressed(4)) {
                        cursorRow--;
                        clampScroll();
                        return;
                    }
                    if (GameWorld.isKeyPressed(8)) {
                        cursorRow++;
                        clampScroll();
                        return;
                    }
                    if (GameWorld.isKeyPressed(1)) {
                        cursorColumn--;
                        if (cursorColumn < 0) {
                            cursorColumn = (short) (columns - 1);
                        }
                        // The cell index is (topRow + cursorRow) * columns + cursorColumn.
                        // Scroll 3, row 1, column 2 gives 22.
                        selectedIndex = (short) ((this.topRow + cursorRow) * columns + cursorColumn);
                        return;
                    }
                    if (GameWorld.isKeyPressed(2)) {
                        cursorColumn++;
                        if (cursorColumn > columns - 1) {
                            cursorColumn = 0;
                        }
                        selectedIndex = (short) ((this.topRow + cursorRow) * columns + cursorColumn);
                        return;
                    }
                    if (GameWorld.isKeyPressed(48)) {
                        GameWorld.resetInput();
                        UnitData[] items = currentItems();
                        if (selectedIndex < items.length) {
                            if (shopMode) {
                                GameWorld.showQuantityPanel(world, this, items[selectedIndex], 1, null);
                                return;
                            }
                            if (items[selectedIndex].price == 0) {
                                Screens.showMessageBox(world, "\u65e0\u6cd5\u51fa\u552e", -1, 1, false, null, null);
                                return;
                            }
                            GameWorld.showQuantityPanel(world, this, items[selectedIndex], 2, null);
                            return;
                        }
                    } else if (GameWorld.isKeyPressed(524288)) {
                        currentItems();
                    }
                }
            }

            // Moving below the last visible row scrolls down one row. Moving above row 0 scrolls
            // up, or at the top wraps to the last page: with 11 rows and 2 shown that is
            // topRow 9, cursorRow 1. Going past row 10 wraps back to the top.
            private void clampScroll() {
                int shownRows = visibleRows < rows ? visibleRows : rows;
                if (cursorRow > shownRows - 1) {
                    topRow++;
                    cursorRow = (byte) (shownRows - 1);
                }
                if (cursorRow < 0) {
                    if (topRow > 0) {
                        cursorRow = 0;
                        topRow--;
                    } else {
                        topRow = (short) (rows - shownRows);
                        cursorRow = (short) (shownRows - 1);
                    }
                }
                if (topRow + cursorRow > rows - 1) {
                    topRow = 0;
                    cursorRow = 0;
                }
                selectedIndex = (short) ((topRow + cursorRow) * columns + cursorColumn);
            }

            public final void paintContent(Graphics graphics) {
                UnitData[] items = currentItems();
                UnitData item = selectedIndex < items.length ? items[selectedIndex] : null;
                panelActor.setAnimation(11, false);
                int color = graphics.getColor();
                panelActor.updateFrame();
                panelActor.drawAt(graphics, getX() + 0, getY() + 0, false, false);
                cursor.updateFrame();
                graphics.setColor(9249800);
                graphics.drawString(new StringBuffer().append("").append(GameWorld.gold).toString(), getX() + 125, getY() + 47, 0);
                if (item != null) {
                    graphics.setColor(15980955);
                    graphics.drawString(new StringBuffer().append("").append(item.price).toString(), getX() + 48, getY() + 47, 0);
                }
                graphics.setColor(colorWhite);
                GameWorld.drawItemGrid(graphics, items, getX() + 24, getY() + 78, visibleRows, rows, columns, cellSize, topRow, true);
                cursor.drawAt(graphics, getX() + 24 + cursorColumn * cellSize, getY() + 78 + cursorRow * cellSize, false, false);
                if (item != null) {
                    GameWorld.drawItemDescription(graphics, item, getX() + 25, getY() + 131 + 3, width - 30, 48);
                }
                graphics.setColor(color);
            }
        };
        gameWorld.addScene(panel);
        gameWorld.showScene(panel, false, true);
    }

    public static void showQuantityPanel(GameWorld gameWorld, Scene parentPanel, UnitData selectedItem, int panelMode, String title) {
        int width = panelWidth(6);
        int height = panelHeight(6);
        Scene panel;
        (panel = new Scene(gameWorld, title, 240 - width >> 1, 320 - height >> 1, 240, 320) {
            public int holdTimer;
            private final int mode;
            private final UnitData item;
            private final GameWorld world;
            private final Scene parent;
            private final String panelTitle;

            {
                mode = panelMode;
                item = selectedItem;
                world = gameWorld;
                parent = parentPanel;
                panelTitle = title;
            }

            public final void update() {
                if (GameWorld.isKeyPressed(4)) {
                    int max = mode != 2 && mode != 0 ? 99 - item.quantity : item.quantity;
                    if (selectedIndex < max) {
                        selectedIndex++;
                    }
                    this.holdTimer = 0;
                    return;
                }
                if (GameWorld.isKeyPressed(8)) {
                    this.holdTimer = 0;
                    if (selectedIndex > 1) {
                        selectedIndex--;
                        return;
                    }
                } else if (GameWorld.isKeyHeld(4)) {
                    // 长按时连续增减
                    int max = mode != 2 && mode != 0 ? 99 - item.quantity : item.quantity;
                    this.holdTimer++;
                    if (selectedIndex < max && this.holdTimer > 10) {
                        selectedIndex++;
                        return;
                    }
                } else if (GameWorld.isKeyHeld(8)) {
                    this.holdTimer++;
                    if (selectedIndex > 1 && this.holdTimer > 10) {
                        selectedIndex--;
                        return;
                    }
                } else {
                    if (GameWorld.isKeyPressed(48)) {
                        GameWorld.resetInput();
                        if (mode == 1) {
                            if (GameWorld.gold < item.price * selectedIndex) {
                                Screens.showMessageBox(world, "\u91d1\u94b1\u4e0d\u8db3", -1, 1, false, null, null);
                            } else {
                                GameWorld.gold -= item.price * selectedIndex;
                                Actor.player.addItem(item.itemId, selectedIndex);
                                parent.handleEvent("number", panelTitle, (short) 0);
                            }
                        } else if (mode == 2) {
                            // Selling pays the half price shown below and takes the items.
                            GameWorld.gold += item.price * selectedIndex / 2;
                            Actor.player.removeItem(item.itemId, selectedIndex);
                        } else if (mode != 2 && mode == 0) {
                            Actor.player.removeItem(item.itemId, selectedIndex);
                            if (parent != null) {
                                parent.close();
                            }
                        }
                        close();
                        return;
                    }
                    if (GameWorld.isKeyPressed(64)) {
                        close();
                    }
                }
            }

            public final void paintContent(Graphics graphics) {
                panelActor.setAnimation(6, false);
                panelActor.updateFrame();
                int color = graphics.getColor();
                panelActor.drawAt(graphics, getX() + 0, getY() + 0, false, false);
                graphics.setColor(9249800);
                GameWorld.drawText(graphics, "\u6570\u91cf", getX() + 17, getY() + 41, 0);
                GameWorld.drawText(graphics, new StringBuffer().append("").append(selectedIndex).toString(), getX() + 64, getY() + 40, 0);
                if (mode == 1) {
                    GameWorld.drawText(graphics, "\u4ef7\u683c", getX() + 17, getY() + 66, 0);
                    GameWorld.drawText(graphics, new StringBuffer().append("").append(item.price * selectedIndex).toString(), getX() + 50, getY() + 66, 0);
                } else if (mode == 2) {
                    GameWorld.drawText(graphics, "\u4ef7\u683c", getX() + 17, getY() + 66, 0);
                    GameWorld.drawText(graphics, new StringBuffer().append("").append(item.price * selectedIndex / 2).toString(), getX() + 50, getY() + 66, 0);
                }
                graphics.setColor(color);
            }
        }).selectedIndex = 1;
        gameWorld.addScene(panel);
        gameWorld.showScene(panel, false, false);
    }

    /**
     * 按类别收集物品：4 = 取 ids 中列出的物品（优先取背包中的实例），
     * 0 = 所有 price 非零的物品，3 = 其中类型为 3 或 6 的物品。
     */
    public static final UnitData[] collectItems(int filter, short[] ids)
    {
        ObjectList list = new ObjectList();
        if (filter == 4)
        {
            for (int k = 0; k < ids.length; k++)
            {
                if (ids[k] != -1)
                {
                    int inventoryIndex;
                    if ((inventoryIndex = Actor.player.indexOfItemId(ids[k])) != -1)
                    {
                        list.add(Actor.player.inventory.get(inventoryIndex));
                    }
                    else
                    {
                        // With no inventory instance, the shared table entry is used instead.
                        // ids[k] must then be a valid index into itemTable.
                        list.add(itemTable[ids[k]]);
                    }
                }
            }
        }
        else
        {
            // Entries with price 0 are never collected here. A filter other than 0 or 3 yields an
            // empty array.
            for (int k = 0; k < itemTable.length; k++)
            {
                UnitData item;
                if ((item = itemTable[k]).price != 0)
                {
                    switch (filter)
                    {
                        case 0:
                            list.add(item);
                            break;
                        case 3:
                            if (item.category != 6 && item.category != 3)
                            {
                                break;
                            }
                            list.add(item);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        UnitData[] items = new UnitData[list.size];
        list.copyTo(items);
        return items;
    }

    /**
     * 读取物品表（只读取一次）。
     */
    private static void loadItemTable()
    {
        if (itemTable != null)
        {
            return;
        }
        try
        {
            DataInputStream stream;
            int skipCount = (stream = openResource(itbinPath)).readUnsignedByte();
            for (int k = 0; k < skipCount; k++)
            {
                stream.readByte();
            }
            int itemCount;
            // itemTable is assigned before the records are read. If a read throws, it stays
            // non-null with unfilled entries, and the guard above stops any later retry.
            itemTable = new UnitData[itemCount = stream.readUnsignedShort()];
            for (byte index = 0; index < itemCount; index++)
            {
                UnitData item;
                (item = new UnitData()).itemId = index;
                item.name = stream.readUTF();
                item.description = stream.readUTF();
                item.iconFrame = stream.readByte();
                item.category = stream.readByte();
                item.attackBonus = stream.readShort();
                item.defenseBonus = stream.readShort();
                item.healAmount = stream.readShort();
                item.energyAmount = stream.readShort();
                stream.readShort();
                stream.readShort();
                stream.readShort();
                item.slots[0] = stream.readShort();
                item.slots[1] = stream.readShort();
                item.slots[2] = stream.readByte();
                item.slots[3] = stream.readByte();
                item.slots[4] = stream.readByte();
                item.slots[5] = stream.readByte();
                item.slots[6] = stream.readByte();
                item.slots[7] = stream.readByte();
                item.price = stream.readUnsignedShort();
                ObjectList list = new ObjectList();
                for (int k = 0; k < 3; k++)
                {
                    byte value;
                    if ((value = (byte) (stream.readByte() - 1)) != -1)
                    {
                        list.add(new Integer(value));
                    }
                }
                item.bytes = new byte[list.size];
                for (int k = 0; k < list.size; k++)
                {
                    item.bytes[k] = (byte) list.getInt(k);
                }
                itemTable[index] = item;
            }
            stream.close();
            resourceTable = null;
            System.gc();
        }
        catch (Exception e)
        {
            logError(e);
        }
    }

    /**
     * 绘制物品网格，行数超出可见行时在右侧画滚动条。
     */
    public static int[] drawItemGrid(Graphics graphics, UnitData[] items, int x, int y, int visibleRows, int totalRows,
            int columns, int cellSize, int firstRow, boolean showCount)
    {
        int color = graphics.getColor();
        int[] result = new int[2];
        int areaHeight = visibleRows * cellSize;
        int lastRow = visibleRows > totalRows ? totalRows : visibleRows + firstRow;
        int row = firstRow;
        int drawRow = 0;
        while (row < lastRow)
        {
            for (int column = 0; column < columns; column++)
            {
                int index;
                if ((index = row * columns + column) < items.length)
                {
                    drawFrame(graphics, items[index].iconFrame, getImage(18), x + column * cellSize, y + drawRow * cellSize,
                            0, 0, 18, 18);
                    if (items[index].equipped)
                    {
                        drawFrame(graphics, 23, getImage(18), x + column * cellSize, y + drawRow * cellSize, 0, 0, 18,
                                18);
                    }
                    if (showCount && items[index].quantity > 0)
                    {
                        drawNumber(graphics, getImage(25),
                                new StringBuffer().append("").append(items[index].quantity).toString(), "0123456789",
                                x + column * cellSize + cellSize, y + drawRow * cellSize + cellSize, 8, 8, 40, 0, 0);
                    }
                }
                else
                {
                    drawFrame(graphics, 24, getImage(18), x + column * cellSize, y + drawRow * cellSize, 0, 0, 18, 18);
                }
            }
            row++;
            drawRow++;
        }
        if (totalRows > visibleRows)
        {
            drawScrollBar(graphics, x + columns * cellSize - 2, y + 10, 10, areaHeight - 20, firstRow, visibleRows,
                    totalRows, false);
        }
        graphics.setColor(color);
        return result;
    }

    private static void drawScrollBar(Graphics graphics, int x, int y, int width, int height, int position,
            int visible, int total, boolean drawTrack)
    {
        int range;
        if ((range = total - visible) <= 0)
        {
            return;
        }
        int thumbHeight;
        if ((thumbHeight = height * visible / total) == 0)
        {
            thumbHeight = 2;
        }
        int thumbOffset = (height - thumbHeight) * position / range;
        if (drawTrack)
        {
            graphics.setColor(13065490);
            graphics.fillRect(x, y, width, height);
        }
        graphics.setColor(6508596);
        graphics.fillRect(x, y + thumbOffset, width, thumbHeight);
    }

    /**
     * 物品界面：上方为装备栏，下方为物品网格。
     */
    public static final void showItemScreen(GameWorld gameWorld)
    {
        int width = panelWidth(4);
        int height = panelHeight(4);
        Actor cursorSprite = new Actor().spawn(0, 52, 5);
        // Binary minus binds tighter than >>, so this is (240 - width) / 2. It centres the panel on
        // a 240x320 screen; for example, width 200 gives x 20.
        Scene panel = new Scene(gameWorld, null, 240 - width >> 1, 320 - height >> 1, 240, 320)
        {
            public int totalRows;
            public int columns;
            public int cellSize;
            public int visibleRows;
            public int cursorRow;
            public int cursorColumn;
            // true 时焦点在上方菜单栏，false 时在物品网格
            public boolean menuFocused;
            public Actor menuHighlight;
            private final GameWorld canvas;
            private final Actor cursor;

            {
                canvas = gameWorld;
                cursor = cursorSprite;
                totalRows = 10;
                columns = 5;
                cellSize = 25;
                visibleRows = 2;
                menuFocused = true;
                menuHighlight = new Actor().spawn(-1, 52, 26);
            }

            public final void handleEvent(String name, String title, short value)
            {
            }

            public final void update()
            {
                if (menuFocused)
                {
                    if (GameWorld.isKeyPressed(8))
                    {
                        close();
                        GameWorld.openAttributeDialog(canvas, null, "");
                        return;
                    }
                    if (GameWorld.isKeyPressed(4))
                    {
                        close();
                        GameWorld.showStatusPanel(canvas);
                        return;
                    }
                    if (GameWorld.isKeyPressed(64))
                    {
                        GameWorld.getGame().getTopScene().close();
                        GameWorld.resetInput();
                        return;
                    }
                    if (GameWorld.isKeyPressed(48))
                    {
                        menuFocused = false;
                        GameWorld.resetInput();
                    }
                    return;
                }
                if (GameWorld.isKeyPressed(64))
                {
                    menuFocused = !menuFocused;
                    GameWorld.resetInput();
                    return;
                }
                if (GameWorld.isKeyPressed(4))
                {
                    cursorRow--;
                    adjustScroll();
                    return;
                }
                if (GameWorld.isKeyPressed(8))
                {
                    cursorRow++;
                    adjustScroll();
                    return;
                }
                if (GameWorld.isKeyPressed(1))
                {
                    cursorColumn--;
                    if (cursorColumn < 0)
                    {
                        cursorColumn = (short) (columns - 1);
                    }
                    selectedIndex = (short) ((topRow + cursorRow) * columns + cursorColumn);
                    return;
                }
                if (GameWorld.isKeyPressed(2))
                {
                    cursorColumn++;
                    if (cursorColumn > columns - 1)
                    {
                        cursorColumn = 0;
                    }
                    selectedIndex = (short) ((topRow + cursorRow) * columns + cursorColumn);
                    return;
                }
                if (GameWorld.isKeyPressed(48))
                {
                    GameWorld.resetInput();
                    UnitData[] items = Actor.player.getItems();
                    UnitData[] equipment = Actor.player.equipment;
                    if (selectedIndex < items.length)
                    {
                        if (equipment[0] != null && items[selectedIndex].category == 0
                                || equipment[1] != null && items[selectedIndex].category == 1
                                || equipment[2] != null && items[selectedIndex].category == 2)
                        {
                            Screens.showMessageBox(owner, "\u7269\u54c1\u4e0d\u80fd\u53e0\u52a0!", -1, 1, false, null, null);
                            return;
                        }
                        if (items[selectedIndex].quantity >= 99)
                        {
                            Screens.showMessageBox(owner, "\u5df2\u7ecf\u8fbe\u523099\u74f6!", -1, 1, false, null, null);
                            return;
                        }
                        GameWorld.showItemMenu(canvas, items[selectedIndex]);
                        visible = true;
                    }
                }
            }

            // 光标越过可见行时滚动网格，并重新计算选中下标
            private void adjustScroll()
            {
                int shownRows = visibleRows < totalRows ? visibleRows : totalRows;
                if (cursorRow > shownRows - 1)
                {
                    topRow++;
                    cursorRow = (byte) (shownRows - 1);
                }
                if (cursorRow < 0)
                {
                    if (topRow > 0)
                    {
                        cursorRow = 0;
                        topRow--;
                    }
                    else
                    {
                        // Moving up from the top row with no scroll wraps to the last page. For
                        // example, totalRows 10 and shownRows 2 give topRow 8 and cursorRow
                        // 1, which is row 9.
                        topRow = (short) (totalRows - shownRows);
                        cursorRow = (short) (shownRows - 1);
                    }
                }
                // Moving down past the last row wraps to the top. For example, at topRow 8,
                // cursorRow 1, a step down gives topRow 9, cursorRow 1, and row 10 exceeds
                // 9, so both reset to 0.
                if (topRow + cursorRow > totalRows - 1)
                {
                    topRow = 0;
                    cursorRow = 0;
                }
                // For example, topRow 3, cursorRow 1 and cursorColumn 2 with 5 columns give
                // index 4*5+2 = 22. This can point past the item count; it then marks an empty
                // cell.
                selectedIndex = (short) ((topRow + cursorRow) * columns + cursorColumn);
                GameWorld.descScrollTimer = 0;
                GameWorld.descScrollLine = 0;
            }

            public final void paintContent(Graphics graphics)
            {
                UnitData[] items = Actor.player.getItems();
                UnitData[] equipment = Actor.player.equipment;
                UnitData selected = null;
                if (items != null)
                {
                    selected = selectedIndex < items.length ? items[selectedIndex] : null;
                }
                int color = graphics.getColor();
                panelActor.setAnimation(4, false);
                panelActor.updateFrame();
                panelActor.drawAt(graphics, getX() + 0, getY() + 0, false, false);
                cursor.updateFrame();
                if (menuFocused)
                {
                    menuHighlight.updateFrame();
                }
                menuHighlight.drawAt(graphics, getX() + 0, getY() + 77, false, false);
                if (equipment[0] != null)
                {
                    GameWorld.drawItemIcon(graphics, equipment[0], getX() + 86, getY() + 37, false, false);
                }
                if (equipment[1] != null)
                {
                    GameWorld.drawItemIcon(graphics, equipment[1], getX() + 111, getY() + 37, false, false);
                }
                if (equipment[2] != null)
                {
                    GameWorld.drawItemIcon(graphics, equipment[2], getX() + 136, getY() + 37, false, false);
                }
                if (equipment[3] != null)
                {
                    GameWorld.drawItemIcon(graphics, equipment[3], getX() + 98, getY() + 61, false, false);
                }
                if (equipment[4] != null)
                {
                    GameWorld.drawItemIcon(graphics, equipment[4], getX() + 120, getY() + 61, false, false);
                }
                graphics.setColor(colorWhite);
                if (items != null)
                {
                    GameWorld.drawItemGrid(graphics, items, getX() + 28, getY() + 90, visibleRows, totalRows, columns,
                            cellSize, topRow, true);
                }
                if (!menuFocused)
                {
                    cursor.drawAt(graphics, getX() + 28 + cursorColumn * cellSize, getY() + 90 + cursorRow * cellSize,
                            false, false);
                }
                if (selected != null)
                {
                    GameWorld.drawItemDescription(graphics, selected, getX() + 25, getY() + 145, width - 30, 48);
                }
                graphics.setColor(color);
            }
        };
        gameWorld.addScene(panel);
        gameWorld.showScene(panel, false, true);
    }

    /**
     * 物品操作菜单：使用 / 装备 / 卸下 / 丢弃 / 返回，选项随物品类型而定。
     */
    public static void showItemMenu(GameWorld gameWorld, UnitData selectedItem)
    {
        int frameWidth = panelWidth(0);
        int frameHeight = panelHeight(0);
        if (selectedItem == null)
        {
            return;
        }
        String[] options = null;
        // Items with price 0 never offer the drop option.
        if (selectedItem.price == 0)
        {
            if (selectedItem.isBasic())
            {
                if (selectedItem.equipped)
                {
                    options = new String[]{"\u5378\u4e0b", "\u8fd4\u56de"};
                }
                else
                {
                    options = new String[]{"\u88c5\u5907", "\u8fd4\u56de"};
                }
            }
            else if (selectedItem.category == 3 || selectedItem.category == 4)
            {
                options = new String[]{"\u4f7f\u7528", "\u88c5\u5907", "\u8fd4\u56de"};
            }
            else
            {
                options = new String[]{"\u8fd4\u56de"};
            }
        }
        else if (selectedItem.isBasic())
        {
            if (selectedItem.equipped)
            {
                options = new String[]{"\u5378\u4e0b", "\u4e22\u5f03", "\u8fd4\u56de"};
            }
            else
            {
                options = new String[]{"\u88c5\u5907", "\u4e22\u5f03", "\u8fd4\u56de"};
            }
        }
        else if (selectedItem.category != 3 && selectedItem.category != 4)
        {
            options = new String[]{"\u4e22\u5f03", "\u8fd4\u56de"};
        }
        else if (selectedItem.equipped)
        {
            options = new String[]{"\u4f7f\u7528", "\u5378\u4e0b", "\u4e22\u5f03", "\u8fd4\u56de"};
        }
        else
        {
            options = new String[]{"\u4f7f\u7528", "\u88c5\u5907", "\u4e22\u5f03", "\u8fd4\u56de"};
        }
        final String[] menuOptions = options;
        Scene panel = new Scene(gameWorld, null, 240 - frameWidth >> 1, 320 - frameHeight >> 1, 240, 320)
        {
            public Actor highlight;
            private final String[] optionLabels;
            private final UnitData item;
            private final GameWorld canvas;
            private final int menuWidth;

            {
                optionLabels = menuOptions;
                item = selectedItem;
                canvas = gameWorld;
                menuWidth = frameWidth;
                highlight = new Actor().spawn(-1, 52, 1);
            }

            public final void update()
            {
                if (GameWorld.isKeyPressed(4))
                {
                    selectedIndex--;
                    if (selectedIndex < 0)
                    {
                        selectedIndex = (short) (optionLabels.length - 1);
                        return;
                    }
                }
                else if (GameWorld.isKeyPressed(8))
                {
                    selectedIndex++;
                    if (selectedIndex > optionLabels.length - 1)
                    {
                        selectedIndex = 0;
                        return;
                    }
                }
                else if (GameWorld.isKeyPressed(48))
                {
                    GameWorld.resetInput();
                    if (optionLabels[selectedIndex].equals("\u4f7f\u7528"))
                    {
                        Actor.player.useItem(item);
                        close();
                        return;
                    }
                    if (optionLabels[selectedIndex].equals("\u88c5\u5907"))
                    {
                        Actor.player.equip(item, -1);
                        // Category 0 adds attackBonus to attack, category 1 adds defenseBonus to
                        // defense, and category 2 adds both. Any other category changes no bonus.
                        switch (item.category)
                        {
                            case 0:
                                Actor.player.heroAttack += item.attackBonus;
                                break;
                            case 1:
                                Actor.player.heroDefense += item.defenseBonus;
                                break;
                            case 2:
                                Actor.player.heroDefense += item.defenseBonus;
                                Actor.player.heroAttack += item.attackBonus;
                                break;
                            default:
                                break;
                        }
                        close();
                        return;
                    }
                    if (optionLabels[selectedIndex].equals("\u5378\u4e0b"))
                    {
                        Actor.player.unequip(item);
                        switch (item.category)
                        {
                            case 0:
                                Actor.player.heroAttack -= item.attackBonus;
                                break;
                            case 1:
                                Actor.player.heroDefense -= item.defenseBonus;
                                break;
                            case 2:
                                Actor.player.heroDefense -= item.defenseBonus;
                                Actor.player.heroAttack -= item.attackBonus;
                                break;
                            default:
                                break;
                        }
                        close();
                        return;
                    }
                    if (optionLabels[selectedIndex].equals("\u4e22\u5f03"))
                    {
                        // 已装备的物品不能丢弃
                        if (!item.equipped)
                        {
                            GameWorld.showQuantityPanel(canvas, this, item, 0, null);
                            // This sets the initial choice of the dialog just pushed by
                            // showQuantityPanel, which is now the top scene.
                            GameWorld.getGame().getTopScene().selectedIndex = 1;
                            return;
                        }
                    }
                    else if (optionLabels[selectedIndex].equals("\u8fd4\u56de"))
                    {
                        close();
                        return;
                    }
                }
                else if (GameWorld.isKeyPressed(64))
                {
                    close();
                }
            }

            public final void paintContent(Graphics graphics)
            {
                panelActor.setAnimation(0, false);
                panelActor.updateFrame();
                highlight.updateFrame();
                int color = graphics.getColor();
                for (int k = 0; k < optionLabels.length; k++)
                {
                    if (selectedIndex == k)
                    {
                        highlight.drawAt(graphics, getX() + 0, getY() + k * 25, false, false);
                    }
                    else
                    {
                        panelActor.drawAt(graphics, getX() + 0, getY() + k * 25, false, false);
                    }
                    graphics.setColor(9249800);
                    if (item.equipped && optionLabels[k] == "\u4e22\u5f03")
                    {
                        graphics.setColor(8684676);
                    }
                    // The anchor centres each label across menuWidth.
                    // Rows are 25 px apart.
                    GameWorld.drawText(graphics, optionLabels[k], getX() + menuWidth / 2, getY() + 7 + k * 25, Graphics.TOP | Graphics.HCENTER);
                }
                graphics.setColor(color);
            }
        };
        gameWorld.addScene(panel);
        gameWorld.showScene(panel, false, false);
    }

    /**
     * 绘制物品说明，数字和 '+' 用红色；行数超出区域时定时向上滚动。
     */
    public static void drawItemDescription(Graphics graphics, UnitData item, int x, int y, int width, int height)
    {
        StringBuffer buffer = new StringBuffer();
        if (item.isBasic())
        {
            buffer.append(new StringBuffer().append(item.name).append(":").toString());
            buffer.append(item.description);
            if (item.attackBonus != 0)
            {
                buffer.append(new StringBuffer().append("\u653b\u51fb+").append(item.attackBonus).append(";").toString());
            }
            if (item.defenseBonus != 0)
            {
                buffer.append(new StringBuffer().append("\u9632\u5fa1+").append(item.defenseBonus).append(";").toString());
            }
            if (item.healAmount != 0)
            {
                buffer.append(new StringBuffer().append("\u751f\u547d+").append(item.healAmount).append(";").toString());
            }
            if (item.energyAmount != 0)
            {
                buffer.append(new StringBuffer().append("\u9b54\u6cd5+").append(item.energyAmount).append(";").toString());
            }
        }
        else if (item.category != 3 && item.category != 4)
        {
            buffer.append(item.description);
        }
        else
        {
            if (item.healAmount != 0)
            {
                buffer.append(new StringBuffer().append("\u751f\u547d+").append(item.healAmount).append(";").toString());
            }
            if (item.energyAmount != 0)
            {
                buffer.append(new StringBuffer().append("\u9b54\u529b+").append(item.energyAmount).toString());
            }
        }
        String[] lines = wrapText(buffer.toString(), font, width - 10, '^');
        int visibleLines;
        graphics.setClip(x, y, width, (visibleLines = height / lineHeight) * lineHeight);
        graphics.setColor(colorWhite);
        for (int line = 0; line < lines.length; line++)
        {
            int charX = x;
            for (int k = 0; k < lines[line].length(); k++)
            {
                char ch;
                if (!Character.isDigit(ch = lines[line].charAt(k)) && ch != '+')
                {
                    graphics.setColor(9249800);
                }
                else
                {
                    graphics.setColor(16711680);
                }
                graphics.drawChar(ch, charX, y + line * lineHeight - descScrollLine * lineHeight, 0);
                charX += font.charWidth(ch);
            }
        }
        if (descScrollTimer >= 40 && lines.length - descScrollLine > visibleLines)
        {
            descScrollLine++;
            descScrollTimer = 0;
        }
        else if (descScrollTimer >= 40 && descScrollLine + visibleLines >= lines.length)
        {
            descScrollLine = 0;
            descScrollTimer = 0;
        }
        descScrollTimer++;
        graphics.setClip(0, 0, 240, 320);
    }

    public static void drawItemIcon(Graphics graphics, UnitData item, int x, int y, boolean drawEmpty,
            boolean showCount)
    {
        if (item != null)
        {
            drawFrame(graphics, item.iconFrame, getImage(18), x, y, 0, 0, 18, 18);
            if (showCount)
            {
                drawNumber(graphics, getImage(24), new StringBuffer().append("").append(item.quantity).toString(),
                        "0123456789", x + 8, y + 8, 8, 8, 40, 0, 0);
            }
        }
        else if (drawEmpty)
        {
            drawFrame(graphics, 24, getImage(18), x, y, 0, 0, 18, 18);
        }
    }

    // 物品菜单：传入 list 时显示该列表，否则按物品状态生成操作项
    public static void openItemMenu(final GameWorld gameWorld, final Object item, final String[] list, final Object target, final int slot) {
        int chosenWidth = 68;
        int textHeight = 22;
        String[] labels = null;
        if (item != null && item instanceof UnitData) {
            UnitData unitData;
            if ((unitData = (UnitData)item).price == 0) {
                if (unitData.isBasic()) {
                    if (unitData.equipped) {
                        labels = new String[] { "卸下", "查看说明", "返回" };
                    }
                    else {
                        labels = new String[] { "装备", "查看说明", "返回" };
                    }
                }
                else if (unitData.category == 3) {
                    labels = new String[] { "使用", "设置", "查看说明", "返回" };
                }
                else {
                    labels = new String[] { "查看说明", "返回" };
                }
            }
            else if (unitData.isBasic()) {
                if (unitData.equipped) {
                    labels = new String[] { "卸下", "丢弃", "查看说明", "返回" };
                }
                else {
                    labels = new String[] { "装备", "丢弃", "查看说明", "返回" };
                }
            }
            else if (unitData.category == 3) {
                labels = new String[] { "使用", "设置", "丢弃", "查看说明", "返回" };
            }
            else {
                labels = new String[] { "丢弃", "查看说明", "返回" };
            }
        }
        if (list != null) {
            labels = list;
            chosenWidth = 130;
            textHeight = glyphSize * 2;
        }
        final String[] rowLabels = labels;
        final int menuWidth = chosenWidth;
        final int entryHeight;
        // Each row is the text height plus 6 pixels, and the box height is that times the entry
        // count. With the default 22 and three entries, a row is 28 and the box is 84. Either a
        // UnitData item or a non-null list must be given, or labels is still null here and length
        // throws NullPointerException.
        final int menuHeight = (entryHeight = textHeight + 6) * labels.length;
        Scene menu = new Scene(gameWorld, null, 240 - chosenWidth >> 1, 320 - menuHeight >> 1, 240, 320) {
            public Actor selectIcon = new Actor().spawn(-1, 52, 26);

            public Actor frameIcon = new Actor().spawn(-1, 52, 31);

            public Actor dotIcon = new Actor().spawn(0, 52, 0);

            public Actor highlightIcon  = new Actor().spawn(-1, 52, 1);

            public Image cachedImage = null;

            public final void handleEvent(String name, String options, short value) {
                if (target != null) {
                    if (target instanceof Actor) {
                        ((Actor)target).resumeScript();
                    }
                    else {
                        ((Scene)target).handleEvent(name, options, value);
                    }
                }
                this.close();
            }
            
            public final void update() {
                // In this menu selectedIndex is the selected row. It wraps at both ends of
                // rowLabels, so going up from row 0 lands on the last entry.
                if (GameWorld.isKeyPressed(4)) {
                    this.selectedIndex--;
                    if (super.selectedIndex < 0) {
                        super.selectedIndex = (short)(rowLabels.length - 1);
                        return;
                    }
                }
                else if (GameWorld.isKeyPressed(8)) {
                    this.selectedIndex++;
                    if (super.selectedIndex > rowLabels.length - 1) {
                        super.selectedIndex = 0;
                        return;
                    }
                }
                else if (GameWorld.isKeyPressed(48)) {
                    // With a list, confirming always closes the menu and notifies the target, if
                    // one was supplied.
                    if (list != null) {
                        this.close();
                        if (target != null) {
                            // The chosen index is stored in variables only when a slot other than
                            // -1 was given. The menu is closed before the target resumes or
                            // handles "list".
                            if (slot != -1) {
                                variables[slot] = (super.selectedIndex);
                            }
                            if (target instanceof Actor) {
                                ((Actor)target).resumeScript();
                                return;
                            }
                            ((Scene)target).handleEvent("list", null, super.selectedIndex);
                            return;
                        }
                    }
                    else {
                        if (rowLabels[super.selectedIndex].equals("升级")) {
                            if (item instanceof Counter) {
                                if (!((Counter)item).tryIncrement()) {
                                    Screens.showMessageBox(super.owner, "已经达到最高级!", -1, 1, false, null, null);
                                }
                                else if (Actor.player.skillPoints > 0) {
                                    --Actor.player.skillPoints;
                                }
                                else {
                                    Screens.showMessageBox(super.owner, "点数不足!", -1, 1, false, null, null);
                                }
                            }
                            this.close();
                            return;
                        }
                        if (rowLabels[super.selectedIndex].equals("分配")) {
                            if (Actor.player.skillPoints > 0) {
                                return;
                            }
                        }
                        else {
                            if (rowLabels[super.selectedIndex].equals("使用")) {
                                this.close();
                                return;
                            }
                            if (rowLabels[super.selectedIndex].equals("装备")) {
                                this.close();
                                return;
                            }
                            if (rowLabels[super.selectedIndex].equals("卸下")) {
                                Actor.player.unequip((UnitData)item);
                                this.close();
                                return;
                            }
                            if (rowLabels[super.selectedIndex].equals("丢弃")) {
                                GameWorld.showQuantityPanel(gameWorld, this, (UnitData)item, 0, null);
                                // showQuantityPanel must have pushed its dialog first, because this
                                // preselects row 1 on whatever item is now on top.
                                GameWorld.getGame().getTopScene().selectedIndex = 1;
                                return;
                            }
                            if (rowLabels[super.selectedIndex].equals("查看说明")) {
                                return;
                            }
                            if (rowLabels[super.selectedIndex].equals("返回")) {
                                this.close();
                                return;
                            }
                        }
                    }
                }
                else if (GameWorld.isKeyPressed(64)) {
                    this.close();
                    if (list != null && target != null) {
                        if (target instanceof Actor) {
                            // Cancelling with an Actor target records the last entry's index as
                            // the choice, in the slot if one was given. A Scene target instead gets
                            // the current cursor index.
                            if (slot != -1) {
                                variables[slot] = (short)(rowLabels.length - 1);
                            }
                            ((Actor)target).resumeScript();
                            return;
                        }
                        ((Scene)target).handleEvent("list", null, super.selectedIndex);
                    }
                }
            }
            
            public final void paintContent(final Graphics graphics) {
                final int color = graphics.getColor();
                this.selectIcon.updateFrame();
                this.highlightIcon.updateFrame();
                if (list != null) {
                    if (this.cachedImage == null) {
                        // Built once on first paint and reused. The menu size cannot change, since
                        // rowLabels and the heights are final.
                        this.cachedImage = GameWorld.createBlankImage(-1358425028, menuWidth, menuHeight + 2);
                    }
                    graphics.drawImage(this.cachedImage, this.getX(), this.getY(), 0);
                    this.frameIcon.drawAt(graphics, this.getX() - 1, this.getY() - 1, false, false);
                    for (int n = 0; n < rowLabels.length; ++n) {
                        if (super.selectedIndex == n) {
                            this.highlightIcon.drawAt(graphics, 7 + this.getX(), 10 + this.getY() + super.selectedIndex * entryHeight, false, false);
                            this.selectIcon.drawAt(graphics, 4 + this.getX(), 15 + this.getY() + super.selectedIndex * entryHeight, false, false);
                        }
                        graphics.setColor(9249800);
                        if (n != super.selectedIndex) {
                            this.dotIcon.drawAt(graphics, 7 + this.getX(), this.getY() + 10 + n * entryHeight, false, false);
                        }
                         GameWorld.drawText(graphics, rowLabels[n], this.getX() + 28, this.getY() + 15 + n * entryHeight, 0);
                    }
                }
                else {
                    graphics.setColor(529466);
                     graphics.fillRoundRect(this.getX(), this.getY(), menuWidth, rowLabels.length * entryHeight, 10, 10);
                    graphics.setColor(15436824);
                    graphics.drawRoundRect(this.getX(), this.getY(), menuWidth, rowLabels.length * entryHeight, 10, 10);
                    for (int n = 0; n < rowLabels.length; ++n) {
                        if (super.selectedIndex == n) {
                            graphics.setColor(16741640);
                            graphics.fillRect(2 + this.getX(), 2 + this.getY() + super.selectedIndex * entryHeight, menuWidth - 4, 16);
                        }
                        graphics.setColor(colorWhite);
                        // Each entry is centred on the box's middle.
                        drawText(graphics, rowLabels[n], this.getX() + menuWidth / 2, this.getY() + 4 + n * entryHeight, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                graphics.setColor(color);
            }
        };
        gameWorld.addScene(menu);
        gameWorld.showScene(menu, false, false);
    }
    

    public static void openAttributeDialog(final GameWorld gameWorld, final Actor caller, String title) {
        final int dialogPanelWidth = panelWidth(21);
        final int dialogPanelHeight = panelHeight(21);
        Scene menu = new Scene(gameWorld, title, 240 - dialogPanelWidth >> 1, 320 - dialogPanelHeight >> 1, 240, 320) {
            private final Actor actor;
            private final int dialogWidth;
            public boolean listMode = true;
            public Actor listIcon = new Actor().spawn(-1, 52, 26);
            public Actor cursorIcon    = new Actor().spawn(-1, 52, 29);
            public int                     scrollLine     = 0;            
            public int                     scrollTimer    = 0;
            // 属性说明
            public String[] attributeDescriptions = { "体力：激发身体的极限。提升人物的生命值10点。气力值5点。", "体技：参悟招式的奥秘。增加技能攻击力5点。 气力增加2点。招式会根据体技的等级进行变化。", "体悟：感悟身体的极限。每次增加人物基础攻击力10点。基础防御力5点。", "体感：感受敌人身体的弱点。每升一次增加敌人眩晕几率1%。" };

            // 数字显示位置
            public int[]                 positions      = { 72, 46, 146, 46, 72, 76, 146, 76 };

            {
                this.actor = caller;
                this.dialogWidth = dialogPanelWidth;
            }

            public final void update() {
                if (this.listMode) {
                    if (GameWorld.isKeyPressed(8)) {
                        this.close();
                        GameWorld.showOptionsPanel(gameWorld, null);
                        return;
                    }
                    if (GameWorld.isKeyPressed(4)) {
                        this.close();
                        GameWorld.showItemScreen(gameWorld);
                        return;
                    }
                    if (GameWorld.isKeyPressed(64)) {
                        if (this.actor != null) {
                            this.actor.resumeScript();
                        }
                        GameWorld.getGame().getTopScene().close();
                        return;
                    }
                    if (GameWorld.isKeyPressed(56)) {
                        GameWorld.resetInput();
                        if (Actor.player.hasFlag(8) || Actor.player.struck) {
                            Screens.showMessageBox(gameWorld, "此时不能操作", -1, 0, false, null, null);
                            return;
                        }
                        this.listMode = false;
                    }
                    return;
                }
                if (GameWorld.isKeyPressed(64)) {
                    GameWorld.resetInput();
                    this.listMode = (!this.listMode);
                }
                new Counter(11);
                if (GameWorld.isKeyPressed(48)) {
                    GameWorld.resetInput();
                    if (super.selectedIndex < this.attributeDescriptions.length) {
                        if (Actor.player.skillPoints <= 0) {
                            Screens.showMessageBox(super.owner, "点数不足", -1, 2, false, null, null);
                        }
                        else {
                            final int pointsBefore = Actor.player.skillPoints;
                            // A point spent on an attribute at its maximum is given back.
                            --Actor.player.skillPoints;
                            switch (super.selectedIndex) {
                                case 0: {
                                    if (Actor.player.strength <= 99) {
                                        ++Actor.player.strength;
                                        Actor.player.health += 5;
                                        Actor.player.energy += 10;
                                        break;
                                    }
                                    Screens.showMessageBox(super.owner, "技能点数已经升到最高！", -1, 2, false, null, null);
                                    ++Actor.player.skillPoints;
                                    break;
                                }
                                case 1: {
                                    if (Actor.player.technique <= 99) {
                                        ++Actor.player.technique;
                                        Actor.player.energy += 2;
                                    }
                                    else {
                                        Screens.showMessageBox(super.owner, "技能点数已经升到最高！", -1, 2, false, null, null);
                                        ++Actor.player.skillPoints;
                                    }
                                    // heroStyle tracks whole tens of technique; for
                                    // example, 25 gives 2.
                                    GameWorld.heroStyle = (byte)(Actor.player.technique / 10);
                                    break;
                                }
                                case 2: {
                                    if (Actor.player.agility <= 99) {
                                        Actor.player.heroAttack += 3;
                                        Actor.player.heroDefense += 3;
                                        ++Actor.player.agility;
                                        break;
                                    }
                                    Screens.showMessageBox(super.owner, "技能点数已经升到最高！", -1, 2, false, null, null);
                                    ++Actor.player.skillPoints;
                                    break;
                                }
                                case 3: {
                                    if (Actor.player.charm <= 99) {
                                        ++Actor.player.charm;
                                        break;
                                    }
                                    Screens.showMessageBox(super.owner, "技能点数已经升到最高！", -1, 2, false, null, null);
                                    ++Actor.player.skillPoints;
                                    break;
                                }
                            }
                            if (Actor.player.skillPoints < pointsBefore) {
                                Screens.showMessageBox(super.owner, "升级成功!", -1, 1, false, null, null);
                            }
                        }
                        super.visible = true;
                        return;
                    }
                }
                else if (GameWorld.isKeyPressed(5)) {
                    this.selectedIndex--;
                    this.scrollTimer = 0;
                    this.scrollLine = 0;
                    if (super.selectedIndex < 0) {
                        // Wraps at 3 to match the four entries of attributeDescriptions. Adding an
                        // attribute means changing both wrap limits.
                        super.selectedIndex = 3;
                        return;
                    }
                }
                else if (GameWorld.isKeyPressed(10)) {
                    this.selectedIndex++;
                    this.scrollTimer = 0;
                    this.scrollLine = 0;
                    if (super.selectedIndex > 3) {
                        super.selectedIndex = 0;
                    }
                }
            }

            public final void paintContent(Graphics graphics) {
                panelActor.setAnimation(21, false);
                final int color = graphics.getColor();

                panelActor.updateFrame();
                panelActor.drawAt(graphics, this.getX() + 0, this.getY() + 0, false, false);
                if (this.listMode) {
                    this.listIcon.updateFrame();
                }
                this.listIcon.drawAt(graphics, this.getX() + 0, this.getY() + 117, false, false);
                final int digitCellWidth = 90 / "0123456789".length();
                 GameWorld.drawNumber(graphics,  GameWorld.getImage(22), String.valueOf(Actor.player.skillPoints), "0123456789", this.getX() + 130, this.getY() + 30,  digitCellWidth, 9, 0, 1, 2);
                 GameWorld.drawNumber(graphics,  GameWorld.getImage(22), String.valueOf(Actor.player.strength), "0123456789", this.getX() + this.positions[0] - 7, this.getY() + this.positions[1] + 21,  digitCellWidth, 9, 0, 1, 2);
                 GameWorld.drawNumber(graphics,  GameWorld.getImage(22), String.valueOf(Actor.player.technique), "0123456789", this.getX() + this.positions[2] - 8, this.getY() + this.positions[3] + 21,  digitCellWidth, 9, 0, 1, 2);
                 GameWorld.drawNumber(graphics,  GameWorld.getImage(22), String.valueOf(Actor.player.agility), "0123456789", this.getX() + this.positions[4] - 8, this.getY() + this.positions[5] + 21,  digitCellWidth, 9, 0, 1, 2);
                 GameWorld.drawNumber(graphics,  GameWorld.getImage(22), String.valueOf(Actor.player.charm), "0123456789", this.getX() + this.positions[6] - 8, this.getY() + this.positions[7] + 21,  digitCellWidth, 9, 0, 1, 2);
              final int visibleLines = 60 / GameWorld.lineHeight;
                if (!this.listMode) {
                    this.cursorIcon.updateFrame();
                    // positions holds one (x, y) pair per attribute, read at selectedIndex * 2 and
                    // selectedIndex * 2 + 1. It must keep four pairs, because the cursor wraps over
                    // 0..3.
                    this.cursorIcon.drawAt(graphics, this.getX() + this.positions[this.selectedIndex * 2] - 51, this.getY() + this.positions[this.selectedIndex * 2 + 1] + 14, false, false);
                }
                final String[] descriptionLines = GameWorld.wrapText(this.attributeDescriptions[super.selectedIndex], GameWorld.font, (this.dialogWidth - 25) - 5, '^');
                graphics.setClip(this.getX() + 25, this.getY() + 127, super.width, 50);
                if (this.scrollTimer >= 30 && descriptionLines.length - this.scrollLine > visibleLines) {
                    ++this.scrollLine;
                    this.scrollTimer = 0;
                }
                graphics.setColor(colorWhite);
                int lineOffset = 0;
                for (int lineIndex = 0; lineIndex < descriptionLines.length; ++lineIndex) {
                    final int textY = 127 + lineOffset - this.scrollLine * GameWorld.glyphSize;
                    graphics.setColor(9249800);
                    GameWorld.drawText(graphics, descriptionLines[lineIndex], this.getX() + 25, this.getY() + textY, 0);
                    lineOffset += GameWorld.glyphSize;
                }
                if (!this.listMode) {
                    this.scrollTimer++;
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(color);
            }
        };
        gameWorld.addScene(menu);
        gameWorld.showScene(menu, false, true);
    }

    public static void openTrainingDialog(GameWorld gameWorld, final Actor caller, String title) {
        final int dialogPanelWidth = panelWidth(30);
        final int dialogPanelHeight = panelHeight(30);
        Scene menu = new Scene(gameWorld, title, 240 - dialogPanelWidth >> 1, 320 - dialogPanelHeight >> 1, 240, 320) {
            private final Actor actor;
            private final int dialogWidth;
            public boolean listMode = true;
            public Actor cursorIcon = new Actor().spawn(-1, 52, 29);
            public int                     scrollLine     = 0;            
            public int                     scrollTimer    = 0;
            public int[] prices = { 35000, 50000, 23000, 40000 };
            public String[] names = { "小小努力", "刻苦锻炼", "悬梁刺股", "旁门左道" };
            public String[] descriptions = { "对自己相当的严格。近乎变态的锻炼自身。获得5~10个技能点。", "用一些你懂的方法进行提升。获得1~10个技能点。", "自己复出小小的努力进行提升。获得1~5个技能点。", "严格要求自己刻苦锻炼。获得2~5个技能点。" };
            public int[] positions = { 72, 106, 146, 106, 72, 76, 146, 76, };

            public final void update() {
                if (GameWorld.isKeyPressed(64)) {
                    this.close();
                    if (this.actor != null && this.actor instanceof Actor) {
                        this.actor.resumeScript();
                    }
                }
                new Counter(11);
                if (GameWorld.isKeyPressed(48)) {
                    GameWorld.resetInput();
                    if (super.selectedIndex < this.prices.length) {
                        if (GameWorld.gold < this.prices[super.selectedIndex]) {
                            Screens.showMessageBox(super.owner, "金钱不足", -1, 2, false, null, null);
                        }
                        else {
                            GameWorld.gold -= this.prices[super.selectedIndex];
                            int pointsBought = 0;
                            switch (super.selectedIndex) {
                                case 0: {
                                    pointsBought = GameWorld.randomInRange(5, 10);
                                    break;
                                }
                                case 1: {
                                    pointsBought = GameWorld.randomInRange(1, 10);
                                    break;
                                }
                                case 2: {
                                    pointsBought = GameWorld.randomInRange(1, 5);
                                    break;
                                }
                                case 3: {
                                    pointsBought = GameWorld.randomInRange(2, 5);
                                    break;
                                }
                            }
                            if (Actor.player.skillPoints <= 99) {
                                Actor.player.skillPoints += pointsBought;
                            }
                            if (Actor.player.skillPoints > 99) {
                                Actor.player.skillPoints = 99;
                            }
                            Screens.showMessageBox(super.owner, "成功购买" + pointsBought + "技能点", -1, 1, false, null, null);
                        }
                        super.visible = true;
                        return;
                    }
                }
                else if (GameWorld.isKeyPressed(5)) {
                    this.selectedIndex--;
                    this.scrollTimer = 0;
                    this.scrollLine = 0;
                    if (super.selectedIndex < 0) {
                        super.selectedIndex = 3;
                        return;
                    }
                }
                else if (GameWorld.isKeyPressed(10)) {
                    this.selectedIndex++;
                    this.scrollTimer = 0;
                    this.scrollLine = 0;
                    if (super.selectedIndex > 3) {
                        super.selectedIndex = 0;
                    }
                }
            }

          public final void paintContent(Graphics graphics) {
                panelActor.setAnimation(30, false);
                final int color = graphics.getColor();
                panelActor.updateFrame();
                panelActor.drawAt(graphics, this.getX() + 0, this.getY() + 0, false, false);
                if (this.listMode) {
                    graphics.setColor(9249800);
                }
                GameWorld.drawText(graphics, this.names[0], this.getX() + 28, this.getY() + 79, 0);
                GameWorld.drawText(graphics, this.names[1], this.getX() + 100, this.getY() + 78, 0);
                GameWorld.drawText(graphics, this.names[2], this.getX() + 26, this.getY() + 107, 0);
                GameWorld.drawText(graphics, this.names[3], this.getX() + 100, this.getY() + 106, 0);
                graphics.setColor(15980955);
                GameWorld.drawInt(graphics, this.prices[super.selectedIndex], this.getX() + 47, this.getY() + 51, 0);
                graphics.setColor(9249800);
                graphics.drawString(GameWorld.gold + "", this.getX() + 120, this.getY() + 48, 0);
                final int visibleLines = 60 / GameWorld.lineHeight;
                this.cursorIcon.updateFrame();
                this.cursorIcon.drawAt(graphics, this.getX() + this.positions[this.selectedIndex * 2] - 55, this.getY() + this.positions[this.selectedIndex * 2 + 1] - 3, false, false);
                final String[] descriptionLines = GameWorld.wrapText(this.descriptions[super.selectedIndex], GameWorld.font, (this.dialogWidth - 25) - 5, '^');
                graphics.setClip(this.getX() + 25, this.getY() + 110, super.width, 66);
                if (this.scrollTimer >= 30 && descriptionLines.length - this.scrollLine > visibleLines) {
                    ++this.scrollLine;
                    this.scrollTimer = 0;
                }
                graphics.setColor(colorWhite);
                int lineOffset = 0;
                for (int i = 0; i < descriptionLines.length; ++i) {
                    final int textY = 110 + lineOffset - this.scrollLine * GameWorld.glyphSize;
                    graphics.setColor(9249800);
                    GameWorld.drawText(graphics, descriptionLines[i], this.getX() + 25, this.getY() + textY + 30, 0);
                    lineOffset += GameWorld.glyphSize;
                }
                if (!this.listMode) {
                    this.scrollTimer++;
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(color);
            }

            {
                this.actor = caller;
                this.dialogWidth = dialogPanelWidth;
            }
        };
        gameWorld.addScene(menu);
        gameWorld.showScene(menu, false, true);
    }

    private void openInGameMenu() {
        if (Actor.player != null && (Actor.player.getAnimation() == 1 || Actor.player.getAnimation() == 2)) {
            Actor.player.setAction(0);
        }
        startScene(20, true, false, false, null);
        GameWorld.showStatusPanel(this);
        resetInput();
    }

    /**
     * inputLocked is cleared before the state change. When resumeMusic is true the saved track
     * resumes with its loop count; otherwise every sound is stopped instead.
     */
    private void returnToPlay(boolean resumeMusic) {
        inputLocked = false;
        startScene(10, false, false, false, null);
        if (resumeMusic) {
            playTrack(currentTrack, loopCount);
        } else {
            stopAllSounds();
        }
        resetInput();
    }

    private void leaveInGameMenu() {
        resetInput();
        returnToPlay(true);
    }

    // 首次调用时创建音频槽位，然后逐个准备
    private static void loadAudioPlayers() {
        if (players == null) {
            try {
                openResourceAt(GameWorld.strPath, 0).close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The slot arrays are created only on the first call and sized from resourceEntryCount.
            // resourceEntryCount must not grow afterwards, or the loop below indexes past their
            // ends.
            players = new Player[resourceEntryCount];
       audioTypes = new byte[resourceEntryCount];
        }
        for (int n = 0; n < resourceEntryCount; n++) {
            loadSound(n);
        }
    }

    private static void loadSound(int index) {
        if (players[index] == null) {
            try {
                // The entry holds entryLength(index) - 1 bytes of audio, followed by one byte
                // that indexes mediaTypes and is kept in audioTypes. A slot that already has a
                // player is left untouched.
                DataInputStream dis = openResourceAt(strPath, index);
                byte[] data = new byte[GameWorld.entryLength(index) - 1];
                dis.readFully(data);
                byte type = dis.readByte();
                audioTypes[index] = type;
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                players[index] = Manager.createPlayer(bis, mediaTypes[type]);
                players[index].realize();
                VolumeControl vc = (VolumeControl)players[index].getControl("VolumeControl");
                vc.setLevel(volume);
                dis.close();
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.currentTimeMillis();
            return;
        }
    }

    public static void playTrack(int index, int count) {
        if (index < 0) {
            return;
        }
        GameWorld.stopSound(currentTrack);
        GameWorld.loadSound(index);
        if (previousTrack != currentTrack) {
            previousTrack = currentTrack;
        }
        // Track bookkeeping is updated even when sound is disabled, so resumeLoopingTrack can restart the
        // looping track later.
        loopCount = count;
        currentTrack = index;
        if (!musicOn) {
            return;
        }
        try {
            players[index].setLoopCount(count);
            players[index].start();
        } catch (Exception e) {
            GameWorld.logError(e);
        }
    }

    public static void playOnce(int index) {
        GameWorld.loadSound(index);
        // A clip that is still playing is not restarted.
        if (!musicOn || players[index] == null || players[index].getState() == Player.STARTED) {
            return;
        }
        try {
            players[index].setLoopCount(1);
            players[index].start();
        } catch (Exception e) {
            GameWorld.logError(e);
        }
    }

    private static void stopSound(int index) {
        if (index < 0 || players == null || players[index] == null) {
            return;
        }
        try {
            players[index].stop();
            if (currentTrack >= 0 && players[currentTrack] != null) {
                players[currentTrack].deallocate();
            }
            players[index].close();
            players[index] = null;
        } catch (Exception e) {
            GameWorld.logError(e);
        }
        System.currentTimeMillis();
    }

    public static void stopAllSounds() {
        for (int i = 0; i < players.length; ++i) {
            GameWorld.stopSound(i);
        }
    }

    public static void resumeLoopingTrack() {
        if (loopCount == -1) {
            GameWorld.playTrack(currentTrack, loopCount);
        }
    }

    private static void loadLevelData(DataInputStream in) throws Exception {
        // Stream order: two unsigned byte counts, then levelByteCount bytes, then a short count of
        // point shorts, then secondaryCount shorts, then a short count of string target indices,
        // then that many UTF strings, then the object records. Readers and writers must keep this
        // order.
        levelByteCount = in.readUnsignedByte();
        secondaryCount = in.readUnsignedByte();
        levelBytes = new byte[levelByteCount];
        for (int i = 0; i < levelByteCount; ++i) {
            levelBytes[i] = in.readByte();
        }
        preloadSpriteCount = in.readShort();
        preloadSpriteIds = new short[preloadSpriteCount];
        for (short i = 0; i < preloadSpriteCount; i = (short)(i + 1)) {
            preloadSpriteIds[i] = in.readShort();
        }
        secondaryList = new short[secondaryCount];
        for (short i = 0; i < secondaryCount; i = (short)(i + 1)) {
            secondaryList[i] = in.readShort();
        }
        stringCount = in.readShort();
        int[] indices = new int[stringCount];
        int i = 0;
        while (i < stringCount) {
            indices[i] = in.readUnsignedShort();
            ++i;
        }
        i = 0;
        // All indices come before all strings. String n goes to texts[indices[n]], so every
        // index must be below texts.length.
        while (i < stringCount) {
            String string = in.readUTF();
            texts[indices[i++]] = string;
        }
        levelObjectCount = in.readShort();
        actorBounds = new short[levelObjectCount * 4];
        short i2 = 0;
        while (i2 < levelObjectCount) {
            objects[i2].readFrom(in, i2);
            ++i2;
        }
        activeObjectCount = levelObjectCount;
    }

    private static void clearLevelData() {
        GameWorld.levelByteCount = 0;
        GameWorld.levelBytes = null;
        GameWorld.levelObjectCount = 0;
        GameWorld.preloadSpriteCount = 0;
        GameWorld.secondaryCount = 0;
        GameWorld.preloadSpriteIds = null;
        GameWorld.actorBounds = null;
        secondaryList = null;
    }

    private static void clearPathData() {
        GameWorld.pathGroupCount = 0;
        GameWorld.pathLengths = null;
        GameWorld.pathActorCounts = null;
        GameWorld.pathActorSlots = null;
        GameWorld.pathKeyframes = null;
    }

    private static void loadPaths(DataInputStream in) throws Exception {
        // Counts here are signed bytes, so each must stay within 0 to 127; a negative count throws
        // NegativeArraySizeException. Each inner record is recordCount * 10 bytes, e.g.
        // recordCount = 3 reads 30 bytes.
        pathGroupCount = in.readByte();
        pathLengths = new short[GameWorld.pathGroupCount];
        pathActorCounts = new short[GameWorld.pathGroupCount];
        pathActorSlots = new short[GameWorld.pathGroupCount][];
        pathKeyframes = new byte[GameWorld.pathGroupCount][][];
        int i = 0;
        while (i < GameWorld.pathGroupCount) {
            pathLengths[i] = in.readShort();
            byte entryCount = in.readByte();
            pathActorCounts[i] = entryCount;
            pathActorSlots[i] = new short[entryCount];
            pathKeyframes[i] = new byte[entryCount][];
            int k = 0;
            while (k < entryCount) {
                pathActorSlots[i][k] = in.readShort();
                byte recordCount = in.readByte();
                pathKeyframes[i][k] = new byte[recordCount * 10];
                in.read(pathKeyframes[i][k]);
                ++k;
            }
            ++i;
        }
    }

    private static void loadScripts(DataInputStream in) throws Exception {
        scriptCount = in.readByte();
        scripts = new short[GameWorld.scriptCount][][];
        scriptIds = new short[GameWorld.scriptCount];
        int i = 0;
        while (i < scripts.length) {
            scriptIds[i] = in.readShort();
            short count = in.readShort();
            scripts[i] = new short[count][];
            int j = 0;
            while (j < count) {
                byte b = in.readByte();
                int length = in.readByte() + 1;
                scripts[i][j] = new short[length];
                scripts[i][j][0] = b;
                int k = 1;
                while (k < length) {
                    scripts[i][j][k] = in.readShort();
                    ++k;
                }
                ++j;
            }
            ++i;
        }
    }

    public static void resetTransition() {
        transitionDirection = 0;
        transitionStep = 5;
        transitionHidden = true;
        transitionActive = false;
        transitionTarget = null;
    }

    public static void startTransitionIn(Actor actor) {
        transitionDirection = 1;
        transitionStep = 0;
        transitionHidden = false;
        transitionActive = true;
        transitionTarget = actor;
    }

    public static void startTransitionOut(Actor actor) {
        transitionDirection = 2;
        transitionStep = 5;
        transitionHidden = false;
        transitionActive = true;
        transitionTarget = actor;
    }

    /**
     * An in-transition steps transitionStep through 0, 1, 2, 3, 4 and ends at 5. An out-transition
     * steps through 5, 4, 3, 2, 1 and ends at 0. Each takes five painted frames, because it only
     * advances from paintTransition. transitionActive is cleared before onTransitionEnd, so the
     * callback can start another transition. transitionTarget must be non-null while active.
     */
    private static void updateTransition() {
        if (transitionActive) {
            if (transitionDirection == 1) {
                if (transitionStep++ >= 4) {
                    transitionActive = false;
                    transitionTarget.resumeScript();
                }
            } else if (transitionStep-- <= 1) {
                transitionActive = false;
                transitionTarget.resumeScript();
            }
        }
    }

    private void paintTransition(Graphics g) {
        if (transitionActive) {
            GameWorld.updateTransition();
        }
        // After an in-transition ends, transitionStep stays 5 and transitionHidden stays false, so
        // the fixed 240x320 area keeps being filled black until resetTransition or an
        // out-transition. After an out-transition, transitionStep is 0 and nothing is drawn.
        if (!transitionHidden) {
            GameWorld.drawWipe(g, 0, 0, 240, 320,
                    transitionDirection == 2,
                    Math.abs(transitionStep));
        }
    }

    public static final boolean drawWipe(Graphics g, int x, int y, int w, int h, boolean dir, int level) {
        g.setColor(0);
        if (dir) {
            if (level > 3) {
                g.fillRect(x, y, w, h);
            } else {
                if (level <= 0) {
                    return true;
                }
                int dx = dir ? 5 - level : level;
                int i = x;
                while (i - x < w) {
                    g.drawLine(i, y, i, y + h);
                    i += dx;
                }
                dx = dir ? 5 - level : level;
                i = y;
                while (i - y < h) {
                    g.drawLine(x, i, x + w, i);
                    i += dx;
                }
            }
        } else if (level >= 1) {
            if (level >= 5) {
                g.fillRect(x, y, w, h);
                return true;
            }
            int dx = 5 - level;
            int i = x;
            while (i - x < w) {
                g.drawLine(i, y, i, y + h);
                i += dx;
            }
            dx = 5 - level;
            i = y;
            while (i - y < h) {
                g.drawLine(x, i, x + w, i);
                i += dx;
            }
        }
        return false;
    }

    private static void clearImages() {
        GameWorld.frameImages = null;
        GameWorld.frames = null;
        GameWorld.spriteCount = 0;
        GameWorld.spriteTypeFlags = null;
    }

    private static void clearImageSlot(int index) {
        if (frames == null) {
            return;
        }
        frames[index] = null;
    }

    public static void releaseSpriteImages(int typeId) {
        if (frames == null || frames[typeId] == null) {
            return;
        }
        FrameSprite sprite = frames[typeId];
        int i = 0;
        while (i < sprite.imageIds.length) {
            int imageId = sprite.imageIds[i];
            frameImages[imageId] = null;
            int j = 0;
            while (j < GameWorld.activeObjectCount) {
                if (objects[j].typeId == typeId) {
                    objects[j].frameImages = null;
                }
                ++j;
            }
            ++i;
        }
        System.gc();
    }

    public static FrameSprite loadSprite(int typeId) {
        try {
            DataInputStream d;
            if (frames == null) {
                d = GameWorld.openResource(binPath);
                spriteCount = d.readShort();
                d.close();
                frames = new FrameSprite[spriteCount];
                spriteTypeFlags = new int[spriteCount];
                killCounts = new int[spriteCount];
            }
            // Slot 7 is redirected to the slot numbered by heroType whenever the two differ.
            if (typeId == 7 && heroType != typeId) {
                typeId = (short)heroType;
            }
            if (GameWorld.frames[typeId] == null) {
                d = GameWorld.openResource(new StringBuffer().append(animPath).append(typeId).toString());
                FrameSprite sprite = new FrameSprite();
                sprite.load(d);
                d.close();
                frames[typeId] = sprite;
                spriteTypeFlags[typeId] = sprite.typeFlags;
            }
            // Runs on every call, so images released by releaseSpriteImages are reloaded the next time the
            // sprite is requested.
            GameWorld.loadFrameImages(typeId);
        } catch (Exception e) {
            new StringBuffer().append("!!").append(animPath).append(typeId).toString();
            GameWorld.logError(e);
        }
        return frames[typeId];
    }

    private static void loadFrameImages(int slotIndex) {
        if (frameImages == null) {
            frameImages = new Image[frameImageNames.length];
        }
        FrameSprite sprite = frames[slotIndex];
        // Images load only when bit 0 of typeFlags is clear. Each pool entry is loaded once and
        // shared by every sprite that lists its id. A failed load is logged, leaves the entry
        // null, and is retried on the next call.
        if ((sprite.typeFlags & 1) == 0) {
            int i = 0;
            while (i < sprite.imageIds.length) {
                int imageId = sprite.imageIds[i];
                try {
                    if (frameImages[imageId] == null) {
                        frameImages[imageId] = Image.createImage(new StringBuffer().append("/").append(frameImageNames[imageId]).toString());
                    }
                } catch (IOException e) {
                    logError(e);
                }
                ++i;
            }
        }
    }

    private static void resetObjects() {
        GameWorld.actorCount = 0;
        GameWorld.activeObjectCount = 0;
        int i = 0;
        while (i < GameWorld.maxObjects) {
            objects[i].frameImages = null;
            objects[i].slot = -1;
            ++i;
        }
    }

    private static void clearObjects() {
        GameWorld.actorCount = 0;
        GameWorld.activeObjectCount = 0;
        GameWorld.activeActors = null;
        GameWorld.objects = null;
    }

    private static void allocateObjects() {
        GameWorld.actorCount = 0;
        GameWorld.activeObjectCount = 0;
        GameWorld.objects = new Actor[GameWorld.maxObjects];
        GameWorld.activeActors = new Actor[GameWorld.maxObjects];
        int i = 0;
        while (i < maxObjects) {
            objects[i] = new Actor();
            objects[i].slot = -1;
            ++i;
        }
        // Spawned actors are placed downward from here, so the first spawn lands in slot
        // maxObjects - 1. pendingSpawnCount tracks them separately from activeObjectCount.
        GameWorld.nextSpawnSlot = GameWorld.maxObjects;
        GameWorld.pendingSpawnCount = 0;
    }

    public static Actor spawnObject(int typeId, int kind, Actor parent) {
        GameWorld.loadSprite(typeId);
        --GameWorld.nextSpawnSlot;
        // spawned objects fill the slot table from the end downwards
        Actor actor = new Actor().spawn(nextSpawnSlot, typeId, kind);
        actor.owner = parent;
        // Only bit 4 of the parent's typeFlags is inherited, and parent must be non-null. loadSprite
        // runs first so the type's sprite and images are loaded.
        actor.spriteData.typeFlags = (parent.spriteData.typeFlags & 4) != 0 ? 4 : 0;
        actor.initialize();
        objects[nextSpawnSlot] = actor;
        ++GameWorld.pendingSpawnCount;
        return actor;
    }

    private static void swapObjects(Actor[] list, int i, int j) {
        Actor actor = list[j];
        list[j] = list[i];
        list[i] = actor;
    }

    public static Actor getObject(int index) {
        return objects[index];
    }

    private static void removeObject(int index) {
        if (index < levelObjectCount) {
            objects[index].setFlag(64, false);
            objects[index].setFlag(28, true);
        } else {
            int i = index;
            while (i < GameWorld.activeObjectCount && index < activeObjectCount) {
                if (objects[i].slot > -1) {
                    objects[i + 1].slot -= 1;
                    objects[i].slot = -1;
                    objects[i].slot = 0;
                    GameWorld.swapObjects(objects, i, i + 1);
                }
                ++i;
            }
            --GameWorld.activeObjectCount;
        }
        GameWorld.rebuildVisibleList();
    }

    private static void collectVisibleObject(int index) {
        Actor actor = objects[index];
        // An actor is listed only if it holds a slot, lacks flag 80 and has sprite data.
        // rebuildVisibleList clears and rebuilds the whole list each time.
        if (actor.slot > -1 && !actor.hasFlag(80) && actor.spriteData != null) {
            activeActors[GameWorld.actorCount] = actor;
            ++GameWorld.actorCount;
        }
    }

    public static void rebuildVisibleList() {
        GameWorld.actorCount = 0;
        int i = 0;
        while (i < GameWorld.activeObjectCount) {
            GameWorld.collectVisibleObject(i);
            ++i;
        }
    }

    private static void clearTileData() {
        GameWorld.tilesetColumns = null;
        GameWorld.layerRows = null;
        GameWorld.layerCols = null;
        GameWorld.tileWidths = null;
        GameWorld.tileHeights = null;
        GameWorld.tileLayers = null;
    }

    private static void loadTileSet(short sectionIndex) {
        try {
            GameWorld.currentSection = sectionIndex;
            DataInputStream in = GameWorld.openResourceAt(GameWorld.soundPath, sectionIndex);
            GameWorld.tileLayerCount = in.readUnsignedByte();
            GameWorld.layerTypes = new byte[GameWorld.tileLayerCount];
            GameWorld.layerRows = new short[GameWorld.tileLayerCount];
            GameWorld.layerCols = new short[GameWorld.tileLayerCount];
            GameWorld.tileWidths = new byte[GameWorld.tileLayerCount];
            GameWorld.tileHeights = new byte[GameWorld.tileLayerCount];
            GameWorld.tileLayers = new short[GameWorld.tileLayerCount][][];
            int i = 0;
            while (i < GameWorld.tileLayerCount) {
                GameWorld.layerTypes[i] = in.readByte();
                GameWorld.layerCols[i] = in.readShort();
                GameWorld.layerRows[i] = in.readShort();
                GameWorld.tileWidths[i] = in.readByte();
                GameWorld.tileHeights[i] = in.readByte();
                GameWorld.tileLayers[i] = new short[GameWorld.layerRows[i]][GameWorld.layerCols[i]];
                // the last layer is stored with one byte per cell
                if (i + 1 == GameWorld.tileLayerCount) {
                    int y = 0;
                    while (y < GameWorld.layerRows[i]) {
                        int x = 0;
                        while (x < GameWorld.layerCols[i]) {
                            GameWorld.tileLayers[i][y][x] = in.readByte();
                            ++x;
                        }
                        ++y;
                    }
                } else {
                    int y = 0;
                    while (y < GameWorld.layerRows[i]) {
                        int x = 0;
                        while (x < GameWorld.layerCols[i]) {
                            GameWorld.tileLayers[i][y][x] = in.readShort();
                            ++x;
                        }
                        ++y;
                    }
                }
                ++i;
            }
            in.close();
            System.gc();
        } catch (Exception e) {
            GameWorld.logError(e);
        }
    }

    private static void computeTileMetrics() {
        GameWorld.mapRows = GameWorld.layerRows[0];
        GameWorld.mapCols = GameWorld.layerCols[0];
        GameWorld.tileWidth = GameWorld.tileWidths[0];
        GameWorld.tileHeight = GameWorld.tileHeights[0];
        GameWorld.mapWidth = GameWorld.mapCols * GameWorld.tileWidth;
        GameWorld.mapHeight = GameWorld.mapRows * GameWorld.tileHeight;
        GameWorld.layer2Rows = GameWorld.layerRows[2];
        GameWorld.layer2Cols = GameWorld.layerCols[2];
        GameWorld.layer2TileWidth = GameWorld.tileWidths[2];
        GameWorld.layer2TileHeight = GameWorld.tileHeights[2];
        GameWorld.layer2Span = GameWorld.layer2Rows * GameWorld.layer2TileWidth;
        // the back buffer covers the 240x320 screen rounded up plus one extra tile
        int extraPixels = 240 % tileWidth;
        GameWorld.bufferWidth = (240 + extraPixels) / tileWidth * tileWidth + tileWidth;
        extraPixels = 320 % tileHeight;
        GameWorld.bufferHeight = (320 + extraPixels) / tileHeight * tileHeight + tileHeight;
        GameWorld.bufferRows = GameWorld.bufferHeight / tileHeight;
        GameWorld.bufferCols = GameWorld.bufferWidth / tileWidth;
        if (GameWorld.doubleBuffered) {
            GameWorld.backBuffer = Image.createImage(GameWorld.bufferWidth, GameWorld.bufferHeight);
            GameWorld.backGraphics = backBuffer.getGraphics();
            GameWorld.backGraphics.setColor(0);
            GameWorld.backGraphics.fillRect(0, 0, GameWorld.bufferWidth, GameWorld.bufferHeight);
        }
        GameWorld.loadTileImages();
        // drawTileMap finds visible columns and rows with these shifts. They agree with tileWidth
        // and tileHeight only for tiles 16 pixels wide and 16 high, or 8 high when halfHeightTiles
        // is set.
        GameWorld.halfHeightTiles = GameWorld.layerTypes[GameWorld.tileLayerCount - 1] == 1;
        if (GameWorld.halfHeightTiles) {
            GameWorld.tileShiftX = 4;
            GameWorld.tileShiftY = 3;
        } else {
            GameWorld.tileShiftX = 4;
            GameWorld.tileShiftY = 4;
        }
        GameWorld.cameraDirty = true;
    }

    private static void loadTileImages() {
        GameWorld.tileImages = null;
        GameWorld.tileImages = new Image[GameWorld.sectionImageIds[GameWorld.currentSection].length];
        GameWorld.tilesetColumns = new byte[GameWorld.tileImages.length];
        int i = 0;
        while (i < GameWorld.tileImages.length) {
            try {
                short imageId = sectionImageIds[currentSection][i];
                if (i > 0 && sectionImageIds[currentSection][i - 1] == imageId) {
                    tileImages[i] = tileImages[i - 1];
                } else {
                    tileImages[i] = Image.createImage(new StringBuffer().append("/").append(tileImageNames[imageId]).toString());
                }
            } catch (IOException e) {
                new StringBuffer().append("/").append(tileImageNames[sectionImageIds[currentSection][i]]).toString();
                GameWorld.logError(e);
            }
            tilesetColumns[i] = (byte)(tileImages[i].getWidth() / tileWidths[i]);
            ++i;
        }
    }

    private static void releaseTileData() {
        GameWorld.tileLayers = null;
        GameWorld.tileImages = null;
        GameWorld.layerRows = null;
        GameWorld.layerCols = null;
        GameWorld.tileWidths = null;
        GameWorld.tileHeights = null;
        GameWorld.backBuffer = null;
        GameWorld.backGraphics = null;
        System.gc();
    }

    private void drawTileMap(Graphics g) {
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int camX = cameraX;
        int camY = cameraY;
        int screenW = viewWidth;
        int screenH = viewHeight;
        int minCol = camX >> tileShiftX;
        int maxCol = camX + screenW >> tileShiftX;
        int minRow = camY / tileHeight;
        int maxRow = camY + screenH >> tileShiftY;
        if (minRow < 0) {
            minRow = 0;
        }
        if (maxRow >= mapRows) {
            maxRow = mapRows - 1;
        }
        if (minCol < 0) {
            minCol = 0;
        }
        if (maxCol >= mapCols) {
            maxCol = mapCols - 1;
        }
        if (doubleBuffered) {
            if (cameraDirty) {
                cachedLeft = minCol;
                cachedRight = maxCol;
                cachedTop = minRow;
                cachedBottom = maxRow;
                GameWorld.drawTileLayer(backGraphics, cachedLeft, cachedTop, cachedRight, cachedBottom, true, 0, 0);
                cameraDirty = false;
            } else {
                if (minCol != cachedLeft || maxCol != cachedRight) {
                    if (maxCol > cachedRight) {
                        GameWorld.drawTileLayer(backGraphics, cachedRight + 1, minRow, maxCol, maxRow, true, 0, 0);
                    } else {
                        GameWorld.drawTileLayer(backGraphics, minCol, minRow, cachedLeft - 1, maxRow, true, 0, 0);
                    }
                    cachedLeft = minCol;
                    cachedRight = maxCol;
                }
                if (minRow != cachedTop || maxRow != cachedBottom) {
                    if (maxRow > cachedBottom) {
                        GameWorld.drawTileLayer(backGraphics, minCol, cachedBottom + 1, maxCol, maxRow, true, 0, 0);
                    } else {
                        GameWorld.drawTileLayer(backGraphics, minCol, minRow, maxCol, cachedTop - 1, true, 0, 0);
                    }
                    cachedTop = minRow;
                    cachedBottom = maxRow;
                }
            }
            // the back buffer wraps around, so the view may need up to four pieces
            int windowX = camX % bufferWidth;
            int windowY = camY % bufferHeight;
            int wrapRight = (camX + screenW) % bufferWidth;
            int wrapBottom = (camY + screenH) % bufferHeight;
            if (wrapRight > windowX) {
                if (wrapBottom > windowY) {
                    drawRegion(g, backBuffer, windowX, windowY, screenW, screenH,
                            0, viewOffsetX, 0 + viewOffsetY, 0);
                } else {
                    GameWorld.drawRegion(g, backBuffer, windowX, windowY, screenW, screenH - wrapBottom,
                            0, viewOffsetX, 0 + viewOffsetY, 0);
                    GameWorld.drawRegion(g, backBuffer, windowX, 0, screenW, wrapBottom,
                            0, viewOffsetX, 0 + screenH - wrapBottom + viewOffsetY, 0);
                }
            } else if (wrapBottom > windowY) {
                GameWorld.drawRegion(g, backBuffer, windowX, windowY, screenW - wrapRight, screenH,
                        0, viewOffsetX, 0 + viewOffsetY, 0);
                GameWorld.drawRegion(g, backBuffer, 0, windowY, wrapRight, screenH,
                        0, viewOffsetX + screenW - wrapRight, 0 + viewOffsetY, 0);
            } else {
                GameWorld.drawRegion(g, backBuffer, windowX, windowY, screenW - wrapRight, screenH - wrapBottom,
                        0, viewOffsetX, 0 + viewOffsetY, 0);
                GameWorld.drawRegion(g, backBuffer, windowX, 0, screenW - wrapRight, wrapBottom,
                        0, viewOffsetX, 0 + screenH - wrapBottom + viewOffsetY, 0);
                GameWorld.drawRegion(g, backBuffer, 0, windowY, wrapRight, screenH - wrapBottom,
                        0, viewOffsetX + screenW - wrapRight, 0 + viewOffsetY, 0);
                GameWorld.drawRegion(g, backBuffer, 0, 0, wrapRight, wrapBottom,
                        0, viewOffsetX + screenW - wrapRight, 0 + screenH - wrapBottom + viewOffsetY, 0);
            }
        } else {
            GameWorld.fillScreen(g, 0);
            GameWorld.drawTileLayer(g, minCol, minRow, maxCol, maxRow, false,
                    camX + viewOffsetX, camY + viewOffsetY);
        }
        if (backgroundScrollMode != 0) {
            if (backgroundScrollMode == 1) {
                scrollOffset -= 14;
                g.drawImage(backBuffer, scrollOffset, 0, 0);
                g.drawImage(backBuffer, scrollOffset + 240, 0, 0);
                if (scrollOffset + 240 < 0) {
                    scrollOffset = 0;
                }
            } else if (backgroundScrollMode == 2) {
                if (++scrollSpeed > 16) {
                    scrollSpeed = 16;
                }
                scrollOffset += scrollSpeed;
                g.drawImage(backBuffer, 0, scrollOffset - 320, 0);
                g.drawImage(backBuffer, 0, scrollOffset, 0);
                if (scrollOffset >= 320) {
                    scrollOffset = 0;
                }
            } else if (backgroundScrollMode == 4) {
                if (++scrollSpeed > 16) {
                    scrollSpeed = 16;
                }
                scrollOffset += scrollSpeed;
                g.drawImage(backBuffer, 0, -scrollOffset, 0);
                g.drawImage(backBuffer, 0, -scrollOffset + 320, 0);
                if (scrollOffset >= 320) {
                    scrollOffset = 0;
                }
            } else if (backgroundScrollMode == 3) {
                if (--scrollSpeed < 0) {
                    scrollSpeed = 0;
                }
                scrollOffset += scrollSpeed;
                g.drawImage(backBuffer, 0, scrollOffset - 320, 0);
                g.drawImage(backBuffer, 0, scrollOffset, 0);
            }
        }
        g.setClip(0, 0, clipW, clipH);
    }

	// Random value in the range [min, max]
	public static int randomInRange(int min, int max) {
		// Shifting out the sign bit keeps the modulo non-negative, so the result is inclusive on
		// both ends. For example, 3..5 gives value % 3 + 3. max must be at least min; equal
		// bounds always return min.
		return (random.nextInt() >>> 1) % (max + 1 - min) + min;
	}
	
	public static int absoluteValue(int value) {
		if (value < 0) {
			value = -value;
		}
		return value;
	}
	
	private static void loadImageTables() {
		
		if (tileImageNames != null) return;

		DataInputStream stream = openResource(imagePath);
		try {
			int size = 0;
			int dotIndex = 0;

			// Read first name table
			size = stream.readShort();
			tileImageNames = new String[size];
			for (int i = 0; i < tileImageNames.length; i++) {
				tileImageNames[i] = stream.readUTF();//使用UTF编码读取字符串
				dotIndex = tileImageNames[i].indexOf('.');
				tileImageNames[i] = tileImageNames[i].substring(0, dotIndex);//去掉扩展名
			}

			// Read second name table
			size = stream.readShort();
			frameImageNames = new String[size];
			for (int i = 0; i < frameImageNames.length; i++) {
				frameImageNames[i] = stream.readUTF();
				dotIndex = frameImageNames[i].indexOf('.');
				frameImageNames[i] = frameImageNames[i].substring(0, dotIndex);
			}

			// Read byte table
			size = stream.readShort();
			byte idsPerSection = stream.readByte();
			sectionImageIds = new short[size][];
			for (int i = 0; i < size; i++) {
				sectionImageIds[i] = new short[idsPerSection];
				for (int j = 0; j < idsPerSection; j++) {
					sectionImageIds[i][j] = (short) stream.readUnsignedByte();
				}
			}
		} catch (IOException e) { }

		// The stream is closed even after a failed read, and resourceTable is dropped so the offset
		// table can be reclaimed.
		try {
			stream.close();
			resourceTable = null;
			System.gc();
		} catch (IOException e2) { }
	}
	
	// Packs the tile column and row under a point
	private static int tileCellAt(int x, int y) {
		return x / tileWidth << 16 | y / tileHeight;
	}
	
	private static int cellIndexAt(int x, int y) {
		int col = 0;
		int line = 0;
		int centreX = x / layer2TileWidth * layer2TileWidth + layer2TileWidth / 2;
		int centreY = y / layer2TileHeight * layer2TileHeight + layer2TileHeight / 2;
		int relX = (x - centreX) * layer2TileHeight / 2;
		int relY = (y - centreY) * layer2TileWidth / 2;
		if (Math.abs(relX) + Math.abs(relY) <= layer2TileWidth * layer2TileHeight / 4) {
			col = x / layer2TileWidth;
			line = y / layer2TileHeight * 2;
		} else {
			col = (x - layer2TileWidth / 2) / layer2TileWidth;
			line = (y - layer2TileHeight / 2) / layer2TileHeight * 2 + 1;
		}
		return (col << 16) | line;
	}

	public static int tileIndexAt(int x, int y, int layer, boolean hex, boolean exact) {
		// Exact lookup by raw tile coordinates
		if (exact) {
			if (x < 0 || y < 0 || x >= mapCols || y >= mapRows) return -1;
			return tileLayers[layer][y][x] - 1;
		}
		
		// Third layer uses cell or hex positioning
		if (layer == 2) {
			int cellId;
			if (!hex) {
				cellId = tileCellAt(x, y);
			} else {
				cellId = cellIndexAt(x, y);
			}
			int col = (cellId & 0xFFFF0000) >> 16;
			int line = cellId & 0x0000FFFF;
			// Layer 2 is bounded by layer2Cols by layer2Rows rather than the map size.
			if (col < 0 || line < 0 || col >= layer2Cols || line >= layer2Rows) return -1;
			return tileLayers[layer][line][col] - 1;
		}
		
		// First two layers use standard grid
		int cellId = tileCellAt(x, y);
		int col = (cellId & 0xFFFF0000) >> 16;
		int line = cellId & 0x0000FFFF;
		if (col < 0 || line < 0 || col >= mapCols || line >= mapRows) return -1;
		return tileLayers[layer][line][col] - 1;
	}

	private static void drawTileLayer(Graphics g, int x1, int y1, int x2, int y2, boolean toBackBuffer, int offsetX, int offsetY) {
		int tileIndex = 0;
		g.setColor(0);
		if (toBackBuffer) {
			for (int y = y1; y <= y2; y++) {
				int drawY = y % bufferRows << tileShiftY;
				for (int x = x1; x <= x2; x++) {
					int drawX = x % bufferCols << tileShiftX;
					
					// Clamp to the buffer's right edge
					if (drawX > bufferWidth) drawX = bufferWidth;
					
					// Draw layer 0 tile
					int value = tileLayers[0][y][x];
					tileIndex = (value & 0xFFF) - 1;
					int flags = (value & 0xF000) >> 12;
					int imgX = tileIndex % tilesetColumns[0] << tileShiftX;
					int imgY = tileIndex / tilesetColumns[0] << tileShiftY;
					if (tileIndex >= 0) drawRegion(backGraphics, tileImages[0], imgX, imgY, tileWidth, tileHeight, flags, drawX, drawY, 0);
					 else g.fillRect(drawX, drawY, tileWidth, tileHeight);
					
					// Draw layer 1 tile
					value = tileLayers[1][y][x];
					tileIndex = (value & 0xFFF) - 1;
					flags = (value & 0xF000) >> 12;
					imgX = tileIndex % tilesetColumns[1] << tileShiftX;
					imgY = tileIndex / tilesetColumns[1] << tileShiftY;
					if (tileIndex >= 0) drawRegion(backGraphics, tileImages[1], imgX, imgY, tileWidth, tileHeight, flags, drawX, drawY, 0);
				}
			}
		} else {
			for (int y = y1; y <= y2; y++) {
				for (int x = x1; x <= x2; x++) {
					// Draw layer 0 tile
					int value = tileLayers[0][y][x];
					tileIndex = (value & 0xFFF) - 1;
					int flags = (value & 0xF000) >> 12;
					int drawX = x * tileWidth - offsetX;
					int drawY = y * tileHeight - offsetY;
					int imgX = tileIndex % tilesetColumns[0] << tileShiftX;
					int imgY = tileIndex / tilesetColumns[0] << tileShiftY;
					if (tileIndex >= 0) drawRegion(g, tileImages[0], imgX, imgY, tileWidth, tileHeight, flags, drawX, drawY, 0);
					
					// Draw layer 1 tile
					value = tileLayers[1][y][x];
					tileIndex = (value & 0xFFF) - 1;
					flags = (value & 0xF000) >> 12;
					drawX = (x << tileShiftX) - offsetX;
					drawY = (y << tileShiftY) - offsetY;
					imgX = tileIndex % tilesetColumns[1] << tileShiftX;
					imgY = tileIndex / tilesetColumns[1] << tileShiftY;
					if (tileIndex >= 0) drawRegion(g, tileImages[1], imgX, imgY, tileWidth, tileHeight, flags, drawX, drawY, 0);
				}
			}
		}
	}

	private static DataInputStream openResource(String path) {
		return new DataInputStream(path.getClass().getResourceAsStream(path));
	}

	/**
	 * Opens the resource and positions it at entry index. The header is an unsigned short count,
	 * then count 6-byte entries: a 4-byte cumulative end offset and a 2-byte redirect. A redirect
	 * of 0xFFFF (read as -1) means the entry stands for itself; otherwise that row's data is used.
	 * Offsets count from the end of the table, and an entry starts where the previous one ends, so
	 * entry 0 starts at 0. This leaves resourceEntryCount and resourceTable set for entryLength.
	 * The caller owns the returned stream.
	 */
	private static DataInputStream openResourceAt(String path, int index) throws Exception {
		DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		resourceEntryCount = stream.readUnsignedShort();
		
		// Read in table
		resourceTable = new byte[resourceEntryCount * 6];
		stream.readFully(resourceTable, 0, resourceEntryCount * 6);
		
		// Move to position of desired info
		int offset = 0;
		int row = (short) readUnsignedBytes(resourceTable, index * 6 + 4, 2);
		if (row == -1) {
			if (index > 0) {
				offset = readUnsignedBytes(resourceTable, (index - 1) * 6, 4);
			}
			for (int i = index - 1; offset == -1; i--) {
				offset = readUnsignedBytes(resourceTable, i * 6, 4);
			}
		} else {
			if (row > 0) {
				offset = readUnsignedBytes(resourceTable, (row - 1) * 6, 4);
			}
			for (int i = row - 1; offset == -1;  i--) {
				offset = readUnsignedBytes(resourceTable, i * 6, 4);
			}
		} 
		stream.skipBytes(offset);
		
		return stream;
	}
	
	/**
	 * Returns the byte length of entry n as its end offset minus the previous one. For example,
	 * ends 100 and 250 give entry 1 a length of 150. It needs resourceTable from openResourceAt.
	 */
	private static int entryLength(int n) {
		int base = 0;
		if (n > 0) {
			base = readUnsignedBytes(resourceTable, (n - 1) * 6, 4);
		}
		return readUnsignedBytes(resourceTable, n * 6, 4) - base;
	}
	
	private static int readUnsignedBytes(byte[] data, int offset, int length) {
		int value = 0;
		for (int i = 0; i < length; i++) {
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}
	
	public static short readShortAt(byte[] data, int offset) {
		return (short)((short)(data[offset] << 8) + (short)(data[offset + 1] & 0xFF));
	}
	
	public static byte readByteAt(byte[] data, int offset)
	{
		return data[offset];
	}
	
	/**
	 * Only the first activeObjectCount slots are scanned, and null slots are skipped. A type 3
	 * object is killed at most once per call if any child slot 6..11 is filled. Objects
	 * update only when typeFlags bit 4 is set, flag 64 is clear, and flag 256 is clear unless
	 * includeAggressive is true.
	 */
	public static void updateObjects(boolean killTriggers, boolean includeAggressive) {
		// Optionally kill triggers, then update the enemy objects
		for (int i = 0; i < activeObjectCount; i++) {
			Actor obj = objects[i];
			if (obj != null && obj.spriteData != null) {
				
				if (killTriggers && obj.typeId == 3 && !obj.hasFlag(64)) {
					for (int j = 6; j <= 11; j++) {
						if (obj.getChild(j) != null) {
							obj.kill();
							break;
						}
					}
				}
				
				// Determine if this specific object should be updated
				if ((obj.spriteData.typeFlags & 4) != 0 && !obj.hasFlag(64) && ((obj.flags & 256) == 0 || includeAggressive)) {
					obj.update();
				}
			}
		}
	}
	
	public static void disableEnemies() {
		for (int i = 0; i < activeObjectCount; i++) {
			Actor obj = objects[i];
			if (obj != null && obj.spriteData != null && ((obj.spriteData.typeFlags & 4) != 0)) {
				obj.setFlag(8, true);
			}
		}
	}
	
	public static void enableEnemies() {
		for (int i = 0; i < activeObjectCount; i++) {
			Actor obj = objects[i];
			if (obj != null && obj.spriteData != null && ((obj.spriteData.typeFlags & 4) != 0)) {
				obj.setFlag(8, false);
			}
		}
	}
	
	private static boolean allHitEnemiesDead() {
		int count = 0;
		for (int i = 0; i < activeList.size; i++) {
			if (((Actor)activeList.get(i)).health <= 0) {
				count++;
			}
		}
		if (count == activeList.size && count > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * All four icons use frames of image 27 and follow hudIconOffsetY vertically. Icons 1 and 3 sit
	 * at x 0, icons 2 and 4 at x 222.
	 */
	public static void drawHudIcon1(Graphics g) {
		GameWorld.drawFrame(g, 1, GameWorld.getImage(27), 0, hudIconOffsetY + 302, 0, Graphics.TOP | Graphics.LEFT, 18, 18);
	}

	private static void drawHudIcon2(Graphics g) {
		GameWorld.drawFrame(g, 2, GameWorld.getImage(27), 222, hudIconOffsetY + 302, 0, Graphics.TOP | Graphics.LEFT, 18, 18);
	}
	
	private static void drawHudIcon3(Graphics g) {
		GameWorld.drawFrame(g, 3, GameWorld.getImage(27), 0, hudIconOffsetY + 302, 0, Graphics.TOP | Graphics.LEFT, 18, 18);
	}

	public static void drawHudIcon4(Graphics g) {
		GameWorld.drawFrame(g, 4, GameWorld.getImage(27), 222, hudIconOffsetY + 302, 0, Graphics.TOP | Graphics.LEFT, 18, 18);
	}
	
	private static void saveOptions() {
		try {
			// Open record store
			RecordStore s = RecordStore.openRecordStore("GFXZoption", true);
			byte[] data = optionBytes;
			if (s.getNumRecords() > 0) {
				s.setRecord(1, data, 0, data.length);
			} else {
				s.addRecord(data, 0, data.length);
			}

			// Close streams
			s.closeRecordStore();
		} catch (Exception e) { }
	}

	private static void loadOptions() {
		byte[] data = null;
		try {
			RecordStore s = RecordStore.openRecordStore("GFXZoption", false);
			data = s.getRecord(1);
			s.closeRecordStore();
		} catch (Exception e) { }
		if (data != null) {
			optionBytes = data;
		}
	}
	
	// Saves the game record once the player has entered a name.
	public static void saveData() {
		getGame().saveGame(0);
	}

	/**
	 * Record layout: UTF name, 5 shorts, 12 ints, 3 ints, 6 bytes, then the entry list (count, then
	 * itemId/quantity/equipped each), savedEquipment (count, itemId or -1 for an empty slot) and
	 * variables (count, values). loadGame must read in exactly this order, including
	 * comboSkillLevel before byteE. Values written with writeShort keep only their low 16 bits.
	 */
	private void saveGame(int slot) {
		// Save game to specified slot
		RecordStore s = null;
		try {
			// Open record store
			s = RecordStore.openRecordStore("GFXZ" + slot, true);

			// Write data to stream then store
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(out);
			data.writeUTF(playerName); // Player name
			data.writeShort(heroType);
			data.writeShort(currentSub);
			data.writeShort(currentSection);
			data.writeShort(spawnX);
			data.writeShort(spawnY);
			
			data.writeInt(Actor.player.strength);
			data.writeInt(Actor.player.technique);
			data.writeInt(Actor.player.agility);
			data.writeInt(Actor.player.charm);
			data.writeInt(Actor.player.rank);
			data.writeInt(Actor.player.heroAttack);
			data.writeInt(Actor.player.skillPoints);
			data.writeInt(Actor.player.heroDefense);
			data.writeInt(Actor.player.health);
			data.writeInt(Actor.player.energy);
			data.writeInt(Actor.player.maxHealth);
			data.writeInt(Actor.player.maxEnergy);
			
			data.writeInt(gold);
			data.writeInt(maxCombo);
			data.writeInt(score);
			
			data.writeByte(quakeSkillLevel);
			data.writeByte(heroStyle);
			data.writeByte(kickAndHeadbuttLevel);
			data.writeByte(freeComboSkillUses);
			data.writeByte(comboSkillLevel);
			data.writeByte(byteE);
			

			// Write entry list to stream
			data.writeShort(savedInventory.size);
			for (int i = 0; i < savedInventory.size; i++) {
				UnitData item = savedInventory.getEntry(i);
				data.writeShort(item.itemId);
				data.writeShort(item.quantity);
				data.writeBoolean(item.equipped);
			}

			// Write the equipped items' ids to stream
			data.writeShort(savedEquipment.length);
			for (int i = 0; i < savedEquipment.length; i++) {
				UnitData item = savedEquipment[i];
				if (item == null) {
					data.writeShort(-1);
				} else {
					data.writeShort(item.itemId);
				}
			}

			// Write script variables to stream
			data.writeShort(variables.length);
			for (int i = 0; i < variables.length; i++) {
				data.writeShort(variables[i]);
			}

			// Save buffer to record store
			byte[] buff = out.toByteArray();
			if (s.getNumRecords() > 0) {
				s.setRecord(1, buff, 0, buff.length);
			} else {
				s.addRecord(buff, 0, buff.length);
			}

			// Close streams
			s.closeRecordStore();
			data.close();
		} catch (Exception e) {
			logError(e);
			// A failed save still closes the store.
			if (s != null) {
				try {
					s.closeRecordStore();
				} catch (Exception ex) { }
			}
		}
		
		// Save options too
		saveOptions();
	}

	/**
	 * Reads the layout written by saveGame. Entries must be rebuilt before savedEquipment, because
	 * its items are looked up in savedInventory by itemId. variables is not reallocated, so the
	 * stored count must not exceed its length.
	 */
	private void loadGame(int slot) {
		// Load data from specified save slot
		RecordStore s = null;
		try {
			// Grab data from record store
			s = RecordStore.openRecordStore("GFXZ" + slot, false);
			byte[] buff = s.getRecord(1);

			// Read data from buffer
			DataInputStream data = new DataInputStream(new ByteArrayInputStream(buff));
			playerName = data.readUTF(); // Player name
			heroType = data.readShort();
			currentSub = data.readShort();
			currentSection = data.readShort();
			spawnX = data.readShort();
			spawnY = data.readShort();

			savedStrength = (short) data.readInt();
			savedTechnique = (short) data.readInt();
			savedAgility = (short) data.readInt();
			savedCharm = (short) data.readInt();
			savedRank = (short)data.readInt();
			savedHeroAttack = (short)data.readInt();
			savedSkillPoints = (short)data.readInt();
			savedHeroDefense = (short) data.readInt();
			savedHealth = (short)data.readInt();
			savedEnergy = (short)data.readInt();
			savedMaxHealth = (short)data.readInt();
			savedMaxEnergy = (short)data.readInt();
			
			gold = data.readInt();
			maxCombo = data.readInt();
			score = data.readInt();
			
			quakeSkillLevel = data.readByte();
			heroStyle = data.readByte();
			kickAndHeadbuttLevel = data.readByte();
			freeComboSkillUses = data.readByte();
			comboSkillLevel = data.readByte();
			byteE = data.readByte();
			
			// Rebuild the inventory
			savedInventory.clear();
			int numEntries = data.readShort();
			for (int i = 0; i < numEntries; i++) {
				// Read itemId, quantity and equipped from stream and add the item to savedInventory
				short kind = data.readShort();
				short mode = data.readShort();
				boolean flag = data.readBoolean();
				// type indexes itemTable directly, so a stored itemId must be a valid itemTable
				// index.
				UnitData item = itemTable[kind].copy();
				item.quantity = (byte)mode;
				item.equipped = flag;
				savedInventory.add(item);
			}

			// Construct entity list
			numEntries = data.readShort();
			savedEquipment = new UnitData[numEntries];
			for (int i = 0; i < savedEquipment.length; i++) {
				// Read ids from stream and look up the equipped items
				short kind = data.readShort();
				if (kind != -1) {
					savedEquipment[i] = Actor.findItem(savedInventory, kind);
					savedEquipment[i].equipped = true;
				}
			}
			numEntries = data.readShort();
			for (int i = 0; i < numEntries; i++) {
				variables[i] = data.readShort();
			}

			// Close streams
			s.closeRecordStore();
			data.close();

			// Give up buffer
			resourceTable = null;
			System.gc();
		} catch (Exception e) {
			logError(e);
			// A failed load still closes the store.
			if (s != null) {
				try {
					s.closeRecordStore();
				} catch (Exception ex) { }
			}
		}
		
		// Load options too
		loadOptions();
	}

	private void checkSaveExists(int slot) {
		RecordStore s = null;
		try {
			s = RecordStore.openRecordStore("GFXZ" + slot, false);
			s.closeRecordStore();
			System.gc();
			saveExists = true;
		} catch (Exception e) { }
		if (s != null) {
			try {
				s.closeRecordStore();
			} catch (Exception e) { }
		}
	}
	
	private void sortObjects(Actor[] array, int n) {
		
		if (n > 1) {
			Actor[] left = new Actor[n >> 1];
			Actor[] right = new Actor[n - (n >> 1)];
			for (int i = 0; i < n >> 1; i++) {
				left[i] = array[i];
			}
			for (int i = n >> 1; i < n; i++) {
				right[i - (n >> 1)] = array[i];
			}
			sortObjects(left, n >> 1);
			sortObjects(right, n - (n >> 1));
			mergeObjects(array, left, right, n >> 1, n - (n >> 1));
		}
	}
	
	private void mergeObjects(Actor[] merged, Actor[] left, Actor[] right, int leftCount, int rightCount) {
		int i = 0;
		int j = 0;
		for (int k = 0; k < leftCount + rightCount; k++) {
			if (i < leftCount && j < rightCount && isEarlier(left[i], right[j])) {
				merged[k] = left[i];
				i++;
			} else if (i < leftCount && j < rightCount && !isEarlier(left[i], right[j])) {
				merged[k] = right[j];
				j++;
			} else {
				if (i < leftCount) {
					merged[k] = left[i];
					i++;
					continue;
				}
				if (j < rightCount) {
					merged[k] = right[j];
					j++;
				}
			}
		}
	}
	
	private static boolean isEarlier(Actor obj1, Actor obj2) {
		if (obj1.groundY > obj2.groundY) {
			return false;
		}
		return true;
	}
	
	private static void loadImageNames() {
		if (imageNames != null) return;
		
		DataInputStream stream = openResource("/in");
		try {
			// Read length
			int length = stream.readUnsignedShort();
			
			// Iterate through strings
			imageNames = new String[length];
			images = new Image[length];
			for (int i = 0; i < length; i++) {
				imageNames[i] = stream.readUTF();
				imageNames[i] = imageNames[i].substring(0, imageNames[i].indexOf('.'));
			}
			stream.close();
		} catch (IOException e) {
		} finally {
			try {
				stream.close();
			} catch (IOException e) { }
		}
	}
	
	public static Image getImage(int id) {
		// Load new images if missing
		if (images[id] == null) {
			try {
				images[id] = Image.createImage("/" + imageNames[id]);
			} catch (IOException e) {
				new StringBuffer().append("!!! ").append(imageNames[id]).toString();
				logError(e);
			}
		}
		
		// Return requested image
		return images[id];
	}
	
	private static void loadImages(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			getImage(ids[i]);
		}
	}
	
	private static void releaseImages(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			images[ids[i]] = null;
		}
	}

	public static void releaseImage(int id) {
		images[id] = null;
	}
	
	public final void run() {

		startScene(102, true, false, false, null);

		// Run game loop
		while (!finished) {
			try {
				// Keep track of when loop started
				frameStart = System.currentTimeMillis();

				// Read input, update and render
				handleStateInput();
				advanceState();
				repaint();
				serviceRepaints();

				// Pause thread to maintain 50MS updates
				long end = System.currentTimeMillis();
				if (end - frameStart < 50L) {
					Thread.sleep((50L - (end - frameStart)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		stopSound(currentTrack);

		if (openMoreGamesOnExit) {
			try {
				connection.platformRequest("http://portal.example/go/more");
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		connection.exit();
	}
	
	public final void hideNotify() {
		if (!paused) {
			paused = true;
		}
		stopSound(currentTrack);		
	}
	
	public final void showNotify() {
		if (!paused)
			resumeLoopingTrack();
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	public final void addScene(Scene scene) {
		if (scene == null) {
			return;
		}
		for (int i = 0; i < sceneCount; i++) {
			if (scene.equals(sceneStack[i])) {
				return;
			}
		}
		// Grow the list when full
		if (sceneStack.length == sceneCount) {
			Scene[] grown = new Scene[sceneCount + 4];
			System.arraycopy(sceneStack, 0, grown, 0, sceneCount);
			sceneStack = grown;
		}
		scene.owner = this;
		sceneStack[sceneCount] = scene;
		sceneCount++;
	}
	
	public final void removeScene(Scene scene) {
		for (int i = 0; i < sceneCount; i++) {
			if (sceneStack[i] == scene) {
				removeSceneAt(i);
				return;
			}
		}
	}
	
	private void removeSceneAt(int index) {
		int moved = sceneCount - 1 - index;
		System.arraycopy(sceneStack, index + 1, sceneStack, index, moved);
		sceneStack[--sceneCount] = null;
	}

    /**
     * Hides every scene except the target only when hideOthers is set; the target is shown either
     * way.
     */
    public final void showScene(Scene scene, boolean suspendUpdates, boolean hideOthers) {
        if (hideOthers) {
            for (int i = 0; i < sceneCount; i++) {
                sceneStack[i].visible = false;
            }
        }
        scene.visible = true;
        this.dialogSuspended = suspendUpdates;
    }

    public final Scene getTopScene() {
        // The last filled slot of sceneStack is the top item; with no items this returns null
        // instead of reading a slot.
        return this.sceneCount >= 1 ? this.sceneStack[this.sceneCount - 1] : null;
    }

    public static void drawRegion(Graphics g, Image image, int sourceX, int sourceY, int width, int height, int transform, int x, int y, int anchor) {
        g.drawRegion(image, sourceX, sourceY, width, height, transform, x, y, anchor);
    }

    public static void drawRegionAnchored(Graphics g, Image image, int sourceX, int sourceY, int width, int height, int transform, int x, int y, int anchor) {
        // The packed anchor offset is split into two 16-bit halves: the high half is subtracted
        // from x and the low half, sign-extended through short, from y. The region is then drawn
        // with Graphics.TOP | Graphics.LEFT, because the offset has already been applied.
        int anchorOffset = FrameSprite.computeAnchor(anchor, transform, width, height);
        g.drawRegion(image, sourceX, sourceY, width, height, transform, x - ((short) (anchorOffset >> 16) & 65535), y - (short) (anchorOffset & 65535), Graphics.TOP | Graphics.LEFT);
    }

    public static void drawFrame(Graphics g, int frameIndex, Image image, int x, int y, int transform, int anchor, int width, int height) {
        if (frameIndex == -1) return;
        int framesPerRow = image.getWidth() / width;
        int offsetX = frameIndex % framesPerRow * width;
        int offsetY = frameIndex / framesPerRow * height;
        drawRegionAnchored(g, image, offsetX, offsetY, width, height, transform, x, y, anchor);
    }

    public static void drawNumber(Graphics g, Image image, String string, String chars, int x, int y, int charWidth, int charHeight, int anchor, int spacing, int minDigits) {
        StringBuffer sb = new StringBuffer();
        sb.append(string);
        for (int z = sb.length(); z < minDigits; z++)
            sb.insert(0, "0");
        string = sb.toString();
        int digitCount = string.length();
        int anchorOffset = FrameSprite.computeAnchor(anchor, 0, charWidth * digitCount + spacing, charHeight);
        int drawX = x - ((anchorOffset & -65536) >> 16);
        int drawY = y - (anchorOffset & 65535);
        for (int i = 0; i < digitCount; i++) {
            int charIndex = chars.indexOf(string.charAt(i));
            if (charIndex != -1)
                drawRegionAnchored(g, image, charIndex * charWidth, 0, charWidth, charHeight, 0, drawX, drawY, 0);
            drawX += charWidth + spacing;
        }
    }

    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    public static void resetInput() {
        keysReleased |= keysPressed;
        keysPressed = 0;
        keysDown = 0;
        repeatCount = 0;
        keyState = 0;
        for (int i = 0; i < 32; i++) {
            keyQueue[i] = repeatQueue[i] = 0;
        }
        repeatTail = 0;
        queueHead = 0;
        queueTail = 0;
        repeatCounting = false;
    }

    private static void pushKey(int keyMask) {
        keyQueue[queueTail] = keyMask;
        queueTail = (queueTail + 1) % 32;
    }

    private static int popKey() {
        if (queueTail == queueHead) {
            return keyState;
        }
        int keyMask = keyQueue[queueHead];
        queueHead = (queueHead + 1) % 32;
        return keyMask;
    }

    private static void updateKeys() {
        int keys = popKey();
        keysPressed = ~keysDown & keys;
        keysReleased = keysDown & ~keys;
        keysDown = keys;
        if (repeatCounting)
            repeatCount++;
        if (keysPressed != 0) {
            repeatCounting = true;
            if (repeatCount < 6) {
                repeatQueue[repeatTail] = keysPressed;
                repeatTail = (repeatTail + 1) % 32;
                repeatCount = 0;
            } else repeatCount = 0;
        } else if (repeatCount >= 6) {
            for (int z = 0; z < 32; z++)
                repeatQueue[z] = 0;
            repeatCount = 0;
            repeatTail = 0;
            repeatCounting = false;
        }
    }

    public static boolean isKeyHeld(int keyCode) {
        return (keysDown & keyCode) != 0;
    }

    public static boolean isKeyPressed(int keyCode) {
        return (keysPressed & keyCode) != 0;
    }

    public static boolean isKeyReleased(int keyCode) {
        return (keysReleased & keyCode) != 0;
    }

    public final void keyPressed(int keyCode) {
        pressKeys(mapKeyCode(keyCode));
    }

    public final void keyReleased(int keyCode) {
        releaseKeys(mapKeyCode(keyCode));
    }

    private static void pressKeys(int keys) {
        keyState |= keys;
        pushKey(keyState);
    }

    private static void releaseKeys(int keys) {
        keyState &= ~keys;
        pushKey(keyState);
    }

    private int mapKeyCode(int keyCode) {
        int mappedCode = 0;
        int gameAction = 0;
        try {
            // If getGameAction throws, gameAction stays 0 and only the raw-code checks below apply.
            gameAction = getGameAction(keyCode);
        } catch (Exception ex) {
            logError(ex);
        }
        switch (gameAction) {
            case DOWN:
                mappedCode = 8;
                break;

            case UP:
                mappedCode = 4;
                break;

            case LEFT:
                mappedCode = 1;
                break;

            case FIRE:
                mappedCode = 16;
                break;

            case RIGHT:
                mappedCode = 2;
                break;
        }
        int absoluteKeyCode = Math.abs(keyCode);
        if (mappedCode == 0 && absoluteKeyCode == 5 || absoluteKeyCode == 20 || absoluteKeyCode == 26) {
            return 16;
        }
        if (absoluteKeyCode == leftSoftKeyCode) {
            return 32;
        }
        if (absoluteKeyCode == rightSoftKeyCode) {
            return 64;
        }
        // Numeric keypad and '*' / '#' keys
        if (mappedCode == 0) {
            switch (keyCode) {
                case KEY_NUM0:
                    mappedCode = (1 << 0) << 16;
                    break;

                case KEY_NUM1:
                    mappedCode = (1 << 0) << 12;
                    break;

                case KEY_NUM2:
                    mappedCode = (1 << 2) << 0;
                    break;

                case KEY_NUM3:
                    mappedCode = (1 << 0) << 13;
                    break;

                case KEY_NUM4:
                    mappedCode = (1 << 0) << 0;
                    break;

                case KEY_NUM6:
                    mappedCode = (1 << 1) << 0;
                    break;

                case KEY_NUM7:
                    mappedCode = (1 << 0) << 14;
                    break;

                case KEY_NUM8:
                    mappedCode = (1 << 3) << 0;
                    break;

                case KEY_NUM9:
                    mappedCode = (1 << 0) << 15;
                    break;

                case KEY_POUND:
                    mappedCode = (1 << 4) << 16;
                    break;

                case KEY_STAR:
                    mappedCode = (1 << 3) << 16;
                    break;
            }
        }
        return mappedCode;
    }

    public static String[] wrapText(String text, Font font, int width, char separator) {
        ObjectList lineList = new ObjectList();
        StringBuffer sb = new StringBuffer();
        if (playerName != "艾亚") {
            int nameIndex;
            while ((nameIndex = text.indexOf("艾亚")) != -1) {
                sb.append(text.substring(0, nameIndex) + playerName);
                text = text.substring(nameIndex + 2);
            }
            sb.append(text);
            text = sb.toString();
        }
        try {
            String str = text + separator;
            int breakIndex = 0;
            int lineStart = 0;
            for (int j = 0; j < str.length(); j++) {
                char c1 = str.charAt(j);
                boolean atSeparator = c1 == separator;
                if ((c1 == ' ' || c1 == ',') && isSingleByte(c1) || atSeparator || !isSingleByte(c1)) breakIndex = j;
                boolean tooWide = font.stringWidth(str.substring(lineStart, j + 1)) > width;
                if (tooWide || atSeparator) {
                    if (tooWide) breakIndex = j;
                    lineList.add(str.substring(lineStart, breakIndex));
                    if (atSeparator) lineStart = breakIndex + 1;
                    else lineStart = breakIndex;
                }
            }
        } catch (Exception ex) {
            logError(ex);
        }
        String[] ts = new String[lineList.size];
        lineList.copyTo(ts);
        return ts;
    }

    private void setupScroll(String text, int color, int startOffset, int areaWidth, int areaHeight, int step, boolean automatic, boolean hideScrollbar) {
        scrollTextOffset = startOffset;
        scrollTextLines = wrapText(text, font, areaWidth, '^');
        scrollViewWidth = areaWidth;
        scrollViewHeight = areaHeight;
        // Content height reserves one blank line. With 4 lines at lineHeight 16, scrollTextHeight
        // is 80.
        scrollTextHeight = (scrollTextLines.length + 1) * lineHeight;
        scrollStep = step;
        autoScrolling = automatic;
        scrollTextColor = color;
        scrollBarHidden = hideScrollbar;
    }

    private void scrollByKey() {
        // UP scrolls back by scrollStep, stopping at 0. DOWN only scrolls when the content is
        // taller than the view, and stops at scrollTextHeight - scrollViewHeight.
        if (isKeyPressed(4) && scrollTextOffset > 0) {
            scrollTextOffset -= scrollStep;
            if (scrollTextOffset <= 0) {
                scrollTextOffset = 0;
            }
        } else if (isKeyPressed(8) && scrollTextHeight > scrollViewHeight) {
            scrollTextOffset += scrollStep;
            if (isAtScrollEnd()) scrollTextOffset = scrollTextHeight - scrollViewHeight;
        }
    }

    private void autoScroll() {
        if (autoScrolling) {
            scrollTextOffset += scrollStep;
            if (isAtScrollEnd()) scrollTextOffset = scrollTextHeight - scrollViewHeight;
        }
    }

    private boolean isAtScrollEnd() {
        return scrollTextOffset >= scrollTextHeight - scrollViewHeight;
    }

    private void drawScrollText(Graphics g, int x, int y) {
        // The scrollbar is proportional. With a view of 100 and content of 200 the bar is 50 tall,
        // and at scrollTextOffset 50 it starts 25 down.
        int barh = scrollViewHeight * scrollViewHeight / scrollTextHeight;
        int bary = scrollViewHeight * scrollTextOffset / scrollTextHeight;
        g.setClip(x, y, scrollViewWidth, scrollViewHeight);
        g.setColor(scrollTextColor);
        for (int i = 0; i < scrollTextLines.length; i++) {
            g.drawString(scrollTextLines[i], x, y - scrollTextOffset + i * lineHeight, 0);
        }
        // The bar is hidden when the text fits or when scrollBarHidden is set.
        if (scrollTextHeight > scrollViewHeight && !scrollBarHidden) {
            g.setColor(9605778);
            g.fillRect(x + scrollViewWidth - 2, y, 1, scrollViewHeight + 1);
            g.setColor(2257151);
            g.fillRect(x + scrollViewWidth - 2, y + bary, 1, barh);
        }
        g.setClip(0, 0, 240, 320);
    }

    private static void logError(Exception e) {
        e.printStackTrace();
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
        releaseKeys(keyState);
    }

    public static Image createBlankImage(int color, int w, int h) {
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = color;
        return Image.createRGBImage(pixels, w, h, true);
    }

    private static void loadFontData(String path) throws Exception {
        DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));
        String charlist = stream.readUTF();
        fontGlyphSize = stream.readByte();
        glyphSize = fontGlyphSize;
        wideCharWidth = fontGlyphSize;
        narrowWidth = fontGlyphSize / 2;
        byte[] bitmap = new byte[stream.readInt()];
        stream.read(bitmap);
        stream.close();
        glyphChars = charlist;
        dotChars = bitmap;
    }

    public static void drawInt(Graphics gc, int value, int x, int y, int anch) {
        drawTextImpl(gc, String.valueOf(value), x, y, anch, false, false);
    }

    public static void drawText(Graphics gc, String text, int x, int y, int anch) {
        drawTextImpl(gc, text, x, y, anch, false, false);
    }

    private static void drawTextImpl(Graphics gc, String text, int x, int y, int anch, boolean gradient, boolean cycleGradient) {
        if (anch != 0) {
            int anchorOffset = FrameSprite.computeAnchor(anch, 0, measureText(text), lineHeight);
            x -= (short) (anchorOffset >> 16) & 65535;
            y -= (short) (anchorOffset & 65535);
        }
        if (gradient) {
            for (int i3 = 0; i3 < text.length(); i3++) {
                char c2 = text.charAt(i3);
                boolean narrow = isSingleByte(c2);
                if (drawGradientGlyph(gc, c2, x, y + (narrow ? 0 : 2))) {
                    x += narrow ? narrowWidth : wideCharWidth;
                    continue;
                }
                x += font.charWidth(c2);
            }
            // colorCycleIndex moves once per call, so successive calls shift the row colors by one
            // and wrap at colorCount.
            if (cycleGradient) {
                colorCycleIndex++;
                if (colorCycleIndex >= colorCount) {
                    colorCycleIndex = 0;
                }
            }
            return;
        }
        for (int i2 = 0; i2 < text.length(); i2++) {
            char c = text.charAt(i2);
            boolean narrow = isSingleByte(c);
            if (drawPlainGlyph(gc, c, x, y)) {
                x += narrow ? narrowWidth : wideCharWidth;
            } else {
                x += font.charWidth(c);
            }
        }
    }

    private static boolean isSingleByte(char b) {
        if (b < 'ÿ') return true;
        return false;
    }

    private static int measureText(String text) {
        int width = 0;
        for (int i1 = 0; i1 < text.length(); i1++) {
            char c1 = text.charAt(i1);
            if (glyphChars.indexOf(c1) == -1) {
                width += font.charWidth(c1);
            } else if (isSingleByte(c1)) {
                width += narrowWidth;
            } else {
                width += wideCharWidth;
            }
        }

        return width;
    }

    private static boolean drawPlainGlyph(Graphics gc, char ch, int x, int y) {
        int glyphOffset = glyphChars.indexOf(ch) * (glyphSize << 1);
        if (glyphOffset < 0) {
            gc.drawChar(ch, x, y, 0);
            return false;
        }
        for (int i = 0; i < glyphSize; i++) {
            for (int x2 = 0; x2 < glyphSize; x2++) {
                if (x2 < 8) {
                    if ((1 << 7 - x2 & dotChars[glyphOffset + (i << 1)]) != 0) gc.drawLine(x + x2, y, x + x2, y);
                } else if ((1 << 15 - x2 & dotChars[glyphOffset + (i << 1) + 1]) != 0)
                    gc.drawLine(x + x2, y, x + x2, y);
            }
            y++;
        }

        return true;
    }

    private static boolean drawGradientGlyph(Graphics gc, char c, int x, int y) {
        int glyphOffset = glyphChars.indexOf(c) * (glyphSize << 1);
        if (glyphOffset < 0) {
            gc.drawChar(c, x, y, 0);
            return false;
        }
        for (int i = 0; i < glyphSize; i++) {
            for (int x1 = 0; x1 < glyphSize; x1++) {
                if (x1 < 8) {
                    if ((1 << 7 - x1 & dotChars[glyphOffset + (i << 1)]) != 0) {
                        // The color depends on the row plus colorCycleIndex, through 12 entries of
                        // colorTable.
                        gc.setColor(colorTable[(i + colorCycleIndex) % colorCount]);
                        gc.drawLine(x1 + x, i + y, x1 + x, i + y);
                    }
                } else if ((1 << 15 - x1 & dotChars[glyphOffset + (i << 1) + 1]) != 0) {
                    gc.setColor(colorTable[(i + colorCycleIndex) % colorCount]);
                    gc.drawLine(x1 + x, i + y, x1 + x, i + y);
                }
            }

        }

        return true;
    }

    public static void showDialog(GameWorld world, String speakerName, String text, int portrait, final boolean isRight, final Object caller, final String title) {
        if (portraitIds == null) {
            // portraitIndex -1 means no portrait. The text then wraps at 230 instead of 228, and
            // the speaker box moves to x 0.
            portraitIndex = -1;
        } else {
            portraitIndex = portrait;
        }
        dialogPage = 0;
        if (speakerName != null) {
            if (playerName != "艾亚" && speakerName.equals("艾亚"))
                speaker = playerName;
            else speaker = speakerName;
        }
        // Splits {cRRGGBB} color tags out of the text into per-character colors
        if (text.indexOf('{') != -1 && text.indexOf('}') != -1) {
            ObjectList colorRuns = new ObjectList();
            StringBuffer sb = new StringBuffer();
            int pos = 0;
            int cur = 0;
            if (text.indexOf('{') != 0) {
                String s3 = text.substring(0, text.indexOf('{'));
                colorRuns.add(new int[]{colorWhite, s3.length() - 1});
                sb.append(s3);
                cur = s3.length();
                pos = cur - 1;
            }
            for (int i = pos; i < text.length(); i++) {
                char c1 = text.charAt(i);
                if (c1 == '{') {
                    String s4 = text.substring(i + 1);
                    int closeIndex = s4.indexOf('}');
                    char c2 = s4.charAt(0);
                    if (closeIndex != -1) {
                        if (c2 == 'c') {
                            int rgb = Integer.parseInt(s4.substring(1, closeIndex), 16);
                            if (rgb < 0) rgb = colorWhite;
                            String s5 = s4.indexOf('{') == -1 ? s4.substring(closeIndex + 1, s4.length()) : s4.substring(closeIndex + 1, s4.indexOf('{'));
                            cur += s5.length();
                            colorRuns.add(new int[]{rgb, cur - 1});
                            sb.append(s5);
                        }
                        i += closeIndex + 1;
                    }
                }
            }
            text = sb.toString();
            charColors = new int[text.length()];
            int colorIndex = 0;
            for (int charIndex = 0; charIndex < charColors.length; charIndex++) {
                int[] colorRun = (int[]) colorRuns.get(colorIndex);
                charColors[charIndex] = colorRun[0];
                if (charIndex >= colorRun[1]) colorIndex++;
            }
        }
        dialogLines = wrapText(text, font, portraitIndex == -1 ? 230 : 228, '^');
        dialogLineCount = dialogLines.length;
        resetInput();
        Scene frDialog = new Scene(world, title, 0, 0, 240, 320) {
            private final Object callback = caller;

            public Image background = createBlankImage(-1341190322, 239, boxHeight);

            private final String label = title;

            private final boolean rightSide = isRight;

            public short tick;

            public int pageLine;

            public StringBuffer shown = new StringBuffer();

            public int charCount;

            private boolean hasMoreText() {
                // Pages hold 3 lines. dialogPage is the page number and pageLine the line within
                // it.
                int index = dialogPage * 3 + pageLine;
                return shown.length() < dialogLines[index].length();
            }

            public final void update() {
                if (isKeyPressed(16)) {
                    boolean lineUnfinished = (shown.length() < dialogLines[dialogPage * 3 + pageLine].length());
                    // With 7 lines the remainder is 1, giving 3 pages, and the last page shows
                    // only pageLine 0.
                    int remainder = dialogLineCount % 3;
                    boolean hasNextPage = dialogPage + 1 < (dialogLineCount / 3 + (remainder == 0 ? 0 : 1));
                    if (lineUnfinished) {
                        // Reveal the rest of the current page at once
                        pageLine = 2;
                        if (!hasNextPage)
                            pageLine = remainder == 0 ? 2 : remainder - 1;
                        int index = dialogPage * 3 + pageLine;
                        shown = new StringBuffer(dialogLines[index]);
                        charCount = shown.length();
                    } else if (hasNextPage) {
                        pageLine = 0;
                        charCount = 0;
                        shown.delete(0, shown.capacity());
                        dialogPage++;
                        tick = 0;
                    } else {
                        close();
                        GameWorld.charColors = null;
                        dialogPage = 0;
                        dialogLineCount = 0;
                        speaker = null;
                        dialogLines = null;
                        if (portraitIndex != -1)
                            playOnce(portraitIds[portraitIndex]);
                        if (callback != null) {
                            if (callback instanceof Actor)
                                ((Actor) callback).resumeScript();
                            else ((Scene) callback).handleEvent("talk", label, selectedIndex);
                        }
                        background = null;
                    }
                }
            }

            public final void paintContent(Graphics g1) {
                int color = g1.getColor();
                tick++;
                int index = dialogPage * 3 + pageLine;
                if (charCount == dialogLines[index].length() - 1 && pageLine < 2 && index + 1 < dialogLines.length) {
                    pageLine++;
                    shown.delete(0, shown.capacity());
                    charCount = 0;
                } else if (tick % 2 == 0 && charCount < dialogLines[index].length()) {
                    shown.append(dialogLines[index].charAt(charCount));
                    charCount++;
                }

                int offset = panelY;
                g1.drawImage(background, getX() + 0, getY() + offset, 0);
                g1.setColor(13524248);
                g1.drawRoundRect(getX() + 0, getY() + offset, 239, boxHeight - 1, 14, 14);
                g1.setColor(colorWhite);
                for (int j = 0; j < 3; j++) {
                    int lineIndex = dialogPage * 3 + j;
                    if (pageLine == j) {
                        if (GameWorld.charColors == null) {
                            g1.drawString(shown.toString(), getX() + 1 + 2, getY() + offset + lineHeight * j + 2, 0);
                        } else {
                            int colorStart = 0;
                            for (int l2 = 0; l2 < lineIndex; l2++)
                                colorStart += dialogLines[l2].length();
                            for (int i3 = 0; i3 < shown.length(); i3++) {
                                g1.setColor(GameWorld.charColors[i3 + colorStart]);
                                g1.drawChar(shown.charAt(i3), getX() + 1 + 2 + i3 * fontHeight, getY() + offset + lineHeight * j + 2, 0);
                            }

                        }
                    } else if (j < pageLine && lineIndex < dialogLines.length)
                        if (GameWorld.charColors == null) {
                            g1.drawString(dialogLines[lineIndex], getX() + 1 + 2, getY() + offset + lineHeight * j + 2, 0);
                        } else {
                            int colorStart = 0;
                            for (int j3 = 0; j3 < lineIndex; j3++)
                                colorStart += dialogLines[j3].length();
                            for (int l3 = 0; l3 < dialogLines[lineIndex].length(); l3++) {
                                g1.setColor(GameWorld.charColors[colorStart + l3]);
                                g1.drawChar(dialogLines[lineIndex].charAt(l3), getX() + 1 + 2 + l3 * fontHeight, getY() + offset + lineHeight * j + 2, 0);
                            }
                        }
                }
                hasMoreText();
                if (GameWorld.speaker != null) {
                    int nameBoxWidth = GameWorld.font.stringWidth(GameWorld.speaker) + 4;
                    int nameBoxX = getX() + (rightSide ? width - nameBoxWidth - 4 - 90 : 94);
                    if (GameWorld.portraitIndex == -1) nameBoxX = 0;
                    int nameBoxY = getY() + speakerBoxY;
                    drawRegionAnchored(g1, background, 0, 0, nameBoxWidth, rowHeight, 0, nameBoxX, nameBoxY, 0);
                    g1.setColor(13524248);
                    g1.drawRoundRect(nameBoxX, nameBoxY, nameBoxWidth, rowHeight, 8, 8);
                    g1.setColor(16762681);
                    g1.drawString(GameWorld.speaker, nameBoxX + 2, nameBoxY + 2, 0);
                }
                if (GameWorld.portraitIndex != -1) {
                    int portraitX = getX() + (rightSide ? 150 : 0);
                    int portraitBaseY = getY() + portraitY;
                    Image backgroundA = getImage(portraitIds[portraitIndex]);
                    Image backgroundB = getImage(portraitIds[portraitIndex]);
                    drawRegion(g1, backgroundB, 0, 0, backgroundA.getWidth(), backgroundA.getHeight(), rightSide ? 2 : 0, portraitX, portraitBaseY - 10, 0);
                }
                g1.setColor(color);
            }
        };
        world.addScene(frDialog);
        world.showScene(frDialog, false, false);
    }

    private void openUrl() {
        finished = true;
        try {
            this.connection.platformRequest("http://portal.example/more/games");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finished = true;
    }

    public final void showExitConfirm() {
        // The current state is kept in returnState before it is set to 100.
        returnState = currentState;
        currentState = 100;
        resetInput();
    }
}
