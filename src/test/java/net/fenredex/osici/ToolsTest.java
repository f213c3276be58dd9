/*
 * Tests each editing tool by pressing and dragging on the panel through the Ui helpers, choosing
 * tools by their TOOLS index and block types by id. Stone, type 1, is the starting block, so most
 * checks count stone cells.
 */
package net.fenredex.osici;

import static net.fenredex.osici.Ui.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

// The editing tools that MapPanel calls on Omen. The top view starts on layer 63.
public class ToolsTest {

    Omen omen = new Omen();

    @After
    public void close() {
        omen.dispose();
    }

    @Test
    public void placeClicksAndDragsInTopAndFrontView() {
        press(omen, 3, 5);
        drag(omen, 4, 5);
        // Index 3 + 64*5 + 4096*63 is x 3, z 5 on the top layer.
        assertEquals(1, omen.map.blocks[3 + 64 * 5 + 64 * 64 * 63]);
        assertEquals(1, block(omen, 4, 63, 5));
        click(omen, "Front");
        press(omen, 2, 10);
        drag(omen, 2, 11);
        // Front-view row 10 is layer 63 - 10 = 53, at z 0 since vz starts at 0.
        assertEquals(1, omen.map.blocks[2 + 64 * 64 * (63 - 10)]);
        assertEquals(1, block(omen, 2, 52, 0));
        // Two cells from each view.
        assertEquals(4, count(omen, 1));
    }

    @Test
    public void floodFill2dStopsAtWall() {
        for (int z = 0; z < 64; z++)
            put(omen, 3, 63, z, 1);
        omen.toolBox.setSelectedIndex(1);
        omen.blockBox.setSelectedIndex(4);
        press(omen, 0, 0);
        // The wall at x 3 leaves x 0..2 over 64 z values: 192 cells.
        assertEquals(3 * 64, count(omen, 4));
        assertEquals(4, block(omen, 2, 63, 63));
        assertEquals(0, block(omen, 4, 63, 0));
    }

    @Test
    public void floodFill3dFillsVolumeUpToWall() {
        omen.newMap(5, 3, 4);
        for (int layer = 0; layer < 3; layer++)
            for (int z = 0; z < 4; z++)
                put(omen, 2, layer, z, 1);
        omen.toolBox.setSelectedIndex(2);
        omen.blockBox.setSelectedIndex(4);
        press(omen, 0, 0);
        // Cells with x 0 or 1, across 3 layers and 4 z values: 24.
        assertEquals(2 * 3 * 4, count(omen, 4));
        assertEquals(4, block(omen, 1, 0, 3));
        assertEquals(0, block(omen, 3, 0, 0));
    }

    @Test
    public void replaceInSliceAndInMap() {
        put(omen, 1, 63, 1, 12);
        put(omen, 9, 63, 9, 12);
        put(omen, 1, 10, 1, 12);
        omen.toolBox.setSelectedIndex(3);
        press(omen, 1, 1);
        assertEquals(2, count(omen, 1));
        // A 2D replace leaves sand on other layers alone.
        assertEquals(12, block(omen, 1, 10, 1));
        omen.toolBox.setSelectedIndex(4);
        put(omen, 2, 63, 2, 12);
        put(omen, 5, 5, 5, 12);
        press(omen, 2, 2);
        assertEquals(0, count(omen, 12));
        // The 3D replace turns the three remaining sand cells to stone on any layer, for five
        // stone in all.
        assertEquals(5, count(omen, 1));
    }

    @Test
    public void dropperPicksClickedBlock() {
        put(omen, 6, 63, 7, 12);
        omen.toolBox.setSelectedIndex(5);
        press(omen, 6, 7);
        assertEquals(12, omen.typeNo);
        assertEquals(12, omen.blockBox.getSelectedIndex());
    }

    @Test
    public void spawnTakesClickedCell() {
        click(omen, "Front");
        omen.toolBox.setSelectedIndex(6);
        press(omen, 5, 10);
        assertEquals(5, omen.map.spawnX);
        // Front row 10 is layer 53, and z is the front slice, 0.
        assertEquals(53, omen.map.spawnY);
        assertEquals(0, omen.map.spawnZ);
        assertEquals("Spawn: 5, 53, 0", omen.spawnLabel.getText());
    }

    @Test
    public void lineJoinsTwoPresses() {
        omen.toolBox.setSelectedIndex(7);
        press(omen, 0, 0);
        // The first press only keeps the start.
        assertEquals(0, count(omen, 1));
        press(omen, 4, 2);
        // Five cells, matching curve's trace from (0,0) to (4,2).
        assertEquals(5, count(omen, 1));
        for (int[] c : new int[][] { { 0, 0 }, { 1, 1 }, { 2, 1 }, { 3, 2 }, { 4, 2 } })
            assertEquals(1, block(omen, c[0], 63, c[1]));
    }

    @Test
    public void bezierLineBendsTowardControlPoint() {
        omen.toolBox.setSelectedIndex(8);
        press(omen, 0, 0);
        press(omen, 4, 8);
        assertEquals(0, count(omen, 1));
        press(omen, 8, 0);
        assertEquals(1, block(omen, 0, 63, 0));
        // The curve's midpoint (4,4) lies halfway between the chord and the control point.
        assertEquals(1, block(omen, 4, 63, 4));
        assertEquals(1, block(omen, 8, 63, 0));
        // Both the control point itself and the chord's midpoint stay air.
        assertEquals(0, block(omen, 4, 63, 8));
        assertEquals(0, block(omen, 4, 63, 0));
    }

    @Test
    public void pressesAndDragsOffTheMapChangeNothing() {
        drag(omen, 70, 3);
        drag(omen, -2, 3);
        press(omen, 70, 3);
        assertEquals(0, count(omen, 1));
        // Off the map, the label gives coordinates but no block name.
        assertEquals("Last block: 70, 63, 3", omen.lastBlockLabel.getText());
        press(omen, 2, 3);
        assertEquals("Last block: 2, 63, 3 Stone", omen.lastBlockLabel.getText());
    }

    @Test
    public void floodFillOfSameTypeChangesNothing() {
        put(omen, 2, 63, 2, 1);
        omen.toolBox.setSelectedIndex(2);
        press(omen, 2, 2);
        assertEquals(1, count(omen, 1));
        // Filling stone with stone returns before set, so not even the pressed cell is marked
        // changed.
        assertFalse(omen.changed[2 + 64 * 2 + 64 * 64 * 63]);
    }
}
