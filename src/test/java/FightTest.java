/*
 * Fights section 0's enemy on one game started once in stage, with JUnit running the tests in name
 * order so each builds on the last. b_ stores the enemy's drop for c_, d_ leaves cooldowns running
 * for e_, and the later tests reuse the hero's items and stats. Hero fields are set directly with
 * Game.setHero, and the enemy is moved next to the hero rather than reached on foot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Section 0's enemy (slot 2), the skills, the quick items, the HUD and the hero's death.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    static Object enemy;
    static Object drop;

    @BeforeClass
    public static void stage() throws Exception {
        Game.start();
        enemy = Game.object(2);
    }

    // What the NPC's "Fight" entry (script command 28) does.
    static void enableEnemy() throws Exception {
        // Calls respawn first, then clears flag 8; d_ sets flags 24 at its end to put the enemy
        // back as it began.
        GameDriver.call(enemy, "respawn");
        GameDriver.call(enemy, "setFlag", 8, false);
    }

    static void enemyInFront() throws Exception {
        Game.enemyInFront(enemy);
    }

    static void heroIdle() throws Exception {
        GameDriver.waitFor("the hero standing", 10000, () -> Game.hero("action") == 0);
    }

    static void refused(int key) throws Exception {
        GameDriver.press(key);
        Thread.sleep(300);
        assertEquals(0, Game.hero("action"));
    }

    @Test
    public void a_unclaimedPickUpBlinksThenGoes() throws Exception {
        Object pickUp = Game.object(0);
        // The pick-up in slot 0 blinks while still shown (flag 16 clear) and ends with flags 16
        // and 8 both set.
        GameDriver.waitFor("blinking", 10000, () -> Game.is(pickUp, "blinking"));
        assertFalse(Game.flag(pickUp, 16));
        GameDriver.waitFor("gone", 5000, () -> Game.flag(pickUp, 16) && Game.flag(pickUp, 8));
    }

    @Test
    public void b_fireChainsHitsThatHurtAndScoreUntilTheEnemyDiesAndDrops() throws Exception {
        // Below the NPC's bounds (y 230..250), so that no fight ends in its dialog.
        Game.walkTo(80, 280, () -> Math.abs(Game.hero("groundY") - 280) <= 3);
        enableEnemy();
        // The enemy keeps its spawn behaviour (params[1]) as baseAction.
        assertEquals(((short[]) GameDriver.get(enemy, "params"))[1], Game.get(enemy, "baseAction"));
        int score = Game.world("score");
        // Each round waits for the hero to stand, moves the enemy back in front and presses FIRE
        // once, until the enemy's health drops below 60. The asserts then fix that single hit at
        // health 45, one combo and 10 points.
        Game.pressUntil(GameDriver.key(Canvas.FIRE), "the first hit", () -> {
            heroIdle();
            enemyInFront();
            return Game.get(enemy, "health") < 60;
        });
        assertEquals(45, Game.get(enemy, "health"));
        assertEquals(1, Game.world("comboCount"));
        assertEquals(score + 10, Game.world("score"));
        heroIdle();
        enemyInFront();
        GameDriver.press(GameDriver.key(Canvas.FIRE));
        GameDriver.waitFor("the chain's next attack", 5000, () -> Game.hero("action") == 4);
        Game.pressUntil(GameDriver.key(Canvas.FIRE), "the enemy's death", () -> {
            enemyInFront();
            return Game.flag(enemy, 4);
        });
        assertTrue(Game.world("score") >= score + 60);
        GameDriver.waitFor("the beaten enemy gone", 10000, () -> Game.flag(enemy, 16));
        // The drop is an actor in activeActors with typeId 17 whose owner is the dead enemy; the
        // last match in the array wins.
        GameDriver.waitFor("its drop", 5000, () -> {
            for (Object o : (Object[]) GameDriver.world("activeActors")) {
                if (o != null && Game.get(o, "typeId") == 17 && GameDriver.get(o, "owner") == enemy) {
                    drop = o;
                }
            }
            return drop != null;
        });
    }

    @Test
    public void c_walkingOntoTheDropHeals() throws Exception {
        Game.setHero("health", 300);
        Game.walkTo(Game.get(drop, "posX"), Game.get(drop, "groundY"), () -> Game.hero("health") > 300);
        // Health 300 becomes 425, so the drop heals 125.
        assertEquals(425, Game.hero("health"));
    }

    @Test
    public void d_skillsPlayCostEnergyAndCoolDown() throws Exception {
        GameDriver.set(GameDriver.game.getClass(), "freeComboSkillUses", (byte) 0); // skill 1's free uses are spent
        // key, action, energy cost, its cooldown, x of its bottom-bar icon
        int[][] skills = {{51, 14, 100, 2, 128}, {57, 18, 70, 4, 200}, {55, 22, 80, 3, 164}, {49, 24, 60, 1, 95}};
        // Each skill starts from a standing hero. The icon pixel at x+16, row 300, is sampled
        // first so the cooldown mask can be seen to change it. Key 49 alone needs the enemy in
        // front and costs 10 health. For example, key 51 must start action 14, cost 100 energy and
        // set cooldownActive2 on the Actor class.
        for (int[] s : skills) {
            heroIdle();
            int energy = Game.hero("energy");
            int health = Game.hero("health");
            int icon = Game.pixel(s[4] + 16, 300);
            if (s[0] == 49) {
                enableEnemy();
                enemyInFront();
            }
            GameDriver.press(s[0]);
            GameDriver.waitFor("action " + s[1], 5000, () -> Game.hero("action") == s[1]);
            assertEquals(energy - s[2], Game.hero("energy"));
            assertEquals(health - (s[0] == 49 ? 10 : 0), Game.hero("health"));
            assertTrue(Game.is(Game.actors(), "cooldownActive" + s[3]));
            GameDriver.waitFor("the cooldown mask", 3000, () -> Game.pixel(s[4] + 16, 300) != icon);
        }
        // Skill 1 hits the enemy on every frame, and its health bar shows.
        GameDriver.waitFor("the health bar", 3000, () -> Game.get(enemy, "healthBarTimer") > 0);
        GameDriver.call(enemy, "setFlag", 24, true); // disabled and hidden again, as it starts
    }

    @Test
    public void e_skillsAreRefusedWhileCoolingShortOfEnergyOrAtOneHp() throws Exception {
        heroIdle();
        int energy = Game.hero("energy");
        int health = Game.hero("health");
        // Waits until cooldown1's count mod 10 is 2 to 5 (23 gives 3, for example), so the refused
        // press falls while skill 1 is cooling.
        GameDriver.waitFor("mid-cooldown", 5000, () -> Game.is(Game.actors(), "cooldownActive1")
                && Game.get(Game.actors(), "cooldown1") % 10 > 1 && Game.get(Game.actors(), "cooldown1") % 10 < 6);
        refused(49);
        assertEquals(energy, Game.hero("energy"));
        assertEquals(health, Game.hero("health"));

        GameDriver.waitFor("the cooldowns over", 10000, () -> !Game.is(Game.actors(), "cooldownActive1")
                && !Game.is(Game.actors(), "cooldownActive4"));
        // With energy 0, key 57 (cost 70) is refused and its cooldown 4 never starts; with health
        // 1, key 49 is refused even with energy 500.
        Game.setHero("energy", 0);
        refused(57);
        assertFalse(Game.is(Game.actors(), "cooldownActive4"));

        Game.setHero("energy", 500);
        Game.setHero("health", 1);
        refused(49);
        assertEquals(1, Game.hero("health"));
    }

    @Test
    public void f_quickItemsUseTheEquippedPotions() throws Exception {
        Object hero = Game.hero();
        for (int item = 3; item <= 4; item++) { // two HP potions and an energy potion, equipped
            GameDriver.call(hero, "addItem", item, item == 3 ? 2 : 1);
            Object[] items = (Object[]) GameDriver.call(hero, "getItems");
            GameDriver.call(hero, "equip", items[items.length - 1], -1);
        }
        Object[] slots = (Object[]) GameDriver.get(hero, "equipment");
        // Kept before use because the energy potion's slot 4 is emptied once its quantity reaches
        // 0.
        Object blue = slots[4];
        Game.setHero("health", 200);
        Game.setHero("energy", 100);
        GameDriver.press(Game.STAR);
        // STAR uses the HP potion in slot 3: 200 + 100 = 300, with one potion left. HASH uses the
        // energy potion: 100 + 100 = 200, after which item id 4 is gone from the items and HASH is
        // refused.
        GameDriver.waitFor("the HP potion", 3000, () -> Game.hero("health") == 300);
        assertEquals(1, Game.get(slots[3], "quantity"));
        GameDriver.press(Game.HASH);
        GameDriver.waitFor("the energy potion", 3000, () -> Game.hero("energy") == 200);
        assertEquals(0, Game.get(blue, "quantity"));
        assertNull(slots[4]);
        assertEquals(-1, ((Number) GameDriver.call(hero, "indexOfItemId", 4)).intValue());
        refused(Game.HASH);
        assertEquals(200, Game.hero("energy"));
    }

    @Test
    public void g_hudShowsTheHerosState() throws Exception {
        int bar = Game.imagePixel(15, 0, 0);
        int energyBar = Game.imagePixel(16, 0, 0);
        GameDriver.waitFor("the HUD", 5000, () -> {
            // The HP bar ends at x 42 + health * 64 / maxHealth on row 23: 300 of 600 gives 74, so
            // pixel 73 must be bar colour and 75 not. Energy uses 60 px on row 33. Rank, score and
            // gold are matched digit by digit with Game.shows, and slot 3's item icon is checked
            // at 23, 293.
            int hp = 42 + Game.hero("health") * 64 / Game.hero("maxHealth");
            int ep = 42 + Game.hero("energy") * 60 / Game.hero("maxEnergy");
            return Game.shows(25, 8, Game.hero("rank"), 2, 52, 8, 8)
                    && Game.pixel(hp - 1, 23) == bar && Game.pixel(hp + 1, 23) != bar
                    && Game.pixel(ep - 1, 33) == energyBar && Game.pixel(ep + 1, 33) != energyBar
                    && Game.shows(24, 8, Game.world("score"), 7, 160, 3, 9)
                    && Game.shows(25, 8, Game.world("gold"), 4, 184, 22, 8)
                    && Game.icon(((Object[]) GameDriver.get(Game.hero(), "equipment"))[3], 23, 293);
        });
    }

    @Test
    public void h_heroDiesAndTheGameEndsInTheMainMenu() throws Exception {
        enableEnemy();
        Game.setHero("health", 20);
        boolean died = false;
        long end = System.currentTimeMillis() + 60000;
        // Loops while the game stays in state 10, for up to a minute, keeping the enemy in front
        // only while the hero has health, and records whether action 13 was ever seen.
        while (GameDriver.state() == 10 && System.currentTimeMillis() < end) {
            if (Game.hero("health") > 0) {
                enemyInFront();
            }
            died |= Game.hero("action") == 13;
            Thread.sleep(50);
        }
        assertTrue("the death", died);
        GameDriver.waitState(34);
        GameDriver.waitFor("the halves met", 5000, () -> Game.world("frameCounter") == 120);
        GameDriver.press(GameDriver.key(Canvas.FIRE));
        GameDriver.waitState(4);
    }
}
