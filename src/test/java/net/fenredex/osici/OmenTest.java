/*
 * Tests the main window: its starting map, saving and reopening in both file formats, refusing bad
 * .dat files without losing the open map, undo, drawing in each view with the mouse wheel, and
 * resizing through AddMapBox. Files go to a JUnit temporary folder that is removed after each
 * test.
 */
package net.fenredex.osici;

import static net.fenredex.osici.Ui.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The main window, its files, views, undo and resize.
public class OmenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Omen omen = new Omen();

    @After
    public void close() {
        omen.dispose();
    }

    @Test
    public void startsOnBlankMap() {
        // The constructor registers the window in OmenMap.oF.
        assertSame(omen, OmenMap.oF);
        assertEquals(64, omen.nx);
        assertEquals(64, omen.map.height);
        assertEquals(64 * 64 * 64, omen.map.blocks.length);
        assertEquals(omen.map.blocks.length, count(omen, 0));
        assertEquals(omen.map.blocks.length, omen.undoGrid.length);
    }

    @Test
    public void mclevelSavesAndOpens() throws Exception {
        // put and block take x, layer and z; put then takes the type.
        put(omen, 1, 2, 3, 1);
        put(omen, 4, 5, 6, 50);
        omen.map.spawnX = 7;
        omen.map.spawnY = 8;
        omen.map.spawnZ = 9;
        omen.map.CloudHeight = 40;
        File file = folder.newFile("a.mclevel");
        omen.map.saveMapFile(file);
        // 0x1f is the first byte of a gzip header.
        assertEquals(0x1f, Files.readAllBytes(file.toPath())[0]);
        // Reopening over an 8 cube shows that the size comes from the file.
        omen.newMap(8, 8, 8);
        omen.openMap(file);
        assertEquals(64, omen.nz);
        assertEquals(1, block(omen, 1, 2, 3));
        assertEquals(50, block(omen, 4, 5, 6));
        // The data entry for x 4, layer 5, z 6 uses the blocks layout: 4 + 64*6 + 4096*5 = 20868.
        assertEquals(13, omen.map.data[4 + 64 * 6 + 64 * 64 * 5]);
        assertEquals(8, omen.map.spawnY);
        assertEquals(9, omen.map.spawnZ);
        assertEquals(40, omen.map.CloudHeight);
        assertEquals(new Color(153, 204, 255), omen.map.SkyColor);
        assertEquals("New Map", omen.map.name);
    }

    @Test
    public void datSavesAndOpens() throws Exception {
        omen.newMap(8, 4, 6);
        put(omen, 1, 2, 3, 50);
        File file = folder.newFile("a.dat");
        omen.map.saveMapFile(file);
        // Type 50 lies past Classic's 0..49, so the save logs a warning.
        assertTrue(omen.log.getText().contains("contains indev blocks"));
        omen.newMap(2, 2, 2);
        omen.openMap(file);
        // Width, height and length all differ, so a swapped axis would fail.
        assertEquals(8, omen.map.width);
        assertEquals(4, omen.ny);
        assertEquals(6, omen.map.length);
        assertEquals(50, block(omen, 1, 2, 3));
    }

    static class NotLevel implements Serializable {
    }

    @Test
    public void badDatFilesAreRefusedAndMapKept() throws Exception {
        byte[] blocks = omen.map.blocks;
        assertRefused(new byte[] { 1, 2, 3, 4, 2 }, null, "Unsupported file type");
        assertRefused(new byte[] { 39, 27, -73, -120, 3 }, null, "Multiplayer Level version 3");
        assertRefused(new byte[] { 39, 27, -73, -120, 2 }, new NotLevel(), "Unable to load level file");
        // The same array object shows that no failed open replaced the map.
        assertSame(blocks, omen.map.blocks);
    }

    private void assertRefused(byte[] header, Object body, String message) throws Exception {
        File file = folder.newFile();
        // A fresh path ending in .dat, written below as gzip with the given header and an optional
        // serialized body.
        file = new File(file.getPath() + ".dat");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
            out.write(header);
            if (body != null)
                new ObjectOutputStream(out).writeObject(body);
        }
        omen.openMap(file);
        // The log text is the failure message, so a failed check shows what was logged.
        assertTrue(omen.log.getText(), omen.log.getText().contains(message));
    }

    @Test
    public void undoRestoresBeforeLastPress() {
        // The top view starts on layer 63, so the press places stone at (3, 63, 4).
        press(omen, 3, 4);
        assertEquals(1, block(omen, 3, 63, 4));
        click(omen, "Undo");
        assertEquals(0, block(omen, 3, 63, 4));
    }

    @Test
    public void viewsPaintBlocksAndWheelWraps() {
        omen.newMap(4, 3, 5);
        put(omen, 1, 2, 0, 1);
        Color stone = omen.bColors[1];
        assertEquals(stone, painted(omen, 1, 0));
        click(omen, "Front");
        // The front view spans nx cells across.
        assertEquals(4 * omen.scale, omen.screenSizeX);
        assertEquals(stone, painted(omen, 1, 0));
        click(omen, "Side");
        wheel(omen, -1);
        assertEquals(1, omen.vx);
        assertEquals(stone, painted(omen, 0, 0));
        assertTrue(omen.viewLabel.getText().contains("Side view, slice 1"));

        click(omen, "Top");
        wheel(omen, 1);
        assertEquals(2, omen.vy);
        // Back to the top layer, then a block is added two layers below the visible one.
        omen.vy = 0;
        put(omen, 0, 0, 0, 1);
        click(omen, "Overview");
        assertEquals(stone, painted(omen, 1, 0));
        // In overview the covered block shows about a third of stone's red, within one.
        assertEquals((int) (stone.getRed() / 3f), painted(omen, 0, 0).getRed(), 1);
    }

    @Test
    public void resizeMovesBlocksAndSpawnBySecondField() {
        put(omen, 1, 0, 2, 1);
        omen.map.spawnX = 1;
        omen.map.spawnZ = 2;
        AddMapBox box = new AddMapBox(omen);
        box.textFields[0].setText("2");
        box.textFields[1].setText("3");
        box.textFields[5].setText("1");
        box.modifyMap();
        box.dispose();
        // nx becomes 64 + 2 + 3 = 69 and the length 64 + 1 = 65, while the block and the spawn
        // move 3 along x and 1 along z.
        assertEquals(69, omen.nx);
        assertEquals(65, omen.map.length);
        assertEquals(1, block(omen, 4, 0, 3));
        assertEquals(1, count(omen, 1));
        assertEquals(4, omen.map.spawnX);
        assertEquals(3, omen.map.spawnZ);
        // data is resized together with blocks.
        assertEquals(omen.map.blocks.length, omen.map.data.length);
    }

    @Test
    public void badResizeKeepsMap() {
        byte[] blocks = omen.map.blocks;
        AddMapBox box = new AddMapBox(omen);
        box.textFields[2].setText("-64");
        box.modifyMap();
        assertTrue(omen.log.getText().contains("New map size must be greater than zero."));
        box.textFields[2].setText("x");
        box.modifyMap();
        box.dispose();
        assertTrue(omen.log.getText().contains("New map sizes must be integer values."));
        // Neither bad input replaced the map.
        assertSame(blocks, omen.map.blocks);
        assertEquals(64, omen.ny);
    }
}
