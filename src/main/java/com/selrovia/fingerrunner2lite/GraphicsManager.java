package com.selrovia.fingerrunner2lite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * This class renders the shapes, images, lines and text onto the screen.
 */
public class GraphicsManager {

	public final static int GRID_PAINT = Color.rgb(255,140,0);
	public final static int FIELD_PAINT = Color.WHITE; 
	public final static int INTERFACE_PAINT = Color.GREEN;
	public final static int LOCKED_PAINT = Color.RED;
	
	public final static int COLOR_BLUE = 0;
	public final static int COLOR_GREEN = 1;
	public final static int COLOR_YELLOW = 2;
	public final static int COLOR_RED = 3;
	public final static int COLOR_PURPLE = 4;
	public final static int COLOR_ORANGE = 5;
	public final static int COLOR_WHITE =  6;
	public final static int COLOR_GRAY =7;
	
	public final static double SCALING_RATIO = 0.85; //scaling ratio between width/height of the screen and fieldbox
	public final static double AO_SCALING_RATIO = 0.60; //scaling ratio between the width/height of the location and action object
	public final static int CAPTION_FONT_SIZE=22; 

	private Paint fieldPaint;
	private Paint interfacePaint;
	private int screenX;
	private int screenY;
	private int fieldBoxWidth;
	private int fieldBoxHeight;

	/**
	 * Constructor. Initializes the data members.
	 * @param sx - current device X screen resolution 
	 * @param sy - current device Y screen resolution 
	 */
	public GraphicsManager(int sx, int sy) {
		screenX = sx; 
		screenY = sy; 
		fieldPaint = new Paint();
		fieldPaint.setColor(FIELD_PAINT);
		fieldPaint.setStyle(Paint.Style.FILL);
		fieldPaint.setTextSize(CAPTION_FONT_SIZE);
		interfacePaint = new Paint();
		interfacePaint.setColor(INTERFACE_PAINT);
		interfacePaint.setStyle(Paint.Style.FILL);
		interfacePaint.setAntiAlias(true);
		interfacePaint.setTextSize(CAPTION_FONT_SIZE);
		calculateFieldBoxDim();
	}
	
	/**
	 * Calculates the fieldbox's width and height.
	 */
	public void calculateFieldBoxDim(){ //determine fieldbox width and height.
		// Rounds the scaled width down to a whole multiple of GRID_COLUMNS so every cell has the
		// same integer width. For example, a 480 wide screen gives 408.0, and 408 % 6 = 0, so the
		// width is 408 with 68 px cells.
		fieldBoxWidth = (int) ((screenX * SCALING_RATIO) - ((screenX * SCALING_RATIO) % Level.GRID_COLUMNS));
		// Same rounding for rows. For example, an 800 high screen gives 680.0, and 680 % 9 = 5, so
		// the height is 675 with 75 px cells.
		fieldBoxHeight = (int) ((screenY * SCALING_RATIO) - ((screenY * SCALING_RATIO) % Level.GRID_ROWS));		
	}
	
	/**
	 * Calculates the fieldbox's x,y-coordinate for centering.
	 * @return - a 2-dim integer array with the x and y coordinate stored respectively.
	 */
	public int[] calculateFBCenteringCord(){ //determine the fieldbox centering coordinates 
		int[] cord = new int[2];
		// Splits the unused margin evenly. With 480x800 and a 408x675 box, this gives x = 36 and y
		// = 125/2 = 62 after integer division.
		cord[0] = (screenX -fieldBoxWidth)/2;
		cord[1] = (screenY -fieldBoxHeight)/2;
		return cord;
	}
	
	/**
	 * Renders the field's borders.
	 * @param c - current canvas
	 * @param numbered - if true, render the row/column numbers
	 */
	public void drawFieldBox(Canvas c, boolean numbered){
		
		int x = calculateFBCenteringCord()[0];
		int y = calculateFBCenteringCord()[1];
		
		// The grid colour is applied only for this method; it is reset to FIELD_PAINT at the end,
		// which also discards any colour set via setFieldPaintColor.
		fieldPaint.setColor(GRID_PAINT);
		//top border
		c.drawLine(x, y, fieldBoxWidth+x, y, fieldPaint);
		
		//right border
		c.drawLine(fieldBoxWidth+x, y, fieldBoxWidth+x, fieldBoxHeight+y, fieldPaint);
		
		//bottom border
		c.drawLine(fieldBoxWidth+x, fieldBoxHeight+y, x, fieldBoxHeight+y, fieldPaint);
		
		//left border
		c.drawLine(x, (fieldBoxHeight+y), x, y, fieldPaint);
		
		if(numbered){
			final int rowSegment = fieldBoxHeight/Level.GRID_ROWS;
		    final int columnSegment = fieldBoxWidth/Level.GRID_COLUMNS;
				
			// Baseline offset of a label inside its cell. With 75 px rows, this is 75 - 22 - 11 =
			// 42.
			final int rowOffSet = rowSegment - CAPTION_FONT_SIZE - CAPTION_FONT_SIZE/2; 
			// With 68 px columns, this is 68 - 22 - 11 - 5 = 30.
			final int columnOffSet = (columnSegment - CAPTION_FONT_SIZE - CAPTION_FONT_SIZE/2) - 5; 
			
			int i = 0;
			//Drawing row indexes out
			while(i < Level.GRID_ROWS){
				// Row labels sit 25 px left of the box; column labels below sit 25 px under it.
				c.drawText(""+i, x - 25, (rowSegment*i)+y+rowOffSet, fieldPaint);//row numbers
				i++;
			}
			i = 0;
			//Drawing column indexes out
			while(i < Level.GRID_COLUMNS){
				c.drawText(""+i, ((columnSegment*i)+x+columnOffSet), fieldBoxHeight+y+25, fieldPaint);//column numbers			
				i++;
			}
		}
		fieldPaint.setColor(FIELD_PAINT);
	}

	/**
	 * Renders the grid pattern
	 * @param c - current canvas
	 */
	public void drawGrids(Canvas c){
		
		int x = calculateFBCenteringCord()[0];
		int y = calculateFBCenteringCord()[1];
		
		int xGridDim = fieldBoxWidth/Level.GRID_COLUMNS;
		int yGridDim = fieldBoxHeight/Level.GRID_ROWS;
		
		int i = 0;
		fieldPaint.setColor(GRID_PAINT);
		//draws vertical lines of the grid
		while(i < Level.GRID_COLUMNS){
			c.drawLine(xGridDim*i+x, y, xGridDim*i+x, fieldBoxHeight+y, fieldPaint);
			i++;
		}
		
		i = 0;
		//draws horizontal lines of the grid
		while(i < Level.GRID_ROWS){
			c.drawLine(x, yGridDim*i+y, fieldBoxWidth+x, yGridDim*i+y, fieldPaint);
			i++;
		}
		fieldPaint.setColor(FIELD_PAINT);
	}
	
	/**
	 * Renders the crosshair
	 * @param px - touch coordinate x-axis
	 * @param py - touch coordinate y-axis
	 * @param c - current canvas
	 */
	public void drawCrosshair(int px, int py, Canvas c){
		// Crosshair lines are drawn only when the preference is TRUE.
		if(CachedDataManager.PREF_INGAME_CROSSHAIR == CachedDataManager.TRUE){
			c.drawLine(0, py, screenX, py, interfacePaint);
			c.drawLine(px, 0, px, screenY, interfacePaint);
		}
	}
	
	/**
	 * Renders the crosshair, along with the crosshair coordinate caption.
	 * For use with LevelDesigner.
	 * @param px - touch coordinate x-axis
	 * @param py - touch coordinate y-axis
	 * @param crosshairCaption - the caption associated with the crosshair
	 * @param c - current canvas
	 */
	public void drawCrosshair(int px, int py, String crosshairCaption, Canvas c){
		if(CachedDataManager.PREF_LEVELDESIGNER_CROSSHAIR == CachedDataManager.TRUE){
			c.drawLine(0, py, screenX, py, interfacePaint);
			c.drawLine(px, 0, px, screenY, interfacePaint);
		}
		// The caption is drawn even when the crosshair lines are turned off.
		c.drawText(crosshairCaption, px + 20, py - 65, interfacePaint);
	}
	
	/**
	 * Renders the crosshair, along with the crosshair coordinate caption and selected tool.
	 * For use with LevelDesigner.
	 * @param px - touch coordinate x-axis
	 * @param py - touch coordinate y-axis
	 * @param mainCaption - the caption on top of the fieldBox
	 * @param crosshairCaption - the caption associated with the crosshair
	 * @param tool - the tool captured
	 * @param c - current canvas
	 * @param appContext - application context
	 */
	public void drawCrosshairWithTool(int px, int py,String mainCaption, String crosshairCaption,
			int tool, Canvas c, Context appContext){
		if(CachedDataManager.PREF_LEVELDESIGNER_CROSSHAIR == CachedDataManager.TRUE){
			c.drawLine(0, py, screenX, py, interfacePaint);
			c.drawLine(px, 0, px, screenY, interfacePaint);
		}
		c.drawText(crosshairCaption, px + 20, py - 75, interfacePaint);
		// The main caption sits 11 px above the top-left corner of the field box.
		c.drawText(mainCaption, calculateFBCenteringCord()[0], calculateFBCenteringCord()[1] - 11, interfacePaint);
		Bitmap toolImage = null;
		switch(tool){
		case LevelDesignerInterface.TOOL_DESIGN:
			toolImage = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.designtool);
			break;
		case LevelDesignerInterface.TOOL_VIEW:
			toolImage = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.viewer);
			break;
		case LevelDesignerInterface.TOOL_OBJECT:
			toolImage = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.objecttool);
			break;
		case LevelDesignerInterface.TOOL_REMOVAL:
			toolImage = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.removaltool);
			break;
		}
		// The icon's bottom-left corner is placed at the touch point, so the icon appears above
		// the finger.
		c.drawBitmap(toolImage, px, py - toolImage.getHeight(), interfacePaint);
	}
	
	/**
	 * Renders level location items. Implicitly renders the location's action object.
	 * @param loc - the location
	 * @param c - current canvas
	 */
	public void drawLocation(Location loc, Canvas c){

		final int xGridDim = fieldBoxWidth/Level.GRID_COLUMNS;
		final int yGridDim = fieldBoxHeight/Level.GRID_ROWS;
		
		int row = loc.getRow();
		int col = loc.getColumn();
		
		int x = calculateFBCenteringCord()[0] + (col * xGridDim);
		int y = calculateFBCenteringCord()[1] + (row * yGridDim);
		
		// Locked locations mark their disabled sides in LOCKED_PAINT; unlocked ones draw their
		// enabled sides instead.
		if(loc.isLocked()){
			fieldPaint.setColor(LOCKED_PAINT);
			if(!loc.isTopEnabled())
				c.drawLine(x, y, x + xGridDim, y, fieldPaint);
			if(!loc.isRightEnabled())
				c.drawLine(x + xGridDim, y, x + xGridDim, y + yGridDim, fieldPaint);
			if(!loc.isBottomEnabled())
				c.drawLine(x + xGridDim, y + yGridDim, x, y + yGridDim, fieldPaint);
			if(!loc.isLeftEnabled())
				c.drawLine(x, y + yGridDim, x, y, fieldPaint);
			fieldPaint.setColor(FIELD_PAINT);
		}
		else{
			if(loc.isTopEnabled())
				c.drawLine(x, y, x + xGridDim, y, fieldPaint);
			if(loc.isRightEnabled())
				c.drawLine(x + xGridDim, y, x + xGridDim, y + yGridDim, fieldPaint);
			if(loc.isBottomEnabled())
				c.drawLine(x + xGridDim, y + yGridDim, x, y + yGridDim, fieldPaint);
			if(loc.isLeftEnabled())
				c.drawLine(x, y + yGridDim, x, y, fieldPaint);
		}

		
		// Rendering action objects (if exists)
		if(loc.getActionObject()!= null){
			
			// The action object fills 60% of the cell and is centred. A 68x75 cell gives 40x45,
			// offset by 14 and 15.
			final int width = (int) (xGridDim * AO_SCALING_RATIO);
			final int height = (int) (yGridDim * AO_SCALING_RATIO);
			
			int x2 = x + ((xGridDim - width)/2);
			int y2 = y + ((yGridDim - height)/2);
			
			fieldPaint.setColor(loc.getActionObject().getObjectColor());
			c.drawRect(x2, y2,	 x2 + width, y2 + height,  fieldPaint);
			// Restores the default so later calls start from FIELD_PAINT.
			fieldPaint.setColor(FIELD_PAINT);
		}
	}
	
	/**
	 * Renders a complete level field
	 * @param f - the field
	 * @param c - current canvas
	 */
	public void drawField(Field f, Canvas c){
		int i = 0;
		while(i < f.size()){
			drawLocation(f.getLocation(i), c);
			i++;
		}
	}
	
	/**
	 * Sets the painter's color[FIELDBOX]
	 * @param color - color attribute set
	 */
	public void setFieldPaintColor(int color){
		// Draw methods reset fieldPaint to FIELD_PAINT after switching colours, so a colour set
		// here lasts only until the next such call.
		fieldPaint.setColor(color);
	}	
	
	/**
	 * Sets the painter's color[INTERFACE]
	 * @param color - color attribute set
	 */
	public void setInterfaceColor(int color){
		interfacePaint.setColor(color);
	}
	
	/**
	 * @return - the width of the fieldbox
	 */
	public int getFieldBoxWidth(){return fieldBoxWidth;}
	
	/**
	 * @return - the height of the fieldbox
	 */
	public int getFieldBoxHeight(){return fieldBoxHeight;}

	/**
	 * utility function to return color values to be used with the GraphicsManager class.
	 * @param i - integer for the desired color
	 * @return - the color value 
	 */
	public static int getColor(int i) {
		// COLOR_WHITE and any unknown index both return this default white.
		int color = Color.WHITE;
		switch(i){
		case COLOR_BLUE:
			color = Color.BLUE;	
			break;
		case COLOR_GREEN:
			color = Color.GREEN;	
			break;
		case COLOR_YELLOW:
			color = Color.YELLOW;	
			break;
		case COLOR_RED:
			color = Color.RED;	
			break;
		case COLOR_PURPLE:
			color = Color.rgb(255,0,255);	
			break;
		case COLOR_ORANGE:
			// Orange is the same colour as the grid lines.
			color = GRID_PAINT;		
			break;
		case COLOR_GRAY:
			color = Color.GRAY;	
			break;
		}	
		return color;
	}

}
