/*
 * Drives the battle rules through short hand-written scripts. Each test loads bytes with
 * Game.script, advances the game by ticks and reads Main's unit, group and counter arrays. setUp
 * stops the host's own loop and loads a level with no script, so every unit comes from the test's
 * script and only the test's ticks move time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class BattleTest {

    @Before
    public void setUp() throws Exception {
        Game.start();
        Game.emptyLevel();
    }

    /**
     * Script group ids are not Main's group slot numbers, so every group array here is indexed
     * through this table.
     */
    private static int group(int scriptId) {
        return ScriptRunner.groupById[scriptId];
    }

    @Test
    public void aGroupWalksToItsTargetInFormation() throws Exception {
        // 9 soldiers at 20%,20%; op 74 sends them to 30%,30%.
        Game.script(64, 0, 0, 0, 9, 9, 20, 20, 74, 0, 30, 30, 100, 5);
        int g = group(0);
        assertTrue(Game.runUntil(() -> {
            int sumX = 0, sumY = 0;
            for (int u = 0; u < Main.maxUnits; u++) {
                if (Main.unitState[u] == 0) {
                    sumX += Main.posX[u];
                    sumY += Main.posY[u];
                }
            }
            // The sums are divided by 9 because the empty level holds only the nine scripted
            // units, counted where their state is 0. 4224 is 66·64, which is 30% of the 220-pixel
            // field in the ×64 fixed point checked in fixedPointHelpers, and the tolerance is one
            // pixel.
            return Math.abs(sumX / 9 - 4224) < 64 && Math.abs(sumY / 9 - 4224) < 64;
        }, 5000));
        // The centre can arrive before the square has settled, so 300 ms more lets the units
        // finish spreading out.
        Game.run(300);
        // Around the target, each unit stands 896 from its nearest neighbour in the square.
        assertEquals(9, Main.groupSizes[g]);
        for (int u = 0; u < Main.maxUnits; u++) {
            int nearest = Integer.MAX_VALUE;
            // The state check in the loop condition skips a dead u entirely, leaving nearest at
            // MAX_VALUE, which the check below never asserts.
            for (int v = 0; v < Main.maxUnits && Main.unitState[u] == 0; v++) {
                if (Main.unitState[v] == 0 && v != u) {
                    int dx = Main.posX[v] - Main.posX[u];
                    int dy = Main.posY[v] - Main.posY[u];
                    // fixedSqrt maps v·64 to √v·64, so a spacing of 14 pixels, with a squared term
                    // of 196·64, reads back as 896.
                    nearest = Math.min(nearest, Main.fixedSqrt(Main.mulShift6(dx, dx) + Main.mulShift6(dy, dy)));
                }
            }
            if (Main.unitState[u] == 0) {
                assertEquals(896, nearest, 64);
            }
        }
    }

    @Test
    public void hostileGroupsFightUntilOneIsGoneAndTheCountersFollow() throws Exception {
        // Team 0's square against three raiders, a barracks (kind 5) and a banner (kind 6) in its
        // middle, each within reach of every unit of the square.
        Game.script(64, 0, 0, 0, 9, 9, 50, 50, 64, 2, 1, 0, 1, 1, 50, 50, 64, 2, 2, 0, 1, 1, 51, 50,
                64, 2, 3, 0, 1, 1, 50, 51, 64, 2, 4, 5, 1, 1, 51, 51, 64, 2, 5, 6, 1, 1, 49, 50, 5);
        // Running the slots directly, with no tick, creates the scene so the starting counters can
        // be checked before any fighting.
        ScriptRunner.runSlots(false);
        assertEquals(9, Main.getUnitCount(0));
        assertEquals(3, Main.neutralCount);
        assertEquals(1, Main.barracksCount);
        assertEquals(1, Main.bannerCount);
        assertTrue(Game.runUntil(() -> Main.neutralCount + Main.barracksCount + Main.bannerCount == 0, 15000));
        assertEquals(0, Main.groupSizes[group(1)]);
        // The five kills are the three raiders, the barracks and the banner, all credited to team
        // 0. barracksKills counts only the barracks.
        assertEquals(1, Main.barracksKills);
        assertEquals(5, Main.killCount);
        assertEquals(5, Main.kills[0]);
        assertTrue(Main.getUnitCount(0) > 0);
        // Losses must come off the group counter as well, so the survivors still match their
        // group's size.
        assertEquals(Main.getUnitCount(0), Main.groupSizes[group(0)]);
    }

    @Test
    public void mergeSplitAndCullKeepTheGroupSizes() throws Exception {
        Game.script(64, 0, 0, 0, 9, 9, 20, 20, 64, 0, 1, 0, 4, 4, 20, 40,
                76, 1, 0,          // group 1 joins group 0; its slot is free again
                93, 0, 2, 5, 0,    // 5 of them split off as group 2
                79, 2, 3,          // group 2 keeps 3
                5);
        Game.tick();
        // Group 0 has 9 + 4 = 13 after the merge and 8 after 5 split off. Culling group 2 from 5
        // to 3 leaves 11 units in all.
        assertEquals(8, Main.groupSizes[group(0)]);
        assertEquals(3, Main.groupSizes[group(2)]);
        assertEquals(11, Main.getUnitCount(0));
        // Units removed by the cull do not count as kills.
        assertEquals(0, Main.killCount);
    }

    @Test
    public void incomePaysAfterItsBaseAndThenEveryStep() throws Exception {
        Game.script(69, 1, 1, 92, 2, 101, 2, 5);
        Game.run(1500);
        assertEquals(1, Main.coinCount);
        assertEquals("", Config.statusText);
        assertTrue(Game.runUntil(() -> Main.coinCount == 2, 1500));
        // One more tick lets the win check see the second coin.
        Game.tick();
        assertEquals("Victory!", Config.statusText);
    }

    @Test
    public void fixedPointHelpers() {
        assertEquals(3, Main.isqrt(15));
        assertEquals(4, Main.isqrt(16));
        // 46340² = 2147395600 fits in an int and 46341² does not, so the floor root of MAX_VALUE
        // is 46340.
        assertEquals(46340, Main.isqrt(Integer.MAX_VALUE));
        assertEquals(5 * 64, Main.fixedSqrt(25 * 64));
        assertEquals(200 * 64, Main.fixedSqrt(200 * 200 * 64));
        // Bits 3 to 6 set give 0x08 + 0x10 + 0x20 + 0x40 = 0x78.
        assertEquals(0x78, Main.buildMask(3, 6));
        for (int i = 0; i < 1000; i++) {
            int r = Main.randomMod(7);
            assertTrue(r >= 0 && r < 7);
        }
    }
}
