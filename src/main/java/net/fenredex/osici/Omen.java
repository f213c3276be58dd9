/*
 * Runs a Swing block-map editor window. It keeps one OmenMap, shows it one slice at a time in
 * MapPanel under three views, and turns presses from the panel and from the resize and cave
 * dialogs into writes on the map's flat block array. Every menu and combo-box event goes through
 * actionPerformed, which changes the view settings and then resizes, relabels and repaints. Each
 * write goes through set, which also marks the cell in changed, and each view cell becomes a map
 * cell through cell and index, so views, tools and prefabs share one coordinate rule. setMap must
 * run before any tool, since it sizes changed and undoGrid to the map.
 */
package net.fenredex.osici;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The main window. Holds the open map and the view settings that MapPanel draws with, and carries
 * out the edits that MapPanel, AddMapBox and CaveBox ask for.
 */
public class Omen extends JFrame implements ActionListener {

    /**
     * Indexed by currentView: 0 is front, 1 is top, 2 is side. actionPerformed finds a view by
     * matching a menu item's text against these names, so they must equal the View menu's labels.
     */
    static final String[] VIEWS = { "Front", "Top", "Side" };
    /**
     * Indexed by overviewType and matched the same way against the View menu's radio items.
     */
    static final String[] COLOURINGS = { "Block Colour by Depth", "Grey by Depth", "Hue by Depth" };
    /**
     * The order gives the numbers stored in tool and shown by toolBox, so inserting an entry
     * renumbers every later tool.
     */
    static final String[] TOOLS = { "Place", "Flood Fill 2D", "Flood Fill 3D", "Replace 2D",
            "Replace 3D", "Dropper", "Spawn", "Line", "Bezier Line", "Trees", "Ruins", "Stairs" };

    // Block type names in id order: Classic's 0..49, then the Indev blocks.
    String[] labels = { "Air", "Stone", "Grass", "Dirt", "Cobblestone", "Wood", "Sapling",
            "Bedrock", "Water", "Still Water", "Lava", "Still Lava", "Sand", "Gravel", "Gold Ore",
            "Iron Ore", "Coal Ore", "Log", "Leaves", "Sponge", "Glass", "Red Cloth",
            "Orange Cloth", "Yellow Cloth", "Lime Cloth", "Green Cloth", "Aqua Cloth",
            "Cyan Cloth", "Blue Cloth", "Purple Cloth", "Indigo Cloth", "Violet Cloth",
            "Magenta Cloth", "Pink Cloth", "Black Cloth", "Grey Cloth", "White Cloth", "Dandelion",
            "Rose", "Brown Mushroom", "Red Mushroom", "Gold Block", "Iron Block", "Double Slab",
            "Slab", "Brick", "TNT", "Bookshelf", "Mossy Cobblestone", "Obsidian", "Torch", "Fire",
            "Water Source", "Lava Source", "Chest", "Gear", "Diamond Ore", "Diamond Block",
            "Workbench", "Crops", "Soil", "Furnace", "Lit Furnace" };

    // Colour of each block type, in the order of labels.
    static final int[] RGB = { 0x000000, 0x7d7d7d, 0x5c9e34, 0x866043, 0x6a6a6a, 0x9c7f4e,
            0x4a8f2a, 0x333333, 0x2f5afe, 0x2f5afe, 0xd45a12, 0xd45a12, 0xdbd3a0, 0x887f7e,
            0x8f8c7d, 0x877e76, 0x737373, 0x66512f, 0x3b8c1f, 0xc3c34c, 0xc0f0ff, 0xe03030,
            0xe08a30, 0xe0e030, 0x8ae030, 0x30e030, 0x30e08a, 0x30e0e0, 0x6aa8e0, 0x8080e0,
            0x8a30e0, 0xb04ae0, 0xe030e0, 0xe0308a, 0x4d4d4d, 0x9e9e9e, 0xe0e0e0, 0xf1f902,
            0xf7070f, 0x916d55, 0xe2120f, 0xf9d849, 0xe6e6e6, 0xa7a7a7, 0xa7a7a7, 0x9b5241,
            0xdb441a, 0x6b5839, 0x627a62, 0x14121e, 0xffd800, 0xff8800, 0x2f5afe, 0xd45a12,
            0xa2822e, 0x9a9a9a, 0x81a7b0, 0x61dbd5, 0x7f5f3a, 0x85a33a, 0x5d3e26, 0x6e6e6e,
            0x8a6e5a };

    /**
     * The open map; in this class it is assigned only in setMap, which keeps nx, ny, nz, changed
     * and undoGrid matched to it.
     */
    OmenMap map;
    /**
     * Copies of the map's width, height and length: x runs across nx, layers run up ny, z runs
     * across nz.
     */
    int nx, ny, nz;
    /**
     * Pixels per cell; Zoom In doubles it, and Zoom Out halves it but not below 1.
     */
    int scale = 8;
    /**
     * labels.length sets both sizes, so RGB needs at least that many entries for the constructor's
     * loop.
     */
    ImageIcon[] typeIcons = new ImageIcon[labels.length];
    Color[] bColors = new Color[labels.length];
    /**
     * Block id placed by the tools and also the selected index of blockBox; it starts at 1, Stone.
     */
    int typeNo = 1;
    /**
     * Index into VIEWS; 1 is top, matching the View menu item that starts selected.
     */
    int currentView = 1;
    /**
     * These flags are set from the View menu check boxes of the same names; this class only writes
     * them.
     */
    boolean Overview;
    boolean alwaysShowAll;
    boolean hideTextures;
    boolean showGrid;
    /**
     * Index into COLOURINGS.
     */
    int overviewType;
    /**
     * Cleared by sizeView whenever the panel is resized.
     */
    boolean fastDraw;
    /**
     * Slice shown by each view: vz for front, vx for side, and vy for top, counted down from the
     * top layer, so vy 0 shows layer ny - 1.
     */
    int vx, vy, vz;
    /**
     * Panel size in pixels, set by sizeView.
     */
    int screenSizeX, screenSizeY;
    /**
     * One flag per entry of map.blocks, set by set and reallocated for each map.
     */
    boolean[] changed;
    /**
     * Copy of the blocks taken by setMap; Undo copies it back over map.blocks.
     */
    byte[] undoGrid;
    /**
     * Block id that fill and replace look for.
     */
    byte replaceType;
    int tool;

    // Points kept by the line and bezier tools (x, y pairs), and how many are set.
    int[] points = new int[4];
    /**
     * Reset to zero on a tool change, a view change, a new map and after each drawn line, so a
     * kept point is never joined to one from another view or tool.
     */
    int pointCount;

    MapPanel mapPanel;
    /**
     * Lists labels in order, so its selected index is the block id.
     */
    JComboBox blockBox = new JComboBox(labels);
    JComboBox toolBox = new JComboBox(TOOLS);
    JLabel viewLabel = new JLabel();
    JLabel lastBlockLabel = new JLabel();
    JLabel nameLabel = new JLabel();
    JLabel authorLabel = new JLabel();
    JLabel sizeLabel = new JLabel();
    JLabel spawnLabel = new JLabel();
    /**
     * Read-only message area; println appends one line to it.
     */
    JTextArea log = new JTextArea(6, 60);
    /**
     * Starts in the working directory and is shared by Open and Save.
     */
    JFileChooser chooser = new JFileChooser(new File("."));

    public Omen() {
        super("Omen");
        // Points OmenMap's static oF at this window before any map is built; a later window would
        // take it over.
        OmenMap.oF = this;
        // The tile art is missing: every type shares one blank placeholder.
        ImageIcon tile = new ImageIcon(Omen.class.getResource("tile.png"));
        // Every type gets the shared icon and its colour from RGB, taken by the same index as
        // labels.
        for (int i = 0; i < labels.length; i++) {
            typeIcons[i] = tile;
            bColors[i] = new Color(RGB[i]);
        }
        // Made before any map exists, because setMap leads to sizeView, which sets this panel's
        // size.
        mapPanel = new MapPanel(this);
        // The starting selection is made before the listener is added, so it fires no action while
        // there is no map yet.
        blockBox.setSelectedIndex(typeNo);
        blockBox.addActionListener(this);
        toolBox.addActionListener(this);
        log.setEditable(false);

        JPanel side = new JPanel(new GridLayout(0, 1));
        side.add(blockBox);
        side.add(toolBox);
        side.add(viewLabel);
        side.add(lastBlockLabel);
        side.add(nameLabel);
        side.add(authorLabel);
        side.add(sizeLabel);
        side.add(spawnLabel);
        // The panel sits in a scroll pane, so a zoomed map larger than the window scrolls.
        add(new JScrollPane(mapPanel), BorderLayout.CENTER);
        JPanel east = new JPanel(new BorderLayout());
        east.add(side, BorderLayout.NORTH);
        add(east, BorderLayout.EAST);
        add(new JScrollPane(log), BorderLayout.SOUTH);

        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("File");
        JMenu edit = new JMenu("Edit");
        JMenu view = new JMenu("View");
        bar.add(file);
        bar.add(edit);
        bar.add(view);
        // actionPerformed tells menu items apart by their text, so each label here must match a
        // string there.
        for (String s : new String[] { "New", "Open...", "Save..." })
            add(file, new JMenuItem(s), null);
        for (String s : new String[] { "Undo", "Resize Map...", "Add Caves...", "Add Veins..." })
            add(edit, new JMenuItem(s), null);
        ButtonGroup views = new ButtonGroup();
        for (String s : new String[] { "Top", "Front", "Side" })
            add(view, new JRadioButtonMenuItem(s, s.equals("Top")), views);
        view.addSeparator();
        // The check boxes start clear, like the fields they set.
        for (String s : new String[] { "Overview", "Always Show All", "Show Grid", "Hide Textures" })
            add(view, new JCheckBoxMenuItem(s), null);
        view.addSeparator();
        ButtonGroup colourings = new ButtonGroup();
        for (String s : COLOURINGS)
            add(view, new JRadioButtonMenuItem(s, s.equals(COLOURINGS[0])), colourings);
        view.addSeparator();
        add(view, new JMenuItem("Zoom In"), null);
        add(view, new JMenuItem("Zoom Out"), null);
        setJMenuBar(bar);

        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(1000, 750);
        // The first map is made last, once every label and the panel that setMap updates exist.
        newMap(64, 64, 64);
    }

    public static void main(String[] args) {
        new Omen().setVisible(true);
    }

    /**
     * Routes the item to actionPerformed and, for radio items, adds it to the group that keeps one
     * of them selected.
     */
    private void add(JMenu menu, JMenuItem item, ButtonGroup group) {
        item.addActionListener(this);
        menu.add(item);
        if (group != null)
            group.add(item);
    }

    /**
     * The combo boxes are matched by source, views and colourings by their names' positions in
     * VIEWS and COLOURINGS, and the rest by command text. Whatever branch runs, even none, as when
     * a file dialog is cancelled, the view is then resized, relabelled and repainted. Example:
     * choosing Front gives view 0, so currentView becomes 0 and sizeView sizes the panel to nx by
     * ny cells.
     */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();
        // Holds a check box's new state; it is false for sources that are not buttons.
        boolean selected = e.getSource() instanceof AbstractButton
                && ((AbstractButton) e.getSource()).isSelected();
        int view = Arrays.asList(VIEWS).indexOf(command);
        int colouring = Arrays.asList(COLOURINGS).indexOf(command);
        if (e.getSource() == blockBox)
            typeNo = blockBox.getSelectedIndex();
        else if (e.getSource() == toolBox) {
            tool = toolBox.getSelectedIndex();
            // A line started under another tool is dropped.
            pointCount = 0;
        } else if (view >= 0) {
            currentView = view;
            // Kept points are view coordinates, so a view change drops them.
            pointCount = 0;
        } else if (colouring >= 0)
            overviewType = colouring;
        else if (command.equals("New"))
            newMap(64, 64, 64);
        else if (command.equals("Open...")
                && chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            openMap(chooser.getSelectedFile());
        else if (command.equals("Save...")
                && chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
            map.saveMapFile(chooser.getSelectedFile());
        else if (command.equals("Undo"))
            System.arraycopy(undoGrid, 0, map.blocks, 0, map.blocks.length);
        else if (command.equals("Resize Map..."))
            new AddMapBox(this).setVisible(true);
        else if (command.equals("Add Caves..."))
            new CaveBox(this, false).setVisible(true);
        else if (command.equals("Add Veins..."))
            new CaveBox(this, true).setVisible(true);
        else if (command.equals("Overview"))
            Overview = selected;
        else if (command.equals("Always Show All"))
            alwaysShowAll = selected;
        else if (command.equals("Show Grid"))
            showGrid = selected;
        else if (command.equals("Hide Textures"))
            hideTextures = selected;
        else if (command.equals("Zoom In"))
            scale *= 2;
        else if (command.equals("Zoom Out") && scale > 1)
            scale /= 2;
        sizeView();
        updateViewLabel();
        repaint();
    }

    /** Opens a blank map of all air. */
    void newMap(int width, int height, int length) {
        OmenMap blank = new OmenMap();
        blank.width = (short) width;
        blank.height = (short) height;
        blank.length = (short) length;
        // The new arrays are zeroed, so every block is Air (id 0); 64 by 64 by 64 gives 262144
        // entries, laid out as index describes.
        blank.blocks = new byte[width * height * length];
        blank.data = new byte[blank.blocks.length];
        blank.name = "New Map";
        // The author comes from the user.name system property.
        blank.author = System.getProperty("user.name");
        blank.createdOn = System.currentTimeMillis();
        setMap(blank);
    }

    /** Opens a .mclevel or .dat file; one that does not load leaves the current map. */
    void openMap(File file) {
        // Success is judged by blocks alone: null means the load failed, and the current map
        // stays.
        OmenMap opened = new OmenMap(file);
        if (opened.blocks == null) {
            println("Unable to open '" + file.getName() + "'. The current map is kept.");
            return;
        }
        setMap(opened);
        println("Opened '" + file.getName() + "'.");
    }

    /**
     * Makes m the open map and resets everything sized or placed by the old one: dimension copies,
     * change flags, the undo copy, slices and kept line points. The fields are set before
     * updateInfoFields because its sizeView reads nx, ny and nz.
     */
    private void setMap(OmenMap m) {
        map = m;
        nx = m.width;
        ny = m.height;
        nz = m.length;
        changed = new boolean[m.blocks.length];
        // A clone, so later edits to m.blocks leave the undo copy as it was on opening.
        undoGrid = m.blocks.clone();
        // Back to the first slice of each view; for the top view that is the highest layer.
        vx = vy = vz = 0;
        pointCount = 0;
        updateInfoFields();
        updateViewLabel();
        repaint();
    }

    public void println(String s) {
        log.append(s + "\n");
    }

    /** Shows the map's name, author, size and spawn, and fits the view to the map's size. */
    public void updateInfoFields() {
        nameLabel.setText("Name: " + map.name);
        authorLabel.setText("Author: " + map.author);
        sizeLabel.setText("Size: " + map.width + " x " + map.height + " x " + map.length);
        spawnLabel.setText("Spawn: " + map.spawnX + ", " + map.spawnY + ", " + map.spawnZ);
        sizeView();
    }

    // Sizes the panel to the view's cells times the scale; a slice left outside a smaller map
    // moves to its last one.
    private void sizeView() {
        // A slice past the end of a smaller map moves to the last one: vx 50 on a map 8 wide
        // becomes 7.
        vx = Math.min(vx, nx - 1);
        vy = Math.min(vy, ny - 1);
        vz = Math.min(vz, nz - 1);
        // The side view runs z across and the top view runs z down. A 4 by 3 by 5 map at scale 8
        // is 32 by 24 pixels in front view and 32 by 40 in top view.
        screenSizeX = (currentView == 2 ? nz : nx) * scale;
        screenSizeY = (currentView == 1 ? nz : ny) * scale;
        mapPanel.setPreferredSize(new Dimension(screenSizeX, screenSizeY));
        // revalidate lets the scroll pane take up the new preferred size.
        mapPanel.revalidate();
        fastDraw = false;
    }

    public void updateViewLabel() {
        // Shows the current view's slice field: vz for front, vy for top, vx for side. The top
        // number is counted from the top layer, not the layer itself.
        viewLabel.setText(VIEWS[currentView] + " view, slice " + new int[] { vz, vy, vx }[currentView]);
    }

    public void updateLastBlock(int x, int y) {
        // Off the map the label shows the coordinates without a name, because index returns -1.
        int[] c = cell(currentView, x, y);
        int i = index(c[0], c[1], c[2]);
        lastBlockLabel.setText("Last block: " + c[0] + ", " + c[1] + ", " + c[2]
                + (i < 0 ? "" : " " + labels[map.blocks[i]]));
    }

    // Map coordinates (x, layer, z) of the cell (x, y) of a view.
    private int[] cell(int view, int x, int y) {
        // In top view, screen x is map x, screen y is z, and vy fixes the layer counted down from
        // the top. Front and side views put the top layer on screen row 0, so row y is layer ny -
        // 1 - y. Front fixes z at vz; side fixes x at vx and puts z across.
        if (view == 1)
            return new int[] { x, ny - 1 - vy, y };
        if (view == 0)
            return new int[] { x, ny - 1 - y, vz };
        return new int[] { vx, ny - 1 - y, x };
    }

    private int cellIndex(int view, int x, int y) {
        int[] c = cell(view, x, y);
        return index(c[0], c[1], c[2]);
    }

    // Index of a cell in map.blocks, or -1 outside the map.
    private int index(int x, int layer, int z) {
        // Each bound is checked on its own, so a cell off one edge never wraps onto another row of
        // the array.
        if (x < 0 || x >= nx || layer < 0 || layer >= ny || z < 0 || z >= nz)
            return -1;
        // x varies fastest, then z, then layer: on a 64 cube, x 3, layer 63, z 5 gives 3 + 64*5 +
        // 4096*63 = 258371.
        return x + nx * z + nx * nz * layer;
    }

    // Sets a block and marks it for the fast paint; an index of -1 is left alone.
    private void set(int i, int type) {
        if (i < 0)
            return;
        map.blocks[i] = (byte) type;
        changed[i] = true;
    }

    // Whether block i lies in the slice on show; with all, any block does.
    private boolean inSlice(int i, boolean all) {
        if (all)
            return true;
        // Each test reverses index: the layer is i / (nx * nz), z is i / nx % nz, and x is i % nx.
        if (currentView == 1)
            return i / (nx * nz) == ny - 1 - vy;
        if (currentView == 0)
            return i / nx % nz == vz;
        return i % nx == vx;
    }

    public byte getBlock(int x, int y) {
        int i = cellIndex(currentView, x, y);
        // Cells off the map read as Air.
        return i < 0 ? 0 : map.blocks[i];
    }

    /**
     * Each draw method uses a fixed view rather than currentView: XZ is top (1), XY is front (0),
     * ZY is side (2).
     */
    public void drawXZ(int x, int y) {
        set(cellIndex(1, x, y), typeNo);
    }

    public void drawXY(int x, int y) {
        set(cellIndex(0, x, y), typeNo);
    }

    public void drawZY(int x, int y) {
        set(cellIndex(2, x, y), typeNo);
    }

    public void floodFill2d(int x, int y) {
        fill(cellIndex(currentView, x, y), false);
    }

    public void floodFill3d(int x, int y) {
        fill(cellIndex(currentView, x, y), true);
    }

    // Turns the connected replaceType blocks around start into typeNo, in the slice or, with all,
    // in the whole map. Blocks are set as they are queued, so each is queued once.
    private void fill(int start, boolean all) {
        // Returns at once when the start is off the map or is not the wanted type. It also returns
        // when typeNo equals replaceType, because set blocks would still match and be queued again
        // forever.
        if (start < 0 || typeNo == replaceType || map.blocks[start] != replaceType)
            return;
        ArrayDeque<Integer> todo = new ArrayDeque<Integer>();
        set(start, typeNo);
        // Used as a stack, so the fill goes depth first; the order does not change which cells are
        // reached.
        todo.push(start);
        while (!todo.isEmpty()) {
            int i = todo.pop();
            // Unpacks the index the same way index packed it.
            int x = i % nx, z = i / nx % nz, layer = i / (nx * nz);
            int[][] next = { { x - 1, layer, z }, { x + 1, layer, z }, { x, layer - 1, z },
                    { x, layer + 1, z }, { x, layer, z - 1 }, { x, layer, z + 1 } };
            for (int[] c : next) {
                int n = index(c[0], c[1], c[2]);
                // index rejects neighbours off the map, and inSlice keeps a 2D fill in the shown
                // slice. Example: in top view, a stone wall along x 3 stops a fill started at x 0
                // at x 2, giving 3 * 64 cells.
                if (n >= 0 && map.blocks[n] == replaceType && inSlice(n, all)) {
                    set(n, typeNo);
                    todo.push(n);
                }
            }
        }
    }

    /**
     * The pressed cell is not used; the whole map is scanned.
     */
    public void replaceType2d(int x, int y) {
        replace(false);
    }

    public void replaceType3d(int x, int y) {
        replace(true);
    }

    private void replace(boolean all) {
        // Every matching block in the slice, or in the whole map when all is set, becomes typeNo,
        // whether connected or not.
        for (int i = 0; i < map.blocks.length; i++)
            if (map.blocks[i] == replaceType && inSlice(i, all))
                set(i, typeNo);
    }

    public void dropper(int x, int y) {
        // Off the map this picks Air. Setting the combo box fires actionPerformed, which reads the
        // same index back into typeNo.
        typeNo = getBlock(x, y);
        blockBox.setSelectedIndex(typeNo);
    }

    public void setSpawn(int x, int y) {
        // The pressed cell's map coordinates become the spawn, in x, layer, z order.
        int[] c = cell(currentView, x, y);
        map.spawnX = c[0];
        map.spawnY = c[1];
        map.spawnZ = c[2];
    }

    public void drawLine(int x, int y) {
        // The first press keeps the start. The second draws with the control point halfway, which
        // gives a straight line: from (0,0) to (4,2) the control point is (2.0, 1.0).
        if (pointCount == 0) {
            points[0] = x;
            points[1] = y;
            pointCount = 1;
        } else {
            curve(points[0], points[1], (points[0] + x) / 2.0, (points[1] + y) / 2.0, x, y);
            pointCount = 0;
        }
    }

    public void drawBezierLine(int x, int y) {
        // The first two presses keep the start and the control point in points[0..1] and
        // points[2..3]; the third gives the end. From (0,0) with control (4,8) to (8,0), t = 0.5
        // lands on (4,4).
        if (pointCount < 2) {
            points[2 * pointCount] = x;
            points[2 * pointCount + 1] = y;
            pointCount++;
        } else {
            curve(points[0], points[1], points[2], points[3], x, y);
            pointCount = 0;
        }
    }

    // Sets typeNo along a quadratic Bezier curve in the slice from (x0, y0) to (x1, y1), pulled
    // toward (cx, cy); a control point halfway gives a straight line. No step moves more than one
    // cell along either axis, so the curve has no gaps.
    private void curve(double x0, double y0, double cx, double cy, int x1, int y1) {
        // The step count is the sum of the Chebyshev lengths of the two control legs, at least 1.
        // For (0,0), (2,1), (4,2) that is 2 + 2 = 4 steps.
        int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(cx - x0), Math.abs(cy - y0))
                + Math.max(Math.abs(x1 - cx), Math.abs(y1 - cy))));
        // At t = 0.25: a = 0.5625, b = 0.375 and c = 0.0625, so x = 0.75 + 0.25 = 1 and y = 0.375
        // + 0.125 = 0.5, which rounds to 1, giving cell (1,1). The whole run is (0,0), (1,1),
        // (2,1), (3,2), (4,2).
        for (int s = 0; s <= steps; s++) {
            double t = (double) s / steps;
            double a = (1 - t) * (1 - t), b = 2 * (1 - t) * t, c = t * t;
            set(cellIndex(currentView, (int) Math.round(a * x0 + b * cx + c * x1),
                    (int) Math.round(a * y0 + b * cy + c * y1)), typeNo);
        }
    }

    /** A trunk of logs on the cell, three to five high, through a crown of leaves. */
    public void randomTree(int x, int y, int z) {
        // 3 * Math.random() is below 3, so the height is 3, 4 or 5. y is the pressed layer, and
        // the trunk starts one layer above it.
        int height = 3 + (int) (3 * Math.random());
        // Leaves span from one layer below the trunk top to one above it. The lower two layers are
        // a 5 by 5 square without its corners (|dx| + |dz| <= 3), and the top layer is a plus of
        // five cells.
        for (int dy = height - 1; dy <= height + 1; dy++)
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++)
                    if (Math.abs(dx) + Math.abs(dz) <= (dy > height ? 1 : 3))
                        set(index(x + dx, y + dy, z + dz), 18);
        // Logs go in after the leaves, so they replace the leaves inside the crown. Cells off the
        // map give index -1 and are skipped.
        for (int dy = 1; dy <= height; dy++)
            set(index(x, y + dy, z), 17);
    }

    /** Outer walls of cobblestone and mossy cobblestone from the corner, with gaps, no roof. */
    public void randomRuin(int x, int y, int z, int sizeX, int sizeY, int sizeZ) {
        // Only cells on the four side faces are candidates. Each is kept with chance 0.75, then
        // made cobblestone (4) or mossy cobblestone (48) at even odds.
        for (int dx = 0; dx < sizeX; dx++)
            for (int dz = 0; dz < sizeZ; dz++)
                for (int dy = 0; dy < sizeY; dy++)
                    if ((dx == 0 || dz == 0 || dx == sizeX - 1 || dz == sizeZ - 1)
                            && Math.random() < 0.75)
                        set(index(x + dx, y + dy, z + dz), Math.random() < 0.5 ? 4 : 48);
    }

    /** Steps of typeNo going one down for each one along x, with three blocks of air above each. */
    public void stairsPrefab(int x, int y, int z) {
        // Stops when a step would leave the map's x range or go below layer 0, so starting from
        // layer 10 gives 11 steps. Each step's air sits in its own column and never clears an
        // earlier step.
        for (int i = 0; x + i < nx && y - i >= 0; i++) {
            set(index(x + i, y - i, z), typeNo);
            for (int h = 1; h <= 3; h++)
                set(index(x + i, y - i + h, z), 0);
        }
    }

    /**
     * The typeNo parameter, not the field, is the host type; a cave is a vein of caveType with a
     * walk step of 1.
     */
    public void addSingleCave(int typeNo, int caveType, int density, double size) {
        addSingleVein(typeNo, caveType, density, size, 1);
    }

    /**
     * A random walk of density steps from a random cell; at each step the hostType blocks within
     * a ball of size times the map's longest side (at least one) become veinType.
     */
    public void addSingleVein(int hostType, int veinType, int density, double size, int step) {
        // Example: size 0.05 on a 64 map gives r = 3.2, so offsets run from -3 to 3 and a cell
        // counts when its squared distance is at most 10.24. At its floor of 1, r reaches the
        // centre and its six neighbours.
        double r = Math.max(1, size * Math.max(nx, Math.max(ny, nz)));
        // The int cast of a value below n keeps each start within 0..n-1.
        int x = (int) (nx * Math.random()), y = (int) (ny * Math.random()), z = (int) (nz * Math.random());
        for (int s = 0; s < density; s++) {
            for (int dx = (int) -r; dx <= r; dx++)
                for (int dy = (int) -r; dy <= r; dy++)
                    for (int dz = (int) -r; dz <= r; dz++) {
                        int i = index(x + dx, y + dy, z + dz);
                        // Only hostType cells change, so other types are never overwritten.
                        if (i >= 0 && dx * dx + dy * dy + dz * dz <= r * r && map.blocks[i] == hostType)
                            set(i, veinType);
                    }
            // The walk moves after each ball, so the first ball is centred on the start cell.
            x = walk(x, step, nx);
            y = walk(y, step, ny);
            z = walk(z, step, nz);
        }
    }

    // Moves v by -step, 0 or step at random, staying within 0..size-1.
    private static int walk(int v, int step, int size) {
        // (int)(3 * random) is 0, 1 or 2, so the move is -step, 0 or step. Clamping keeps v on the
        // map: 0 moved by -1 stays 0.
        return Math.max(0, Math.min(size - 1, v + step * ((int) (3 * Math.random()) - 1)));
    }
}
