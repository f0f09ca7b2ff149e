package unnamed;

/**
 * Multi-language text table loaded from resource files.
 */
public final class Localization {

    // ── Path to language resource files ──────────────────────────────────────
    public static String  resourcePath = "/project/resources/";

    // ── Public fields ─────────────────────────────────────────────────────────
    /** Display names of all available languages (from {@code languages.txt}). */
    public static StringList languageNames = new StringList();

    /** Language codes in the same order as {@link #languageNames}. */
    public static StringList languageCodes = new StringList();

    /** Active key → value table populated by {@link #setLanguage(String)}. */
    public static ObjectHashMap texts = new ObjectHashMap();

    /** Code of the currently active language ({@code null} until first set). */
    public static String languageCode = null;

    // ── Static initialiser — read languages.txt, choose default language ──────
    static {
        // Read persisted language preference
        String preferredLanguage = Settings.get("language", null);

        // A saved preference is applied first. The manifest loop below then skips choosing a
        // default.
        if(preferredLanguage != null) {
            setLanguage(preferredLanguage);
        }

        // Load the language manifest (format: "code=DisplayName")
        String[] lines = TextUtil.readLines(resourcePath + "languages.txt");
        // Lines starting with "#" and lines without exactly one "=" are skipped.
        for(int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if(!line.startsWith("#")) {
                String[] parts = TextUtil.split(line, '=');
                if(parts.length == 2) {
                    // With no saved preference, the first valid manifest entry becomes the active
                    // language. setLanguage also writes it to Settings.
                    if(languageCode == null)
                        setLanguage(parts[0].trim());
                    languageCodes.add(parts[0].trim());
                    languageNames.add(parts[1].trim());
                }
            }
        }
    }

    /**
     * Return the translated string for {@code key}, or an empty string if not found.
     */
    public static String translate(String key) {
        // Missing keys give "" rather than null, so callers can concatenate directly.
        if(texts.containsKey(key))
            return texts.get(key).toString();
        return "";
    }

    /**
     * Translate {@code key} and replace {@code {1}}, {@code {2}}, … placeholders
     * with the corresponding entries from {@code formatArgs}.
     *
     * @param formatArgs array of replacement values (may be {@code null})
     */
    public static String translateFormat(String key, String[] formatArgs) {
        String text = translate(key);
        if(formatArgs != null) {
            // Placeholders are 1-based: formatArgs[0] replaces "{1}". Every occurrence of each
            // placeholder is replaced.
            for(int i = 0; i < formatArgs.length; i++)
                text = TextUtil.replaceAll(text,
                            "{" + (i + 1) + "}",
                            formatArgs[i]);
        }
        return text;
    }

    /**
     * Switch the active language.
     * Loads {@code text.{code}} from {@link #resourcePath} and persists the choice.
     */
    public static void setLanguage(String code) {
        // The code is set before loading, because the file name is built from languageCode.
        languageCode = code;
        // This replaces the whole table, so keys missing from the new file translate to "".
        texts = TextUtil.parseProperties(TextUtil.readLines(resourcePath + "text." + languageCode));
        // The choice is persisted on every call, including the calls made by the static
        // initialiser.
        Settings.set("language", code);
    }
}
