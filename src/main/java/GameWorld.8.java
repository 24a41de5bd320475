import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameWorld extends Canvas implements java.lang.Runnable {
    public static String strPath = "/str";

    public static String binPath = "/bin";

    public static String animPath = "/a";

    public static String soundPath = "/s";

    public static String mapPath = "/map";

    public static String imagePath = "/i";

    public static String fontPath = "/f";

    public XConnection connection;

    public boolean finished;

    public boolean active;

    public boolean running;

    public boolean dirty;

    public static Font font;

    public static final int charSpacing;

    public static final int lineHeight;

    public int frameCount2;

    public boolean inSaveMenu;

    public boolean fullScreen;

    public boolean runOnEnter;

    public boolean dirtyLayout;

    public static String playerName;

    public static boolean flagAC;

    public static int lastKey;

    public static short[] glyphOffsets;

    public static int frameDelay;

    public static ObjectList currentDialog;

    public static byte byteA;

    public String[] buttonLabels2;

    public boolean flagDb;

    public Scene[] listeners;

    public int itemCount2;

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

    public static boolean flagDq;

    public static int keyAltA;

    public static int keyAltB;

    private int target2;

    private String[] cachedStrings;

    private int codeLength;

    private int paramD;

    private int paramE;

    private int paramF;

    private boolean flagEi;

    private boolean autoScrolling;

    private int paramG;

    private static byte[] dotChars;

    private static String glyphChars;

    public static int glyphSize;

    public static int narrowCharWidth;

    public static int narrowWidth;

    public static int fontGlyphSize;

    public static int frameIndex;

    public static int[] colorTable;

    public static int frameCount;

    public static String speaker;

    public static String[] lines;

    public static int currentLine;

    public static int totalLines;

    public static int idx;

    public static final int layoutB;

    public static final int boxHeight;

    public static final int layoutD;

    public static final int layoutE;

    public static final int layoutF;

    public static final int[] keyCodes;

    public static int colorWhite;

    public static int[] charColors;

    public int prev;

    public final void selectItem(Scene frHolder4, boolean flag, boolean z) {
        if (z) {
            for (int i = 0; i < itemCount2; i++) {
                listeners[i].visible = false;
            }
        }
        frHolder4.visible = true;
        this.flagDb = flag;
    }

    public final Scene getTopItem() {
        // The last filled slot of listeners is the top item; with no items this returns null
        // instead of reading a slot.
        return this.itemCount2 >= 1 ? this.listeners[this.itemCount2 - 1] : null;
    }

    /**
     * Hides every listener except the target only when z is set; the target is shown either way.
     */
    public static void drawRegion(Graphics g, Image imgProto, int offsetX, int offsetY, int width, int height, int blockId, int x, int y, int anchor) {
        g.drawRegion(imgProto, offsetX, offsetY, width, height, blockId, x, y, anchor);
    }

    public static void drawRegionAnchored(Graphics g, Image imgProto, int offsetX, int offsetY, int width, int height, int blockId, int x, int y, int anchor) {
        // The packed anchor offset is split into two 16-bit halves: the high half is subtracted
        // from x and the low half, sign-extended through short, from y. The region is then drawn
        // with 20 (Graphics.TOP | Graphics.LEFT), because the offset has already been applied.
        int anchorOffset = FrameSprite.computeAnchor(anchor, blockId, width, height);
        g.drawRegion(imgProto, offsetX, offsetY, width, height, blockId, x - ((short) (anchorOffset >> 16) & 65535), y - (short) (anchorOffset & 65535), 20);
    }

    public static void drawFrame(Graphics g, int frameIndex, Image imgProto, int x, int y, int blockId, int anchor, int width, int height) {
        // A frame index of -1 means nothing is drawn.
        if (frameIndex == -1) return;
        // Frames are laid out row-major across the sheet. With a 96-pixel-wide image and width 32
        // there are 3 per row, so frame 4 sits at offsetX 32 and one row down.
        int framesPerRow = imgProto.getWidth() / width;
        int offsetX = frameIndex % framesPerRow * width;
        int offsetY = frameIndex / framesPerRow * height;
        drawRegionAnchored(g, imgProto, offsetX, offsetY, width, height, blockId, x, y, anchor);
    }

    public static void drawNumber(Graphics g, Image imgProto, String string, String chars, int x, int y, int charWidth, int charHeight, int anchor, int spacing, int minDigits) {
        StringBuffer sb = new StringBuffer();
        sb.append(string);
        // Left-pads with zeros up to minDigits, so "7" with minDigits 3 draws "007". Longer
        // strings are never cut.
        for (int z = sb.length(); z < minDigits; z++)
            sb.insert(0, "0");
        string = sb.toString();
        int digitCount = string.length();
        // The anchor box is charWidth * digitCount plus a single spacing, not one spacing per gap.
        int anchorOffset = FrameSprite.computeAnchor(anchor, 0, charWidth * digitCount + spacing, charHeight);
        int drawX = x - ((anchorOffset & -65536) >> 16);
        int drawY = y - (anchorOffset & 65535);
        for (int i = 0; i < digitCount; i++) {
            int charIndex = chars.indexOf(string.charAt(i));
            // Characters missing from chars draw nothing but still advance the pen, so columns
            // stay aligned.
            if (charIndex != -1)
                drawRegionAnchored(g, imgProto, charIndex * charWidth, 0, charWidth, charHeight, 0, drawX, drawY, 0);
            drawX += charWidth + spacing;
        }
    }

    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    public static void resetInput() {
        // Anything pressed this frame is reported as released, so a held key does not stay pressed
        // once input is reset.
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
        flagDq = false;
    }

    private static void pushKey(int code) {
        // Each entry is the whole key bitmask after the event, not the single key, so popping one
        // entry gives a complete state.
        keyQueue[queueTail] = code;
        queueTail = (queueTail + 1) % 32;
    }

    private static int popKey() {
        if (queueTail == queueHead) {
            // With nothing queued, the current bitmask is returned, so held keys stay down every
            // frame.
            return keyState;
        }
        int code = keyQueue[queueHead];
        queueHead = (queueHead + 1) % 32;
        return code;
    }

    private static void updateKeys() {
        int keys = popKey();
        // Pressed and released are edges against the previous frame's keysDown. A key both pressed
        // and released between two updates only counts if both states were queued.
        keysPressed = ~keysDown & keys;
        keysReleased = keysDown & ~keys;
        keysDown = keys;
        if (flagDq)
            repeatCount++;
        // A press within 6 updates of the previous one is appended to repeatQueue. After 6 updates
        // with no new press the sequence is cleared and counting stops.
        if (keysPressed != 0) {
            flagDq = true;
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
            flagDq = false;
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
        // Bits used: LEFT 1, RIGHT 2, UP 4, DOWN 8, FIRE 16, the two alternate keys 32 and 64.
        int mappedCode = 0;
        int keyCode2 = 0;
        try {
            // If getGameAction throws, keyCode2 stays 0 and only the raw-code checks below apply.
            keyCode2 = getGameAction(keyCode);
        } catch (Exception ex) {
            logError(ex);
        }
        switch (keyCode2) {
            case 6: // Canvas.DOWN
                mappedCode = 8;
                break;

            case 1: // Canvas.UP
                mappedCode = 4;
                break;

            case 2: // Canvas.LEFT
                mappedCode = 1;
                break;

            case 8: // Canvas.FIRE
                mappedCode = 16;
                break;

            case 5: // Canvas.RIGHT
                mappedCode = 2;
                break;
        }
        int keyCode3 = Math.abs(keyCode);
        // && binds tighter than ||, so codes 20 and 26 always return FIRE, while code 5 does so
        // only when no game action matched.
        if (mappedCode == 0 && keyCode3 == 5 || keyCode3 == 20 || keyCode3 == 26) {
            return 16;
        }
        if (keyCode3 == keyAltA) {
            return 32;
        }
        if (keyCode3 == keyAltB) {
            return 64;
        }
        // Numeric keypad and '*' / '#' keys
        if (mappedCode == 0) {
            switch (keyCode) {
                case 48:
                    mappedCode = (1 << 0) << 16;
                    break;

                case 49:
                    mappedCode = (1 << 0) << 12;
                    break;

                case 50:
                    mappedCode = (1 << 2) << 0;
                    break;

                case 51:
                    mappedCode = (1 << 0) << 13;
                    break;

                case 52:
                    mappedCode = (1 << 0) << 0;
                    break;

                case 54:
                    mappedCode = (1 << 1) << 0;
                    break;

                case 55:
                    mappedCode = (1 << 0) << 14;
                    break;

                case 56:
                    mappedCode = (1 << 3) << 0;
                    break;

                case 57:
                    mappedCode = (1 << 0) << 15;
                    break;

                case 35:
                    mappedCode = (1 << 4) << 16;
                    break;

                case 42:
                    mappedCode = (1 << 3) << 16;
                    break;
            }
        }
        return mappedCode;
    }

    public static String[] wrapText(String text, Font font, int width, char separator) {
        ObjectList v = new ObjectList();
        StringBuffer sb = new StringBuffer();
        // The default name literal is replaced by playerName, two characters at a time. The step
        // is skipped when playerName holds that same literal instance.
        if (playerName != "艾亚") {
            int x;
            while ((x = text.indexOf("艾亚")) != -1) {
                sb.append(text.substring(0, x) + playerName);
                text = text.substring(x + 2);
            }
            sb.append(text);
            text = sb.toString();
        }
        try {
            // An extra separator is appended so the final line is always flushed by the loop.
            String str = text + separator;
            int i = 0;
            int t = 0;
            for (int j = 0; j < str.length(); j++) {
                char c1 = str.charAt(j);
                boolean limit = c1 == separator;
                // Wide characters count as break points, so text without spaces can still wrap
                // between any two characters.
                if ((c1 == ' ' || c1 == ',') && isSingleByte(c1) || limit || !isSingleByte(c1)) i = j;
                boolean limitWidth = font.stringWidth(str.substring(t, j + 1)) > width;
                // On overflow the line ends before the overflowing character, which then starts
                // the next line. On a separator the separator itself is dropped.
                if (limitWidth || limit) {
                    if (limitWidth) i = j;
                    v.add(str.substring(t, i));
                    if (limit) t = i + 1;
                    else t = i;
                }
            }
        } catch (Exception ex) {
            // On an exception, the lines gathered so far are still returned.
            logError(ex);
        }
        String[] ts = new String[v.size];
        v.copyTo(ts);
        return ts;
    }

    private void setupScroll(String s, int rgb, int paramC, int win_w, int h1, int h2, boolean auto2, boolean flag) {
        target2 = paramC;
        cachedStrings = wrapText(s, font, win_w, '^');
        paramD = win_w;
        paramE = h1;
        // Content height reserves one blank line. With 4 lines at lineHeight 16, codeLength is 80.
        codeLength = (cachedStrings.length + 1) * lineHeight;
        paramF = h2;
        autoScrolling = auto2;
        paramG = rgb;
        flagEi = flag;
    }

    private void scrollByKey() {
        int vel = paramF;
        // UP scrolls back by paramF, stopping at 0. DOWN only scrolls when the content is taller
        // than the view, and stops at codeLength - paramE.
        if (isKeyPressed(4) && target2 > 0) {
            target2 -= vel;
            if (target2 <= 0) {
                target2 = 0;
            }
        } else if (isKeyPressed(8) && codeLength > paramE) {
            target2 += vel;
            if (isAtScrollEnd()) target2 = codeLength - paramE;
        }
    }

    private void autoScroll() {
        if (autoScrolling) {
            target2 += paramF;
            if (isAtScrollEnd()) target2 = codeLength - paramE;
        }
    }

    private boolean isAtScrollEnd() {
        return target2 >= codeLength - paramE;
    }

    private void drawScrollText(Graphics g, int x, int y) {
        // The scrollbar is proportional. With a view of 100 and content of 200 the bar is 50 tall,
        // and at target2 50 it starts 25 down.
        int barh = paramE * paramE / codeLength;
        int bary = paramE * target2 / codeLength;
        g.setClip(x, y, paramD, paramE);
        g.setColor(paramG);
        for (int i = 0; i < cachedStrings.length; i++) {
            int t = -target2 + i * lineHeight;
            g.drawString(cachedStrings[i], x, y + t, 0);
        }
        // The bar is hidden when the text fits or when flagEi is set.
        if (codeLength > paramE && !flagEi) {
            g.setColor(9605778);
            g.fillRect(x + paramD - 2, y, 1, paramE + 1);
            g.setColor(2257151);
            g.fillRect(x + paramD - 2, y + bary, 1, barh);
        }
        // The clip is reset to the full 240x320 screen, not to the clip active before the call.
        g.setClip(0, 0, 240, 320);
    }

    private static void logError(Exception e) {
        e.printStackTrace();
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
        // Any pointer release drops every held key.
        releaseKeys(keyState);
    }

    public static Image createBlankImage(int color, int w, int h) {
        int[] p1 = new int[w * h];
        for (int i = 0; i < p1.length; i++)
            p1[i] = color;
        // alpha is processed, so the color's top byte acts as transparency.
        return Image.createRGBImage(p1, w, h, true);
    }

    private static void loadFontData(String src2) throws Exception {
        DataInputStream s2 = new DataInputStream("".getClass().getResourceAsStream(src2));
        // Resource layout: UTF character list, glyph size byte, bitmap length int, then the
        // bitmap. Each glyph takes glyphSize rows of 2 bytes; size 12 gives 24 bytes per glyph.
        String charlist = s2.readUTF();
        fontGlyphSize = s2.readByte();
        glyphSize = fontGlyphSize;
        narrowCharWidth = fontGlyphSize;
        // Characters below U+00FF advance half a glyph; all other characters advance a full glyph.
        narrowWidth = fontGlyphSize / 2;
        byte[] bitmap = new byte[s2.readInt()];
        s2.read(bitmap);
        s2.close();
        glyphChars = charlist;
        dotChars = bitmap;
    }

    public static void drawInt(Graphics gc, int s1, int x, int y, int anch) {
        drawTextImpl(gc, String.valueOf(s1), x, y, anch, false, false);
    }

    public static void drawText(Graphics gc, String s1, int x, int y, int anch) {
        drawTextImpl(gc, s1, x, y, anch, false, false);
    }

    private static void drawTextImpl(Graphics gc, String s1, int x, int y, int anch, boolean flag, boolean flag2) {
        if (anch != 0) {
            int l2 = measureText(s1);
            int c1 = FrameSprite.computeAnchor(anch, 0, l2, lineHeight);
            x -= (short) (c1 >> 16) & 65535;
            y -= (short) (c1 & 65535);
        }
        if (flag) {
            for (int i3 = 0; i3 < s1.length(); i3++) {
                char c2 = s1.charAt(i3);
                boolean narrow = isSingleByte(c2);
                // In this mode wide glyphs are drawn 2 pixels lower than narrow ones.
                if (drawGlyph(gc, c2, x, y + (narrow ? 0 : 2))) {
                    x += narrow ? narrowWidth : narrowCharWidth;
                    continue;
                }
                x += font.charWidth(c2);
            }
            // frameIndex moves once per call, so successive calls shift the row colors by one and
            // wrap at frameCount.
            if (flag2) {
                frameIndex++;
                if (frameIndex >= frameCount) {
                    frameIndex = 0;
                }
            }
            return;
        }
        for (int i2 = 0; i2 < s1.length(); i2++) {
            char c = s1.charAt(i2);
            boolean flag3 = isSingleByte(c);
            if (drawGlyphLine(gc, c, x, y)) {
                x += flag3 ? narrowWidth : narrowCharWidth;
            } else {
                x += font.charWidth(c);
            }
        }
    }

    private static boolean isSingleByte(char b) {
        // The comparison is strict, so U+00FF itself counts as wide.
        if (b < 'ÿ') return true;
        return false;
    }

    private static int measureText(String s1) {
        int l2 = 0;
        for (int i1 = 0; i1 < s1.length(); i1++) {
            char c1 = s1.charAt(i1);
            // Characters missing from the glyph list are measured with the system font, matching
            // the fallback used when drawing.
            if (glyphChars.indexOf(c1) == -1) {
                l2 += font.charWidth(c1);
            } else if (isSingleByte(c1)) {
                l2 += narrowWidth;
            } else {
                l2 += narrowCharWidth;
            }
        }

        return l2;
    }

    private static boolean drawGlyphLine(Graphics gc, char ch, int x, int y) {
        int l1 = 0;
        int i1 = glyphChars.indexOf(ch);
        // indexOf returning -1 makes the offset negative, which selects the system-font fallback
        // and returns false.
        if ((l1 = i1 * (glyphSize << 1)) < 0) {
            gc.drawChar(ch, x, y, 0);
            return false;
        }
        for (int i = 0; i < glyphSize; i++) {
            for (int x2 = 0; x2 < glyphSize; x2++) {
                // Row bits are read most-significant first: the first byte holds columns 0 to 7,
                // the second holds columns 8 to 15. Glyphs wider than 16 are therefore not
                // covered.
                if (x2 < 8) {
                    if ((1 << 7 - x2 & dotChars[l1 + (i << 1)]) != 0) gc.drawLine(x + x2, y, x + x2, y);
                } else if ((1 << 15 - x2 & dotChars[l1 + (i << 1) + 1]) != 0)
                    gc.drawLine(x + x2, y, x + x2, y);
            }
            y++;
        }

        return true;
    }

    private static boolean drawGlyph(Graphics gc, char c, int x, int y) {
        int l1 = 0;
        int i1 = glyphChars.indexOf(c);
        if ((l1 = i1 * (glyphSize << 1)) < 0) {
            gc.drawChar(c, x, y, 0);
            return false;
        }
        for (int i = 0; i < glyphSize; i++) {
            for (int x1 = 0; x1 < glyphSize; x1++) {
                if (x1 < 8) {
                    if ((1 << 7 - x1 & dotChars[l1 + (i << 1)]) != 0) {
                        // The color depends on the row plus frameIndex, through 12 entries of
                        // colorTable.
                        gc.setColor(colorTable[(i + frameIndex) % 12]);
                        gc.drawLine(x1 + x, i + y, x1 + x, i + y);
                    }
                } else if ((1 << 15 - x1 & dotChars[l1 + (i << 1) + 1]) != 0) {
                    gc.setColor(colorTable[(i + frameIndex) % 12]);
                    gc.drawLine(x1 + x, i + y, x1 + x, i + y);
                }
            }

        }

        return true;
    }

    public static void showDialog(GameWorld g, String s1, String s2, int portrait, final boolean isRight, final Object o, final String s) {
        if (keyCodes == null) {
            // idx -1 means no portrait. The text then wraps at 230 instead of 228, and the speaker
            // box moves to x 0.
            idx = -1;
        } else {
            idx = portrait;
        }
        currentLine = 0;
        if (s1 != null) {
            if (playerName != "艾亚" && s1.equals("艾亚"))
                speaker = playerName;
            else speaker = s1;
        }
        // Splits {cRRGGBB} color tags out of the text into per-character colors
        if (s2.indexOf('{') != -1 && s2.indexOf('}') != -1) {
            ObjectList v1 = new ObjectList();
            StringBuffer sb = new StringBuffer();
            int pos = 0;
            int cur = 0;
            if (s2.indexOf('{') != 0) {
                String s3 = s2.substring(0, s2.indexOf('{'));
                v1.add(new int[]{colorWhite, s3.length() - 1});
                sb.append(s3);
                cur = s3.length();
                pos = cur - 1;
            }
            for (int i = pos; i < s2.length(); i++) {
                char c1 = s2.charAt(i);
                if (c1 == '{') {
                    String s4 = s2.substring(i + 1);
                    int len = s4.indexOf('}');
                    char c2 = s4.charAt(0);
                    if (len != -1) {
                        if (c2 == 'c') {
                            int rgb = Integer.parseInt(s4.substring(1, len), 16);
                            if (rgb < 0) rgb = 16777215;
                            String s5 = s4.indexOf('{') == -1 ? s4.substring(len + 1, s4.length()) : s4.substring(len + 1, s4.indexOf('{'));
                            cur += s5.length();
                            v1.add(new int[]{rgb, cur - 1});
                            sb.append(s5);
                        }
                        // Tags not starting with 'c' are skipped without adding text. A tag's run
                        // ends at the next '{'.
                        i += len + 1;
                    }
                }
            }
            s2 = sb.toString();
            charColors = new int[s2.length()];
            int colorIndex = 0;
            // Expands the runs into one color per visible character. Its indices must line up with
            // the concatenated wrapped lines.
            for (int y = 0; y < charColors.length; y++) {
                int[] i1 = (int[]) v1.get(colorIndex);
                charColors[y] = i1[0];
                if (y >= i1[1]) colorIndex++;
            }
        }
        lines = wrapText(s2, font, idx == -1 ? 230 : 228, '^');
        totalLines = lines.length;
        resetInput();
        Scene frDialog = new Scene(g, s, 0, 0, 240, 320) {
            private final Object callback = o;

            public Image background = createBlankImage(-1341190322, 239, boxHeight);

            private final String label = s;

            private final boolean rightSide = isRight;

            public short tick;

            public int column;

            public StringBuffer shown = new StringBuffer();

            public int charCount;

            private boolean hasMoreText() {
                // Pages hold 3 lines. currentLine is the page number and column the line within
                // it.
                int index = currentLine * 3 + column;
                return shown.length() < lines[index].length();
            }

            public final void update() {
                if (isKeyPressed(16)) {
                    boolean flag = (shown.length() < lines[currentLine * 3 + column].length());
                    // With 7 lines the remainder is 1, giving 3 pages, and the last page shows
                    // only column 0.
                    int remainder = totalLines % 3;
                    boolean flagE = currentLine + 1 < (totalLines / 3 + (remainder == 0 ? 0 : 1));
                    // FIRE first completes the page, then turns to the next page, and on the last
                    // page closes the dialog, clears the shared dialog state and notifies the
                    // callback.
                    if (flag) {
                        // Reveal the rest of the current page at once
                        column = 2;
                        if (!flagE)
                            column = remainder == 0 ? 2 : remainder - 1;
                        int index = currentLine * 3 + column;
                        shown = new StringBuffer(lines[index]);
                        charCount = shown.length();
                    } else if (flagE) {
                        column = 0;
                        charCount = 0;
                        shown.delete(0, shown.capacity());
                        currentLine++;
                        tick = 0;
                    } else {
                        close();
                        GameWorld.charColors = null;
                        currentLine = 0;
                        totalLines = 0;
                        speaker = null;
                        lines = null;
                        if (idx != -1)
                            playSound(keyCodes[idx]);
                        if (callback != null) {
                            if (callback instanceof Actor)
                                ((Actor) callback).endTalk();
                            else ((Scene) callback).handleEvent("talk", label, anchorX);
                        }
                        background = null;
                    }
                }
            }

            public final void paintContent(Graphics g1) {
                int color = g1.getColor();
                tick++;
                int index = currentLine * 3 + column;
                // A line is revealed one character every 2 ticks. The next line starts when
                // charCount reaches length - 1, and earlier lines are drawn in full from lines.
                if (charCount == lines[index].length() - 1 && column < 2 && index + 1 < lines.length) {
                    column++;
                    shown.delete(0, shown.capacity());
                    charCount = 0;
                } else if (tick % 2 == 0 && charCount < lines[index].length()) {
                    shown.append(lines[index].charAt(charCount));
                    charCount++;
                }

                int offset = layoutB;
                g1.drawImage(background, getX() + 0, getY() + offset, 0);
                g1.setColor(13524248);
                g1.drawRoundRect(getX() + 0, getY() + offset, 239, boxHeight - 1, 14, 14);
                g1.setColor(colorWhite);
                for (int j = 0; j < 3; j++) {
                    int i1 = currentLine * 3 + j;
                    if (column == j) {
                        if (GameWorld.charColors == null) {
                            g1.drawString(shown.toString(), getX() + 1 + 2, getY() + offset + lineHeight * j + 2, 0);
                        } else {
                            int k2 = 0;
                            // The sum of the preceding line lengths gives this line's start in
                            // charColors. Each colored character advances by the fixed
                            // charSpacing.
                            for (int l2 = 0; l2 < i1; l2++)
                                k2 += lines[l2].length();
                            for (int i3 = 0; i3 < shown.length(); i3++) {
                                g1.setColor(GameWorld.charColors[i3 + k2]);
                                g1.drawChar(shown.charAt(i3), getX() + 1 + 2 + i3 * charSpacing, getY() + offset + lineHeight * j + 2, 0);
                            }

                        }
                    } else if (j < column && i1 < lines.length)
                        if (GameWorld.charColors == null) {
                            g1.drawString(lines[i1], getX() + 1 + 2, getY() + offset + lineHeight * j + 2, 0);
                        } else {
                            int l1 = 0;
                            for (int j3 = 0; j3 < i1; j3++)
                                l1 += lines[j3].length();
                            for (int l3 = 0; l3 < lines[i1].length(); l3++) {
                                g1.setColor(GameWorld.charColors[l1 + l3]);
                                g1.drawChar(lines[i1].charAt(l3), getX() + 1 + 2 + l3 * charSpacing, getY() + offset + lineHeight * j + 2, 0);
                            }
                        }
                }
                hasMoreText();
                if (GameWorld.speaker != null) {
                    int k = GameWorld.font.stringWidth(GameWorld.speaker) + 4;
                    // The speaker box is sized to the name plus 4 and placed at 94 from the left,
                    // or mirrored from the right edge.
                    int x1 = getX() + (rightSide ? width - k - 4 - 90 : 94);
                    if (GameWorld.idx == -1) x1 = 0;
                    int y1 = getY() + layoutF;
                    drawRegionAnchored(g1, background, 0, 0, k, layoutE, 0, x1, y1, 0);
                    g1.setColor(13524248);
                    g1.drawRoundRect(x1, y1, k, layoutE, 8, 8);
                    g1.setColor(16762681);
                    g1.drawString(GameWorld.speaker, x1 + 2, y1 + 2, 0);
                }
                if (GameWorld.idx != -1) {
                    int i = getX() + (rightSide ? 150 : 0);
                    int j1 = getY() + layoutD;
                    Image backgroundA = getImage(keyCodes[idx]);
                    Image backgroundB = getImage(keyCodes[idx]);
                    // Transform 2 mirrors the portrait when it sits on the right at x 150.
                    drawRegion(g1, backgroundB, 0, 0, backgroundA.getWidth(), backgroundA.getHeight(), rightSide ? 2 : 0, i, j1 - 10, 0);
                }
                g1.setColor(color);
            }
        };
        g.addListener(frDialog);
        g.selectItem(frDialog, false, false);
    }

    private void openUrl() {
        finished = true;
        try {
            ((MIDlet) this.connection).platformRequest("http://portal.example/more/games");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finished = true;
    }

    public final void saveStateAndSwitch() {
        // The previous frameCount2 is kept in prev before it is set to 100.
        prev = frameCount2;
        frameCount2 = 100;
        resetInput();
    }
}
