import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameWorld extends Canvas implements Runnable {
    public static String pathStr = "/str";
    public static String pathBin = "/bin";
    public static String pathA = "/a";
    public static String pathS = "/s";
    public static String pathMap = "/map";
    public static String pathI = "/i";
    public static String pathItbin = "/itbin";
    public static String pathF = "/f";
    public XConnection connection;
    public boolean paused;       // 暂停
    public boolean finished;
    public boolean active;
    public boolean running;
    public boolean dirty;
    public boolean cacheMissing;
    public static Font font;
    public static final int charSpacing;
    public static final int lineHeight;
    public static final int digitFont;
    public static final int maxSounds;
    public static Graphics graphics;
    public int state;
    public Sprite primarySprite;
    public Sprite secondarySprite;
    public static boolean ready;
    public static String statusText;
    public static Stage stage;
    public static int stageIndex;
    public static int areaIndex;
    public static boolean mapFlag;
    public static short[] tileIndices;
    public static byte mapMode;
    public static byte cameraClampMode;   // 镜头限制方式: 1=左, 2=右, 3=左上
    public static boolean cameraLocked;
    public static int[] cameraBounds;     // 镜头范围: 左, 上, 右, 下
    public static int cameraX;
    public static int cameraY;
    public static int musicBonus1;
    public static int musicBonus2;
    public static Sprite cameraTarget;
    public static int moveSpeeds1;
    public static int moveSpeeds2;
    public static int viewWidth;
    public static int viewHeight;
    public static int sizeA;
    public static int sizeB;
    private static boolean shaking;
    private static int shakeTimer;
    private static int shakeIndex;
    public static int frameCounter;
    public static byte shakeOffsetX;
    public static byte shakeOffsetY;
    private static int[][] moveOffsets;
    public String messageText;
    public boolean messageClosable;
    public boolean messageRepeatable;
    public boolean messageWaitKey;
    public int messageTimer;
    public int messageX;
    public int messageY;
    public int messageType;
    public int messageSpeed;
    public String[] messageLines;
    public static Sprite panelSprite;
    public static String[] optionLabels;
    public static int[] optionFrames;
    public static int optionSpacing;
    public static boolean musicEnabled;
    public static Sprite followTarget;
    public static boolean snapCamera;
    public static int mapWidth;
    public static int mapHeight;
    public static int cameraFreeze;
    public static int money;   // 金钱

    /**
     * Only the target, the lock flag and the bounds are cleared. followTarget and the camera
     * position keep their values.
     */
    private static void clearCameraTarget() {
        cameraTarget = null;
        cameraLocked = false;
        cameraBounds[0] = 0;
        cameraBounds[1] = 0;
        cameraBounds[2] = 0;
        cameraBounds[3] = 0;
    }

    /**
     * Both speed ramps restart at 1. Snapping resets the bounds to the full map width and one
     * screen height, moves the camera to the origin, and then positions it at once.
     */
    public static void setCameraTarget(Sprite target, boolean snap) {
        GameWorld.cameraTarget = target;
        GameWorld.snapCamera = snap;
        moveSpeeds1 = 1;
        moveSpeeds2 = 1;
        if (snap) {
            // The bottom bound is one screen height, so vertical travel stays on the first screen
            // until a lock sets a row.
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
        // Integer division snaps the top bound to a whole screen row. With viewHeight 320 and
        // player y 700 the top is 640. If that would run past the map, the row is pulled up so it
        // still spans a full viewHeight: mapHeight 800 gives top 480 and bottom 800.
        cameraBounds[1] = Sprite.player.y / viewHeight * viewHeight;
        cameraBounds[3] = cameraBounds[1] + viewHeight;
        if (cameraBounds[3] > mapHeight) {
            cameraBounds[3] = mapHeight;
            cameraBounds[1] = mapHeight - viewHeight;
        }
        cameraBounds[2] = mapWidth;
    }

    public static void lockCameraRight() {
        cameraBounds[1] = Sprite.player.y / viewHeight * viewHeight;
        // musicBonus1 holds the target x last set by updateCamera, so this must run after a camera
        // update.
        cameraBounds[2] = musicBonus1 + sizeA + 10;
        // The right bound is kept at least 16 pixels wider than the view: with viewWidth 240 it
        // becomes 256.
        if (cameraBounds[2] < viewWidth) {
            cameraBounds[2] = viewWidth + 16;
        }
        cameraLocked = true;
    }

    public static void lockCameraToTarget() {
        // lockCameraRow must run first, because only it sets cameraBounds[3]. lockCameraRight
        // rewrites cameraBounds[1] with the same value.
        lockCameraRow();
        lockCameraRight();
    }

    /**
     * The window reaches 120 pixels left of and 360 right of cameraX, and 160 above and 480 below
     * cameraY. The low edges are inclusive and the high edges exclusive.
     */
    public static boolean isNearCamera(int x, int y) {
        int localX = GameWorld.cameraX;
        int localY = GameWorld.cameraY;
        if (y < localY + 480 && y >= localY - 160 && x < localX + 360 && x >= localX - 120) {
            return true;
        }
        return false;
    }

    /**
     * index selects the row of moveOffsets used for the jitter, and timer sets how many frames it
     * lasts.
     */
    public static void startShake(int timer, int index) {
        shaking = true;
        GameWorld.shakeTimer = timer;
        GameWorld.shakeIndex = index;
        shakeOffsetX = 0;
        shakeOffsetY = 0;
    }

    private static void stopShake() {
        shaking = false;
        shakeTimer = 0;
        shakeOffsetY = 0;
        shakeOffsetX = 0;
    }

    /**
     * followTarget takes priority over cameraTarget. With neither set, the last tracked point in
     * musicBonus1/2 is kept and the step speed is 1.
     */
    public static void updateCamera(boolean immediate) {
        int speed = 1;
        if (followTarget != null) {
            musicBonus1 = followTarget.x;
            musicBonus2 = followTarget.y;
            speed = Math.abs(followTarget.speedX);
        } else if (cameraTarget != null) {
            musicBonus1 = cameraTarget.x;
            musicBonus2 = cameraTarget.y;
            // The vertical speed is used only when the target has no horizontal speed.
            if ((speed = Math.abs(cameraTarget.speedX)) == 0 && cameraTarget.speedY != 0) {
                speed = Math.abs(cameraTarget.speedY);
            }
        }
        // Once the stage count is used up and the player is in state 7, the bounds only tighten
        // toward the camera. Mode 1 raises the left bound to 16 pixels behind cameraX, mode 2
        // lowers the right bound to 16 past the screen's right edge, and mode 3 also raises the
        // top to cameraY. This stops the view from scrolling back.
        if (stage.remaining <= 0 && Sprite.player.state == 7) {
            if (cameraClampMode == 1) {
                if (cameraBounds[0] < cameraX - 16) {
                    cameraBounds[0] = cameraX - 16;
                }
                if (cameraBounds[0] < 0) {
                    cameraBounds[0] = 0;
                }
            } else if (cameraClampMode == 2) {
                if (cameraBounds[2] > cameraX + 240 + 16) {
                    cameraBounds[2] = cameraX + 240 + 16;
                }
                if (cameraBounds[2] > mapWidth) {
                    cameraBounds[2] = mapWidth;
                }
            } else if (cameraClampMode == 3) {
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
        // sizeA and sizeB offset the target so it sits at that point inside the view rather than
        // at its top-left corner.
        int targetX = musicBonus1 - sizeA;
        int targetY = musicBonus2 - sizeB;
        int left = cameraBounds[0];
        int right = cameraBounds[2];
        int top = cameraBounds[1];
        int bottom = cameraBounds[3];
        if (!immediate && cameraFreeze == 0) {
            // 平滑跟随, 速度逐帧递增
            if (targetX < left) {
                targetX = left;
            } else if (targetX >= right - viewWidth) {
                targetX = right - viewWidth;
            }
            if (cameraX < targetX) {
                // Each step is the target's speed plus a ramp that grows by 1 per frame and wraps
                // to 0 after 29. Speed 3 with ramp 5 moves 8 pixels. Reaching the target resets
                // the ramp so the next move starts slowly.
                cameraX += speed + moveSpeeds1;
                moveSpeeds1 = (moveSpeeds1 + 1) % 30;
                if (cameraX > targetX) {
                    cameraX = targetX;
                    moveSpeeds1 = 0;
                }
            } else if (cameraX > targetX) {
                cameraX -= speed + moveSpeeds1;
                moveSpeeds1 = (moveSpeeds1 + 1) % 30;
                if (cameraX < targetX) {
                    cameraX = targetX;
                    moveSpeeds1 = 0;
                }
            } else {
                cameraX = targetX;
                moveSpeeds1 = 0;
            }
            // The result is clamped again after stepping. Touching either bound also resets the
            // ramp.
            if (cameraX <= cameraBounds[0]) {
                cameraX = cameraBounds[0];
                moveSpeeds1 = 0;
            } else if (cameraX > cameraBounds[2] - viewWidth) {
                cameraX = cameraBounds[2] - viewWidth;
                moveSpeeds1 = 0;
            }
            if (targetY < top) {
                targetY = top;
            } else if (targetY >= bottom) {
                targetY = bottom;
            }
            if (cameraY < targetY) {
                // The vertical step uses a fixed base of 4 instead of the target's speed.
                cameraY += 4 + moveSpeeds2;
                moveSpeeds2 = (moveSpeeds2 + 1) % 30;
                if (cameraY > targetY) {
                    cameraY = targetY;
                    moveSpeeds2 = 0;
                }
            } else if (cameraY > targetY) {
                cameraY -= 4 + moveSpeeds2;
                moveSpeeds2 = (moveSpeeds2 + 1) % 30;
                if (cameraY < targetY) {
                    cameraY = targetY;
                    moveSpeeds2 = 0;
                }
            } else {
                cameraY = targetY;
                moveSpeeds2 = 0;
            }
            // The upper limit in this pass is 0. cameraBounds[1] acts only through the target
            // clamp above.
            if (cameraY <= 0) {
                cameraY = 0;
                moveSpeeds2 = 0;
            } else if (cameraY > bottom - viewHeight) {
                cameraY = bottom - viewHeight;
                moveSpeeds2 = 0;
            }
        } else {
            // The snap path clamps only to the left and top bounds. The right and bottom bounds
            // are not applied here.
            cameraX = musicBonus1 - sizeA;
            if (cameraX < left) {
                cameraX = left;
            }
            cameraY = musicBonus2 - sizeB;
            if (cameraY < top) {
                cameraY = top;
            }
        }
        if (shaking) {
            // 震屏: 偏移方向逐帧交替
            shakeTimer--;
            // The offset accumulates with a sign that flips every frame, so it jitters between 0
            // and minus the row's offset rather than drifting. For a row of (3, 0) and timer 6 it
            // runs -3, 0, -3, 0, -3, 0, -3. Java's -1 % 2 is -1, so the last frame also subtracts.
            shakeOffsetX += shakeTimer % 2 == 0 ? moveOffsets[shakeIndex][0] : -moveOffsets[shakeIndex][0];
            shakeOffsetY += shakeTimer % 2 == 0 ? moveOffsets[shakeIndex][1] : -moveOffsets[shakeIndex][1];
            // The timer started at t gives t + 1 shaking frames. stopShake zeroes both offsets so
            // no shift is left behind.
            if (shakeTimer < 0) {
                stopShake();
            }
        }
    }

    private void pauseGame() {
        paused = true;
        stopAudio();
        // Keys are cleared on both pause and resume so the press that caused the change is not
        // read again.
        clearKeys();
    }

    public final void resumeGame() {
        paused = false;
        // State 20 resumes without restarting audio.
        if (state != 20) {
            playAudio();
        }
        clearKeys();
    }

    private static void drawPauseScreen(Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setColor(0);
        // The text is drawn in black, then in white one pixel down and right, to give a shadow.
        // Anchor 17 is HCENTER | TOP.
        graphics.drawString("\u6e38\u620f\u6682\u505c", 120, 160, 17);
        graphics.setColor(16777215);
        graphics.drawString("\u6e38\u620f\u6682\u505c", 121, 161, 17);
        drawOverlay(graphics);
    }

    private void handlePauseInput() {
        if (isKeyPressed(64)) {
            resumeGame();
        }
    }

    public final void showMessage(String title, String text, String subText, boolean waitKey, boolean closable, int type) {
        this.messageWaitKey = waitKey;
        messageRepeatable = true;
        this.messageText = title;
        messageTimer = 0;
        this.messageType = type;
        int width = 128 - charSpacing;
        // The body is split at '^' and wrapped to the box width less an 8-pixel margin.
        messageLines = splitText(text, font, width - 8, '^');
        this.messageClosable = closable;
        if (type == 13) {
            // 类型13: 自下向上滚动
            messageX = 240 - (font.stringWidth(this.messageText) + 4) >> 1;
            // Type 13 starts at the bottom edge (y 320) and rises 5 pixels per update, so it
            // reaches 0 after 64 updates.
            messageY = 320;
            messageSpeed = 5;
            return;
        }
        messageX = 240 - (font.stringWidth(this.messageText) + 4) >> 1;
        messageY = 56 + lineHeight;
    }

    private void closeMessage() {
        messageText = null;
        messageRepeatable = false;
    }

    private void updateMessage() {
        if (messageType == 13) {
            messageTimer++;
            if (messageY > 0) {
                messageY -= messageSpeed;
                return;
            }
            // messageTimer counts from the first update, including the 64 scrolling ones, so the
            // message stays at the top for about 37 more updates before closing.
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
        // A key closes only messages that wait for a key and do not close by themselves.
        if (messageWaitKey && !messageClosable && isKeyPressed(16)) {
            closeMessage();
            clearKeys();
        }
    }

    private void drawMessage(Graphics graphics) {
        // messageRepeatable works as the visible flag, and closeMessage clears it.
        if (!messageRepeatable) {
            return;
        }
        font.stringWidth(messageText);
        if (messageType == 13) {
            // Type 13 blanks the whole screen. Other types clip to a 130x129 box at (55, 108).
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
            // Body lines start three line heights below messageY, one per line height, 20 pixels
            // left of the title.
            graphics.drawString(messageLines[line], messageX - 20, messageY + 3 * lineHeight + line * lineHeight, 0);
        }
        if (messageWaitKey) {
            drawSoftKeyBar(graphics);
            drawSoftKeyLabels(graphics);
        }
    }

    private static int panelWidth(int index) {
        loadResource(52);
        if (panelSprite == null) {
            panelSprite = new Sprite();
            panelSprite.load(0, 52, 0);
        }
        // Each layout record is 5 bytes: the width is at offset 1 and the height at offset 2, read
        // unsigned (0 to 255). Index 2 reads data[11] and data[12]. panelSprite is created once
        // and shared by both readers.
        return panelSprite.layout.data[1 + index * 5] & 0xff;
    }

    private static int panelHeight(int index) {
        loadResource(52);
        if (panelSprite == null) {
            panelSprite = new Sprite();
            panelSprite.load(0, 52, 0);
        }
        return panelSprite.layout.data[2 + index * 5] & 0xff;
    }

    public static void showStatusPanel(GameWorld lp) {
        int width = panelWidth(2);
        int height = panelHeight(2);
        Sprite cursorSprite = new Sprite().load(0, 52, 3);
        // The panel is centred on the 240x320 screen using the measured width and height.
        Dialog panel = new Dialog(lp, null, 240 - width >> 1, 320 - height >> 1, 240, 320) {
            public boolean tabFocused;
            public Sprite tabArrow;
            private final GameWorld world;
            private final Sprite cursor;

            {
                world = lp;
                cursor = cursorSprite;
                tabFocused = true;
                tabArrow = new Sprite().load(-1, 52, 26);
            }

            public final void handleInput() {
                if (tabFocused) {
                    if (GameWorld.isKeyPressed(8)) {
                        close();
                        GameWorld.showNextTab(world);
                        return;
                    }
                    if (GameWorld.isKeyPressed(4)) {
                        close();
                        GameWorld.showOptionsPanel(world, (String) null);
                        return;
                    }
                    if (GameWorld.isKeyPressed(64)) {
                        GameWorld.getInstance().getDialog().close();
                    }
                    return;
                }
                if (GameWorld.isKeyPressed(4)) {
                    selection--;
                    if (selection < 0) {
                        // The selection wraps within the five stat rows, 0 to 4.
                        selection = 4;
                        return;
                    }
                } else if (GameWorld.isKeyPressed(8)) {
                    selection++;
                    if (selection > 4) {
                        selection = 0;
                        return;
                    }
                } else if (GameWorld.isKeyPressed(48)) {
                    GameWorld.clearKeys();
                }
            }

            public final void paint(Graphics graphics) {
                Item[] equipment = Sprite.player.equipment;
                tabArrow.update();
                background.setAction(2, true);
                background.update();
                cursor.update();
                background.draw(graphics, getX() + 0, getY() + 0, false, false);
                tabArrow.draw(graphics, getX() + 0, getY() + 40, false, false);
                graphics.getColor();
                GameWorld.drawDigits(graphics, GameWorld.getImage(26), String.valueOf(Sprite.player.attack), "0123456789", 150, 98, GameWorld.maxSounds, 14, 0, -5, 2);
                GameWorld.drawDigits(graphics, GameWorld.getImage(26), String.valueOf(Sprite.player.defense), "0123456789", 150, 118, GameWorld.maxSounds, 14, 0, -5, 2);
                GameWorld.drawDigits(graphics, GameWorld.getImage(26), String.valueOf(Sprite.player.health), "0123456789", 150, 141, GameWorld.maxSounds, 14, 0, -5, 2);
                GameWorld.drawDigits(graphics, GameWorld.getImage(26), String.valueOf(Sprite.player.mana), "0123456789", 150, 161, GameWorld.maxSounds, 14, 0, -5, 2);
                GameWorld.drawDigits(graphics, GameWorld.getImage(26), String.valueOf(Sprite.player.agility), "0123456789", 150, 181, GameWorld.maxSounds, 14, 0, -5, 2);
                // There are five equipment slots, 25 pixels apart starting at x + 29. Empty slots
                // are skipped.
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
                    // The cursor moves 18 pixels per row, starting at y + 98.
                    cursor.draw(graphics, getX() + 69, getY() + 98 + selection * 18, false, false);
                }
            }
        };
        lp.addDialog(panel);
        lp.showDialog(panel, false, true);
    }

    public static void showOptionsPanel(GameWorld lp, String title) {
        int width = panelWidth(23);
        int height = panelHeight(23);
        Dialog panel = new Dialog(lp, title, 240 - width >> 1, 320 - height >> 1, 240, 320) {
            public Sprite itemSprite;
            public Sprite selectedItemSprite;
            public boolean tabFocused;
            public Sprite tabArrow;
            private final GameWorld world;

            {
                world = lp;
                itemSprite = new Sprite().load(0, 52, 0);
                selectedItemSprite = new Sprite().load(-1, 52, 1);
                tabFocused = true;
                tabArrow = new Sprite().load(-1, 52, 26);
            }

            public final void handleInput() {
                if (tabFocused) {
                    // Keys 8 and 4 switch between tabs: 8 goes to the status panel and 4 to the
                    // previous tab. The current panel is closed first so only one stays open.
                    if (GameWorld.isKeyPressed(8)) {
                        close();
                        GameWorld.showStatusPanel(world);
                        return;
                    }
                    if (GameWorld.isKeyPressed(4)) {
                        close();
                        GameWorld.showPrevTab(world, null, "");
                        return;
                    }
                    if (GameWorld.isKeyPressed(64)) {
                        close();
                        return;
                    }
                    // Key 48 moves focus from the tab into the list, and key 64 in the list moves
                    // it back.
                    if (GameWorld.isKeyPressed(48)) {
                        GameWorld.clearKeys();
                        tabFocused = false;
                    }
                    return;
                }
                if (GameWorld.isKeyPressed(4)) {
                    selection--;
                    if (selection < 0) {
                        // The selection wraps over all option labels.
                        selection = (short) (GameWorld.optionLabels.length - 1);
                        return;
                    }
                } else if (GameWorld.isKeyPressed(8)) {
                    selection++;
                    if (selection > GameWorld.optionLabels.length - 1) {
                        selection = 0;
                        return;
                    }
                } else {
                    if (GameWorld.isKeyPressed(48)) {
                        GameWorld.clearKeys();
                        switch (selection) {
                            case 0:
                                GameWorld.getInstance().getDialog().close();
                                // The current state is passed along in the argument array.
                                GameWorld.getInstance().changeState(10, true, true, false, new Object[]{new Integer(GameWorld.getInstance().state)});
                                return;
                            case 1:
                                GameWorld.getInstance().getDialog().close();
                                GameWorld.getInstance().changeState(6, true, true, false, new Object[]{new Integer(GameWorld.getInstance().state)});
                                return;
                            case 2:
                                // Music is toggled first so playAudio sees the new setting.
                                GameWorld.musicEnabled = !GameWorld.musicEnabled;
                                GameWorld.playAudio();
                                return;
                            case 3:
                                GameWorld.getInstance().getDialog().close();
                                GameWorld.getInstance().setState(10);
                                GameWorld.getInstance().changeState(4, true, true, true, null);
                                return;
                            case 4:
                                GameWorld.getInstance().getDialog().close();
                                GameWorld.getInstance().exitGame();
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    if (GameWorld.isKeyPressed(64)) {
                        GameWorld.clearKeys();
                        tabFocused = !tabFocused;
                    }
                }
            }

            public final void paint(Graphics graphics) {
                int color = graphics.getColor();
                graphics.setColor(16777215);
                background.setAction(23, false);
                background.update();
                background.draw(graphics, getX() + 0, getY() + 0, false, false);
                if (tabFocused) {
                    tabArrow.update();
                }
                tabArrow.draw(graphics, getX() + 0, getY() + 155, false, false);
                int top = getY() + 30;
                itemSprite.update();
                selectedItemSprite.update();
                for (int row = 0; row < GameWorld.optionLabels.length; row++) {
                    if (row == selection && !tabFocused) {
                        graphics.setColor(16776960);
                        selectedItemSprite.draw(graphics, 120, top + row * GameWorld.optionSpacing, 1, 17, false, false);
                    } else {
                        itemSprite.draw(graphics, 120, top + row * GameWorld.optionSpacing, 0, 17, false, false);
                        graphics.setColor(16777215);
                    }
                    // 音乐已开启时换用另一帧文字
                    if (GameWorld.optionLabels[row].endsWith("\u6253\u5f00\u97f3\u4e50") && GameWorld.musicEnabled) {
                        // optionFrames.length is used as the frame index: the frame just after the
                        // last listed one. Each frame is 82x18.
                        GameWorld.drawFrame(graphics, GameWorld.optionFrames.length, GameWorld.getImage(1), 120, top + row * GameWorld.optionSpacing + 4, 0, 17, 82, 18);
                    } else {
                        GameWorld.drawFrame(graphics, GameWorld.optionFrames[row], GameWorld.getImage(1), 120, top + row * GameWorld.optionSpacing + 4, 0, 17, 82, 18);
                    }
                }
                // The caller's colour is restored after the white and yellow text.
                graphics.setColor(color);
            }
        };
        lp.addDialog(panel);
        lp.showDialog(panel, false, true);
    }

    public static final void showItemPanel(GameWorld lp, boolean shop, int shopIndex, short[] itemIds, Object owner, String title) {
        int width = panelWidth(11);
        int height = panelHeight(11);
        Sprite cursorSprite = new Sprite().load(0, 52, 5);
        Dialog panel = new Dialog(lp, title, 240 - width >> 1, 320 - height >> 1, 240, 320) {
            public int rows;
            public int columns;
            public int cellSize;
            public int visibleRows;
            public int cursorRow;
            public int cursorColumn;
            private final boolean shopMode;
            private final int shopId;
            private final short[] shopItemIds;
            private final Object caller;
            private final String callerTitle;
            private final GameWorld world;
            private final Sprite cursor;

            {
                shopMode = shop;
                shopId = shopIndex;
                shopItemIds = itemIds;
                caller = owner;
                callerTitle = title;
                world = lp;
                cursor = cursorSprite;
                // The grid is 11 rows of 5 cells (55 slots), 25 pixels square, with 2 rows visible
                // at once.
                rows = 11;
                columns = 5;
                cellSize = 25;
                visibleRows = 2;
            }

            private Item[] currentItems() {
                if (shopMode) {
                    return GameWorld.getShopItems(shopId, shopItemIds);
                }
                return Sprite.player.getInventory();
            }

            public final void handleInput() {
                if (GameWorld.isKeyPressed(64)) {
                    close();
                    // The caller must be a Sprite or a Dialog. Any other non-null type fails the
                    // cast.
                    if (caller != null) {
                        if (caller instanceof Sprite) {
                            ((Sprite) caller).onPanelClosed();
                            return;
                        }
                        ((Dialog) caller).onEvent("tran", callerTitle, selection);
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
                        // The cell index is (scrollOffset + cursorRow) * columns + cursorColumn.
                        // Scroll 3, row 1, column 2 gives 22.
                        selection = (short) ((this.scrollOffset + cursorRow) * columns + cursorColumn);
                        return;
                    }
                    if (GameWorld.isKeyPressed(2)) {
                        cursorColumn++;
                        if (cursorColumn > columns - 1) {
                            cursorColumn = 0;
                        }
                        selection = (short) ((this.scrollOffset + cursorRow) * columns + cursorColumn);
                        return;
                    }
                    if (GameWorld.isKeyPressed(48)) {
                        GameWorld.clearKeys();
                        Item[] items = currentItems();
                        // A selected cell past the end of the list is an empty slot and is
                        // ignored.
                        if (selection < items.length) {
                            if (shopMode) {
                                // Shop items open the quantity panel in buy mode (1), and
                                // inventory items in sell mode (2).
                                GameWorld.showQuantityPanel(world, this, items[selection], 1, null);
                                return;
                            }
                            if (items[selection].price == 0) {
                                Notice.show(world, "\u65e0\u6cd5\u51fa\u552e", -1, 1, false, null, null);
                            }
                            GameWorld.showQuantityPanel(world, this, items[selection], 2, null);
                            return;
                        }
                    } else if (GameWorld.isKeyPressed(524288)) {
                        currentItems();
                        Object selected = null;
                    }
                }
            }

            // Moving below the last visible row scrolls down one row. Moving above row 0 scrolls
            // up, or at the top wraps to the last page: with 11 rows and 2 shown that is
            // scrollOffset 9, cursorRow 1. Going past row 10 wraps back to the top.
            private void clampScroll() {
                int shownRows = visibleRows < rows ? visibleRows : rows;
                if (cursorRow > shownRows - 1) {
                    scrollOffset++;
                    cursorRow = (byte) (shownRows - 1);
                }
                if (cursorRow < 0) {
                    if (scrollOffset > 0) {
                        cursorRow = 0;
                        scrollOffset--;
                    } else {
                        scrollOffset = (short) (rows - shownRows);
                        cursorRow = (short) (shownRows - 1);
                    }
                }
                if (scrollOffset + cursorRow > rows - 1) {
                    scrollOffset = 0;
                    cursorRow = 0;
                }
                selection = (short) ((scrollOffset + cursorRow) * columns + cursorColumn);
            }

            public final void paint(Graphics graphics) {
                Item[] items = currentItems();
                // item is null on an empty cell, and the price and info are then not drawn.
                Item item = selection < items.length ? items[selection] : null;
                background.setAction(11, false);
                int color = graphics.getColor();
                background.update();
                background.draw(graphics, getX() + 0, getY() + 0, false, false);
                cursor.update();
                graphics.setColor(9249800);
                graphics.drawString(new StringBuffer().append("").append(GameWorld.money).toString(), getX() + 125, getY() + 47, 0);
                if (item != null) {
                    graphics.setColor(15980955);
                    graphics.drawString(new StringBuffer().append("").append(item.price).toString(), getX() + 48, getY() + 47, 0);
                }
                graphics.setColor(16777215);
                GameWorld.drawItemGrid(graphics, items, getX() + 24, getY() + 78, visibleRows, rows, columns, cellSize, scrollOffset, true);
                // The cursor is drawn relative to the visible window (cursorRow), not the scrolled
                // row index.
                cursor.draw(graphics, getX() + 24 + cursorColumn * cellSize, getY() + 78 + cursorRow * cellSize, false, false);
                if (item != null) {
                    GameWorld.drawItemInfo(graphics, item, getX() + 25, getY() + 131 + 3, getWidth() - 30, 48);
                }
                graphics.setColor(color);
            }
        };
        lp.addDialog(panel);
        lp.showDialog(panel, false, true);
    }

    public static void showQuantityPanel(GameWorld lp, Dialog parentPanel, Item selectedItem, int panelMode, String title) {
        int width = panelWidth(6);
        int height = panelHeight(6);
        Dialog panel;
        (panel = new Dialog(lp, title, 240 - width >> 1, 320 - height >> 1, 240, 320) {
            public int holdTimer;
            private final int mode;
            private final Item item;
            private final GameWorld world;
            private final Dialog parent;
            private final String panelTitle;

            {
                mode = panelMode;
                item = selectedItem;
                world = lp;
                parent = parentPanel;
                panelTitle = title;
            }

            public final void handleInput() {
                if (GameWorld.isKeyPressed(4)) {
                    // Buying (mode 1) caps the quantity so the owned count plus the purchase stays
                    // at 99 or below: owning 40 allows at most 59. Modes 0 and 2 cap at the count
                    // held.
                    int max = mode != 2 && mode != 0 ? 99 - item.count : (int) item.count;
                    if (selection < max) {
                        selection++;
                    }
                    this.holdTimer = 0;
                    return;
                }
                if (GameWorld.isKeyPressed(8)) {
                    this.holdTimer = 0;
                    if (selection > 1) {
                        selection--;
                        return;
                    }
                } else if (GameWorld.isKeyHeld(4)) {
                    // 长按时连续增减
                    int max = mode != 2 && mode != 0 ? 99 - item.count : (int) item.count;
                    // A held key repeats only after more than 10 frames. A fresh press resets
                    // holdTimer, so each new press starts the delay again.
                    this.holdTimer++;
                    if (selection < max && this.holdTimer > 10) {
                        selection++;
                        return;
                    }
                } else if (GameWorld.isKeyHeld(8)) {
                    this.holdTimer++;
                    if (selection > 1 && this.holdTimer > 10) {
                        selection--;
                        return;
                    }
                } else {
                    if (GameWorld.isKeyPressed(48)) {
                        GameWorld.clearKeys();
                        if (mode == 1) {
                            // The total cost is price times quantity, checked before anything is
                            // deducted, so money never goes below zero here. Price 30 and quantity
                            // 4 needs 120.
                            if (GameWorld.money < item.price * selection) {
                                Notice.show(world, "\u91d1\u94b1\u4e0d\u8db3", -1, 1, false, null, null);
                            } else {
                                GameWorld.money -= item.price * selection;
                                Sprite.player.addItem(item.id, selection);
                                // The parent is notified only after a purchase succeeds.
                                parent.onEvent("number", panelTitle, (short) 0);
                            }
                        } else if (mode != 2 && mode == 0) {
                            Sprite.player.removeItem(item.id, selection);
                            if (parent != null) {
                                parent.close();
                            }
                        }
                        // The panel closes after a confirm whether or not the purchase went
                        // through.
                        close();
                        return;
                    }
                    if (GameWorld.isKeyPressed(64)) {
                        close();
                    }
                }
            }

            public final void paint(Graphics graphics) {
                background.setAction(6, false);
                background.update();
                int color = graphics.getColor();
                background.draw(graphics, getX() + 0, getY() + 0, false, false);
                graphics.setColor(9249800);
                GameWorld.drawString(graphics, "\u6570\u91cf", getX() + 17, getY() + 41, 0);
                GameWorld.drawString(graphics, new StringBuffer().append("").append(selection).toString(), getX() + 64, getY() + 40, 0);
                if (mode == 1) {
                    GameWorld.drawString(graphics, "\u4ef7\u683c", getX() + 17, getY() + 66, 0);
                    GameWorld.drawString(graphics, new StringBuffer().append("").append(item.price * selection).toString(), getX() + 50, getY() + 66, 0);
                } else if (mode == 2) {
                    GameWorld.drawString(graphics, "\u4ef7\u683c", getX() + 17, getY() + 66, 0);
                    // The shown value is half the total, with integer division: price 25 and
                    // quantity 3 shows 75 / 2 = 37.
                    GameWorld.drawString(graphics, new StringBuffer().append("").append(item.price * selection / 2).toString(), getX() + 50, getY() + 66, 0);
                }
                graphics.setColor(color);
            }
        }).selection = 1;
        lp.addDialog(panel);
        lp.showDialog(panel, false, false);
    }
}
