/*
 * Builds the game's modal scenes as anonymous Scene subclasses: a step-by-step controls tutorial,
 * playback of one actor animation, a yes/no message box, a score tally and cross-faded text pages.
 * Each factory copies its arguments into final fields in an instance initializer, then hands the
 * scene to world.addScene and world.showScene. update reads keys each tick and paintContent draws,
 * and several scenes also advance their timers inside paintContent. A finished scene calls close
 * and resumes its callback actor's script, and each scene reuses the inherited selectedIndex field
 * for its own purpose.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Screens {
    /**
     * Computed once when the class is initialised, from whatever GameWorld.fontHeight holds then;
     * e.g. fontHeight 12 gives leftColumnWidth 36, rightColumnX 282, rightColumnStart 37 and
     * rowHeight 14.
     */
    public static final int leftColumnWidth = GameWorld.fontHeight * 3;
    public static final int rightColumnX = 320 - leftColumnWidth - 2;
    public static final int rightColumnStart = leftColumnWidth + 1;
    public static final int rowHeight = GameWorld.fontHeight + 2;
    /**
     * Set by showTextPages and cleared only by that scene's finish.
     */
    public static boolean textPagesActive;

    // Step-by-step controls tutorial; each step waits for its key and plays the move.
    public static void showControlsTutorial(GameWorld world, Object callbackArg, String titleArg) {
        GameWorld.resetInput();
        // Flag 8 set here is cleared again when the tutorial reaches the attack step or is
        // skipped.
        Actor.player.setFlag(8, true);
        Scene scene;
        (scene = new Scene(world, titleArg, 0, 0, 240, 320) {
            // Counts update ticks spent waiting while the player performs action 14.
            public int waitTicks;
            // Current step: 0 to 8 each wait for one key, 9 triggers the ending block, and 10
            // means the tutorial has ended.
            public int phase;
            public String message;
            // True while the move just triggered is playing; during that time no step reads keys
            // and paintContent draws nothing.
            public boolean waiting;
            // Hint actor from resource 20, given a new animation per step and drawn at the
            // player's screen position.
            public Actor actor;
            private final Object callbackObj;
            private final String titleText;

            {
                this.callbackObj = callbackArg;
                this.titleText = titleArg;
                this.waitTicks = 0;
                this.message = "";
                this.actor = (new Actor()).spawn(-1, 20, 0);
            }

            public final void update() {
                // A wait ends in one of two ways: for action 14, set in phase 5, once more than 10
                // ticks have passed and the player is at or below groundY, with posY snapped back
                // to the ground; for every other action, once the player's animation is done. Both
                // paths return the player to action 0 and stop target movement.
                if (this.waiting) {
                    if (Actor.player.action == 14) {
                        ++this.waitTicks;
                        if (Actor.player.posY >= Actor.player.groundY && this.waitTicks > 10) {
                            Actor.player.posY = Actor.player.groundY;
                            this.waiting = false;
                            this.waitTicks = 0;
                            Actor.player.setAction(0);
                            Actor.player.movingToTarget = false;
                        }
                    } else if (Actor.player.animationDone) {
                        Actor.player.setAction(0);
                        Actor.player.movingToTarget = false;
                        this.waiting = false;
                        this.waitTicks = 0;
                    }
                } else if (this.phase == 0) {
                    // Every step follows one pattern: show its prompt, wait for one key bit, start
                    // the move, advance phase, enter waiting, reset the scroll position to 120 and
                    // switch the hint actor's animation. The branches are exclusive, so at most
                    // one step runs per tick.
                    this.message = "请按数字键2进行角色向上移动。";
                    if (GameWorld.isKeyPressed(4)) {
                        // Moves 20 above the ground line; the later steps move 40 left, 20 right
                        // and 20 below the ground line.
                        Actor.player.setTarget(Actor.player.posX, Actor.player.groundY - 20, 4, 1);
                        ++this.phase;
                        this.waiting = true;
                        this.selectedIndex = 120;
                        this.actor.setAnimation(1, true);
                    }
                } else if (this.phase == 1) {
                    this.message = "按数字键4进行角色向左移动。";
                    if (GameWorld.isKeyPressed(1)) {
                        Actor.player.setTarget(Actor.player.posX - 40, Actor.player.groundY, 4, 1);
                        ++this.phase;
                        this.waiting = true;
                        this.selectedIndex = 120;
                        this.actor.setAnimation(2, true);
                    }
                } else if (this.phase == 2) {
                    this.message = "按数字键6进行角色向右移动。";
                    if (GameWorld.isKeyPressed(2)) {
                        Actor.player.setTarget(Actor.player.posX + 20, Actor.player.groundY, 4, 1);
                        ++this.phase;
                        this.waiting = true;
                        this.selectedIndex = 120;
                        this.actor.setAnimation(3, true);
                    }
                } else if (this.phase == 3) {
                    this.message = "按数字键8进行角色向下移动。";
                    if (GameWorld.isKeyPressed(8)) {
                        Actor.player.setTarget(Actor.player.posX, Actor.player.groundY + 20, 4, 1);
                        ++this.phase;
                        this.waiting = true;
                        this.selectedIndex = 120;
                        this.actor.setAnimation(6, true);
                    }
                } else if (this.phase == 4) {
                    this.message = "按数字键5进行普通攻击。";
                    // Attacks are enabled and flag 8 is cleared on every tick of this step, until
                    // key 16 arrives.
                    GameWorld.attackEnabled = true;
                    Actor.player.setFlag(8, false);
                    if (GameWorld.isKeyPressed(16)) {
                        Actor.player.setAction(3);
                        ++this.phase;
                        this.waiting = true;
                        this.selectedIndex = 120;
                        this.actor.setAnimation(5, true);
                    }
                } else if (this.phase == 5) {
                    this.message = "按数字3键使用震地攻击。";
                    if (GameWorld.isKeyPressed(8192)) {
                        // Action 14 is the one the waiting branch times with waitTicks and groundY
                        // rather than animationDone.
                        Actor.player.setAction(14);
                        ++this.phase;
                        this.waiting = true;
                        this.selectedIndex = 120;
                        this.actor.setAnimation(4, true);
                    }
                } else if (this.phase == 6) {
                    this.message = "按数字键1释放乱舞。";
                    if (GameWorld.isKeyPressed(4096)) {
                        Actor.player.setAction(24);
                        ++this.phase;
                        this.waiting = true;
                        this.selectedIndex = 120;
                        this.actor.setAnimation(7, true);
                    }
                } else if (this.phase == 7) {
                    this.message = "按数字7键发动火箭头槌。";
                    if (GameWorld.isKeyPressed(16384)) {
                        Actor.player.setAction(22);
                        ++this.phase;
                        this.waiting = true;
                        this.selectedIndex = 120;
                        this.actor.setAnimation(8, true);
                    }
                } else if (this.phase == 8) {
                    this.message = "按数字9键使用挑动切割。";
                    if (GameWorld.isKeyPressed(32768)) {
                        Actor.player.setAction(18);
                        ++this.phase;
                        this.waiting = true;
                        this.selectedIndex = 120;
                        // The final step marks the hint actor with hit instead of changing its
                        // animation.
                        this.actor.hit = true;
                    }
                }

                // Skipping also cancels any wait, so the end block below runs in this same frame,
                // and gives the hero back the control that the start took.
                if (GameWorld.isKeyPressed(64)) {
                    this.waiting = false;
                    this.phase = 9;
                    Actor.player.setFlag(8, false);
                }

                // Runs once: phase goes on to 10, so later ticks match no branch. The player is
                // reset to action 0 on the ground before the callback actor's script resumes and
                // the scene closes.
                if (!this.waiting && this.phase == 9) {
                    this.waiting = false;
                    Actor.player.setAction(0);
                    Actor.player.posY = Actor.player.groundY;
                    ++this.phase;
                    if (this.callbackObj != null && this.callbackObj instanceof Actor) {
                        ((Actor) this.callbackObj).resumeScript();
                    }

                    GameWorld.resetInput();
                    this.close();
                }

            }

            public final void paintContent(Graphics graphics) {
                int color = graphics.getColor();
                // Draws only between moves, so the prompt band and hint actor vanish while waiting
                // is true.
                if (!this.waiting) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, GameWorld.fontHeight * 2);
                    graphics.setColor(GameWorld.colorWhite);
                    // The outline starts one pixel left of the screen and is 241 wide, so its side
                    // edges fall just outside the 240-wide screen.
                    graphics.drawRect(-1, 0, 241,

                            GameWorld.fontHeight * 2);
                    // Shift binds looser than minus, so y is (2h - h) >> 1, half a font height;
                    // e.g. fontHeight 16 puts the text at y 8 in the 32-high band. selectedIndex
                    // holds the text's x position.
                    graphics.drawString(this.message, this.selectedIndex, 0 + (GameWorld.fontHeight * 2 - GameWorld.fontHeight >> 1), 0);
                    this.actor.updateFrame();
                    // The hint actor follows the player, converted from world to screen
                    // coordinates by subtracting the camera.
                    this.actor.drawAt(graphics, Actor.player.posX - GameWorld.cameraX, Actor.player.posY - GameWorld.cameraY, false, false);
                    graphics.setColor(color);
                    // Scroll the hint text leftwards, wrapping around to the right edge.
                    this.selectedIndex = (short) (this.selectedIndex - 3);
                    // Wraps once the whole string has left the screen: from x 120 with a 200-pixel
                    // message, 107 frames of -3 reach -201, -201 + 200 < 0, and x restarts at 240
                    // on the right edge.
                    if (this.selectedIndex + GameWorld.font.stringWidth(this.message) < 0) {
                        this.selectedIndex = 240;
                    }

                    graphics.setClip(0, 0, 240, 320);
                }

            }
        }).selectedIndex = 120;
        // selectedIndex, the hint's x, is set to 120 on the new scene just above, so the scroll
        // starts mid-screen.
        world.addScene(scene);
        world.showScene(scene, false, true);
    }

    /**
     * Shows ownerActor's current animation centred on the 240x320 screen until it finishes, then
     * resumes the callback actor's script and closes; with releaseImagesFlag set it also drops the
     * frame images used by that actor's sprite type.
     */
    public static void showActorAnimation(GameWorld world, Actor ownerActor, boolean releaseImagesFlag, Object callbackArg, String titleArg) {
        GameWorld.resetInput();
        Scene scene = new Scene(world, titleArg, 0, 0, 240, 320) {
            private final Actor actor;
            private final Object callbackObj;
            private final boolean clearSlots;

            {
                this.actor = ownerActor;
                this.callbackObj = callbackArg;
                this.clearSlots = releaseImagesFlag;
            }

            // Input is ignored; the scene ends only when the animation is done.
            public final void update() {
            }

            public final void paintContent(Graphics graphics) {
                // The animation advances once per paint, so playback speed follows the paint rate.
                if (this.actor != null && !this.actor.animationDone) {
                    this.actor.updateFrame();
                    this.actor.drawAt(graphics, 120, 160, false, false);
                } else {
                    ((Actor) this.callbackObj).resumeScript();
                    // The callback's script resumes just before this close; callbackObj is cast
                    // without a check, so it must be an Actor.
                    this.close();
                    if (this.clearSlots) {
                        // Nulls each GameWorld.frameImages entry listed in the sprite's imageIds,
                        // dropping these references once the animation is over.
                        FrameSprite sprite = GameWorld.frames[this.actor.typeId];

                        for (int i = 0; i < sprite.imageIds.length; i++) {
                            GameWorld.frameImages[sprite.imageIds[i]] = null;
                        }
                    }

                }
            }
        };
        world.addScene(scene);
        world.showScene(scene, false, true);
    }

    /**
     * Yes/no box. Mode 0 accepts both keys, mode 1 only key 48, mode 2 only key 64.
     * selectedIndex stores the choice: 1 for key 48, 0 for key 64.
     */
    public static void showMessageBox(GameWorld world, String body, int resultVariable, int keyMode, boolean multilineFlag, Object callbackArg, String titleArg) {
        // wrapText splits the body for a width of 120 with '^' passed as its separator argument,
        // even when only the single-line layout is drawn.
        String[] wrappedLines = GameWorld.wrapText(body, GameWorld.font, 120, '^');
        // Height fits the text plus 8 pixels; e.g. 3 wrapped lines at fontHeight 16 give 56, while
        // single-line mode gives 24.
        int boxHeight = multilineFlag
                ? wrappedLines.length * GameWorld.fontHeight + 8
                : GameWorld.fontHeight + 8;
        // Shift binds looser than minus, so y is (320 - boxHeight) >> 1, centring the box
        // vertically; e.g. boxHeight 56 puts it at 132. x 56, the 127-wide box and text centred at
        // x + 64 put the text at 120, the screen's middle.
        Scene scene = new Scene(world, titleArg, 56, 320 - boxHeight >> 1, 240, 320) {
            private final int mode;
            private final Object callback;
            private final int resultSlot;
            private final String title;
            private final boolean multiline;
            private final int textBoxHeight;
            private final String[] lines;
            private final String text;

            {
                this.mode = keyMode;
                this.callback = callbackArg;
                this.resultSlot = resultVariable;
                this.title = titleArg;
                this.multiline = multilineFlag;
                this.textBoxHeight = boxHeight;
                this.lines = wrappedLines;
                this.text = body;
            }

            public final void update() {
                // Set once a key accepted by the current mode is read; the answer itself goes into
                // selectedIndex.
                byte answered = 0;
                if (this.mode == 0) {
                    if (GameWorld.isKeyPressed(48)) {
                        this.selectedIndex = 1;
                        answered = 1;
                    } else if (GameWorld.isKeyPressed(64)) {
                        this.selectedIndex = 0;
                        answered = 1;
                    }
                } else if (this.mode == 1) {
                    if (GameWorld.isKeyPressed(48)) {
                        this.selectedIndex = 1;
                        answered = 1;
                    }
                } else if (this.mode == 2 && GameWorld.isKeyPressed(64)) {
                    this.selectedIndex = 0;
                    answered = 1;
                }

                if (answered != 0) {
                    // Closing comes first; the answer is then written to its variable slot before
                    // the callback's script resumes, so the script sees it.
                    this.close();
                    if (this.callback != null && this.callback instanceof Actor) {
                        // An index of -1 means the answer is not recorded in GameWorld.variables.
                        if (this.resultSlot != -1) {
                            GameWorld.variables[this.resultSlot] = this.selectedIndex;
                        }

                        ((Actor) this.callback).resumeScript();
                    }

                    // A key-48 answer to a box titled newGame starts scene 10 as a new game; mode
                    // 2 never reaches this because it only sets 0.
                    if (this.selectedIndex == 1) {
                        if (this.title != null && this.title.equals("newGame")) {
                            GameWorld.getGame().startingNewGame = true;
                            GameWorld.getGame().startScene(10, true, true, true, null);
                        }
                    }
                }
            }

            public final void paintContent(Graphics graphics) {
                int color = graphics.getColor();
                // The whole screen is wiped before the box is drawn on top.
                GameWorld.drawWipe(graphics, 0, 0, 240, 320, true, 2);
                if (this.multiline) {
                }

                graphics.setColor(0);
                graphics.fillRect(this.getX() + 0, this.getY(), '\u007f', this.textBoxHeight);
                graphics.setColor(GameWorld.colorWhite);
                graphics.drawRect(this.getX() + 0, this.getY(), '\u007f', this.textBoxHeight);
                graphics.setColor(GameWorld.colorWhite);
                if (this.multiline) {
                    for (int i = 0; i < this.lines.length; i++) {
                        graphics.drawString(this.lines[i], this.getX() + 64, this.getY() + i * GameWorld.fontHeight, Graphics.TOP | Graphics.HCENTER);
                    }
                } else {
                    graphics.drawString(this.text, this.getX() + 64, this.getY(), Graphics.TOP | Graphics.HCENTER);
                }

                // Icons match the accepted keys: drawHudIcon1 appears with key 48 and drawHudIcon4
                // with key 64.
                if (this.mode == 0) {
                    GameWorld.drawHudIcon1(graphics);
                    GameWorld.drawHudIcon4(graphics);
                } else if (this.mode == 1) {
                    GameWorld.drawHudIcon1(graphics);
                } else if (this.mode == 2) {
                    GameWorld.drawHudIcon4(graphics);
                }

                graphics.setColor(color);
            }
        };
        world.addScene(scene);
        world.showScene(scene, false, false);
    }

    // Score tally: base score, health bonus, extra bonus and running total are revealed one by one.
    public static void showScoreTally(GameWorld world, Actor callbackActor, String titleArg) {
        // Created once and drawn as the background of every tally frame.
        Image image = GameWorld.createBlankImage(2130706432, 240, 320);
        // Row actors come from resource 18; title, health, bonus and subtotal rows have looping
        // turned off, while the hero (animation 2) and marker (animation 3) keep their default
        // looping.
        Actor titleActor;
        (titleActor = (new Actor()).spawn(-1, 18, 0)).looping =
                false;
        Actor heroActor = (new Actor()).spawn(-1, 18, 2);
        titleActor.looping = false;
        Actor healthRowActor;
        (healthRowActor = (new Actor()).spawn(-1, 18, 1)).looping = false;
        Actor bonusActor;
        (bonusActor = (new Actor()).spawn(-1, 18, 1)).looping = false;
        Actor subtotalRowActor;
        (subtotalRowActor = (new Actor()).spawn(-1, 18, 1)).looping = false;
        // The marker actor is never advanced; its frames 3, 5, 6, 7 and 8 are drawn directly with
        // drawFrame.
        Actor markerActor = (new Actor()).spawn(-1, 18, 3);
        subtotalRowActor.looping = false;
        Scene scene = new Scene(world, titleArg, 0, 0, 240, 320) {
            public int frame;
            public int bob;
            public boolean rising;
            public int baseScore;
            public int healthScore;
            public int bonusScore;
            public int subtotal;
            public int total;
            private final Actor callback;
            private final Image backgroundImage;
            private final Actor titleSprite;
            private final Actor heroSprite;
            private final Actor markerSprite;
            private final Actor bannerSprite;
            private final Actor bonusSprite;
            private final Actor totalSprite;

            {
                this.callback = callbackActor;
                this.backgroundImage = image;
                this.titleSprite = titleActor;
                this.heroSprite = heroActor;
                this.markerSprite = markerActor;
                this.bannerSprite = healthRowActor;
                this.bonusSprite = bonusActor;
                this.totalSprite = subtotalRowActor;
                this.rising = true;
                this.baseScore = 20000;
                // Worked example: health 50 and maxCombo 12 give 5000 and 1200, so subtotal is
                // 20000 + 5000 + 1200 = 26200, and total is the existing GameWorld.score plus
                // that.
                this.healthScore = Actor.player.health * 100;
                this.bonusScore = GameWorld.maxCombo * 100;
                this.subtotal = this.baseScore + this.healthScore + this.bonusScore;
                this.total = GameWorld.score + this.subtotal;
            }

            // Commits total to GameWorld.score and zeroes maxCombo, so the combo bonus is counted
            // once, then closes and resumes the callback's script.
            private void finish() {
                GameWorld.maxCombo = 0;
                GameWorld.score = this.total;
                GameWorld.resetInput();
                this.close();
                if (this.callback != null && this.callback instanceof Actor) {
                    this.callback.resumeScript();
                }
            }

            public final void update() {
                // The first press jumps the timeline to frame 100, past every reveal step; the
                // next press, or frame 150 in paint, finishes. Sounds tied to exact frames such as
                // 26 or 80 are skipped by the jump.
                if (GameWorld.isKeyPressed(80)) {
                    if (this.frame < 100) {
                        this.frame = 100;
                    } else {
                        this.finish();
                    }
                }
            }

            // frame advances once per paint and drives the reveal: each row appears after frame
            // 15, 35 or 55, its marker five frames later and its number ten frames later, then the
            // total marker after 75 and its number after 76.
            public final void paintContent(Graphics graphics) {
                int y = 70;
                graphics.drawImage(this.backgroundImage, 0, 0, 0);
                int color = graphics.getColor();
                graphics.setColor(GameWorld.colorWhite);
                if (this.frame == 1) {
                    // playOnce fires only when frame equals an exact value, so each sound plays
                    // once.
                    GameWorld.playOnce(2);
                }

                this.titleSprite.updateFrame();
                this.titleSprite.drawAt(graphics, 0, 70, false, false);
                if (this.frame > 15) {
                    if (this.frame == 16) {
                        GameWorld.playOnce(2);
                    }

                    this.heroSprite.updateFrame();
                    this.heroSprite.drawAt(graphics, 52 + this.bob, y - 1, false, false);
                    this.markerSprite.drawFrame(graphics, 52, y + 6, 3, 0, false, false);
                    // bob sweeps 0 to 31 and back, moving the hero between x 52 and 83: it rises
                    // until it passes 30, then falls until it reaches 0.
                    if (this.rising) {
                        ++this.bob;
                        if (this.bob > 30) {
                            this.rising = false;
                        }
                    } else {
                        --this.bob;
                        if (this.bob <= 0) {
                            this.rising = true;
                        }
                    }

                    // Whenever a row is drawn the y steps have already placed it: hero 70, health
                    // 116, bonus 146, subtotal 176, total 206 with its number at 222.
                    y += 46;
                    this.bannerSprite.updateFrame();
                    this.bannerSprite.drawAt(graphics, 0, y, false, false);
                    if (this.frame > 20) {
                        this.markerSprite.drawFrame(graphics, 0, y, 5, 0, false, false);
                    }

                    if (this.frame > 25) {
                        if (this.frame == 26) {
                            GameWorld.playOnce(3);
                        }

                        // The health score is drawn with digits from image 24 at x 100, six pixels
                        // below the row's top.
                        GameWorld.drawNumber(graphics, GameWorld.getImage(24), (new StringBuffer()).append(this.healthScore).append("").toString(), "0123456789", 100, y + 6, GameWorld.digitWidth, 8, 20, 0, 4);
                    }
                }

                y += 30;
                if (this.frame > 35) {
                    if (this.frame == 36) {
                        GameWorld.playOnce(2);
                    }

                    this.bonusSprite.updateFrame();
                    this.bonusSprite.drawAt(graphics, 0, y, false, false);
                    if (this.frame > 40) {
                        this.markerSprite.drawFrame(graphics, 0, y, 6, 0, false, false);
                    }

                    if (this.frame > 45) {
                        if (this.frame == 46) {
                            GameWorld.playOnce(3);
                        }

                        GameWorld.drawNumber(graphics, GameWorld.getImage(24), (new StringBuffer()).append(this.bonusScore).append("").toString(), "0123456789", 100, y + 6, GameWorld.digitWidth, 8, 20, 0, 4);
                    }
                }

                y += 30;
                if (this.frame > 55) {
                    if (this.frame == 56) {
                        GameWorld.playOnce(2);
                    }

                    this.totalSprite.updateFrame();
                    this.totalSprite.drawAt(graphics, 0, y, false, false);
                    if (this.frame > 60) {
                        this.markerSprite.drawFrame(graphics, 0, y, 7, 0, false, false);
                    }

                    if (this.frame > 65) {
                        if (this.frame == 66) {
                            GameWorld.playOnce(3);
                        }

                        GameWorld.drawNumber(graphics, GameWorld.getImage(24), (new StringBuffer()).append("").append(this.subtotal).toString(), "0123456789", 100, y + 6, GameWorld.digitWidth, 8, 20, 0, 4);
                    }
                }

                y += 30;
                if (this.frame > 75) {
                    this.markerSprite.drawFrame(graphics, 0, y, 8, 0, false, false);
                    if (this.frame > 76) {
                        if (this.frame == 80) {
                            // The total's sound plays at frame 80, four frames after its number
                            // first appears.
                            GameWorld.playOnce(3);
                        }

                        GameWorld.drawNumber(graphics, GameWorld.getImage(24), (new StringBuffer()).append(this.total).append("").toString(), "0123456789", 100, y + 16, GameWorld.digitWidth, 8, 20, 0, 4);
                    }
                }

                graphics.setColor(GameWorld.colorWhite);
                // Incremented after drawing, so the tally finishes itself during the paint where
                // frame reaches 151.
                ++this.frame;
                GameWorld.drawHudIcon4(graphics);
                graphics.setColor(color);
                if (this.frame > 150) {
                    this.finish();
                }

                graphics.setClip(0, 0, 240, 320);
            }
        };
        world.addScene(scene);
        world.showScene(scene, false, false);
    }

    // Cross-fades the given text pages, two at a time, with brightness moving in opposite directions.
    public static void showTextPages(GameWorld world, String[] pagesArg, boolean closeOnEndFlag, Object callbackArg, String titleArg) {
        // Marks the text pages as showing until finish runs; all sounds stop first.
        textPagesActive = true;
        GameWorld.stopAllSounds();
        Scene scene;
        (scene = new Scene(world, titleArg, 0, 0, 240, 320) {
            // Counts update ticks while paused.
            public int timer;
            public int topBrightness;
            public int bottomBrightness;
            public int bottomStep;
            public int topStep;
            public boolean done;
            public boolean pause;
            // Index of the page in the bottom slot, -1 meaning none yet; selectedIndex plays the
            // same role for the top slot.
            public int bottomIndex;
            public String[] topLines;
            public String[] bottomLines;
            private final String[] lines;
            private final boolean closeOnEnd;
            private final Object callbackObj;
            private final String title;

            {
                this.lines = pagesArg;
                this.closeOnEnd = closeOnEndFlag;
                this.callbackObj = callbackArg;
                this.title = titleArg;
                // Brightness starts at 210 and 40 and steps by +8 and -8, so the two always sum to
                // 250 and both reverse on the same frame, e.g. top 242 with bottom 8.
                this.topBrightness = 210;
                this.bottomBrightness = 40;
                this.bottomStep = -8;
                this.topStep = 8;
                this.bottomIndex = -1;
                // selectedIndex still holds its default 0 while this initializer runs, so the
                // first page starts in the top slot and the bottom slot starts empty.
                this.topLines = GameWorld.wrapText(this.lines[this.selectedIndex], GameWorld.font, 238, '^');
                this.bottomLines = new String[0];
            }

            public final void update() {
                // Only the topmost scene reacts, so a scene opened above this one holds its input
                // and pause timer.
                if (GameWorld.getGame().getTopScene() != this) {
                    return;
                }

                // timer++ compares the old value, so a pause ends on the 38th tick: old values 0
                // to 36 fail the test and 37 passes.
                if (this.pause && this.timer++ > 36) {
                    this.pause = false;
                    this.timer = 0;
                }

                // Keys 16 and 64 end a pause; key 48 ends the whole sequence at once.
                if (GameWorld.isKeyPressed(16)) {
                    this.pause = false;
                } else if (GameWorld.isKeyPressed(48)) {
                    GameWorld.resetInput();
                    this.finish();
                } else if (GameWorld.isKeyPressed(64)) {
                    GameWorld.resetInput();
                    this.pause = false;
                }
            }

            // done stops the fade; unless closeOnEnd is set the scene stays open, showing only its
            // black fill.
            private void finish() {
                textPagesActive = false;
                this.done = true;
                if (this.closeOnEnd) {
                    this.close();
                }

                if (this.callbackObj != null && this.callbackObj instanceof Actor) {
                    ((Actor) this.callbackObj).resumeScript();
                }
            }

            public final void paintContent(Graphics graphics) {
                int color = graphics.getColor();
                int topHeight = GameWorld.fontHeight * this.topLines.length;
                int bottomHeight = GameWorld.fontHeight * this.bottomLines.length;
                // Each block is centred vertically; shift binds after minus, so e.g. height 320
                // and three 16-pixel lines give (320 - 48) >> 1 = 136.
                int topY = this.height - topHeight >> 1;
                int bottomY = this.height - bottomHeight >> 1;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (this.lines != null && !this.done) {
                    // The dimmer page is drawn first and the brighter one last, so the brighter
                    // text lies on top where the two overlap.
                    if (this.topBrightness < this.bottomBrightness) {
                        graphics.setColor(this.topBrightness, this.topBrightness, this.topBrightness);

                        for (byte row = 0; row < this.topLines.length; row++) {
                            graphics.drawString(this.topLines[row], this.width / 2, topY + row * GameWorld.fontHeight, Graphics.TOP | Graphics.HCENTER);
                        }

                        graphics.setColor(this.bottomBrightness, this.bottomBrightness, this.bottomBrightness);

                        for (byte row = 0; row < this.bottomLines.length; row++) {
                            graphics.drawString(this.bottomLines[row], this.width / 2, bottomY + row * GameWorld.fontHeight, Graphics.TOP | Graphics.HCENTER);
                        }
                    } else {
                        graphics.setColor(this.bottomBrightness, this.bottomBrightness, this.bottomBrightness);

                        for (byte row = 0; row < this.bottomLines.length; row++) {
                            graphics.drawString(this.bottomLines[row], this.width / 2, bottomY + row * GameWorld.fontHeight, Graphics.TOP | Graphics.HCENTER);
                        }

                        graphics.setColor(this.topBrightness, this.topBrightness, this.topBrightness);

                        for (byte row = 0; row < this.topLines.length; row++) {
                            graphics.drawString(this.topLines[row], this.width / 2, topY + row * GameWorld.fontHeight, Graphics.TOP | Graphics.HCENTER);
                        }
                    }

                    if (!this.pause && !this.done) {
                        this.topBrightness += this.topStep;
                        this.bottomBrightness += this.bottomStep;
                        // Both thresholds use the size of bottomStep, which stays 8 since steps
                        // only change sign.
                        if (this.topBrightness <= GameWorld.absoluteValue(this.bottomStep) || this.topBrightness >= 240) {
                            this.topStep = -this.topStep;
                        }

                        if (this.bottomBrightness <= GameWorld.absoluteValue(this.bottomStep) || this.bottomBrightness >= 240) {
                            this.bottomStep = -this.bottomStep;
                        }

                        // When the top page peaks, the bottom slot is at its dimmest and takes the
                        // next page, if any. The sequence finishes once the top slot holds the
                        // last page; otherwise a pause starts, except while the first page is on
                        // top.
                        if (this.topBrightness >= 240) {
                            if (this.bottomIndex < this.lines.length - 1) {
                                ++this.bottomIndex;
                                this.bottomLines = GameWorld.wrapText(this.lines[this.bottomIndex], GameWorld.font, 238, '^');
                            }

                            if (this.selectedIndex + 1 >= this.lines.length) {
                                this.finish();
                            } else if (this.selectedIndex != 0) {
                                this.pause = true;
                            }
                        } else if (this.topBrightness <= GameWorld.absoluteValue(this.bottomStep)) {
                            // At its trough the top slot takes the next page, if any.
                            if (this.selectedIndex < this.lines.length - 1) {
                                ++this.selectedIndex;
                                this.topLines = GameWorld.wrapText(this.lines[this.selectedIndex], GameWorld.font, 238, '^');
                            }
                        }

                        // The same rules apply with the slots swapped: a bottom peak loads the
                        // next page on top and may finish or pause, and a bottom trough loads the
                        // next bottom page and finishes once the bottom slot holds the last page.
                        if (this.bottomBrightness >= 240) {
                            if (this.selectedIndex < this.lines.length - 1) {
                                ++this.selectedIndex;
                                this.topLines = GameWorld.wrapText(this.lines[this.selectedIndex], GameWorld.font, 238, '^');
                            }

                            if (this.selectedIndex + 1 >= this.lines.length) {
                                this.finish();
                            } else if (this.selectedIndex != 0) {
                                this.pause = true;
                            }
                        } else if (this.bottomBrightness <= GameWorld.absoluteValue(this.bottomStep)) {
                            if (this.bottomIndex < this.lines.length - 1) {
                                ++this.bottomIndex;
                                this.bottomLines = GameWorld.wrapText(this.lines[this.bottomIndex], GameWorld.font, 238, '^');
                            }

                            if (this.bottomIndex + 1 >= this.lines.length) {
                                this.finish();
                            }
                        }
                    }
                }

                graphics.setColor(color);
                // The HUD icon marks the pause, which keys 16 and 64 end early.
                if (this.pause) {
                    GameWorld.drawHudIcon4(graphics);
                }

            }
        }).selectedIndex = 0;
        // selectedIndex is set to 0 on the new scene just above, so the top slot starts at the
        // first page.
        world.addScene(scene);
        world.showScene(scene, false, true);
    }
}
