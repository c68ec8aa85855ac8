package aten.component;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * JPanel that reuses one GridBagConstraints for every add. Each addComponent overwrites position,
 * span, anchor, fill and weights, while the insets set in the constructor apply to all children.
 */
public class GridBagPanel extends JPanel {
    private GridBagConstraints constraints = new GridBagConstraints();

    private static final int DEFAULT_PADDING = 2;
    private static final int DEFAULT_FILL = GridBagConstraints.NONE;
    private static final int DEFAULT_ANCHOR = GridBagConstraints.WEST;
    private static final int DEFAULT_SPAN_X = 1;
    private static final int DEFAULT_SPAN_Y = 1;
    private static final double DEFAULT_WEIGHT_X = 1.0;
    private static final double DEFAULT_WEIGHT_Y = 1.0;

    /**
     * Constructs a GridBagPanel, using default padding of 2 pixels.
     */
    public GridBagPanel() {
        // Default padding of 2 pixels on all four sides.
        this(new Insets(DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING, DEFAULT_PADDING));
    }

    /**
     * Constructs a GridBagPanel with the specified insets/padding.
     */
    public GridBagPanel(Insets insets) {
        super(new GridBagLayout());
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = insets;
    }

    /**
     * Adds specified component at the specified grid location.
     */
    public void addComponent(JComponent component, int row, int column) {
        // One cell, anchored west, no fill. With fill NONE the default weights of 1.0 are set to
        // 0, so the cell takes no extra space.
        addComponent(component, row, column, DEFAULT_SPAN_X, DEFAULT_SPAN_Y, DEFAULT_ANCHOR, DEFAULT_FILL, DEFAULT_WEIGHT_X, DEFAULT_WEIGHT_Y);
    }

    /**
     * Adds specified component at the specified grid location with the specified row/column spans.
     */
    public void addComponent(JComponent component, int row, int column, int rowSpan, int columnSpan) {
        addComponent(component, row, column, rowSpan, columnSpan, DEFAULT_ANCHOR, DEFAULT_FILL, DEFAULT_WEIGHT_X, DEFAULT_WEIGHT_Y);
    }

    /**
     * Adds specified component at the specified grid location, using the specified anchor point.
     */
    public void addComponent(JComponent component, int row, int column, int anchor) {
        addComponent(component, row, column, DEFAULT_SPAN_X, DEFAULT_SPAN_Y, anchor, DEFAULT_FILL, DEFAULT_WEIGHT_X, DEFAULT_WEIGHT_Y);
    }

    /**
     * Adds specified component at the specified grid location, using the specified anchor point and rowSpan/columnSpan.
     */
    public void addComponent(JComponent component, int row, int column, int rowSpan, int columnSpan, int anchor) {
        addComponent(component, row, column, rowSpan, columnSpan, anchor, DEFAULT_FILL, DEFAULT_WEIGHT_X, DEFAULT_WEIGHT_Y);
    }

    /**
     * Adds specified component at the specified grid location, filling horizontally.
     */
    public void addInsetComponent(JComponent component, int row, int column) {
        // Fills horizontally, so only weightx keeps its 1.0 and weighty becomes 0.
        addComponent(component, row, column, DEFAULT_SPAN_X, DEFAULT_SPAN_Y, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, DEFAULT_WEIGHT_X, DEFAULT_WEIGHT_Y);
    }

    /**
     * Adds specified component at the specified grid location with the specified fill style.
     */
    public void addInsetComponent(JComponent component, int row, int column, int fill) {
        addComponent(component, row, column, DEFAULT_SPAN_X, DEFAULT_SPAN_Y, GridBagConstraints.WEST, fill, DEFAULT_WEIGHT_X, DEFAULT_WEIGHT_Y);
    }

    /**
     * Adds specified component at the specified grid location, with the specified rowSpan/columnSpan and specified fill style.
     */
    public void addInsetComponent(JComponent component, int row, int column, int rowSpan, int columnSpan, int fill) {
        addComponent(component, row, column, rowSpan, columnSpan, GridBagConstraints.WEST, fill, DEFAULT_WEIGHT_X, DEFAULT_WEIGHT_Y);
    }

    /**
     * Adds specified component at the specified grid location, with the specified rowSpan/columnSpan,
     * the specified fill style, and the specified weight of row and column.
     */
    public void addComponent(JComponent component, int row, int column, int rowSpan, int columnSpan, int fill, double weightX, double weightY) {
        // Anchor is fixed to WEST here. The sixth argument is fill, not anchor as in the six-int
        // overload.
        addComponent(component, row, column, rowSpan, columnSpan, GridBagConstraints.WEST, fill, weightX, weightY);
    }

    /**
     * Adds specified component at the specified grid location, with the specified rowSpan/columnSpan, the specified anchor point,
     * the specified fill style, and the specified weight of row and column.
     */
    public void addComponent(JComponent component, int row, int column, int rowSpan, int columnSpan, int anchor, int fill, double weightX, double weightY) {
        constraints.gridx = column;
        constraints.gridy = row;
        constraints.gridwidth = rowSpan;
        constraints.gridheight = columnSpan;
        constraints.anchor = anchor;

        // Weights follow fill: an axis that does not fill gets weight 0. E.g. HORIZONTAL with
        // 1.0/1.0 gives weightx 1.0, weighty 0. An unknown fill leaves the weights from the
        // previous add in place, because the constraints object is reused.
        switch (fill) {
            case GridBagConstraints.NONE:
                constraints.weightx = 0;
                constraints.weighty = 0;
                break;
            case GridBagConstraints.BOTH:
                constraints.weightx = weightX;
                constraints.weighty = weightY;
                break;
            case GridBagConstraints.HORIZONTAL:
                constraints.weightx = weightX;
                constraints.weighty = 0;
                break;
            case GridBagConstraints.VERTICAL:
                constraints.weighty = weightY;
                constraints.weightx = 0;
                break;
            default:
                break; // do nothing
        }

        constraints.fill = fill;
        // GridBagLayout stores a copy of the constraints, so changing the shared object on the
        // next call does not affect this component.
        this.add(component, constraints);
    }

} // end GridBagPanel
