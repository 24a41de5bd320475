import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameWorld extends Canvas implements Runnable {

	// Random value in the range [startX, startY]
	public static int getLineWidth(int startX, int startY) {
		// Shifting out the sign bit keeps the modulo non-negative, so the result is inclusive on
		// both ends. For example, 3..5 gives value % 3 + 3. startY must be at least startX; equal
		// bounds always return startX.
		return (random.nextInt() >>> 1) % (startY + 1 - startX) + startX;
	}
	
	public static int absoluteValue(int value) {
		if (value < 0) {
			value = -value;
		}
		return value;
	}
	
	private static void loadStrings() {
		
		if (labelsB != null) return;

		DataInputStream stream = openResource(imagePath);
		try {
			int size = 0;
			int index = 0;

			// Read first name table
			size = stream.readShort();
			labelsB = new String[size];
			for (int i = 0; i < labelsB.length; i++) {
				labelsB[i] = stream.readUTF();//使用UTF编码读取字符串
				// Each name must contain a '.', otherwise substring(0, -1) throws. For example,
				// "hero.png" becomes "hero".
				index = labelsB[i].indexOf('.');
				labelsB[i] = labelsB[i].substring(0, index);//去掉扩展名
			}

			// Read second name table
			size = stream.readShort();
			frameImageNames = new String[size];
			for (int i = 0; i < frameImageNames.length; i++) {
				frameImageNames[i] = stream.readUTF();
				index = frameImageNames[i].indexOf('.');
				frameImageNames[i] = frameImageNames[i].substring(0, index);
			}

			// Read byte table
			size = stream.readShort();
			byte b = stream.readByte();
			shortGridB = new short[size][];
			for (int i = 0; i < size; i++) {
				// Every row has the same width, read once as a signed byte.
				shortGridB[i] = new short[b];
				for (int j = 0; j < b; j++) {
					// Values are stored unsigned, 0..255.
					shortGridB[i][j] = (short) stream.readUnsignedByte();
				}
			}
		} catch (IOException e) { }

		// The stream is closed even after a failed read, and byteP is dropped so the offset table
		// can be reclaimed.
		try {
			stream.close();
			byteP = null;
			System.gc();
		} catch (IOException e2) { }
	}
	
	// Packs the tile column and row under a point
	private static int findGlyph(int mouseX, int mouseY) {
		// Column goes in the high 16 bits and row in the low 16. With 16x16 tiles, (40,70) packs
		// to 0x00020004.
		return mouseX / tileWidth << 16 | mouseY / tileHeight;
	}
	
	/**
	 * Maps a pixel to a staggered diamond grid. Scaling dx by h/2 and dy by w/2 turns the diamond
	 * test into |dx|*h/2 + |dy|*w/2 <= w*h/4. Inside gives an even line (row * 2). Outside uses
	 * the grid shifted by half a cell and gives an odd line. With w=32, h=16, the point (32,16)
	 * has centre (48,24) and sum 256 > 128, so it maps to col 0, line 1.
	 */
	private static int cellIndexAt(int i, int j) {
		int col = 0;
		int line = 0;
		int col2 = i / cellWidth2 * cellWidth2 + cellWidth2 / 2;
		int line2 = j / cellHeight2 * cellHeight2 + cellHeight2 / 2;
		int relX = (i - col2) * cellHeight2 / 2;
		int relY = (j - line2) * cellWidth2 / 2;
		if (Math.abs(relX) + Math.abs(relY) <= cellWidth2 * cellHeight2 / 4) {
			col = i / cellWidth2;
			line = j / cellHeight2 * 2;
		} else {
			col = (i - cellWidth2 / 2) / cellWidth2;
			line = (j - cellHeight2 / 2) / cellHeight2 * 2 + 1;
		}
		return (col << 16) | line;
	}

	/**
	 * Returns the stored tile number minus one, so -1 means empty or out of range. With exact set,
	 * x and y are tile coordinates; otherwise they are pixels.
	 */
	public static int tileIndexAt(int x, int y, int layer, boolean hex, boolean exact) {
		// Exact lookup by raw tile coordinates
		if (exact) {
			if (x < 0 || y < 0 || x >= mapCols || y >= mapRows) return -1;
			return tileLayers[layer][y][x] - 1;
		}
		
		// Third layer uses cell or hex positioning
		if (layer == 2) {
			int cellId;
			if (!hex) {
				cellId = findGlyph(x, y);
			} else {
				cellId = cellIndexAt(x, y);
			}
			// The high half is masked before shifting, so the column is taken from the upper 16
			// bits only.
			int col = (cellId & 0xFFFF0000) >> 16;
			int line = cellId & 0x0000FFFF;
			// Layer 2 is bounded by colsCount by coordO rather than the map size.
			if (col < 0 || line < 0 || col >= colsCount || line >= coordO) return -1;
			return tileLayers[layer][line][col] - 1;
		}
		
		// First two layers use standard grid
		int cellId = findGlyph(x, y);
		int col = (cellId & 0xFFFF0000) >> 16;
		int line = cellId & 0x0000FFFF;
		if (col < 0 || line < 0 || col >= mapCols || line >= mapRows) return -1;
		return tileLayers[layer][line][col] - 1;
	}

	/**
	 * Each cell keeps the tile number plus one in the low 12 bits (0 means empty) and drawRegion
	 * flags in the top 4 bits. For example, 0x2005 gives tile 4 with flags 2. With 3 tileset
	 * columns, tile 4 sits at column 1, row 1. Shifting by tileShiftX/Y only matches
	 * tileWidth/tileHeight when those are powers of two.
	 */
	private static void drawTileLayer(Graphics g, int x1, int y1, int x2, int y2, boolean render, int offsetX, int offsetY) {
		int tileIndex = 0;
		g.setColor(0);
		if (render) {
			for (int y = y1; y <= y2; y++) {
				// Tile rows wrap into the buffer, so with bufferRows 12 tile row 13 lands on
				// buffer row 1.
				int drawY = y % bufferRows << tileShiftY;
				for (int x = x1; x <= x2; x++) {
					int drawX = x % bufferCols << tileShiftX;
					
					// Clamp to the buffer's right edge
					if (drawX > bufferWidth) drawX = bufferWidth;
					
					// Draw layer 0 tile
					int value = tileLayers[0][y][x];
					tileIndex = (value & 0xFFF) - 1;
					int flags = (value & 0xF000) >> 12;
					int imgX = tileIndex % tilesetColumns[0] << tileShiftX;
					int imgY = tileIndex / tilesetColumns[0] << tileShiftY;
					if (tileIndex >= 0) drawRegion(backGraphics, tileImages[0], imgX, imgY, tileWidth, tileHeight, flags, drawX, drawY, 0);
					 else g.fillRect(drawX, drawY, tileWidth, tileHeight);
					
					// Draw layer 1 tile
					value = tileLayers[1][y][x];
					tileIndex = (value & 0xFFF) - 1;
					flags = (value & 0xF000) >> 12;
					imgX = tileIndex % tilesetColumns[1] << tileShiftX;
					imgY = tileIndex / tilesetColumns[1] << tileShiftY;
					// Empty layer-1 cells are skipped so the layer-0 tile stays visible.
					if (tileIndex >= 0) drawRegion(backGraphics, tileImages[1], imgX, imgY, tileWidth, tileHeight, flags, drawX, drawY, 0);
				}
			}
		} else {
			for (int y = y1; y <= y2; y++) {
				for (int x = x1; x <= x2; x++) {
					// Draw layer 0 tile
					int value = tileLayers[0][y][x];
					tileIndex = (value & 0xFFF) - 1;
					int flags = (value & 0xF000) >> 12;
					int drawX = x * tileWidth - offsetX;
					int drawY = y * tileHeight - offsetY;
					int imgX = tileIndex % tilesetColumns[0] << tileShiftX;
					int imgY = tileIndex / tilesetColumns[0] << tileShiftY;
					if (tileIndex >= 0) drawRegion(g, tileImages[0], imgX, imgY, tileWidth, tileHeight, flags, drawX, drawY, 0);
					
					// Draw layer 1 tile
					value = tileLayers[1][y][x];
					tileIndex = (value & 0xFFF) - 1;
					flags = (value & 0xF000) >> 12;
					drawX = (x << tileShiftX) - offsetX;
					drawY = (y << tileShiftY) - offsetY;
					imgX = tileIndex % tilesetColumns[1] << tileShiftX;
					imgY = tileIndex / tilesetColumns[1] << tileShiftY;
					if (tileIndex >= 0) drawRegion(g, tileImages[1], imgX, imgY, tileWidth, tileHeight, flags, drawX, drawY, 0);
				}
			}
		}
	}

	private static DataInputStream openResource(String path) {
		return new DataInputStream(path.getClass().getResourceAsStream(path));
	}

	/**
	 * Opens the resource and positions it at entry index. The header is an unsigned short count,
	 * then count 6-byte entries: a 4-byte cumulative end offset and a 2-byte redirect. A redirect
	 * of 0xFFFF (read as -1) means the entry stands for itself; otherwise that row's data is used.
	 * Offsets count from the end of the table, and an entry starts where the previous one ends, so
	 * entry 0 starts at 0. This leaves countE and byteP set for resourceOffset. The caller owns
	 * the returned stream.
	 */
	private static DataInputStream openResourceAt(String path, int index) throws Exception {
		DataInputStream raf = new DataInputStream(path.getClass().getResourceAsStream(path));
		countE = raf.readUnsignedShort();
		
		// Read in table
		byteP = new byte[countE * 6];
		raf.readFully(byteP, 0, countE * 6);
		
		// Move to position of desired info
		int offset = 0;
		int row = index;
		if ((row = (short) readUnsignedBytes(byteP, row * 6 + 4, 2)) == -1) {
			if (index > 0) {
				offset = readUnsignedBytes(byteP, (index - 1) * 6, 4);
			}
			// An end offset of 0xFFFFFFFF reads as -1, so the search walks back to the nearest
			// earlier entry with a real offset.
			for (int i = index - 1; offset == -1; i--) {
				offset = readUnsignedBytes(byteP, i * 6, 4);
			}
		} else {
			if (row > 0) {
				offset = readUnsignedBytes(byteP, (row - 1) * 6, 4);
			}
			for (int i = row - 1; offset == -1;  i--) {
				offset = readUnsignedBytes(byteP, i * 6, 4);
			}
		} 
		raf.skip(offset);
		
		return raf;
	}
	
	/**
	 * Returns the byte length of entry n as its end offset minus the previous one. For example,
	 * ends 100 and 250 give entry 1 a length of 150. It needs byteP from openResourceAt.
	 */
	private static int resourceOffset(int n) {
		int base = 0;
		if (n > 0) {
			base = readUnsignedBytes(byteP, (n - 1) * 6, 4);
		}
		return readUnsignedBytes(byteP, n * 6, 4) - base;
	}
	
	/**
	 * Big-endian unsigned read. With length 4 and the top bit set the int comes out negative, and
	 * all 0xFF gives -1.
	 */
	private static int readUnsignedBytes(byte[] data, int offset, int length) {
		int value = 0;
		for (int i = 0; i < length; i++) {
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}
	
	public static short readShortAt(byte[] data, int offset) {
		// The low byte is masked so it is not sign-extended. For example, 0x01, 0xFF gives 511.
		return (short)((short)(data[offset] << 8) + (short)(data[offset + 1] & 0xFF));
	}
	
	public static byte readByteAt(byte[] data, int offset)
	{
		return data[offset];
	}
	
	/**
	 * Only the first activeObjectCount slots are scanned, and null slots are skipped. A type 3
	 * object returns to idle at most once per call if any child slot 6..11 is filled. Objects
	 * update only when version bit 4 is set, flag 64 is clear, and flag 256 is clear unless
	 * mornHill is true.
	 */
	public static void updateObjects(boolean toggleFlags, boolean mornHill) {
		// Update objects and sometimes toggle a flag
		for (int i = 0; i < activeObjectCount; i++) {
			GameObject obj = objects[i];
			if (obj != null && obj.spriteData != null) {
				
				if (toggleFlags && obj.typeId == 3 && !obj.hasFlag(64)) {
					for (int j = 6; j <= 11; j++) {
						if (obj.getChild(j) != null) {
							obj.returnToIdle();
							break;
						}
					}
				}
				
				// Determine if this specific object should be updated
				if ((obj.spriteData.version & 4) != 0 && !obj.hasFlag(64) && ((obj.flags & 256) == 0 || mornHill)) {
					obj.update();
				}
			}
		}
	}
	
	public static void resetScroll() {
		for (int i = 0; i < activeObjectCount; i++) {
			GameObject obj = objects[i];
			if (obj != null && obj.spriteData != null && ((obj.spriteData.version & 4) != 0)) {
				obj.setFlag(8, true);
			}
		}
	}
	
	public static void clearObjectFlags() {
		for (int i = 0; i < activeObjectCount; i++) {
			GameObject obj = objects[i];
			if (obj != null && obj.spriteData != null && ((obj.spriteData.version & 4) != 0)) {
				obj.setFlag(8, false);
			}
		}
	}
	
	/**
	 * An empty list returns false; otherwise this is true only when every object has health <= 0.
	 */
	private static boolean allObjectsIdle() {
		int count = 0;
		for (int i = 0; i < activeList.size; i++) {
			if (((GameObject)activeList.get(i)).health <= 0) {
				count++;
			}
		}
		if (count == activeList.size && count > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * All four icons use frames of image 27 and follow counter vertically. Icons 1 and 3 sit at x
	 * 0, icons 2 and 4 at x 222.
	 */
	public static void drawHudIcon1(Graphics g) {
		GameWorld.drawFrame(g, 1, GameWorld.getImage(27), 0, counter + 302, 0, 20, 18, 18);
	}

	private static void drawHudIcon2(Graphics g) {
		GameWorld.drawFrame(g, 2, GameWorld.getImage(27), 222, counter + 302, 0, 20, 18, 18);
	}
	
	private static void drawHudIcon3(Graphics g) {
		GameWorld.drawFrame(g, 3, GameWorld.getImage(27), 0, counter + 302, 0, 20, 18, 18);
	}

	public static void drawHudIcon4(Graphics g) {
		GameWorld.drawFrame(g, 4, GameWorld.getImage(27), 222, counter + 302, 0, 20, 18, 18);
	}
	
	/**
	 * Options live in record 1 of their own store. The first addRecord in a new store gets id 1.
	 * Errors are ignored.
	 */
	private static void saveOptions() {
		try {
			// Open record store
			RecordStore s = RecordStore.openRecordStore("GFXZoption", true);
			byte[] data = optionBytes;
			if (s.getNumRecords() > 0) {
				s.setRecord(1, data, 0, data.length);
			} else {
				s.addRecord(data, 0, data.length);
			}

			// Close streams
			s.closeRecordStore();
		} catch (Exception e) { }
	}

	private static void loadOptions() {
		byte[] data = null;
		try {
			RecordStore s = RecordStore.openRecordStore("GFXZoption", false);
			data = s.getRecord(1);
			s.closeRecordStore();
		} catch (Exception e) { }
		// On failure the current optionBytes are kept.
		if (data != null) {
			optionBytes = data;
		}
	}
	
	/**
	 * Record layout: UTF name, 5 shorts, 12 ints, 3 ints, 6 bytes, then the entry list (count,
	 * then kind/mode/flag each), entities (count, kind or -1 for an empty slot) and dirtyTable
	 * (count, values). loadGame must read in exactly this order, including byteF before byteE.
	 * Values written with writeShort keep only their low 16 bits.
	 */
	private void saveGame(int slot) {
		// Save game to specified slot
		try {
			// Open record store
			RecordStore s = RecordStore.openRecordStore("GFXZ" + slot, true);

			// Write data to stream then store
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(out);
			data.writeUTF(playerName); // Player name
			data.writeShort(version);
			data.writeShort(energy);
			data.writeShort(currentSection);
			data.writeShort(gameLevel);
			data.writeShort(gameStage);
			
			data.writeInt(GameObject.player.strength);
			data.writeInt(GameObject.player.dexterity);
			data.writeInt(GameObject.player.intellect);
			data.writeInt(GameObject.player.vigor);
			data.writeInt(GameObject.player.focus);
			data.writeInt(GameObject.player.armor);
			data.writeInt(GameObject.player.momentum);
			data.writeInt(GameObject.player.rating);
			data.writeInt(GameObject.player.health);
			data.writeInt(GameObject.player.energy);
			data.writeInt(GameObject.player.maxHealth);
			data.writeInt(GameObject.player.maxEnergy);
			
			data.writeInt(gold);
			data.writeInt(coins);
			data.writeInt(frameDelay);
			
			data.writeByte(byteA);
			data.writeByte(agilityLevel);
			data.writeByte(byteC);
			data.writeByte(byteD);
			data.writeByte(byteF);
			data.writeByte(byteE);
			

			// Write entry list to stream
			data.writeShort(entryList.size);
			for (int i = 0; i < entryList.size; i++) {
				UnitData xunit = entryList.getEntry(i);
				data.writeShort(xunit.kind);
				data.writeShort(xunit.mode);
				data.writeBoolean(xunit.flag);
			}

			// Write entities that are part of current place to stream
			data.writeShort(entities.length);
			for (int i = 0; i < entities.length; i++) {
				UnitData xunit = entities[i];
				if (xunit == null) {
					data.writeShort(-1);
				} else {
					data.writeShort(xunit.kind);
				}
			}

			// Write dirty table to stream
			data.writeShort(dirtyTable.length);
			for (int i = 0; i < dirtyTable.length; i++) {
				data.writeShort(dirtyTable[i]);
			}

			// Save buffer to record store
			byte[] buff = out.toByteArray();
			if (s.getNumRecords() > 0) {
				s.setRecord(1, buff, 0, buff.length);
			} else {
				s.addRecord(buff, 0, buff.length);
			}

			// Close streams
			s.closeRecordStore();
			data.close();
		} catch (Exception e) {
			logError(e);
		}
		
		// Save options too
		saveOptions();
	}

	/**
	 * Reads the layout written by saveGame. Entries must be rebuilt before entities, because
	 * entities are looked up in entryList by kind. dirtyTable is not reallocated, so the stored
	 * count must not exceed its length.
	 */
	private void loadGame(int slot) {
		// Load data from specified save slot
		try {
			// Grab data from record store
			RecordStore s = RecordStore.openRecordStore("GFXZ" + slot, false);
			byte[] buff = s.getRecord(1);

			// Read data from buffer
			ByteArrayInputStream in = new ByteArrayInputStream(buff);
			DataInputStream data = new DataInputStream(in);
			playerName = data.readUTF(); // Player name
			version = data.readShort();
			energy = data.readShort();
			currentSection = data.readShort();
			gameLevel = data.readShort();
			gameStage = data.readShort();

			cellWidth = (short) data.readInt();
			cellHeight = (short) data.readInt();
			charisma = (short) data.readInt();
			minCellY = (short) data.readInt();
			shortF = (short)data.readInt();
			magic = (short)data.readInt();
			playerGold = (short)data.readInt();
			flags = (short) data.readInt();
			attackPower = (short)data.readInt();
			defense = (short)data.readInt();
			agility = (short)data.readInt();
			luck = (short)data.readInt();
			
			gold = data.readInt();
			coins = data.readInt();
			frameDelay = data.readInt();
			
			byteA = data.readByte();
			agilityLevel = data.readByte();
			byteC = data.readByte();
			byteD = data.readByte();
			byteF = data.readByte();
			byteE = data.readByte();
			
			// Construct entity list
			entryList.clear();
			int numEntries = data.readShort();
			for (int i = 0; i < numEntries; i++) {
				// Read type, mode and flag from stream and add actor to entryList
				short type = data.readShort();
				short nameId = data.readShort();
				boolean flag = data.readBoolean();
				// type indexes actorList directly, so a stored kind must be a valid actorList
				// index.
				UnitData actor = actorList[type].copy();
				actor.mode = (byte)nameId;
				actor.flag = flag;
				entryList.add(actor);
			}

			// Construct entity list
			numEntries = data.readShort();
			entities = new UnitData[numEntries];
			for (int i = 0; i < entities.length; i++) {
				// Read ids from stream and construct corresponding entities
				short type = data.readShort();
				if (type != -1) {
					entities[i] = GameObject.findUnit(entryList, type);
					entities[i].flag = true;
				}
			}
			numEntries = data.readShort();
			for (int i = 0; i < numEntries; i++) {
				dirtyTable[i] = data.readShort();
			}

			// Close streams
			s.closeRecordStore();
			data.close();

			// Give up buffer
			byteP = null;
			System.gc();
		} catch (Exception e) {
			logError(e);
		}
		
		// Load options too
		loadOptions();
	}

	private void deleteGame(int i) {
		RecordStore s = null;
		try {
			s = RecordStore.openRecordStore("GFXZ" + i, false);
			s.closeRecordStore();
			System.gc();
			cacheMissing = true;
		} catch (Exception e) { }
		if (s != null) {
			try {
				s.closeRecordStore();
			} catch (Exception e) { }
		}
	}
	
	/**
	 * Top-down merge sort of the first n objects by groundY, ascending. It allocates two temporary
	 * arrays per level.
	 */
	private void sortObjects(GameObject[] array, int n) {
		
		if (n > 1) {
			GameObject[] temp1 = new GameObject[n >> 1];
			GameObject[] temp2 = new GameObject[n - (n >> 1)];
			for (int i = 0; i < n >> 1; i++) {
				temp1[i] = array[i];
			}
			for (int i = n >> 1; i < n; i++) {
				temp2[i - (n >> 1)] = array[i];
			}
			sortObjects(temp1, n >> 1);
			sortObjects(temp2, n - (n >> 1));
			mergeObjects(array, temp1, temp2, n >> 1, n - (n >> 1));
		}
	}
	
	private void mergeObjects(GameObject[] array1, GameObject[] array2, GameObject[] array3, int n1, int n2) {
		int i = 0;
		int j = 0;
		for (int k = 0; k < n1 + n2; k++) {
			// On equal groundY the left element wins, which keeps the sort stable.
			if (i < n1 && j < n2 && isEarlier(array2[i], array3[j])) {
				array1[k] = array2[i];
				i++;
			} else if (i < n1 && j < n2 && !isEarlier(array2[i], array3[j])) {
				array1[k] = array3[j];
				j++;
			} else {
				if (i < n1) {
					array1[k] = array2[i];
					i++;
					continue;
				}
				if (j < n2) {
					array1[k] = array3[j];
					j++;
				}
			}
		}
	}
	
	/**
	 * Equality counts as earlier; that is what makes the merge stable.
	 */
	private static boolean isEarlier(GameObject obj1, GameObject obj2) {
		if (obj1.groundY > obj2.groundY) {
			return false;
		}
		return true;
	}
	
	/**
	 * Loads once. images is sized to match, and getImage fills it lazily. Resources are then
	 * opened under the name without its extension.
	 */
	private static void loadImageNames() {
		if (imageNames != null) return;
		
		DataInputStream stream = openResource("/in");
		try {
			// Read length
			int length = stream.readUnsignedShort();
			
			// Iterate through strings
			imageNames = new String[length];
			images = new Image[length];
			for (int i = 0; i < length; i++) {
				imageNames[i] = stream.readUTF();
				int lastIndex = imageNames[i].indexOf('.');
				imageNames[i] = imageNames[i].substring(0, lastIndex);
			}
			stream.close();
		} catch (IOException e) {
		} finally {
			try {
				stream.close();
			} catch (IOException e) { }
		}
	}
	
	/**
	 * Loaded on first use and cached. On failure this logs, returns null, and retries on the next
	 * call.
	 */
	public static Image getImage(int id) {
		// Load new images if missing
		if (images[id] == null) {
			try {
				images[id] = Image.createImage("/" + imageNames[id]);
			} catch (IOException e) {
				new StringBuffer().append("!!! ").append(imageNames[id]).toString();
				logError(e);
			}
		}
		
		// Return requested image
		return images[id];
	}
	
	private static void loadImages(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			getImage(ids[i]);
		}
	}
	
	/**
	 * Dropping the references makes the next getImage reload from the resource.
	 */
	private static void releaseImages(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			images[ids[i]] = null;
		}
	}

	public static void releaseImage(int id) {
		images[id] = null;
	}
	
	/**
	 * The loop aims for 50 ms frames. For example, 30 ms of work sleeps 20 ms, and frames over 50
	 * ms do not sleep. An exception ends only that frame, not the loop.
	 */
	public final void run() {

		changeState(102, true, false, false, null);

		// Run game loop
		while (!finished) {
			try {
				// Keep track of when loop started
				frameStart = System.currentTimeMillis();

				// Update and render
				updateState();
				renderState();
				repaint();
				serviceRepaints();

				// Pause thread to maintain 50MS updates
				long end = System.currentTimeMillis();
				if (end - frameStart < 50L) {
					Thread.sleep((50L - (end - frameStart)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		applyFlagB(currentTrack);

		if (flagEp) {
			try {
				((MIDlet) connection).platformRequest("http://portal.example/go/more");
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		connection.exit();
	}
	
	public final void hideNotify() {
		if (!paused) {
			paused = true;
		}
		applyFlagB(currentTrack);		
	}
	
	/**
	 * After hideNotify sets paused, showNotify does not reset until paused is cleared.
	 */
	public final void showNotify() {
		if (!paused)
			resetGame();
	}
	
	public static short[][][] tileLayers;
	public static byte[] tilesetColumns;
	public static byte[] byteP;
	public static int coordO;
	public static short currentSection;
	public static short energy;
	public static int gameLevel;
	public static int gameStage;
	public static byte byteA;
	public static byte agilityLevel;
	public static byte byteC;
	public static byte byteD;
	public static byte byteE;
	public static byte byteF;
	
	public static int mapCols;
	public static int mapRows;
	public static int tileWidth;
	public static int tileHeight;
	public static int tileShiftX;
	public static int tileShiftY;
	public static int bufferRows;
	public static int bufferCols;
	public static int cellWidth2;
	public static int cellHeight2;
	public XConnection connection;
	public static short[][] shortGridB;
	public static String[] labelsB;
	public static String[] frameImageNames;
	public static byte[] optionBytes;
	public static int activeObjectCount;
	public static int countE;
	public static GameObject[] objects;
	public static int counter;
	public boolean paused;
	public static Graphics backGraphics;
	public static int bufferWidth;
	public static Graphics gameGraphics;
	public static int currentTrack;
	public boolean finished;
	public boolean active;
	public String[] textLines;
	public static int coins;
	public static int gold;
	public static int stepCount;
	public static UnitData[] entities;
	public static UnitData[] actorList;
	public static ObjectList activeList;
	public static Image[] tileImages;
	public static Random random;
	
	public static final int screenWidth;
	public static final int screenHeight;
	
	public static int colsCount;
	
	public static Image[] images;
	public static String[] imageNames;
	
	public static String playerName;
	
	public static short agility;
	public static short magic;
	public static short minCellY;
	public static short cellHeight;
	public static short charisma;
	public static short cellWidth;
	public static short flags;
	public static short attackPower;
	public static short defense;
	public static short playerGold;
	public static short shortF;
	public static short luck;
	public static short anchorX;
	public static short anchorY;
	
	public static boolean flagAB;
	public static boolean flagEp;
	
	public static int frameDelay;
	
	public static String fontPath = "/f";
	public static String soundPath = "/s";
	public static String binPath = "/bin";
	public static String strPath = "/str";
	public static String imagePath = "/i";
	public static String mapPath = "/map";
	
	public static int version;
	public static ObjectList entryList;
	
	public int frameCount2;
	public boolean cacheMissing;
	public Scene[] listeners;
	public int itemCount2;
	public static long frameStart; // Used to time updates
	public static final short[] dirtyTable;
	public static Font font;
	
	/**
	 * Null and equal scenes are ignored. The array grows by 4 when full, and the scene's owner is
	 * set before it is added.
	 */
	public final void addScene(Scene scene) {
		if (scene == null) {
			return;
		}
		for (int i = 0; i < itemCount2; i++) {
			if (scene.equals(listeners[i])) {
				return;
			}
		}
		// Grow the list when full
		if (listeners.length == itemCount2) {
			Scene[] grown = new Scene[itemCount2 + 4];
			System.arraycopy(listeners, 0, grown, 0, itemCount2);
			listeners = grown;
		}
		scene.owner = this;
		listeners[itemCount2] = scene;
		itemCount2++;
	}
	
	public final void removeScene(Scene scene) {
		for (int i = 0; i < itemCount2; i++) {
			// Matches by identity, while addScene matches with equals.
			if (listeners[i] == scene) {
				removeSceneAt(i);
				return;
			}
		}
	}
	
	/**
	 * Shifts the tail left to keep order and nulls the freed last slot.
	 */
	private void removeSceneAt(int index) {
		int moved = itemCount2 - 1 - index;
		System.arraycopy(listeners, index + 1, listeners, index, moved);
		listeners[--itemCount2] = null;
	}

}
