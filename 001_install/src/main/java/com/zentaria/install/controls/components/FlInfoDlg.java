package com.zentaria.install.controls.components;

import com.zentaria.install.controls.widgets.FlButtonPanel;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlModalDialog;
import com.zentaria.install.controls.widgets.FlTextArea;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;

public class FlInfoDlg extends FlModalDialog {

	/**
	 * Optional search; when supplied, a button labelled by nextLabel() steps through matches in
	 * the text.
	 */
	public interface TextSearch {
		String nextLabel();

		/**
		 * Find the next match
		 *
		 * Search starting from startPos and return the [begin, end) indices of
		 * the next match. If there are no more matches, the begin index is -1.
		 */
		int[] findNext(String text, int startPos);
	}

	private TextSearch textSearch = null;

	public FlInfoDlg(JFrame parent, String name, String title, String message,
			boolean monospace) {
		// Defaults to a 12 by 42 text area with only a Close button.
		this(parent, name, title, message, 12, 42, monospace, null);
	}

	public FlInfoDlg(JFrame parent, String name, String title, String message,
			int nRows, int nCols, boolean monospaceFont, TextSearch searcher) {
		super(parent, name, title);
		// Must be set before buildContent, which decides from it whether to add the search button.
		this.textSearch = searcher;
		buildContent(message, nRows, nCols, monospaceFont);
		refreshControls();
		setResizable(true);
		showCentered();
	}

	private void buildContent(String message, int nRows,
			int nCols, boolean monospaceFont) {
		FlGridBagPanel mp = getMainPanel();
		final FlTextArea area = new FlTextArea(nRows, nCols, monospaceFont);
		area.setEditable(false);
		area.setBackground(mp.getBackground());
		area.setText(message);
		JScrollPane scroller = new JScrollPane(area,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// Places the caret, and so the view, at the start of the message.
		area.setCaretPosition(0);
		mp.setWeights(1e6f, 1e6f);
		mp.addComponent(scroller, 0, 0, 1, 10, 1);
		mp.resetWeights();
		// Create button panel
		FlButtonPanel buttons = null;
		if (textSearch != null) {
			buttons = addButtonPanel(new String[] { textSearch.nextLabel(), "Close" },
									 new String[] { "gotonext", "cancel" }, 0);
			buttons.addActionListener2(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						String name = ((JComponent) event.getSource()).getName();
						if ("gotonext".equals(name)) {
							highlightNextMatch(area);
						}
					}
				});
		} else {
			buttons = addButtonPanel(new String[] { "Close" }, new String[] { "cancel" }, 0);
		}
		mp.setAnchor(GridBagConstraints.EAST);
		mp.addHorizontalSpacer(1, 0);
		mp.addComponent(buttons, 1, 1, 0);
	}

	/*
	 * Highlight the next occurrence of the search key
	 *
	 * Move the cursor to start of the match and change selection to match.
	 */
	private void highlightNextMatch(final FlTextArea area) {
		String text = area.getText();
		int startPos = area.getCaretPosition();
		final int[] match = textSearch.findNext(text, startPos);
		// A begin index of -1 means no further match; highlight and caret stay as they are.
		if (match[0] == -1) {
			// No further match
			return;
		}
		try {
			area.getHighlighter().removeAllHighlights();
			Color col = new Color(208, 225, 239);
			DefaultHighlighter.DefaultHighlightPainter p = new DefaultHighlighter.DefaultHighlightPainter(col);
			area.getHighlighter().addHighlight(match[0], match[1], p);
		} catch (BadLocationException e) {
		}
		// The caret goes to the match end now and back to its start later, so the match ends up
		// selected with the caret at its start.
		area.setCaretPosition(match[1]);
		// Move the caret back to the start of the match later, selecting the match.
		SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					area.moveCaretPosition(match[0]);
				}
			});
	}
}
