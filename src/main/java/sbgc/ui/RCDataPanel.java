package sbgc.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Graphical progress knob for RC data with optional captions and markers
 *
 */
public class RCDataPanel extends JPanel {
	
	/** Object background color */
	private static final Color backgroundColor = new Color(0x44,0x44,0x44);
	
	/** Bar color */
	private static final Color barColor = new Color(0x00,0x55,0x99); 

	/** Bar cap color */
	private static final Color barCapColor = new Color(0x00,0x33,0x66);
	
	/** Marker color */
	private static final Color markerColor = new Color(255,255,255,100); 

	/** Label color */
	private static final Color labelColor = new Color(255, 255, 255, 150);

	/** Value color */
	private static final Color valueColor = new Color(255, 255, 255); 
	
	/** Font to draw label */
	private static final Font labelFont = new Font("Arial", Font.BOLD, 11);
	
	/** Current value */
	private Integer data = null;
	
	/** Display label */
	private String label = null;
	
	/** List of markers display values */
	private ArrayList<Integer> markers = new ArrayList<Integer>();
	
	/**
	 * Constructs new object
	 * @param label displays label
	 */
	public RCDataPanel(String label) {
		super();
		setVisible(true);
		this.label = label;
	}
	
	/**
	 * Constructs new object
	 * @param label displays label
	 * @param width object width
	 * @param height object height
	 */
	public RCDataPanel(String label, int width, int height) {
		this(label);
		setPreferredSize(new Dimension(width, height));
	}
	
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;

		int x0 = getInsets().left;
		int y0 = getInsets().top;
		int w = getWidth() - getInsets().left - getInsets().right;
		int h = getHeight() - getInsets().top - getInsets().bottom;
		
		g2d.setPaint(backgroundColor);
		g2d.fillRect(x0, y0, w, h);
		
		// draw data bar
		if (data != null) {
			// Maps 1000..2000 onto 0..w. With data 1500 and w 200 the bar is 100 px. Values below
			// 1000 give a negative width and no bar.
			int x = (data - 1000)* w / 1000;
			g2d.setPaint(barColor);
			g2d.fillRect(x0, y0, x, h);
			g2d.setColor(barCapColor);
			// A 3 px cap marks the end of the bar.
			g2d.fillRect(x0 + x, y0, 3, h);
		}
		
		// draw markers
		for (Integer marker: markers) {
			g2d.setPaint(markerColor);
			// Markers use the bar's scale, 5 px wide and inset 3 px at top and bottom.
			g2d.fillRect(x0 + (marker - 1000) * w / 1000, y0 + 3, 5, h - 6); 
		}
		
		g2d.setFont(labelFont);
		FontMetrics fm = g2d.getFontMetrics();
		// Baseline that centers the text vertically: top + (h - text height)/2 + ascent.
		int labelY = y0 + (h - fm.getHeight()) / 2 + fm.getAscent();
		
		// draw label
		if (label != null) {
			g2d.setColor(labelColor);
			g2d.drawString(label, x0 + 10, labelY);
		}
		
		// draw value
		if (data != null) {
			g2d.setColor(valueColor);
			String dataStr = Integer.toString(data);
			// Right-aligned with a 10 px margin.
			g2d.drawString(dataStr, x0 + w - fm.stringWidth(dataStr) - 10, labelY);
		}
	}
	
	/**
	 * Changes current value (redraws object)
	 * @param data
	 */
	public void setData(Integer data) {
		// Null hides both the bar and the numeric value.
		this.data = data;
		repaint();
	}
	
	/**
	 * Gets current value
	 * @return
	 */
	public Integer getData() {
		return data;
	}
	
	/**
	 * Adds new marker
	 * @param marker
	 */
	public void addMarker(Integer marker) {
		// No repaint here; the marker appears on the next paint.
		markers.add(marker);
	}

}
