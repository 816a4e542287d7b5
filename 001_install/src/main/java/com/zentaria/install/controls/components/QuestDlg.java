/*
 * Shows a modal question dialog with a warning icon, one label per question line and a row of
 * Yes/No, Yes/No/Cancel or custom buttons. Each constructor stores its settings, builds the
 * controls, sets the default button and shows the dialog through initialize. The static ask
 * methods read the answer field right after construction. Button handlers record the pressed
 * button's name and map "yes" and "no" to an Answer, or record CANCEL through handleCancel, and
 * then dispose the dialog. On macOS the button order is reversed and the row is anchored to the
 * right.
 */
package com.zentaria.install.controls.components;

import com.zentaria.install.controls.widgets.FlButton;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlImageIcon;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.install.controls.widgets.FlModalDialog;
import com.zentaria.systemutils.SystemUtil;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class QuestDlg extends FlModalDialog {
	private static final FlImageIcon WARNING_ICON = new FlImageIcon("msg_warning");
	/**
	 * Chooses which button set buildButtons creates.
	 */
	private QuestDlg.QuestType type;
	private String[] customButtons;
	private String[] customTexts;
	private String[] question;
	/**
	 * Null until a handler sets it; a custom button whose name is not "yes" or "no" leaves it
	 * null.
	 */
	private QuestDlg.Answer answer;
	/**
	 * Name of the button that closed the dialog, set for the cancel path too; askCustom returns
	 * this.
	 */
	private String answerButton;
	private String defaultButton;

	private QuestDlg(JFrame parent, QuestDlg.QuestType type, String[] question, String defaultButton) {
		super(parent, "questdlg", "ZENTARIA");
		this.initialize(type, question, defaultButton);
	}

	private QuestDlg(JDialog parent, QuestDlg.QuestType type, String[] question, String defaultButton) {
		super(parent, "questdlg", "ZENTARIA");
		this.initialize(type, question, defaultButton);
	}

	public QuestDlg(JFrame parent, String[] question, String[] customButtons, String[] customTexts, String defaultButton) {
		super(parent, "questdlg", "ZENTARIA");
		// The custom arrays must be stored before initialize runs, because buildButtons reads them
		// for the CUSTOM type.
		this.customButtons = customButtons;
		this.customTexts = customTexts;
		this.initialize(QuestDlg.QuestType.CUSTOM, question, defaultButton);
	}

	private void initialize(QuestDlg.QuestType type, String[] question, String defaultButton) {
		this.type = type;
		this.question = question;
		this.defaultButton = defaultButton;
		this.buildButtons();
		this.refreshControls();
		// The default button is looked up by its name key; windowOpened repeats this and also
		// moves the focus.
		this.rootPane.setDefaultButton(this.getButton(defaultButton));
		this.showCentered();
	}

	private void buildButtons() {
		FlGridBagPanel panel = this.getMainPanel();
		// Despite its name, this counts question lines; for two lines the icon spans 3 cells and
		// the button panel goes at position 4.
		int buttonCount = this.question.length;
		panel.addComponent(new FlLabel(WARNING_ICON), 0, 0, buttonCount + 1, 1);

		for (int i = 0; i < buttonCount; ++i) {
			panel.addComponent(new FlLabel(this.question[i]), i, 1);
		}

		String[] buttonTexts = null;
		String[] nameKeys = null;
		switch (this.type) {
			case YESNOCANCEL:
				// The order is reversed on macOS so that Yes comes last; the name keys are
				// reversed with it so that each name stays paired with its own text.
				buttonTexts = SystemUtil.isMacOSX ? new String[]{"Cancel","No","Yes"} : new String[]{"Yes","No","Cancel"};
				nameKeys = SystemUtil.isMacOSX ? new String[]{"cancel","no","yes"} : new String[]{"yes","no","cancel"};
				break;
			case YESNO:
				buttonTexts = SystemUtil.isMacOSX ? new String[]{"No","Yes"} : new String[]{"Yes","No"};
				nameKeys = SystemUtil.isMacOSX ? new String[]{"no","yes"} : new String[]{"yes","no"};
				break;
			case CUSTOM:
				buttonTexts = this.customTexts;
				// Custom texts are the visible labels and custom buttons are the names that
				// handlers and the default-button lookup compare against.
				nameKeys = this.customButtons;
		}

		if (SystemUtil.isMacOSX) {
			panel.setAnchor(GridBagConstraints.EAST);
		} else {
			panel.setAnchor(GridBagConstraints.CENTER);
		}

		panel.addComponent(this.addButtonPanel(buttonTexts, nameKeys, 0), buttonCount + 2, 0, 1, 2);
	}

	@Override
	protected void handleCancel(ActionEvent e) {
		this.answer = QuestDlg.Answer.CANCEL;
		// The source is cast to FlButton, so the event must come from one of the dialog's buttons.
		this.answerButton = ((FlButton) e.getSource()).getName();
		this.dispose();
	}

	@Override
	protected void handleOther(ActionEvent e) {
		FlButton button = (FlButton) e.getSource();
		this.answerButton = button.getName();
		// Only the names "yes" and "no" produce an Answer; any other name is kept only in
		// answerButton.
		if (button.getName().equals("yes")) {
			this.answer = QuestDlg.Answer.YES;
		}

		if (button.getName().equals("no")) {
			this.answer = QuestDlg.Answer.NO;
		}

		this.dispose();
	}

	@Override
	public void windowOpened(WindowEvent we) {
		FlButton button = this.getButton(this.defaultButton);
		// The null check lets an unknown default name fall through without setting a default or
		// moving the focus.
		if (button != null) {
			this.rootPane.setDefaultButton(button);
			button.requestFocusInWindow();
		}

	}

	public static QuestDlg.Answer ask(JDialog parent, QuestDlg.QuestType type, String question, String defaultButton) {
		QuestDlg dlg = new QuestDlg(parent, type, new String[]{question},defaultButton);
		// The answer is read as soon as the constructor returns, and that constructor runs
		// showCentered.
		return dlg.answer;
	}

	public static QuestDlg.Answer ask(QuestDlg.QuestType type, String question, String defaultButton) {
		// Reaches askInternal with both parents null, so the JDialog constructor is used with a
		// null owner.
		return ask((JFrame) null, type, question, defaultButton);
	}

	public static QuestDlg.Answer ask(JFrame parent, QuestDlg.QuestType type, String question, String defaultButton) {
		return ask(parent, type, new String[]{question}, defaultButton);
	}

	public static QuestDlg.Answer ask(JFrame parent, QuestDlg.QuestType type, String[] question, String defaultButton) {
		// A non-null frame selects the JFrame constructor; otherwise the dialog parent is used,
		// even when it is null.
		return askInternal(parent, null, type, question, defaultButton);
	}

	public static String askCustom(JFrame parent, String[] question, String[] nameKeys, String[] labelKeys, String defaultButton) {
		// nameKeys become the button names and labelKeys the visible texts, so the returned value
		// is one of nameKeys.
		QuestDlg dlg = new QuestDlg(parent,question,nameKeys,labelKeys,defaultButton);
		return dlg.answerButton;
	}

	public static QuestDlg.Answer ask(JDialog parent, QuestDlg.QuestType type, String[] question, String defaultButton) {
		return askInternal(null, parent, type, question, defaultButton);
	}

	private static QuestDlg.Answer askInternal(JFrame parentFrame, JDialog parentDialog, QuestDlg.QuestType type, String[] question, String defaultButton) {
		QuestDlg dlg;
		if (parentFrame == null) {
			dlg = new QuestDlg(parentDialog, type, question, defaultButton);
		} else {
			dlg = new QuestDlg(parentFrame, type, question, defaultButton);
		}
		return dlg.answer;
	}

	/**
	 * Result of the Yes/No and Yes/No/Cancel dialogs; custom dialogs report through the button
	 * name instead.
	 */
	public static enum Answer {
		YES,
		NO,
		CANCEL;
	}

	/**
	 * Selects the button set; CUSTOM is used only by the public custom constructor.
	 */
	public static enum QuestType {
		YESNOCANCEL,
		YESNO,
		CUSTOM;
	}
}
