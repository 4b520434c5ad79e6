package sbgc.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * Panel for visual control of current angle and its stabilization error.
 * Uses 2 images: background and rotating object.
 *
 */
public class AnglePanel extends JPanel {

	/** How many samples to use for stabilization error computation */
	private static final int PEAK_METER_TIME_FRAME = 20;
	
	/** Average filter time constant */
	private static final float AVG_FILTER_TIME_CONST = 20.0f; 
	
	/** Formatter for angle value */
	private static final DecimalFormat df = new DecimalFormat("0.0");

	/** Color for error bar */
	private static final Color colorBar = new Color(204, 204, 204);
	
	/** Color for error marker */
	private static final Color colorPeak = new Color(0, 153, 255);	
	
	/** Error bar scale, pixels per degree */
	private static final int ANG_METER_SCALE = 10;
	
	/** Background image */
	private BufferedImage bgImg;

	/** Component image which will rotate */
	private BufferedImage img;
	
	/** Marker image which will rotate faster */
	private BufferedImage markerImg;
	
	/** Actual axis angle */
	private float rotationAngle = 0.0f;
	
	/** Stabilization peak meter */
	private PeakMeter peakMeter;
	
	/** Delay compensation filter for stabilization error */
	private AvgFilter avgFilter;
	
	
	/**
	 * Constructs new object
	 * @param imgURL main rotate object image
	 * @param bgImgURL background image
	 * @param markerImgURL marker rotate object image
	 * @throws IOException
	 */
	public AnglePanel(URL imgURL, URL bgImgURL, URL markerImgURL) throws IOException {
		bgImg = null; 
		img = null;
		markerImg = null;
		// The rotating image is read unconditionally and painting uses it without a check;
		// background and marker images are optional and are skipped while null.
		img = ImageIO.read(imgURL);
		if (bgImgURL != null)
			bgImg = ImageIO.read(bgImgURL);		
		if (markerImgURL != null)
			markerImg = ImageIO.read(markerImgURL);
		// The parameter hangs off the shared static formatter, so every panel gets '.' as
		// separator whatever the default locale.
		setVisible(true);
		// getDecimalFormatSymbols() returns a copy, so it has to be set back
		DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(symbols);
		// The peak meter sees the last 20 deviations from the filtered angle, not raw angles.
		peakMeter = new PeakMeter(PEAK_METER_TIME_FRAME);
		avgFilter = new AvgFilter(AVG_FILTER_TIME_CONST);
	}
	
	/**
	 * Constrain value between min and max values
	 * @param val value
	 * @param min minimum
	 * @param max maximum
	 * @return
	 */
	public static int constrain(int val, int min, int max) {
		// Assumes min <= max; otherwise the result is min when val < min and max in every other
		// case.
		return ((val) < (min) ? (min) : ((val) > (max) ? (max) : (val)));
	}
	
	@Override
	public void paintComponent(Graphics g) {

		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;

		// Smooth picture rotation
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		// draw axis image centered
		int spanX, spanY;
		// Without a background the image is offset by the same amount on both axes; with one,
		// spanY centers it in the background height.
		spanX = spanY = (getWidth() - img.getWidth()) / 2;
		// draw background image
		if (bgImg != null) {
			spanY = (bgImg.getHeight() - img.getHeight()) / 2;
			int bgSpan = (getWidth() - bgImg.getWidth()) / 2;
			g2d.drawImage(bgImg, bgSpan, 0, this);
		}
			
		// Draw error bars
		int x = getWidth()/2;
		int centerY = img.getHeight()/2 + spanY;
		// Both numbers sit 30 px above the bottom edge, and the bar goes 5 px below their
		// baseline.
		int y = getHeight() - 30;
		
		// Draw error bars dimensions
		g2d.setFont(new Font("Arial", Font.BOLD, 12));
		g2d.setColor(colorBar);
		g2d.drawString(df.format(rotationAngle), x - 20, y);
		g2d.setColor(colorPeak);
		g2d.drawString(df.format(peakMeter.getMax() - peakMeter.getMin()), x + 10, y);
		
		y += 5;
		
		// Draw real-time error bar
		g2d.setColor(colorBar);
		// Deviation from the average at 10 px per degree, clamped to ±50 px (±5°). Angle 12.3 with
		// average 12.0 gives 3 px. A negative width is drawn leftwards from the center.
		int w = constrain((int)((rotationAngle - avgFilter.res()) * ANG_METER_SCALE), -50, 50);
		if (w > 0) {
			g2d.fillRect(x, y, w, 10);
		}else if (w < 0) {
			g2d.fillRect(x + w, y, -w, 10);
		}
			
		// Draw error markers
		g2d.setColor(colorPeak);
		// The min marker stays in the left half and the max marker in the right; each is 2 px
		// wide, centered on its offset.
		int min = constrain((int)(peakMeter.getMin() * ANG_METER_SCALE), -50, 0);
		g2d.fillRect(x + min - 1, y, 2, 10);
		int max = constrain((int)(peakMeter.getMax() * ANG_METER_SCALE), 0, 50);
		g2d.fillRect(x + max - 1, y, 2, 10);
		
			
		// Draw component image rotated by angle
		g2d.rotate(Math.toRadians(rotationAngle), x, centerY);
		g2d.drawImage(img, spanX, spanY, this);

		// Draw marker image rotated by angle*factor
		if (markerImg != null) {
			// Rotations add up, so adding angle*10 - angle on top of the rotation by angle turns
			// the marker by angle*10 in total. At 2° it is drawn at 20°.
			g2d.rotate(Math.toRadians(rotationAngle * ANG_METER_SCALE - rotationAngle), x, centerY);		
			g2d.drawImage(markerImg, x - markerImg.getWidth()/2, 0, this);
		}

	}
	
	/**
	 * Changes current rotation angle and updates graphics.
	 * Also updates stabilization error peak meter. 
	 * @param angle
	 */
	public void setRotationAngle(float angle) {
		rotationAngle = angle;		
		// The filter takes the new sample before the error is computed, so the error is measured
		// against an average that already includes it.
		avgFilter.addData(rotationAngle);
		peakMeter.addData(rotationAngle - avgFilter.res());
		repaint();
	}
	
	/**
	 * Returns value of current stabilization error
	 * @return
	 */
	public final float getError() {
		// Peak-to-peak spread of the deviation over the last 20 samples, the same number the panel
		// draws.
		return peakMeter.getMax() - peakMeter.getMin();
	}
}
