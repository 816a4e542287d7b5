/*
 * Base class for one installer wizard page, which builds its content, validates input and confirms
 * cancellation on behalf of the main panel that owns it. initialize compares the installer mode
 * with the mode the content was last built for, and either rebuilds from scratch or only
 * refreshes. After a successful build it may move on by itself in silent mode, or run onLoad. All
 * installer state is reached through mainPanel. A one-shot latch lets another thread wait until
 * the panel is first marked visible.
 */
package com.zentaria.install.controls.panel;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallSetGroup;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.FlInstaller.Mode;
import com.zentaria.install.controls.components.QuestDlg;
import com.zentaria.install.controls.events.TextInputListener;
import com.zentaria.install.controls.widgets.FlGridBagPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.JTextComponent;

public abstract class FlInstallerPanel extends FlGridBagPanel implements TextInputListener, ActionListener, FocusListener, TreeSelectionListener {
  protected FlInstallerMainPanel mainPanel;
  /**
   * The mode the content was last built for. NONE means it was never built or refreshPanel
   * invalidated it, and either case forces a full rebuild on the next initialize.
   */
  private Mode installerMode = Mode.NONE;
  /**
   * One-shot latch with count 1. It is never reset, so once markVisible has run, every later
   * awaitVisible returns true at once.
   */
  private final CountDownLatch panelVisibleWait = new CountDownLatch(1);

  public FlInstallerPanel(final String name, final FlInstallerMainPanel mainPanel) {
    super(name);
    this.mainPanel = mainPanel;
    // Top and bottom margins are twice the side margins, giving 12 px above and below and 6 px at
    // the sides.
    final int margin = 6;
    this.setBorder(BorderFactory.createEmptyBorder(2 * margin, margin, 2 * margin, margin));
  }

  public final boolean initialize() {
    FlInstallUtil.logInfo("Initializing installer panel '" + this.getName() + "'.");
    // Clears any feature panel registered with FlInstallSetGroup before this page builds.
    FlInstallSetGroup.setPanel((FlInstFeaturePanel) null);
    boolean success = false;
    // The content is rebuilt the first time and whenever the installer mode has changed.
    final boolean createPanel = this.installerMode == Mode.NONE || this.installerMode != this.getInstallerMode();
    // The mode is recorded before the build, so the next initialize compares against the mode used
    // now.
    this.installerMode = this.getInstallerMode();
    if (createPanel) {
      // Rebuild path: old components are dropped and controls are re-registered before
      // buildContent(true) builds the page from scratch. The other branch passes false, so
      // existing content is only refreshed.
      this.removeAll();
      this.registerControls();
      success = this.buildContent(true);
    }
    else {
      success = this.buildContent(false);
    }
    if (success) {
      FlInstallUtil.logInfo("Successfully initialized installer panel '" + this.getName() + "'.");
    }
    else {
      FlInstallUtil.logInfo("Failed to initialize installer panel '" + this.getName() + "'.");
    }
    // Both steps run only after a successful build. In silent mode advanceToNext only queues the
    // page change, so onLoad still runs in this same call.
    if (success) {
      this.runSilentIfNeeded();
      if (this.getInstaller().shouldRunOnLoad()) {
        this.onLoad();
      }
    }
    return success;
  }

  public abstract boolean buildContent(final boolean p0);

  /**
   * Builds the content again from the current data: at once when the panel is on screen,
   * otherwise on its next initialize, so the build's side effects run only once per showing.
   */
  public void refreshPanel() {
    if (this.isShowing()) {
      this.installerMode = this.getInstallerMode();
      this.removeAll();
      this.registerControls();
      this.buildContent(true);
      this.revalidate();
      this.repaint();
    }
    else {
      this.installerMode = Mode.NONE;
    }
  }

  /**
   * Adds the panel's own buttons and check boxes below its content, before the panel registers its
   * controls. A panel without any adds nothing.
   */
  protected void addButtons() {
  }

  public abstract String getPanelId();

  public String getNextButtonAction() {
    return "next";
  }

  public abstract String[] getButtonNames();

  public final void runSilentIfNeeded() {
    if (this.getInstaller().isSilent()) {
      FlInstallUtil.logInfo("Silent installation of panel '" + this.getName() + "'.");
      this.advanceToNext();
    }
  }

  public void advanceToNext() {
    // invokeLater runs the page change on the event thread after the current call, such as
    // initialize, has returned.
    SwingUtilities.invokeLater(() -> FlInstallerPanel.this.mainPanel.goToNextPanel());
  }

  public void onLoad() {
  }

  public final void activate() {
    this.onActivate();
  }

  public void onActivate() {
  }

  public final boolean isInputValid() {
    return this.validate2();
  }

  public abstract boolean validate2();

  public boolean allowBack() {
    return true;
  }

  /**
   * Returns true only for an explicit YES, and "no" is the default answer. In UPDATE mode the
   * dialog adds a line that cancelling does not uninstall the product.
   */
  public boolean confirmCancel() {
    if (this.getInstallerMode() == Mode.UPDATE) {
      if (QuestDlg.ask(this.mainPanel.getMainWindow(), QuestDlg.QuestType.YESNO, new String[]{"Do_you_want_to_cancel_installation_of_the_update_and_exit_the_installer", "Canceling_the_update_does_not_cause_ZENTARIA_to_get_uninstalled"}, "no") != QuestDlg.Answer.YES) {
        return false;
      }
    }
    else if (QuestDlg.ask(this.mainPanel.getMainWindow(), QuestDlg.QuestType.YESNO, new String[]{"Do_you_want_to_cancel_installation_and_exit_the_installer"}, "no") != QuestDlg.Answer.YES) {
      return false;
    }
    return true;
  }

  public void onLeave() {
  }

  public void actionPerformed(final ActionEvent action) {
  }

  public void valueChanged(final TreeSelectionEvent e) {
  }

  @Override
  public void onTextComponent(final JTextComponent component) {
  }

  public void focusGained(final FocusEvent e) {
  }

  public void focusLost(final FocusEvent e) {
  }

  public void onKeyEvent(final KeyEvent e) {
  }

  /**
   * Read from the installer on every call, so it always reflects the installer's current mode,
   * unlike the cached installerMode field.
   */
  public Mode getInstallerMode() {
    return this.mainPanel.installer.getInstallerMode();
  }

  public FlInstallRegistry getRegistry() {
    return this.mainPanel.installer.registry();
  }

  public FlInstaller getInstaller() {
    return this.mainPanel.installer;
  }

  public void onHide() {
  }

  public void markVisible() {
    this.panelVisibleWait.countDown();
  }

  /**
   * Returns false on timeout or interruption. A zero timeout only reports whether markVisible has
   * already run.
   */
  public boolean awaitVisible(final int millis) {
    try {
      if (millis >= 0) {
        return this.panelVisibleWait.await(millis, TimeUnit.MILLISECONDS);
      }
      // A negative timeout waits without limit.
      this.panelVisibleWait.await();
      return true;
    }
    catch (InterruptedException e) {
      return false;
    }
  }
}
