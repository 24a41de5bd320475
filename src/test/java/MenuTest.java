/*
 * Tests the pause screen and the four-tab in-game menu on a game started once in stage(). The
 * tests run in name order and hero state carries over: the amulet equipped in c is the icon
 * checked in e. Most tests open the menu with LSK (state 20, status tab) and close it back to play
 * (state 10) so the next starts from the game; g ends in the main menu (state 4). Each panel is
 * recognised by field names it declares, and messages are matched by exact text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The pause and the in-game menu (state 20) with its four tabs.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static final int LSK = GameDriver.LSK, RSK = GameDriver.RSK;
    /**
     * Each constant is the field name or names passed to Game.topHas to recognise that tab's
     * panel; they name fields, not what the tabs show.
     */
    static final String STATUS = "cursor world", ITEMS = "menuFocused", ATTRIBUTES = "listMode", OPTIONS = "itemSprite";
    /**
     * Key codes are resolved once through GameDriver.key, so the tests press codes rather than
     * game actions.
     */
    static int fire, up, down, left, right;

    @BeforeClass
    public static void stage() throws Exception {
        Game.start();
        fire = GameDriver.key(Canvas.FIRE);
        up = GameDriver.key(Canvas.UP);
        down = GameDriver.key(Canvas.DOWN);
        left = GameDriver.key(Canvas.LEFT);
        right = GameDriver.key(Canvas.RIGHT);
    }

    static void keys(int... codes) throws Exception {
        for (int k : codes) {
            GameDriver.press(k);
        }
    }

    static void tab(String fields) throws Exception {
        GameDriver.waitFor("the panel with " + fields, 5000, () -> Game.topHas(fields));
    }

    static void message(String text) throws Exception {
        // Waits until the top overlay has a text field equal to the expected message.
        GameDriver.waitFor(text, 5000, () -> Game.topHas("text") && text.equals(GameDriver.get(GameDriver.top(), "text")));
    }

    static void menu() throws Exception {
        keys(LSK);
        GameDriver.waitState(20);
        tab(STATUS);
    }

    static void closeMenu() throws Exception {
        // RSK is repeated because one press can close only one layer; the loop stops once no
        // overlay is left, and then play must resume in state 10.
        Game.pressUntil(RSK, "the game", () -> GameDriver.top() == null);
        GameDriver.waitState(10);
    }

    static Object slot(int i) throws Exception {
        return ((Object[]) GameDriver.get(Game.hero(), "equipment"))[i];
    }

    @Test
    public void a_rightSoftKeyPausesAndResumes() throws Exception {
        keys(RSK);
        // The pause screen is detected by pixel (5, 5) turning black. While paused, holding UP
        // must not move the hero; after resuming, holding UP must lower groundY.
        GameDriver.waitFor("the pause screen", 5000, () -> Game.pixel(5, 5) == 0);
        int y = Game.hero("groundY");
        GameDriver.hold(up, 300);
        assertEquals(y, Game.hero("groundY"));
        keys(RSK);
        GameDriver.waitFor("the game", 5000, () -> Game.pixel(5, 5) != 0);
        Game.holdUntil(up, "the hero moving", () -> Game.hero("groundY") < y);
    }

    @Test
    public void b_tabsRing() throws Exception {
        menu();
        // Four DOWN presses pass all four tabs and wrap from options back to status; the UP loop
        // walks the same ring in reverse.
        String[] ring = {STATUS, ITEMS, ATTRIBUTES, OPTIONS, STATUS};
        for (int i = 1; i < ring.length; i++) {
            keys(down);
            tab(ring[i]);
        }
        for (int i = ring.length - 2; i >= 0; i--) {
            keys(up);
            tab(ring[i]);
        }
        closeMenu();
    }

    @Test
    public void c_itemMenuUsesEquipsUnequipsAndDiscards() throws Exception {
        Object hero = Game.hero();
        menu();
        keys(down, fire);
        // Stderr is captured while FIRE is pressed on the empty bag, and the test fails if
        // anything printed contains "Exception"; the finally block restores stderr even if a press
        // throws.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            keys(fire, fire); // an empty bag: nothing to open
        } finally {
            System.setErr(stderr);
        }
        assertFalse(err.toString(), err.toString().contains("Exception"));
        tab(ITEMS);

        // Health is set to 300 so a potion's +100 shows as exactly 400. The expected 40 attack and
        // 35 defence include the amulet's +5 on each.
        GameDriver.call(hero, "addItem", 2, 1); // the amulet: attack +5, defence +5
        GameDriver.call(hero, "addItem", 3, 4); // red potions: HP +100
        Object[] items = (Object[]) GameDriver.call(hero, "getItems");
        Game.setHero("health", 300);
        keys(fire);
        tab("highlight");
        keys(fire); // 装备
        GameDriver.waitFor("equipped", 5000, () -> slot(2) == items[0]);
        assertEquals(40, Game.hero("heroAttack"));
        assertEquals(35, Game.hero("heroDefense"));

        // RIGHT moves to the potion stack, and using one takes it from 4 to 3.
        keys(right, fire, fire); // 使用
        GameDriver.waitFor("the potion", 5000, () -> Game.hero("health") == 400);
        assertEquals(3, Game.get(items[1], "quantity"));
        keys(fire, down, fire); // 装备
        GameDriver.waitFor("equipped", 5000, () -> slot(3) == items[1]);
        keys(fire, down, fire); // 卸下
        GameDriver.waitFor("unequipped", 5000, () -> slot(3) == null);
        // Discard opens the quantity panel; one UP selects two, leaving 3 - 2 = 1.
        keys(fire, down, down, fire); // 丢弃
        tab("holdTimer");
        keys(up, fire); // two of them
        GameDriver.waitFor("discarded", 5000, () -> Game.get(items[1], "quantity") == 1);
        // Return is the fourth option, three DOWN presses below the first.
        keys(fire, down, down, down, fire); // 返回
        tab(ITEMS);
        assertEquals(1, Game.get(items[1], "quantity"));
        assertSame(items[0], slot(2));
        closeMenu();
    }

    @Test
    public void d_itemScreenRefusesAFilledSlotAndA99Stack() throws Exception {
        // 99 of kind 6 plus the letter set up the two refusals checked below: one on a filled slot
        // and one on a full stack, each matched by its exact message.
        GameDriver.call(Game.hero(), "addItem", 6, 99);
        GameDriver.call(Game.hero(), "addItem", 7, 1); // the letter: no price, not equipment
        menu();
        keys(down, fire, fire);
        message("\u7269\u54c1\u4e0d\u80fd\u53e0\u52a0!");
        keys(fire, right, right, fire);
        message("\u5df2\u7ecf\u8fbe\u523099\u74f6!");
        keys(fire);
        tab(ITEMS);
        keys(right, fire);
        tab("highlight");
        // The letter is neither priced nor equipment, so its option list holds only the one return
        // label.
        assertArrayEquals(new String[] {"\u8fd4\u56de"}, (String[]) GameDriver.get(GameDriver.top(), "optionLabels"));
        keys(fire); // 返回
        tab(ITEMS);
        closeMenu();
    }

    @Test
    public void e_statusShowsAttackDefenceHpEnergyAgilityAndEquipment() throws Exception {
        menu();
        String[] stats = {"heroAttack", "heroDefense", "health", "energy", "agility"};
        // Each stat must appear at its own row, and the icon of the item in slot 2 at (99, 217).
        int[] rows = {98, 118, 141, 161, 181};
        GameDriver.waitFor("the stats", 5000, () -> {
            for (int i = 0; i < stats.length; i++) {
                if (!Game.shows(26, 14, Game.hero(stats[i]), 2, 150, rows[i], 9)) {
                    return false;
                }
            }
            return Game.icon(slot(2), 99, 217);
        });
        assertEquals(40, Game.hero("heroAttack"));
        closeMenu();
    }

    @Test
    public void f_attributesSpendSkillPoints() throws Exception {
        Object hero = Game.hero();
        menu();
        keys(down, down);
        tab(ATTRIBUTES);
        // Setting struck makes FIRE on the attributes tab refused; once cleared, an attribute is
        // refused while skill points are 0.
        GameDriver.set(hero, "struck", true); // the hero under a blow
        keys(fire);
        message("\u6b64\u65f6\u4e0d\u80fd\u64cd\u4f5c");
        GameDriver.set(hero, "struck", false);
        keys(RSK, fire);
        GameDriver.waitFor("the attribute cursor", 5000, () -> !Game.is(GameDriver.top(), "listMode"));
        keys(fire);
        message("\u70b9\u6570\u4e0d\u8db3");
        keys(RSK);

        // With two points, one strength point adds 5 health and 10 energy, and one technique point
        // spends the second.
        GameDriver.set(hero, "skillPoints", 2); // two skill points
        int health = Game.hero("health");
        int energy = Game.hero("energy");
        keys(fire);
        message("\u5347\u7ea7\u6210\u529f!");
        assertEquals(1, Game.hero("strength"));
        assertEquals(health + 5, Game.hero("health"));
        assertEquals(energy + 10, Game.hero("energy"));
        keys(fire, right, fire);
        message("\u5347\u7ea7\u6210\u529f!");
        assertEquals(1, Game.hero("technique"));
        assertEquals(0, Game.hero("skillPoints"));

        GameDriver.set(hero, "skillPoints", 1);
        // Strength at 100 is its maximum. Technique still rises, while a point put into strength
        // is refused and kept.
        Game.setHero("strength", 100);
        keys(fire, fire); // 体技 has a maximum of its own, not 体力's
        message("\u5347\u7ea7\u6210\u529f!");
        assertEquals(2, Game.hero("technique"));
        GameDriver.set(hero, "skillPoints", 1);
        keys(fire, left, fire); // 体力 at its maximum keeps the point
        message("\u6280\u80fd\u70b9\u6570\u5df2\u7ecf\u5347\u5230\u6700\u9ad8\uff01");
        assertEquals(100, Game.hero("strength"));
        assertEquals(1, Game.hero("skillPoints"));
        keys(RSK);
        tab(ATTRIBUTES);
        closeMenu();
    }

    @Test
    public void g_optionsResumeHelpMusicExitAndMainMenu() throws Exception {
        menu();
        keys(up, fire, down, down);
        // Toggling music twice must restore the starting setting.
        boolean music = (Boolean) GameDriver.world("musicOn");
        keys(fire); // 打开音乐
        GameDriver.waitFor("the music toggled", 5000, () -> (Boolean) GameDriver.world("musicOn") != music);
        keys(fire);
        GameDriver.waitFor("the music back", 5000, () -> (Boolean) GameDriver.world("musicOn") == music);

        keys(up, fire); // 游戏帮助
        // Help is state 6; RSK returns to play with no overlay left.
        GameDriver.waitState(6);
        keys(RSK);
        GameDriver.waitState(10);
        assertNull(GameDriver.top());

        menu();
        keys(up, fire, fire); // 回到游戏
        GameDriver.waitState(10);
        assertNull(GameDriver.top());

        menu();
        keys(up, fire, up, fire); // 退出游戏
        // The exit question is state 100; LSK answers no and returns to play.
        GameDriver.waitFor("the exit question", 5000, () -> GameDriver.state() == 100);
        keys(LSK); // 否
        GameDriver.waitState(10);

        menu();
        keys(up, fire, down, down, down, fire); // 回主菜单
        // The main menu is state 4, and no overlay may remain.
        GameDriver.waitState(4);
        assertNull(GameDriver.top());
    }
}
