import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameWorld extends Canvas implements Runnable
{
    public static String strPath = "/str";
    public static String binPath = "/bin";
    public static String animPath = "/a";
    public static String soundPath = "/s";
    public static String mapPath = "/map";
    public static String imagePath = "/i";
    public static String itbinPath = "/itbin";
    public static String fontPath = "/f";
    public XConnection connection;
    public boolean active;
    public boolean running;
    public boolean paused;
    public boolean shown;
    /**
     * These arguments are Font.FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
     */
    public static Font smallFont = Font.getFont(0, 0, 8);
    public static Font textFont;
    public static final int fontHeight;
    public static final int lineHeight;
    public static short currentStage;
    public static int attackValue;
    public static int defenseValue;
    public String[] textLines;
    public static UnitData[] actorList;
    public static int descScrollTimer;
    public static int descScrollLine;
    public static byte[] array;

    /**
     * 按类别收集物品：4 = 取 ids 中列出的物品（优先取背包中的实例），
     * 0 = 所有 count 非零的物品，3 = 其中类型为 3 或 6 的物品。
     */
    public static final UnitData[] collectItems(int filter, short[] ids)
    {
        ObjectList list = new ObjectList();
        if (filter == 4)
        {
            // Only this filter reads ids; entries of -1 are skipped. Other filters ignore ids, so
            // it may be null there.
            for (int k = 0; k < ids.length; k++)
            {
                if (ids[k] != -1)
                {
                    int inventoryIndex;
                    // The player's own instance is preferred so that its per-instance fields, such
                    // as quantity and equipped, are what get listed.
                    if ((inventoryIndex = Actor.player.indexOfItem(ids[k])) != -1)
                    {
                        list.add(Actor.player.inventory.get(inventoryIndex));
                    }
                    else
                    {
                        // With no inventory instance, the shared table entry is used instead.
                        // ids[k] must then be a valid index into actorList.
                        list.add(actorList[ids[k]]);
                    }
                }
            }
        }
        else
        {
            // Entries with count 0 are never collected here. A filter other than 0 or 3 yields an
            // empty array.
            for (int k = 0; k < actorList.length; k++)
            {
                UnitData item;
                if ((item = actorList[k]).count != 0)
                {
                    switch (filter)
                    {
                        case 0:
                            list.add(item);
                            break;
                        case 3:
                            if (item.state != 6 && item.state != 3)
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
        list.copyInto(items);
        return items;
    }

    /**
     * 读取物品表（只读取一次）。
     */
    private static void init()
    {
        // The table is loaded only on the first call; later calls return at once.
        if (actorList != null)
        {
            return;
        }
        try
        {
            DataInputStream stream;
            // The leading unsigned byte is a count of bytes to skip before the item count.
            int skipCount = (stream = openResource(itbinPath)).readUnsignedByte();
            for (int k = 0; k < skipCount; k++)
            {
                stream.readByte();
            }
            int itemCount;
            // actorList is assigned before the records are read. If a read throws, it stays
            // non-null with unfilled entries, and the guard above stops any later retry.
            actorList = new UnitData[itemCount = stream.readUnsignedShort()];
            for (byte index = 0; index < itemCount; index++)
            {
                UnitData item;
                (item = new UnitData()).kind = index;
                item.label = stream.readUTF();
                item.tag = stream.readUTF();
                item.level = stream.readByte();
                item.state = stream.readByte();
                item.posX = stream.readShort();
                item.posY = stream.readShort();
                item.width = stream.readShort();
                item.height = stream.readShort();
                // These three shorts are read only to stay aligned with the record layout.
                // Removing a read shifts every later field.
                stream.readShort();
                stream.readShort();
                stream.readShort();
                item.bonusAttrs[0] = stream.readShort();
                item.bonusAttrs[1] = stream.readShort();
                // The first two bonus attributes are stored as shorts and the remaining six as
                // single signed bytes widened to short. The read widths must match the file.
                item.bonusAttrs[2] = (short) stream.readByte();
                item.bonusAttrs[3] = (short) stream.readByte();
                item.bonusAttrs[4] = (short) stream.readByte();
                item.bonusAttrs[5] = (short) stream.readByte();
                item.bonusAttrs[6] = (short) stream.readByte();
                item.bonusAttrs[7] = (short) stream.readByte();
                item.count = stream.readUnsignedShort();
                ObjectList list = new ObjectList();
                for (int k = 0; k < 3; k++)
                {
                    byte value;
                    // Each slot is stored one higher than its value, so a stored 0 becomes -1 and
                    // is skipped. For example, stored bytes 5, 0, 2 give bytes {4, 1}.
                    if ((value = (byte) (stream.readByte() - 1)) != -1)
                    {
                        list.add(new Integer(value));
                    }
                }
                // This holds 0 to 3 entries: only the slots that are not empty, in file order.
                item.bytes = new byte[list.size];
                for (int k = 0; k < list.size; k++)
                {
                    item.bytes[k] = (byte) list.getInt(k);
                }
                actorList[index] = item;
            }
            stream.close();
            // This releases the shared static buffer after loading so the collector can reclaim
            // it.
            array = null;
            System.gc();
        }
        catch (Exception e)
        {
            ExtConn(e);
        }
    }

    /**
     * 绘制物品网格，行数超出可见行时在右侧画滚动条。
     */
    public static int[] drawItemGrid(Graphics graphics, UnitData[] items, int x, int y, int visibleRows, int totalRows,
            int columns, int cellSize, int firstRow, boolean showCount)
    {
        int color = graphics.getColor();
        // Both entries are never written, so the caller always gets {0, 0}.
        int[] result = new int[2];
        int areaHeight = visibleRows * cellSize;
        // Grid rows firstRow up to lastRow - 1 are drawn at screen rows starting from 0. For
        // example, visibleRows 2 with firstRow 3 draws rows 3 and 4.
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
                    drawFrame(graphics, items[index].level, getImage(18), x + column * cellSize, y + drawRow * cellSize,
                            0, 0, 18, 18);
                    if (items[index].equipped)
                    {
                        // The equipped marker is a second frame drawn over the item icon, so it
                        // must come after it.
                        drawFrame(graphics, 23, getImage(18), x + column * cellSize, y + drawRow * cellSize, 0, 0, 18,
                                18);
                    }
                    if (showCount && items[index].quantity > 0)
                    {
                        drawImageNumber(graphics, getImage(25),
                                new StringBuffer().append("").append(items[index].quantity).toString(), "0123456789",
                                x + column * cellSize + cellSize, y + drawRow * cellSize + cellSize, 8, 8, 40, 0, 0);
                    }
                }
                else
                {
                    // Cells past the end of items get the empty-slot frame, so the grid always
                    // shows full rows.
                    drawFrame(graphics, 24, getImage(18), x + column * cellSize, y + drawRow * cellSize, 0, 0, 18, 18);
                }
            }
            row++;
            drawRow++;
        }
        if (totalRows > visibleRows)
        {
            // The bar sits just inside the grid's right edge, inset 10 px at top and bottom, so
            // its height is areaHeight - 20.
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
        // Nothing is drawn when every row already fits; this also keeps the division by range
        // below from dividing by zero.
        if ((range = total - visible) <= 0)
        {
            return;
        }
        int thumbHeight;
        // Integer division can round the thumb to zero, so it gets at least 2 pixels.
        if ((thumbHeight = height * visible / total) == 0)
        {
            thumbHeight = 2;
        }
        // For example, height 30, visible 2, total 10 give a 6 px thumb and a range of 8. Position
        // 8 puts it at (30-6)*8/8 = 24, flush with the bottom.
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
    public static final void showItemScreen(GameWorld lp)
    {
        int n1 = getPanelWidth(4);
        int o1 = getPanelHeight(4);
        Actor lg = new Actor().setup(0, 52, 5);
        // Binary minus binds tighter than >>, so this is (240 - n1) / 2. It centres the panel on a
        // 240x320 screen; for example, n1 200 gives x 20.
        Scene o2 = new Scene(lp, null, 240 - n1 >> 1, 320 - o1 >> 1, 240, 320)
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
                canvas = lp;
                cursor = lg;
                totalRows = 10;
                columns = 5;
                cellSize = 25;
                visibleRows = 2;
                menuFocused = true;
                menuHighlight = new Actor().setup(-1, 52, 26);
            }

            public final void handleEvent(String s, String s1, short s2)
            {
            }

            public final void update()
            {
                if (menuFocused)
                {
                    if (GameWorld.isKeyPressed(8))
                    {
                        close();
                        GameWorld.showNextMenu(canvas, null, "");
                        return;
                    }
                    if (GameWorld.isKeyPressed(4))
                    {
                        close();
                        GameWorld.showPreviousMenu(canvas);
                        return;
                    }
                    if (GameWorld.isKeyPressed(64))
                    {
                        GameWorld.getInstance().getTopScene().close();
                        GameWorld.clearKeys();
                        return;
                    }
                    // Key 48 here only moves focus down into the grid; it does not act on an item.
                    if (GameWorld.isKeyPressed(48))
                    {
                        menuFocused = false;
                        GameWorld.clearKeys();
                    }
                    return;
                }
                if (GameWorld.isKeyPressed(64))
                {
                    // menuFocused is always false on this path, so this returns focus to the menu
                    // bar.
                    menuFocused = !menuFocused;
                    GameWorld.clearKeys();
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
                    // Left and right wrap within the row. Because selectedIndex is recomputed, the
                    // wrapped cell may be empty.
                    if (cursorColumn < 0)
                    {
                        cursorColumn = (short) (columns - 1);
                    }
                    selectedIndex = (short) ((scrollOffset + cursorRow) * columns + cursorColumn);
                    return;
                }
                if (GameWorld.isKeyPressed(2))
                {
                    cursorColumn++;
                    if (cursorColumn > columns - 1)
                    {
                        cursorColumn = 0;
                    }
                    selectedIndex = (short) ((scrollOffset + cursorRow) * columns + cursorColumn);
                    return;
                }
                if (GameWorld.isKeyPressed(48))
                {
                    GameWorld.clearKeys();
                    UnitData[] items = Actor.player.getItems();
                    UnitData[] equipment = Actor.player.equipment;
                    // Selecting an empty cell past the end of items does nothing.
                    if (selectedIndex < items.length)
                    {
                        // An item whose state is 0, 1 or 2 is refused while the equipment slot
                        // with that same index is occupied.
                        if (equipment[0] != null && items[selectedIndex].state == 0
                                || equipment[1] != null && items[selectedIndex].state == 1
                                || equipment[2] != null && items[selectedIndex].state == 2)
                        {
                            MessageBox.show(owner, "\u7269\u54c1\u4e0d\u80fd\u53e0\u52a0!", -1, 1, false, null, null);
                            return;
                        }
                        // Quantities stop at 99; at that point the menu is not opened.
                        if (items[selectedIndex].quantity >= 99)
                        {
                            MessageBox.show(owner, "\u5df2\u7ecf\u8fbe\u523099\u74f6!", -1, 1, false, null, null);
                            return;
                        }
                        GameWorld.showItemMenu(canvas, items[selectedIndex]);
                        changed = true;
                    }
                }
            }

            // 光标越过可见行时滚动网格，并重新计算选中下标
            private void adjustScroll()
            {
                int shownRows = visibleRows < totalRows ? visibleRows : totalRows;
                if (cursorRow > shownRows - 1)
                {
                    scrollOffset++;
                    cursorRow = (byte) (shownRows - 1);
                }
                if (cursorRow < 0)
                {
                    if (scrollOffset > 0)
                    {
                        cursorRow = 0;
                        scrollOffset--;
                    }
                    else
                    {
                        // Moving up from the top row with no scroll wraps to the last page. For
                        // example, totalRows 10 and shownRows 2 give scrollOffset 8 and cursorRow
                        // 1, which is row 9.
                        scrollOffset = (short) (totalRows - shownRows);
                        cursorRow = (short) (shownRows - 1);
                    }
                }
                // Moving down past the last row wraps to the top. For example, at scrollOffset 8,
                // cursorRow 1, a step down gives scrollOffset 9, cursorRow 1, and row 10 exceeds
                // 9, so both reset to 0.
                if (scrollOffset + cursorRow > totalRows - 1)
                {
                    scrollOffset = 0;
                    cursorRow = 0;
                }
                // For example, scrollOffset 3, cursorRow 1 and cursorColumn 2 with 5 columns give
                // index 4*5+2 = 22. This can point past the item count; it then marks an empty
                // cell.
                selectedIndex = (short) ((scrollOffset + cursorRow) * columns + cursorColumn);
                // Resetting the shared scroll state makes the newly selected item's description
                // start from its first line.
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
                    // selected is null when the cursor is past the last item, so no description is
                    // drawn.
                    selected = selectedIndex < items.length ? items[selectedIndex] : null;
                }
                int color = graphics.getColor();
                background.setAnimation(4, false);
                background.nextFrame();
                background.draw(graphics, getX() + 0, getY() + 0, false, false);
                cursor.nextFrame();
                // The highlight animates only while the menu bar has focus, but it is drawn either
                // way.
                if (menuFocused)
                {
                    menuHighlight.nextFrame();
                }
                menuHighlight.draw(graphics, getX() + 0, getY() + 77, false, false);
                // This expects equipment to hold at least five slots, each drawn at a fixed panel
                // position.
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
                graphics.setColor(16777215);
                if (items != null)
                {
                    GameWorld.drawItemGrid(graphics, items, getX() + 28, getY() + 90, visibleRows, totalRows, columns,
                            cellSize, scrollOffset, true);
                }
                if (!menuFocused)
                {
                    cursor.draw(graphics, getX() + 28 + cursorColumn * cellSize, getY() + 90 + cursorRow * cellSize,
                            false, false);
                }
                if (selected != null)
                {
                    GameWorld.drawItemDescription(graphics, selected, getX() + 25, getY() + 145, getWidth() - 30, 48);
                }
                graphics.setColor(color);
            }
        };
        lp.addListener(o2);
        lp.selectItem(o2, false, true);
    }

    /**
     * 物品操作菜单：使用 / 装备 / 卸下 / 丢弃 / 返回，选项随物品类型而定。
     */
    public static void showItemMenu(GameWorld lp, UnitData le)
    {
        int n1 = getPanelWidth(0);
        int o1 = getPanelHeight(0);
        if (le == null)
        {
            return;
        }
        String[] options = null;
        // Items with count 0 never offer the drop option.
        if (le.count == 0)
        {
            if (le.isEquipment())
            {
                if (le.equipped)
                {
                    options = new String[]{"\u5378\u4e0b", "\u8fd4\u56de"};
                }
                else
                {
                    options = new String[]{"\u88c5\u5907", "\u8fd4\u56de"};
                }
            }
            else if (le.state == 3 || le.state == 4)
            {
                options = new String[]{"\u4f7f\u7528", "\u88c5\u5907", "\u8fd4\u56de"};
            }
        }
        else if (le.isEquipment())
        {
            if (le.equipped)
            {
                options = new String[]{"\u5378\u4e0b", "\u4e22\u5f03", "\u8fd4\u56de"};
            }
            else
            {
                options = new String[]{"\u88c5\u5907", "\u4e22\u5f03", "\u8fd4\u56de"};
            }
        }
        else if (le.state != 3 && le.state != 4)
        {
            options = new String[]{"\u4e22\u5f03", "\u8fd4\u56de"};
        }
        else if (le.equipped)
        {
            options = new String[]{"\u4f7f\u7528", "\u5378\u4e0b", "\u4e22\u5f03", "\u8fd4\u56de"};
        }
        else
        {
            options = new String[]{"\u4f7f\u7528", "\u88c5\u5907", "\u4e22\u5f03", "\u8fd4\u56de"};
        }
        final String[] menuOptions = options;
        Scene o2 = new Scene(lp, null, 240 - n1 >> 1, 320 - o1 >> 1, 240, 320)
        {
            public Actor highlight;
            private final String[] optionLabels;
            private final UnitData item;
            private final GameWorld canvas;
            private final int menuWidth;

            {
                optionLabels = menuOptions;
                item = le;
                canvas = lp;
                menuWidth = n1;
                highlight = new Actor().setup(-1, 52, 1);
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
                    GameWorld.clearKeys();
                    if (optionLabels[selectedIndex].equals("\u4f7f\u7528"))
                    {
                        Actor.player.useItem(item);
                        close();
                        return;
                    }
                    if (optionLabels[selectedIndex].equals("\u88c5\u5907"))
                    {
                        Actor.player.equip(item, -1);
                        // State 0 adds posX to attack, state 1 adds posY to defense, and state 2
                        // adds both. Any other state changes no bonus.
                        switch (item.state)
                        {
                            case 0:
                                Actor.player.attackBonus += item.posX;
                                break;
                            case 1:
                                Actor.player.defenseBonus += item.posY;
                                break;
                            case 2:
                                Actor.player.defenseBonus += item.posY;
                                Actor.player.attackBonus += item.posX;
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
                        switch (item.state)
                        {
                            case 0:
                                Actor.player.attackBonus -= item.posX;
                                break;
                            case 1:
                                Actor.player.defenseBonus -= item.posY;
                                break;
                            case 2:
                                Actor.player.defenseBonus -= item.posY;
                                Actor.player.attackBonus -= item.posX;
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
                            GameWorld.showDropDialog(canvas, this, item, 0, null);
                            // This sets the initial choice of the dialog just pushed by
                            // showDropDialog, which is now the top scene.
                            GameWorld.getInstance().getTopScene().selectedIndex = 1;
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
                background.setAnimation(0, false);
                background.nextFrame();
                highlight.nextFrame();
                int color = graphics.getColor();
                for (int k = 0; k < optionLabels.length; k++)
                {
                    if (selectedIndex == k)
                    {
                        highlight.draw(graphics, getX() + 0, getY() + k * 25, false, false);
                    }
                    else
                    {
                        background.draw(graphics, getX() + 0, getY() + k * 25, false, false);
                    }
                    graphics.setColor(9249800);
                    // The drop label is drawn in a second colour for equipped items, matching the
                    // refusal in update.
                    if (item.equipped && optionLabels[k] == "\u4e22\u5f03")
                    {
                        graphics.setColor(8684676);
                    }
                    // Anchor 17 is Graphics.HCENTER | TOP, centring each label across menuWidth.
                    // Rows are 25 px apart.
                    GameWorld.drawString(graphics, optionLabels[k], getX() + menuWidth / 2, getY() + 7 + k * 25, 17);
                }
                graphics.setColor(color);
            }
        };
        lp.addListener(o2);
        lp.selectItem(o2, false, false);
    }

    /**
     * 绘制物品说明，数字和 '+' 用红色；行数超出区域时定时向上滚动。
     */
    public static void drawItemDescription(Graphics graphics, UnitData item, int x, int y, int width, int height)
    {
        StringBuffer buffer = new StringBuffer();
        if (item.isEquipment())
        {
            buffer.append(new StringBuffer().append(item.label).append(":").toString());
            buffer.append(item.tag);
            if (item.posX != 0)
            {
                // Only non-zero stats are appended, each followed by ';'.
                buffer.append(new StringBuffer().append("\u653b\u51fb+").append(item.posX).append(";").toString());
            }
            if (item.posY != 0)
            {
                buffer.append(new StringBuffer().append("\u9632\u5fa1+").append(item.posY).append(";").toString());
            }
            if (item.width != 0)
            {
                buffer.append(new StringBuffer().append("\u751f\u547d+").append(item.width).append(";").toString());
            }
            if (item.height != 0)
            {
                buffer.append(new StringBuffer().append("\u9b54\u6cd5+").append(item.height).append(";").toString());
            }
        }
        else if (item.state != 3 && item.state != 4)
        {
            buffer.append(item.tag);
        }
        else
        {
            if (item.width != 0)
            {
                buffer.append(new StringBuffer().append("\u751f\u547d+").append(item.width).append(";").toString());
            }
            if (item.height != 0)
            {
                buffer.append(new StringBuffer().append("\u9b54\u529b+").append(item.height).toString());
            }
        }
        String[] lines = wrapText(buffer.toString(), textFont, width - 10, '^');
        int visibleLines;
        // The clip is rounded down to whole lines. For example, a height of 48 with a 16 px
        // lineHeight shows 3 lines.
        graphics.setClip(x, y, width, (visibleLines = height / lineHeight) * lineHeight);
        graphics.setColor(16777215);
        for (int line = 0; line < lines.length; line++)
        {
            int charX = x;
            for (int k = 0; k < lines[line].length(); k++)
            {
                char ch;
                // Each character is drawn separately so that digits and '+' can use red while the
                // rest uses the text colour. charX must advance by the real glyph width.
                if (!Character.isDigit(ch = lines[line].charAt(k)) && ch != '+')
                {
                    graphics.setColor(9249800);
                }
                else
                {
                    graphics.setColor(16711680);
                }
                graphics.drawChar(ch, charX, y + line * lineHeight - descScrollLine * lineHeight, 0);
                charX += textFont.charWidth(ch);
            }
        }
        // Every 40 calls, the text moves up one line while lines remain hidden below. Once the
        // last line is visible, it waits another 40 calls and jumps back to the top.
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
        // The clip is restored to the full 240x320 screen so later drawing is not cut to the text
        // box.
        graphics.setClip(0, 0, 240, 320);
    }

    public static void drawItemIcon(Graphics graphics, UnitData item, int x, int y, boolean drawEmpty,
            boolean showCount)
    {
        if (item != null)
        {
            drawFrame(graphics, item.level, getImage(18), x, y, 0, 0, 18, 18);
            if (showCount)
            {
                // The count digits here come from image 24, while drawItemGrid uses image 25.
                drawImageNumber(graphics, getImage(24), new StringBuffer().append("").append(item.quantity).toString(),
                        "0123456789", x + 8, y + 8, 8, 8, 40, 0, 0);
            }
        }
        else if (drawEmpty)
        {
            drawFrame(graphics, 24, getImage(18), x, y, 0, 0, 18, 18);
        }
    }
}
