/*
 * Models a level's grid of Location cells and maps screen coordinates onto it. The cells live in
 * one list and are found by row and column through a linear search. Every grid scan assumes each
 * cell from row 0 to GRID_ROWS-1 and column 0 to GRID_COLUMNS-1 is present; a missing cell makes
 * getLocation return null and the scan throws. Pixel tests split boxWidth and boxHeight into equal
 * cells, shifted by the static offsets of the interface that mode names. Adding a location
 * recomputes the borders of every active cell, and checkpoint state is tracked per cell.
 */
package com.selrovia.fingerrunner2lite;

import java.util.ArrayList;

public class Field 
{
	//CONSTANTS
	public static final int MODE_LEVEL_INTERFACE = 1;
	public static final int MODE_LEVEL_DESIGNER_INTERFACE = 2;
	
	//FIELDS
	private ArrayList<Location> locations;
	/**
	 * Pixel size of the whole grid area, divided by the column and row counts to get one cell's
	 * size.
	 */
	private int boxWidth;
	private int boxHeight;
	/**
	 * Selects whose static offsetX and offsetY place the grid on screen; any value other than the
	 * two constants gives no offset.
	 */
	private int mode;
	private int id;
	
	/****************************************************
	 * CONSTRUCTOR
	 * 
	 *****************************************************/
	public Field(ArrayList<Location> locations, int width, int height, int mode)
	{
		// Keeps the caller's list itself, so later changes through either reference are shared,
		// and list order is whatever the caller supplied.
		this.locations = locations;
		boxWidth = width;
		boxHeight = height;
		this.mode = mode;
	}
	
	/****************************************************
	 * CONSTRUCTOR
	 * 
	 *****************************************************/
	public Field(int width, int height, int mode)
	{
		// Builds a fresh full grid; createAllLocations does not read box size or mode, so setting
		// them afterwards is harmless.
		createAllLocations();
		boxWidth = width;
		boxHeight = height;
		this.mode = mode;
	}
	
	/****************************************************
	 * Method: getLocation(int, int)
	 * 
	 *****************************************************/
	public Location getLocation(int r, int c)
	{
		// Returns the first entry matching both row and column, or null when the list has no such
		// cell.
		for(int i = 0; i < locations.size(); i ++)
		{
			if(locations.get(i).getRow() == r && locations.get(i).getColumn() == c)
			{
				return locations.get(i);
			}
		}
		return null;
	}
	
	/****************************************************
	 * Method: getLocationXY(int, int)
	 * 
	 *****************************************************/
	public Location getLocationXY(int x, int y)
	{
		// Skips inactive cells; when a point lies on an edge shared by two cells, the cell scanned
		// first in row-major order wins.
		for(int r =0; r < Level.GRID_ROWS; r ++)
		{
			for(int c=0; c < Level.GRID_COLUMNS; c++)
			{
				if(getLocation(r,c).isActiveLocation() && isOnLocation(r,c,x,y)) return getLocation(r,c);
			}
		}
		
		return null;
	}
	
	/****************************************************
	 * Method: getAnyLocationXY(int, int)
	 * 
	 *****************************************************/
	public Location getAnyLocationXY(int x, int y)
	{
		// Same scan as getLocationXY but ignores active state, so it returns whatever cell lies
		// under the point, or null outside the grid.
		for(int r =0; r < Level.GRID_ROWS; r ++)
		{
			for(int c=0; c < Level.GRID_COLUMNS; c++)
			{
				if(isOnLocation(r,c,x,y)) return getLocation(r,c);
			}
		}
		
		return null;
	}
	
	/****************************************************
	 * Method: getAllLocations()
	 * 
	 *****************************************************/
	public ArrayList<Location> getAllLocations()
	{
		// Returns the internal list, not a copy; edits made through it bypass addLocation and so
		// leave borders unrecomputed.
		return locations;
	}
	
	/****************************************************
	 * Method: isOnLocation(int, int, int, int)
	 * 
	 *****************************************************/
	public boolean isOnLocation(int r, int c, int x, int y)
	{
		//Sections boxes
		int width = boxWidth/Level.GRID_COLUMNS;
		// Integer division drops any remainder: with a 405-pixel box and 8 columns each cell is 50
		// wide, and the last 5 pixels belong to no cell.
		int height = boxHeight/Level.GRID_ROWS;
		int lX = 0;
		int lY = 0;
		if(mode == MODE_LEVEL_INTERFACE)
		{
			// Example: with offsetX 10, a width of 50 and column 2, lX is 110, so x from 110 to
			// 160 inclusive hits.
			lX = LevelInterface.offsetX+(width*c); //lower X bound
			lY = LevelInterface.offsetY+(height*r); //lower Y bound
		}
		else if(mode == MODE_LEVEL_DESIGNER_INTERFACE)
		{
			lX = LevelDesignerInterface.offsetX+(width*c); //lower X bound
			lY = LevelDesignerInterface.offsetY+(height*r); //lower Y bound
		}
		
		// Both bounds are inclusive, so a point on the line between two cells counts as on both.
		if(x < lX || x > lX+width || y < lY || y > lY+height) 
		{	
			return false;
		}
		else 
		{
			return true;
		}
	}
	
	/****************************************************
	 * Method: isOnActionObject(int, int, int, int)
	 * 
	 *****************************************************/
	public boolean isOnActionObject(int r, int c, int x, int y)
	{
		int width = boxWidth/Level.GRID_COLUMNS;
		int height = boxHeight/Level.GRID_ROWS;
		// A cell without an action object never registers a hit, whatever the coordinates.
		if(getLocation(r,c).getActionObject() == null) return false;
		int lX = 0;
		int lY = 0;
		if(mode == MODE_LEVEL_INTERFACE)
		{
			lX = LevelInterface.offsetX+(width*c); //lower X bound
			lY = LevelInterface.offsetY+(height*r); //lower Y bound
		}
		else if(mode == MODE_LEVEL_DESIGNER_INTERFACE)
		{
			lX = LevelDesignerInterface.offsetX+(width*c); //lower X bound
			lY = LevelDesignerInterface.offsetY+(height*r); //lower Y bound
		}
		
		// The target is the cell scaled by AO_SCALING_RATIO and centred: a 50-pixel cell with
		// ratio 0.6 gives aoWidth 30 and aoX = lX + 10, so only x from lX+10 to lX+40 hits.
		int aoWidth = (int) (width * GraphicsManager.AO_SCALING_RATIO);
		int aoHeight = (int) (height * GraphicsManager.AO_SCALING_RATIO);
		int aoX = lX + ((width - aoWidth) / 2);
		int aoY = lY + ((height - aoHeight) / 2);
		
		if(x < aoX || x > aoX+aoWidth || y < aoY || y > aoY+aoHeight) 
		{	
			return false;
		}
		else 
		{
			return true;
		}
	}
	
	/****************************************************
	 * Method: getCheckpointAt(int, int)
	 * 
	 *****************************************************/
	public Location getCheckpointAt(int x, int y)
	{
		// Returns the first checkpoint cell under the point in row-major order, active or not; a
		// non-checkpoint cell under the point is passed over and the scan continues.
		for(int r=0; r < Level.GRID_ROWS; r ++)
		{
			for(int c=0; c < Level.GRID_COLUMNS; c ++)
			{
				Location temp = getLocation(r,c);
				if(isOnLocation(r, c, x, y) && temp.isCheckpoint())
				{
					return temp;
				}
			}
		}
		return null;
	}
	
	/****************************************************
	 * Method: isOnActiveLocation(int, int)
	 * 
	 *****************************************************/
	public boolean isOnActiveLocation(int x, int y)
	{
		// True when any active cell contains the point; an inactive cell sharing that edge does
		// not stop the search.
		for(int r=0; r < Level.GRID_ROWS; r ++)
		{
			for(int c=0; c < Level.GRID_COLUMNS; c ++)
			{
				if(isOnLocation(r, c, x, y) && getLocation(r,c).isActiveLocation()) return true;
			}
		}
		return false;
	}
	
	/****************************************************
	 * Method: isOnActiveActionObject(int, int)
	 * 
	 *****************************************************/
	public boolean isOnActiveActionObject(int x, int y)
	{
		for(int r=0; r < Level.GRID_ROWS; r ++)
		{
			for(int c=0; c < Level.GRID_COLUMNS; c ++)
			{
				// Uses the shrunken action object area, so a touch in the cell margin around the
				// object gives false.
				if(isOnActionObject(r, c, x, y) && getLocation(r,c).isActiveLocation()) return true;
			}
		}
		return false;
	}
	
	/****************************************************
	 * Method: getLocation(int)
	 * 
	 *****************************************************/
	public Location getLocation(int l)
	{
		// Indexes the list order rather than a row or column; an index outside the list throws
		// IndexOutOfBoundsException.
		return locations.get(l);
	}
	
	/****************************************************
	 * Method: addLocation(Location)
	 * 
	 *****************************************************/
	public void addLocation(Location loc)
	{
		// A location at an existing row and column replaces that entry in place, so this method
		// never adds a duplicate cell.
		for(int i=0; i < locations.size(); i ++)
		{
			if(locations.get(i).getRow() == loc.getRow() && locations.get(i).getColumn() == loc.getColumn())
			{
				locations.set(i, loc);
				// Borders are rebuilt for the whole grid because one cell changing state alters
				// the sides of its four neighbours.
				constructBorders();
				return;
			}
		}
		
		locations.add(loc);
		constructBorders();
		
		return; 
	}
	
	/****************************************************
	 * Method: createAllLocations()
	 * 
	 *****************************************************/
	public void createAllLocations()
	{
		// Discards any previous list and adds cells in row-major order, so cell (r, c) sits at
		// index r*GRID_COLUMNS+c.
		locations = new ArrayList<Location>();
		for(int r =0; r < Level.GRID_ROWS; r ++)
			for(int c=0; c < Level.GRID_COLUMNS; c++)
				locations.add(new Location(r,c,null,false,false));
	}
	
	/****************************************************
	 * Method: checkCheckpoint()
	 * checks the checkpoint at the given row and column
	 *****************************************************/
	public void checkCheckpoint(int row, int column)
	{
		// Cells that are not checkpoints are left unchanged.
		if(getLocation(row, column).isCheckpoint()) getLocation(row, column).check();
	}
	
	/****************************************************
	 * Method: allCheckpointsChecked()
	 * 
	 *****************************************************/
	public boolean allCheckpointsChecked()
	{
		// With no checkpoints at all, nothing makes the loops return false, so the result is true.
		for(int r=0; r < Level.GRID_ROWS; r ++)
			for(int c=0; c < Level.GRID_COLUMNS; c ++)
				if(getLocation(r, c).isCheckpoint() && !getLocation(r, c).isChecked()) return false;
		return true;
	}
	
	/****************************************************
	 * Method: constructBorders()
	 * Construct all of the associate location's borders
	 *****************************************************/
	public void constructBorders()
	{
		for(int i=0; i < locations.size(); i ++)
		{
			Location temp = locations.get(i);
			// Inactive cells are skipped and keep whatever border flags they had.
			if(temp.isActiveLocation())
			{
				int[] inactiveSides = getInactiveSides(temp.getRow(), temp.getColumn());
				
				// All four sides are cleared first so that a side whose neighbour has since become
				// active loses its border.
				temp.setTopEnabled(false);
				temp.setRightEnabled(false);
				temp.setBottomEnabled(false);
				temp.setLeftEnabled(false);
				
				// Index j follows the top, right, bottom, left order of getAdjacentLocations: an
				// active cell in row 0 whose only active neighbour is to its right gets top,
				// bottom and left borders.
				for(int j=0; j < inactiveSides.length; j ++)
				{
					if(inactiveSides[j] == 1)
					{
						switch(j)
						{
							case 0: temp.setTopEnabled(true); break;
							case 1: temp.setRightEnabled(true); break;
							case 2: temp.setBottomEnabled(true); break;
							case 3: temp.setLeftEnabled(true); break;
						}
					}
				}
			}
		}
	}
	
	/****************************************************
	 * Method: activeLocationsCount()
	 * 
	 *****************************************************/
	public int activeLocationsCount()
	{
		int counter = 0;
		
		// Counts by grid coordinates rather than by list entries, so entries outside the grid are
		// not counted.
		for(int r =0; r < Level.GRID_ROWS; r ++)
			for(int c=0; c < Level.GRID_COLUMNS; c++)
				if(getLocation(r,c).isActiveLocation()) counter ++;
		
		return counter;
	}
	
	/****************************************************
	 * Method: findAssociatedLocation(int, int)
	 * 
	 *****************************************************/
	public Location findAssociatedLocation(int parameter1, int parameter2)
	{
		// Returns the first cell in row-major order whose action object carries both parameters,
		// or null when none matches.
		for(int r =0; r < Level.GRID_ROWS; r ++)
			for(int c=0; c < Level.GRID_COLUMNS; c++)
			{
				Location temp = getLocation(r,c);
				if(temp.getActionObject() != null)
				{
					if(temp.getActionObject().getActionParameter1() == parameter1 && temp.getActionObject().getActionParameter2() == parameter2)
					{
						return temp;
					}
				}
			}	
		return null;
	}
	
	/****************************************************
	 * Method: getInactiveSides(int, int)
	 * 
	 *****************************************************/
	public int[] getInactiveSides(int r, int c)
	{
		ArrayList<Location> loc = getAdjacentLocations(r,c);
		int[] inactiveSides = new int[4];
		// A side is marked 1 when it faces the grid edge or an inactive cell, and 0 only when it
		// faces an active neighbour.
		for(int i =0; i < 4; i ++)
			if(loc.get(i) == null || loc.get(i).isActiveLocation() == false) 
				inactiveSides[i] = 1;
			else 
				inactiveSides[i] = 0;
		
		return inactiveSides;
	}
	
	/****************************************************
	 * Method: getAdjacentLocations(int, int)
	 * 
	 *****************************************************/
	public ArrayList<Location> getAdjacentLocations(int r, int c)
	{
		// Always returns exactly four entries in the order top, right, bottom, left, with null for
		// a side beyond the grid so the indexes stay fixed.
		ArrayList<Location> adjLocs = new ArrayList<Location>();
		
		if(isValidLocation(r-1, c)) //Top Side
			adjLocs.add(getLocation(r-1,c));
		else adjLocs.add(null);
		if(isValidLocation(r, c+1))
			adjLocs.add(getLocation(r,c+1));
		else adjLocs.add(null);
		if(isValidLocation(r+1, c))
			adjLocs.add(getLocation(r+1,c));
		else adjLocs.add(null);
		if(isValidLocation(r, c-1))
			adjLocs.add(getLocation(r,c-1));
		else adjLocs.add(null);
		
		return adjLocs;
	}
	
	/****************************************************
	 * Method: isValidLocation(int, int)
	 * 
	 *****************************************************/
	public boolean isValidLocation(int r, int c)
	{
		// Rows 0 to GRID_ROWS-1 and columns 0 to GRID_COLUMNS-1 are valid; -1 or the count itself
		// is not.
		if(r < Level.GRID_ROWS && c < Level.GRID_COLUMNS && r >= 0 && c >= 0) return true;
		else return false;
	}
	
	/****************************************************
	 * Method: size()
	 * 
	 *****************************************************/
	public int size()
	{
		// Counts list entries, which can differ from the grid's cell count when a list was passed
		// to the constructor.
		return locations.size();
	}
	
	/*****************************************************************************
	 * Method: setBoxWidth(int)
	 * 
	 *****************************************************************************/
	public void setBoxWidth(int width)
	{
		// Change this together with setBoxHeight when the drawn area resizes, since every hit test
		// derives cell size from these two values.
		boxWidth = width;
	}
	
	/*****************************************************************************
	 * Method: setBoxHeight(int)
	 * 
	 *****************************************************************************/
	public void setBoxHeight(int height)
	{
		boxHeight = height;
	}
	
	/*****************************************************************************
	 * Method: setId(int)
	 * 
	 *****************************************************************************/
	public void setId(int id)
	{
		this.id = id;
	}
	
	/*****************************************************************************
	 * Method: getId()
	 * 
	 *****************************************************************************/
	public int getId()
	{
		return id;
	}
}
