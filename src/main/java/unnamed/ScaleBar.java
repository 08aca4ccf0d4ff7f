/*
 * Draws a map scale bar near the bottom-left corner. Each paint picks the round distance closest
 * to what a third of the map width covers, then draws a bar of that length with labels.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScaleBar extends LayoutItem
{
	private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private int originX;
	private int baselineY;
	private long[] valueSteps = new long[]
			{
					1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000,
					100000, 200000, 500000, 1000000, 5000000, 10000000
			};
	private MapView scale;
	private int tickWidth;

	public ScaleBar(BaseCanvas style, MapView scale)
	{
		this.style = style;
		this.scale = scale;
		this.computeLayout();
	}

	public final void paint(Graphics graphics)
	{
		double mapUnitLength = scale.getGroundDistance();
		// Example: a ground distance of 3.0 with tickWidth 80 gives a target of 240. Step 200 is
		// nearest, so width is round(200/3.0) = 67 and the label is "200m". On a tie the smaller
		// step is kept.
		long targetValue = (long) (mapUnitLength * this.tickWidth);
		
		int bestIndex = 0;
		long minDifference = 2*this.valueSteps[valueSteps.length-1];
		for(int i = 0; i < this.valueSteps.length; i++)
		{
			if(Math.abs(this.valueSteps[i] - targetValue) < minDifference)
			{
				minDifference = Math.abs(this.valueSteps[i] - targetValue);
				bestIndex = i;
			}
		}

		long value;
		int width = MathUtil.round(this.valueSteps[bestIndex]/mapUnitLength); 
		String unit = "m";
		// Steps of 1000 and up are shown in whole kilometres; for example, 5000 becomes "5km".
		if((value = this.valueSteps[bestIndex]) >= 1000)
		{
			value = value/1000;
			unit = "km";
		}

		graphics.setColor(0x111111);
		graphics.setFont(this.font);
		// Anchor 1|32 is HCENTER|BOTTOM, which centres each label above its end of the bar.
		graphics.drawString("0", this.originX, this.baselineY - 5, 1|32);
		graphics.drawString("" + value + unit,
				this.originX + width, this.baselineY - 5, 1|32);

		drawBar(graphics, this.originX, this.baselineY, width);
	}
	
	private static void drawBar(final Graphics graphics, final int originX, int originY, int width)
	{
		int start = originX;
		
		// The 2 px left post spans 6 px above and below the baseline. Four ticks then mark the
		// fifths of the bar.
		graphics.fillRect(start-1, originY-6, 2, 12);
		graphics.fillRect(start, originY, width, 2);
		
		for(int i = 1; i < 5; i++) {
			double tickLength = 1.0*width/5;
			graphics.fillRect(start + MathUtil.round(tickLength*i) - 1, originY-3, 2, 3);
		}
		graphics.fillRect(start + width, originY-5, 2, 7);
	}

	private void computeLayout() {
		this.tickWidth = this.scale.getWidth2()/3;
		this.originX = 10;
		this.baselineY = this.style.getHeight() - SubMenu.rowHeight - 10;
	}

	public final void paint(Graphics graphics, final int posY) {}
}
