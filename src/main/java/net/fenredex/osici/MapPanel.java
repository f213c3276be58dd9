/*
 * Draws one slice of a three-dimensional block map held by the shared Omen object and turns mouse
 * input into edits of that map. The map is one flat array indexed as x + nx*nz*(ny-1-y) + nx*z.
 * Each view uses two of these axes for screen columns and rows, and a slice coordinate (vy, vz or
 * vx) fixes the third. Mouse handlers turn pixels into cells by dividing by the scale, call Omen's
 * editing methods, set fastDraw and call repaint. paint then reads fastDraw, the changed flags and
 * the view settings, and clears fastDraw when it finishes.
 */
package net.fenredex.osici;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;

/**
 * Panel that both renders the map and listens to its own mouse events. Apart from cached tile
 * images it keeps no state of its own, and reads and writes everything through omen.
 */
class MapPanel extends JPanel implements MouseListener, MouseMotionListener,
        MouseWheelListener {
    /**
     * Shared editor state, read on every paint and mouse event: map blocks, dimensions, current
     * view, slice coordinates, tool, scale and display flags.
     */
    Omen omen;

    /**
     * Tile images indexed by block id, in the same order as omen.typeIcons; paint uses them when a
     * cell is drawn at scale 16 or more.
     */
    Image[] tiles;

    /**
     * Constructor for MapPanel. Sets size, background color and the tile
     * images, and adds the listeners.
     * 
     * @param omen
     *            Omen
     */
    public MapPanel(Omen omen) {
        this.omen = omen;

        // Sizes the panel for the top view: nx by nz cells of scale pixels each. For example,
        // nx=64, nz=64 and scale=8 give 512 by 512 pixels. The size is not adjusted here for the
        // front or side view.
        setSize(omen.nx * omen.scale, omen.nz * omen.scale);
        setPreferredSize(new Dimension(omen.nx * omen.scale, omen.nz
                * omen.scale));
        setBackground(Color.black);

        addMouseWheelListener(this);
        addMouseListener(this);
        addMouseMotionListener(this);

        // Extracts each icon's Image once, so paint can index images directly by block id.
        tiles = new Image[omen.typeIcons.length];
        for (int i = 0; i < tiles.length; i++)
            tiles[i] = omen.typeIcons[i].getImage();
    }

    /**
     * Draws the current view. Includes code to draw the Overview version of
     * the views; in fast draw mode only changed cells are redrawn.
     */
    public void paint(Graphics g) {
        // start is the slice where overview rays begin, index is the flat array position last
        // examined, and n is where along the ray the scan stopped.
        int start = 0;
        int index = 0;
        float dist = 0f;
        int n = 0; // distance of solid block (for overview)
        boolean filled; // was a solid block found along the ray?

        // A fastDraw request survives only when the os.name property is exactly "Mac OS X". On
        // every other system the flag is cleared here, so the whole slice is redrawn.
        if (!System.getProperty("os.name").equals("Mac OS X"))
            omen.fastDraw = false;

        /** Top view * */
        if (omen.currentView == 1) {
            if (omen.Overview) {
                // With alwaysShowAll, every ray starts at layer index 0, so the whole map is
                // shaded whatever the slice; otherwise rays start at the current slice vy.
                if (omen.alwaysShowAll)
                    start = 0;
                else
                    start = omen.vy;
                // The overview repaints every cell, so the previous frame is wiped first.
                g.clearRect(0, 0, omen.screenSizeX, omen.screenSizeY);
                for (int i = 0; i < omen.nx; i++) {
                    for (int j = 0; j < omen.nz; j++) {
                        n = 0;
                        filled = false;
                        // Walks the column under cell (i, j) from layer index start to ny-1 and
                        // stops at the first non-zero block. If none is found, filled stays false,
                        // n ends at ny-1 and index points at the last empty cell checked.
                        for (int y = start; y < omen.ny; y++) {
                            index = i + omen.nx * omen.nz * (omen.ny - 1 - y)
                                    + omen.nx * j;
                            n = y;
                            if (omen.map.blocks[index] != 0) {
                                filled = true;
                                break;
                            }
                        }
                        // The 1f factor makes the division float; with int division dist would
                        // only ever be 0 or 1. Example: start=0, ny=128, first solid at n=32 gives
                        // 1 - 32/128 = 0.75. A hit at the slice itself gives 1. Since start is at
                        // most ny-1, the divisor is never zero.
                        dist = 1f - 1f * (n - start) / (omen.ny - start);
                        // At scale 16 or more with textures on, the tile is drawn and then covered
                        // with translucent black whose alpha rises as dist falls. Example: dist 1
                        // gives alpha 0 (no darkening) and dist 0.5 gives alpha 0.25.
                        if (omen.scale >= 16
                                && omen.hideTextures == false) {
                            // The float Color constructor throws IllegalArgumentException for
                            // components outside 0 to 1. The catch logs the inputs and leaves the
                            // previous colour set, so the fillRect below would use that colour.
                            try {
                                g.setColor(new Color(0f, 0f, 0f, 0.5f - 0.5f
                                        * dist));
                            } catch (Exception e) {
                                omen.println("Color out of bounds: " + n + " "
                                        + start + " " + dist);
                            }
                            if (filled) {
                                // The shading rectangle must come after the tile so that it
                                // darkens it. Both are drawn only where the ray hit a solid block.
                                g.drawImage(tiles[omen.map.blocks[index]], i
                                        * omen.scale, j * omen.scale,
                                        omen.scale, omen.scale, this);
                                g.fillRect(i * omen.scale, j * omen.scale,
                                        omen.scale, omen.scale);
                            }
                        } else {
                            try {
                                // overviewType picks the shading: 0 scales the block's own colour
                                // by dist, 1 is a grey level equal to dist, and 2 uses dist as a
                                // hue at full saturation and brightness. Any other value leaves
                                // the current colour unchanged.
                                switch (omen.overviewType) {
                                case 0:
                                    // Each channel is multiplied by dist and truncated. Example:
                                    // colour (200,100,50) at dist 0.75 gives (150,75,37).
                                    g.setColor(new Color(
                                            (int) (dist * omen.bColors[omen.map.blocks[index]]
                                                    .getRed()),
                                            (int) (dist * omen.bColors[omen.map.blocks[index]]
                                                    .getGreen()),
                                            (int) (dist * omen.bColors[omen.map.blocks[index]]
                                                    .getBlue())));
                                    break;
                                case 1:
                                    g.setColor(new Color(dist, dist, dist));
                                    break;
                                case 2:
                                    g.setColor(new Color(Color.HSBtoRGB(dist,
                                            1f, 1f)));
                                    break;
                                }
                            } catch (Exception e) {
                                omen.println("Color out of bounds: " + n + " "
                                        + start + " " + dist);
                            }
                            // A colour is computed even for empty rays, but only filled cells are
                            // painted, so empty columns stay at the cleared background.
                            if (filled) {
                                g.fillRect(i * omen.scale, j * omen.scale,
                                        omen.scale, omen.scale);
                            }
                        }
                    }
                }

            } else {
                // Fast path: paints only cells of slice vy whose changed flag is set, then clears
                // each of those flags. No clearRect is done, so cells untouched since the last
                // paint keep what is already on screen.
                if (omen.fastDraw) {
                    for (int i = 0; i < omen.nx; i++) {
                        for (int j = 0; j < omen.nz; j++) {
                            // The changed flag shares the block's flat index for cell (i, layer
                            // ny-1-vy, j).
                            if (omen.changed[i + omen.nx * j + omen.nx
                                    * omen.nz * (omen.ny - 1 - omen.vy)]) {
                                // Below scale 16, cells are flat colours from bColors; from 16 up,
                                // the tile image is scaled to fill the cell.
                                if (omen.scale < 16) {
                                    g
                                            .setColor(omen.bColors[omen.map.blocks[i
                                                    + omen.nx
                                                    * omen.nz
                                                    * (omen.ny - 1 - omen.vy)
                                                    + omen.nx * j]]);
                                    g.fillRect(i * omen.scale, j * omen.scale,
                                            omen.scale, omen.scale);
                                } else {
                                    g
                                            .drawImage(
                                                    tiles[omen.map.blocks[i
                                                            + omen.nx
                                                            * omen.nz
                                                            * (omen.ny - 1 - omen.vy)
                                                            + omen.nx * j]],
                                                    i * omen.scale, j
                                                            * omen.scale,
                                                    omen.scale, omen.scale,
                                                    this);
                                }
                                omen.changed[i + omen.nx * omen.nz
                                        * (omen.ny - 1 - omen.vy) + omen.nx * j] = false;
                            }
                        }
                    }
                } else {
                    // Full redraw: clears the area and paints every cell of slice vy. It clears
                    // every changed flag in the slice along the way, so a later fast draw starts
                    // from this frame.
                    g.clearRect(0, 0, omen.screenSizeX, omen.screenSizeY);
                    for (int i = 0; i < omen.nx; i++) {
                        for (int j = 0; j < omen.nz; j++) {
                            if (omen.scale < 16) {
                                g
                                        .setColor(omen.bColors[omen.map.blocks[i
                                                + omen.nx * omen.nz
                                                * (omen.ny - 1 - omen.vy)
                                                + omen.nx * j]]);
                                g.fillRect(i * omen.scale, j * omen.scale,
                                        omen.scale, omen.scale);
                            } else {
                                g
                                        .drawImage(
                                                tiles[omen.map.blocks[i
                                                        + omen.nx
                                                        * omen.nz
                                                        * (omen.ny - 1 - omen.vy)
                                                        + omen.nx * j]],
                                                i * omen.scale, j * omen.scale,
                                                omen.scale, omen.scale, this);
                            }
                            omen.changed[i + omen.nx * omen.nz
                                    * (omen.ny - 1 - omen.vy) + omen.nx * j] = false;
                        }
                    }
                }
            }
            // Grid and outline are drawn in black after the cells, so they lie on top.
            g.setColor(Color.black);

            if (omen.showGrid) {
                // Draws one tall rectangle per column and one wide rectangle per row. Their
                // overlapping edges together produce every grid line.
                for (int i = 0; i < omen.nx; i++) {
                    g.drawRect(i * omen.scale, 0, omen.scale, omen.scale
                            * omen.nz);
                }
                for (int i = 0; i < omen.nz; i++) {
                    g.drawRect(0, i * omen.scale, omen.scale * omen.nx,
                            omen.scale);
                }
            }
            // Outline of the map area, drawn even when the grid is off.
            g.drawRect(0, 0, omen.nx * omen.scale, omen.nz * omen.scale);
        }

        /** Front view * */
        else if (omen.currentView == 0) {
            // Front view: screen column i is x, and screen row j selects storage layer ny-1-j. vz
            // chooses the slice, and overview rays run along z.
            if (omen.Overview) {
                if (omen.alwaysShowAll)
                    start = 0;
                else
                    start = omen.vz;
                // As in the top view, the overview repaints every cell, so the frame is cleared
                // first.
                g.clearRect(0, 0, omen.screenSizeX, omen.screenSizeY);
                for (int i = 0; i < omen.nx; i++) {
                    for (int j = 0; j < omen.ny; j++) {
                        n = 0;
                        filled = false;
                        // Same ray walk as the top view, but stepping z from start to nz-1 at
                        // fixed x and layer.
                        for (int y = start; y < omen.nz; y++) {
                            index = i + omen.nx * omen.nz * (omen.ny - 1 - j)
                                    + omen.nx * y;
                            n = y;
                            if (omen.map.blocks[index] != 0) {
                                filled = true;
                                break;
                            }
                        }
                        // Same falloff as the top view, using depth nz-start. Example: start=10,
                        // nz=64 and a hit at n=37 give 1 - 27/54 = 0.5.
                        dist = 1f - 1f * (n - start) / (omen.nz - start);
                        if (omen.scale >= 16
                                && omen.hideTextures == false) {
                            try {
                                g.setColor(new Color(0f, 0f, 0f, 0.5f - 0.5f
                                        * dist));
                            } catch (Exception e) {
                                omen.println("Color out of bounds: " + n + " "
                                        + start + " " + dist);
                            }
                            if (filled) {
                                g.drawImage(tiles[omen.map.blocks[index]], i
                                        * omen.scale, j * omen.scale,
                                        omen.scale, omen.scale, this);
                                g.fillRect(i * omen.scale, j * omen.scale,
                                        omen.scale, omen.scale);
                            }
                        } else {

                            try {
                                switch (omen.overviewType) {
                                case 0:
                                    g.setColor(new Color(
                                            (int) (dist * omen.bColors[omen.map.blocks[index]]
                                                    .getRed()),
                                            (int) (dist * omen.bColors[omen.map.blocks[index]]
                                                    .getGreen()),
                                            (int) (dist * omen.bColors[omen.map.blocks[index]]
                                                    .getBlue())));
                                    break;
                                case 1:
                                    g.setColor(new Color(dist, dist, dist));
                                    break;
                                case 2:
                                    g.setColor(new Color(Color.HSBtoRGB(dist,
                                            1f, 1f)));
                                    break;
                                }
                            } catch (Exception e) {
                                omen.println("Color out of bounds: " + n + " "
                                        + start + " " + dist);
                            }
                            if (filled) {
                                g.fillRect(i * omen.scale, j * omen.scale,
                                        omen.scale, omen.scale);
                            }
                        }
                    }
                }

            } else {
                // Cell (i, j) on screen is block (i, layer ny-1-j, vz); only flagged cells are
                // repainted and then unflagged.
                if (omen.fastDraw) {
                    for (int i = 0; i < omen.nx; i++) {
                        for (int j = 0; j < omen.ny; j++) {
                            if (omen.changed[i + omen.nx * omen.nz
                                    * (omen.ny - 1 - j) + omen.nx * omen.vz]) {
                                if (omen.scale < 16) {
                                    g
                                            .setColor(omen.bColors[omen.map.blocks[i
                                                    + omen.nx
                                                    * omen.nz
                                                    * (omen.ny - 1 - j)
                                                    + omen.nx * omen.vz]]);
                                    g.fillRect(i * omen.scale, j * omen.scale,
                                            omen.scale, omen.scale);
                                } else {
                                    g
                                            .drawImage(
                                                    tiles[omen.map.blocks[i
                                                            + omen.nx
                                                            * omen.nz
                                                            * (omen.ny - 1 - j)
                                                            + omen.nx
                                                            * omen.vz]],
                                                    i * omen.scale, j
                                                            * omen.scale,
                                                    omen.scale, omen.scale,
                                                    this);
                                }
                                omen.changed[i + omen.nx * omen.nz
                                        * (omen.ny - 1 - j) + omen.nx * omen.vz] = false;
                            }
                        }
                    }
                } else {
                    // Full front redraw: every cell of slice vz is painted and every changed flag
                    // in it is cleared.
                    g.clearRect(0, 0, omen.screenSizeX, omen.screenSizeY);
                    for (int i = 0; i < omen.nx; i++) {
                        for (int j = 0; j < omen.ny; j++) {
                            if (omen.scale < 16) {
                                g
                                        .setColor(omen.bColors[omen.map.blocks[i
                                                + omen.nx * omen.nz
                                                * (omen.ny - 1 - j) + omen.nx
                                                * omen.vz]]);
                                g.fillRect(i * omen.scale, j * omen.scale,
                                        omen.scale, omen.scale);
                            } else {
                                g
                                        .drawImage(
                                                tiles[omen.map.blocks[i
                                                        + omen.nx * omen.nz
                                                        * (omen.ny - 1 - j)
                                                        + omen.nx * omen.vz]],
                                                i * omen.scale, j * omen.scale,
                                                omen.scale, omen.scale, this);
                            }
                            omen.changed[i + omen.nx * omen.nz
                                    * (omen.ny - 1 - j) + omen.nx * omen.vz] = false;
                        }
                    }
                }
            }
            g.setColor(Color.black);

            // The front grid has nx columns and ny rows, matching the cells drawn above.
            if (omen.showGrid) {
                for (int i = 0; i < omen.nx; i++) {
                    g.drawRect(i * omen.scale, 0, omen.scale, omen.scale
                            * omen.ny);
                }
                for (int i = 0; i < omen.ny; i++) {
                    g.drawRect(0, i * omen.scale, omen.scale * omen.nx,
                            omen.scale);
                }
            }
            // Outline sized nx by ny cells for this view.
            g.drawRect(0, 0, omen.nx * omen.scale, omen.ny * omen.scale);
        }

        /** Side view * */
        else if (omen.currentView == 2) {
            // Side view: screen column is z, and screen row selects layer ny-1-row. vx chooses the
            // slice, and overview rays run along x.
            if (omen.Overview) {
                if (omen.alwaysShowAll)
                    start = 0;
                else
                    start = omen.vx;
                g.clearRect(0, 0, omen.screenSizeX, omen.screenSizeY);
                for (int i = 0; i < omen.nz; i++) {
                    for (int j = 0; j < omen.ny; j++) {
                        n = 0;
                        filled = false;
                        // The ray steps x from start to nx-1 at fixed z (i) and layer (ny-1-j).
                        for (int y = start; y < omen.nx; y++) {
                            index = y + omen.nx * omen.nz * (omen.ny - 1 - j)
                                    + omen.nx * i;
                            n = y;
                            if (omen.map.blocks[index] != 0) {
                                filled = true;
                                break;
                            }
                        }
                        dist = 1f - 1f * (n - start) / (omen.nx - start);
                        // A ray that stopped at the last column gets dist 1, whether it hit a
                        // block there or found none. Example: start=0, nx=16 and n=15 would give 1
                        // - 15/16 = 0.0625, which becomes 1.0.
                        if (n == omen.nx - 1)
                            dist = 1.0f;
                        if (omen.scale >= 16
                                && omen.hideTextures == false) {
                            try {
                                g.setColor(new Color(0f, 0f, 0f, 0.5f - 0.5f
                                        * dist));
                            } catch (Exception e) {
                                omen.println("Color out of bounds: " + n + " "
                                        + start + " " + dist);
                            }
                            if (filled) {
                                g.drawImage(tiles[omen.map.blocks[index]], i
                                        * omen.scale, j * omen.scale,
                                        omen.scale, omen.scale, this);
                                g.fillRect(i * omen.scale, j * omen.scale,
                                        omen.scale, omen.scale);
                            }
                        } else {
                            try {
                                switch (omen.overviewType) {
                                case 0:
                                    g.setColor(new Color(
                                            (int) (dist * omen.bColors[omen.map.blocks[index]]
                                                    .getRed()),
                                            (int) (dist * omen.bColors[omen.map.blocks[index]]
                                                    .getGreen()),
                                            (int) (dist * omen.bColors[omen.map.blocks[index]]
                                                    .getBlue())));
                                    break;
                                case 1:
                                    g.setColor(new Color(dist, dist, dist));
                                    break;
                                case 2:
                                    g.setColor(new Color(Color.HSBtoRGB(dist,
                                            1f, 1f)));
                                    break;
                                }
                            } catch (Exception e) {
                                omen.println("Color out of bounds: " + n + " "
                                        + start + " " + dist);
                            }
                            if (filled) {
                                g.fillRect(i * omen.scale, j * omen.scale,
                                        omen.scale, omen.scale);
                            }
                        }
                    }
                }
            } else {
                // Here i is the screen row (layer ny-1-i) and j is the screen column (z). That is
                // why fillRect and drawImage take j for x and i for y, unlike the loops of the
                // other views.
                if (omen.fastDraw) {
                    for (int i = 0; i < omen.ny; i++) {
                        for (int j = 0; j < omen.nz; j++) {
                            if (omen.changed[omen.vx + omen.nx * omen.nz
                                    * (omen.ny - 1 - i) + omen.nx * j]) {
                                if (omen.scale < 16) {
                                    g
                                            .setColor(omen.bColors[omen.map.blocks[omen.vx
                                                    + omen.nx
                                                    * omen.nz
                                                    * (omen.ny - 1 - i)
                                                    + omen.nx * j]]);
                                    g.fillRect(j * omen.scale, i * omen.scale,
                                            omen.scale, omen.scale);
                                } else {
                                    g
                                            .drawImage(
                                                    tiles[omen.map.blocks[omen.vx
                                                            + omen.nx
                                                            * omen.nz
                                                            * (omen.ny - 1 - i)
                                                            + omen.nx * j]],
                                                    j * omen.scale, i
                                                            * omen.scale,
                                                    omen.scale, omen.scale,
                                                    this);
                                }
                                omen.changed[omen.vx + omen.nx * omen.nz
                                        * (omen.ny - 1 - i) + omen.nx * j] = false;
                            }
                        }
                    }
                } else {
                    // Full side redraw: every cell of slice vx is painted and every changed flag
                    // in it is cleared.
                    g.clearRect(0, 0, omen.screenSizeX, omen.screenSizeY);
                    for (int i = 0; i < omen.ny; i++) {
                        for (int j = 0; j < omen.nz; j++) {
                            if (omen.scale < 16) {
                                g
                                        .setColor(omen.bColors[omen.map.blocks[omen.vx
                                                + omen.nx * omen.nz
                                                * (omen.ny - 1 - i)
                                                + omen.nx * j]]);
                                g.fillRect(j * omen.scale, i * omen.scale,
                                        omen.scale, omen.scale);
                            } else {
                                g
                                        .drawImage(
                                                tiles[omen.map.blocks[omen.vx
                                                        + omen.nx
                                                        * omen.nz
                                                        * (omen.ny - 1 - i)
                                                        + omen.nx * j]],
                                                j * omen.scale, i * omen.scale,
                                                omen.scale, omen.scale, this);
                            }
                            omen.changed[omen.vx + omen.nx * omen.nz
                                    * (omen.ny - 1 - i) + omen.nx * j] = false;
                        }
                    }
                }
            }
            g.setColor(Color.black);

            if (omen.showGrid) {
                // The side grid has nz columns and ny rows.
                for (int i = 0; i < omen.nz; i++) {
                    g.drawRect(i * omen.scale, 0, omen.scale, omen.scale
                            * omen.ny);
                }
                for (int i = 0; i < omen.ny; i++) {
                    g.drawRect(0, i * omen.scale, omen.scale * omen.nz,
                            omen.scale);
                }
            }
            // Outline sized nz by ny cells for this view.
            g.drawRect(0, 0, omen.nz * omen.scale, omen.ny * omen.scale);
        }
        // Clears the request so that any later paint, including one the system triggers, redraws
        // the full slice unless a handler sets fastDraw again first.
        omen.fastDraw = false;
    }

    /**
     * Moves the viewed slice through the map, wrapping around at the ends.
     */
    public void mouseWheelMoved(MouseWheelEvent mwe) {
        // Negative rotation increments the slice; positive or zero decrements it. Both wrap: with
        // ny=128, scrolling up from vy=127 lands on 0, and scrolling down from 0 lands on 127.
        if (omen.currentView == 1) { // top view
            if (mwe.getWheelRotation() < 0) {
                if (omen.vy == omen.ny - 1)
                    omen.vy = 0;
                else
                    omen.vy++;
            } else {
                if (omen.vy == 0)
                    omen.vy = omen.ny - 1;
                else
                    omen.vy--;
            }
        } else if (omen.currentView == 0) { // front view
            if (mwe.getWheelRotation() < 0) {
                if (omen.vz == omen.nz - 1)
                    omen.vz = 0;
                else
                    omen.vz++;
            } else {
                if (omen.vz == 0)
                    omen.vz = omen.nz - 1;
                else
                    omen.vz--;
            }
        } else if (omen.currentView == 2) { // side view
            if (mwe.getWheelRotation() < 0) {
                if (omen.vx == omen.nx - 1)
                    omen.vx = 0;
                else
                    omen.vx++;
            } else {
                if (omen.vx == 0)
                    omen.vx = omen.nx - 1;
                else
                    omen.vx--;
            }
        }
        // A full redraw is needed here, because a fast draw paints only flagged cells and would
        // leave the old slice on screen elsewhere.
        omen.fastDraw = false;
        // Omen's view label is refreshed for the new slice position before repainting.
        omen.updateViewLabel();
        repaint();
    }

    /**
     * Places blocks while dragging with the place tool.
     */
    public void mouseDragged(MouseEvent me) {
        // Integer division maps pixels to cells; with scale 16, pixel 40 falls in cell 2. Unlike
        // mousePressed, the cell is passed on without being compared to the view's extent.
        int x = me.getX() / omen.scale;
        int y = me.getY() / omen.scale;
        // Only the place tool acts while dragging. Each view passes the cell to the draw method
        // for the plane it shows.
        if (omen.tool == 0) { // place
            if (omen.currentView == 1)
                omen.drawXZ(x, y);
            if (omen.currentView == 0)
                omen.drawXY(x, y);
            if (omen.currentView == 2)
                omen.drawZY(x, y);
            // Asks paint to redraw only changed cells, which takes effect only on the system the
            // os.name check accepts.
            omen.fastDraw = true;
            repaint();
        }
    }

    /**
     * Handles single click tools (place, fill, replace, dropper, prefabs,
     * spawn, lines).
     */
    public void mousePressed(MouseEvent me) {
        // Same pixel-to-cell division as during dragging.
        int x = me.getX() / omen.scale;
        int y = me.getY() / omen.scale;

        // Here nx and nz are the current view's width and height in cells, not the map axes: the
        // top view is nx by nz, the front view nx by ny and the side view nz by ny.
        int nx = omen.nx;
        int nz = omen.nz;
        if (omen.currentView == 0) {
            nx = omen.nx;
            nz = omen.ny;
        }
        if (omen.currentView == 2) {
            nx = omen.nz;
            nz = omen.ny;
        }

        // Presses beyond the drawn map do no editing, but they still update the last block and the
        // label below.
        if (x < nx && y < nz) {

            // Read before any tool runs, so it holds the type the cell had before this press
            // changed it.
            omen.replaceType = omen.getBlock(x, y);

            // Copies the whole map into undoGrid before the edit. This happens on every in-bounds
            // press, whatever the tool, including the dropper. arraycopy throws if undoGrid is
            // shorter than blocks.
            System.arraycopy(omen.map.blocks, 0, omen.undoGrid, 0,
                    omen.map.blocks.length);

            if (omen.tool == 0) { // place
                if (omen.currentView == 1)
                    omen.drawXZ(x, y);
                if (omen.currentView == 0)
                    omen.drawXY(x, y);
                if (omen.currentView == 2)
                    omen.drawZY(x, y);
                omen.fastDraw = true;
                repaint();
            } else if (omen.tool == 1) { // floodfill2d
                // A 2D fill stays in the visible slice, so a fast draw of changed cells is
                // requested.
                omen.floodFill2d(x, y);
                omen.fastDraw = true;
                repaint();
            } else if (omen.tool == 2) { // floodfill3d
                // fastDraw is not set here, so paint redraws the full slice.
                omen.floodFill3d(x, y);
                repaint();
            } else if (omen.tool == 3) { // replace2d
                // Replace tools are followed by a fast draw, just like the 2D fill.
                omen.replaceType2d(x, y);
                omen.fastDraw = true;
                repaint();
            } else if (omen.tool == 4) { // replace3d
                omen.replaceType3d(x, y);
                omen.fastDraw = true;
                repaint();
            } else if (omen.tool == 5) { // dropper
                // Dropper and spawn do not repaint the map.
                omen.dropper(x, y);
            } else if (omen.tool == 9) { // trees
                // Prefab tools receive map coordinates. The screen row becomes ny-1-row as the
                // second coordinate, and the slice coordinate fills the axis the view does not
                // show. In the top view the second coordinate is ny-1-vy and the row is z; in the
                // side view the column is z.
                if (omen.currentView == 0)
                    omen.randomTree(x, omen.ny - 1 - y, omen.vz);
                else if (omen.currentView == 2)
                    omen.randomTree(omen.vx, omen.ny - 1 - y, x);
                else
                    omen.randomTree(x, omen.ny - 1 - omen.vy, y);
                repaint();
            } else if (omen.tool == 10) { // ruins
                // Each ruin dimension is 3 + (int)(15 * random), so 3 to 17. A random value of
                // 0.99 gives 14.85, truncated to 14, for a size of 17.
                if (omen.currentView == 0)
                    omen.randomRuin(x, omen.ny - 1 - y, omen.vz,
                            3 + (int) (15 * Math.random()),
                            3 + (int) (15 * Math.random()),
                            3 + (int) (15 * Math.random()));
                else if (omen.currentView == 2)
                    omen.randomRuin(omen.vx, omen.ny - 1 - y, x,
                            3 + (int) (15 * Math.random()),
                            3 + (int) (15 * Math.random()),
                            3 + (int) (15 * Math.random()));
                else
                    omen.randomRuin(x, omen.ny - 1 - omen.vy, y,
                            3 + (int) (15 * Math.random()),
                            3 + (int) (15 * Math.random()),
                            3 + (int) (15 * Math.random()));
                repaint();
            } else if (omen.tool == 11) { // stairs
                if (omen.currentView == 0)
                    omen.stairsPrefab(x, omen.ny - 1 - y, omen.vz);
                else if (omen.currentView == 2)
                    omen.stairsPrefab(omen.vx, omen.ny - 1 - y, x);
                else
                    omen.stairsPrefab(x, omen.ny - 1 - omen.vy, y);
                repaint();
            } else if (omen.tool == 6) { // spawn
                // The info fields are refreshed after the spawn is set.
                omen.setSpawn(x, y);
                omen.updateInfoFields();
            } else if (omen.tool == 7) { // line
                // Line tools take only the clicked cell. Their repaint is a full one, since
                // fastDraw is not set.
                omen.drawLine(x, y);
                repaint();
            } else if (omen.tool == 8) { // bezier line
                omen.drawBezierLine(x, y);
                repaint();
            }
        }
        // Runs on every press, in bounds or not.
        omen.updateLastBlock(x, y);
        omen.updateViewLabel();
    }

    // unused listener methods
    public void mouseMoved(MouseEvent me) {
    }

    public void mouseClicked(MouseEvent me) {
    }

    public void mouseEntered(MouseEvent me) {
    }

    public void mouseExited(MouseEvent me) {
    }

    /**
     * On release, records the cell under the pointer and refreshes the label, without editing or
     * repainting.
     */
    public void mouseReleased(MouseEvent me) {
        int x = me.getX() / omen.scale;
        int y = me.getY() / omen.scale;
        omen.updateLastBlock(x, y);
        omen.updateViewLabel();
    }
}
