/*
 * Lets the user grow or shrink the level held by the shared Omen editor along each axis, using six
 * integer text fields and OK/Cancel buttons. Pressing OK calls modifyMap, which builds new block,
 * undo and change-flag arrays of the new size. It copies every old block that still fits to its
 * shifted position, then swaps the new arrays into the editor's map and resizes its nx/ny/nz grid
 * counters to match. Finally it shifts the spawn point and asks the editor to refresh its info
 * fields and redraw.
 */
package net.fenredex.osici;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

class AddMapBox extends JFrame {

    /**
     * Six fields in label order: for x, y and z, the first ("Bottom") field is read as
     * xChange1/yChange1/zChange1 and the second ("Top") as xChange2/yChange2/zChange2.
     */
    JTextField textFields[];
    /**
     * The editor whose map, undo grid, change flags and grid counters modifyMap replaces in place.
     */
    Omen oF;

    /**
     * Both values for an axis add to its size, but only the second one also offsets existing
     * content and the spawn. For example, width 10 with xChange1 = 3 and xChange2 = 2 gives width
     * 15, and old x = 0 lands at new x = 2.
     */
    public void modifyMap() 
    {
        try 
        {
            int xChange1 = Integer.parseInt(textFields[0].getText());
            int xChange2 = Integer.parseInt(textFields[1].getText());
            int yChange1 = Integer.parseInt(textFields[2].getText());
            int yChange2 = Integer.parseInt(textFields[3].getText());
            int zChange1 = Integer.parseInt(textFields[4].getText());
            int zChange2 = Integer.parseInt(textFields[5].getText());

            // Each new extent must stay positive, so shrinking a 10-wide map by -5 and -5 is
            // rejected and nothing changes.
            if(xChange1 + xChange2 + oF.map.width > 0 &&
                    yChange1 + yChange2 + oF.map.height > 0 &&
                    zChange1 + zChange2 + oF.map.length > 0)
            {
                // All three arrays share one size, the product of the new extents, so indexes line
                // up across blocks, undo and change flags.
                byte[] newBlocks = new byte[(oF.map.width+xChange1+xChange2)*(oF.map.height+yChange1+yChange2)*(oF.map.length+zChange1+zChange2)];
                oF.undoGrid = new byte[(oF.map.width+xChange1+xChange2)*(oF.map.height+yChange1+yChange2)*(oF.map.length+zChange1+zChange2)];
                boolean[] newChanged = new boolean[(oF.map.width+xChange1+xChange2)*(oF.map.height+yChange1+yChange2)*(oF.map.length+zChange1+zChange2)];

                for(int x = 0; x < oF.map.width; x++)
                {
                    for(int y = 0; y < oF.map.height; y++)
                    {
                        for(int z = 0; z < oF.map.length; z++)
                        {
                            // Keeps only old cells whose shifted position falls inside the new
                            // extents, so negative changes crop blocks on that side.
                            if(xChange2+x >= 0 && yChange2+y >= 0 && zChange2+z >= 0 &&
                                    xChange2+x < oF.nx+xChange1+xChange2 &&
                                    yChange2+y < oF.ny+yChange1+yChange2 &&
                                    zChange2+z < oF.nz+zChange1+zChange2)
                            {
                                // Index is x + W*L*(H-1-y) + W*z for the new W, H, L (old nx, ny,
                                // nz on the right), with y counted down from the top layer. In a
                                // 4x4x4 grid, cell (1,0,2) sits at 1 + 16*3 + 4*2 = 57.
                                newBlocks[xChange2+x+(oF.nx+xChange1+xChange2)*(oF.nz+zChange1+zChange2)*(oF.ny+yChange1+yChange2-1-(yChange2+y))+(oF.nx+xChange1+xChange2)*(zChange2+z)]
                                    = oF.map.blocks[x + oF.nx*oF.nz*(oF.ny - 1 - y) + oF.nx*z];
                            }
                        }
                    }
                }
                // The undo grid starts as a copy of the resized blocks rather than sharing the
                // same array.
                for(int i = 0; i < newBlocks.length; i++)
                {
                    oF.undoGrid[i] = newBlocks[i];
                }
                oF.map.blocks = newBlocks;
                // Block data is not carried over; every cell's data byte starts at zero in the new
                // size.
                oF.map.data = new byte[newBlocks.length];
                oF.changed = newChanged;
                oF.map.width += xChange1 + xChange2;
                oF.map.height += yChange1 + yChange2;
                oF.map.length += zChange1 + zChange2;
                // The spawn moves with the content by the same second-field offsets, so it stays
                // over the same blocks.
                oF.map.spawnX = oF.map.spawnX + xChange2;
                oF.map.spawnY = oF.map.spawnY + yChange2;
                oF.map.spawnZ = oF.map.spawnZ + zChange2;
                // The editor's grid counters are updated along with the map sizes, so later index
                // math uses the new dimensions.
                oF.nx += xChange1 + xChange2;
                oF.ny += yChange1 + yChange2;
                oF.nz += zChange1 + zChange2;
                oF.updateInfoFields();
                oF.fastDraw = false;
                oF.repaint();
            }
            else
            {
                oF.println("New map size must be greater than zero.");
            }
        }
        catch(Exception e)
        {
            // Any exception thrown inside the try block, not only a failed integer parse, reports
            // this message and leaves the map unchanged.
            oF.println("New map sizes must be integer values.");
        }
    }
    
    /**
     * All six fields start at "0", so pressing OK without edits rebuilds the map at the same size
     * and position.
     */
    public AddMapBox(Omen oF)
    {
        this.oF = oF;
        setSize(450,200);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        String[] labelStrings =
        {
            "X Change: Bottom",
            "Top",
            "Y Change: Bottom",
            "Top",
            "Z Change: Bottom",
            "Top"
        };

        JComponent contentPane = (JComponent) getContentPane();
        textFields = new JTextField[labelStrings.length];

        // GridLayout with a fixed row count works out its own column count: 14 components in 4
        // rows give 4 columns.
        contentPane.setLayout(new GridLayout(4, 4));
        for(int i = 0; i < labelStrings.length; i++)
        {
            JLabel label = new JLabel(labelStrings[i]);
            textFields[i] = new JTextField("0", 30);
            contentPane.add(label);
            label.setLabelFor(textFields[i]);
            contentPane.add(textFields[i]);
        }
        JButton button = new JButton("OK");
        // The window closes after OK even when modifyMap only printed an error.
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                modifyMap();
                dispose();
            }
        });
        JButton button2 = new JButton("Cancel");
        button2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        contentPane.add(button);
        contentPane.add(button2);
        contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }
}
