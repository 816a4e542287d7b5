package com.zentaria.install;

import com.zentaria.util.methods.FlLocale;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocaleManager {
	static {
		// Set before FlLocale.initialize runs, so the property is already present when
		// initialization happens.
		System.setProperty("cs.resourceplugin", "com.zentaria.installerresources");
		FlLocale.initialize(true);
	}

	public static String translate(String key) {
		return FlLocale.getString(key);
	}

	public static String translateWithFlag(String key, boolean b) {
		return FlLocale.getString(key, b);
	}

	public static String translateError(String key) {
		return FlLocale.getErrorString(key);
	}

	public static boolean isUnlocked() {
		return false;
	}

	/**
	 * A language offered by the installer: its locale, display name key and
	 * whether it is a CJK language.
	 */
	public static class LanguageEntry {

		private final Locale locale;
		private final String displayName; // Resource bundle key
		private final boolean cjk;

		LanguageEntry(Locale locale, String displayName, boolean cjk) {
			this.locale = locale;
			this.displayName = displayName;
			this.cjk = cjk;
		}

		/**
		 * Get language code {language}_{country}
		 *
		 * @return language code
		 */
		public String getCode() {
			return toCode(locale);
		}

		/**
		 * Convert Locale to unique {language}_{country} string
		 */
		public static String toCode(Locale locale) {
			// For new Locale("ja", "JP") this gives "ja_JP". A locale without a country gives
			// "ja_", which matches no entry in the list.
			return locale.getLanguage() + "_" + locale.getCountry();
		}

		public Locale getLocale() {
			return locale;
		}

		/**
		 * Get the language's display name (not translated)
		 */
		public String getDisplayName() {
			return displayName;
		}

		/**
		 * Whether this language is Chinese, Japanese or Korean
		 */
		public boolean isCjk() {
			return cjk;
		}
	}

	/**
	 * The order here is the order getLanguages returns. Codes must be unique, because
	 * getDisplayName keys its map by code and a duplicate would overwrite the earlier name.
	 */
	private static LanguageEntry[] languages = {
			new LanguageEntry(new Locale("zh", "CN"), "#简体中文 (Simplified Chinese)", true),
			new LanguageEntry(new Locale("zh", "TW"), "#繁體中文 (Traditional Chinese)", true),
			new LanguageEntry(new Locale("en", "US"), "#English", false),
			new LanguageEntry(new Locale("fr", "FR"), "#Français (French)", false),
			new LanguageEntry(new Locale("de", "DE"), "#Deutsch (German)", false),
			new LanguageEntry(new Locale("it", "IT"), "#Italiano (Italian)", false),
			new LanguageEntry(new Locale("ja", "JP"), "#日本語 (Japanese)", true),
			new LanguageEntry(new Locale("ko", "KR"), "#한국어 (Korean)", true),
			new LanguageEntry(new Locale("es", "ES"), "#Español (Spanish)", false)
	};

	/**
	 * @return array of language entries
	 */
	public static LanguageEntry[] getLanguages() {
		// Returns the shared array itself, so a caller changing it changes every later lookup.
		return languages;
	}

	private static Map<String, String> languageNames;

	/**
	 * Get the language's display name, in the user's current language.
	 */
	public static String getDisplayName(String code) {
		// Names are translated on the first call and cached for good. A later language change does
		// not refresh them, so they stay in the language active at that first call.
		if (languageNames == null) {
			int len = getLanguages().length;
			Map<String, String> map = new HashMap<String, String>(len);
			for (int i = 0; i < len; i++) {
				LanguageEntry language = getLanguages()[i];
				String name = translate(language.getDisplayName());

				map.put(language.getCode(), name);
			}

			languageNames = map;
		}

		String name = languageNames.get(code);
		// Unknown codes, including null, give an empty string rather than null.
		return (name != null ? name : "");
	}

	/**
	 * Whether this installer supports the given language.
	 */
	public static boolean isSupported(String code) {
		// Exact, case-sensitive match: "en_us" is not supported, while isCurrentLanguage would
		// accept it.
		for (LanguageEntry lang : getLanguages()) {
			if (lang.getCode().equals(code)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Select the specified language. The language is specified by language
	 * <i>code</i> of the form {language}_{country}, e.g. en_US, ja_JP, etc.
	 *
	 * @param code language code
	 * @return true if the code matches a supported language, false otherwise.
	 */
	public static boolean selectLanguage(String code) {
		// Returns true even when applyLocale reports that nothing changed.
		for (LanguageEntry entry : getLanguages()) {
			if (entry.getCode().equals(code)) {
				applyLocale(entry);
				return true;
			}
		}

		return false;
	}

	/**
	 * Apply the given locale to the installer application.
	 *
	 * @return true if the locale was changed, false if it was unchanged
	 */
	public static boolean applyLocale(LanguageEntry entry) {
		final Locale locale = entry.getLocale();
		Locale currentLocale = FlLocale.getLocale();
		String currentLocalePreference = FlInstaller.installer.registry().getString("gui.language");
		final String code = entry.getCode();
		// Skips only when both the active locale and the stored preference already match. If
		// either differs, the locale is set again and the preference rewritten.
		if (locale.equals(currentLocale) && code.equals(currentLocalePreference)) {
			return false;
		}
		FlLocale.setLocale(locale);

		// Stores the code FlLocale reports after the change rather than the requested one, so the
		// preference matches the locale actually in effect.
		String actualCode = LanguageEntry.toCode(FlLocale.getLocale());

		FlInstaller.installer.registry().setString("gui.language", actualCode);

		return true;
	}

	/**
	 * Return whether the given language (by locale code) is the currently
	 * active language.
	 *
	 * @param code Locale code - language_country
	 * @return true if the locale is current, false otherwise.
	 */
	public static boolean isCurrentLanguage(String code) {
		// Lowercases with the English locale so the result does not depend on the default locale.
		// A null code throws NullPointerException.
		return getCurrentCode().toLowerCase(Locale.ENGLISH).equals(code.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * Get the current Locale code as {language}_{country}.
	 */
	public static String getCurrentCode() {
		return LanguageEntry.toCode(FlLocale.getLocale());
	}
}
