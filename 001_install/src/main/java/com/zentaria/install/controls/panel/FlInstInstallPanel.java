package com.zentaria.install.controls.panel;

import com.zentaria.install.FlInstallRegistry;
import com.zentaria.install.FlInstallSet;
import com.zentaria.install.FlInstallUtil;
import com.zentaria.install.FlInstaller;
import com.zentaria.install.InstallUtil;
import com.zentaria.install.LicenseManager;
import com.zentaria.install.LocaleManager;
import com.zentaria.install.UpdateInstaller;
import com.zentaria.install.controls.widgets.FlGridBagPanel;
import com.zentaria.install.controls.widgets.FlImageIcon;
import com.zentaria.install.controls.widgets.FlLabel;
import com.zentaria.install.controls.widgets.util.LookAndFeelUtils;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.classes.FlStringList;
import com.zentaria.util.classes.FlVersion;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.logger.FlLogger;
import com.zentaria.util.methods.FlFileUtil;
import com.zentaria.util.methods.FlLocale;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Install panel where the installation is started and in which the progress is displayed.
 */
public class FlInstInstallPanel extends FlInstInstallPanelCommon {

	protected FlGridBagPanel taskPanel;
	private Font labelFont;
	private Font boldLabelFont;
	private final Map<TaskEntry, FlLabel> highLightInfo = new HashMap<>();
	private FlLabel currentLabel = null;
	/** Line below the task list that tells an update was found, created when first needed. */
	private FlLabel updateLabel = null;
	
	/**
	 * Creates the panel for installing files.
	 *
	 * @param mainPanel 
	 */
	public FlInstInstallPanel(FlInstallerMainPanel mainPanel) {
		super(mainPanel);
	}
	
	/**
	 * @see FlInstallerPanel#buildContent(boolean)
	 *
	 * @param didInstall
	 */
	@Override
	public boolean buildContent(boolean didInstall) {	

            // This runs on every build, so Back stays disabled in update mode.
            if (getInstallerMode() == FlInstaller.Mode.UPDATE) {
                // [Back] is not allowed in update mode.
                mainPanel.getButton("back").setEnabled(false);
            }	
            
            if (didInstall) {
               createProgressWidgets();
            } 
            
            // Populate the "list of tasks".
            List<TaskEntry> taskList = this.buildTaskList();
            // populateTaskList needs taskPanel, which only createProgressWidgets assigns.
            populateTaskList(taskList);

            return true;
	}

    	
        /**
         * Creates the progress widgets and the scrollable list of tasks.
         */
       
    @Override
    public void createProgressWidgets() {
        super.createProgressWidgets();
        
		// The icon to display when installing normally.
		Image femIcon = new FlImageIcon("modnav_femlab", "png").getImage();
		// The icon to display when installing server.
		Image serverIcon = new FlImageIcon("modnav_server", "png").getImage();
		Image billIcon = (getInstaller().isInstallServer()) ? serverIcon : femIcon;

		// Create a scrollpane in which to display the tasks.
		taskPanel = new FlGridBagPanel();
		JScrollPane scrollPane = new JScrollPane(taskPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// The small preferred size is a floor. The large weights below let the scroll pane take
		// all extra space, and resetWeights keeps later components from inheriting them.
		scrollPane.setPreferredSize(new Dimension(110, 100));
		scrollPane.getVerticalScrollBar().setUnitIncrement(17);

		Border scrollBorder = BorderFactory.createEtchedBorder();

		// Make the taskPanel widget fill the available space.
		setFill(GridBagConstraints.BOTH);
		setWeights(1000000f, 1000000f);
		addComponent(scrollPane, 1, 0, 10, 1);
		resetWeights();
		
		layoutBillboard(billIcon, scrollBorder, true);
    }    

	/**
	 * Update the task panel
	 *
	 * @param taskList A list of task entries
	 */
	private void populateTaskList(List<TaskEntry> taskList) {
		highLightInfo.clear();
		currentLabel = null;
		
		FlGridBagPanel listPanel = new FlGridBagPanel();

		// Section headings are drawn only when the list has removals or tasks from more than one
		// disc.
		final boolean uninstall = taskList.stream().anyMatch(e -> e.install == false);
		final boolean installMultipleDiscs = taskList.stream().anyMatch(e -> e.discNumber > 1);
		
		
		int row = 0; // Row index in listPanel. 
		int prevCol = 1;
		boolean uninstallDrawn = false; // True if "Uninstall" has already been drawn in the task list.
		// Starting at -2 makes the first install task always open a heading, even one with disc
		// number -1.
		int prevDiscNo = -2; // Disc number of the previously displayed install task.
		FlLabel prevLabel = null;  // The label in the previous row; prevLabel is used when several tasks are displayed on the 
                                           // same line.
                String prevLabelText = null; // Text of prevLabel, or null if a section heading was drawn after it.

                
		for (TaskEntry entry : taskList) {
			if (!entry.install) {
				if (!uninstallDrawn) {
					listPanel.addComponent(updateDetail("Uninstall"), row++, prevCol);
					uninstallDrawn = true;
					prevLabelText = null;
				}
			} else if (uninstall || installMultipleDiscs) {
				if (entry.discNumber != prevDiscNo) {
					// Disc number -1 gets the plain "Install" heading.
					if (entry.discNumber == -1) {
						listPanel.addComponent(updateDetail("Install"), row++, prevCol);
					} else {
						listPanel.addComponent(updateDetail("Install_from_disc_X#" + entry.discNumber), row++, prevCol);
					}
					prevDiscNo = entry.discNumber;
					prevLabelText = null;
				}
			}

			if (!entry.displayName.isEmpty()) {

				// Consecutive entries with the same display name share one label. Resetting
				// prevLabelText after a heading forces a new label below it.
				if (prevLabelText == null || !prevLabelText.equals(entry.displayName)) {
					prevLabel = new FlLabel("#"+entry.displayName);
					listPanel.addComponent(prevLabel, row, prevCol);
					row ++;
					prevLabelText = entry.displayName;
				}
				// Entries with an empty display name get no label and are never highlighted.
				highLightInfo.put(entry, prevLabel);
			}


		}

		taskPanel.removeAll();
		taskPanel.addComponent(listPanel, 0, 1);
		taskPanel.invalidate();
		taskPanel.validate();		
		// Fonts are set only when at least one label exists, and until then setCurrentTask does
		// nothing. All labels are built alike, so any one gives the font.
		if (!highLightInfo.isEmpty()) {
			FlLabel firstLabel = highLightInfo.values().stream().findAny().get();
			labelFont = firstLabel.getFont();
			boldLabelFont = LookAndFeelUtils.deriveFont(labelFont, Font.BOLD, labelFont.getSize());
			labelFontMetrics = firstLabel.getFontMetrics(labelFont);
		}

	}

	/**
	 * Create a disabled section label of the form '#- text - ' with the translated text.
	 *
	 * @param label
	 * @return The new label.
	 */
	private FlLabel updateDetail(String label) {
		String detail = "#- " + LocaleManager.translate(label) + " - ";
		FlLabel lab = new FlLabel(detail);
		lab.setEnabled(false);
		return lab;
	}
	
	@Override
	protected void setCurrentTask(TaskEntry currentTask, boolean setTaskStarted) {
		if (labelFont != null && boldLabelFont != null) {
			FlLabel label = highLightInfo.get(currentTask);
			// With setTaskStarted and no label for the task, the previous highlight is still
			// cleared.
			if (label != null || setTaskStarted) {
				// Swing changes run on the event thread, and the label is captured for the lambda.
				SwingUtilities.invokeLater(() -> {
					if (currentLabel != label) {
						if (currentLabel != null) {
							// The previous task label returns to the normal font and is disabled,
							// which greys out finished tasks.
							currentLabel.setFont(labelFont);
							currentLabel.setEnabled(false);
						}
						if (label != null) {
							label.setFont(boldLabelFont);
						}
						currentLabel = label;
					}
				});
			}
		}
	}
	


	@Override
	protected void onTaskListReady(List<TaskEntry> taskList) {
	}

	/**
	 * Shows or hides the line below the task list telling that an update is available for the
	 * installation just made.
	 */
	public void setUpdateAvailable(boolean available) {
		if (updateLabel == null) {
			updateLabel = new FlLabel("An_update_is_available");
		}
		// populateTaskList empties the task panel, so the line is put back after a new list.
		if (updateLabel.getParent() != taskPanel) {
			taskPanel.addComponent(updateLabel, 1, 1);
		}
		updateLabel.setVisible(available);
		taskPanel.revalidate();
	}


	@Override
	public String getPanelId() {
		return "install";
	}

	@Override
	public String getNextButtonAction() {
		return "install";
	}

	@Override
	public String[] getButtonNames() {
		return new String[] {"product_information", "back", "install", "cancel"};
	}

	/**
	 * Asks the update server whether an update is available for the installed version.
	 *
	 * @return True if an update is available.
	 */
	private boolean isUpdateAvailable() {
		// Modes other than new and change-features report no update, and path.update is left
		// unchanged.
		FlInstallRegistry reg = getRegistry();
		if (getInstallerMode() == FlInstaller.Mode.NEW) {
			reg.setString("path.update", reg.getString("path.installation"));
		} else if (getInstallerMode() == FlInstaller.Mode.CHANGEFEATURES) {
			reg.setString("path.update", reg.getString("path.old.installation"));
		} else {
			return false;
		}

		FlVersion currentVersion = FlVersion.currentVersion();
		String name = currentVersion.name();
		name = name.substring(name.lastIndexOf(' ') + 1, name.length());
		name += "." + currentVersion.major() + "." + currentVersion.build();

		LicenseManager.LicenseProvider licData = getInstaller().getLicenseData();
		if (licData == null) {
			return false;
		}

		String license = licData.getLicenseNumber(reg.getString("license.licno"));
		String vsn = licData.getLicenseValue(license);
		String darch = SystemUtil.getArchName().toLowerCase(Locale.ENGLISH);		
		// The last selected architecture in archNames order wins. If none is selected, the
		// lower-cased system architecture is kept.
		for (String element : InstallUtil.architectures) {
			if (reg.getBoolean("arch." + element)) {
				darch = element;
			}
		}
		String sarch = "";
		// Find out what update server to use.
		String modelUrl = UpdateInstaller.getModelUpdateUrl();

		// Compose the link to the update check.
		String dlmodellink = modelUrl + "/update/software/check/";
		String params = "";
		String tag = "";
		if (System.getProperty("cs.updatetest") != null) {
			tag = "&auto=1";
		}
		// params and sarch are empty, so the query starts "?&ca=" and sends an empty "sa".
		dlmodellink += "?" + params + "&ca=" + darch + "&sa=" + sarch + "&v=" + name + "&vs=" + vsn + tag;
		try {
			String resultFname = SystemUtil.getTempFilePath(".txt");

			// The answer is read from the downloaded file, and the returned string only signals
			// success.
			String result = fetchSingleResult(new String[]{dlmodellink}, new String[]{resultFname}, 0);
			if (result == null) {
				return false;
			}

			String[] res;
			File resultFile = new File(resultFname);
			res = FlFileUtil.readLines(resultFile);
			resultFile.delete();
			// Exactly one line reading "yes" means an update exists. Anything else, including an
			// empty file, means none.
			if (res.length != 1) {
				return false;
			}

			if (!"yes".equals(res[0])) {
				return false;
			}
			// The second request adds the license, and "vs" then appears twice in the query.
			dlmodellink += "&l=" + license + "&vs=" + vsn;
			if (!downloadLink(dlmodellink)) {
				return false;
			}
		} catch (IOException e) {
			return false;
		}

		return true;
	}


	/**
	 * Download the given link into a temporary file.
	 *
	 * @param linkfileUrl Link to download.
	 *
	 * @return False if the download gave no result, otherwise true.
	 */
	private boolean downloadLink(String linkfileUrl) {
		String tmpfile;
		try {
			tmpfile = SystemUtil.getTempFilePath(".txt");
		} catch (IOException e) {
			// FlException is unchecked here, and isDone catches it as a failed check.
			throw new FlException(e);
		}

		String result;
		result = fetchSingleResult(new String[]{linkfileUrl}, new String[]{tmpfile}, 0);
		new File(tmpfile).delete();
		if (result == null) {
			return false;
		}
		return true;
	}

	/**
	 * Fetch the first of the urls as the result or null if this fails.
	 *
	 * @param urls
	 * @param destFnames
	 * @param logQuiet
	 *
	 * @return The single result (or null if there is more than one result or if the result is otherwise non-unique).
	 */
	private String fetchSingleResult(String[] urls, String[] destFnames, int logQuiet) {
		FlStringList pagelist = new FlStringList();
		File[] destFiles = new File[destFnames.length];
		for (int ii=0; ii<destFiles.length; ii++) {
			destFiles[ii] = new File(destFnames[ii]);
		}
		FlStringList dres = downloadFiles(urls, destFiles, logQuiet);
		pagelist.add(dres.toArray());
		// With downloadFiles, two entries come back only when the server sent an error message
		// together with an info URL. That case, or an empty list, gives null.
		if (pagelist.size() == 0) {
			return null;
		} else if (pagelist.size() == 1) {
			return pagelist.get(0);
		} else {
			// Not unique.
			return null;
		}
	}




	/**
	 * If the registry option "options.checkupdatepostinstall" is set, check for updates and run the update setup
	 * when an update is available.
	 */
	@Override
	protected boolean isDone() {
		// Any exception from the check is logged as a warning and treated as no update.
		FlInstallRegistry reg = getRegistry();
		if (reg.getBoolean("options.checkupdatepostinstall")) {

			try {
				if (!isUpdateAvailable()) {
					return false;
				}
				setUpdateAvailable(true);
				mainPanel.runUpdateSetup();
				return true;
			} catch (Exception e) {
				String errText = "Failed to check for updates\n - " + e.toString();
				FlInstallUtil.logWarning(errText);
				FlLogger.log("Failed to check for updates", e);
				return false;
			}
		} else {
			return false;
		}
	}
	
	
    public FlStringList downloadFiles(String[] urls, File[] destFnames, int quiet) {

        // The last X-Info-Url seen across all URLs is kept, or "" if none was sent.
        String infoUrl = "";
        // Loop over all the input URLs and download each of them into separate files.
        for (int jj=0; jj<urls.length; jj++) {

            FileOutputStream out = null;
            InputStream inp = null;

            try {
                HttpURLConnection con = FlInstallUtil.openConnection(urls[jj], null);

                // Check the headers for potential server errors.
                Map<String,List<String>> headers = con.getHeaderFields();

                // The IOException is caught below, and an empty list is returned.
                if (headers == null) {
                    throw new IOException(FlLocale.getString("Unable_to_connect_to_the_download_service"));
                }

                // Remember the X-Info-Url header if it exists; it is returned as the result.
                final String INFO_URL_HEADER = "X-Info-Url";
                String infoUrlValue = null;
                if (headers.containsKey(INFO_URL_HEADER)) {
                    infoUrlValue = headers.get(INFO_URL_HEADER).get(0);
                    infoUrl = infoUrlValue;
                }

                final String ERROR_MESSAGE_HEADER = "X-Error-Message";
                if (headers.containsKey(ERROR_MESSAGE_HEADER)) {
                    // An error header without an info URL aborts the whole method. With an info
                    // URL, the pair is returned at once and the remaining URLs are skipped.
                    if (infoUrlValue == null) {
                        throw new FlException(headers.get(ERROR_MESSAGE_HEADER).get(0));
                    } else {
                        FlStringList pagelist2 = new FlStringList();
                        pagelist2.add(headers.get(ERROR_MESSAGE_HEADER).get(0));
                        pagelist2.add(infoUrlValue);
                        return pagelist2;
                    }
                }

                // Check the response code.
                int code = con.getResponseCode();
                String msg  = con.getResponseMessage();
                // Only 200 and 403 go on to the download. Other codes become an IOException, which
                // is caught below and gives an empty list.
                if (code != 200 && code != 403) {
                    String err;
                    switch (code) {
                    case HttpURLConnection.HTTP_NOT_FOUND:
                         err = "Unable_to_connect_to_the_download_service";
                         break;
                    case HttpURLConnection.HTTP_FORBIDDEN:
                         err = "Not_authorized_to_access_the_download_service";
                         break;
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                         err = "There_was_a_problem_with_the_download_server";
                         break;
                     default:
                         err = "#" + msg;
                    }
                    throw new IOException(FlLocale.getString(err));
                }

                // The body is read up to Content-Length, so the server must send it. An unknown
                // length (-1) ends in the corrupted-file error.
                int clen = con.getContentLength();
                out = new FileOutputStream(destFnames[jj], false);

                int curLen = 0;
                byte[] buffer = new byte[4*4096];
                //get inputstream from connection
                inp = con.getInputStream();
                //Download the file, writing buffer to output stream

                while (curLen < clen) {
                    int len = inp.read(buffer);
                    if (len < 0) {
                        break;
                    }
                    out.write(buffer, 0, len);
                    curLen += len;
                }
                // A short body raises an FlException, which is not an IOException, so it leaves
                // the method instead of skipping the URL.
                if (curLen != clen) {
                    FlException ex = new FlException("The_downloaded_file_is_corrupted");
                    ex.addParameterPair("Length", curLen);
                    ex.addParameterPair("Expected_length", clen);
                    throw new FlException(ex);
                }

            } catch (UnknownHostException e) {
                throw new FlException("ZENTARIA_was_unable_to_connect_to_the_update_server._Please_try_again_later");
            } catch (MalformedURLException e) {
                throw new FlException("Malformed_url_X#" + urls[jj]);
            } catch(IOException e) {
                // Report the failed download with an empty list.
                return new FlStringList();
            } finally {
                // Errors while closing the streams are ignored.
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (inp != null) {
                        inp.close();
                    }
                } catch (IOException e) {
                }
            }
        }

        // The downloaded bodies stay in the files; only the info URL is returned.
        FlStringList pagelist = new FlStringList();
        pagelist.add(infoUrl);
        return pagelist;
    }

	@Override
	protected String getSetName(FlInstallSet set) {
		return set.getId();
	}


}
