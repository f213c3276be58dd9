/*
 * Simulates a user on an Omen in tests by turning cell coordinates into pixel centres and passing
 * mouse events straight to the map panel's listener methods. Menu commands are found by their
 * visible text and clicked. Blocks are read and written directly in the map's flat byte array.
 * Every helper reads scale, nx and nz from the same Omen, so these must match the map that is
 * currently loaded.
 */
package net.fenredex.osici;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

// Drives a real Omen the way a user does: menu clicks and mouse events at cell centres.
class Ui {

    static void press(Omen omen, int x, int y) {
        omen.mapPanel.mousePressed(mouse(omen, MouseEvent.MOUSE_PRESSED, x, y));
    }

    static void drag(Omen omen, int x, int y) {
        omen.mapPanel.mouseDragged(mouse(omen, MouseEvent.MOUSE_DRAGGED, x, y));
    }

    /**
     * The event sits at the panel origin and uses unit scrolling with amount 1, so only the
     * rotation's sign and size vary.
     */
    static void wheel(Omen omen, int rotation) {
        omen.mapPanel.mouseWheelMoved(new MouseWheelEvent(omen.mapPanel, 0, 0, 0, 0, 0, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation));
    }

    private static MouseEvent mouse(Omen omen, int id, int x, int y) {
        // With scale 8, cell 3 becomes pixel 3*8+4 = 28, the middle of that cell.
        return new MouseEvent(omen.mapPanel, id, 0, 0, x * omen.scale + omen.scale / 2,
                y * omen.scale + omen.scale / 2, 1, false);
    }

    /**
     * Only the top-level items of each menu are searched, and the first exact match wins.
     * Separators are skipped because they appear as null items.
     */
    static void click(Omen omen, String text) {
        for (int m = 0; m < omen.getJMenuBar().getMenuCount(); m++) {
            JMenu menu = omen.getJMenuBar().getMenu(m);
            for (int i = 0; i < menu.getItemCount(); i++) {
                JMenuItem item = menu.getItem(i);
                if (item != null && item.getText().equals(text)) {
                    item.doClick(0);
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    // Block of the map at x, layer, z, by MapPanel's index formula.
    static int block(Omen omen, int x, int layer, int z) {
        // With nx=4 and nz=3, x=1, layer=2, z=1 gives index 1+4+24 = 29.
        return omen.map.blocks[x + omen.nx * z + omen.nx * omen.nz * layer];
    }

    static void put(Omen omen, int x, int layer, int z, int type) {
        omen.map.blocks[x + omen.nx * z + omen.nx * omen.nz * layer] = (byte) type;
    }

    // Colour that the map panel paints at the centre of a cell.
    static Color painted(Omen omen, int x, int y) {
        // The image is one pixel wider and taller than the screen size.
        BufferedImage image = new BufferedImage(omen.screenSizeX + 1, omen.screenSizeY + 1,
                BufferedImage.TYPE_INT_RGB);
        omen.mapPanel.paint(image.getGraphics());
        return new Color(image.getRGB(x * omen.scale + omen.scale / 2, y * omen.scale + omen.scale / 2));
    }

    static int count(Omen omen, int type) {
        int n = 0;
        for (byte b : omen.map.blocks)
            if (b == type)
                n++;
        return n;
    }
}
