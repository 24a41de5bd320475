import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameWorld extends Canvas implements Runnable {
    // 资源路径
    public static String strPath       = "/str";
    public static String binPath       = "/bin";
    public static String animPath      = "/a";
    public static String soundPath     = "/s";
    public static String mapPath       = "/map";
    public static String imagePath     = "/i";
    public static String itbinPath     = "/itbin";
    public static String fontPath      = "/f";
    public XConnection connection;
    public boolean active;
    public boolean dirty;
    public boolean cacheMissing;
    public boolean running;

    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font font;
    public static final int charSpacing;
    public static final int lineHeight;
    public static final int digitFont;
    public static final int fontWidth;
    public static Graphics gameGraphics;
    public int frameCount2;
    public static short defense;
    public static short agility;
    public static short minCellY;
    public static short maxCellY;
    public static boolean sceneFlag;
    public static short[] glyphOffsets;

    public static ObjectList currentDialog;
    public static byte bonusLevel;
    public static byte agilityLevel;
    public static byte extraLevel;
    public static int viewHeight;

    public static int areaSize;

    public static int defenseBonus;

    public static boolean            busy;
    public static Player[]       players;
    public static byte[]             audioLoaded;

    public static int                currentTrack;
    public static int                loopCount;
    /**
     * Indexed by the slot passed to openItemMenu, which writes the chosen row there.
     */
    public static final short[] dirtyTable;
    public static int gold;
    public static int soundCount;
    public static int glyphSize;

    // 物品菜单：传入 list 时显示该列表，否则按物品状态生成操作项
    public static void openItemMenu(final GameWorld gameWorld, final Object item, final String[] list, final Object target, final int slot) {
        int n2 = 68;
        int n3 = 22;
        String[] array = null;
        if (item != null && item instanceof UnitData) {
            UnitData unitData;
            if ((unitData = (UnitData)item).count == 0) {
                if (unitData.isBasic()) {
                    if (unitData.flag) {
                        array = new String[] { "卸下", "查看说明", "返回" };
                    }
                    else {
                        array = new String[] { "装备", "查看说明", "返回" };
                    }
                }
                else if (unitData.state == 3) {
                    array = new String[] { "使用", "设置", "查看说明", "返回" };
                }
                else {
                    array = new String[] { "查看说明", "返回" };
                }
            }
            else if (unitData.isBasic()) {
                if (unitData.flag) {
                    array = new String[] { "卸下", "丢弃", "查看说明", "返回" };
                }
                else {
                    array = new String[] { "装备", "丢弃", "查看说明", "返回" };
                }
            }
            else if (unitData.state == 3) {
                array = new String[] { "使用", "设置", "丢弃", "查看说明", "返回" };
            }
            else {
                array = new String[] { "丢弃", "查看说明", "返回" };
            }
        }
        // A supplied list always replaces the entries built from the item. The box then widens to
        // 130 and each row uses two glyph heights.
        if (list != null) {
            array = list;
            n2 = 130;
            n3 = glyphSize * 2;
        }
        final String[] o3 = array;
        final int menuWidth = n2;
        final int n5;
        // Each row is the text height plus 6 pixels, and the box height is that times the entry
        // count. With the default 22 and three entries, a row is 28 and the box is 84. Either a
        // UnitData item or a non-null list must be given, or array is still null here and length
        // throws NullPointerException.
        final int n4 = (n5 = n3 + 6) * array.length;
        // The shift binds looser than the minus, so this is (240 - width) / 2 and (320 - height) /
        // 2. For the default 68 by 84 box that gives x 86 and y 118 on the 240 by 320 screen.
        Scene menu = new Scene(gameWorld, null, 240 - n2 >> 1, 320 - n4 >> 1, 240, 320) {
            public Actor selectIcon = new Actor().init(-1, 52, 26);

            public Actor frameIcon = new Actor().init(-1, 52, 31);

            public Actor dotIcon = new Actor().init(0, 52, 0);

            public Actor highlightIcon  = new Actor().init(-1, 52, 1);

            public Image cachedImage = null;

            // Forwards the event to the target, if one was given, and then always closes this
            // menu.
            public final void handleEvent(String string, String string2, short value) {
                if (target != null) {
                    if (target instanceof Actor) {
                        ((Actor)target).resume();
                    }
                    else {
                        ((Scene)target).handleEvent(string, string2, value);
                    }
                }
                this.close();
            }
            
            public final void update() {
                // In this menu anchorX is the selected row. It wraps at both ends of o3, so going
                // up from row 0 lands on the last entry.
                if (GameWorld.isKeyPressed(4)) {
                    this.anchorX--;
                    if (super.anchorX < 0) {
                        super.anchorX = (short)(o3.length - 1);
                        return;
                    }
                }
                else if (GameWorld.isKeyPressed(8)) {
                    this.anchorX++;
                    if (super.anchorX > o3.length - 1) {
                        super.anchorX = 0;
                        return;
                    }
                }
                else if (GameWorld.isKeyPressed(48)) {
                    // With a list, confirming always closes the menu. The target is notified only
                    // when a slot and a target were supplied.
                    if (list != null) {
                        this.close();
                        if (slot != -1 && target != null) {
                            // The chosen index is stored in dirtyTable only when a slot other than
                            // -1 and a target were given. The menu is closed before the target
                            // resumes or handles "list".
                            dirtyTable[slot] = (super.anchorX);
                            if (target instanceof Actor) {
                                ((Actor)target).resume();
                                return;
                            }
                            ((Scene)target).handleEvent("list", null, super.anchorX);
                            return;
                        }
                    }
                    else {
                        if (o3[super.anchorX].equals("升级")) {
                            if (item instanceof Counter) {
                                Counter counter;
                                if (!(counter = (Counter)item).tryIncrement()) {
                                    Screens.showOptions(super.owner, "已经达到最高级!", -1, 1, false, null, null);
                                }
                                else if (Actor.player.skillPoints > 0) {
                                    --Actor.player.skillPoints;
                                }
                                else {
                                    Screens.showOptions(super.owner, "点数不足!", -1, 1, false, null, null);
                                }
                            }
                            this.close();
                            return;
                        }
                        if (o3[super.anchorX].equals("分配")) {
                            if (Actor.player.skillPoints > 0) {
                                return;
                            }
                        }
                        else {
                            if (o3[super.anchorX].equals("使用")) {
                                this.close();
                                return;
                            }
                            if (o3[super.anchorX].equals("装备")) {
                                this.close();
                                return;
                            }
                            if (o3[super.anchorX].equals("卸下")) {
                                Actor.player.unequip((UnitData)item);
                                this.close();
                                return;
                            }
                            if (o3[super.anchorX].equals("丢弃")) {
                                GameWorld.showBuyDialog(gameWorld, this, (UnitData)item, 0, null);
                                // showBuyDialog must have pushed its dialog first, because this
                                // preselects row 1 on whatever item is now on top.
                                GameWorld.updateFrame().getTopItem().anchorX = 1;
                                return;
                            }
                            if (o3[super.anchorX].equals("查看说明")) {
                                return;
                            }
                            if (o3[super.anchorX].equals("返回")) {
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
                            // the choice. A Scene target instead gets the current cursor index.
                            dirtyTable[slot] = (short)(o3.length - 1);
                            ((Actor)target).resume();
                            return;
                        }
                        ((Scene)target).handleEvent("list", null, super.anchorX);
                    }
                }
            }
            
            public final void paintContent(final Graphics graphics) {
                // The caller's colour is saved here and restored at the end, so later painting is
                // unaffected.
                final int color = graphics.getColor();
                this.selectIcon.advance();
                this.highlightIcon.advance();
                if (list != null) {
                    if (this.cachedImage == null) {
                        // Built once on first paint and reused. The menu size cannot change, since
                        // o3 and the heights are final.
                        this.cachedImage = GameWorld.createBlankImage(-1358425028, menuWidth, n4 + 2);
                    }
                    graphics.drawImage(this.cachedImage, this.getX(), this.getY(), 0);
                    this.frameIcon.drawAt(graphics, this.getX() - 1, this.getY() - 1, false, false);
                    for (int n = 0; n < o3.length; ++n) {
                        if (super.anchorX == n) {
                            this.highlightIcon.drawAt(graphics, 7 + this.getX(), 10 + this.getY() + super.anchorX * n5, false, false);
                            this.selectIcon.drawAt(graphics, 4 + this.getX(), 15 + this.getY() + super.anchorX * n5, false, false);
                        }
                        graphics.setColor(9249800);
                        if (n != super.anchorX) {
                            this.dotIcon.drawAt(graphics, 7 + this.getX(), this.getY() + 10 + n * n5, false, false);
                        }
                         GameWorld.drawText(graphics, o3[n], this.getX() + 28, this.getY() + 15 + n * n5, 0);
                    }
                }
                else {
                    graphics.setColor(529466);
                     graphics.fillRoundRect(this.getX(), this.getY(), menuWidth, o3.length * n5, 10, 10);
                    graphics.setColor(15436824);
                    graphics.drawRoundRect(this.getX(), this.getY(), menuWidth, o3.length * n5, 10, 10);
                    for (int n = 0; n < o3.length; ++n) {
                        if (super.anchorX == n) {
                            graphics.setColor(16741640);
                            // The highlight bar is a fixed 16 pixels high, whatever the row height
                            // is.
                            graphics.fillRect(2 + this.getX(), 2 + this.getY() + super.anchorX * n5, menuWidth - 4, 16);
                        }
                        graphics.setColor(16777215);
                        // Anchor 17 is HCENTER | TOP, so each entry is centred on the box's
                        // middle.
                        drawText(graphics, o3[n], this.getX() + menuWidth / 2, this.getY() + 4 + n * n5, 17);
                    }
                }
                graphics.setColor(color);
            }
        };
        gameWorld.addListener(menu);
        gameWorld.selectItem(menu, false, false);
    }
    

    public static void openAttributeDialog(final GameWorld gameWorld, final Actor caller, String string) {
        final int n = calcWidth(21);
        final int n2 = calcHeight(21);
        Scene menu = new Scene(gameWorld, string, 240 - n >> 1, 320 - n2 >> 1, 240, 320) {
            private final Actor actor;
            private final int textWidth;
            public boolean listMode = true;
            public Actor listIcon = new Actor().init(-1, 52, 26);
            public Actor cursorIcon    = new Actor().init(-1, 52, 29);
            public int                     scrollLine     = 0;            
            public int                     scrollTimer    = 0;
            // 属性说明
            public String[] attributeNames = { "体力：激发身体的极限。提升人物的生命值10点。气力值5点。", "体技：参悟招式的奥秘。增加技能攻击力5点。 气力增加2点。招式会根据体技的等级进行变化。", "体悟：感悟身体的极限。每次增加人物基础攻击力10点。基础防御力5点。", "体感：感受敌人身体的弱点。每升一次增加敌人眩晕几率1%。" };

            // 数字显示位置
            public int[]                 positions      = { 72, 46, 146, 46, 72, 76, 146, 76 };

            {
                // Copies the captured caller and dialog width into fields, since an anonymous
                // class has no constructor.
                this.actor = caller;
                this.textWidth = n;
            }

            public final void update() {
                // In list mode, left and right switch to the neighbouring pages and cancel closes
                // the top item. Key 56 enters edit mode unless the player has flag 8 set or is
                // locked.
                if (this.listMode) {
                    if (GameWorld.isKeyPressed(8)) {
                        this.close();
                        GameWorld.openPage(gameWorld, (String)null);
                        return;
                    }
                    if (GameWorld.isKeyPressed(4)) {
                        this.close();
                        GameWorld.showItemScreen(gameWorld);
                        return;
                    }
                    if (GameWorld.isKeyPressed(64)) {
                        if (this.actor != null) {
                            this.actor.resume();
                        }
                        GameWorld.updateFrame().getTopItem().close();
                        return;
                    }
                    if (GameWorld.isKeyPressed(56)) {
                        GameWorld.resetInput();
                        if (Actor.player.hasFlag(8) || Actor.player.locked) {
                            Screens.showOptions(gameWorld, "此时不能操作", -1, 0, false, null, null);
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
                    if (super.anchorX < this.attributeNames.length) {
                        if (Actor.player.skillPoints <= 0) {
                            Screens.showOptions(super.owner, "点数不足", -1, 2, false, null, null);
                        }
                        else {
                            --Actor.player.skillPoints;
                            switch (super.anchorX) {
                                case 0: {
                                    // A level of 99 still passes, so the highest reachable value
                                    // is 100.
                                    if (Actor.player.skillLevel <= 99) {
                                        ++Actor.player.skillLevel;
                                        Actor.player.health += 5;
                                        Actor.player.energy += 10;
                                        break;
                                    }
                                    Screens.showOptions(super.owner, "技能点数已经升到最高！", -1, 2, false, null, null);
                                    break;
                                }
                                case 1: {
                                    if (Actor.player.skillLevel <= 99) {
                                        ++Actor.player.techniqueLevel;
                                        Actor.player.energy += 2;
                                    }
                                    else {
                                        Screens.showOptions(super.owner, "技能点数已经升到最高！", -1, 2, false, null, null);
                                    }
                                    // agilityLevel tracks whole tens of techniqueLevel; for
                                    // example, 25 gives 2.
                                    GameWorld.agilityLevel = (byte)(Actor.player.techniqueLevel / 10);
                                    break;
                                }
                                case 2: {
                                    if (Actor.player.skillLevel <= 99) {
                                        Actor.player.attackBonus += 3;
                                        Actor.player.defenseBonus += 3;
                                        ++Actor.player.bodyLevel;
                                        break;
                                    }
                                    Screens.showOptions(super.owner, "技能点数已经升到最高！", -1, 2, false, null, null);
                                    break;
                                }
                                case 3: {
                                    if (Actor.player.skillLevel <= 99) {
                                        ++Actor.player.senseLevel;
                                        break;
                                    }
                                    Screens.showOptions(super.owner, "技能点数已经升到最高！", -1, 2, false, null, null);
                                    break;
                                }
                            }
                            Screens.showOptions(super.owner, "升级成功!", -1, 1, false, null, null);
                        }
                        super.visible = true;
                        return;
                    }
                }
                else if (GameWorld.isKeyPressed(5)) {
                    this.anchorX--;
                    this.scrollTimer = 0;
                    this.scrollLine = 0;
                    if (super.anchorX < 0) {
                        // Wraps at 3 to match the four entries of attributeNames. Adding an
                        // attribute means changing both wrap limits.
                        super.anchorX = 3;
                        return;
                    }
                }
                else if (GameWorld.isKeyPressed(10)) {
                    this.anchorX++;
                    this.scrollTimer = 0;
                    this.scrollLine = 0;
                    if (super.anchorX > 3) {
                        super.anchorX = 0;
                    }
                }
            }

            public final void paintContent(Graphics graphics) {
                background.loadFrame(21, false);
                final int color = graphics.getColor();

                background.advance();
                background.drawAt(graphics, this.getX() + 0, this.getY() + 0, false, false);
                if (this.listMode) {
                    this.listIcon.advance();
                }
                this.listIcon.drawAt(graphics, this.getX() + 0, this.getY() + 117, false, false);
                // The digit strip is 90 pixels wide for ten digits, so each glyph is 9 pixels.
                final int n = 90 / "0123456789".length();
                 GameWorld.drawNumber(graphics,  GameWorld.getImage(22), String.valueOf(Actor.player.skillPoints), "0123456789", this.getX() + 130, this.getY() + 30,  n, 9, 0, 1, 2);
                 GameWorld.drawNumber(graphics,  GameWorld.getImage(22), String.valueOf(Actor.player.skillLevel), "0123456789", this.getX() + this.positions[0] - 7, this.getY() + this.positions[1] + 21,  n, 9, 0, 1, 2);
                 GameWorld.drawNumber(graphics,  GameWorld.getImage(22), String.valueOf(Actor.player.techniqueLevel), "0123456789", this.getX() + this.positions[2] - 8, this.getY() + this.positions[3] + 21,  n, 9, 0, 1, 2);
                 GameWorld.drawNumber(graphics,  GameWorld.getImage(22), String.valueOf(Actor.player.bodyLevel), "0123456789", this.getX() + this.positions[4] - 8, this.getY() + this.positions[5] + 21,  n, 9, 0, 1, 2);
                 GameWorld.drawNumber(graphics,  GameWorld.getImage(22), String.valueOf(Actor.player.senseLevel), "0123456789", this.getX() + this.positions[6] - 8, this.getY() + this.positions[7] + 21,  n, 9, 0, 1, 2);
              // Number of text lines that fit the 60-pixel description area. Scrolling stops once
              // the remaining lines fit.
              final int n2 = 60 / GameWorld.lineHeight;
                if (!this.listMode) {
                    this.cursorIcon.advance();
                    // positions holds one (x, y) pair per attribute, read at anchorX * 2 and
                    // anchorX * 2 + 1. It must keep four pairs, because the cursor wraps over
                    // 0..3.
                    this.cursorIcon.drawAt(graphics, this.getX() + this.positions[this.anchorX * 2] - 51, this.getY() + this.positions[this.anchorX * 2 + 1] + 14, false, false);
                }
                final String s;
                final String[] array = GameWorld.wrapText(s = this.attributeNames[super.anchorX], GameWorld.font, (this.textWidth - 25) - 5, '^');
                graphics.setClip(this.getX() + 25, this.getY() + 127, super.width, 50);
                // The description scrolls one line every 30 frames, but only while more lines
                // remain than fit in 60 pixels. scrollTimer only counts up in edit mode, so list
                // mode never scrolls. Moving the cursor resets both counters.
                if (this.scrollTimer >= 30 && array.length - this.scrollLine > n2) {
                    ++this.scrollLine;
                    this.scrollTimer = 0;
                }
                graphics.setColor(16777215);
                int n3 = 0;
                for (int n4 = 0; n4 < array.length; ++n4) {
                    // Text y is 127 plus the line index times glyphSize, minus the scrolled lines.
                    // With glyphSize 12 and scrollLine 1, line 2 sits at 127 + 24 - 12 = 139. The
                    // clip above hides lines moved outside the 50-pixel box.
                    final int n5 = 127 + n3 - this.scrollLine * GameWorld.glyphSize;
                    graphics.setColor(9249800);
                    GameWorld.drawText(graphics, array[n4], this.getX() + 25, this.getY() + n5, 0);
                    n3 += GameWorld.glyphSize;
                }
                if (!this.listMode) {
                    this.scrollTimer++;
                }
                // Restores the full-screen clip so later painting is not confined to the text box.
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(color);
            }
        };
        gameWorld.addListener(menu);
        gameWorld.selectItem(menu, false, true);
    }

    public static void openTrainingDialog(GameWorld gameWorld, final Actor caller, String string) {
        final int n = calcWidth(30);
        final int n2 = calcHeight(30);
        Scene menu = new Scene(gameWorld, string, 240 - n >> 1, 320 - n2 >> 1, 240, 320) {
            private final Actor actor;
            private final int textWidth;
            public boolean listMode = true;
            public Actor cursorIcon = new Actor().init(-1, 52, 29);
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
                        this.actor.resume();
                    }
                }
                new Counter(11);
                if (GameWorld.isKeyPressed(48)) {
                    GameWorld.resetInput();
                    final UnitData[] array = Actor.player.getItems();
                    if (super.anchorX < array.length) {
                        // The price is indexed by the cursor, so prices must stay in step with
                        // names and descriptions over indices 0..3.
                        if (GameWorld.gold <= this.prices[super.anchorX]) {
                            Screens.showOptions(super.owner, "金钱不足", -1, 2, false, null, null);
                        }
                        else {
                            GameWorld.gold -= this.prices[super.anchorX];
                            int lineWidth = 0;
                            switch (super.anchorX) {
                                case 0: {
                                    // Each range passed here matches the one stated in
                                    // descriptions at the same index.
                                    lineWidth = GameWorld.getLineWidth(5, 10);
                                    break;
                                }
                                case 1: {
                                    lineWidth = GameWorld.getLineWidth(1, 10);
                                    break;
                                }
                                case 2: {
                                    lineWidth = GameWorld.getLineWidth(1, 5);
                                    break;
                                }
                                case 3: {
                                    lineWidth = GameWorld.getLineWidth(2, 5);
                                    break;
                                }
                            }
                            // Points are added only while the total is 99 or less, then the total
                            // is clamped to 99. For example, 95 + 8 = 103 is stored as 99.
                            if (Actor.player.skillPoints <= 99) {
                                Actor.player.skillPoints += lineWidth;
                            }
                            if (Actor.player.skillPoints > 99) {
                                Actor.player.skillPoints = 99;
                            }
                            Screens.showOptions(super.owner, "成功购买" + lineWidth + "技能点", -1, 1, false, null, null);
                        }
                        super.visible = true;
                        return;
                    }
                }
                else if (GameWorld.isKeyPressed(5)) {
                    this.anchorX--;
                    this.scrollTimer = 0;
                    this.scrollLine = 0;
                    if (super.anchorX < 0) {
                        super.anchorX = 3;
                        return;
                    }
                }
                else if (GameWorld.isKeyPressed(10)) {
                    this.anchorX++;
                    this.scrollTimer = 0;
                    this.scrollLine = 0;
                    if (super.anchorX > 3) {
                        super.anchorX = 0;
                    }
                }
            }

          public final void paintContent(Graphics graphics) {
                background.loadFrame(30, false);
                final int color = graphics.getColor();
                background.advance();
                background.drawAt(graphics, this.getX() + 0, this.getY() + 0, false, false);
                if (this.listMode) {
                    graphics.setColor(9249800);
                }
                GameWorld.drawText(graphics, this.names[0], this.getX() + 28, this.getY() + 79, 0);
                GameWorld.drawText(graphics, this.names[1], this.getX() + 100, this.getY() + 78, 0);
                GameWorld.drawText(graphics, this.names[2], this.getX() + 26, this.getY() + 107, 0);
                GameWorld.drawText(graphics, this.names[3], this.getX() + 100, this.getY() + 106, 0);
                graphics.setColor(15980955);
                GameWorld.drawValue(graphics, this.prices[super.anchorX], this.getX() + 47, this.getY() + 51, 0);
                graphics.setColor(9249800);
                graphics.drawString(GameWorld.gold + "", this.getX() + 120, this.getY() + 48, 0);
                final int n = 60 / GameWorld.lineHeight;
                this.cursorIcon.advance();
                this.cursorIcon.drawAt(graphics, this.getX() + this.positions[this.anchorX * 2] - 55, this.getY() + this.positions[this.anchorX * 2 + 1] - 3, false, false);
                final String s;
                final String[] array = GameWorld.wrapText(s = this.descriptions[super.anchorX], GameWorld.font, (this.textWidth - 25) - 5, '^');
                graphics.setClip(this.getX() + 25, this.getY() + 110, super.width, 66);
                if (this.scrollTimer >= 30 && array.length - this.scrollLine > n) {
                    ++this.scrollLine;
                    this.scrollTimer = 0;
                }
                graphics.setColor(16777215);
                int n2 = 0;
                for (int i = 0; i < array.length; ++i) {
                    final int n3 = 110 + n2 - this.scrollLine * GameWorld.glyphSize;
                    graphics.setColor(9249800);
                    GameWorld.drawText(graphics, array[i], this.getX() + 25, this.getY() + n3 + 30, 0);
                    n2 += GameWorld.glyphSize;
                }
                if (!this.listMode) {
                    this.scrollTimer++;
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(color);
            }

            {
                this.actor = caller;
                this.textWidth = n;
            }
        };
        gameWorld.addListener(menu);
        gameWorld.selectItem(menu, false, true);
    }

    private void exitToMenu() {
        // Only player actions 1 and 2 are reset to 0 before leaving; any other action is kept.
        if (Actor.player != null && (Actor.player.getAction() == 1 || Actor.player.getAction() == 2)) {
            Actor.player.setAction(0);
        }
        changeState(20, true, false, false, null);
        GameWorld.showMainMenu(this);
        resetInput();
    }

    /**
     * busy is cleared before the state change. When bl is true the saved track resumes with its
     * loop count; otherwise the game is started instead.
     */
    private void restoreScene(boolean bl) {
        busy = false;
        changeState(10, false, false, false, null);
        if (bl) {
            playTrack(currentTrack, loopCount);
        } else {
            startGame();
        }
        resetInput();
    }

    private void restartScene() {
        resetInput();
        restoreScene(true);
    }

    // 首次调用时创建音频槽位，然后逐个准备
    private static void loadAudioPlayers() {
        if (players == null) {
            try {
                // A failure here is only printed, so audio setup still goes on.
                openResourceAt(GameWorld.strPath, 0).close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The slot arrays are created only on the first call and sized from soundCount.
            // soundCount must not grow afterwards, or the loop below indexes past their ends.
            players = new Player[soundCount];
       audioLoaded = new byte[soundCount];
        }
        for (int n = 0; n < soundCount; n++) {
            prepareSound(n);
        }
    }
}
