/*
 * Shows modal dialogs over the map canvas and handles their keys. By mode, a dialog is a form of
 * labelled rows, a scrolling wrapped-text message or a picture with a selectable cell. A caller
 * fills it with setRows, showMessage/showTitledMessage or showPicture; each of these first calls
 * reset, then raises the shared ready flags. The host screen then forwards paint and keyPressed
 * here. Form values are edited either in a native TextBox, which returns through commandAction, or
 * in an inline multi-tap editor drawn by paint. Choices go back through Main.screen.onMenuSelected
 * with a zero or negative action code.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class DialogManager implements CommandListener {

  /**
   * Sprite sheet shared by all instances and loaded once; paint cuts 16-pixel tiles and soft-key
   * icons out of it by clipping and offsetting the whole sheet.
   */
  public static Image sprites;
  public static Image pictureImage;

  /**
   * While true, paint draws the wait box instead of soft-key icons and keyPressed ignores every
   * key.
   */
  public boolean busy = false;
  public String title = null;

  /**
   * Raised by each content setter and by the inline editor, cleared by reset.
   */
  public static boolean contentReady = false;

  /**
   * Picks the layout in paint and key handling: 0 for form rows, 2 for wrapped message lines, 6
   * for a picture.
   */
  public int mode;
  /**
   * Dialog box width in pixels, set by reset; text is wrapped two pixels narrower so it fits
   * inside the border.
   */
  public int maxWidth;

  /**
   * Chooses the native TextBox editor over the inline multi-tap editor in openEditor.
   */
  public static boolean useTextBox = true;
  public TextBox editBox;
  public Command okCommand = new Command("OK", Command.OK, 1);
  public Command cancelCommand = new Command("Отмена", Command.SCREEN, 2);

  /**
   * Letter under the key being multi-tapped, drawn but not yet appended to text.
   */
  public String pendingChar = "";

  /**
   * Digit being multi-tapped, or -1 once its letter has been committed.
   */
  public int lastKey;
  /**
   * Extra presses of lastKey, wrapped to the length of that key's letter group.
   */
  public int keyRepeat;
  public int inputState;

  public boolean editing = false;

  /**
   * Frame counter for the inline cursor: shown for 15 frames, hidden for 15, and a pending letter
   * is committed at 30.
   */
  public int cursorBlink;
  /**
   * Count of leading characters of text hidden so the inline edit line fits on screen.
   */
  public int scrollOffset;

  /**
   * Bit mask for soft keys: 1 or 2 enable the left key (1 wins when drawing), 4 the right key.
   */
  public int softKeys;

  /**
   * Sprite tile number per row, filled only for icon rows (type 4).
   */
  public int[] iconIndexes;

  /**
   * Text being edited; getRowValue returns it when there are no rows.
   */
  public String text = "";
  public int[] rowTypes;
  /**
   * Form mode: wrapped lines for paragraphs, otherwise {name, value}. Message mode: the wrapped
   * lines of each source text.
   */
  public String[][] rows;
  public int[] rowColors;
  /**
   * In form mode, the first visible row; in message mode, together with subIndex, the first
   * visible wrapped line.
   */
  public int firstRow;
  public int selectedRow;
  public int subIndex;
  /**
   * Number of wrapped lines across all message rows, used to size the message box.
   */
  public int totalItems;
  public int flashTimer;

  /**
   * A password value is shown as one star per character, capped at these 12.
   */
  public String maskString = "************";

  /**
   * Pixel size of one selectable picture cell, or -1 to just centre the picture.
   */
  public int imageGrid;

  /**
   * Four multi-tap layouts indexed by digit key; element 10 is the label flashed after # switches
   * layout.
   */
  public String[][] alphabets =
         {
            {"0#", " 1.,!?/#:;)(", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", "abc"},
            {"0#", " 1.,!?/#:;)(", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", "ABC"},
            {"0#", " 1.,!?/#:;)(", "абвг2", "дежз3", "ийкл4", "мноп5", "рсту6", "фхцч7", "шщъы8", "ьэюя9", "абв"},
            {"0#", " 1.,!?/#:;)(", "АБВГ2", "ДЕЖЗ3", "ИЙКЛ4", "МНОП5", "РСТУ6", "ФХЦЧ7", "ШЩЪЫ8", "ЬЭЮЯ9", "АБВ"},
         };

  public static boolean displayReady = false;

  public DialogManager() {
    //загружаем спрайты
    try {
      if (sprites == null)  {
        // A load failure leaves sprites null and is not reported.
        sprites = Image.createImage("/img/ui.png");
      }
    } catch (Exception e) {
    }
  }

  /**
   * Each entry must hold a newline unless its type is 0 or 5; icon rows need a second newline
   * followed by a decimal icon code.
   */
  public final void setRows(Object sender, String title, int[] rowTypes, String[] rowData, int softKeys)  {
    reset();
    this.mode = 0;
    this.title = title;
    this.rowTypes = rowTypes;
    this.softKeys = softKeys;

    rows = new String[rowData.length][];
    iconIndexes = new int[rowData.length];
    for (int i=0; i<rows.length; i++) {
      //если параграф
      if (rowTypes[i] == 0 || rowTypes[i] == 5) rows[i] = wrapText(rowData[i], maxWidth-2);
      //если иконка
      else if (rowTypes[i] == 4)  {

        // Example: "Name\nValue\n32770" gives idx1 4 and idx2 10, so the label is "Name", the
        // value "Value" and the sprite 4.
        int idx1 = rowData[i].indexOf('\n');
        int idx2 = rowData[i].indexOf('\n', idx1+1);
        System.out.println("ICONLIST "+idx1+" "+idx2);
        rows[i] = new String[2];
        rows[i][0] = rowData[i].substring(0, idx1);
        rows[i][1] = rowData[i].substring(idx1+1, idx2);
        iconIndexes[i] = spriteIndex( Integer.parseInt( rowData[i].substring(idx2+1) ) );
      }
      else  {
        //добавляем два элемента (array of Strings)
        rows[i] = new String[2];
        //первая строка - всегда имя поля
        int idx = rowData[i].indexOf('\n');
        rows[i][0] = rowData[i].substring(0, idx);
        //вторая строка - всегда значение поля
        rows[i][1] = rowData[i].substring(idx+1);
      }
    }

    DialogManager.contentReady = true;
    DialogManager.displayReady = true;
  }

  /**
   * Wraps every entry whatever its type, and sums the wrapped lines into totalItems so paint and
   * scrolling treat all rows as one list of lines.
   */
  private void setCountedRows(Object sender, String title, int[] rowTypes, int[] rowColors, String[] rowData, int softKeys)  {
    reset();
    System.out.println("Count "+this.totalItems);

    this.mode = 2;
    this.title = title;
    this.rowTypes = rowTypes;
    this.rowColors = rowColors;
    this.softKeys = softKeys;

    rows = new String[rowData.length][];
    for (int i = 0; i < rows.length; i++) {
      rows[i] = wrapText(rowData[i], maxWidth-2);
      this.totalItems+=rows[i].length;
    }
    System.out.println("Count "+this.totalItems);

    DialogManager.contentReady = true;
    DialogManager.displayReady = true;

  }

  public final void showMessage(Object sender, String message) {
    showTitledMessage(sender, null, message);
  }

  public final void showTitledMessage(Object sender, String title, String message)  {
    // One row of type 0 in colour 0 (black), offering only the right soft key (bit 4).
    setCountedRows(sender, title, new int[1], new int[1], new String[] {message}, 4);
  }

  public final void showPicture(Object sender, Image image, int grid, int softKeys)  {
    //сбрасываем данные
    reset();
    // reset has just set selectedRow to 0, so the first cell starts highlighted when a grid is
    // used.
    pictureImage = image;
    imageGrid = grid;
    this.mode = 6;
    this.softKeys = softKeys;

    DialogManager.contentReady = true;
    DialogManager.displayReady = true;
  }

  public final String getRowValue(int i)  {
    // Otherwise returns the second string of row i, which is the value of a name/value row.
    if (rows == null) return text;
    else return rows[i][1];
  }

  private void openEditor(String text, int type)  {
    this.text = null;

    if (useTextBox)  {
      editBox = null;
      //создаем экран
      System.out.println("input "+type+" "+text.length());
      //размер поля ввода зависит от типа поля
      int size = type == 7 ? 512 : type == 6 ? 255 : 80;
      if (text.length() > size) text = text.substring(0, size);
      //если поле пароля, то скрываем ввод
      editBox = new TextBox("Редактирование", text, size, type == 2 ? TextField.PASSWORD : TextField.ANY);
      //задаем комманды на поле ввода
      editBox.addCommand(okCommand);
      editBox.addCommand(cancelCommand);
      //задаем обработчик
      editBox.setCommandListener(this);
      //устанавливаем экран
      Main.display.setCurrent(editBox);

      // The native path ends here; the result arrives later in commandAction.
      return;
    }
    //начинаем ввод
    contentReady = true;
    this.text = text;
    editing = true;
    cursorBlink = 0;
    scrollOffset = 0;
  }

  //переводит код иконки в номер картинки в спрайтах
  private static int spriteIndex(int iconCode)  {
    // Ranges are tested top down and the first match wins. Example: 32775 gives 12, 32790 gives
    // 21, 40000 gives 50, 61440 gives 62, and anything higher gives 63.
    return
        iconCode >= 32768 && iconCode < 32774 ? iconCode - 32766 :
        iconCode >= 32774 && iconCode < 32777 ? iconCode - 32763 :
        iconCode >= 32777 && iconCode < 32782 ? 14 :
        iconCode >= 32782 && iconCode < 32787 ? 15 :
        iconCode >= 32787 && iconCode < 32792 ? 21 :
        iconCode == 32792 ? 22 :
        iconCode == 32793 ? 23 :
        iconCode >= 32794 && iconCode < 32796 ? iconCode - 32758 :
        iconCode < 57344 ? 50 :
        iconCode < 61184 ? 48 :
        iconCode < 61440 ? 49 :
        iconCode == 61440 ? 62 :
        63;

  }

  //сброс данных
  public final void reset()  {
    try {
      // Example: a 240-pixel screen gives a 192-pixel box; the width is read again for each new
      // dialog.
      maxWidth = MapScreen.screenWidth*4/5;
      busy = false;
      totalItems = 0;
      if (rows!=null)  {
        for (int i=0; i<rows.length; i++) {
          rows[i] = null;
        }
        rows = null;
      }
      // New content always starts scrolled to the top with the first row selected.
      firstRow = selectedRow = subIndex = 0;
      rowColors = null;
      editing = false;
      scrollOffset = 0;

      iconIndexes = null;
      rowTypes = null;
      title = null;
      DialogManager.contentReady = false;
      DialogManager.displayReady = false;
    } catch (Exception e)  {
      e.printStackTrace();
    }
  }

  /**
   * Draws the current mode, then either the inline edit line or the soft-key icons, then the
   * layout label and the wait box on top. The blink, the pending-letter timeout and flashTimer all
   * count paint calls, so this is expected once per frame.
   */
  public final void paint(Graphics g) {

    g.setClip(0, 0, MapScreen.screenWidth, MapScreen.screenHeight);
    g.setFont(MapScreen.fonts[0]);

    if (mode == 0) {

      if (title != null)  {
        g.setFont(MapScreen.fonts[1]);
        g.setColor(0xFFFFFF);
        g.drawString(title, 16, 0, Graphics.TOP | Graphics.LEFT);
      }

      g.setFont(MapScreen.fonts[0]);

      // Each form row is two text lines tall. Example: a 320-pixel screen with 16-pixel lines
      // gives (320-32)/32 = 9 rows, and dy = 160-144 = 16 centres the 288-pixel box.
      int maxRows = (MapScreen.screenHeight-32) / (2*MapScreen.lineHeights[0]);
      if (maxRows > rows.length) maxRows=rows.length;
      int dy = (MapScreen.screenHeight/2) - maxRows*MapScreen.lineHeights[0];

      g.setColor(0xA0A0A0);
      int xoffset = (MapScreen.screenWidth - maxWidth)/2;
      g.fillRect(xoffset-1, dy-1, maxWidth+2, (maxRows*MapScreen.lineHeights[0])*2+2);
      g.setColor(0xFFFFFF);
      g.fillRect(xoffset, dy, maxWidth, (maxRows*MapScreen.lineHeights[0])*2);

      //корректируем отображайку
      while (selectedRow<firstRow) firstRow--;
      while (selectedRow>=firstRow+maxRows) firstRow++;

      // firstRow has just been moved so that selectedRow is inside this window.
      for (int i=firstRow, y=dy; i<firstRow+maxRows && i<rows.length; i++, y+=MapScreen.lineHeights[0]*2) {
        // Clips to the box so long names and values are cut at its edges; the icon branch narrows
        // this clip and then restores it.
        g.setClip(xoffset, 0, maxWidth, MapScreen.screenHeight);
        if (i==selectedRow) {
          //подсвечиваем выбранную строку
          g.setColor(0x8AA0D0);
          g.fillRect(xoffset, y, maxWidth, MapScreen.lineHeights[0]*2);
        }
        g.setColor(rowTypes[i] == 5 ? 0x008000 : 0x404040);
        //если строка одна
        if (rows[i].length == 1)  {
          // A one-line row is moved down half a line to sit in the middle of its two-line slot.
          g.drawString(rows[i][0], xoffset+1, y+MapScreen.lineHeights[0]/2, Graphics.TOP | Graphics.LEFT);
        }
        else  {
          //рисуем имя поля
          g.drawString(rows[i][0], xoffset+1, y, Graphics.TOP | Graphics.LEFT);

          if (rowTypes[i] == 1 || rowTypes[i] == 2) g.setColor(0x0000A0);
          else if (rowTypes[i] == 3 || rowTypes[i] == 4) g.setColor(0xFFA0A0);
          // Example: a 5-character password shows "*****", and a 20-character one shows all 12
          // stars.
          String s = rowTypes[i] == 2 ? (rows[i][1].length() < maskString.length() ? maskString.substring(0, rows[i][1].length()) : maskString) : (rows[i][1]);
          g.drawString(s, xoffset+1, y+MapScreen.lineHeights[0], Graphics.TOP | Graphics.LEFT);

          if (rowTypes[i] == 4) {
            // The icon is at most 16 pixels tall, shorter when the row is, and is centred
            // vertically at the right edge.
            int size = MapScreen.lineHeights[0]*2 < 16 ? MapScreen.lineHeights[0]*2 : 16;
            int x = xoffset+maxWidth-16;
            int iconY = y+MapScreen.lineHeights[0]-size/2;
            g.setClip(x, iconY, 16, size);
            // The sheet has 8 tiles of 16 pixels per row. Example: tile 14 is column 6, row 1, so
            // the sheet is drawn 96 pixels left and 16 up of the clip.
            g.drawImage(sprites, x-16*(iconIndexes[i]%8), iconY-16*(iconIndexes[i]/8), Graphics.TOP | Graphics.LEFT);
            g.setClip(xoffset, 0, maxWidth, MapScreen.screenHeight);
          }
        }
      }
    }
    else if (mode == 2) {

      if (title != null)  {
        g.setFont(MapScreen.fonts[1]);
        g.setColor(0xFFFFFF);
        g.drawString(title, 16, 0, Graphics.TOP | Graphics.LEFT);
      }

      g.setFont(MapScreen.fonts[0]);

      // Each message line is one text line; the box shrinks to totalItems lines when the text is
      // short.
      int maxRows = (MapScreen.screenHeight-32) / (MapScreen.lineHeights[0]);
      if (maxRows > totalItems) maxRows=totalItems;
      int dy = (MapScreen.screenHeight/2) - (maxRows*MapScreen.lineHeights[0])/2;

      g.setColor(0xA0A0A0);
      int xoffset = (MapScreen.screenWidth - maxWidth)/2;
      g.fillRect(xoffset-1, dy-1, maxWidth+2, (maxRows*MapScreen.lineHeights[0])+2);
      g.setColor(0xFFFFFF);
      g.fillRect(xoffset, dy, maxWidth, (maxRows*MapScreen.lineHeights[0]));

      // Starts at wrapped line subIndex of firstRow and continues across rows until maxRows lines
      // are drawn; setting i to rows.length also ends the outer loop.
      for (int i=this.firstRow, offset=0, y=dy; i<rows.length; i++) {
        g.setColor(rowColors[i]);
        for (int j=i == this.firstRow ? subIndex : 0; j < rows[i].length; j++)  {
          if (offset >= maxRows) { i = rows.length; break; }
          g.drawString(rows[i][j], xoffset+1, y, Graphics.TOP | Graphics.LEFT);
          y+=MapScreen.lineHeights[0];
          offset++;
        }
      }

    }
    else if (mode == 6) {
      int dy, dx;
      if (imageGrid == -1)  {
        dx = (MapScreen.screenWidth - pictureImage.getWidth())/2;
        dy = (MapScreen.screenHeight - pictureImage.getHeight())/2;
      }
      else  {
        // tileW and tileH count cells. Example: a 64-pixel image with cell size 16 has tileW 4, so
        // selectedRow 5 highlights column 1, row 1, 16 pixels right of and below the corner.
        int tileW = pictureImage.getWidth()/imageGrid;
        int tileH = pictureImage.getHeight()/imageGrid;
        // tw and th round the image down to whole cells for centring, while the frame uses the
        // full image size.
        int tw = tileW*imageGrid;
        int th = tileH*imageGrid;
        dx = (MapScreen.screenWidth - tw)/2;
        dy = (MapScreen.screenHeight - th)/2;
        g.setColor(0xA0A0A0);
        g.fillRect(dx-1, dy-1, pictureImage.getWidth()+2, pictureImage.getHeight()+2);
        g.setColor(0xFFFFFF);
        g.fillRect(dx, dy, pictureImage.getWidth(), pictureImage.getHeight());
        g.setColor(0x8AA0D0);
        g.fillRect(dx+(selectedRow%tileW)*imageGrid, dy+(selectedRow/tileW)*imageGrid, imageGrid, imageGrid);
      }
      // The image is drawn over the highlight, so the highlight shows only where the image is
      // transparent.
      g.drawImage(pictureImage, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    if (editing)  {
      g.setClip(0, 0, MapScreen.screenWidth, MapScreen.screenHeight);
      g.setColor(0x80A0FF);
      g.fillRect(0, MapScreen.screenHeight-MapScreen.lineHeights[0], MapScreen.screenWidth, MapScreen.lineHeights[0]);
      int ty = MapScreen.screenHeight-MapScreen.lineHeights[0];
      g.setColor(0x0000A0);
      // The line starts 36 pixels in, leaving room for the arrow icons at both ends.
      g.drawString(text.substring(scrollOffset), 36, ty, Graphics.TOP | Graphics.LEFT);
      //считаем координаты курсора
      int tx = 36 + MapScreen.fonts[0].stringWidth(text.substring(scrollOffset));
      // While the visible text is short, one hidden character is brought back per frame, until the
      // line reaches half the screen or nothing is hidden.
      if (tx < MapScreen.screenWidth/2 && scrollOffset > 0) scrollOffset--;
      //рисуем курсоры
      if ((cursorBlink/15)%2 == 0 || pendingChar.length() > 0)  {
        if (pendingChar.length() > 0) {
          g.setColor(0xA04000);
          g.drawString(pendingChar, tx, ty, Graphics.TOP | Graphics.LEFT);
          int w = tx + MapScreen.fonts[0].stringWidth(pendingChar);
          // If a pending letter would reach the right arrow area, one more leading character is
          // hidden each frame.
          if (w >= MapScreen.screenWidth-36) scrollOffset++;
        }
        else {
          g.setClip(tx-4, ty, 8, MapScreen.lineHeights[0] < 16 ? MapScreen.lineHeights[0] : 16);
          g.drawImage(sprites, tx-36, ty-16, Graphics.TOP | Graphics.LEFT);
        }
      }

      cursorBlink++;

      // After 30 frames without a key, the pending letter is appended and lastKey becomes -1, so
      // the next press of the same key starts a new letter.
      if (cursorBlink >= 30) {
        commitPending();
      }
      //рисуем левую и правую стрелки
      g.setClip(0, MapScreen.screenHeight-16, 32, 16);
      g.drawImage(sprites, -32, MapScreen.screenHeight-64, Graphics.TOP | Graphics.LEFT);
      g.setClip(MapScreen.screenWidth-32, MapScreen.screenHeight-16, 32, 16);
      g.drawImage(sprites, MapScreen.screenWidth-64, MapScreen.screenHeight-48, Graphics.TOP | Graphics.LEFT);
    }
    else if (!busy)  {
      // The left icon is taken from sheet position (0,48) for bit 1 or from (0,32) for bit 2; the
      // right icon comes from (32,32).
      if ((softKeys&1) != 0)  {
        g.setClip(0, MapScreen.screenHeight-16, 32, 16);
        g.drawImage(sprites, 0, MapScreen.screenHeight-64, Graphics.TOP | Graphics.LEFT);
      }
      else if ((softKeys&2) != 0)  {
        g.setClip(0, MapScreen.screenHeight-16, 32, 16);
        g.drawImage(sprites, 0, MapScreen.screenHeight-48, Graphics.TOP | Graphics.LEFT);
      }
      if ((softKeys&4) != 0)  {
        g.setClip(MapScreen.screenWidth-32, MapScreen.screenHeight-16, 32, 16);
        g.drawImage(sprites, MapScreen.screenWidth-64, MapScreen.screenHeight-48, Graphics.TOP | Graphics.LEFT);
      }
    }
    //показываем текущую раскладку
    if (flashTimer > 0)  {
      g.setClip(0, 0, MapScreen.screenWidth, MapScreen.screenHeight);
      g.setColor(0xFFFFFF);
      // The label is drawn on white in the top-right corner until flashTimer, counted down once
      // per frame, runs out.
      int w = MapScreen.fonts[0].stringWidth(alphabets[inputState][10]);
      g.fillRect(MapScreen.screenWidth - w, 0, w, MapScreen.lineHeights[0]);
      g.setColor(0x000000);
      g.drawString(alphabets[inputState][10], MapScreen.screenWidth - w, 0, Graphics.TOP | Graphics.LEFT);
      flashTimer--;
    }
    if (busy) {
      g.setClip(0, 0, MapScreen.screenWidth, MapScreen.screenHeight);
      g.setColor(0x4040A0);
      int textWidth = MapScreen.fonts[0].stringWidth("Подождите...");
      int textY = (MapScreen.screenHeight-MapScreen.lineHeights[0])/2;
      g.fillRect((MapScreen.screenWidth-textWidth)/2-2, textY-2, textWidth+4, MapScreen.lineHeights[0]+4);
      g.setColor(0xFFA0A0);
      g.fillRect((MapScreen.screenWidth-textWidth)/2-1, textY-1, textWidth+2, MapScreen.lineHeights[0]+2);
      g.setColor(0x404040);
      g.drawString("Подождите...", (MapScreen.screenWidth-textWidth)/2, textY, Graphics.TOP | Graphics.LEFT);
    }
  }

  private void commitPending() {
    // Nothing happens when no key is pending, so calling this more than once is harmless.
    if (lastKey >= 0) {
      text += pendingChar;
      lastKey = -1;
      pendingChar = "";
      cursorBlink = 0;
    }
  }

  /**
   * During inline editing, keys go to the editor and return early. Otherwise UP and DOWN move the
   * selection or scroll, and other keys report action codes: -3 and -2 for LEFT and RIGHT on rows
   * of type 3 or 4, -1 for the left soft key, 0 for the right soft key, and -4 for FIRE on type 5.
   */
  public final void keyPressed(int keyCode) {
    if (busy) return;
    int gameAction = -1;
    try  {
      // If getGameAction throws, gameAction stays -1 and only keyCode tests can match.
      gameAction = Main.screen.getGameAction(keyCode);
    } catch (Exception e)  {
      System.out.println("Cannot get gameAction.");
    }

    if (editing) {

      // The left soft key works as backspace; the pending letter is committed first, so it is the
      // one deleted.
      if (keyCode == MapScreen.softKey1Code)  {
        commitPending();
        int ls = text.length();
        if (ls > 0) text = text.substring(0, ls-1);
        return;
      }

      int num = -1;
      if (keyCode == Canvas.KEY_NUM0) num = 0;
      else if (keyCode == Canvas.KEY_NUM1) num = 1;
      else if (keyCode == Canvas.KEY_NUM2) num = 2;
      else if (keyCode == Canvas.KEY_NUM3) num = 3;
      else if (keyCode == Canvas.KEY_NUM4) num = 4;
      else if (keyCode == Canvas.KEY_NUM5) num = 5;
      else if (keyCode == Canvas.KEY_NUM6) num = 6;
      else if (keyCode == Canvas.KEY_NUM7) num = 7;
      else if (keyCode == Canvas.KEY_NUM8) num = 8;
      else if (keyCode == Canvas.KEY_NUM9) num = 9;
      if (num>=0) {
        if (lastKey != num)  {
          commitPending();
          keyRepeat = 0;
          lastKey = num;
        }
        else {
          // Example: in the first layout, key 2 gives "a", "b", "c", "2", then "a" again on the
          // fifth press.
          keyRepeat = (keyRepeat+1)%alphabets[inputState][lastKey].length();
        }
        pendingChar = alphabets[inputState][lastKey].substring(keyRepeat, keyRepeat+1);
        cursorBlink = 0;
        return;
      }
      else if (gameAction == Canvas.FIRE || gameAction == Canvas.RIGHT || keyCode == MapScreen.softKey2Code)  {
        commitPending();
        // RIGHT only commits, so the same key can start the next letter; FIRE or the right soft
        // key also end editing and store text in the selected row.
        if (gameAction != Canvas.RIGHT) {
          editing = false;
          if (rows != null) rows[selectedRow][1] = text;
        }
      }
      else if (keyCode == Canvas.KEY_POUND)  {
        //switch to next character set
        commitPending();
        // Example: from the fourth layout, # wraps back to the first.
        inputState = (inputState+1)%alphabets.length;
        //characters change animation
        flashTimer=100;
        System.out.println("now inputState "+inputState);
      }
      return;
    }

    if (gameAction == Canvas.UP) {
      // In message mode, UP and DOWN scroll by one wrapped line, crossing into the previous or
      // next row at its edges, and stop at the first and last line.
      if (mode == 2) {
        if (firstRow == 0 && subIndex == 0) return;
        subIndex--;
        if (subIndex < 0) {
          firstRow--;
          subIndex = rows[firstRow].length-1;
        }
      }
      else if (selectedRow > 0) selectedRow--;
    }
    else if (gameAction == Canvas.DOWN) {
      if (mode == 2) {
        if (firstRow == rows.length-1 && subIndex == rows[firstRow].length-1) return;
        subIndex++;
        if (subIndex >= rows[firstRow].length) {
          firstRow++;
          subIndex = 0;
        }
      }
      else if (rows != null && selectedRow < rows.length-1) selectedRow++;
    }
    else if (gameAction == Canvas.LEFT && rowTypes!=null && (rowTypes[selectedRow]==3 || rowTypes[selectedRow]==4)) {
      Main.screen.onMenuSelected(selectedRow, -3);
    }
    else if (gameAction == Canvas.RIGHT && rowTypes!=null && (rowTypes[selectedRow]==3 || rowTypes[selectedRow]==4)) {
      Main.screen.onMenuSelected(selectedRow, -2);
    }
    else if (keyCode == MapScreen.softKey1Code && ((softKeys&1) != 0 || (softKeys&2) != 0))  {
      Main.screen.onMenuSelected(selectedRow, -1);
    }
    else if (keyCode == MapScreen.softKey2Code && (softKeys&4) != 0)  {
System.out.println("RSK");
      Main.screen.onMenuSelected(selectedRow, 0);
    }
    else if (gameAction == Canvas.FIRE && mode == 0) {
      // Types 1, 2, 6 and 7 are editable and open the editor on the current value.
      if (rowTypes[selectedRow] == 1 || rowTypes[selectedRow] == 2 || rowTypes[selectedRow] == 6 || rowTypes[selectedRow] == 7)  {
        openEditor(rows[selectedRow][1], rowTypes[selectedRow]);
      }
      else if (rowTypes[selectedRow] == 5)  {
        Main.screen.onMenuSelected(selectedRow, -4);
      }
    }
  }

  //обработка событий окна ввода
  public final void commandAction(Command c, Displayable d) {
    //если отмена, то выходим
    if (c == cancelCommand) editing = false;
    //если ок, то закрываем с передачей текста
    else if (c == okCommand) {
      // OK copies the TextBox contents into text and the selected row; Cancel leaves the row value
      // unchanged.
      text = editBox.getString();
      if (rows != null) rows[selectedRow][1] = text;
    }
    else return;
    //ставим основной экран
    Main.display.setCurrent(Main.screen);
    // The canvas needs full-screen mode set again once it is shown.
    Main.screen.setFullScreenMode(true);
  }

  //дробилка строки на подстроки по ширине
  public static String[] wrapText(String text, int maxWidth) {
    // Wraps greedily one character at a time, measured with MapScreen.fonts[0]. A newline always
    // ends a line, even an empty one, and carriage returns are dropped.
    Vector strings = new Vector();
    int lastSpacePos = -1;
    //пускаемся в цикл по проверке длин подстрок
    char[] chars = text.toCharArray();
    StringBuffer currentString = new StringBuffer();
    //выявление подстрок
    for (int i = 0; i < chars.length; i++) {
      // lastSpacePos is where the last space goes in the current line, so the broken line ends
      // just before it. It is -1 while the line has no space.
      if (chars[i] == ' ') lastSpacePos = currentString.length();
      if (chars[i] == '\n') {
        strings.addElement(currentString.toString());
        currentString = new StringBuffer();
        lastSpacePos = -1;
      }
      else  {
        if (chars[i] != '\r') currentString.append(chars[i]);
        // Example: if "hello wor" fits but "hello worl" does not, lastSpacePos is 5, so "hello" is
        // emitted and "worl" is carried on without the space.
        if (MapScreen.fonts[0].stringWidth(currentString.toString()) > maxWidth) {
          // this one is too long; a word wider than the line is cut before its last character
          int cut = lastSpacePos < 0 ? currentString.length() - 1 : lastSpacePos;
          strings.addElement(currentString.toString().substring(0, cut));
          if (lastSpacePos >= 0) cut++;
          currentString = new StringBuffer(currentString.toString().substring(cut));
          lastSpacePos = -1;
        }
      }
    }
    // Empty text still yields one empty line, so callers always get at least one row.
    if (currentString.length() > 0 || strings.size()==0) strings.addElement(currentString.toString());
    //составление массива
    String[] result = new String[strings.size()];
    for (int i=0, m=strings.size(); i<m; i++) result[i] = (String) strings.elementAt(i);
    System.out.println("Parse "+result.length);
    return result;
  }

}
