package org.brivaza.narau.models.dictionary;

import java.util.HashMap;

import org.brivaza.narau.utils.Language;

/**
 * Fields start null. glosses must be set before Entry uses it, since Entry calls containsKey
 * without a check.
 */
public class Sense {
    // pos - part of speech
    public String pos = null;
    // glosses - text meaning per language
    public HashMap<Language, String> glosses = null;
    // stagk - kanji restriction
    public String stagk = null;
    // stagr - kana restriction
    public String stagr = null;
    // xref - cross references to look up
    public String xref = null;
}
