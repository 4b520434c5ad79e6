package sbgc.ui.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JPanel;

/**
 * Real time chart control.
 * Scrolling data with fixed speed. 
 *
 */
public class JRealChart extends JPanel {

	/** Chart intermediate buffers */
	private Image buf1, buf2, curBuf, prevBuf;
	
	/** Shifting by stepX pixels */
	private int shiftStep = 5;
	
	/** traces list */
	private ArrayList<JRealTrace> traces;
	
	/** Trace highlight */
	private JRealTrace highlight = null;
	
	/**
	 * Center coordinate Y for data values
	 */
	private int centerY;
	
	/**
	 * Zoom coefficient Y
	 */
	private float zoomY = 0.1f;
	
	/**
	 * Set once from the buffer size on first paint. Buffers are never recreated, so later resizes
	 * are not picked up.
	 */
	private int width, height;
	
	/**
	 * Grid steps
	 */
	private int gridStepX = 50, gridStepY = 100;
	
	/** Grid color */
	private Color gridColor = null;
	
	/** Grid stroke */
	private Stroke gridStroke = null;
	
	/** Background color */
	private Color backgroundColor = null;
	
	/**
	 * Pixels scrolled since the last vertical grid line was drawn.
	 */
	private int lastGridX = 0;
	
	/** Default background color */
	public static final Color DEFAULT_BACKGROUND_COLOR = new Color(255,255,255);
	
	/** Default grid color */
	public static final Color DEFAULT_GRID_COLOR = new Color(204,204,204);
	
	/** Default grid stroke */
	public static final Stroke DEFAULT_GRID_STROKE = new BasicStroke(1f);
	
	/**
	 * Constructs new object.
	 */
	public JRealChart() {
		super();
		setVisible(true);
		backgroundColor = DEFAULT_BACKGROUND_COLOR;
		gridColor = DEFAULT_GRID_COLOR;
		gridStroke = DEFAULT_GRID_STROKE;
		// Create list of traces
		traces = new ArrayList<JRealTrace>();
	}

	/**
	 * Adds new trace to chart
	 * @param trace
	 */
	public void addTrace(JRealTrace trace) {
		traces.add(trace);
	}

	/**
	 * Scales step up until it is at least 10 pixels
	 * @param gridStep
	 * @return
	 */
	private int gridStepRound(float gridStep) {
		// scale runs 1, 11, 21, ... and the first product of at least 10 is returned. 100 * 0.05 =
		// 5 is too small, so it becomes 5 * 11 = 55. gridStep must be above 0 or the loop never
		// ends.
		int step, scale = 1;
		do {
			step = (int)(gridStep * scale);
			scale += 10;
		} while (step < 10);
		return step;
	}

	/**
	 * Draw grid
	 * @param bufG
	 * @param offset
	 */
	private void drawGrid(Graphics2D bufG, int offset) {
		
		bufG.setColor(backgroundColor);
		bufG.fillRect(0, 0, width, height);

		bufG.setColor(gridColor);
		bufG.setStroke(gridStroke);
		
		int step = gridStepRound(gridStepY * zoomY);
		// Lines spread out from the center in both directions, one pair per step, and stop when
		// either side leaves the image.
		for (int y1 = centerY, y2 = centerY + 1;
				y1 < height && y2 > 0; y1 += step, y2 -= step) {
			bufG.drawLine(0, y1, width - 1, y1);
			bufG.drawLine(0, y2, width - 1, y2);
		}
		
		// Vertical lines are drawn from the right edge leftwards, shifted by offset so they line
		// up with the scrolled ones.
		for (int x = width - 1 - offset; x > 0; x -= gridStepX) {
			bufG.drawLine(x, 0, x, height - 1);
		}
	}
	
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		// Init buffers and variables
		if (curBuf == null) {
			// Buffers are created on the first paint, when the size is known. update() and
			// redraw() do nothing before that.
			buf1 = createImage(getWidth(), getHeight());
			Graphics2D bufG = (Graphics2D)buf1.getGraphics();
			bufG.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			width = buf1.getWidth(this);
			height = buf1.getHeight(this);
			centerY = height / 2;
			
			// The chart starts showing buf2 with the grid. buf1 is first filled when update()
			// copies buf2 into it.
			curBuf = buf2 = createImage(getWidth(), getHeight());
			bufG = (Graphics2D)buf2.getGraphics();
			bufG.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			drawGrid(bufG, 0);
		}
		
		g.drawImage(curBuf, 0, 0, this);
	}
	
	/**
	 * Add last data block to chart.
	 */
	public void update() {
		
		if (curBuf == null || !isShowing())
			return;
		
		// Switch to the "free" buffer
		if (curBuf == buf1) {
			curBuf = buf2;
			prevBuf = buf1;
		} else {
			curBuf = buf1;
			prevBuf = buf2;
		}
		
		// Draw last part with up-to-date data to the new buffer
		Graphics2D bufG = (Graphics2D)curBuf.getGraphics();
		// Shift previous data
		bufG.drawImage(prevBuf, -shiftStep, 0, this);
		
		// Clear the remaining space from old data
		int x1 = width - shiftStep, x2 = width - 1;
		bufG.setColor(backgroundColor);
		bufG.fillRect(x1, 0, shiftStep, height);

		bufG.setColor(gridColor);
		bufG.setStroke(gridStroke);
		
		// Draw grid for the remaining space
		int step = gridStepRound(gridStepY * zoomY);
		for (int y1 = centerY, y2 = centerY + 1;
				y1 < height && y2 > 0; y1 += step, y2 -= step) {
			bufG.drawLine(x1, y1, x2, y1);
			bufG.drawLine(x1, y2, x2, y2);
		}
		lastGridX += shiftStep;
		// With gridStepX 50 and shiftStep 5, a vertical line is added every 10 updates at the
		// offset still left over.
		if (lastGridX >= gridStepX) {
			int x = width - (lastGridX - gridStepX) - 1;
			bufG.drawLine(x, 0, x, height);
			lastGridX -= gridStepX;
		}
		
		// Draw traces data
		for (JRealTrace trace: traces) {
			if (trace.isEnabled()) {
				bufG.setColor(trace.getColor());
				bufG.setStroke(trace.getStroke());
				// One sample per update: the previous value at x1, the newest at x2. Y is inverted
				// so larger values go up, scaled by zoomY.
				bufG.drawLine(x1, centerY - (int)(trace.getLastData(1) * zoomY),
						      x2, centerY - (int)(trace.getLastData(0) * zoomY));
			}
		}
		bufG.dispose();
		
		repaint();

	}

	
	/**
	 * Redraws traces in current buffer
	 */
	public void redraw() {
		
		if (curBuf == null || !isShowing())
			return;
		
		Graphics2D bufG = (Graphics2D)curBuf.getGraphics();
		// Passing lastGridX keeps vertical lines in phase with those update() adds later.
		drawGrid(bufG, lastGridX);		

		// Re-draw traces
		for (JRealTrace trace: traces) {
			if (trace.isEnabled()) {
				bufG.setColor(trace.getColor());
				bufG.setStroke(trace.getStroke());
				Iterator<Integer> it = trace.iterator();
				// The newest sample is taken first. Samples then step shiftStep px leftwards from
				// the right edge.
				int prev = it.next(), val;
				for (int x = width - 1; x > -shiftStep && it.hasNext(); x -= shiftStep) {
					val = it.next();
					bufG.drawLine(x, centerY - (int)(prev * zoomY),
							      x - shiftStep, centerY - (int)(val * zoomY));
					prev = val;
				}
			}
		}
		bufG.dispose();
		
		repaint();
	}
	
	
	/**
	 * Gets grid color value
	 * @return
	 */
	public Color getGridColor() {
		return gridColor;
	}

	/**
	 * Sets grid color
	 * @param gridColor
	 */
	public void setGridColor(Color gridColor) {
		this.gridColor = gridColor;
	}

	/**
	 * Gets grid stroke
	 * @return
	 */
	public Stroke getGridStroke() {
		return gridStroke;
	}

	/**
	 * Sets grid stroke
	 * @param gridStroke
	 */
	public void setGridStroke(Stroke gridStroke) {
		this.gridStroke = gridStroke;
	}

	/**
	 * Gets background color
	 * @return
	 */
	public Color getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Sets background color
	 * @param backgroundColor
	 */
	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * Gets Y-axis zoom coefficient
	 * @return
	 */
	public float getZoomY() {
		return zoomY;
	}

	/**
	 * Sets Y-axis zoom coefficient
	 * @param zoomY
	 */
	public void setZoomY(float zoomY) {
		// The floor keeps zoom positive. A zero zoom would give gridStepRound a zero step and it
		// would loop forever.
		this.zoomY = Math.max(zoomY, 0.001f);
		redraw();
	}
	
	/**
	 * Sets hightlighted trace
	 * @param highlight - hightlighted trace
	 */
	public void setHighlight(JRealTrace highlight) {
		this.highlight = highlight;
		redraw();
	}
	
	
}
