/*
 * A small window that adds a user-chosen number of caves, or of veins, to the editor's map. The
 * mode flag picks the title and labels, and it also picks whether OK calls makeCaves or makeVeins.
 * Both methods read the same type combo box, count field and two sliders. They then call the
 * editor once per requested item, scaling each slider value into that editor call's arguments.
 */
package net.fenredex.osici;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

class CaveBox extends JFrame {

    JTextField textField;
    JSlider sizeSlider;
    JSlider blobSlider;
    JComboBox caveTypeBox;
    Omen oF;
    
    /**
     * If the count text is not an integer, one cave is added. A count of zero or less runs the
     * loop zero times.
     */
    public void makeCaves()
    {
        int i = 1;
        try
        {
            i = Integer.parseInt(textField.getText());
        }
        catch(Exception e)
        {
        }
        for(int y = 0; y < i; y++)
        {
            // The type is the combo index into oF.labels. The size slider (1–100) is scaled to
            // 0.0015–0.15, so the default of 20 gives 0.03. The density slider is passed
            // unchanged, and the first argument is the editor's current typeNo.
            oF.addSingleCave(oF.typeNo, caveTypeBox.getSelectedIndex(), blobSlider.getValue(), sizeSlider.getValue()*0.0015);
        }
    }

    public void makeVeins()
    {
        int i = 1;
        try
        {
            i = Integer.parseInt(textField.getText());
        }
        catch(Exception e)
        {
        }
        for(int y = 0; y < i; y++)
        {
            // For veins, density is multiplied by ten (10–1000, 300 by default) and size by
            // 0.00075 (20 gives 0.015). The first and last arguments are fixed at 1.
            oF.addSingleVein(1, caveTypeBox.getSelectedIndex(), 10*blobSlider.getValue(),sizeSlider.getValue()*0.00075, 1);
        }
    }
    
    public CaveBox(Omen oF,boolean mode)
    {
        this.oF = oF;
        setSize(450,200);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // When mode is true the box works on veins: the title, the label set and the OK action all
        // switch together.
        if(mode)
        {
            setTitle("Add Veins");
        }
        else
        {
            setTitle("Add Caves");
        }

        String[] labelStrings =
        {
            "Cave Type:",
            "No Caves:",
            "Cave Density:",
            "Cave Size:"
        };
        if(mode) {
            String[] labels =
            {
                "Vein Type:",
                "No Veins:",
                "Vein Density:",
                "Vein Size:"
            };
            labelStrings = labels;
        }

        JComponent contentPane = (JComponent) getContentPane();
        // Choices come from the editor's labels array, so the selected index matches that array's
        // order.
        caveTypeBox = new JComboBox(oF.labels);
        textField = new JTextField("10", 10);
        sizeSlider = new JSlider(1, 100, 20);
        blobSlider = new JSlider(1, 100, 30);
        
        // Five rows of two columns: four label/control pairs, then the OK and Cancel buttons.
        contentPane.setLayout(new GridLayout(5, 2));
        JLabel[] labels = new JLabel[labelStrings.length];
        for(int i = 0; i < labelStrings.length; i++)
        {
            labels[i] = new JLabel(labelStrings[i]);
        }
        contentPane.add(labels[0]);
        labels[0].setLabelFor(caveTypeBox);
        contentPane.add(caveTypeBox);
        contentPane.add(labels[1]);
        labels[1].setLabelFor(textField);
        contentPane.add(textField);
        contentPane.add(labels[2]);
        labels[2].setLabelFor(blobSlider);
        // The "Density" label is tied to blobSlider and the "Size" label to sizeSlider, matching
        // how makeCaves and makeVeins read them.
        contentPane.add(blobSlider);
        contentPane.add(labels[3]);
        labels[3].setLabelFor(sizeSlider);
        contentPane.add(sizeSlider);
        JButton button = new JButton("OK");
        // Only one listener is attached, so OK runs just the action for this mode and then closes
        // the window.
        if(mode)
        {
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    makeVeins();
                    dispose();
                }
            });
        }
        else
        {
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    makeCaves();
                    dispose();
                }
            });
        }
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
