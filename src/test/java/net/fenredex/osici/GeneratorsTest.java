/*
 * Tests the prefab tools by pressing on the top view, and caves and veins by filling a 16 by 16 by
 * 16 map with stone and driving CaveBox directly. Each test gets a new window, disposed
 * afterwards. Most checks count block types, so any stray type makes the totals fail.
 */
package net.fenredex.osici;

import static net.fenredex.osici.Ui.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

// Prefabs through MapPanel, and caves and veins through CaveBox.
public class GeneratorsTest {

    Omen omen = new Omen();

    @After
    public void close() {
        omen.dispose();
    }

    // Scrolls the top view down from the top layer to the bottom one, layer 0.
    private void showBottomLayer() {
        wheel(omen, 1);
    }

    @Test
    public void treeIsTrunkUnderLeaves() {
        showBottomLayer();
        // Index 9 in TOOLS is Trees.
        omen.toolBox.setSelectedIndex(9);
        press(omen, 10, 10);
        // Walks up the trunk from layer 1 to find its top log.
        int top = 1;
        while (block(omen, 10, top + 1, 10) == 17)
            top++;
        assertEquals(17, block(omen, 10, 1, 10));
        assertTrue(top >= 3 && top <= 5);
        assertEquals(18, block(omen, 10, top + 1, 10));
        assertEquals(18, block(omen, 11, top, 10));
        // The pressed cell stays air, since the trunk starts one layer above it.
        assertEquals(0, block(omen, 10, 0, 10));
        // Only air, logs and leaves may exist after a tree.
        assertEquals(omen.map.blocks.length, count(omen, 0) + count(omen, 17) + count(omen, 18));
    }

    @Test
    public void ruinIsWallsOfCobblestone() {
        showBottomLayer();
        omen.toolBox.setSelectedIndex(10);
        press(omen, 20, 20);
        assertTrue(count(omen, 4) + count(omen, 48) > 0);
        assertEquals(omen.map.blocks.length, count(omen, 0) + count(omen, 4) + count(omen, 48));
        assertEquals(0, block(omen, 21, 0, 21));
        assertEquals(0, block(omen, 19, 0, 20));
    }

    @Test
    public void stairsStepDownAlongX() {
        // Top-view slice 53 shows layer 64 - 1 - 53 = 10.
        omen.vy = 53;
        // Dirt everywhere, so the air set above each step shows.
        Arrays.fill(omen.map.blocks, (byte) 3);
        omen.toolBox.setSelectedIndex(11);
        omen.blockBox.setSelectedIndex(4);
        press(omen, 5, 5);
        for (int i = 0; i <= 10; i++) {
            assertEquals(4, block(omen, 5 + i, 10 - i, 5));
            assertEquals(0, block(omen, 5 + i, 11 - i, 5));
        }
        // Layers 10 down to 0 give 11 steps.
        assertEquals(11, count(omen, 4));
    }

    @Test
    public void prefabsAtTheEdgeThrowNothing() {
        omen.toolBox.setSelectedIndex(9);
        press(omen, 63, 63);
        omen.toolBox.setSelectedIndex(10);
        press(omen, 63, 63);
        omen.toolBox.setSelectedIndex(11);
        press(omen, 63, 63);
        // Near the far corner only the stairs' first step lands on the map, as Stone, the starting
        // typeNo; every other cell falls off the map and is skipped.
        assertEquals(1, count(omen, 1));
    }

    /**
     * Returns a CaveBox that has not run yet, over an all-stone 16 cube, with the given type index
     * and count text.
     */
    private CaveBox stoneMap(boolean veins, int type, String count) {
        omen.newMap(16, 16, 16);
        Arrays.fill(omen.map.blocks, (byte) 1);
        CaveBox box = new CaveBox(omen, veins);
        box.caveTypeBox.setSelectedIndex(type);
        box.textField.setText(count);
        return box;
    }

    @Test
    public void cavesCarveOnlyHostBlocks() {
        stoneMap(false, 0, "3").makeCaves();
        assertTrue(count(omen, 0) > 0);
        // Carving leaves only air and stone.
        assertEquals(omen.map.blocks.length, count(omen, 0) + count(omen, 1));
    }

    @Test
    public void veinsTurnStoneIntoOre() {
        stoneMap(true, 14, "3").makeVeins();
        assertTrue(count(omen, 14) > 0);
        assertEquals(omen.map.blocks.length, count(omen, 14) + count(omen, 1));
    }

    @Test
    public void caveWithoutHostBlocksChangesNothing() {
        CaveBox box = stoneMap(false, 0, "3");
        omen.blockBox.setSelectedIndex(12);
        box.makeCaves();
        // With Sand selected, nothing on the map matches, so every block stays stone.
        assertEquals(omen.map.blocks.length, count(omen, 1));
    }

    @Test
    public void countThatIsNotANumberMakesOneCave() {
        CaveBox box = stoneMap(false, 0, "many");
        box.blobSlider.setValue(1);
        box.sizeSlider.setValue(1);
        box.makeCaves();
        // At most a ball of radius one: the centre and its six neighbours.
        assertTrue(count(omen, 0) >= 1 && count(omen, 0) <= 7);
    }
}
