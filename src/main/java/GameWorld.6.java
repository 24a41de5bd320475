import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameWorld extends Canvas implements Runnable {
    public static String strPath = "/str";
    public static String binPath = "/bin";
    public static String animPath = "/a";
    public static String soundPath = "/s";
    public static String mapPath = "/map";
    public static String imagePath = "/i";
    public static String fontPath = "/f";
    public XConnection connection;
    public boolean cacheMissing;
    public static Font font;
    public static final int charSpacing;
    public static final int lineHeight;
    public static final int digitFont;
    public static final int maxSounds;
    public static int counter;
    public static int version;
    public static short luck;
    public static short statValue;
    public static short magic;
    public static short playerGold;
    public static short cellWidth;
    public static short cellHeight;
    public static short charisma;
    public static short minCellY;
    public static boolean optionFlag;
    public static boolean canContinue;
    public static boolean canLoadSave;
    public static int cameraX;
    public static int cameraY;
    public static int viewWidth;
    public static int viewHeight;
    public static byte viewOffsetX;
    public static byte viewOffsetY;
    public String[] buttonLabels2;
    public static Player[] players;
    public static String[] mediaTypes;
    public static byte[] audioLoaded;
    public static boolean soundEnabled;
    public static int currentTrack;
    public static int previousTrack;
    public static int loopCount;
    public static int volume;
    public static final String[] itemNames;
    public static int itemCount;
    public static byte[] levelBytes;
    public static int levelObjectCount;
    public static int pointCount;
    public static short[] pointsX;
    public static short[] objectSlots;
    public static int secondaryCount;
    public static short[] secondaryList;
    public static int stringCount;
    public static int triggerCount;
    public static short[] triggerIds;
    public static short[] triggerSizes;
    public static short[][] shortGrid;
    public static byte[][][] byteGrid;
    public static int layerGroupCount;
    public static short[][][] layerCells;
    public static short[] layerIds;
    private static int delayValue;
    public static boolean transitionActive;
    public static boolean transitionHidden;
    private static int cooldown;
    public static Actor transitionTarget;
    public static Image[] frameImages;
    public static FrameSprite[] frames;
    public static int spriteCount;
    public static int[] frameHeights;
    public static Actor[] objects;
    public static Actor[] visibleObjects;
    public static int visibleCount;
    public static int activeObjectCount;
    public static int maxObjects;
    public static int nextSpawnSlot;
    public static int spawnedCount;
    public static int tileShiftX;
    public static int tileShiftY;
    public static boolean doubleBuffered;
    public static short[][][] tileLayers;
    public static Image[] tileImages;
    public static byte[] tilesPerRow;
    public static boolean cameraFollow;
    public static boolean halfHeightTiles;
    public static int tileLayerCount;
    public static short[] sectionRows;
    public static short[] sectionCols;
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
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int bufferTilesY;
    public static int bufferTilesX;
    public static int cachedLeft;
    public static int cachedRight;
    public static int cachedTop;
    public static int cachedBottom;
    public static int rowsCount;
    public static int colsCount;
    public static int cellWidth2;
    public static int cellHeight2;
    public static int layer2Span;
    public static int scrollOffset;
    public static int scrollSpeed;
    public static int cameraFrozen;
    public static String[] frameImageNames;
    public static String[] tileImageNames;
    public static short[][] sectionImageIds;
    public static short currentSection;

    private static void loadSound(int index) {
        if (players[index] == null) {
            try {
                // The entry holds resourceOffset(index) - 1 bytes of audio, followed by one byte
                // that indexes mediaTypes and is kept in audioLoaded. A slot that already has a
                // player is left untouched.
                DataInputStream dis = openResourceAt(strPath, index);
                byte[] data = new byte[GameWorld.resourceOffset(index) - 1];
                dis.readFully(data);
                byte type = dis.readByte();
                audioLoaded[index] = type;
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                players[index] = Manager.createPlayer(bis, mediaTypes[type]);
                players[index].realize();
                VolumeControl vc = (VolumeControl)((Controllable)players[index]).getControl("VolumeControl");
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
        // A negative index is ignored and leaves the current track unchanged.
        if (index < 0) {
            return;
        }
        GameWorld.stopSound(previousTrack);
        GameWorld.loadSound(index);
        if (previousTrack != currentTrack) {
            previousTrack = currentTrack;
        }
        // Track bookkeeping is updated even when sound is disabled, so resetGame can restart the
        // looping track later.
        loopCount = count;
        currentTrack = index;
        if (!soundEnabled) {
            return;
        }
        try {
            // With a count of -1 the Player loops until stopped. A count of 0 is rejected by the
            // Player and ends up in logError.
            players[index].setLoopCount(count);
            players[index].start();
        } catch (Exception e) {
            GameWorld.logError(e);
        }
    }

    public static void playOnce(int index) {
        GameWorld.loadSound(index);
        // 400 is Player.STARTED, so a clip that is still playing is not restarted.
        if (!soundEnabled || players[index].getState() == 400) {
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
            // Closing and clearing the slot makes the next loadSound build a fresh player from the
            // resource.
            players[index].close();
            players[index] = null;
        } catch (Exception e) {
            GameWorld.logError(e);
        }
        System.currentTimeMillis();
    }

    public static void startGame() {
        // Stops and closes every player, leaving all slots null.
        for (int i = 0; i < players.length; ++i) {
            GameWorld.stopSound(i);
        }
    }

    public static void resetGame() {
        // Only a track started with loop count -1 (endless) is restarted.
        if (loopCount == -1) {
            GameWorld.playTrack(currentTrack, loopCount);
        }
    }

    private static void loadLevelData(DataInputStream in) throws Exception {
        // Stream order: two unsigned byte counts, then itemCount bytes, then a short count of
        // point shorts, then secondaryCount shorts, then a short count of string target indices,
        // then that many UTF strings, then the object records. Readers and writers must keep this
        // order.
        itemCount = in.readUnsignedByte();
        secondaryCount = in.readUnsignedByte();
        levelBytes = new byte[itemCount];
        for (int i = 0; i < itemCount; ++i) {
            levelBytes[i] = in.readByte();
        }
        pointCount = in.readShort();
        pointsX = new short[pointCount];
        for (short i = 0; i < pointCount; i = (short)(i + 1)) {
            pointsX[i] = in.readShort();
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
        // All indices come before all strings. String n goes to itemNames[indices[n]], so every
        // index must be below itemNames.length.
        while (i < stringCount) {
            String string = in.readUTF();
            int n = i++;
            itemNames[indices[n]] = string;
        }
        levelObjectCount = in.readShort();
        // There are four slots per level object. objects must already hold at least
        // levelObjectCount actors, and these fill slots 0 to levelObjectCount - 1.
        objectSlots = new short[levelObjectCount * 4];
        short i2 = 0;
        while (i2 < levelObjectCount) {
            objects[i2].readFrom(in, i2);
            ++i2;
        }
        activeObjectCount = levelObjectCount;
    }

    private static void clearSceneData() {
        GameWorld.itemCount = 0;
        GameWorld.levelBytes = null;
        GameWorld.levelObjectCount = 0;
        GameWorld.pointCount = 0;
        GameWorld.secondaryCount = 0;
        GameWorld.pointsX = null;
        GameWorld.objectSlots = null;
        secondaryList = null;
    }

    private static void clearLinkData() {
        GameWorld.triggerCount = 0;
        GameWorld.triggerIds = null;
        GameWorld.triggerSizes = null;
        GameWorld.shortGrid = null;
        GameWorld.byteGrid = null;
    }

    private static void loadTriggers(DataInputStream in) throws Exception {
        // Counts here are signed bytes, so each must stay within 0 to 127; a negative count throws
        // NegativeArraySizeException. Each inner record is b2 * 10 bytes, e.g. b2 = 3 reads 30
        // bytes.
        triggerCount = in.readByte();
        triggerIds = new short[GameWorld.triggerCount];
        triggerSizes = new short[GameWorld.triggerCount];
        shortGrid = new short[GameWorld.triggerCount][];
        byteGrid = new byte[GameWorld.triggerCount][][];
        int i = 0;
        while (i < GameWorld.triggerCount) {
            triggerIds[i] = in.readShort();
            byte b = in.readByte();
            triggerSizes[i] = (short)b;
            shortGrid[i] = new short[b];
            byteGrid[i] = new byte[b][];
            int k = 0;
            while (k < b) {
                shortGrid[i][k] = in.readShort();
                byte b2 = in.readByte();
                byteGrid[i][k] = new byte[b2 * 10];
                in.read(byteGrid[i][k]);
                ++k;
            }
            ++i;
        }
    }

    private static void loadLayers(DataInputStream in) throws Exception {
        layerGroupCount = in.readByte();
        layerCells = new short[GameWorld.layerGroupCount][][];
        layerIds = new short[GameWorld.layerGroupCount];
        int i = 0;
        while (i < layerCells.length) {
            layerIds[i] = in.readShort();
            short count = in.readShort();
            layerCells[i] = new short[count][];
            int j = 0;
            while (j < count) {
                // Each cell stores its leading byte in element 0, followed by the stated number of
                // shorts. Bytes 3 and 2, then shorts 10 and 20, give {3, 10, 20}.
                byte b = in.readByte();
                int length = in.readByte() + 1;
                layerCells[i][j] = new short[length];
                layerCells[i][j][0] = b;
                int k = 1;
                while (k < length) {
                    layerCells[i][j][k] = in.readShort();
                    ++k;
                }
                ++j;
            }
            ++i;
        }
    }

    public static void resetTransition() {
        cooldown = 0;
        delayValue = 5;
        transitionHidden = true;
        transitionActive = false;
        transitionTarget = null;
    }

    public static void startTransitionIn(Actor actor) {
        cooldown = 1;
        delayValue = 0;
        transitionHidden = false;
        transitionActive = true;
        transitionTarget = actor;
    }

    public static void startTransitionOut(Actor actor) {
        cooldown = 2;
        delayValue = 5;
        transitionHidden = false;
        transitionActive = true;
        transitionTarget = actor;
    }

    /**
     * An in-transition steps delayValue through 0, 1, 2, 3, 4 and ends at 5. An out-transition
     * steps through 5, 4, 3, 2, 1 and ends at 0. Each takes five painted frames, because it only
     * advances from paintTransition. transitionActive is cleared before onTransitionEnd, so the
     * callback can start another transition. transitionTarget must be non-null while active.
     */
    private static void updateTransition() {
        if (transitionActive) {
            if (cooldown == 1) {
                if (delayValue++ >= 4) {
                    transitionActive = false;
                    transitionTarget.onTransitionEnd();
                }
            } else if (delayValue-- <= 1) {
                transitionActive = false;
                transitionTarget.onTransitionEnd();
            }
        }
    }

    private void paintTransition(Graphics g) {
        if (transitionActive) {
            GameWorld.updateTransition();
        }
        // After an in-transition ends, delayValue stays 5 and transitionHidden stays false, so the
        // fixed 240x320 area keeps being filled black until resetTransition or an out-transition.
        // After an out-transition, delayValue is 0 and nothing is drawn.
        if (!transitionHidden) {
            GameWorld.drawWipe(g, 0, 0, 240, 320,
                    cooldown == 2,
                    Math.abs(delayValue));
        }
    }

    /**
     * Draws a black grid with line spacing 5 - level, so it gets denser as level rises; level 4
     * gives spacing 1, a solid cover. With dir false, level 5 or more fills and returns true, and
     * level below 1 draws nothing. With dir true, level above 3 fills, and level 0 or less draws
     * nothing and returns true. Every other case returns false.
     */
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
        GameWorld.frameHeights = null;
    }

    private static void clearImageSlot(int index) {
        if (frames == null) {
            return;
        }
        frames[index] = null;
    }

    public static void enterStage(int slotIndex) {
        if (frames == null || frames[slotIndex] == null) {
            return;
        }
        // Frees the pooled images this sprite lists, including ones other sprites also list. It
        // also drops the references held by actors of the same type, so System.gc can reclaim
        // them.
        FrameSprite sprite = frames[slotIndex];
        int i = 0;
        while (i < sprite.lookup.length) {
            int imageId = sprite.lookup[i];
            frameImages[imageId] = null;
            int j = 0;
            while (j < GameWorld.activeObjectCount) {
                if (objects[j].typeId == slotIndex) {
                    objects[j].frameImages = null;
                }
                ++j;
            }
            ++i;
        }
        System.gc();
    }

    public static FrameSprite getItem(int index) {
        try {
            DataInputStream d;
            // The first call reads the sprite count from binPath and sizes both tables from it.
            if (frames == null) {
                d = GameWorld.openResource(binPath);
                spriteCount = d.readShort();
                d.close();
                frames = new FrameSprite[spriteCount];
                frameHeights = new int[spriteCount];
            }
            // Slot 7 is redirected to the slot numbered by version whenever the two differ.
            if (index == 7 && version != index) {
                index = (short)version;
            }
            if (GameWorld.frames[index] == null) {
                d = GameWorld.openResource(new StringBuffer().append(animPath).append(index).toString());
                FrameSprite sprite = new FrameSprite();
                sprite.load(d);
                d.close();
                frames[index] = sprite;
                frameHeights[index] = sprite.version;
            }
            // Runs on every call, so images released by enterStage are reloaded the next time the
            // sprite is requested.
            GameWorld.loadFrameImages(index);
        } catch (Exception e) {
            new StringBuffer().append("!!").append(animPath).append(index).toString();
            GameWorld.logError(e);
        }
        // After an exception the result may be null.
        return frames[index];
    }

    private static void loadFrameImages(int slotIndex) {
        if (frameImages == null) {
            frameImages = new Image[frameImageNames.length];
        }
        FrameSprite sprite = frames[slotIndex];
        // Images load only when bit 0 of version is clear. Each pool entry is loaded once and
        // shared by every sprite that lists its id. A failed load is logged, leaves the entry
        // null, and is retried on the next call.
        if ((sprite.version & 1) == 0) {
            int i = 0;
            while (i < sprite.lookup.length) {
                int imageId = sprite.lookup[i];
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
        GameWorld.visibleCount = 0;
        GameWorld.activeObjectCount = 0;
        int i = 0;
        // The actors stay allocated and only their images and slots are cleared, unlike
        // clearObjects, which drops the tables.
        while (i < GameWorld.maxObjects) {
            objects[i].frameImages = null;
            objects[i].slotIndex = -1;
            ++i;
        }
    }

    private static void clearObjects() {
        GameWorld.visibleCount = 0;
        GameWorld.activeObjectCount = 0;
        GameWorld.visibleObjects = null;
        GameWorld.objects = null;
    }

    private static void allocateObjects() {
        GameWorld.visibleCount = 0;
        GameWorld.activeObjectCount = 0;
        GameWorld.objects = new Actor[GameWorld.maxObjects];
        GameWorld.visibleObjects = new Actor[GameWorld.maxObjects];
        int i = 0;
        while (i < maxObjects) {
            objects[i] = new Actor();
            objects[i].slotIndex = -1;
            ++i;
        }
        // Spawned actors are placed downward from here, so the first spawn lands in slot
        // maxObjects - 1. spawnedCount tracks them separately from activeObjectCount.
        GameWorld.nextSpawnSlot = GameWorld.maxObjects;
        GameWorld.spawnedCount = 0;
    }

    public static Actor spawnObject(int typeId, int kind, Actor parent) {
        GameWorld.getItem(typeId);
        --GameWorld.nextSpawnSlot;
        // spawned objects fill the slot table from the end downwards
        Actor actor = new Actor().spawn(nextSpawnSlot, typeId, kind);
        actor.parent = parent;
        // Only bit 4 of the parent's version is inherited, and parent must be non-null. getItem
        // runs first so the type's sprite and images are loaded.
        actor.spriteData.version = (parent.spriteData.version & 4) != 0 ? 4 : 0;
        actor.init();
        objects[nextSpawnSlot] = actor;
        ++GameWorld.spawnedCount;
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
        // Level objects keep their slot and are only re-flagged. Other entries are swapped toward
        // the end of the active range, and the active count drops by one. Either way the visible
        // list is rebuilt afterwards.
        if (index < levelObjectCount) {
            objects[index].setFlag(64, false);
            objects[index].setFlag(28, true);
        } else {
            int i = index;
            while (i < GameWorld.activeObjectCount && index < activeObjectCount) {
                if (objects[i].slotIndex > -1) {
                    objects[i + 1].slotIndex -= 1;
                    objects[i].slotIndex = -1;
                    objects[i].slotIndex = 0;
                    GameWorld.swapObjects(objects, i, i + 1);
                }
                ++i;
            }
            --GameWorld.activeObjectCount;
        }
        GameWorld.initScreen();
    }

    private static void collectVisibleObject(int index) {
        Actor actor = objects[index];
        // An actor is listed only if it holds a slot, lacks flag 80 and has sprite data.
        // initScreen clears and rebuilds the whole list each time.
        if (actor.slotIndex > -1 && !actor.hasFlag(80) && actor.spriteData != null) {
            visibleObjects[GameWorld.visibleCount] = actor;
            ++GameWorld.visibleCount;
        }
    }

    public static void initScreen() {
        GameWorld.visibleCount = 0;
        int i = 0;
        while (i < GameWorld.activeObjectCount) {
            GameWorld.collectVisibleObject(i);
            ++i;
        }
    }

    private static void clearTileData() {
        GameWorld.tilesPerRow = null;
        GameWorld.sectionRows = null;
        GameWorld.sectionCols = null;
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
            GameWorld.sectionRows = new short[GameWorld.tileLayerCount];
            GameWorld.sectionCols = new short[GameWorld.tileLayerCount];
            GameWorld.tileWidths = new byte[GameWorld.tileLayerCount];
            GameWorld.tileHeights = new byte[GameWorld.tileLayerCount];
            GameWorld.tileLayers = new short[GameWorld.tileLayerCount][][];
            int i = 0;
            while (i < GameWorld.tileLayerCount) {
                GameWorld.layerTypes[i] = in.readByte();
                // Columns are read before rows, but the grid is indexed [row][col].
                GameWorld.sectionCols[i] = in.readShort();
                GameWorld.sectionRows[i] = in.readShort();
                GameWorld.tileWidths[i] = in.readByte();
                GameWorld.tileHeights[i] = in.readByte();
                GameWorld.tileLayers[i] = new short[GameWorld.sectionRows[i]][GameWorld.sectionCols[i]];
                // the last layer is stored with one byte per cell
                if (i + 1 == GameWorld.tileLayerCount) {
                    int y = 0;
                    while (y < GameWorld.sectionRows[i]) {
                        int x = 0;
                        while (x < GameWorld.sectionCols[i]) {
                            // Signed read: byte values above 127 in the file come back negative in
                            // the short grid.
                            GameWorld.tileLayers[i][y][x] = in.readByte();
                            ++x;
                        }
                        ++y;
                    }
                } else {
                    int y = 0;
                    while (y < GameWorld.sectionRows[i]) {
                        int x = 0;
                        while (x < GameWorld.sectionCols[i]) {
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
        // At least three layers are required: layer 0 sets the map and tile size, and layer 2 the
        // second grid.
        GameWorld.mapRows = GameWorld.sectionRows[0];
        GameWorld.mapCols = GameWorld.sectionCols[0];
        GameWorld.tileWidth = GameWorld.tileWidths[0];
        GameWorld.tileHeight = GameWorld.tileHeights[0];
        GameWorld.mapPixelWidth = GameWorld.mapCols * GameWorld.tileWidth;
        GameWorld.mapPixelHeight = GameWorld.mapRows * GameWorld.tileHeight;
        GameWorld.rowsCount = GameWorld.sectionRows[2];
        GameWorld.colsCount = GameWorld.sectionCols[2];
        GameWorld.cellWidth2 = GameWorld.tileWidths[2];
        GameWorld.cellHeight2 = GameWorld.tileHeights[2];
        GameWorld.layer2Span = GameWorld.rowsCount * GameWorld.cellWidth2;
        // the back buffer covers the 240x320 screen rounded up plus one extra tile
        int extraPixels = 240 % tileWidth;
        // For 18-pixel tiles: 240 % 18 = 6, (246 / 18) * 18 = 234, plus 18 gives 252, i.e. 14
        // columns. For 16-pixel tiles it gives 256, one column beyond the screen.
        GameWorld.bufferWidth = (240 + extraPixels) / tileWidth * tileWidth + tileWidth;
        extraPixels = 320 % tileHeight;
        GameWorld.bufferHeight = (320 + extraPixels) / tileHeight * tileHeight + tileHeight;
        GameWorld.bufferTilesY = GameWorld.bufferHeight / tileHeight;
        GameWorld.bufferTilesX = GameWorld.bufferWidth / tileWidth;
        if (GameWorld.doubleBuffered) {
            GameWorld.backBuffer = Image.createImage(GameWorld.bufferWidth, GameWorld.bufferHeight);
            GameWorld.backGraphics = backBuffer.getGraphics();
            GameWorld.backGraphics.setColor(0);
            GameWorld.backGraphics.fillRect(0, 0, GameWorld.bufferWidth, GameWorld.bufferHeight);
        }
        GameWorld.loadTileImages();
        // drawGameHud finds visible columns and rows with these shifts. They agree with tileWidth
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
        // Forces the next paint to redraw the whole visible range into the back buffer.
        GameWorld.cameraFollow = true;
    }

    private static void loadTileImages() {
        GameWorld.tileImages = null;
        GameWorld.tileImages = new Image[GameWorld.sectionImageIds[GameWorld.currentSection].length];
        GameWorld.tilesPerRow = new byte[GameWorld.tileImages.length];
        int i = 0;
        while (i < GameWorld.tileImages.length) {
            try {
                short imageId = sectionImageIds[currentSection][i];
                // Consecutive entries with the same image id share one Image, so a sheet is
                // decoded once per run of repeats.
                if (i > 0 && sectionImageIds[currentSection][i - 1] == imageId) {
                    tileImages[i] = tileImages[i - 1];
                } else {
                    tileImages[i] = Image.createImage(new StringBuffer().append("/").append(tileImageNames[imageId]).toString());
                }
            } catch (IOException e) {
                new StringBuffer().append("/").append(tileImageNames[sectionImageIds[currentSection][i]]).toString();
                GameWorld.logError(e);
            }
            // Example: a 128-pixel-wide sheet with a tile width of 16 holds 8 tiles per row.
            tilesPerRow[i] = (byte)(tileImages[i].getWidth() / tileWidths[i]);
            ++i;
        }
    }

    private static void releaseTileData() {
        GameWorld.tileLayers = null;
        GameWorld.tileImages = null;
        GameWorld.sectionRows = null;
        GameWorld.sectionCols = null;
        GameWorld.tileWidths = null;
        GameWorld.tileHeights = null;
        GameWorld.backBuffer = null;
        GameWorld.backGraphics = null;
        System.gc();
    }

    private void drawGameHud(Graphics g) {
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int camX = cameraX;
        int camY = cameraY;
        int screenW = viewWidth;
        int screenH = viewHeight;
        // The range is clamped to the map. minRow divides by tileHeight while the other bounds
        // shift.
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
            if (cameraFollow) {
                cachedLeft = minCol;
                cachedRight = maxCol;
                cachedTop = minRow;
                cachedBottom = maxRow;
                GameWorld.drawTileLayer(backGraphics, cachedLeft, cachedTop, cachedRight, cachedBottom, true, 0, 0);
                cameraFollow = false;
            } else {
                // After the first full draw, only the columns or rows that entered the view since
                // the last frame are drawn into the back buffer, and the rest of it is reused.
                // Vertical strips use the column range already updated above.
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
            int wrapRightY = (camY + screenH) % bufferHeight;
            if (wrapRight > windowX) {
                if (wrapRightY > windowY) {
                    drawRegion(g, backBuffer, windowX, windowY, screenW, screenH,
                            0, viewOffsetX, 0 + viewOffsetY, 0);
                } else {
                    GameWorld.drawRegion(g, backBuffer, windowX, windowY, screenW, screenH - wrapRightY,
                            0, viewOffsetX, 0 + viewOffsetY, 0);
                    GameWorld.drawRegion(g, backBuffer, windowX, 0, screenW, wrapRightY,
                            0, 0, 0 + screenH - wrapRightY + viewOffsetY, 0);
                }
            } else if (wrapRightY > windowY) {
                GameWorld.drawRegion(g, backBuffer, windowX, windowY, screenW - wrapRight, screenH,
                        0, viewOffsetX, 0 + viewOffsetY, 0);
                GameWorld.drawRegion(g, backBuffer, 0, windowY, wrapRight, screenH,
                        0, viewOffsetX + screenW - wrapRight, 0 + viewOffsetY, 0);
            } else {
                GameWorld.drawRegion(g, backBuffer, windowX, windowY, screenW - wrapRight, screenH - wrapRightY,
                        0, viewOffsetX, 0 + viewOffsetY, 0);
                GameWorld.drawRegion(g, backBuffer, windowX, 0, screenW - wrapRight, wrapRightY,
                        0, 0, viewOffsetX + screenH - wrapRightY + viewOffsetY, 0);
                GameWorld.drawRegion(g, backBuffer, 0, windowY, wrapRight, screenH - wrapRightY,
                        0, viewOffsetX + screenW - wrapRight, 0 + viewOffsetY, 0);
                GameWorld.drawRegion(g, backBuffer, 0, 0, wrapRight, wrapRightY,
                        0, viewOffsetX + screenW - wrapRight, 0 + screenH - wrapRightY + viewOffsetY, 0);
            }
        } else {
            // Without a back buffer, the screen is cleared and the visible tiles are drawn
            // straight to g, offset by the camera and view offsets.
            GameWorld.fillScreen(g, 0);
            GameWorld.drawTileLayer(g, minCol, minRow, maxCol, maxRow, false,
                    camX + viewOffsetX, camY + viewOffsetY);
        }
        // These modes draw backBuffer directly, so they need doubleBuffered. Mode 1 moves left 14
        // pixels a frame and wraps after passing a full 240. Modes 2 and 4 accelerate to 16 pixels
        // a frame, downward or upward, and wrap at 320. Mode 3 slows to a stop without wrapping.
        if (cameraFrozen != 0) {
            if (cameraFrozen == 1) {
                scrollOffset -= 14;
                g.drawImage(backBuffer, scrollOffset, 0, 0);
                g.drawImage(backBuffer, scrollOffset + 240, 0, 0);
                if (scrollOffset + 240 < 0) {
                    scrollOffset = 0;
                }
            } else if (cameraFrozen == 2) {
                if (++scrollSpeed > 16) {
                    scrollSpeed = 16;
                }
                scrollOffset += scrollSpeed;
                g.drawImage(backBuffer, 0, scrollOffset - 320, 0);
                g.drawImage(backBuffer, 0, scrollOffset, 0);
                if (scrollOffset >= 320) {
                    scrollOffset = 0;
                }
            } else if (cameraFrozen == 4) {
                if (++scrollSpeed > 16) {
                    scrollSpeed = 16;
                }
                scrollOffset += scrollSpeed;
                g.drawImage(backBuffer, 0, -scrollOffset, 0);
                g.drawImage(backBuffer, 0, -scrollOffset + 320, 0);
                if (scrollOffset >= 320) {
                    scrollOffset = 0;
                }
            } else if (cameraFrozen == 3) {
                if (--scrollSpeed < 0) {
                    scrollSpeed = 0;
                }
                scrollOffset += scrollSpeed;
                g.drawImage(backBuffer, 0, scrollOffset - 320, 0);
                g.drawImage(backBuffer, 0, scrollOffset, 0);
            }
        }
        // Restores the clip size read on entry, anchored at 0,0.
        g.setClip(0, 0, clipW, clipH);
    }

}
