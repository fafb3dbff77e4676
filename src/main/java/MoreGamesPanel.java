import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * "More Games" panel: lists other games and an operator link described in the "mi" resource
 * and opens the chosen link in the device browser.
 */
public class MoreGamesPanel
{
	public boolean enabled = false;

	private Destructor owner = null;
	private boolean ready = false;
	private Hashtable properties = null;
	private int[] colors = null;
	private int gameCount = 0;
	private int selected = 0;

	private String linkUrl = null;
	private Image softkeyIcons = null;
	private Image gameIcon = null;
	private int iconWidth = 0;
	private int iconHeight = 0;

	// text and link areas //
	private int textX = 0;
	private int textY = 0;
	private int textWidth = 0;
	private int textHeight = 0;
	private String[] lines = null;

	private int textW = 0;
	private int textH = 0;
	private String[] textLines = null;

	// options //
	private boolean platformRequestEnabled = true;


	// constructor(s) //
	public MoreGamesPanel (Destructor owner) {
		this.owner = owner;
		properties = new Hashtable();
		// All settings are loaded only when the descriptor was read and its link check passed;
		// otherwise colors stays null and paint() would fail.
		enabled = readDescriptor();
		if (enabled) {
			loadSettings();
		}
	} // end of method


	private void loadSettings() {
		// get midlet name //
		if (properties.containsKey("moregames.name")) {
			try {
				@SuppressWarnings("unused")
				String midletName = (String) properties.get("moregames.name");
			} catch (Exception e) {
			}
		}


		// count games when no single url is given //
		if (!properties.containsKey("moregames.url")) {
			// Games are numbered from 1 without gaps; counting stops at the first missing name, so
			// a gap hides every later game.
			for (int gameIndex = 1; properties.containsKey("moregames.game." + gameIndex + ".name"); gameIndex++) {
				gameCount++;
			}
			if (properties.containsKey("moregames.operator.name")) {
				// The operator entry counts as one more page after the games.
				gameCount++;
			}
		}

		// read color properties //
		colors = new int[6];
		if (properties.containsKey("moregames.color.game.bg")) {
			// Colors are hex without a prefix, e.g. "ff0000" gives 0xff0000; a malformed value
			// throws NumberFormatException out of the constructor.
			colors[0] = Integer.parseInt((String)properties.get("moregames.color.game.bg"),16) ;
		} else {
			colors[0] = 0x000000;
		}
		if (properties.containsKey("moregames.color.game.desc")) {
			colors[1] = Integer.parseInt((String)properties.get("moregames.color.game.desc"),16) ;
		} else {
			colors[1] = 0xffffff;
		}
		if (properties.containsKey("moregames.color.operator.bg")) {
			colors[2] = Integer.parseInt((String)properties.get("moregames.color.operator.bg"),16) ;
		} else {
			colors[2] = 0x000000;
		}
		if (properties.containsKey("moregames.color.operator.desc")) {
			colors[3] = Integer.parseInt((String)properties.get("moregames.color.operator.desc"),16) ;
		} else {
			colors[3] = 0xffffff;
		}
		if (properties.containsKey("moregames.color.na.bg")) {
			colors[4] = Integer.parseInt((String)properties.get("moregames.color.na.bg"),16) ;
		} else {
			colors[4] = 0xff0000;
		}
		if (properties.containsKey("moregames.color.na.desc")) {
			colors[5] = Integer.parseInt((String)properties.get("moregames.color.na.desc"),16) ;
		} else {
			colors[5] = 0xffffff;
		}

		ready = true;

			// Any value other than "true" disables the platform request; without the key it stays
			// enabled.
			if (properties.containsKey("moregames.device.platformrequest")) {
				if (((String)properties.get("moregames.device.platformrequest")).equals("true")) {
					platformRequestEnabled = true;
				} else {
					platformRequestEnabled = false;
				}
			}


	} // end of method

	/**
	 * Reads the "mi" resource and parses its contents to the properties hashtable.
	 *
	 * @return	true if the "mi" file is readable and its link can be shown, false otherwise
     */
	public boolean readDescriptor()
	{
		try {

			// read the file to buffer
			StringBuffer buffer = new StringBuffer();
			DataInputStream inputStream = new DataInputStream(
				this.getClass().getResourceAsStream("mi")
			);


			// check if stream is available //
			if (inputStream.available() <= 0) {
				inputStream.close();
				return false;
			}

			// read the descriptor on utf8 stream //
			int _char;
			while ((_char = readUtf8Char(inputStream)) != -1) {
				buffer = buffer.append((char) _char);
			}

			// close stream //
			inputStream.close();


			// parse properties //
			parseProperties(buffer.toString());

			// check if link can be shown //
			String jadKey;
				if ((jadKey = (String) properties.get("moregames.url.jad.key")) != null) {
				// A descriptor naming a JAD key that the application descriptor lacks disables the
				// whole panel.
				if (owner.getAppProperty(jadKey) == null) {
					return false;
				}
			}

			return true;

		} catch (Exception e) {
			return false;
		}
	} // end of method


	/**
	 * Reads one UTF-8 char from the stream.
	 *
	 * @param inputStream
	 *        InputStream that contains utf8 characters
	 * @return	utf8 character in case of success, -1 if EOF is located or an exception occurs inside stream
	 */
	private int readUtf8Char(InputStream inputStream) {

		// init //
		int result = -1;
		boolean readingFinished = false;

		try {

			// read utf8 stream //
			int utf8Length = 0;
			int c = 0;
			int _char;

			// Continuation bytes accumulate into c; a byte that is neither a continuation nor a
			// lead byte resets state and reading goes on.
			while (!readingFinished && ((_char = inputStream.read()) != -1)) {

				// test if it is 10 pattern //
				if ((utf8Length > 0) && ((_char & 0xc0) == 0x80)) {
					utf8Length--;
					// Each continuation byte adds 6 bits at its position, e.g. C3 A9 gives (3 <<
					// 6) | 0x29 = 0xE9.
					c = c | ((_char & 0x3f) << (utf8Length * 6)); // 0x3f == 0011 1111

					// last char? //
					if (utf8Length == 0) {
						result = c;
						readingFinished = true;
					}

					// start of a new character //
				} else {

					// reset flags //
					utf8Length = 0;
					c = 0;

					// 1 byte //
					if ((_char & 0x80) == 0x00) {
						result = _char;
						readingFinished = true;

					// 2 bytes //
					} else if ((_char & 0xe0) == 0xc0) {
						utf8Length = 1;
						c = c | ((_char & 0x1f) << (utf8Length * 6)); // 0x1f == 0001 1111

					// 3 bytes //
					} else if ((_char & 0xf0) == 0xe0) {
						utf8Length = 2;
						c = c | ((_char & 0x0f) << (utf8Length * 6)); // 0x0f == 0000 1111

					// 4 bytes //
					} else if ((_char & 0xf8) == 0xf0) {
						utf8Length = 3;
						c = c | ((_char & 0x07) << (utf8Length * 6)); // 0x07 == 0000 0111
					}
				}
			}
		} catch (Exception e) {}

		return result;
	} // end of method


	// parse properties, one "key=value" per CR LF terminated line //
	private void parseProperties(String descriptor) {
		int startIndex = 0;
		int endIndex = 0;
		int separatorIndex = 0;

		StringBuffer keyBuffer = new StringBuffer();
		StringBuffer valueBuffer = new StringBuffer();
		// Each line must end in CR LF; startIndex skips both, so a bare LF line ending leaves the
		// LF at the start of the next key, and text after the last CR is dropped.
		while ((endIndex = descriptor.indexOf('\r', startIndex)) != -1) {
			separatorIndex = descriptor.indexOf('=', startIndex);
			// A line without '=' gives -1 here and substring throws, which readDescriptor()
			// catches as an unreadable descriptor.
			keyBuffer = keyBuffer.append(descriptor.substring(startIndex, separatorIndex++));
			valueBuffer = valueBuffer.append(descriptor.substring(separatorIndex, endIndex));
			properties.put(keyBuffer.toString(), valueBuffer.toString());
			keyBuffer = new StringBuffer();
			valueBuffer = new StringBuffer();
			startIndex = endIndex + 2;
		}
	} // end of method


	public boolean paint(Graphics g) {

		// pause screen //
		if(Destructor.paused) {

				int centerX = Destructor.screenWidth >> 1;
				int centerY = Destructor.screenHeight >> 1;
				int lineHeight = Destructor.fonts[1].getHeight();
				g.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
				g.setColor(0xffffff);
				g.fillRect(0, 0, Destructor.screenWidth,  Destructor.screenHeight);
				g.setColor(0x000000);
				g.drawString(Destructor.getString(175), centerX, centerY - 2*lineHeight,  Graphics.TOP | Graphics.HCENTER);
				// Key 0 ends the pause.
				g.drawString(Destructor.getString(176) + ": " + "0", centerX, centerY + 2*lineHeight,  Graphics.TOP | Graphics.HCENTER);
				return false;
		}

		g.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
		g.setFont(Destructor.fonts[1]);

		// TEXT //
			if (textLines != null) {
				// draw background //
				g.setColor(colors[0]);
				g.fillRect(0,0,Destructor.screenWidth,Destructor.screenHeight);

				// draw text //
				g.setColor(colors[1]);
				paintText(g, textLines, 0, 0,0, textW, textH);
			} else {
				// game //
				if (properties.containsKey("moregames.game." + (selected + 1) + ".name")) {

					// draw background //
					g.setColor(colors[0]);
					g.fillRect(0,0,Destructor.screenWidth,Destructor.screenHeight);

					// draw icon (or title) //
					g.setColor(colors[1]);
					if (gameIcon != null) {
						g.drawImage(gameIcon, (Destructor.screenWidth >> 1) - (gameIcon.getWidth() >> 1), 4, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawString(Destructor.getString(175), 0,0, Graphics.TOP | Graphics.LEFT);
					}

				// operator //
				} else if (properties.containsKey("moregames.operator.name")) {

					// draw background //
					if (platformRequestEnabled) {
						g.setColor(colors[2]);
					} else {
						g.setColor(colors[4]);
					}
					g.fillRect(0,0,Destructor.screenWidth,Destructor.screenHeight);

					// draw icon //
					if (platformRequestEnabled) {
						g.setColor(colors[3]);
					} else {
						g.setColor(colors[5]);
					}
					if (gameIcon != null) {
						g.drawImage(gameIcon, Destructor.screenWidth - iconWidth, Destructor.screenHeight - iconHeight - gameIcon.getHeight(), Graphics.TOP | Graphics.RIGHT);
					}
				}
				// Games and the operator page share the same text area computed in selectGame().
				paintText(g, lines, 0, textX, textY, textWidth, textHeight);
			}
			paintLinks(g);
		g.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
		return false;
	} // end of method


	private void paintLinks(Graphics g) {

		// visit app //
		boolean linkEnabled = false;
		g.setColor(colors[1]);

		// check if the current game's link is available //
		if (properties.containsKey("moregames.game." + (selected + 1) + ".link") ||
			properties.containsKey("moregames.game." + (selected + 1) + ".link.jad.key")) {
			linkEnabled = true;
		}
		// The operator link enables the button only when the selected game has no direct link of
		// its own.
		if ((!properties.containsKey("moregames.game." + (selected + 1) + ".link")) &&
			(properties.containsKey("moregames.operator.link") ||
			 properties.containsKey("moregames.operator.link.jad.key"))) {
			linkEnabled = true;
		}

		// if interaction with operator is disabled //
		if (!platformRequestEnabled && (textLines == null)) {
			linkEnabled = false;
		}


		// previous / next game arrows //
		if ((softkeyIcons != null) && (gameCount > 1) && (textLines == null)) {
			g.setClip(0, 0, iconWidth, Destructor.screenHeight);
			// The sheet holds six icons side by side; the negative x with the clip shows icon 5 on
			// the left edge, and icon 4 on the right edge.
			g.drawImage(softkeyIcons, - (5 * iconWidth),
				(Destructor.screenHeight >> 1) - (iconHeight >> 1),
					Graphics.TOP | Graphics.LEFT);
			g.setClip(Destructor.screenWidth - iconWidth, 0, iconWidth, Destructor.screenHeight);
			g.drawImage(softkeyIcons, Destructor.screenWidth - iconWidth - (4 * iconWidth),
				(Destructor.screenHeight >> 1) - (iconHeight >> 1),
					Graphics.TOP | Graphics.LEFT);
		}

		// paint link button //
		if (linkEnabled) {

			// visit app //
			if ((softkeyIcons != null) && (linkUrl != null)) {
				g.setClip(0, Destructor.screenHeight - iconHeight, iconWidth, iconHeight);
				g.drawImage(softkeyIcons, 0 * iconWidth, Destructor.screenHeight - iconHeight, Graphics.TOP | Graphics.LEFT);
			} else {
				g.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
				if (properties.containsKey("moregames.text.visit")) {
					g.drawString((String) properties.get("moregames.text.visit"), 0, Destructor.screenHeight - iconHeight, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		// back //
		if (softkeyIcons != null) {
			g.setClip(Destructor.screenWidth - iconWidth, Destructor.screenHeight - iconHeight, iconWidth, iconHeight);
			g.drawImage(softkeyIcons, Destructor.screenWidth - iconWidth - (1 * iconWidth), Destructor.screenHeight - iconHeight, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setClip(0, 0, Destructor.screenWidth, Destructor.screenHeight);
			if (properties.containsKey("moregames.text.back")) {
				g.drawString((String) properties.get("moregames.text.back"), Destructor.screenWidth, Destructor.screenHeight - iconHeight, Graphics.TOP | Graphics.RIGHT);
			}
		}
	} // end of method


	/**
	 * Method paintText
	 *
	 * @param g
	 * 		graphics object
     * @param textLines
     * 		paragraph lines
     * @param paragraphScroll
     * 		paragraph scroll position in pixels
     * @param clipx
     * 		clip area x position
     * @param clipy
     * 		clip area y position
     * @param clipw
     * 		clip area width
     * @param cliph
     * 		clip area height
	 */
	public void paintText(Graphics g, String[] textLines, int paragraphScroll, int clipx, int clipy, int clipw, int cliph) {
		if (textLines == null) {
			return;
		}

		int paragraphHeight = Destructor.fonts[1].getHeight();
		// This first value is only used in the comparison below, which is never true, so
		// paragraphLineCount always ends as textLines.length.
		int paragraphLineCount = textLines.length * paragraphHeight;

		// number of lines to draw //
		if (paragraphHeight * textLines.length > paragraphLineCount) {
			paragraphLineCount = textLines.length + 2;
		} else {
			paragraphLineCount = textLines.length;
		}

		// draw paragraph //
		int yPosition = clipy - (paragraphScroll % paragraphHeight);
		// With scroll 0 this starts at line 0 and yPosition at clipy.
		int paragraphLineIndex = (paragraphScroll / ((paragraphHeight + paragraphHeight) / 2)) % paragraphLineCount;
		g.setClip(clipx, clipy, clipw, cliph);
		for (int lineIndex = 0; lineIndex < paragraphLineCount; lineIndex++) {

			// draw line //
			if (paragraphLineIndex < textLines.length) {
				g.drawString(textLines[paragraphLineIndex],
					Destructor.screenWidth / 2, yPosition, Graphics.TOP | Graphics.HCENTER);
			}

			yPosition += paragraphHeight;
			paragraphLineIndex++;
		}
	} // end of method


	public boolean selectGame(int index) {

		// load softkey icons //
		if (softkeyIcons == null) {
			try {
				softkeyIcons = Image.createImage("/mg/softkeyicons.png");

				// init width/height //
				iconWidth = softkeyIcons.getWidth() / 6;
				iconHeight = softkeyIcons.getHeight();
			} catch (Exception e) {
				softkeyIcons = null;
			}
		}

		// calculates icon size //
		if (softkeyIcons == null) {
			// Without the icon sheet the text font height sizes the icon slots, so text labels
			// replace the icons.
			iconWidth = iconHeight = Destructor.fonts[1].getHeight();
		}


		// initialize properties //
		textX = iconWidth;
		textWidth = Destructor.screenWidth - (2 * textX);
		textY = 4;
		textHeight = Destructor.screenHeight - (textY + iconHeight);

		String gameDescription = "";

			// icon //
			try {
				// This icon load runs for every page; the game branch reloads it and the operator
				// branch replaces it.
				gameIcon = Image.createImage("/mg/game" + (index + 1) + ".png");
				textY = gameIcon.getHeight() + 8;
				textHeight = Destructor.screenHeight - (textY + iconHeight);
			} catch (Exception e) {
				gameIcon = null;
			}

		// check if it is game //
		if (properties.containsKey("moregames.game." + (index + 1) + ".name")) {

			// desc //
			gameDescription = (String) properties.get("moregames.game." + (index + 1) + ".desc");

			// icon //
			try {
				textHeight = Destructor.screenHeight - (textY + iconHeight);

				gameIcon = Image.createImage("/mg/game" + (index + 1) + ".png");
				textY = gameIcon.getHeight() + 8;
				textHeight = Destructor.screenHeight - (textY + iconHeight);
			} catch (Exception e) {
				gameIcon = null;
			}

			// link //
			linkUrl = (String) properties.get("moregames.game." + (index + 1) + ".link");
				if (properties.containsKey("moregames.game." + (index + 1) + ".link.jad.key")) {
						linkUrl = (String) properties.get("moregames.game." + (index + 1) + ".link.jad.key");
						// A JAD key overrides the descriptor link; a missing JAD property leaves
						// linkUrl null, which hides the visit button and disables select.
						linkUrl = owner.getAppProperty(linkUrl);
				}

		} else if (properties.containsKey("moregames.operator.name")) {

			// get message for limited devices //
			if (!platformRequestEnabled) {
				gameDescription = (String) properties.get("moregames.text.jarsize1");
			} else {
				gameDescription = (String) properties.get("moregames.operator.desc");
			}

			// get link icon //
			try {
				gameIcon = Image.createImage("/mg/operator.png");
				// The operator icon sits at the bottom above the softkeys, so its height is taken
				// off the text area instead of moving textY.
				textHeight = Destructor.screenHeight - (textY + iconHeight + gameIcon.getHeight());
			} catch (Exception e) {
				gameIcon = null;
			}

			// link //
			linkUrl = (String) properties.get("moregames.operator.link");
				if (properties.containsKey("moregames.operator.link.jad.key")) {
					linkUrl = (String) properties.get("moregames.operator.link.jad.key");
					linkUrl = owner.getAppProperty(linkUrl);
				}
		}

		// A missing desc property leaves the page without text.
		lines = null;
		if (gameDescription != null) {
			lines = Destructor.wrapText(gameDescription, Destructor.fonts[1], textWidth - 20);
		}
		return false;
	} // end of method

	public boolean handleKey(int keyCode)
	{
		// while the exit text is shown only the soft keys act
			if (textLines == null || keyCode == -6 || keyCode == -7) {
				switch (keyCode) {

					// Right softkey, code -7: leaves the panel for screen 32 and drops the images
					// so they can be reclaimed.
					case -7:
							gameIcon = null;
							softkeyIcons = null;
						selected = 0;
						Destructor.setScreen(32, false);
						break;

					case -4:
					case 54:
						// Browsing wraps around at both ends of gameCount pages.
						if (selected < (gameCount - 1)) {
							selected++;
						} else {
							selected = 0;
						}
						selectGame(selected);
						break;

					case -3:
					case 52:
						if (selected > 0) {
							selected--;
						} else {
							selected = gameCount - 1;
						}
						selectGame(selected);
						break;

					case -6:
							if (linkUrl != null) {
						// With an exit text the first press only shows it; the second opens the link.
						if (ready && (textLines == null) && platformRequestEnabled && (properties.containsKey("moregames.text.exitapp"))) {
							loadText((String) properties.get("moregames.text.exitapp"));
						} else {
							openDefaultLink();
						}
							}
						break;

				} // EOSwitch
			}
		return false;
	} // eom

	/**
	 * Method opens a link
	 *
	 */
	private void openDefaultLink() {
		openUrl(null);
	}

	/**
	 * Opens url inside browser
	 *
	 * @param url <code>String</code> containing url
	 */
	public void openUrl(String url) {

		// A global moregames.url replaces the page link, and a url argument replaces both.
		if (properties.containsKey("moregames.url")) {
			linkUrl = (String) properties.get("moregames.url");
		}

		// optional url //
		if (url != null) {
			linkUrl = url;
		}

		try {
			// The application is destroyed whether or not the platform request must exit first,
			// once the panel is ready.
			if (owner.platformRequest(linkUrl)) {
				owner.destroyApp(true);
			} else if (ready) {
				owner.destroyApp(true);
			}
		} catch (Exception e) { }
	}


	// >> SPECIAL

	// show the first game, or open the link directly if there are no games
	public void start() {

		if (gameCount > 0) {
			if (enabled) {
				selectGame(0);
			}
		} else {
			// Without game pages the link opens at once and the menu screen follows.
			openDefaultLink();
			Destructor.setScreen(32, false);
		}
	} // end of method

	// called at start and on each main menu entry: the panel opens again at its first page
	public void openPanel() {
		selected = 0;
		textLines = null;
		if (gameCount > 0) {
			selectGame(0);
		}
	}

	// a press on an arrow strip acts as that key; the soft key corners act on release (Destructor.onPointerReleased)
	public void handlePointer(int x, int y) {
		if (y >= Destructor.screenHeight - iconHeight) {
			return;
		} else if (x < iconWidth) {
			handleKey(-3);
		} else if (x >= Destructor.screenWidth - iconWidth) {
			handleKey(-4);
		}
	}

	private void loadText(String text) {
		textW = Destructor.screenWidth;
		textH = Destructor.screenHeight;
		// Wrap width leaves a 20 pixel margin, as in selectGame().
		textLines = Destructor.wrapText(text, Destructor.fonts[1], textW - 20);
	}

} // end of class
