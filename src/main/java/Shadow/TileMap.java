package Shadow;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    private GameScreen screen;         			   // Screen the map is drawn on
    public int mapWidth;                 			   // Number of tile columns in the map
    public int mapHeight;                			   // Number of tile rows in the map

    public static final int TILE_SIZE = 16;              // Width and Height of a tile in pixels.
    public static final int BLOCK_SIZE = 16;

    private int layers;                    		   // Number of layers
    public byte tiles[][][];           			   // Array of tiles
    public byte seen[][];            			   // Array of tile seen
    public int tilesPerRow;                			   // Number of tiles each row of image
    public int imageIndex;                			   // Image Index
    private int viewX;
    private int viewY;                    		   // Location of tile view
    private int viewWidth;	  		  	 	   // Size of tile display view
    private int viewHeight;					   // Size of tile display view
    public int bufferCols;                   		   // tile cols of map offscreen buffer
    public int bufferRows;                  		   // tile rows of map offscreen buffer
    public int bufferWidth;                  		   // pixel width of offscreen buffer
    public int bufferHeight;                 		   // pixel height of offscreen buffer
    public int scrollX;           		    		   // Map tile column at the left of the offscreen buffer
    public int scrollY;
    private Image buffer;                 	 	   // offscreen image buffer
    public Graphics bufferGraphics;		   	   // graphics context for buffer
    private int cachedLayer;                      	   // layer held in the offscreen buffer
    private long lastScrollTime;                 	   // Last time buffer scrolled
    public boolean dirty;                		   // Flag to mark buffer for updating
    public boolean ready;                                   // Ready for use
    
    private static final int MAX_FLAT_BLOCKS = 3;
    private int flatCount;
    private int[] flatColors;
    private short[] flatIds;
    
    int clearRed;                               // Colour to be used for background (if not -1)
    int clearGreen;
    int clearBlue;

	public TileMap(GameScreen screen, int viewX, int viewY, int viewW, int viewH )
	{  
		this.screen = screen;
		tilesPerRow = 0;
		flatCount = 0;
		mapWidth = 0;
        mapHeight = 0;
        layers = 0;
        tiles = null;
        seen = null;
        setViewport( viewX, viewY, viewW, viewH);
		flatColors = new int[MAX_FLAT_BLOCKS];
	    flatIds  = new short[MAX_FLAT_BLOCKS];
	    clearBlue = -1;
    	clearGreen = -1;
    	clearRed = -1;
	}

	/** Set the coordinate and size of tile display view **/
	public void setViewport( int viewX, int viewY, int viewW, int viewH)
	{
		if ( viewX < 0 )  viewX = 0;
		if ( viewY < 0 )  viewY = 0;
		if ( viewW > screen.screenWidth  ) viewW = screen.screenWidth;
		if ( viewH > screen.screenHeight ) viewH = screen.screenHeight;

		this.viewX = viewX;
		this.viewY = viewY;
		this.viewWidth = viewW - viewX + 1;
		this.viewHeight = viewH - viewY + 1;
	}

	/** Load the data for the tile map **/
	public int loadMap(String mapFile, int number, int mapLayers)
	{	
        	byte work[];
        	int mapNumber = 0;
   		DataInputStream data = null;
   		Class c = getClass();
		clearBuffer();
		 
		// Read the map from the combined map stream if there is one
		if ( ( screen.resourceExists("/map") ) && ( mapLayers != 0 ) )
		{
			layers = mapLayers;

			data = new DataInputStream(c.getResourceAsStream("/map"));

			try 
			{
				mapWidth = data.readShort();
				mapHeight = data.readShort();

				// Skip previous maps in file
				mapNumber = 1;
				// Loops until the required level number has been reached
				for (int iterCount = mapNumber; iterCount != number; iterCount++) 
				{
                    // Skips to the next level and repeats until the current level is last level
					long bytes = layers * mapWidth * mapHeight;
					while ( bytes > 0 )
						bytes -= data.skip( bytes );
			       		mapWidth  = data.readShort();
				    	mapHeight = data.readShort();
                }
	       		System.out.println("Loading stream map " + mapFile +
                			    " (" + layers + "," + mapWidth +
                			    "," + mapHeight + ")");

                         // Loads the required level number
				System.gc();
	       		work = new byte[layers * mapWidth * mapHeight];
				data.readFully(work, 0, layers * mapWidth * mapHeight);
				data.close();
			}
			catch(IOException e) 
			{
				try {
					data.close();
				}
				catch(Exception r) {}
	            		System.out.println("Unable to load " + mapFile +
	                    	    " from map stream");
	            		return -2;
	   	 	}
		}
		else
		{
			int length = screen.resourceSize( mapFile );
	
			if ( length == -1 )
	        	{
				 return -1;
	        	}
	
			// Read in new Map
			data = new DataInputStream(c.getResourceAsStream(mapFile));

			try 
	    		{
				mapWidth = data.readShort();
	           		mapHeight = data.readShort();
	           		layers = ( length - 4 ) / ( mapWidth * mapHeight );
	           		System.out.println("Loading map " + mapFile +
	                    	    " (" + layers + "," + mapWidth +
	                    	    "," + mapHeight + ")");
				work = new byte[layers * mapWidth * mapHeight];
				data.readFully(work);
				data.close();
			}
			catch (Exception e) 
			{
				try {
					data.close();
				}
				catch(Exception r) {}
	            		System.out.println("Unable to load map " + mapFile);
	            		return -2;
	        }
		}

       	// Allocate tile buffer
        tiles = new byte[layers][mapWidth][mapHeight];
        seen = new byte[mapWidth/2+1][mapHeight/2+1];
	// Copy map into tile buffer
        int workIndex = 0;
		
        for (int l = 0; l < layers; l++) 
		{
			for (int y = 0; y < mapHeight; y++) 
			{
				for (int x = 0; x < mapWidth; x++) 
				{
	    				tiles[l][x][y] = work[workIndex];
	    				workIndex++;
				}
			}
		}
		
		if (( seen != null ))
		{
			for ( int y = 0; y < mapHeight/2; y++ ) 
	    	{
				for ( int x = 0; x < mapWidth/2; x++ ) 
				{
					 seen[x][y] = 0;
				}
			}
		}		
		
		work = null;
		System.gc();
		return ( layers );
	}

	/** Load a tileset **/
	public boolean loadTileset( String imageFile , int slot )
	{
		imageIndex = slot;

		screen.loadBob( imageIndex, imageFile );
		// Calculate the number of tiles per row
		if ( screen.bobs[imageIndex] != null ) 
		{
	    	tilesPerRow = screen.bobs[imageIndex].getWidth() / TILE_SIZE;
			return( true );
		}
		return ( false );
	}

	public void clearView()
	{
		if ( clearRed == -1 ) return;
		screen.graphics.setColor( clearRed, clearGreen, clearBlue );
		screen.graphics.fillRect( viewX, viewY, viewWidth, viewHeight );	
	}

	public void setClearColor( int r, int g, int b )
	{  
		this.clearRed = r;
		this.clearGreen = g;
		this.clearBlue = b;
	}

	/** Copy map to offscreen buffer to update display **/
	public void renderBuffer(int tileX, int tileY, int layer) {
        int screenX;
        int screenY;
        short tile;

		lastScrollTime = screen.getGameTime();

        // Set target tile positon of scroll
        scrollX = tileX;
        scrollY = tileY;

        // Check for screen edges
        if (tileX < 0)
        	tileX = 0;
        if (tileY < 0)
        	tileY = 0;
        if (tileX + bufferCols >= mapWidth)
    		tileX = mapWidth - (bufferCols) - 1;
        if (tileY + bufferRows >= mapHeight)
        	tileY = mapHeight - (bufferRows) - 1;

		scrollX = tileX;
		scrollY = tileY;

		// Define limits
		int endCol = scrollX + bufferCols;
		int endRow = scrollY + bufferRows;
		// Copy the tiles into the offscreen buffer
		// Without a clear colour the buffer is cleared black, so no old tile stays under an empty one
		bufferGraphics.setColor( 0 );
		if ( clearRed != -1 )
		{
			bufferGraphics.setColor( clearRed,clearGreen,clearBlue );
		}
		bufferGraphics.setClip( 0 ,0, bufferWidth, bufferHeight );
		bufferGraphics.fillRect( 0, 0, bufferWidth, bufferHeight );
		for (int y = scrollY; y < endRow; y++) 
		{
			for (int x = scrollX; x < endCol; x++) 
	    	{
                // Read tile value to use as separator to draw blocks of flat colors
				tile = tiles[layer][x][y];

	    		if ( tile > 0 ) 
			{
            			bufferGraphics.setClip(0 , 0, bufferWidth, bufferHeight);
					// Calculate buffer position of tile to be added
					screenX = (x - scrollX) * TILE_SIZE;
					screenY = (y - scrollY) * TILE_SIZE;
                			// Check if the tile id is an empty tile (draw color) or
                			// Cached block (draw image)
	        			if ( applyFlatColor( tile , true , bufferGraphics) ) 
	        			{
					    	// Check how many consecutive tiles use the same color.
						int tileSize = 0;
						while ( ( ( x + tileSize ) < endCol ) &&
		        			( tiles[layer][x + tileSize][y] == tile ) ) 
		        			tileSize++;

						// Fill area of ScreenBuffer and skip the used tiles
						bufferGraphics.fillRect(screenX,
		                        			     screenY,
                        					     TILE_SIZE * tileSize,
                        					     TILE_SIZE);
						x = x + tileSize - 1;
	    				}
	    				else 
					{
						// Draw the tile to the screen
						bufferGraphics.setClip(screenX, screenY, TILE_SIZE, TILE_SIZE);
						bufferGraphics.drawImage(screen.bobs[imageIndex],
                        							screenX - tile % tilesPerRow *
                                                 		 TILE_SIZE,
                                                 		screenY - tile / tilesPerRow *
                                                 		 TILE_SIZE,
                                                 		Graphics.LEFT | Graphics.TOP);
	    				}
			}
	    	}
		}
		bufferGraphics.setClip(0 , 0, bufferWidth, bufferHeight);
		dirty = false;
	}


  	/** Draw the tiles of the current layer **/
	public void draw( int mapX, int mapY, int layer) 
	{
        int startCol; 
        int startRow;
        int endCol; 
        int endRow;
        int screenX, screenY;
        int bufCol;
        int bufRow;
        int bufStartCol;
        int bufEndCol;
        int bufStartRow;
        int bufEndRow;
        short tile;
		boolean forBuffer;

        // Check if the layer is the one stored in the layer buffer
        if ((layer == cachedLayer) && ( ready ) )
			forBuffer = true;
        else
			forBuffer = false;

        // Calculate the upper left map grid cell in the view
        startCol = (mapX / TILE_SIZE) - 1;
        startRow = (mapY / TILE_SIZE) - 1;
        if (startCol < 0)
        	startCol = 0;
        if (startRow < 0)
        	startRow = 0;

        // Calculate the lower right map grid cell in the view
        endCol = startCol + (viewWidth / TILE_SIZE) + 3;
        endRow = startRow + (viewHeight / TILE_SIZE) + 3;
        if (endCol > mapWidth)
        	endCol = mapWidth;
        if (endRow > mapHeight)
        	endRow = mapHeight;

		// Is the map buffer more than half off screen?
        if ( forBuffer && ( MainPRG.stateFlags == 0 ) )
		{
    		if ((((this.scrollX + bufferCols < startCol + 4) ||
            		((this.scrollX > endCol - 4) ||
            		((this.scrollY + bufferRows < startRow + 4) ||
            		(this.scrollY > endRow - 4)))) &&
            		(screen.getGameTime() - lastScrollTime > 1000))
            		|| dirty) 
			{
			// Re-center the buffer over the screen
	    		int bStartX = (endCol + startCol - bufferCols) / 2;
	    		int bStartY = (endRow + startRow - bufferRows) / 2;

	    		// Scroll the map offscreen buffer
	    		renderBuffer(bStartX, bStartY, layer);
            }
        }

        screen.graphics.setClip(viewX, viewY, viewWidth, viewHeight);

        // Figure out which grid cells are covered by the buffer
        bufStartCol = scrollX;
        bufEndCol = scrollX + bufferCols;
        bufStartRow = scrollY;
        bufEndRow = scrollY + bufferRows;

	    // Clear background
		clearView();

		boolean drawnBuffer = false;
		// Read through the array of tiles and draw them to the screen
        for (int y = startRow; y < endRow; y++) 
        {
            for (int x = startCol; x < endCol; x++)
            {
                // Track the map tile positions seen in current view
                if ( layer == 0 )
                {
                    seen[(x / 2)][(y / 2)] = 1;
                }
                // Read tile value to use as seperator to draw blocks of flat colors
				tile = tiles[layer][x][y];

				// If tile value is not > 0 then it is an empty tile and not drawn
	    		if ( tile > 0 )
            		{
					// Is the tile covered by the offscreen buffer?
					if ( forBuffer &&
		         		( x > bufStartCol ) &&
		        		( x < bufEndCol ) &&
		        		( y > bufStartRow ) &&
		        		( y < bufEndRow ) ) 
					{
		   				//  Draw the buffer only once per frame
		   				if ( drawnBuffer == false )
		   				{
							drawnBuffer = true;
							screen.graphics.setClip(viewX, viewY, viewWidth, viewHeight);
							// This is screen position of buffer we need to draw
			    			bufCol = (bufStartCol * TILE_SIZE) + viewX - mapX;
			    			bufRow = (bufStartRow * TILE_SIZE) + viewY - mapY;
							// Draw the offscreen buffer to the main screen
			    			screen.graphics.drawImage(buffer, bufCol, bufRow, Graphics.TOP | Graphics.LEFT);
                    			}
					} 
					else 
					{
						// Calculate screen position
			    			screenX = (x * TILE_SIZE) + viewX - mapX;
			    			screenY = (y * TILE_SIZE) + viewY - mapY;
						// Check if the tile id is an empty tile (draw color) or
	                			// Cached block (draw image)
                		if ( applyFlatColor( tile , true , screen.graphics ) ) 
	                			{
							screen.graphics.setClip(viewX, viewY, viewWidth, viewHeight);
							// Check how many consecutive tiles use the same color.
							int tileSize = 0;
							while ( ( ( x + tileSize ) < endCol ) &&
			        					  ( tiles[layer][x + tileSize][y] == tile ) ) 
			        					  tileSize++;
			
							// Fill area of Canvas and skip the used tiles
							screen.graphics.fillRect(screenX,
										  screenY,
	                            						  TILE_SIZE * tileSize,
	                            						  TILE_SIZE);
							x = x + tileSize - 1;
						}
						else 
						{
							// Draw the tile to the screen
							screen.graphics.setClip(viewX, viewY, viewWidth, viewHeight);
							screen.graphics.clipRect(screenX,
	                                      screenY,
	                                      TILE_SIZE,
	                                      TILE_SIZE);
							screen.graphics.drawImage(screen.bobs[imageIndex],
	                           screenX - (tile % tilesPerRow)
	                           * TILE_SIZE,
	                           screenY - (tile / tilesPerRow)
	                           * TILE_SIZE,
	                           Graphics.LEFT | Graphics.TOP);
                    				}
                			}
        		}
        	}
        }
		screen.graphics.setClip(0, 0, screen.screenWidth + 1, screen.screenHeight + 1);
	}
    

	/** Convert a tile coordinate to a pixel coordinate **/
	public int tileToPixelX(int tileX) 
	{ 
		return tileX * TILE_SIZE;
	}

	public int tileToPixelY(int tileY) 
	{
		return tileY * TILE_SIZE;
    }
    
	public int pixelWidth() 
	{ 
		return mapWidth * TILE_SIZE;
	}

	public int pixelHeight() 
	{	
		return mapHeight * TILE_SIZE;
	}

	public int getViewWidth() 
	{
		return viewWidth;
	}

	public int getViewHeight() 
	{
		return viewHeight;
	}

	public int tileAt(int x, int y, int layer) 
	{  
		int tile;
		
		try 
		{
			tile = (tiles[layer][x / TILE_SIZE][y / TILE_SIZE]);
		}
		catch(ArrayIndexOutOfBoundsException e) 
		{
			tile = -1;
		}
		return tile;
	}

	public void setTile(int tile, int x, int y, int layer) 
	{	
		try 
		{
			tiles[layer][x / TILE_SIZE][y / TILE_SIZE] = (byte)tile;
		}
		catch(ArrayIndexOutOfBoundsException e) {}
	}

	public int layerCount() 
	{ 
		return layers;
	}

	/** Define a 'flat block' tile and color for display **/
	public boolean addFlatBlock(short tile, int color) 
	{
		if (flatCount == MAX_FLAT_BLOCKS) 
		{
	    	// Array Full
	    	System.out.println("Maximum number of flat block reached");
	    	return false;
		}
		
		// Add the flat block definition to the tile list
		flatColors[flatCount] = color;
		flatIds[flatCount] = tile;
		flatCount++;
		
		return true;
	}

	/** Check if the tile id specifies a flat block **/
	private boolean applyFlatColor(short tile, boolean doApply, Graphics g) 
	{
		for ( int i = 0 ; i < flatCount; i++)
		{
	    	if ( flatIds[i] == tile )
	    	{
				// This ID is a flat block
				if ( doApply )
		    	g.setColor( flatColors[i] );
				return true;
	    	}
		}
		// This ID is not a flat block
		return false;
	}

	public void dispose() 
	{
		tiles = null;
	    seen = null;
        flatColors = null; 
	    flatIds = null;
	    clearBuffer();
	    System.gc();
	}

	/** Create offscreen buffer to increase drawing performance **/
	public void createBuffer(int layer, int bufferCenterX, int bufferCenterY) 
	{
		// Can we afford a buffer?
		Runtime rt = Runtime.getRuntime();

		clearBuffer();

		if (rt.freeMemory() < 15000)
		{
			return;
	    }
		int bufferColsNew = 0;
		int bufferRowsNew = 0;
	    // Create an offscreen map buffer
	    // scale the screen buffer size to device memory size
	    if (rt.totalMemory() > 250000) 
	    {
        	bufferColsNew = 16;
            bufferRowsNew = 8;
	    }
	    else 
	    {
        	bufferColsNew = 12;
            bufferRowsNew = 6;
	    }

	    // Too small a buffer is not worth keeping
		if ((bufferColsNew * bufferRowsNew < 40))
	    {
	    	buffer = null;
            System.gc();
            return;
	    }

	    // Ensure buffer is smaller than map size
	    if (bufferColsNew >= mapWidth) 
	    {
			bufferColsNew = mapWidth - 1;
	    }
	    if (bufferRowsNew >= mapHeight) 
	    {
        	bufferRowsNew = mapHeight - 1;
	    }

	    // Store details of buffer
	    dirty = true;
	    bufferCols = bufferColsNew;
	    bufferRows = bufferRowsNew;
	    cachedLayer = layer;

	    bufferWidth = bufferCols * TILE_SIZE;
	    bufferHeight = bufferRows * TILE_SIZE;

	    // Create map buffer and graphics context
	    buffer = Image.createImage(bufferWidth, bufferHeight);
	    if (buffer == null) 
	    {
        	return;
	    }
	    bufferGraphics = buffer.getGraphics();
		System.out.println("Map buffer offscreen: " +
                     bufferCols + "," + bufferRows);
	    scrollX = -1;
	    scrollY = -1;
	    lastScrollTime = -1;
	    ready = true;
	}

	public void clearBuffer() 
	{
		bufferGraphics = null;
		System.gc();
		buffer = null;
		System.gc();
		cachedLayer = -1;
	    ready = false;
	}

}
