/*
 * Runs as the MIDlet that puts the program behind LmWrapper's license check. Starting calls
 * startLM unless a license is already recorded, and shows an LMGFlow screen when that returns
 * true. The license manager answers through _notifyStatus, which records a license, shows purchase
 * options or an alert, or ends the app. The constructor registers this instance in LMVirtDispl,
 * which Piglet's forwarding methods rely on. Once startMainPrg has created MainPRG, pauseApp and
 * startApp pass pause and resume to it instead of rerunning the license check.
 */
package Shadow;

import com.tanla.LicenseInfo;
import com.tanla.LicenseManagerIntf;
import com.tanla.LmWrapper;
import com.tanla.PurchaseItem;
import com.tanla.db.DBStore;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class LMMainPRG extends MIDlet implements LicenseManagerIntf, CommandListener {

	Displayable displayable = null;
	Display display = null;

	Command exitCommand, startCommand, cancelCommand, detailsCommand,
			settingsCommand, helpCommand, purchaseCommand, sampleTextCommand,
			refreshCommand, licenseInfoCommand, retryLicenseCommand,
			serviceApiCommand, backCommand, aboutCommand, menuCommand,
			payCommand;

	/**
	 * Created by showServiceForm and read by payForContent, so the service form must have been
	 * shown before a payment is made.
	 */
	TextField contentIdField;

	LmWrapper licenseWrapper;

	MainPRG mainPrg = null;

	private static String appId = "YOUR_APP_ID";
	private static String lmKey = "YOUR_LM_KEY";
	private static String moduleName = "Shadow";
	
	/**
	 * Set only by pauseApp, and only once mainPrg exists; resumeOrStart clears it and resumes
	 * mainPrg instead of starting licensing again.
	 */
	boolean resumePending=false;
	/**
	 * Becomes true only on status 0, which lets startup and the start command skip startLM.
	 */
	private boolean licensed;

	public LMMainPRG() {
		// This MIDlet is passed in as the LicenseManagerIntf callback.
		licenseWrapper = new LmWrapper(lmKey, appId, moduleName, this);
		// Registered first, since Piglet's methods and LMVirtDispl.getDisplay both dereference
		// mmLMMidlet.
		LMVirtDispl.mmLMMidlet = this;
		display = Display.getDisplay(this);
	}

	private void showFlow() {
		LMGFlow flow = null;
		
			flow = new LMGFlow(this, this.licenseWrapper);
			this.display.setCurrent(flow);
	
	}

	protected void startMainPrg() {
		try {
			mainPrg = new MainPRG();
			// MainPRG is registered, initialised with vLMInit, then started; an exception at any
			// step is only printed, and mainPrg keeps whatever was assigned to it.
			LMVirtDispl.vSetMidlet(this);
			mainPrg.vLMInit();
			mainPrg.startApp();
		} catch (Exception e) {
			System.out.println("ERR:" + e.getMessage());
		}
	}
	
	private void resumeOrStart(){
		if(resumePending){
			resumePending=false;
			try {
				if(mainPrg!=null)mainPrg.startApp();
			} catch (Exception e) {
				System.out.println("ERR:" + e.getMessage());
			}
			return;
		}
		
		// When already licensed startLM is not called; otherwise the flow is shown only if startLM
		// returns true.
		if (licensed || licenseWrapper.startLM())
			showFlow();
	}

	protected void startApp() {
		resumeOrStart();
	}

	protected void destroyApp(boolean arg0) {
		// The flag is ignored and mainPrg is not told; the MIDlet just reports itself destroyed.
		notifyDestroyed();
	}

	protected void pauseApp() {
		if (mainPrg != null) {
			mainPrg.pauseApp();
			resumePending = true;
		}
	}
	
	public void commandAction(Command command, Displayable _displayable) {
		// Exit is matched by label rather than identity, so any command labelled "Exit", including
		// those rebuilt by each form, ends the app.
		if (command.getLabel().equals("Exit")) {
			this.destroyApp(false);
		} else if (command == startCommand) {
			if (licensed)
				showFlow();
			else if (licenseWrapper.startLM())
				showFlow();
		} else if (command == sampleTextCommand) {
			licenseWrapper.setAppSpecificData("Samplet Text");
		} else if (command == licenseInfoCommand) {
			showLicenseInfo();
		} else if (command == backCommand) {
			// Goes through startApp, so with no pending resume this repeats the license start, or
			// shows the flow directly when licensed.
			this.startApp();
		} else if (command == serviceApiCommand) {
			showServiceForm();
		} else if (command == payCommand) {
			payForContent();
		} else if (command == retryLicenseCommand) {
			licenseWrapper.startLM();
		}
	}

	public void _startApp() {
		this.startApp();
	}

	public void _destroyApp() {
		this.destroyApp(true);
	}

	public String[] getEmailInfo() {
		// Returns every record of the "lminfo" record store, read through DBStore.
		DBStore dbs = new DBStore("lminfo");
		return dbs.getRecords();
	}

	private void payForContent() {
		String value = contentIdField.getString();
		int contentId = 0;

		// Blank or whitespace-only input goes through _notifyStatus(3), the same path a status 3
		// takes, which shows the invalid-content alert.
		if (value != null && value.trim().length() > 0) {
			contentId = Integer.parseInt(value);
			licenseWrapper.payServiceFee(contentId, "Sample Content");
		} else {
			_notifyStatus(3);
		}
	}

	private void showServiceForm() {
		Form form = null;
		form = new Form("Service Api");
		// At most eight digits keeps the value within int range (99999999 < 2147483647) for
		// parseInt in payForContent.
		contentIdField = new TextField("Enter Content ID:", "",
				8, TextField.NUMERIC);
		form.append(contentIdField);
		form.addCommand(exitCommand = new Command("Exit", Command.EXIT, 0));
		// payCommand is replaced each time the form is built; commandAction compares by identity,
		// so only the newest form's Ok matches.
		form.addCommand(payCommand = new Command("Ok", Command.OK, 4));
		form.setCommandListener(this);
		display.setCurrent(form);
	}

	// Reacts to the status codes reported by the license manager
	public void _notifyStatus(int status) {
		// 0 records the license and shows the flow, 2 shows purchase options, 3 the
		// invalid-content alert, 4 and 6 the flow, and 5 ends the app; any other value is ignored.
		if (status == 0) {
			licensed = true;
			showFlow();
		} else if (status == 2) {
			displayMenuOptions();
		} else if (status == 3) {
			showInvalidContentAlert();
		} else if (status == 4) {
			showFlow();
		} else if (status == 6) {
			showFlow();
		} else if(status==5){
			this.destroyApp(false);
		}
	}

	private void showInvalidContentAlert() {
		Alert alert = new Alert("ServieFee");
		alert.setString("Invalid content Id");
		// A FOREVER alert waits for the user; Display.setCurrent(Alert) then returns to the screen
		// that was current before it.
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);
	}

	public void displayMenuOptions() {
		LMGFlow flow = null;
		PurchaseItem[] purchaseItems = null;

		purchaseItems = licenseWrapper.getPurchaseOptions();

		flow = new LMGFlow(this, licenseWrapper, purchaseItems);
		display.setCurrent(flow);
	}

	private void showLicenseInfo() {
		Form form = null;
		form = new Form("LM MIDP Sample");
		form.append("License Information :");
		LicenseInfo li = licenseWrapper.getLicenseInfo();

		// Type 15 prints only a no-license line; 2, 0 and 4 get a type label, and any other type
		// skips the label but still lists the details.
		if (li.getLicenseType() == 15)
			form.append("\nLicense Status: No License");
		else {
			if (li.getLicenseType() == 2)
				form.append("\nLicense Type: Full License\n");
			else if (li.getLicenseType() == 0)
				form.append("\nLicense Type: Periodic License\n");
			else if (li.getLicenseType() == 4)
				form.append("\nLicense Type: Trial License\n");

			form.append("\nAID: " + li.getAID() + "\n");
			form.append("RID: " + li.getResellerID() + "\n");
			form.append("License Code: " + li.getLicenseCode() + "\n");
			form.append("Created Date: " + new Date(li.getCreatedDate()) + "\n");
			form
					.append("Expiration Date: " + new Date(li.getExpiryDate())
							+ "\n");
			form.append("\nSubscription: " + li.getSubscription() + "\n");
			form.append("\nExpired: " + li.isExpired() + "\n");
		}

		// Ok leads back through startApp via the backCommand branch of commandAction.
		form.addCommand(backCommand = new Command("Ok", Command.OK, 4));
		form.addCommand(exitCommand = new Command("Exit", Command.EXIT, 0));
		form.setCommandListener(this);

		display.setCurrent(form);
	}

}
