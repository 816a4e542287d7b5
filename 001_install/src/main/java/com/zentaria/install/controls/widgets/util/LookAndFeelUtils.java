/*
 * Static helpers that install a Swing look and feel, adjust its default fonts, and keep colors and
 * fonts from the UI defaults in public static fields for other widgets to read. applyLookAndFeel
 * is what fills those fields, so the color fields and htmlColorPrefix stay null until it has run.
 * Other helpers size components alike, decide enabled state through a parent FlPanel, post button
 * updates to the event thread, and walk container trees to map named components and query
 * NamedWidget change state.
 */
package com.zentaria.install.controls.widgets.util;

import com.zentaria.install.LocaleManager;
import com.zentaria.install.controls.widgets.FlButton;
import com.zentaria.install.controls.widgets.FlPanel;
import com.zentaria.install.controls.widgets.FlTextField;
import com.zentaria.install.controls.widgets.NamedWidget;
import com.zentaria.systemutils.SystemUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;

public class LookAndFeelUtils {
	public static final String WINDOWS_LOOK_AND_FEEL = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
	public static final String CROSS_PLATFORM_LOOK_AND_FEEL;
	public static final String MOTIF_LOOK_AND_FEEL = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
	public static final String MAC_LOOK_AND_FEEL = "com.sun.java.swing.plaf.mac.MacLookAndFeel";
	public static final String SYSTEM_LOOK_AND_FEEL;
	public static Color foreground;
	public static Color textFieldBackground;
	public static String htmlColorPrefix;
	public static Color inactiveForeground;
	public static Color scrollPaneBackground;
	public static Color toolTipBackground;
	public static Color comboBoxBackground;
	public static Color listBackground;
	public static Color internalFrameTitleBackground;
	public static Font labelFont;
	public static Font courierFont;
	/**
	 * Set by the first applyLookAndFeel call even if installing fails, so applyLookAndFeelOnce
	 * acts once per class load.
	 */
	private static boolean initialized;

	public static void applyLookAndFeelOnce(String newLookAndFeelName) {
		applyLookAndFeel(newLookAndFeelName, false);
	}

	public static void applyLookAndFeel(String newLookAndFeelName, boolean allowIncremental) {
		if (allowIncremental || !initialized) {
			initialized = true;

			try {
				// A failed install is ignored, and the rest runs against whatever look and feel is
				// current.
				UIManager.setLookAndFeel(newLookAndFeelName);
			} catch (Exception ignored) {
			}

			if (UIManager.getLookAndFeel().getName().equalsIgnoreCase("windows")) {
				Font menuFont = UIManager.getFont("Menu.font");
				labelFont = UIManager.getFont("Label.font");
				FontRenderContext frc = new FontRenderContext(new AffineTransform(), false, false);
				float menuHeight = menuFont.getLineMetrics("a", frc).getHeight();
				float labelHeight = labelFont.getLineMetrics("a", frc).getHeight();
				// Oversized label font: use the menu font for all common components
				if ((double) labelHeight > (double) menuHeight * 1.5) {
					String[] newKeys = new String[]{"Menu", "MenuItem", "CheckBoxMenuItem", "RadioButtonMenuItem", "PopupMenu", "Button", "ToggleButton", "RadioButton", "CheckBox", "ComboBox", "TitledBorder", "TabbedPane", "TextField", "TextArea", "PasswordField", "Table", "TableHeader", "Tree", "List", "Label"};

					// A label line height of 24 against a menu height of 15 exceeds 22.5, so every
					// listed component font becomes the menu font.
					for (int i = 0; i < newKeys.length; ++i) {
						UIManager.put(newKeys[i] + ".font", menuFont);
					}

					// System properties record whether the substitution happened and which font
					// was chosen.
					System.getProperties().put("fl.fontfix", "on");
					System.getProperties().put("fl.labelfont", menuFont.toString());
				} else {
					try {
						// courierFont is assigned only in this branch; otherwise it keeps its
						// earlier value, possibly null.
						courierFont = new Font("Courier New", Font.PLAIN, 12);
					} catch (Throwable ignored) {
						courierFont = null;
					}

					System.getProperties().put("fl.fontfix", "off");
				}

				String fontInfo = labelFont == null ? "unknown" : labelFont.toString();
				System.getProperties().put("fl.initiallabelfont", fontInfo);
				UIManager.put("Table.selectionBackground", new ColorUIResource(160, 200, 250));
			} else {
				// Style 0 gives plain fonts; menu fonts keep the menu size, while the rest take
				// their family from Button.font or TextField.font.
				Font oldMenuFont = UIManager.getFont("Menu.font");
				int menuFontSize = oldMenuFont.getSize();
				FontUIResource newMenuFont = new FontUIResource(oldMenuFont.getName(), 0, menuFontSize);
				UIManager.put("Menu.font", newMenuFont);
				UIManager.put("MenuItem.font", newMenuFont);
				UIManager.put("RadioButtonMenuItem.font", newMenuFont);
				UIManager.put("CheckBoxMenuItem.font", newMenuFont);
				if (SystemUtil.isMacOSX) {
					// A 13-point menu font gives 10-point popup menus, labels, buttons and text
					// fields here, while the Menu fonts stay at 13.
					menuFontSize -= 3;
				}

				UIManager.put("PopupMenu.font", new FontUIResource(oldMenuFont.getName(), 0, menuFontSize));
				oldMenuFont = UIManager.getFont("Button.font");
				newMenuFont = new FontUIResource(oldMenuFont.getName(), 0, menuFontSize);
				UIManager.put("Label.font", newMenuFont);
				UIManager.put("Button.font", newMenuFont);
				UIManager.put("ToggleButton.font", newMenuFont);
				UIManager.put("RadioButton.font", newMenuFont);
				UIManager.put("CheckBox.font", newMenuFont);
				UIManager.put("ComboBox.font", newMenuFont);
				UIManager.put("List.font", newMenuFont);
				UIManager.put("TitledBorder.font", newMenuFont);
				UIManager.put("TabbedPane.font", newMenuFont);
				UIManager.put("Tree.font", newMenuFont);
				UIManager.put("Label.foreground", new ColorUIResource(0, 0, 0));
				UIManager.put("TitledBorder.titleColor", new ColorUIResource(0, 0, 0));
				oldMenuFont = UIManager.getFont("TextField.font");
				newMenuFont = new FontUIResource(oldMenuFont.getName(), 0, menuFontSize);
				UIManager.put("TextField.font", newMenuFont);
				UIManager.put("PasswordField.font", newMenuFont);
				UIManager.put("TextArea.font", newMenuFont);
			}

			toolTipBackground = UIManager.getColor("ToolTip.background");
			textFieldBackground = UIManager.getColor("TextField.background");
			Color selectionBackground = UIManager.getColor("TextField.selectionBackground");
			Color selectionForeground = UIManager.getColor("TextField.selectionForeground");
			// Opens an HTML body colored with the text-field selection colors, six hex digits
			// each; red 200, green 100, blue 50 gives c86432.
			htmlColorPrefix = "<html><body bgcolor=#" + toHexString(selectionBackground.getRed()) + toHexString(selectionBackground.getGreen()) + toHexString(selectionBackground.getBlue()) + " text=#" + toHexString(selectionForeground.getRed()) + toHexString(selectionForeground.getGreen()) + toHexString(selectionForeground.getBlue()) + ">";
			foreground = UIManager.getColor("TextField.foreground");
			inactiveForeground = UIManager.getColor("TextField.inactiveForeground");
			scrollPaneBackground = UIManager.getColor("ScrollPane.background");
			comboBoxBackground = UIManager.getColor("ComboBox.background");
			listBackground = UIManager.getColor("List.background");
			internalFrameTitleBackground = UIManager.getColor("InternalFrame.activeTitleBackground");
		}
	}

	// Two lowercase hex digits for the low byte of the value
	private static String toHexString(int toHexStringVal) {
		char[] ch = new char[2];
		// 200 splits into high nibble 12 and low nibble 8, giving 'c' and '8', so "c8".
		int b = toHexStringVal & 15;
		toHexStringVal = (toHexStringVal & 240) >> 4;
		if (toHexStringVal < 10) {
			ch[0] = (char) (48 + toHexStringVal);
		} else {
			ch[0] = (char) (97 + toHexStringVal - 10);
		}

		if (b < 10) {
			ch[1] = (char) (48 + b);
		} else {
			ch[1] = (char) (97 + b - 10);
		}

		return new String(ch);
	}

	public static void matchPreferredSizes(JComponent c1, JComponent c2) {
		Dimension size1 = c1.getPreferredSize();
		Dimension size2 = c2.getPreferredSize();
		Dimension common = new Dimension();
		// Both components get the larger width and the larger height; 80x20 and 60x30 both become
		// 80x30.
		double h = Math.max(size1.getHeight(), size2.getHeight());
		double w = Math.max(size1.getWidth(), size2.getWidth());
		common.setSize(w, h);
		c1.setPreferredSize(common);
		c2.setPreferredSize(common);
	}

	// A parent FlPanel may override the enabled state of its children
	public static boolean isEffectivelyEnabled(Component comp, boolean isSuperEnabled) {
		if (!isSuperEnabled) {
			return isSuperEnabled;
		} else {
			Container cp = comp.getParent();
			// Only a direct FlPanel parent is consulted, and only when it propagates; then its
			// state replaces this component's own true.
			if (cp != null && cp instanceof FlPanel) {
				FlPanel fp = (FlPanel) cp;
				if (fp.isPropagatesEnabled()) {
					return fp.isEnabled();
				}
			}

			return isSuperEnabled;
		}
	}

	public static void notifyFocusEvent(Component comp) {
		// Nothing happens when comp has no window or the focus owner is not an FlTextField;
		// otherwise that field gets a focus event whose opposite component is comp.
		Window w = SwingUtilities.getWindowAncestor(comp);
		if (w != null) {
			Component owner = w.getFocusOwner();
			if (owner instanceof FlTextField) {
				FlTextField textField = (FlTextField) owner;
				textField.handleFocusEvent(new FocusEvent(owner, 1005, false, comp));
			}
		}

	}

	public static void setEmptyIcon(JLabel lb) {
		// The icon loads no image and reports zero width, and the gap of 1 leaves one pixel before
		// the text.
		lb.setIcon(new ImageIcon(new byte[0]) {
			protected void loadImage(Image image) {
			}

			public int getIconWidth() {
				return 0;
			}
		});
		lb.setIconTextGap(1);
	}

	public static FontMetrics getFontMetrics2(Font font) {
		// A 1x1 off-screen image supplies a graphics context, so metrics are available without any
		// visible component.
		BufferedImage img = new BufferedImage(1, 1, 1);
		return img.getGraphics().getFontMetrics(font);
	}

	public static void setButtonText(final FlButton button, final String buttonText) {
		// Both button setters defer to the event dispatch thread, so callers on any thread see the
		// change later.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.setLocalizedText(buttonText);
			}
		});
	}

	public static void setButtonEnabled(final FlButton button, final boolean enabled) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.setEnabled(enabled);
			}
		});
	}

	public static Font deriveFont(Font oldFont, int style, float size) {
		return deriveCompatibleFont(oldFont, style, size, style, size);
	}

	public static Font deriveCompatibleFont(Font oldFont, int style, float size, int compatibleStyle, float compatibleSize) {
		// When LocaleManager reports unlocked, the font is rebuilt in the Dialog family with the
		// compatible style and size truncated to a whole number; otherwise oldFont is derived.
		return LocaleManager.isUnlocked() ? new Font("Dialog", compatibleStyle, (int) compatibleSize) : oldFont.deriveFont(style, size);
	}

	public static void printLookAndFeelDefaults(String[] args) {
		UIDefaults uidefaults = UIManager.getLookAndFeelDefaults();
		Object[] keys = uidefaults.keySet().toArray();

		for (int i = 0; i < keys.length; ++i) {
			System.out.println(keys[i] + ": " + uidefaults.get(keys[i]));
		}

	}

	/**
	 * The duplicate check runs before the prefix filter, so with unique names required, a ComboBox
	 * or Spinner name already present still throws. Unnamed and prefix-filtered components are not
	 * stored, but their children are still searched.
	 */
	public static void collectNamedComponents(Container parent, Map<String, Component> componentMap, boolean isNamesUnique) {
		Component[] components = parent.getComponents();

		for (int iComponent = 0; iComponent < components.length; ++iComponent) {
			if (components[iComponent] instanceof Container) {
				Container childContainer = (Container) components[iComponent];
				String componentName = components[iComponent].getName();
				if (componentMap.containsKey(componentName) && isNamesUnique) {
					throw new RuntimeException("Found two components with the same name (" + componentName + ")");
				}

				if (componentName != null && !componentName.startsWith("ComboBox") && !componentName.startsWith("Spinner")) {
					componentMap.put(componentName, components[iComponent]);
				}

				collectNamedComponents(childContainer, componentMap, isNamesUnique);
			}
		}

	}

	public static void markWidgetsUnchanged(Map<String, Component> widgetMap) {
		Iterator mapIterator = widgetMap.entrySet().iterator();

		while (mapIterator.hasNext()) {
			Map.Entry entry = (Map.Entry) mapIterator.next();
			Object object = entry.getValue();
			if (object instanceof NamedWidget) {
				((NamedWidget) object).markUnchanged();
			}
		}

	}

	/**
	 * Names come from each widget's getName rather than the map key, in the map's iteration order.
	 */
	public static String[] getChangedWidgetNames(Map<String, Component> widgetMap) {
		ArrayList pathList = new ArrayList();
		Iterator mapIterator = widgetMap.entrySet().iterator();

		while (mapIterator.hasNext()) {
			Map.Entry entry = (Map.Entry) mapIterator.next();
			Object object = entry.getValue();
			if (object instanceof NamedWidget) {
				NamedWidget widget = (NamedWidget) object;
				if (widget.isChanged()) {
					pathList.add(widget.getName());
				}
			}
		}

		return (String[]) pathList.toArray(new String[0]);
	}

	static {
		CROSS_PLATFORM_LOOK_AND_FEEL = UIManager.getCrossPlatformLookAndFeelClassName();
		SYSTEM_LOOK_AND_FEEL = UIManager.getSystemLookAndFeelClassName();

		initialized = false;
	}
}
