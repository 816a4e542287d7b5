/*
 * Represents one installable archive, described by FlInstallSetData, and carries it through
 * planning, download, unpacking, listing and removal. getActionType is the central decision: from
 * selection, installer mode, license filters, compiler categories, architecture and installed
 * state it picks one ActionType, and needsInstall, needsUninstall, isChanged and the static space
 * estimates recompute it on every call. Installed state lives in the exists, refreshing and
 * archiveSize fields, which only refreshState updates, so refreshState should run before planning.
 * download fetches the .isa, install unzips, untars and lists the name in isl.dat, and uninstall
 * deletes the files named in the set's .isl and unlists it; runtime copies under data/runtime are
 * handled alongside.
 */
package com.zentaria.install;

import com.zentaria.install.InstallSetType.CompilerCategory;
import com.zentaria.install.installsetdata.FlInstallSetData;
import com.zentaria.install.installsetdata.FlInstallSetData.RuntimeType;
import com.zentaria.install.installsetdata.FlInstallSetData.UnpackType;
import com.zentaria.install.installsetdata.LicenseFilter;
import com.zentaria.install.installsetdata.LocaleSupport;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.installer.ProgressListener;
import com.zentaria.util.installer.UserInteraction;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.CollectionUtil;
import com.zentaria.util.methods.FlFileUtil;
import com.zentaria.util.methods.FlStringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeSet;

//****************************************************************************
public class FlInstallSet implements Comparable {
     
    //------------------------------------------------------------------------
    public enum ActionType {
	/**
	 * getActionType starts from NONE but every branch overwrites it, so it never returns NONE.
	 */
	NONE,
	ADD,
	REMOVE,
	REPLACE,
	/**
	 * Returned for a set that stays as it is: an UPDATE-mode set with zero archive size, or an
	 * installed set whose reinstall conditions do not hold.
	 */
	LEAVEINSTALLED,
	LEAVENOTINSTALLED
    }
    
    //------------------------------------------------------------------------
    /**
     * DiskUsage
     * Peak and net disk usage of the pending changes.
     */
    public static class DiskUsage {
	
	//--------------------------------------------------------------------
	public DiskUsage(long peakBytes_, long netBytes_) {
	    // Both values are byte counts relative to the current disk state, as built by
	    // computeDiskUsage.
	    peakBytes = peakBytes_;
	    netBytes = netBytes_;
	}
	
	/**
	 * Highest running total reached while the changes are applied; computeDiskUsage starts it at
	 * 0, so it is never negative.
	 */
	public long peakBytes;
	/**
	 * Final change after all steps; negative when removals free more than additions take.
	 */
	public long netBytes;
	
	//--------------------------------------------------------------------
	public void copyFrom(DiskUsage other) {
	    // Copies both fields so an existing instance can be refreshed in place.
	    peakBytes = other.peakBytes;
	    netBytes = other.netBytes;
	}
	
    }

    //------------------------------------------------------------------------
    public String toString() {
        // Appends the installed flag and the architecture flag to the data's own text, ending with
        // a newline.
        return (data.toString() +
                " exist:" + exists + " validArch:" + validArch + "\n");
    }
    
    //------------------------------------------------------------------------
    FlInstallSet(String name_,
                 int priority_,
                 long archiveSize_,
                 long unpackedSize_,
                 String hash_,
                 FlInstallRegistry registry_) {
        // All size, priority and checksum data is held by the data object; the object itself only
        // keeps the flags computed or refreshed later.
        data = new FlInstallSetData(name_, priority_,
                                    archiveSize_, unpackedSize_, hash_);
            
        // Each entry of data.getFiles() is used here as a registry boolean key, not as a path.
        String[] files = data.getFiles();
        boolean flag = true;
        // With no keys the set is valid on every architecture; otherwise it is valid when at least
        // one key is true, e.g. keys k1 and k2 with only k2 true give true.
        if (files.length != 0) {
            flag = false;
            for (int i = 0; i < files.length; i++) {
                flag |= registry_.getBoolean(files[i]);
            }
        }
        validArch = flag;
    }
    
    //------------------------------------------------------------------------
    /**
     * compareInstallOrder
     * Compare install order for two install sets.
     */
    public int compareInstallOrder(FlInstallSet other) {
        // A null argument sorts before this set, so this compares as greater.
        if (other == null) {
            return 1;
        }
        
        final int i1 = getOrder();
        final int j1 = other.getOrder();
        int k = 0;
        
        if (i1 != j1) {
            // Lower priority numbers sort first: priorities 3 and 5 give -2, putting this set
            // ahead.
            k = i1 - j1;
        } else {
            // Equal priorities fall back to the type label, giving a stable total order for
            // Collections.sort in loadInstallSets.
            k = (getId()).compareTo(other.getId());
        }
        
        return k;
    }

    //------------------------------------------------------------------------
    /**
     * getName
     * Get name of installation set (excluding extension).
     */
    public String getName() {
        return data.getName();
    }

    //------------------------------------------------------------------------
    public void addToGroups(FlInstaller installer_) {
	// A set with several types is added to several groups, so a group's selection state can later
	// affect it through getCompilerCategories.
	InstallSetType typese[] = data.getTypes();

	for (int i = 0; i < typese.length; i++) {
	    installer_.getInstallSetGroup(typese[i]).addInstallSet(this);
	}
    }
    
    //------------------------------------------------------------------------
    /**
     * getId
     * Get id for installation set.
     */
    public String getId() {
        // Used as the tie-breaker in compareInstallOrder.
        return data.getTypeLabel();
    }

    //------------------------------------------------------------------------
    /**
     * needsInstall
     * Tells if this install set needs installing in the current installation.
     */
    public boolean needsInstall(FlInstaller installer_) {
        // True either for a full add or replace of the archive or for only copying its runtime
        // archive into data/runtime.
        if (isAddOrReplace(installer_) || needsRuntimeInstall(installer_)) {
            return true;
        }
        return false;
    }
    
    //------------------------------------------------------------------------
    /**
     * needsUninstall
     * Tells if this install set needs uninstalling in the current installation.
     */
    public boolean needsUninstall(FlInstaller installer_) {
        // True for a full remove or replace, or for only deleting the runtime copy.
        if (isRemoveOrReplace(installer_) || needsRuntimeUninstall(installer_)) {
            return true;
        }
        return false;
    }
    
    //------------------------------------------------------------------------
    public boolean isChanged(FlInstaller installer_) {
        // Unlike needsInstall and needsUninstall, runtime copies are ignored here; only the
        // archive action itself counts.
        if (isAddOrReplace(installer_) || isRemoveOrReplace(installer_)) {
            return true;
        } else {
            return false;
        }
    }
    
    //------------------------------------------------------------------------
    /**
     * isAddOrReplace
     * A flag saying if the installset is to be added or replaced.
     */
    private boolean isAddOrReplace(FlInstaller installer_) {
	// Recomputed on every call, so the answer follows the current registry, mode and group
	// selections.
	ActionType actiontype = getActionType(installer_);

	return actiontype == ActionType.ADD || actiontype == ActionType.REPLACE;
    }
    
    //------------------------------------------------------------------------
    /**
     * isRemoveOrReplace
     * Is the installset to be removed or replaced?
     */
    private boolean isRemoveOrReplace(FlInstaller installer_) {
	ActionType actiontype = getActionType(installer_);

	return actiontype == ActionType.REMOVE ||
	    actiontype == ActionType.REPLACE;
    }
    
    //------------------------------------------------------------------------
    /**
     * needsRuntimeInstall
     * Should the runtime version of the installation set be installed?
     */
    private boolean needsRuntimeInstall(FlInstaller installer_) {
        // Steps run in order: no runtime needed, or nothing to copy because the archive size is
        // zero, gives false.
        if (!needsRuntime(installer_)) return false;
        if (getArchiveSize() == 0) return false;
        // An already listed runtime copy is only copied again when repair is on or the installer
        // runs in UPDATE mode.
        if (isRuntimeListed(installer_)) {
            if (!installer_.registry().getBoolean("feature.repair") &&
                    !installer_.getInstallerMode().equals(FlInstaller.Mode.UPDATE)
                    ) return false;
        }
        return true;
    }
    
    //------------------------------------------------------------------------
    /**
     * needsRuntimeUninstall
     * Should the runtime version of the installation set be uninstalled?
     */
    private boolean needsRuntimeUninstall(FlInstaller installer_) {
        // Removal applies only when the runtime is no longer needed yet "<name>.runtime" is still
        // listed in isl.dat; zero-size sets never had a copy to remove.
        if (needsRuntime(installer_)) return false;
        if (getArchiveSize() == 0) return false;
        return isRuntimeListed(installer_);
    }
    
    //------------------------------------------------------------------------
    public boolean isLicensed(final FlInstallRegistry registry_,
			      final boolean allowEk_) {
	// Asks the data's license rules with a filter deciding each token: "ckl" needs a vendor,
	// "nockl" needs no vendor, other tokens pass when allowEk_ is set and the set is on Ek, and
	// otherwise the registry boolean "license.<token>" decides.
	return data.isAllowedBy(new LicenseFilter() {
		@Override
		public boolean accepts(String value_)  {
		    // These two vendor tokens are checked first, so allowEk_ never overrides them.
		    if ("ckl".equals(value_))  {
			return registry_.hasVendor();
		    } else if ("nockl".equals(value_)) {
			return !registry_.hasVendor();
		    } else if (allowEk_ && data.isOnEk()) {
			return true;
		    } else {
			// A token "abc", for example, is looked up as the key "license.abc".
			return registry_.
			    getBoolean(new StringBuilder().
				       append("license.").
				       append(value_).toString());
		    }
		}
	    });
    }

    //------------------------------------------------------------------------
    public boolean isReleaseOnly(final FlInstallRegistry registry_) {
	// Result is the negation of isAllowedBy under a filter that accepts the vendor tokens and any
	// license name whose LicenseType is not beta.
	return !data.isAllowedBy(new LicenseFilter() {
		@Override
		public boolean accepts(String value_) {
		    if ("ckl".equals(value_) || "nockl".equals(value_)) {
			return true;
		    } else {
			// Enum.valueOf throws IllegalArgumentException when the token is not a LicenseType
			// constant name.
			return !LicenseType.valueOf(value_).isBeta();
		    }
		}
	    });
    }

    //------------------------------------------------------------------------
    public boolean containsCompilerType() {
	// Despite the name, the test is whether any of the set's types is a shared documentation type
	// in InstallSetRegistry.
	InstallSetType[] typese = data.getTypes();
	InstallSetRegistry registry = InstallSetRegistry.getInstance();

	for (int i = 0; i < typese.length; i++){
	    if (registry.isSharedDoc(typese[i])) {
		return true;
	    }
	}
	
	return false;
    }

    //------------------------------------------------------------------------
    private EnumSet<CompilerCategory>  getCompilerCategories(FlInstaller installer_,
							     boolean checkFeature_,
							     boolean checkShared_) {
	// Builds the categories that give this set content; getActionType and needsRuntime then match
	// them against the unpack type.
	EnumSet<CompilerCategory> set = 
		EnumSet.noneOf(CompilerCategory.class);
	FlInstallRegistry registry = installer_.registry();
	FlInstallRegistry.DocType docType = registry.getDocType();
	FlInstallRegistry.AppType appType = registry.getAppType();

	// A set with a resource takes a separate path: it never uses its own types, only the language
	// and what the base sets do.
	if (data.getResource() != null) {

	    // With documentation turned off, or a resource for a language other than the current one,
	    // the set gets no categories and so no content.
	    if (docType == FlInstallRegistry.DocType.NO) {
		return set;
	    }
	    if (!LocaleManager.isCurrentLanguage(data.getResource())) {
		return set;
	    }
	    // CC_MPH is granted when any base set of shared documentation type is being added or
	    // replaced. Only sets with a null resource are asked, and those take the else branch, so
	    // the nested getActionType calls cannot recurse back here.
	    for (FlInstallSet installset: installer_.getInstallSets()) {
		if (installset.data.getResource() == null &&
		    installset.containsCompilerType() &&
		    installset.isAddOrReplace(installer_)) {
		    set.add(CompilerCategory.CC_MPH);
		    break;
		}
	    }	    
	} else {

	    // For a base set each type contributes its own compiler category when any of the rules
	    // below applies.
	    for (InstallSetType type: data.getTypes()) {
		CompilerCategory category = type.compilerCategory;
		
		// A selected group grants the category directly, but only when checkFeature_ holds, i.e.
		// runtime install or licensed in the callers.
		if (checkFeature_ &&
		    installer_.getInstallSetGroup(type).isSelected()) {
		    set.add(category);
		    continue;
		}
		   
		// The shared-type rules follow; none of them applies while uninstalling.
		InstallSetRegistry sregistry = InstallSetRegistry.getInstance();  
		// With docs or apps set to ALL, a shared type of the matching kind gets the category when
		// checkFeature_ holds or checkShared_ (release-only in the callers) is false. For example,
		// docType ALL, a shared doc type, unlicensed but not release-only still adds the category.
		if (installer_.getInstallerMode() != FlInstaller.Mode.UNINSTALL &&  
		    ((docType == FlInstallRegistry.DocType.ALL && 
		    sregistry.isSharedDoc(type)) && 
		     (checkFeature_ || !checkShared_) ||  
		    (appType == FlInstallRegistry.AppType.ALL && 
		    sregistry.isSharedModel(type)) && 
		    (checkFeature_ || !checkShared_) || 
			(appType == FlInstallRegistry.AppType.PREVIEW_ALL && 
				sregistry.isSharedPreview(type)) && 
			    (checkFeature_ || !checkShared_))) {
		    set.add(category);  
		} else if (checkFeature_ && 
			    (docType == FlInstallRegistry.DocType.SELECTED && 
			    sregistry.isSharedDoc(type) ||  
			    appType == FlInstallRegistry.AppType.SELECTED && 
			    sregistry.isSharedModel(type) || 
				appType == FlInstallRegistry.AppType.PREVIEW_SELECTED && 
				sregistry.isSharedPreview(type))) {  
		    // The first selected owner is enough; the loop stops there.
		    for (InstallSetType ty: sregistry.getOwners(type)) {  
			if (installer_.getInstallSetGroup(ty).isSelected()) {  
			    set.add(category);  
			    break;  
			}  
		    }  
		} 
	    }
	}

	return set;
    }
    
    //------------------------------------------------------------------------
    public ActionType getActionType(FlInstaller installer_) {
	// Each call decides from scratch; the first matching condition wins, in the order below.
	FlInstallRegistry registry = installer_.registry();
	ActionType actiontype_orig = ActionType.NONE;

	// Sets excluded for the current install kind (runtime, multiphysics, server) are never
	// touched.
	if (!isSelectedFor(installer_)) {
	    actiontype_orig = ActionType.LEAVENOTINSTALLED;
	} else if (installer_.getInstallerMode() ==
		   FlInstaller.Mode.UPDATE && getArchiveSize() == 0) {
	    actiontype_orig = ActionType.LEAVEINSTALLED;
	} else {
	    
	    // checkFeature_ is true for runtime installs or licensed sets (Ek not allowed here), and
	    // checkShared_ is the release-only flag.
	    EnumSet<CompilerCategory> set = 
		getCompilerCategories(installer_,
				      installer_.isInstallRuntime() ||
				      isLicensed(registry, false),
				      isReleaseOnly(registry));
	    boolean existsInEk = false;
	    boolean hasContent = false;
	    

            // When the runtime category applies, every unpack type except UT_NONE has content.
            if (set.contains(CompilerCategory.CC_RUNTIME)) {
                switch (getUnpackType()) {
                case UT_NONE:
                    hasContent = false;
                    break;
                    
                default:
                    hasContent = true;
                    break;
                }
            } else {
                // Otherwise runtime-only and empty sets have no content, and MPH and compiler sets
                // need their own category; an unpack type not named here keeps hasContent false.
                switch (getUnpackType()) {
                case UT_NONE:
                case UT_RUNTIME:
                    hasContent = false;
                    break;
                    
                case UT_MPH:
                    hasContent = set.contains(CompilerCategory.CC_MPH);
                    break;
                    
                case UT_COMPILER:
                    hasContent = set.contains(CompilerCategory.CC_COMPILER);
                    // Compiler sets skip the architecture check below.
                    existsInEk = true;
                    break;
                }
            }
            
            // Content is installed when the architecture is valid, the set is a compiler set, or
            // it is bundled on win64 outside a runtime install.
            if ((isValidArch() || existsInEk ||
		 (isWin64Only(registry) && !installer_.isInstallRuntime()) ) &&
		hasContent) {
                // A refreshing set goes to ADD even though it is installed, so install unpacks it
                // again.
                if (isInstalledBase() && !isRefreshing()) {
		    String docLocale = installer_.registry().
			getString("feature.doclocale");
                    // An installed set is replaced only on repair or, for shared documentation
                    // sets, when the configured doc locale is not the current one.
                    boolean needsReinstall = 
			(installer_.registry().getBoolean("feature.repair") ||
			 (containsCompilerType() && 
			  !LocaleSupport.isCurrentLocale(docLocale)));
                    actiontype_orig = needsReinstall ?
			ActionType.REPLACE : ActionType.LEAVEINSTALLED;
                } else {
                    actiontype_orig = ActionType.ADD;
                }
            } else {
		// Without content, an installed base set is removed; an absent one stays absent.
		actiontype_orig = isInstalledBase() ? ActionType.REMOVE : 
                    ActionType.LEAVENOTINSTALLED;
            }
        }

	return actiontype_orig;
    }
    
    //------------------------------------------------------------------------
    private boolean isWin64Only(FlInstallRegistry registry_) {
	// Needs both the win64 registry flag and a bundled set.
	return registry_.getBoolean("arch.win64") && data.isBundled();
    }

    //------------------------------------------------------------------------
    public boolean needsRuntime(FlInstaller installer_) {
        // Sets without a runtime type never need a runtime copy.
        if (getRuntimeType() == RuntimeType.RT_NONE) {
            return false;
        }
        FlInstallRegistry registry = installer_.registry();
        // Same category computation as getActionType, except that Ek licenses count here
        // (isLicensed with true).
        EnumSet<CompilerCategory> set = 
            getCompilerCategories(installer_,
                                  installer_.isInstallRuntime() ||
                                  isLicensed(registry, true),
                                  isReleaseOnly(registry));
        boolean existsInEk = false;
        boolean toInstall = false;
        
        // Net effect: true when CC_COMPILER is present, or when the architecture is valid and
        // CC_RUNTIME is present; e.g. valid arch with only CC_MPH gives false.
        if (isValidArch() || set.contains(CompilerCategory.CC_COMPILER)) {
            toInstall = true;
        } else {
            return false;
        }
        if (set.contains(CompilerCategory.CC_COMPILER)) {
            existsInEk = true;
        }
        if (!existsInEk) {
            if (!set.contains(CompilerCategory.CC_RUNTIME)) {
                toInstall = false;
            }
        }     
        return toInstall; 
    }
    
    //------------------------------------------------------------------------
    /**
     * isValidArch
     * A flag telling if any of the install set's architecture keys is
     * enabled in the registry.
     */
    public boolean isValidArch() {
        return validArch;
    }
    
    //------------------------------------------------------------------------
    private boolean isSelectedFor(FlInstaller installer_) {
        // A runtime install takes only signed sets and ignores the other two checks.
        if (installer_.isInstallRuntime()) {
            return data.isSigned();
        }
        // Multiphysics installs skip visible sets and server installs skip compressed sets;
        // anything else is selected.
        if (data.isVisible() && installer_.isInstallMultiphysics()) {
            return false;
        }
        if (data.isCompressed() && installer_.isInstallServer()) {
            return false;
        }
        return true;
    }
    
    //------------------------------------------------------------------------
    /**
     * isRuntimeInstalled
     * A flag saying if the runtime flag is on for this install set, and it is
     * installed.
     */
    public boolean isRuntimeInstalled() {
        // exists comes from refreshState, so this stays false until that has run.
        if (isRuntimeSet() && exists) {
            return true;
        }
        return false;
    }
    
    //------------------------------------------------------------------------
    /**
     * isRuntimeSet
     * A flag saying if the runtime flag is on for this install set,
     * independent of if it is installed.
     */
    public boolean isRuntimeSet() {
        return data.isUniversal();
    }
    
    //------------------------------------------------------------------------
    /**
     * isInstalledBase
     * A flag saying if the install set is installed in the base installation.
     */
    public boolean isInstalledBase() {
        // Sets with a resource never count as installed in the base, even when listed, so
        // getActionType cannot REMOVE or REPLACE them.
        if (exists && data.getResource() == null) {
	    return true;
	} else {
	    return false; 
	}
    }

    //------------------------------------------------------------------------
    private boolean isRefreshing() {
	return refreshing;
    }

    //------------------------------------------------------------------------
    /**
     * refreshState
     * Updates the installed state of the install set.
     */
    public void refreshState(FlInstaller installer_, int intParam_,
                             int bootParam_, boolean checkOldList_,
			     File lexsecsRefDir_) {
        // Without an isl directory nothing can be listed, so the set is treated as absent.
        if (installer_.islDir() == null) {
	    exists = false;
	    refreshing = false;
	    archiveSize = 0;
        } else {
            // Installed means the name appears as a line in isl.dat.
            exists = isListed(installer_);

	    refreshing = false;
	    // Refreshing requires all four conditions; it makes getActionType return ADD for an
	    // installed set and makes install merge the old and new isl data.
	    if (checkOldList_ && exists &&
		installer_.getInstallerMode() == FlInstaller.Mode.UPDATE &&
		lexsecsRefDir_ != null) {
		refreshing = true;
	    }

            // The data's archive size is recorded only for installed sets; computeDiskUsage
            // subtracts this field for sets being removed or replaced.
            archiveSize = exists ? getArchiveSize() : 0;
        }
    }

    //------------------------------------------------------------------------
    public boolean uninstall(FlInstaller installer, ProgressListener prog) {
        // Archive removal and runtime removal are separate steps; the result is true if either
        // ran.
        boolean madeChanges = false;
        
        if(isRemoveOrReplace(installer)) {
            File baseDir = installer.installDir();
            String archiveName = getName();
            
            FlInstallUtil.logInfo(">>>>> uninstalling " + archiveName);

            // A missing or unreadable isl gives an empty array, which still counts as read; only a
            // read error gives null.
            File[] oldFiles = readIslFiles(baseDir, archiveName);
            final boolean islRead = oldFiles != null;
            if (!islRead) oldFiles = new File[0];
            ArrayList<String> unremovedFiles = new ArrayList<String>();
            boolean success = FlInstallUtil.deleteFiles(oldFiles, unremovedFiles,
                                                          prog);
            
            // Report unremoved files
            if (!success) {
                StringBuilder text = new StringBuilder();
                text.append("Unable to remove the following files " +
                            "when uninstalling " + archiveName + ":");
                int numFiles = unremovedFiles.size();
                // Up to 10 paths are listed; 11 or more are replaced by a single note to keep the
                // log short.
                if (numFiles <= 10) {
                    for (int i = 0; i < numFiles; i++) {
                        text.append("\n - " + unremovedFiles.get(i));
                    }
                } else {
                    text.append("\n(more than 10 files were not removed)");
                }
                FlInstallUtil.logWarning(text.toString());
            } 

	    // Runs even when some files remained, so directories that could be emptied are still
	    // cleaned up.
	    removeDirectories(oldFiles, baseDir);

            // Remove install set from list of installed install sets
            if (success && islRead) updateInstalledList (installer, false);
            
            FlInstallUtil.logInfo("<<<<< uninstalling " + archiveName);
            madeChanges = true;
        }
        
        if (needsRuntimeUninstall(installer)) {
            removeRuntime(installer);
            madeChanges = true;
        }
        
        return madeChanges;
    }
    
    //------------------------------------------------------------------------
    private void removeRuntime(FlInstaller installer_) {
        // The runtime copy keeps the archive's file name but lives under data/runtime of the
        // install directory.
        String rsp = installer_.installDir() + "/data/runtime";
        File dir = new File(rsp);
        File archive = getArchiveFile(installer_);
        File file = new File(dir, archive.getName());
        
        if (file.exists()) {
            InstallUtil.deleteFile(file);
	}
        // The "<name>.runtime" entry is removed from isl.dat even when no copy file was found.
        updateRuntimeList(installer_, false);
    }
    
    //------------------------------------------------------------------------
    /**
     * removeDirectories
     * Removes the parent directories of the given files, up to the root
     * directory, deepest first.
     */
    private void removeDirectories(File[] files_, File rootdir_) {
        // Collects every ancestor of every file up to and including rootdir_, then removes them
        // deepest first.
        TreeSet<File> treeset = new TreeSet<File>();
        File[] files = files_;
        int i = files.length;
        
        for (int j = 0; j < i; j++) {
            File file = files[j];

	    // Climbing stops at rootdir_, at the filesystem root, or at a directory already collected,
	    // whose ancestors are already in the set; a file outside rootdir_ is climbed to the
	    // filesystem root.
	    for ( ; ; ) {
		file = file.getParentFile();
		if (file != null && !treeset.contains(file)) {
		    treeset.add(file);
		    if (file.equals(rootdir_)) {
			break;
		    }
		} else {
		    break;
		}
	    }
        }

        File[] adirw = new File[treeset.size()]; 

        treeset.toArray(adirw);
        // File ordering is by path string, so a child such as root/x/y sorts after root/x; walking
        // backwards visits children first, e.g. root/x/y, root/x, root.
        for (int dirnbr = adirw.length - 1; dirnbr >= 0; dirnbr--) {
            ArrayList<String> alistw = new ArrayList<String>();
            ArrayList<String> alistw1 = new ArrayList<String>();
            
            // Failures are only logged; the two lists are filled with directories and files that
            // could not be removed.
            FlFileUtil.removeDirectory(adirw[dirnbr], null, alistw, alistw1);
            for (String str: alistw) {
                FlInstallUtil.logWarning("Unable to remove directory " + str);
            }
            for (String str: alistw1) {
                FlInstallUtil.logWarning("Unable to remove file " + str);
            }
        }
    }

    //------------------------------------------------------------------------
    public void download(FlInstaller installer_, 
			 ProgressListener progress_, 
			 final InstallInteraction interaction_)
	throws UserInteraction.AbortException, FlInstException {
	// Nothing is fetched for zero-size sets or sets that need neither an install nor a runtime
	// copy.
	if (getArchiveSize() == 0 || !needsInstall(installer_)) {
	    return;
	}
        FlInstallUtil.logInfo(">>>>> downloading " + getName());
        
        // Plain concatenation, so netInstallURL must already end with a separator.
        String remoteUrl = installer_.netInstallURL() + getName() + ".isa";
        File outputFile = getArchiveFile(installer_);
        // License number used to pick this license's value out of the installer's license data.
        String licenseNbr = installer_.registry().getString("license.licno");
        // A runtime install has no licence to send.
        String licenseData = installer_.getLicenseData() == null ? "" :
	    installer_.getLicenseData().getLicenseValue(licenseNbr);        
        String vendorString =
            FlInstallUtil.getVendorString(installer_.registry());

        // The license value and vendor string go to the server as request headers.
        Map<String, String> headers =
            new HashMap<String, String>(); 
        
        headers.put("X-License", licenseData);
        headers.put("X-Vendor-String", vendorString);

        // The file is written to the same path that install and installRuntime later read, with
        // getHash() passed as the expected checksum.
        FlInstallUtil.downloadFile(remoteUrl,
			headers,
			getHash(),
			outputFile,
			progress_,
			interaction_,
			true);
	FlInstallUtil.logInfo("<<<<< downloading " + getName());
    }
    
    //------------------------------------------------------------------------
    public void install(FlInstaller installer_,
			final ProgressListener progress_,
			final InstallInteraction interaction_)
	throws UserInteraction.AbortException, FlInstException {
        // Unpacking happens only for ADD or REPLACE; a runtime copy may still follow at the end.
        if (isAddOrReplace(installer_)) {
            final File installationDir = installer_.installDir();
            boolean done = false;
	    final File registerDir = installer_.archivesDir();
            
            FlInstallUtil.logInfo(">>>>> installing " + getName());

            // A zero-size set has no archive and counts as installed immediately.
            if (getArchiveSize() == 0) {
                done = true;
            } else {
                // Check archive.
                interaction_.confirmCancel();

                final File archiveFile = getArchiveFile(installer_);
                // The checksum is verified before anything is unpacked.
                FlInstallUtil.verifyChecksum(archiveFile, getHash());

                final String installPath = installationDir.getAbsolutePath();

                // Uncompress archive to .tar file.
                String exception_message = null;
                if (progress_ != null) {
                    progress_.setMessage("Uncompressing_X#" + getName() + ".isa ...");
                }
                
                // The first try runs without retry prompts; the archive unpacks into the install
                // directory as <name>.tar.
                exception_message = unzipArchive(archiveFile, installPath, progress_,
						 interaction_, 
						 false);
                if (exception_message != null) {
                    final FlInstallRegistry registry = 
                        installer_.registry();
                    // On failure the archive is copied to tmp.isa in the setup path and unpacked
                    // again with retry prompts enabled; only if that also fails is the first error
                    // logged.
                    final File file2 = new File(registry.
                        getString("path.setup"), "tmp.isa");
                    
                    if (copyFile(archiveFile, file2) == null &&
                            (unzipArchive(file2, installPath, progress_, interaction_, true) == null)) {
                        exception_message = null;
                    } else {
                        // Preselected sets log as fatal and others as errors.
                        if (data.isPreselected()) {
			    FlInstallUtil.logFatal(exception_message);
			} else {
			    FlInstallUtil.logError(exception_message);
			}
		    }
                    // The temporary copy is deleted whether the retry worked or not.
                    file2.delete();
		}

                // Untar.
                if (exception_message == null) {
                    interaction_.confirmCancel();

                    final File tarFile =
                        new File(installationDir, getName() + ".tar");
                    if (progress_ != null) {
                        progress_.setMessage(
                            "Extracting_X#" + getName() + " ...");
                    }
                    // A refreshing set writes its isl into the archives directory so the old list
                    // can be merged below; otherwise it goes to archives under the install
                    // directory.
                    File islDirw = isRefreshing() ?
                        registerDir : new File(installationDir, "archives");
                    done = extractArchive(tarFile, installPath,
                                          new File(islDirw, getName() + ".isl"),
                                          progress_, interaction_);

                    // Delete .tar file.
                    if (progress_ != null) {
                        progress_.setMessage(
                            "Deleting_X#" + getName() + ".tar ...");
                    }
                    // The intermediate .tar is deleted after extraction whether or not it
                    // succeeded.
                    tarFile.delete();
                }
	    }

            // If unpacking failed, done stays false: the set is not listed and no closing log line
            // is written.
            if (done) {
                if (isRefreshing()) {
                    final File islFile = new File(new File(installationDir, "archives"), getName() + ".isl");
                    try {
                        // For a refreshing set, entries the old isl marks as removed are deleted
                        // from the install directory and their empty parents cleaned up.
                        final IslFile oldIslData = new IslFile(new File(registerDir, getName() + ".isl"), false);
                        final ArrayList<File> removed = new ArrayList<File>();
                        for (String s: oldIslData.getRemoved()) {
                            final File f = new File(installationDir, s);
                            FlFileUtil.deleteFile(f);
                            removed.add(f);
                        }
                        removeDirectories(removed.toArray(new File[0]), installationDir);
                        // The new isl is loaded, the old data merged in and the result saved;
                        // failures here are only warnings and the set is still listed.
                        final IslFile newIslData = new IslFile(islFile, true);
                        newIslData.merge(oldIslData);
                        newIslData.save();
                    }
                    catch (IOException e) {
                        FlInstallUtil.logWarning("Error when updating " + islFile.getAbsolutePath() +
                            ".\n - Exception: " + e.getMessage());
                    } catch (FlException e1) {
                        FlInstallUtil.logWarning("Error when updating " + islFile.getAbsolutePath() +
                                ".\n - Exception: " + e1.getMessage());
                    }
                }
                // Add IS to list of installed isla files. 
                updateInstalledList(installer_, true);
                
                FlInstallUtil.logInfo("<<<<< installing " + getName());  
            }
        }
        
        // Checked independently of the archive action above.
        if (needsRuntimeInstall(installer_)) {
            installRuntime(installer_);
        }
    }

    //------------------------------------------------------------------------
    private void installRuntime(FlInstaller installer_) {
        // Copies the downloaded archive into data/runtime and lists "<name>.runtime" in isl.dat.
        File dir = new File(installer_.installDir() + "/data/runtime");
        File archive = getArchiveFile(installer_);
        File mydestfile = new File(dir, archive.getName());
        InstallUtil.copyFile(archive ,mydestfile);
        updateRuntimeList(installer_, true);
    }
    
    //------------------------------------------------------------------------
    public File getArchiveFile(FlInstaller installer_) {
		// Every archive, downloaded or copied, is found here as <name>.isa in the installer's
		// archives directory.
		return new File(installer_.archivesDir(), getName() + ".isa");
    }
        
    //------------------------------------------------------------------------
    public int getOrder() {
	// Priority from the size file, 1 by default; lower values install first.
	return data.getPriority();
    }

    //------------------------------------------------------------------------
    public long getArchiveSize() {
	return data.getSize();
    }

    //------------------------------------------------------------------------
    public long getUnpackedSize() {
	return data.getUnpackedSize();
    }

    //------------------------------------------------------------------------
    public UnpackType getUnpackType() {
	return data.getUnpackType();
    }

    //------------------------------------------------------------------------
    public RuntimeType getRuntimeType() {
	return data.getRuntimeType();
    }

    //------------------------------------------------------------------------
    public String getHash() {
	// The data label is used as the archive's checksum for download and verification.
	return data.getLabel();
    }

    //------------------------------------------------------------------------
    /**
     * unzipArchive
     * Returns null on success, otherwise an error message.
     *
     * @param preSelected_ if true, the user may retry after an I/O error
     */
    private static String unzipArchive(File archiveFile_, String installPath_,
				ProgressListener progress_,
				InstallInteraction interaction_,
				boolean preSelected_) 
	throws UserInteraction.AbortException {
        // Loops until extraction succeeds, the user stops retrying, or an error cannot be retried;
        // returns the message of the last failure.
        String exception_message = null;
        while (true) {
            try {
                TarUtil.extract(archiveFile_, installPath_, progress_, interaction_);
                exception_message = null;
                break;
            } catch (UserInteraction.AbortException e) {
                // A user abort always propagates and is never turned into a message.
                throw e;
            } catch (Throwable t1) {
                // Retrying is offered only with an interaction, with preSelected_ set, and only
                // for an IOException; any other failure ends at once.
                if (interaction_ == null || !preSelected_ || !(t1 instanceof IOException)) 
                {
                    exception_message = "Error when unzipping " +
                            archiveFile_.getAbsolutePath() + " to " +
                            installPath_ + ".\n - Exception: " + t1.getMessage();
		    break;
                } else {
                    UserInteraction.WriteErrorAction writeErrorAction =
                            interaction_.onWriteError(
				    	    "Error_when_unpacking_file",
				    	    (IOException)t1, null);
                    // RETRY runs the extraction again from the start; any other choice records the
                    // error.
                    if (writeErrorAction == UserInteraction.WriteErrorAction.RETRY) {
		        continue;
		    } else {
		        exception_message = "Error when unzipping " +
                            		archiveFile_.getAbsolutePath() + " to " +
                            		installPath_ + ".\n - Exception: " + t1.getMessage();
			break;
		    }
                }
            }
        }
		return exception_message;
    }
    
    //------------------------------------------------------------------------
    private boolean extractArchive(File tarArchiveFile_,
				      String targetDir_,
				      File archiveIslFile_,
				      ProgressListener progress_,
				      InstallInteraction interaction_)
	    throws UserInteraction.AbortException {
        // Returns false only when untar throws; a normal return, true or false, counts as success.
        boolean result;
        try {
            // File times are set only when untar returns true.
            if (TarUtil.untar(tarArchiveFile_, targetDir_, progress_, interaction_)) {
		File target = new File(targetDir_);
		touchEntries(target, archiveIslFile_);
            }
	    result = true;
        } catch (UserInteraction.AbortException e) {
            throw e;
        } catch (Throwable t) {
	    String message =
		"Error when extracting " + tarArchiveFile_.getAbsolutePath() +
		" in " + targetDir_ + ".\n" + "- Exception: " + t.getMessage();
            // Same fatal-or-error split as the unzip failure in install.
            if (data.isPreselected()) {
                FlInstallUtil.logFatal(message);
	    } else {
                FlInstallUtil.logError(message);
	    }
	    result = false;
        }
        return result;
    }

    //------------------------------------------------------------------------
    /**
     * touchEntries
     * Sets the modification time of the added entries and their parent
     * directories to the current time.
     */
    private void touchEntries(File targetDir_, File archiveIslFile_) {
	// Each path added by the isl gets the current time, and so does each of its ancestor
	// directories.
	boolean touchSuccess = true;

	try {
	    IslFile islFile = new IslFile(archiveIslFile_, false);
	    HashSet<String> set = new HashSet<>();	
	    for (String s: islFile.getAdded()) {
		// Each file gets its own currentTimeMillis, so times can differ slightly between entries.
		touchSuccess &= (new File(targetDir_, s)).
		    setLastModified(System.currentTimeMillis());
		int i = -1;		
		// Collects every '/'-separated prefix, e.g. "a/b/c.txt" adds "a/b" and "a"; the set
		// touches each shared directory only once.
		while ((i = s.lastIndexOf('/')) != -1) {
		    s = s.substring(0, i);
		    set.add(s);
		}
	    }
	    for (String s: set) {
		touchSuccess &= (new File(targetDir_, s)).
		    setLastModified(System.currentTimeMillis());
	    }
	} catch (RuntimeException e) {
	    FlInstallUtil.logWarning("Could not set file modification time, " + archiveIslFile_ + 
				     ". " + e.getMessage());
	    // After an exception its message is already logged, so the flag is reset to avoid a second
	    // warning.
	    touchSuccess = true;
	} catch (IOException e) {
	    FlInstallUtil.logWarning("Could not set file modification time, " + archiveIslFile_ + 
				     ". " + e.getMessage());
	    touchSuccess = true;
	}
	if (!touchSuccess) {
	    FlInstallUtil.logWarning("Could not set file modification time, " + archiveIslFile_);
	}
    }

    //------------------------------------------------------------------------
    private long getRuntimeFileSize(FlInstaller installer_) {
        // Used to subtract an existing runtime copy from the space estimates; 0 when there is no
        // runtime type or no copy.
        if (getRuntimeType() == RuntimeType.RT_NONE) 
            return 0;
	File runtime = new File(installer_.installDir() +
            "/data/runtime" + "/" + 
            getName() + ".isa") ;
        return runtime.exists() ? runtime.length() : 0;
    }

    //------------------------------------------------------------------------
    /**
     * copyFile
     * Returns null on success, otherwise an error message.
     */
    private static String copyFile(File source_, File destination_) {
        // Turns any failure into a message so install can treat copy and unzip errors the same
        // way.
        String errorMessage = null;
        
        try {
            FlFileUtil.copyFile(source_, destination_);
        } catch (Throwable throwable) {
            errorMessage = "Error when copying " + source_.getAbsolutePath() +
                " to " + destination_.getAbsolutePath() +
                ".\n - Exception: " + throwable.getMessage();
        }
        
        return errorMessage;
    }
    
    //------------------------------------------------------------------------
    public static FlInstallSet[] loadInstallSets(File islDir_, 
                                                 FlInstallRegistry registry_) {
        // Returns null, not an empty array, when the directory is missing or has no .isl files.
        if (islDir_ == null || !islDir_.isDirectory()) {
            return null;
        }

	FileFilter ff = new FileFilter() {
		public boolean accept(File file) {
		    return file.getName().endsWith(".isl");
		}
	    };

        File[] islFiles = islDir_.listFiles(ff);
        if (islFiles == null || islFiles.length == 0) {
            return null;
        }
        
        ArrayList<FlInstallSet> alist = new ArrayList<FlInstallSet>();
        // Read size data
        Map<String, FlInstallUtil.SizeEntry> sizes = FlInstallUtil.readSizeFile(islDir_);
        // Loop over all *.isl files
        for (int i = 0; i < islFiles.length; i++) {
            // Get the archive name (the isl file without the .isl ext)
            String name = getBaseName(islFiles[i]);
            // A file named just ".isl" gives an empty name and is skipped.
            if (name.length() > 0) {
                // Get size data
                int priority_ = 1;
                long sizeB_ = 0;
                long sizeU_ = 0;
                String hash_ = "";
                // Without a size entry the set gets priority 1, zero sizes and an empty hash; zero
                // archive size means nothing is ever downloaded or unpacked for it.
                if (sizes.containsKey(name)) {
                    FlInstallUtil.SizeEntry entry_ = sizes.get(name);
                    priority_ = entry_.flags;
                    sizeB_ = entry_.size;
                    sizeU_ = entry_.unpackedSize;
                    hash_ = entry_.checksum;
                }
		FlInstallSet installSet = 
		    new FlInstallSet(name, priority_, sizeB_, sizeU_, hash_,
				     registry_);
		alist.add(installSet);
            }
        }
        
        // Sorts through compareTo, so by priority and then type label.
        Collections.sort(alist);
        return alist.toArray(new FlInstallSet[alist.size()]);
    }

    //------------------------------------------------------------------------
    /**
     * computeDiskUsage
     * Computes the peak and net disk usage of the pending changes.
     */
    public static DiskUsage computeDiskUsage(FlInstaller installer_,
					     FlInstallSet[] installSets_) {
        // oldValue is the running net change and newValue the peak seen so far; the four passes
        // run in the order removals, additions, runtime removals, runtime additions.
        long oldValue = 0;
        long newValue = 0;

        for (FlInstallSet installset: installSets_) {
            if (installset.isRemoveOrReplace(installer_)) {
                // Uses the archiveSize field, which is 0 unless refreshState found the set
                // installed.
                oldValue -= installset.archiveSize;
            }
        }
        
        for (FlInstallSet installset: installSets_) {
            if (installset.isAddOrReplace(installer_)) {
                long size = installset.getArchiveSize();
                
                // Each addition raises the peak by its size on top of the new running total.
                // Example: removing an installed 100 and adding 300 gives running -100, then 200,
                // with a peak of 500.
                oldValue += size;
                newValue = Math.max(newValue, oldValue+size);
            }
        }

        for (FlInstallSet installset: installSets_) {
            if (installset.needsRuntimeUninstall(installer_)) {
                // A runtime copy being removed frees its current file size.
                oldValue -= installset.getRuntimeFileSize(installer_);
            }
        }
        
        for (FlInstallSet installset: installSets_) {
            if (installset.needsRuntimeInstall(installer_)) {
                // A runtime install costs its unpacked size minus any existing copy, so it can
                // count as a net saving.
                long unpackedsize = installset.getUnpackedSize() - 
                    installset.getRuntimeFileSize(installer_);
                oldValue += unpackedsize;
                newValue = Math.max(newValue, oldValue);
            }
        }
        
        return new DiskUsage(newValue, oldValue);
    }

    //------------------------------------------------------------------------
    public static long computeDownloadSpace(FlInstaller installer_,
					    FlInstallSet[] installSets_) {
        // Running total over sets that need installing: the size of the local archive file is
        // subtracted and the unpacked size added, and the peak is returned, never below 0.
        long i = 0;
	long l = 0;

        for (FlInstallSet installset: installSets_) {
            if (installset.needsInstall(installer_)) {
                // File.length returns 0 for a missing file. Example: unpacked 50 with a present
                // 20-byte archive gives 30; then unpacked 10 with no archive gives 40 as the
                // result.
                long j = installset.getArchiveFile(installer_).length();
                i -= j;
                i+=installset.getUnpackedSize();
                l = Math.max(l, i);
            }
        }
        
        return l;
    }
    
    //------------------------------------------------------------------------
    private static String getBaseName(File file_) {
	String name = file_.getName();
        // Strips the last four characters, which the ".isl" filter in loadInstallSets guarantees.
        return name.substring(0, name.length() - 4);
    }
    
    //------------------------------------------------------------------------
    /**
     * startsWithPrefix
     * Checks if the string value begins with a prefix String
     */
    protected static boolean startsWithPrefix(
		String value_,
		String start_) {
	    // Null on either side gives false instead of an exception.
	    if (value_ == null || start_ == null) {
		return false;
	    }
	    return value_.startsWith(start_);
     }
    
    //------------------------------------------------------------------------
    private static File[] readIslFiles(File baseDir_, String installSetName_) {
	// The list of installed files is <baseDir>/archives/<name>.isl, one path per line relative to
	// baseDir.
	File islFile = new File(new File(baseDir_, "archives"), installSetName_ + ".isl");

        if (!FlFileUtil.isReadableFile(islFile)) {
            FlInstallUtil.logInfo("isl file '" + islFile.getAbsolutePath() +
                                  "' does not exist or is not readable.");
            // A missing list is not an error: uninstall then deletes nothing but still treats the
            // list as read.
            return new File[0];
        }
        
        BufferedReader bufferedReader = null;
        String line;
        ArrayList<File> files = new ArrayList<File>(500);

        try {
            bufferedReader = FlFileUtil.openReader(islFile);
            
            line = bufferedReader.readLine();
	    final boolean isWindows = SystemUtil.isWindows();

            while (line != null) {
                // Lines are trimmed and a leading "./" dropped, so "./bin/x" becomes bin/x under
                // baseDir.
                line = line.trim();
                // Remove '.' if entry begins with ./
                if (line.startsWith("./")) {
                    line = line.substring(2);
                }

                // Convert to system file separator and store
		if (isWindows) {
		    // On Windows forward slashes become backslashes before the path is resolved.
		    line = line.replace('/', '\\');
		}

		// createing path from file and any child entry names	
		File file_ = new File(baseDir_, line);		
		files.add(file_);

                line = bufferedReader.readLine();
            }

        } catch (Throwable t) {
            FlInstallUtil.logError("Error reading isl file:\n"+
                                   islFile.getAbsolutePath() +
                                   "\n" + t.getMessage());
            // On a read error, null is returned and the lines already read are dropped.
            return null;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Throwable t ) {}
            }
        }

        // Convert to File array
        File[] files_ = new File[files.size()];
        files.toArray(files_);
        return files_;
    }

    //------------------------------------------------------------------------
    private void updateInstalledList(FlInstaller installer_,
                                     boolean installed_) {
	// The plain name marks the archive itself as installed.
	updateIslDat(installer_, getName(), installed_);
    }

    //------------------------------------------------------------------------
    private void updateRuntimeList(FlInstaller installer_,
                                   boolean runtimeInstalled_) {
	// The runtime copy is tracked in the same isl.dat under the name with a ".runtime" suffix.
	updateIslDat(installer_, getName() + ".runtime", runtimeInstalled_);
    }
    
    //------------------------------------------------------------------------
    /**
     * updateIslDat
     * Adds the name to or removes it from the isl.dat list.
     */
    private static void updateIslDat(FlInstaller installer_,
				     String islName_,
				     boolean isInstalled_) {
        // Adding reads the whole list, appends the name, passes it through FlStringUtil.unique,
        // sorts it and rewrites the file; a missing file starts from an empty list.
        if (isInstalled_) {
            String[] oldArray;
            try {
                File islDirw = installer_.islDir();
                File islDat = new File(islDirw, "isl.dat");
                oldArray = islDat.exists() ?
                    FlFileUtil.readLines(islDat) : new String[0];
                String[] newArray = 
                    CollectionUtil.concat(oldArray, new String[] { islName_ });
                newArray = FlStringUtil.unique(newArray);
                // Example: existing lines b and a plus a new a are written back as a, b.
                Arrays.sort(newArray);
                FlFileUtil.writeLines(islDat, newArray);
	    } catch (IOException ioe) {
		// Failures to update the list are only logged, so install and uninstall carry on.
		FlInstallUtil.logWarning("Unable to add install set " + 
					 islName_ + " to list: " +
					 ioe.getMessage());
	    } catch (FlException e) {
                FlInstallUtil.logWarning("Unable to add install set " + 
                    islName_ + " to list: " +
                    e.getMessage());
            }
        } else {
            File islDirValue = installer_.islDir();
            File islDatValue = new File(islDirValue, "isl.dat");
            try {
                // Removal deletes the matching line in place; an IOException is only logged.
                FlFileUtil.removeLine(islDatValue, islName_);
	    } catch (IOException ioe) {
		FlInstallUtil.logWarning("Unable to remove install set " + 
					 islName_ + " from list: " +
					 ioe.getMessage());
	    }
        }
    }

    //------------------------------------------------------------------------
    private boolean isListed(FlInstaller installer_) {
        // Checked by refreshState to set the installed flag.
        return isNameListed(installer_, getName());
    }
    
    //------------------------------------------------------------------------
    private boolean isRuntimeListed(FlInstaller installer_) {
        // Sets without a runtime type never read the file.
        if (getRuntimeType() == RuntimeType.RT_NONE) 
            return false;
        return isNameListed(installer_, getName() + ".runtime");
    }
    
    //------------------------------------------------------------------------
    private static boolean isNameListed(FlInstaller installer_,
					String isName_) {
	// Needs an exact line match in isl.dat; a missing file means not listed.
	File islDir = installer_.islDir();
        File islDat = new File(islDir, "isl.dat");

        if (!islDat.exists()) 
            return false;
        try {
            if (CollectionUtil.contains(FlFileUtil.readLines(islDat),
                                                   isName_))
                return true;
        } catch (IOException ioe) {
            // Read errors go to the installer log and count as not listed.
            installer_.getLog().logLine("Could not detect if " + isName_ + 
                                         " is installed: " + ioe.getMessage());
            return false;
        }
        return false;
    }

    //------------------------------------------------------------------------
    public int compareTo(Object other) {
        // Any argument that is not an FlInstallSet throws ClassCastException; null passes the cast
        // and compares as greater.
        return compareInstallOrder((FlInstallSet)other);
    }

    //------------------------------------------------------------------------
    /**
     * data
     * Install set data.
     */
    private final FlInstallSetData data;

    /**
     * exists
     * A flag saying if this install set exists in the base installation.
     */
    private boolean exists = false;

    /**
     * archiveSize
     * If the install set exist, this will be the size of the archive.
     */
    private long archiveSize = 0;
    
    /**
     * refreshing
     * TRUE if the install set is already installed, but is re-installed
     * during an update.
     */
    private boolean refreshing = false;
    
    /**
     * validArch
     * Computed once at construction.
     */
    private final boolean validArch;
}
