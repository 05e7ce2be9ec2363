package org.lanvaren.io;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.lanvaren.LanvaRenEngine;
import org.lanvaren.bots.BotClassifier;

/**
 * Validates the complete new content of a config file before it is written.
 * Where a module already checks its own file content, that check is reused.
 */
public class ConfigFileValidator {

    private ConfigFileValidator() {
    }

    /**
     * all problems with the content - empty = the content is usable
     */
    public static List<String> validate(ConfigFile configFile, String content) {

        // Every constant has a case here. The empty list at the end only covers a constant added
        // without a case, whose content would then pass unchecked.
        switch (configFile) {
            case RESILIENCE:
                return validateProperties(content);
            case GUARD_RULES:
                return validateGuardRules(content);
            case BOTS:
                return BotClassifier.validate(content);
            case DYNAMIC_URLS:
                return validateDynamicURLs(content);
            case FALLBACKS:
                return validateFallbacks(content);
        }

        return new ArrayList<>();
    }

    /**
     * the content must be loadable as a properties file
     */
    private static List<String> validateProperties(String content) {
        List<String> errors = new ArrayList<>();

        try {
            Properties properties = new Properties();
            properties.load(new InputStreamReader(
                    new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)),
                    StandardCharsets.UTF_8));
        } catch (Exception e) {
            errors.add("not a readable properties file: " + e.getMessage());
        }

        return errors;
    }

    /**
     * delegates to the GuardRuleEngine of the running engine
     */
    private static List<String> validateGuardRules(String content) {
        LanvaRenEngine fcEngine = LanvaRenEngine.existingInstance();

        // Without a running engine or guard rule engine, the rules are accepted unchecked.
        if (null == fcEngine || null == fcEngine.getGuardRuleEngine()) {
            // no engine to check the rules with
            return new ArrayList<>();
        }

        return fcEngine.getGuardRuleEngine().validate(content);
    }

    /**
     * one URL regex per line, #-lines are comments - each line must compile
     */
    private static List<String> validateDynamicURLs(String content) {
        List<String> errors = new ArrayList<>();
        // The -1 keeps trailing empty lines, which are skipped anyway. Reported line numbers are
        // 1-based.
        String[] lines = content.split("\n", -1);

        for (int i = 0; i < lines.length; i++) {
            String trimmed = lines[i].trim();

            if (0 == trimmed.length() || trimmed.startsWith("#")) continue;

            try {
                // The untrimmed line is compiled, so leading and trailing spaces become part of
                // the pattern.
                Pattern.compile(lines[i]);
            } catch (Exception e) {
                errors.add("line " + (i + 1) + ": not a valid regular expression - " + e.getMessage());
            }
        }

        return errors;
    }

    /**
     * a line has 2 or 3 space-separated words, the first of them a URL regex;
     * #-lines are comments, an empty line is ignored
     */
    private static List<String> validateFallbacks(String content) {
        List<String> errors = new ArrayList<>();
        String[] lines = content.split("\n", -1);

        for (int i = 0; i < lines.length; i++) {
            String trimmed = lines[i].trim();

            if (0 == trimmed.length() || trimmed.startsWith("#")) continue;

            // split on single spaces
            String[] words = trimmed.split(" ");

            // The count is taken after a single-space split, so a doubled space adds an empty
            // word. "a  b" counts as 3 and passes, and "a  b  c" counts as 5 and fails. Tabs do
            // not separate words.
            if (2 != words.length && 3 != words.length) {
                errors.add("line " + (i + 1) + ": expected '<url pattern> < file> [init url]' (2 or 3 space-separated words) but got " + words.length);
                continue;
            }

            try {
                // Only the URL pattern is checked. The file and init url words are not checked.
                Pattern.compile(words[0]);
            } catch (Exception e) {
                errors.add("line " + (i + 1) + ": the URL pattern is not a valid regular expression - " + e.getMessage());
            }
        }

        return errors;
    }
}
