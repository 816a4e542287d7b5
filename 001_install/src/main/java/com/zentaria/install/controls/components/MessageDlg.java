/*
 * Shows a modal warning dialog carrying either a translated message or an exception's text plus
 * its parameters, and returns whether OK was pressed. Every public entry point goes through
 * runDialog, which builds the dialog. The constructor fills the content, sizes the scrollable
 * text, makes the window resizable and shows it centred. Static flags shared by all dialogs
 * control beeping, a details setting and a stored title.
 */
package com.zentaria.install.controls.components;

import com.zentaria.install.FlInstException;
import com.zentaria.install.LocaleManager;
import com.zentaria.install.controls.widgets.FlButtonPanel;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlImageIcon;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.install.controls.widgets.FlModalDialog;
import com.zentaria.install.controls.widgets.FlTextArea;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

public class MessageDlg extends FlModalDialog {
	private static final int MAX_WIDTH = 640;
	private static final int SCROLL_HEIGHT_THRESHOLD = 200;
	private static final int MAX_HEIGHT = 200;
	private static final int MIN_HEIGHT = 40;
	private static final Icon WARNING_ICON = new FlImageIcon("msg_warning");
	private static final Font LABEL_FONT = UIManager.getFont("Label.font");
	private static boolean beepEnabled = true;
	private static boolean showDetails = false;
	private boolean answer;
	private static String title;

	public static void showMessage(JFrame parent, String string) {
		// A parent frame is required here; a null parent throws before any dialog is built.
		showModal(parent, string, null);
	}

	public static void showException(JFrame parent, FlInstException e) {
		showModal(parent, null, e);
	}

	public static void showException(FlInstException e) {
		// Without a parent the JDialog constructor is used with a null owner.
		runDialog(null, null, e);
	}

	private static boolean showModal(JFrame parent, String string, FlInstException e) {
		if (parent == null) {
			throw new RuntimeException("Parent frame is null.");
		}
		return runDialog(parent, string, e);
	}

	private static boolean runDialog(JFrame parent, String string, FlInstException e) {
		// When both are given the message wins, because setContent checks the string first.
		if ((string == null) && (e == null)) {
			throw new RuntimeException("Message and exception are null.");
		} else {
			MessageDlg dlg = createDialog(parent, string, e);
			// The answer stays false unless OK went through isOkAllowed.
			return dlg.getAnswer();
		}
	}

	private static MessageDlg createDialog(JFrame parent, String string, FlInstException e) {
		return parent == null ? new MessageDlg((JDialog) null, string, e) :
			new MessageDlg(parent, string, e);
	}

	private MessageDlg(JFrame parent, String string, FlInstException e) {
		super(parent, "message", "ZENTARIA");
		setContent(string, e);
	}

	private MessageDlg(JDialog parent, String string, FlInstException e) {
		super(parent, "message", "ZENTARIA");
		setContent(string, e);
	}

	private void setContent(String string, FlInstException e) {
		// Exactly one of the two texts is shown, chosen by whether a message string was passed.
		if (string == null) {
			setExceptionText(e);
		} else {
			setMessageText(string);
		}

		refreshControls();
		makeResizable();
		showCentered();
	}

	private void setMessageText(String message) {
		buildContent(WARNING_ICON, LocaleManager.translateError(message));
	}

	private void setExceptionText(FlInstException ex) {
		buildContent(getIcon(ex), buildDetails(ex));
	}

	private static int maxLineLength(String string) {
		// Splitting on either character alone leaves empty pieces for CRLF endings; they do not
		// change the maximum.
		String[] lines = string.split("[\n\r]");
		int maxlen = 0;

		for (String l : lines) {
			maxlen = Math.max(maxlen, l.length());
		}

		return maxlen;
	}

	private void buildContent(Icon icon, String text) {
		FlGridBagPanel root = this.getMainPanel();
		FlGridBagPanel holder = new FlGridBagPanel();
		FlGridBagPanel textHolder = new FlGridBagPanel();
		FlButtonPanel buttons = this.addButtonPanel(new String[]{"OK"},
				new String[]{"ok"},0);
		FlTextArea textArea = new FlTextArea();
		JScrollPane scrollPane = new JScrollPane(textArea);
		scrollPane.setBorder(null);
		textArea.setText(text);
		// Keeps a long text scrolled to its start instead of its end.
		textArea.setCaretPosition(0);
		textArea.setEditable(false);
		textArea.setFont(LABEL_FONT);
		// Text with any line longer than 90 characters is wrapped at word boundaries to 90
		// columns.
		if (maxLineLength(text) > 90) {
			textArea.setColumns(90);
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
		}

		Dimension textPreferredSize = scrollPane.getPreferredSize();
		if (textPreferredSize.height + 10 > 200) {
			// The size is measured with the bars shown so room is left for them, then both
			// policies return to as-needed.
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		}

		if (textPreferredSize.width + 10 > 640) {
			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		}

		Dimension newPreferred = scrollPane.getPreferredSize();
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Width is clamped to 200 to 640 and height to 40 to 200, after 10 pixels of padding. For
		// a 300 by 500 text, if the forced vertical bar adds 15 pixels, the result is 325 by 200.
		Dimension size = new Dimension(Math.min(640,Math.max(200,newPreferred.width + 10)),Math.min(200,Math.max(40,newPreferred.height + 10)));
		scrollPane.setMinimumSize(size);
		scrollPane.setPreferredSize(size);
		holder.addVerticalStrut(0,0);
		holder.addComponent(new FlLabel(icon),1,0);
		holder.addVerticalSpacer(2,0);
		holder.setAnchor(GridBagConstraints.EAST);
		holder.addComponent(buttons, 3, 0, 1, 5);
		holder.addHorizontalStrut(1,1);
		holder.addHorizontalStrut(1,3);
		textHolder.setFill(GridBagConstraints.BOTH);
		textHolder.addComponent(scrollPane,0,0);
		holder.setFill(GridBagConstraints.BOTH);
		// The very large weights make the text area absorb extra space when the resizable dialog
		// is enlarged.
		holder.setWeights(100000.0F, 100000.0F);
		holder.addComponent(textHolder,1,2,2,1);
		root.setFill(GridBagConstraints.BOTH);
		root.setWeights(10.0F, 10.0F);
		root.addComponent(holder,0,0);
	}

	private void makeResizable()
	{
		setResizable(true);
	}

	@Override
	protected void onShow() {
		// The beep happens on each show while the shared static flag is on.
		if (beepEnabled) {
			Toolkit.getDefaultToolkit().beep();
		}
	}

	@Override
	public void windowActivated(WindowEvent arg0)
	{

	}

	@Override
	protected boolean isOkAllowed(ActionEvent e) {
		// Pressing OK records the answer and lets the dialog proceed.
		answer = true;
		return true;
	}

	private boolean getAnswer() {
		return answer;
	}

	private Icon getIcon(FlInstException e) {
		// The same warning icon is returned for every exception.
		return WARNING_ICON;
	}

	private static String buildDetails(FlInstException e) {
		StringBuilder sb = new StringBuilder();
		sb.append(e.getLocalizedMessage());

		for (String[] p : e.getParameters()) {
			// Each parameter adds a line of the form "name: value", taken from its first two
			// entries; a message "Copy failed" with {"file","a.txt"} gives "Copy failed\nfile:
			// a.txt".
			sb.append('\n').append(p[0]).append(": ").append(p[1]);
		}

		return sb.toString();
	}

	public static boolean isBeepEnabled() {
		return beepEnabled;
	}

	public static void setBeepEnabled(boolean b) {
		beepEnabled = b;
	}

	public static void setShowDetails(boolean b) {
		MessageDlg.showDetails = b;
	}

	public static boolean isShowDetails() {
		return showDetails;
	}

	public static String getDialogTitle() {
		return title;
	}

	public static void initDialog(String title)
	{
		// Stored statically, so every later call of getDialogTitle returns this title.
		MessageDlg.title = title;
	}
}
