package com.zentaria.install;

import java.util.ArrayList;

public class InstallSetMatcher {

	/** Returns true if the name matches the pattern. */
	private static boolean matchesPattern(String pattern, String name) {
		// split drops trailing empty strings, so "ab*" gives ["ab"] and "*ab" gives ["", "ab"]. A
		// pattern of only '*' gives an empty array.
		String[] wildcardSeparatedPatternParts = pattern.split("\\*");
		if (wildcardSeparatedPatternParts.length == 0)
			return true; // pattern consisted only of wildcards
		if (wildcardSeparatedPatternParts[0].length() > name.length())
			return false; // first part longer than name
		// Without a leading '*', the name must start with the first part.
		if (!name.substring(0, wildcardSeparatedPatternParts[0].length()).equals(wildcardSeparatedPatternParts[0]))
			return false; // first part doesn't match
		int nextStartIndex = 0;
		for (int i=0; i<wildcardSeparatedPatternParts.length; i++)
		{
			// Each part must occur at or after the end of the previous part.
			int nextFoundIndex = name.indexOf(wildcardSeparatedPatternParts[i], nextStartIndex);
			if (nextFoundIndex == -1)
			    return false;
			else
			    nextStartIndex = nextFoundIndex + wildcardSeparatedPatternParts[i].length();
		}
		if (pattern.endsWith("*"))
			return true;
		// Without a trailing '*', the name must end with the last part. For example, "a*c" matches
		// "abc".
		String lastPart = wildcardSeparatedPatternParts[wildcardSeparatedPatternParts.length - 1];
		return name.endsWith(lastPart) && (wildcardSeparatedPatternParts.length > 1 || name.length() == lastPart.length());
	}

	/** Selects the groups matching any of the patterns. */
	public static void applyMatching(FlInstaller installer, FlInstallSetGroup baseGroup, String[] patterns) {
		applyMatchingGroups(installer, baseGroup, patterns, true);
	}
	
	/** Deselects the groups matching any of the patterns. */
	public static void applyMatchingWithoutFlag(FlInstaller installer, FlInstallSetGroup baseGroup, String[] patterns) {
		applyMatchingGroups(installer, baseGroup, patterns, false);
	}
	
	public static void applyMatchingGroups(FlInstaller installer, FlInstallSetGroup baseGroup, String[] patterns, boolean m_flag) {
		ArrayList<FlInstallSetGroup> groups = new ArrayList<FlInstallSetGroup>(50);
		baseGroup.collectGroups(groups);
		// A group is set at most once, by its first matching pattern, and null patterns are
		// ignored. Setting is recursive, so subgroups change too.
		for (int j=0; j<groups.size(); j++) {
			FlInstallSetGroup group = groups.get(j);
			String gn = group.getName();
			for (int i=0; i<patterns.length; i++) {
				if (patterns[i] != null && matchesPattern(patterns[i], gn)) {
					group.setSelectedRecursive(installer, m_flag);
					break;
				}
			}
		}
	}
}
