/*
 * Shows a map made of 256-pixel tiles that wraps left to right, with an optional overlay layer on
 * top. Direction keys scroll it with inertia, and keys 1 and 3 zoom it. The constructor restores
 * the last position and an index of stored tiles from the record store, then starts a thread that
 * connects the socket client and repaints in a loop. Each paint() shifts the tile cache as the
 * view crosses tile edges and draws what is cached. For an empty slot it tries a jar resource,
 * then a stored record, then a network request, which parks loadingImage in the slot. Server
 * answers arrive through handleCommand, which fills menus, decodes tiles via loadTile and stores
 * base tiles; menu choices return through onMenuSelected, which switches on mode.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can hand itself to the thread that runs the
 * connect-and-repaint loop in run().
 */
public final class MapScreen extends Canvas implements Runnable
{
	// Current UI mode:
	// -1 - just view map
	// 0 - select map
	// 1 - select layer
	// 2 - main menu
	// 3 - feedback info
	// 4 - feedback text input
	// 5 - image view
	public int mode = -1;
	
	// Current mapId, -1 if none.
	public int mapId = -1;
	// Current layerId.
	public int layerId = -1;
	
	// UI.
	public static DialogManager dialogs;

	/**
	 * Created in the constructor before the thread starts, since run() calls start() on it first;
	 * requests go out as a one-byte code plus a payload.
	 */
	public static SocketClient network;

	/**
	 * Set by initSoftKeys; keyPressed opens the main menu on softKey1Code.
	 */
	public static int softKey1Code = 0;
	public static int softKey2Code = 0;
	
	// Screen.
	public static int screenWidth;
	public static int screenHeight;
	
	/**
	 * Index 0 is the font paint() uses for all its text; index 1 only sets lineHeights[1].
	 */
	public static Font fonts[] = 
	{
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)
	};
	/**
	 * Filled in the constructor as each font height plus one pixel, used as the text row pitch.
	 */
	public static int lineHeights[] = null;
	
	// Map offset from top-left corner of screen.
	public int offsetX;
	/**
	 * Map pixel at the screen's top-left corner at the current zoom; shifting right by 8 gives the
	 * tile index of the top-left cache slot.
	 */
	public int offsetY;

	// Map speed in pixels.
	public int velocityX;
	/**
	 * Pixels moved per frame. paint() adds 2 while a key is held, then scales by 9/10 with integer
	 * division. Holding right from 0 gives 1, 2, 3 … up to 9, where (9+2)*9/10 is 9 again. After
	 * release it decays 8, 7, … 1 and then 0, since 9/10 truncates to 0.
	 */
	public int velocityY;

	// Zoom level: the map is 256 * 2^zoom pixels wide.
	public int zoom;
	// Map tiles cache.
	public Object tiles[][][];

	/**
	 * Placeholder put into a slot once its tile has been requested from the network, so the slot
	 * is not requested again on each frame.
	 */
	public Image loadingImage;
	
	// Smallest zoom at which the map fills the screen.
	public int minZoom;

	/**
	 * The four flags are set in keyPressed, cleared in keyReleased and read once per frame by
	 * paint().
	 */
	public boolean upPressed;
	public boolean downPressed;
	public boolean leftPressed;
	public boolean rightPressed;
	
	// Ids of the maps or layers in the open list.
	public int[] listIds;

	/**
	 * Marker entries found within 4 pixels of the screen centre during the last paint, at most 8.
	 * Each is {int[]{type, icon, x, y}, String[] lines}; selectedIndex picks the one highlighted
	 * and acted on by FIRE.
	 */
	public Object markers[] = new Object[8];
	public int selectedIndex = 0;

	/**
	 * Key "mapId-zoom-tileX-tileY" maps to a one-element int array holding the record id in the
	 * tile store; filled by loadRecords and handleCommand, cleared when that store is dropped.
	 */
	public Hashtable recordIndex = new Hashtable();
	
	/**
	 * Order matters: fonts must exist for lineHeights, and network and the restored mapId must be
	 * set before the thread runs.
	 */
	public MapScreen()
	{
		initSoftKeys();
		
		// Init screen.
		setFullScreenMode(true);
		lineHeights = new int[] { 
			fonts[0].getHeight() + 1, // 0
			fonts[1].getHeight() + 1 // 1
		};
		
		// Init UI.
		try
		{
			loadingImage = Image.createImage("/img/load.png");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		network = new SocketClient();
		
		dialogs = new DialogManager();
	
		// Runs before the thread starts, so run() sees a restored mapId and skips asking for the
		// map list.
		loadRecords();
		
		// Start the network and drawing thread.
		(new Thread(this)).start();
	}
	
	/**
	 * The position store holds one record: short mapId, byte zoom, int offsetX, int offsetY. Each
	 * tile record starts with a 7-byte header (short mapId, byte zoom, short tileX, short tileY)
	 * followed by the tile payload. Only headers are read here.
	 */
	private void loadRecords()
	{
		RecordStore store = null;

		// Map position.
		try
		{
			// With create set to false this throws if the store does not exist yet, for example on
			// first start; the saved defaults then stay in place.
			store = RecordStore.openRecordStore("MapsA", false);
			RecordEnumeration re = store.enumerateRecords(null, null, false);
			if (re.hasNextElement())
			{
				byte[] data = re.nextRecord();
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				// The cast keeps a stored -1 ("no map") as -1 whatever sign handling readShort
				// uses.
				mapId = (short) DataStreams.readShort(bais);
				zoom = DataStreams.readByte(bais);
				offsetX = DataStreams.readInt(bais);
				offsetY = DataStreams.readInt(bais);
				System.out.println("RMS " + mapId + " " + zoom + " " + offsetX + " " + offsetY);
				bais.close();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		try
		{
			// store is still null if opening failed; the resulting exception lands in the catch.
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	
		// Cached tiles index.
		try
		{
			store = RecordStore.openRecordStore("MapsB", false);
			RecordEnumeration re = store.enumerateRecords(null, null, false);
			while (re.hasNextElement())
			{
				int id = re.nextRecordId();
				byte[] data = store.getRecord(id);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				int tileMapId = DataStreams.readShort(bais);
				int tileZoom = DataStreams.readByte(bais);
				int tileX = DataStreams.readShort(bais);
				int tileY = DataStreams.readShort(bais);
				// The key text must match the lookup built in paint(), or stored tiles are never
				// found.
				recordIndex.put(tileMapId + "-" + tileZoom + "-" + tileX + "-" + tileY, new int[] { id });
				bais.close();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		try
		{
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Deleting and recreating the store leaves exactly one record, the one loadRecords reads
	 * first. Deletion throws on first use because there is nothing to delete yet, and that is
	 * ignored.
	 */
	private void saveRecords()
	{
		RecordStore store = null;

		// Save map position.
		try
		{
			RecordStore.deleteRecordStore("MapsA");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		try
		{
			store = RecordStore.openRecordStore("MapsA", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataStreams.writeShort(baos, mapId);
			DataStreams.writeByte(baos, zoom);
			DataStreams.writeInt(baos, offsetX);
			DataStreams.writeInt(baos, offsetY);
			System.out.println("RMS " + mapId + " " + zoom + " " + offsetX + " " + offsetY);
			store.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
			baos.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		try
		{
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Connect to server, then repaint the screen in a loop.
	 */
	public final void run()
	{
		// Connect to server.
		try
		{
			network.start();
			if (mapId == -1)
			{
				// Show list of maps.
				network.send((byte) 8, new byte[] {} );
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// This first phase repaints 100 times, 10 ms apart, refreshing the screen size on each
		// pass. tiles is still null here, so paint() draws no map and requests nothing. The size
		// from the last pass sizes minZoom and the cache.
		int delay = 100; // in steps * 10 mSecs
		while (delay > 0)
		{
			// Get screen dimentions.
			screenWidth = getWidth();
			screenHeight = getHeight();
	
			repaint();
			serviceRepaints();
			
			// Sleep.
			try
			{
				Thread.sleep(10);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			delay--;
		}
		
		// Init screen.
		long schedule;
		// Calculate minZoom.
		{
			int screenLarger = Math.max(screenWidth, screenHeight);
			int mapSize = 256;

			// Doubles the map width until it covers the larger screen side. For a 240x320 screen:
			// 256 < 320, then 512 ≥ 320, so minZoom is 1. A 176x208 screen gives 0.
			for (minZoom = 0; mapSize < screenLarger; minZoom++, mapSize *= 2)
			{
			}
			// A restored or default zoom below minZoom is raised here, before the first tile is
			// requested.
			if (zoom < minZoom)
			{
				zoom = minZoom;
			}
		}

		// Tiles cache.
		tiles = new Object[(screenHeight >> 8) + 2][(screenWidth >> 8) + 2][2];			
		
		// Draw screen and services messages.
		try
		{
			// tiles now has (screenHeight>>8)+2 rows and (screenWidth>>8)+2 columns of two layer
			// slots, e.g. 3 by 2 on 240x320, enough for any 256-pixel alignment. The loop ends
			// only on an exception.
			while (true)
			{
				schedule = System.currentTimeMillis();
	
				// Repaint screen.
				repaint();
				serviceRepaints();
				
				// Sleep.
				schedule = 50 - (System.currentTimeMillis() - schedule);
				// Aims at one frame per 50 ms. A 35 ms paint leaves a 15 ms sleep; a 45 ms paint
				// leaves 5, so the minimum 10 ms is slept instead.
				if (schedule > 10)
				{
					Thread.sleep(schedule);
				}
				else
				{
					Thread.sleep(10);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Draw screen.
	 */
	public final synchronized void paint(Graphics g)
	{
		// Prepare font.
		g.setFont(fonts[0]);
		g.setColor(0x808080);
		// Erase screen.
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		// Remember old offset to calculate changes.
		int oldOffsetX = offsetX;
		int oldOffsetY = offsetY;
		// Calculate velocity.
		if (leftPressed)
		{
			velocityX -= 2;
		}
		else if (rightPressed)
		{
			velocityX += 2;
		}
		velocityX = velocityX * 9 / 10;
		// Modify offset by velocity.
		offsetX += velocityX;
		// left-right screen cycle
		if (velocityX < 0 && offsetX < 0)
		{
			// Both offsets move by the map width together, so dx below still sees one tile step,
			// not a whole-map jump. At zoom 1 (width 512): offsetX -3 becomes 509 and old 2
			// becomes 514, so dx = 1 - 2 = -1.
			offsetX += 256 * (1 << zoom);
			oldOffsetX += 256 * (1 << zoom);
		}
		else if (velocityX > 0 && offsetX > 256 * (1 << zoom) - screenWidth)
		{
			offsetX -= 256 * (1 << zoom);
			oldOffsetX -= 256 * (1 << zoom);
		}
			
		// Calculate velocity.
		if (upPressed)
		{
			velocityY -= 2;		
		}
		else if (downPressed)
		{
			velocityY += 2;		
		}
		// offsetY is neither wrapped nor clamped; rows outside the map are simply never loaded.
		velocityY = velocityY * 9 / 10;
		// Modify offset by velocity.
		offsetY += velocityY;
						
		// Cut edges and add new.
		// Nothing to cut before the tiles cache is made.
		int dx = tiles == null ? 0 : (offsetX >> 8) - (oldOffsetX >> 8);
		int dy = tiles == null ? 0 : (offsetY >> 8) - (oldOffsetY >> 8);
		if (dy > 0)
		{
			// Moving down: rows slide up and a fresh empty row enters at the bottom; its null
			// slots get loaded later in this paint.
			for (int i = 1; i < tiles.length; i++)
			{
				tiles[i - 1] = tiles[i];
			}
			tiles[tiles.length - 1] = new Object[tiles[0].length][2];
		}
		else if (dy < 0)
		{
			// The row width is read before row 0 is overwritten.
			int n = tiles[0].length;
			for (int i = tiles.length - 1; i > 0; i--)
			{
				tiles[i] = tiles[i - 1];
			}
			tiles[0] = new Object[n][2];
		}
		if (dx > 0)
		{
			System.out.println("DX" + dx);
			for (int i = 0; i < tiles.length; i++)
			{
				for (int j = 1; j < tiles[i].length; j++)
				{
					tiles[i][j - 1] = tiles[i][j];
				}
				tiles[i][tiles[i].length - 1] = new Object[2];
			}
		}
		else if (dx < 0)
		{
			System.out.println("DX" + dx);
			for (int i = 0; i < tiles.length; i++)
			{
				for (int j = tiles[i].length - 1; j > 0; j--)
				{
					tiles[i][j] = tiles[i][j - 1];
				}
				tiles[i][0] = new Object[2];
			}
		}

		int num = 0;
                
		{
			// Draw loaded map tiles.
			if (tiles != null)
			{
				for (int layer = 0; layer < 2; layer++)
				{
					// Adding 128*256 keeps the dividend positive for offsetY down to -32768, so %
					// gives the pixel offset into the tile. For offsetY = -10: 32758 % 256 = 246,
					// so y starts at -246 and map row 0 begins 10 px below the top.
					for (int i = 0, y = -((offsetY + 128 * 256) % 256); y < screenHeight; y += 256, i++)
					{
						// A negative offsetX is moved into the positive range so that % and >>
						// give the right column and tile.
						int x1 = offsetX;
						if (x1 < 0)
						{
							x1 += 256 * (1 << zoom);
						}
						for (int j = 0, x = -(x1 % 256); x < screenWidth; x += 256, j++)
						{
							// A slot holds null (not requested), an Image, or an Object[] of
							// decoded vector objects from loadTile.
							if (tiles[i][j][layer] != null)
							{
								if (tiles[i][j][layer] instanceof Image)
								{
									g.drawImage((Image) tiles[i][j][layer], x, y, Graphics.TOP | Graphics.LEFT);
								}
								else
								{
									// Draw data
									Object[] data = (Object[]) tiles[i][j][layer];
									for (int n = 0; n < data.length; n++)
									{
										if (data[n] instanceof int[][])
										{
											// object[0] is {type, colour}; object[1] and object[2]
											// hold the x and y of each point relative to the tile.
											// Type 3 is drawn as an open polyline; type 2 as an
											// outlined, filled polygon.
											int[][] object = (int[][]) data[n];	
											// Set color
											g.setColor(object[0][1]);
											// Set clip
											g.setClip(0, 0, screenWidth, screenHeight);
											// Draw
											if (object[0][0] == 3)
											{
												// Draw line
												for (int k = 0; k < object[1].length - 1; k++)
												{
													g.drawLine(object[1][k] + x, object[2][k] + y, object[1][k + 1] + x, object[2][k + 1] + y);
												}
											}
											else
											{
												int xPoly[] = new int[object[1].length];
												int yPoly[] = new int[object[1].length];
												for (int k = 0; k < object[1].length; k++)
												{
													xPoly[k] = object[1][k] + x;
													yPoly[k] = object[2][k] + y;
												}
												PolygonDrawer.drawPolygon(g, xPoly, yPoly);
												PolygonDrawer.fillPolygon(g, xPoly, yPoly);
											}
										}
										else
										{
											// Any other entry is a marker pair built by loadTile.
											Object[] pair = (Object[]) data[n];
						
											int[] object = (int[]) pair[0];				
		
											int markerX = x + object[2];
											int markerY = y + object[3];
					
											// Draw icon.
											g.setColor(255);
											g.setClip(markerX - 8, markerY - 8, 16, 16);
											// The sprite sheet is 8 cells of 16 px per row, and
											// marker icons start at cell 32. Icon 0 is column 0,
											// row 4, so the sheet is drawn shifted so that cell
											// lands in the 16x16 clip.
											int iconIndex = object[1] + 32;
											g.drawImage(DialogManager.sprites, markerX - 8 - 16 * (iconIndex % 8), markerY - 8 - 16 * (iconIndex / 8), Graphics.TOP | Graphics.LEFT);
											g.setClip(0, 0, screenWidth, screenHeight);
											// Remember markers under the screen center.
											if (num < markers.length && Math.abs(screenWidth/2 - markerX)<4 && Math.abs(screenHeight/2 - markerY)<4) {
												markers[num] = data[n];
												num++;
											}
										}
									}
								}
							}
							else if ((layer == 0 && mapId >= 0) || (layer == 1 && layerId >= 0))
							{
								try
								{
									// The column uses the wrapped x1 so a negative offsetX still
									// maps to a real tile.
									int tileX = (x1 >> 8) + j;
									int tileY = (offsetY >> 8) + i;
									// Rows outside 0 … 2^zoom - 1 are skipped, so the vertical
									// edges show only background.
									if ((tileY >= 0) && (tileY < (1 << zoom)))
									{
										// Load tile.
										boolean loaded = false;
										// Calculate tile coords for cyclic maps.
										tileX %= (1 << zoom);
	
										// Try to load from jar.
										if (layer == 0)
										{
											try
											{
												// When no such resource exists getResourceAsStream
												// returns null, and the read throws into the catch
												// that tries the record store.
												InputStream is = this.getClass().getResourceAsStream("/maps/" + mapId + "/" + zoom + "-" + tileX + "-" + tileY);
												// available() may tell less than the whole tile, so read to the end.
												ByteArrayOutputStream bytes = new ByteArrayOutputStream();
												for (int b = is.read(); b != -1; b = is.read())
												{
													bytes.write(b);
												}
												is.close();
												byte data[] = bytes.toByteArray();
										
												// Add image to cache.
												synchronized (this)
												{
													// paint() already holds this lock; the block
													// re-enters it.
													tiles[i][j][0] = Image.createImage(data, 0, data.length);
													loaded = true;
												}
											}
											catch (Exception ex)
											{
												// Try to load from RMS.
												int id[] = (int[]) recordIndex.get(mapId + "-" + zoom + "-" + tileX + "-" + tileY);
												// A missing key gives null here, which falls through
												// to the network request.
												System.out.println("Look for " + mapId + " " + zoom + " " + tileX + " " + tileY + " " + id + " " + recordIndex.size());
												if (id != null)
												{
													RecordStore store = null;
													try
													{
														store = RecordStore.openRecordStore("MapsB", false);
														byte data[] = store.getRecord(id[0]);
														ByteArrayInputStream bais = new ByteArrayInputStream(data);
														// Skips the 7-byte header so loadTile starts at the
														// payload, as it does for network answers.
														bais.skip(7);
														synchronized (this)
														{
															loadTile(bais, mapId, zoom, tileX, tileY, true);
															loaded = true;
														}
													}
													catch (Exception ex2)
													{
														ex2.printStackTrace();
													}
													try
													{
														store.closeRecordStore();
													}
													catch (Exception ex2)
													{
														ex2.printStackTrace();
													}
												}
											}
										}
										
										// Request payload is short id, byte zoom, short x, short
										// y; code 9 asks for a base tile, 11 for an overlay tile.
										// The answer returns the same header to handleCommand.
										if (!loaded)
										{
											// Load from network.
											ByteArrayOutputStream baos = new ByteArrayOutputStream();
											DataStreams.writeShort(baos, layer == 0 ? mapId : layerId);
											DataStreams.writeByte(baos,  zoom);
											System.out.println("xw " + tileX + " " + tileY);
											DataStreams.writeShort(baos, tileX);
											DataStreams.writeShort(baos, tileY);
											byte[] data = baos.toByteArray();
											network.send(layer == 0 ? (byte) 9 : (byte) 11, data);
											baos.close();
											
											// The placeholder stays until loadTile replaces it or
											// a cache reset clears the slot.
											tiles[i][j][layer] = loadingImage;
										}
									}
								}
								catch (Exception ex)
								{
									ex.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
		
		// Forget markers that are no longer under the screen center.
		for (int i = num; i < markers.length; i++) {
			markers[i] = null;
		}
		// Draw markers
		int y = screenHeight/2 + 16;
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int i=0 ; i<num ; i++) {
			Object[] data = (Object[]) markers[i];
			
			String[] str = (String[]) data[1];
			
			// Draw rectangle
			g.setColor(i==selectedIndex?0xA08080:0x808080);
			g.fillRect(0, y, screenWidth, lineHeights[0] * str.length);
			//Draw text.
			g.setColor(0xFFFFFF);
			for (int n=0 ; n<str.length ; n++) {
				// Markers whose text starts with 'p' are photos.
				g.drawString(str[0].charAt(0) == 'p' ? "Фотография" : str[n], 0, y + lineHeights[0] * n, Graphics.TOP | Graphics.LEFT);
			}
			y += lineHeights[0] * str.length;
		}
        
		// Status bar: zoom, the map coordinates of the screen centre, and kilobytes transferred.
		if (mode == -1)
		{
			g.setColor(0x808080);
			g.fillRect(0, 0, screenWidth, lineHeights[0]);
			g.setColor(0xFFFFFF);
			g.drawString(zoom + " " + (offsetX + screenWidth / 2) + " " + (offsetY + screenHeight / 2), 0, 0, Graphics.TOP | Graphics.LEFT);
			
			g.drawString(network.bytesTransferred / 1024 + "Kb", screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
		}

		// Draw cursor.
		int x = (screenWidth-8)/2;
		y = (screenHeight-8)/2;
		g.setClip(x, y, 8, 8);
		g.drawImage(DialogManager.sprites, x - 40, y - 16, Graphics.TOP | Graphics.LEFT);

		// Check for dialog/menu.
		if (DialogManager.displayReady)
		{
			dialogs.paint(g);
		}
	}
	
	/**
	 * Handle pressed user keys.
	 */
	public final void keyPressed(int keyCode)
	{
		// Check for dialog/menu.
		if (DialogManager.contentReady)
		{
			dialogs.keyPressed(keyCode);
		}
		else
		{
			// Zoom out.
			if (keyCode == Canvas.KEY_NUM1)
			{
				if (zoom != minZoom)
				{
					zoom--;
					System.out.println("Zoom-");
					synchronized (this)
					{
						// Keeps the map point under the screen centre fixed. On a 240x320 screen
						// with offsetX 1000: centre 1120 halves to 560, so offsetX becomes 440.
						// Every slot is then emptied so tiles reload at the new zoom.
						offsetX = (offsetX + screenWidth / 2) / 2 - screenWidth / 2;
						offsetY = (offsetY + screenHeight / 2) / 2 - screenHeight / 2;
						for (int i = 0; i < tiles.length; i++)
						{
							for (int j = 0; j < tiles[i].length; j++)
							{
								tiles[i][j] = new Object[2];
							}
						}
					}
				}
			}
			else if (keyCode == Canvas.KEY_NUM3)
			{
				// Zoom in is capped at 16; the centre coordinate doubles the same way.
				if (zoom != 16)
				{
					zoom++;
					System.out.println("Zoom+");
					synchronized (this)
					{
						offsetX = (offsetX + screenWidth / 2) * 2 - screenWidth / 2;
						offsetY = (offsetY + screenHeight / 2) * 2 - screenHeight / 2;
						for (int i = 0; i < tiles.length; i++)
						{
							for (int j = 0; j < tiles[i].length; j++)
							{
								tiles[i][j] = new Object[2];
							}
						}
					}
				}
			}
			// Menu.
			else if (keyCode == softKey1Code)
			{
				// Row order must match the index handling of mode 2 in onMenuSelected.
				dialogs.setRows(this, "Maps", new int[] {5, 5, 5, 5}, new String[] {"Карты", "Слои", "Обратная связь", "Выход"}, 6);
				mode = 2;
			}
			else
			{
				int action = -1;
				try
				{
					// getGameAction throws for codes that are not valid keys; action then stays -1
					// and nothing happens.
					action = getGameAction(keyCode);
				}
				catch (Exception ex)
				{
					System.out.println("Cannot get gameAction.");
				}
				
				if (action == Canvas.LEFT)
				{
					leftPressed = true;
				}
				else if (action == Canvas.RIGHT)
				{
					rightPressed = true;
				}
				else if (action == Canvas.UP)
				{
					upPressed = true;
				}
				else if (action == Canvas.DOWN)
				{
					downPressed = true;
				}
				else if (action == Canvas.FIRE)
				{
					// Show WPT.
					System.out.println("W" + ((offsetX + screenWidth / 2)) + " W" + (offsetY + screenHeight / 2));
					// On a photo marker, FIRE sends the marker's first text line with code 13.
					synchronized (this)
					{
						if (selectedIndex < markers.length) {
							Object[] data = (Object[]) markers[selectedIndex];
							if (data != null)
							{
								String[] str = (String[]) data[1];
								if (str[0].charAt(0) == 'p') {
									try {
										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										DataStreams.writeString(baos, str[0]);
										network.send((byte) 13, baos.toByteArray());
										baos.close();
									} catch (Exception ex) {}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handle released user keys.
	 */
	public final void keyReleased(int keyCode)
	{
		// Check for dialog/menu.
		if (!DialogManager.contentReady)
		{
			int action = -1;
			try
			{
				action = getGameAction(keyCode);
			}
			catch (Exception ex)
			{
				System.out.println("Cannot get gameAction.");
			}
			
			if (action == Canvas.LEFT)
			{
				leftPressed = false;
			}
			else if (action == Canvas.RIGHT)
			{
				rightPressed = false;
			}
			else if (action == Canvas.UP)
			{
				upPressed = false;
			}
			else if (action == Canvas.DOWN)
			{
				downPressed = false;
			}
		}
	}

	/**
	 * Handle UI interaction.
	 * 
	 * @param index Selected item index.
	 * @param key Pressed key; 0 or -4 confirms the selection.
	 */
	public final void onMenuSelected(int index, int key)
	{
		System.out.println("UI " + mode + " " + index);

		// -4 is treated like 0, as a confirmation.
		if (key == -4)
		{
			key = 0;
		}
		
		// Select map.
		if (mode == 0)
		{
			if (key == 0)
			{
				// index is a dialog row, matching listIds filled by handleCommand. Only base-layer
				// slots are cleared, so the overlay stays in place.
				mapId = listIds[index];
				// Clear cache.
				for (int i = 0; i < tiles.length; i++)
				{
					for (int j = 0; j < tiles[i].length; j++)
					{
						tiles[i][j][0] = null;
					}
				}
			}
			dialogs.reset();
			mode = -1;
		}
		// Select layer.
		else if (mode == 1)
		{
			if (key == 0)
			{
				layerId = listIds[index];
				// Clear cache.
				for (int i = 0; i < tiles.length; i++)
				{
					for (int j = 0; j < tiles[i].length; j++)
					{
						tiles[i][j][1] = null;
					}
				}
			}
			dialogs.reset();
			mode = -1;
		}
		// Main menu.
		else if (mode == 2)
		{
			// Close the menu first: the answer to a request may come at once.
			dialogs.reset();
			mode = -1;
			if (key == 0)
			{
				if (index == 0)
				{
					// Show list of maps.
					network.send((byte) 8, new byte[] {} );
				}
				else if (index == 1)
				{
					// Show list of layers.
					network.send((byte) 10, new byte[] {} );
				}
				else if (index == 2)
				{
					dialogs.showTitledMessage(this, "Обратная связь", "Специально для вас мы сделали возможность отмечать на карте некоторые места и отсылать нам текстовые сообщения, что вы сейчас и делаете.");
					mode = 3;
					return;
				}
				else
				{
					// Saves the position before quitting so the next start restores it.
					saveRecords();
					Main.instance.quit();
					return;
				}
			}
		}
		// Feedback: ask for text.
		else if (mode == 3)
		{
			// From the feedback message any key moves on to the text input.
			dialogs.setRows(this, "Обратная связь", new int[] {1}, new String[] {"Текст\n"}, 6);
			mode = 4;
		}
		// Feedback: send text.
		else if (mode == 4)
		{
			if (key == 0)
			{
				try
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataStreams.writeByte(baos, zoom);

					// Sends the map point under the screen centre, with x moved into 0 … width and
					// y left as is. Payload: byte zoom, int x, int y, then the entered text.
					int x = offsetX + screenWidth / 2;
					int y = offsetY + screenHeight / 2;
					if (x < 0) {
						x += 256 * (1 << zoom);
					}

					DataStreams.writeInt(baos, x);
					DataStreams.writeInt(baos, y);
					DataStreams.writeString(baos, dialogs.getRowValue(0));
					byte[] data = baos.toByteArray();
					network.send((byte) 12, data);
					baos.close();
				}
				catch (Exception ex)
				{
				}
			}
			dialogs.reset();
			mode = -1;
		}
		// Close image view.
		else if (mode == 5)
		{
			dialogs.reset();
			mode = -1;
		}
		// Any other mode: quit.
		else
		{
			// A selection in mode -1 quits the application.
			dialogs.reset();
			Main.instance.quit();
		}
	}

	/**
	 * Handle command from server.
	 */
	public final int handleCommand(byte code, InputStream is)
	{
		try
		{
			// -1 reports that the connection failed: the position is saved and an error is shown.
			if (code == -1)
			{
				saveRecords();
				dialogs.showMessage("Ошибка", "Невозможно соединиться с сервером");
			}
			else
			if (code == 8)
			{
				// List payload: a count byte, then a short id and a string for each entry. Every
				// row gets type 5.
				int n = DataStreams.readByte(is);
				int[] ids = new int[n];
				int[] types = new int[n];
				String[] names = new String[n];
				for (int i = 0; i < n; i++)
				{
					ids[i] = DataStreams.readShort(is);
					types[i] = 5;
					names[i] = DataStreams.readString(is);
				}
				this.listIds = ids;
				
				System.out.println("Maps " + n);
				
				mode = 0;
				dialogs.setRows(this, "Карты", types, names, 6);
			}
			else
			if (code == 10)
			{
				int n = DataStreams.readByte(is);
				// Fill the empty-layer entry.
				int[] ids = new int[n + 1];
				int[] types = new int[n + 1];
				String[] names = new String[n + 1];
				// Row 0 is the empty layer with id -1; choosing it makes paint() stop requesting
				// overlay tiles, since it checks layerId >= 0.
				ids[0] = -1;
				types[0] = 5;
				names[0] = "Пусто";
				// Get other layer data.
				for (int i = 1; i <= n; i++)
				{
					ids[i] = DataStreams.readShort(is);
					types[i] = 5;
					names[i] = DataStreams.readString(is);
				}
				this.listIds = ids;
		
				System.out.println("Layers " + n);
		
				mode = 1;
				dialogs.setRows(this, "Слои", types, names, 6);
			}
			else
			if (code == 9 || code == 11)
			{
				// Same header as the request, so stale answers can be spotted in loadTile.
				int tileMapId = DataStreams.readShort(is);
				int tileZoom = DataStreams.readByte(is);
				int tileX = DataStreams.readShort(is);
				int tileY = DataStreams.readShort(is);

				// Read all available bytes.
				byte[] data = new byte[is.available()];
				// Cache the read data.
				is.read(data);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
			
				// Load received tile.
				loadTile(bais, tileMapId, tileZoom, tileX, tileY, code == 9);

				// Only base tiles are stored. A record is the 7-byte header plus the raw payload,
				// the layout that loadRecords and paint() read back.
				if (code == 9)
				{
					RecordStore store = null;
					try
					{
						store = RecordStore.openRecordStore("MapsB", true);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataStreams.writeShort(baos, tileMapId);
						DataStreams.writeByte(baos, tileZoom);
						DataStreams.writeShort(baos, tileX);
						DataStreams.writeShort(baos, tileY);
						baos.write(data);
						// Write RMS
						int id = store.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
						baos.close();
	
						System.out.println("Save " + tileMapId + " " + tileZoom + " " + tileX + " " + tileY);
						recordIndex.put(tileMapId + "-" + tileZoom + "-" + tileX + "-" + tileY, new int[] { id });
					}
					catch (Exception ex)
					{
						// Any failure while adding, such as a full store, drops the whole tile
						// store and clears the index so no entry points into a deleted store.
						try
						{
							store.closeRecordStore();
							RecordStore.deleteRecordStore("MapsB");
							recordIndex.clear();
						}
						catch (Exception ex2)
						{
							ex2.printStackTrace();
						}
						ex.printStackTrace();
					}
					try
					{
						store.closeRecordStore();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			else
			if (code == 14)
			{
				// Payload is a short length then image bytes; mode 5 makes the next menu selection
				// close the picture.
				int n = DataStreams.readShort(is);
				byte[] data = DataStreams.readBytes(is, n);
				mode = 5;
				dialogs.showPicture(this, Image.createImage(data, 0, n), -1, 4);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return 0;
	}

	/**
	 * Load single tile.
	 */
	private void loadTile(InputStream is, int tileMapId, int tileZoom, int tileX, int tileY, boolean base) throws IOException
	{
		// The first payload byte picks the kind: 0 is an image (short length, bytes), 1 is vector
		// objects (short count, objects).
		int layer = DataStreams.readByte(is);
		System.out.println("Layer " + layer);
		if (layer == 0)
		{
			// Get all other data.
			int n = DataStreams.readShort(is);
			byte[] data = DataStreams.readBytes(is, n);
			System.out.println("Data2 " + tileMapId + " " + tileZoom + " " + n);
			
			// Drops the tile if the map, layer or zoom changed since it was requested. The payload
			// is already read, so the stream is consumed either way.
			if (((base && (mapId != tileMapId)) || (!base && (layerId != tileMapId))) || (zoom != tileZoom))
			{
				return;
			}
			// Sync tiles array and offset, they may change while loading.
			synchronized (this)
			{
				// Find the tile's row and column in the cache.
				int row = tileY - (offsetY >> 8);
				// The mask wraps the difference into 0 … 2^zoom - 1, which also handles negative
				// offsets. At zoom 2 with offsetX>>8 = 3, tile 0 lands in column 1, just right of
				// tile 3.
				int column = (tileX - (offsetX >> 8)) & ((1 << zoom) - 1);
				System.out.println("j " + column + " " + tileX);
				if (!isTileInCache(row, column))
				{
					return;
				}
				// Add image to cache, in every column that shows this tile of the cyclic map.
				for (Image image = Image.createImage(data, 0, n); isTileInCache(row, column); column += 1 << zoom)
				{
					tiles[row][column][base ? 0 : 1] = image;
				}
			}
		}
		else
		if (layer == 1)
		{
			// Get all other data.
			int n = DataStreams.readShort(is);
			// Synchronize array updating, because it may be changed by paint() for example.
			synchronized (this)
			{
				// Find the tile's row and column in the cache.
				int row = tileY - (offsetY >> 8);
				int column = (tileX - (offsetX >> 8)) & ((1 << zoom) - 1);
				// Create object array.
				Object[] data = new Object[n];
				// Fill object data.
				for (int i = 0; i < n; i++)
				{
					// Types 0 and 1 are markers, and only type 1 carries an icon byte. x and y are
					// relative to the tile, and the text is wrapped to screen width for the boxes
					// in paint().
					int type = DataStreams.readByte(is);
					if (type == 0 || type == 1)
					{
						int icon = 0;
						if (type == 1)
						{
							icon = DataStreams.readByte(is);
						}
						int x = DataStreams.readByte(is);
						int y = DataStreams.readByte(is);
						String[] str = DialogManager.wrapText(DataStreams.readString(is), screenWidth);
						System.out.println(x + " " + y + " " + str);
						data[i] = new Object[] { new int[] { type, icon, x, y }, str };
					}
					else
					if (type == 2 || type == 3)
					{
						// Get color.
						int color = DataStreams.readShort(is) | (DataStreams.readByte(is) << 16);
						
						// Get object points.
						int pointsCount = DataStreams.readByte(is);
						int[][] object = new int[3][];
						// Type and color.
						object[0] = new int[] { type, color };
						// Points.
						object[1] = new int[pointsCount];
						object[2] = new int[pointsCount];

						for (int j = 0; j < pointsCount; j++)
						{
							object[1][j] = DataStreams.readByte(is);
							object[2][j] = DataStreams.readByte(is);
						}
						// Other type codes leave their slot null.
						data[i] = object;
					}
				}
				// Assign, unless the map, layer or zoom has changed while loading.
				if (((base && (mapId != tileMapId)) || (!base && (layerId != tileMapId))) || (zoom != tileZoom))
				{
					return;
				}
				for (; isTileInCache(row, column); column += 1 << zoom)
				{
					tiles[row][column][base ? 0 : 1] = data;
				}
			}
		}
	}

	/**
	 * Check that a row and column lie within the tiles cache.
	 */
	private boolean isTileInCache(int row, int column)
	{
		// Returns false until run() has allocated the cache, so early answers are dropped.
		return tiles != null && row >= 0 && row < tiles.length && column >= 0 && column < tiles[row].length;
	}

	/**
	 * Find soft-keys.
	 */
	private void initSoftKeys()
	{
		// Defaults, kept when neither check below matches nor any probed key name starts with
		// SOFT1 or SOFT2.
		softKey1Code = -6;
		softKey2Code = -7;
		 
		try
		{
			// Siemens.
			if (Class.forName("com.siemens.mp.lcdui.Image") != null)
			{
				// Chosen when a vendor-specific class exists; Class.forName throws if it is
				// absent, which the catch ignores.
				softKey1Code = -1;
				softKey2Code = -4;
			 
				System.out.println("SOFTKEYS " + softKey1Code + " " + softKey2Code);

				return;
			}
		}
		catch (ClassNotFoundException ex)
		{
		}
		 
		try
		{
			// Sony Ericsson
			if (System.getProperty("com.sonyericsson.imei") != null)
			{
				softKey1Code = -6;
				softKey2Code = -7;
			 
				System.out.println("SOFTKEYS " + softKey1Code + " " + softKey2Code);
			
				return;
			}
		}
		catch (Exception ex)
		{
		}
		 
		// Probes these codes by their key names; getKeyName throws for unknown codes, which is
		// ignored, and a later match overrides an earlier one.
		int[] keys = new int[] { -22, -21, 21, 22 };
		for (int i = 0; i < keys.length; i++)
		{
			try
			{
				String keyName = getKeyName(keys[i]);
				if (keyName.toUpperCase().startsWith("SOFT1"))
				{
					softKey1Code = keys[i];
					continue;
				}
				if (keyName.toUpperCase().startsWith("SOFT2"))
				{
					softKey2Code = keys[i];
					continue;
				}
			}
			catch (Exception ex)
			{
			}
		}
		 		 
		System.out.println("SOFTKEYS " + softKey1Code + " " + softKey2Code);
	}
}
