/*
 * Draws and drives the licence canvas. Each constructor fills the menu rows and calls vSetUp,
 * which sets the header, adds the four commands, installs the flow's listener and starts at level
 * 1. Keys and listener commands change level only through vGoToLevel, which stops any running
 * gauge timer before it starts a new one for level 2. performAction serves both keyPressed and the
 * listeners, and paint draws from level, focus and the gauge value.
 */
package Shadow;

import com.tanla.LmWrapper;
import com.tanla.PurchaseItem;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The licence screens: level 1 is an info page, level 2 a wait page with a moving gauge and
 * level 3 the menu. The licensed flow's menu starts the game; the purchase flow's menu buys one
 * of the purchase options, whose answer comes back through LMMainPRG._notifyStatus.
 */
public class LMGFlow extends Canvas {

	Command nextCommand = new Command("Next", Command.SCREEN, 1);
	Command backCommand = new Command("Back", Command.BACK, 2);
	Command menuCommand = new Command("Menu", Command.SCREEN, 3);
	Command actionCommand = new Command("Select", Command.OK, 1);

	private LMMainPRG midlet;
	private LmWrapper licenseWrapper;
	// null in the licensed flow
	private PurchaseItem[] purchaseItems;
	private MenuObject header;
	private String info;
	MenuObject[] rows;
	/**
	 * Current page: 1 is the info page, 2 the wait page and 3 the menu; the listeners reach it
	 * through the static level helpers.
	 */
	int level;
	/**
	 * Index of the highlighted row. keyPressed keeps it between 0 and rows.length - 1. In the
	 * purchase flow it also picks the item to buy, because the rows were built in purchaseItems
	 * order.
	 */
	private int focus;
	private Timer timer;
	private GaugeTimerTask gauge;

	public LMGFlow(LMMainPRG midlet, LmWrapper licenseWrapper) {
		this.midlet = midlet;
		this.licenseWrapper = licenseWrapper;
		rows = new MenuObject[] { new MenuObject(1, "Play") };
		vSetUp("Licensed", "Your licence is valid. Choose Play to start the game.",
				new LMGFlowLicensedListener(this));
	}

	public LMGFlow(LMMainPRG midlet, LmWrapper licenseWrapper, PurchaseItem[] purchaseItems) {
		this.midlet = midlet;
		this.licenseWrapper = licenseWrapper;
		this.purchaseItems = purchaseItems;
		rows = new MenuObject[purchaseItems.length];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new MenuObject(1, purchaseItems[i].getName());
			rows[i].sPrice = purchaseItems[i].getPrice();
		}
		vSetUp("Licence needed", "A licence is needed to play. Choose a purchase option from the menu.",
				new LMGFlowPurchaseListener(this));
	}

	private void vSetUp(String title, String text, CommandListener listener) {
		header = new MenuObject(0, 0, getWidth(), 0, 0, title);
		info = text;
		addCommand(nextCommand);
		addCommand(backCommand);
		addCommand(menuCommand);
		addCommand(actionCommand);
		setCommandListener(listener);
		level = 1;
	}

	// The info page leads on to the menu
	static int getNextLevel(LMGFlow flow) {
		return flow.level == 1 ? 3 : flow.level;
	}

	/**
	 * Back from the menu returns to the info page, and any other level comes back unchanged, so at
	 * level 2 vGoToLevel restarts the gauge from zero.
	 */
	static int getPreviousLevel(LMGFlow flow) {
		return flow.level == 3 ? 1 : flow.level;
	}

	/**
	 * Shared by FIRE and the Select command. On the info page it opens the menu. On the menu it
	 * shows the wait page first, so the gauge runs while the game starts or the focused item's
	 * purchase is sent. On the wait page it does nothing.
	 */
	static void performAction(LMGFlow flow) {
		if (flow.level == 1) {
			flow.vGoToLevel(3);
		} else if (flow.level == 3) {
			flow.vGoToLevel(2);
			if (flow.purchaseItems == null) {
				flow.midlet.startMainPrg();
			} else {
				flow.licenseWrapper.purchase(flow.purchaseItems[flow.focus]);
			}
		}
	}

	public void vGoToLevel(int newLevel) {
		// Cancelling first means one gauge timer at most, whichever level is entered.
		vStopGauge();
		level = newLevel;
		if (level == 2) {
			gauge = new GaugeTimerTask(this, this, 0, 100, 5);
			timer = new Timer();
			// Ticks at once and then every 100 ms; with step 5 the value reaches 100 after 20
			// ticks, about two seconds.
			timer.schedule(gauge, 0, 100);
		}
		repaint();
	}

	private void vStopGauge() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Stops the gauge timer when the canvas leaves the screen.
	 */
	protected void hideNotify() {
		vStopGauge();
	}

	protected void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		if (level == 3 && action == UP && focus > 0) {
			focus--;
		} else if (level == 3 && action == DOWN && focus < rows.length - 1) {
			focus++;
		} else if (action == FIRE) {
			performAction(this);
		}
		repaint();
	}

	protected void paint(Graphics g) {
		int width = getWidth();
		int left = Styles.LeftPadding;
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setColor(Styles.COLOR_BG_CANVAS);
		g.fillRect(0, 0, width, getHeight());
		header.iWidth = width;
		header.vpaint(g, false);
		int y = g.getFont().getHeight() + 6;
		g.setFont(font);
		g.setColor(Styles.COLOR_TXT_HIGH);
		if (level == 1) {
			String[] lines = LMUtils.getTextRows(info, font, width - 2 * left);
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], left, y, Graphics.TOP | Graphics.LEFT);
				y += font.getHeight();
			}
		} else if (level == 2) {
			g.drawString("Please wait", width / 2, y, Graphics.TOP | Graphics.HCENTER);
			y += font.getHeight() + 4;
			g.setColor(Styles.COLOR_ZONE_BOUNDARY);
			g.drawRect(left, y, width - 2 * left, 8);
			g.setColor(Styles.COLOR_BG_HEADER);
			// The bar scales the inner width by value/100 with integer division: an inner width of
			// 200 and value 50 give 199 * 50 / 100 = 99 pixels. gauge is set whenever level is 2,
			// since only vGoToLevel enters that level.
			g.fillRect(left + 1, y + 1, (width - 2 * left - 1) * gauge.getValue() / 100, 7);
		} else {
			for (int i = 0; i < rows.length; i++) {
				rows[i].iX = left;
				rows[i].iY = y;
				rows[i].iWidth = width - 2 * left;
				rows[i].iHeight = 2 * font.getHeight() + 2;
				rows[i].vpaint(g, i == focus);
				y += rows[i].iHeight + 4;
			}
		}
	}
}
