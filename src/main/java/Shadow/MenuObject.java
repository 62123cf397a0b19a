/*
 * Holds one menu item's bounds, text, image and price, and draws it with vpaint, where iType picks
 * the look: 0 is an image or a header bar, 1 a text entry with its price on the next line, and 2
 * an icon with a label beside it. Colours and flags come from the static fields of Styles, so
 * changing them alters every item drawn afterwards. iGetWidthText gives the width the label needs
 * in the small font, never less than the screen width.
 */
package Shadow;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuObject {
	public int iX = 0;
	public int iY = 0;
	public int iWidth = 0;
	public int iHeight = 0;
	public int iType = 0;
	public int iAlign = Graphics.HCENTER;
	public String sDisplayText = "";
	public Image imDisplayImage = null;
	public Font fThis = null;
	public String sAction = "";
	public String sActionDetails = "";
	public int iID = 0;
	public String sAlertMsg = "";
	
	public String sPrice = "";

	// Type of MenuObject
	// 0 - Image
	// 1 - Menu
	// 2 - Option menu

	public MenuObject() {
	}

	public MenuObject(int iX, int iY, int iWidth, int iHeight, int iType) {
		this.iX = iX;
		this.iY = iY;
		this.iWidth = iWidth;
		this.iHeight = iHeight;
		this.iType = iType;
	}

	public MenuObject(int iX, int iY, int iWidth, int iHeight, int iType,
			String sDisplayText) {
		this.iX = iX;
		this.iY = iY;
		this.iWidth = iWidth;
		this.iHeight = iHeight;
		this.iType = iType;
		this.sDisplayText = sDisplayText;
	}

	public MenuObject(int iType, String sDisplayText) {
		this.iType = iType;
		this.sDisplayText = sDisplayText;
	}

	public MenuObject(int iType, String sDisplayText, String sAction) {
		this.iType = iType;
		this.sDisplayText = sDisplayText;
		this.sAction = sAction;
	}

	public MenuObject(int iType, Image imDisplayImage) {
		this.iType = iType;
		this.imDisplayImage = imDisplayImage;
	}

	public MenuObject(int iType, String id, Image imDisplayImage,
			String sDisplayText, String sAction) {
		this.iType = iType;
		// id must be a decimal integer; otherwise Integer.parseInt throws NumberFormatException.
		this.iID = Integer.parseInt(id);
		this.imDisplayImage = imDisplayImage;
		this.sDisplayText = sDisplayText;
		this.sAction = sAction;

	}

	public void vpaint(Graphics g, boolean bFocussed) {
		switch (iType) {
		case 0:
			if (imDisplayImage != null)
				g.drawImage(imDisplayImage, iX + iWidth / 2, iY, Graphics.TOP
						| Graphics.HCENTER);
			else {
				if (sDisplayText.length() > 0) {
					g.setColor(Styles.HEADER_BACK);

					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,Font.SIZE_MEDIUM));
					// The header bar is one bold medium line plus 2 pixels high, whatever iHeight
					// is; empty text with no image draws nothing.
					g.fillRect(iX, iY, iWidth, g.getFont().getHeight()+2);
					g.setColor(Styles.HEADER_COLOR);
					g.drawString(sDisplayText, iX + iWidth / 2, iY,
							Graphics.TOP | Graphics.HCENTER);
				}

			}
			break;
		case 1:
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL));
			if (bFocussed) {
				g.setColor(Styles.MENU_COLOR_HI);
				g.fillRect(iX - 1, iY, iWidth, iHeight);
				g.setColor(Styles.MENU_BACK_HI);
				g.drawString(sDisplayText, iX + iWidth / 2, iY, Graphics.TOP
						| Graphics.HCENTER);
				// The price sits one small-font line below the label, so iHeight must hold two
				// lines.
				g.drawString(sPrice, iX + iWidth / 2, iY+ g.getFont().getHeight(), Graphics.TOP
						| Graphics.HCENTER);
				
			} else {
				g.setColor(Styles.MENU_BACK);
				// With a background image, unfocused rows get no fill and only their text is
				// drawn.
				if (!Styles.BG_IMG_EXISTS)
					g.fillRect(iX, iY, iWidth, iHeight);
				g.setColor(Styles.MENU_COLOR_HI);
				g.drawString(sDisplayText, iX + iWidth / 2, iY, Graphics.TOP
						| Graphics.HCENTER);
				g.drawString(sPrice, iX + iWidth / 2, iY+ g.getFont().getHeight(), Graphics.TOP
						| Graphics.HCENTER);
			}
			if (Styles.IS_LINE_REQ) {
				g.setColor(Styles.LINE_COLOR);
				// The separator runs 2 pixels above the item's top edge, across its width.
				g.drawLine(iX, iY - 2, iX + iWidth - 1, iY - 2);
			}
			break;
		case 2:
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL));
			if (bFocussed) {
				g.setColor(Styles.ODP_BACK_HI);
				g.fillRect(iX, iY, iWidth, iHeight);
				g.setColor(Styles.ODP_COLOR_HI);
				g.drawImage(imDisplayImage, iX, iY + 2, 0);
				// Type 2 needs a non-null image; the label starts 10 pixels past it, at half its
				// height. A 20x20 icon at (0,10) is drawn at (0,12) and its label at (30,20).
				g.drawString(sDisplayText, iX + (imDisplayImage.getWidth() + 10),
						iY + imDisplayImage.getHeight() / 2, 0);
			} else {
				g.setColor(Styles.ODP_BACK);
				if (!Styles.BG_IMG_EXISTS)
					g.fillRect(iX, iY, iWidth, iHeight);
				g.setColor(Styles.ODP_COLOR);
				g.drawImage(imDisplayImage, iX, iY + 2, 0);
				g.drawString(sDisplayText, iX + (imDisplayImage.getWidth() + 10), iY
						+ imDisplayImage.getHeight() / 2, 0);
			}

			break;
		}
	}

	public int iGetWidthText(Graphics g, int iScreenWidth) {
		int iWidth = 0;
		int iCount = 0;
		for (iCount = 0; iCount < sDisplayText.length(); iCount++) {
			iWidth += Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL).charWidth(sDisplayText.charAt(iCount));
		}
		// Adds 10 pixels of padding and returns the larger of that and iScreenWidth: 50 pixels of
		// text on a 176-wide screen gives 176, and 200 gives 210.
		iWidth += 10;
		if (iWidth > iScreenWidth)
			return iWidth;
		else
			return iScreenWidth;
	}
}
