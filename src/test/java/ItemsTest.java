/*
 * Exercises the NPC's shop, sell, training and gift flows on one booted game. The tests run in
 * name order and each starts where the last left off: test1 boots a new game and talks to the NPC,
 * and every later test picks from the top menu that the test before returned to. Gold and
 * inventory are read by reflection, and each step waits for the overlay kind it expects before the
 * next key. Numbers carry over between tests, such as 300 gold after buying and 350 after selling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shop and sell panels (cmd 48) with their quantity panel, training (cmd 54) and gifts (56, 57). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemsTest {
    /**
     * Gold is a static field, so it is read through the game's class rather than an instance.
     */
    private static int gold() throws Exception {
        return GameDriver.getInt(GameDriver.game.getClass(), "gold");
    }

    private static void setGold(int gold) throws Exception {
        GameDriver.set(GameDriver.game.getClass(), "gold", gold);
    }

    // How many of the hero's inventory entries are of item kind id.
    private static int owned(int id) throws Exception {
        // Counts matching entries, not their quantities, so two bought units show as 2 only if
        // they are kept as separate entries.
        int n = 0;
        for (Object item : (Object[]) GameDriver.call(GameDriver.player(), "getItems")) {
            n += GameDriver.getInt(item, "itemId") == id ? 1 : 0;
        }
        return n;
    }

    private static void press(int gameAction) throws Exception {
        GameDriver.press(GameDriver.key(gameAction));
    }

    @Test
    public void test1_buyingTakesThePriceAndRefusesWhenShort() throws Exception {
        GameDriver.boot(false);
        GameDriver.newGame();
        Npc.talk();
        Npc.pick(0);
        Npc.waitTop("shopMode");
        GameDriver.press(Npc.FIRE);
        // The quantity panel is recognised by its holdTimer field; one UP press must leave the
        // quantity at 2, which the price check below multiplies by 100.
        Object quantity = Npc.waitTop("holdTimer");
        press(Canvas.UP);
        assertEquals(2, GameDriver.getInt(quantity, "selectedIndex"));
        GameDriver.press(Npc.FIRE);
        Npc.waitTop("shopMode");
        // Starting gold 500 minus two items at 100 each gives the 300 that later assertions rely
        // on.
        assertEquals(500 - 2 * 100, gold());
        assertEquals(2, owned(0));

        // Two RIGHT presses move to item kind 2, which 300 gold cannot pay for, so the refusal
        // notice appears and neither gold nor inventory changes.
        press(Canvas.RIGHT);
        press(Canvas.RIGHT);
        GameDriver.press(Npc.FIRE);
        Npc.waitTop("holdTimer");
        press(Canvas.UP);
        GameDriver.press(Npc.FIRE);
        assertEquals("金钱不足", Npc.notice());
        assertEquals(300, gold());
        assertEquals(0, owned(2));
        // FIRE dismisses the notice and RSK leaves the shop, returning to the NPC's top menu whose
        // first entry is Shop.
        GameDriver.press(Npc.FIRE);
        Npc.waitTop("shopMode");
        GameDriver.press(GameDriver.RSK);
        assertEquals("Shop", Npc.entries()[0]);
    }

    @Test
    public void test2_sellingPaysHalfThePriceAndRefusesAnItemWithoutOne() throws Exception {
        // Adds one item of kind 7 so there is something the sell panel must refuse; picking entry
        // 4 twice reaches the sell panel.
        GameDriver.call(GameDriver.player(), "addItem", 7, 1);
        Npc.pick(4);
        Npc.pick(4);
        Npc.waitTop("shopMode");
        GameDriver.press(Npc.FIRE);
        Npc.waitTop("holdTimer");
        GameDriver.press(Npc.FIRE);
        Npc.waitTop("shopMode");
        // Selling one of the two kind-0 items at half of 100 gives 300 + 50 = 350.
        assertEquals(300 + 100 / 2, gold());
        assertEquals(1, owned(0));

        // RIGHT moves to the kind-7 item; the refusal leaves it owned and gold at 350.
        press(Canvas.RIGHT);
        GameDriver.press(Npc.FIRE);
        assertEquals("无法出售", Npc.notice());
        GameDriver.press(Npc.FIRE);
        Npc.waitTop("shopMode");
        assertEquals(1, owned(7));
        assertEquals(350, gold());
        GameDriver.press(GameDriver.RSK);
        assertEquals("Shop", Npc.entries()[0]);
    }

    @Test
    public void test3_trainingBuysSkillPointsAtTheFourPrices() throws Exception {
        Npc.pick(1);
        Npc.waitTop("prices");
        // 34999 is one short of the first training's price of 35000, so the purchase is refused
        // and the gold is left unchanged.
        setGold(34999);
        GameDriver.press(Npc.FIRE);
        assertEquals("金钱不足", Npc.notice());
        GameDriver.press(GameDriver.RSK);
        Npc.waitTop("prices");
        assertEquals(34999, gold());

        // Each training has a price and a range of points it may grant; the loop buys each one and
        // checks that the notice reports exactly the increase, that the increase lies in range,
        // and that the price was taken.
        int[] prices = {35000, 50000, 23000, 40000};
        int[][] ranges = {{5, 10}, {1, 10}, {1, 5}, {2, 5}};
        // 200000 covers all four prices, which sum to 148000.
        setGold(200000);
        for (int i = 0; i < 4; i++) {
            int points = GameDriver.getInt(GameDriver.player(), "skillPoints");
            int gold = gold();
            GameDriver.press(Npc.FIRE);
            String notice = Npc.notice();
            int bought = GameDriver.getInt(GameDriver.player(), "skillPoints") - points;
            assertEquals("成功购买" + bought + "技能点", notice);
            assertTrue(bought >= ranges[i][0] && bought <= ranges[i][1]);
            assertEquals(gold - prices[i], gold());
            GameDriver.press(Npc.FIRE);
            Object panel = Npc.waitTop("prices");
            press(Canvas.DOWN);
            // DOWN from the last training wraps the cursor, so after i = 3 it is expected back at
            // 0.
            int next = (i + 1) % 4;
            GameDriver.waitFor("the next training", 5000, () -> GameDriver.getInt(panel, "selectedIndex") == next);
        }
        GameDriver.press(GameDriver.RSK);
        assertEquals("Shop", Npc.entries()[0]);
    }

    @Test
    public void test4_giftGivesTheItemsAndTheMoneyWithTheirNotices() throws Exception {
        // The gift arrives as three notices in order: the item of kind 0, five red potions in
        // equipment slot 3, then 30000 gold. Variable 13 becomes 1, which the second visit in
        // test5 relies on.
        int swords = owned(0);
        Npc.pick(2);
        Npc.pick(0);
        assertEquals("Sword 1", Npc.notice());
        assertEquals(swords + 1, owned(0));
        GameDriver.press(Npc.FIRE);
        GameDriver.waitFor("the potions", 5000, () -> "Red potion 5".equals(Npc.notice()));
        Object potion = ((Object[]) GameDriver.get(GameDriver.player(), "equipment"))[3];
        assertEquals(3, GameDriver.getInt(potion, "itemId"));
        assertEquals(5, GameDriver.getInt(potion, "quantity"));
        int gold = gold();
        GameDriver.press(Npc.FIRE);
        GameDriver.waitFor("the money", 5000, () -> "You got 30000 money.".equals(Npc.notice()));
        assertEquals(gold + 30000, gold());
        GameDriver.press(Npc.FIRE);
        assertEquals("Shop", Npc.entries()[0]);
        assertEquals(1, Npc.var(13));
    }

    @Test
    public void test5_secondGiftVisitTalksWithColourTags() throws Exception {
        // On a second visit the dialog colours its characters: index 0 white, indexes 2 to 8 as
        // 0xFF4040 and index 9 as 0xFFFFFF. Pressing FIRE then leads back to the top menu.
        Npc.pick(2);
        Npc.pick(0);
        Npc.waitTop("shown");
        assertEquals("I already gave you a gift.", ((String[]) GameDriver.world("dialogLines"))[0]);
        int[] colours = (int[]) GameDriver.world("charColors");
        assertEquals(GameDriver.world("colorWhite"), colours[0]);
        for (int i = 2; i < 9; i++) {
            assertEquals(0xFF4040, colours[i]);
        }
        assertEquals(0xFFFFFF, colours[9]);
        Npc.fireUntil("selectIcon");
        assertEquals("Shop", Npc.entries()[0]);
    }
}
