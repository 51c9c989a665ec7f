/*
 * Each character of fix's input is looked up in FORMS by a linear search. Characters with no row
 * pass through unchanged. For a letter, the form is chosen from its neighbours, with vowel marks
 * skipped when looking left and right. A lam followed by an alef is written as one ligature
 * character, so the output can be shorter than the input. The methods keep no state, and any
 * thread may call them.
 */
package ir.zendatia.papillon.papillonsmsbank;

/**
 * Joins Persian and Arabic letters for devices that draw them unjoined: each letter is replaced by
 * its initial, medial, final or isolated presentation form, and lam followed by alef by their
 * ligature. The settings screen turns this on ("reshape").
 */
public class TextFixer {

    // letter, isolated, final, initial, medial (0 where the letter has no such form)
    private static final char[][] FORMS = {
            {'\u0621', '\uFE80', 0, 0, 0}, {'\u0622', '\uFE81', '\uFE82', 0, 0},
            {'\u0623', '\uFE83', '\uFE84', 0, 0}, {'\u0624', '\uFE85', '\uFE86', 0, 0},
            {'\u0625', '\uFE87', '\uFE88', 0, 0}, {'\u0626', '\uFE89', '\uFE8A', '\uFE8B', '\uFE8C'},
            {'\u0627', '\uFE8D', '\uFE8E', 0, 0}, {'\u0628', '\uFE8F', '\uFE90', '\uFE91', '\uFE92'},
            {'\u0629', '\uFE93', '\uFE94', 0, 0}, {'\u062A', '\uFE95', '\uFE96', '\uFE97', '\uFE98'},
            {'\u062B', '\uFE99', '\uFE9A', '\uFE9B', '\uFE9C'}, {'\u062C', '\uFE9D', '\uFE9E', '\uFE9F', '\uFEA0'},
            {'\u062D', '\uFEA1', '\uFEA2', '\uFEA3', '\uFEA4'}, {'\u062E', '\uFEA5', '\uFEA6', '\uFEA7', '\uFEA8'},
            {'\u062F', '\uFEA9', '\uFEAA', 0, 0}, {'\u0630', '\uFEAB', '\uFEAC', 0, 0},
            {'\u0631', '\uFEAD', '\uFEAE', 0, 0}, {'\u0632', '\uFEAF', '\uFEB0', 0, 0},
            {'\u0633', '\uFEB1', '\uFEB2', '\uFEB3', '\uFEB4'}, {'\u0634', '\uFEB5', '\uFEB6', '\uFEB7', '\uFEB8'},
            {'\u0635', '\uFEB9', '\uFEBA', '\uFEBB', '\uFEBC'}, {'\u0636', '\uFEBD', '\uFEBE', '\uFEBF', '\uFEC0'},
            {'\u0637', '\uFEC1', '\uFEC2', '\uFEC3', '\uFEC4'}, {'\u0638', '\uFEC5', '\uFEC6', '\uFEC7', '\uFEC8'},
            {'\u0639', '\uFEC9', '\uFECA', '\uFECB', '\uFECC'}, {'\u063A', '\uFECD', '\uFECE', '\uFECF', '\uFED0'},
            {'\u0641', '\uFED1', '\uFED2', '\uFED3', '\uFED4'}, {'\u0642', '\uFED5', '\uFED6', '\uFED7', '\uFED8'},
            {'\u0643', '\uFED9', '\uFEDA', '\uFEDB', '\uFEDC'}, {'\u0644', '\uFEDD', '\uFEDE', '\uFEDF', '\uFEE0'},
            {'\u0645', '\uFEE1', '\uFEE2', '\uFEE3', '\uFEE4'}, {'\u0646', '\uFEE5', '\uFEE6', '\uFEE7', '\uFEE8'},
            {'\u0647', '\uFEE9', '\uFEEA', '\uFEEB', '\uFEEC'}, {'\u0648', '\uFEED', '\uFEEE', 0, 0},
            {'\u0649', '\uFEEF', '\uFEF0', 0, 0}, {'\u064A', '\uFEF1', '\uFEF2', '\uFEF3', '\uFEF4'},
            {'\u067E', '\uFB56', '\uFB57', '\uFB58', '\uFB59'}, {'\u0686', '\uFB7A', '\uFB7B', '\uFB7C', '\uFB7D'},
            {'\u0698', '\uFB8A', '\uFB8B', 0, 0}, {'\u06A9', '\uFB8E', '\uFB8F', '\uFB90', '\uFB91'},
            {'\u06AF', '\uFB92', '\uFB93', '\uFB94', '\uFB95'}, {'\u06CC', '\uFBFC', '\uFBFD', '\uFBFE', '\uFBFF'},
    };

    // alef forms after lam: letter, isolated ligature, final ligature
    private static final char[][] LAM_ALEF = {
            {'\u0622', '\uFEF5', '\uFEF6'}, {'\u0623', '\uFEF7', '\uFEF8'},
            {'\u0625', '\uFEF9', '\uFEFA'}, {'\u0627', '\uFEFB', '\uFEFC'},
    };

    /**
     * A null text throws from text.length(), and an empty text gives "".
     */
    public static String fix(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            char[] forms = forms(c);
            if (forms == null) {
                out.append(c);
                continue;
            }
            // The previous letter is judged as it stands in the input, not as it was written to
            // out. A letter joins from before only when that letter has an initial form.
            boolean joinsBefore = joinsForward(neighbour(text, i, -1));
            int next = nextLetter(text, i);
            // Only the four alef rows of LAM_ALEF make a ligature. A lam before any other letter
            // falls through to the normal choice of form.
            char[] ligature = c == '\u0644' && next >= 0 ? lamAlef(text.charAt(next)) : null;
            if (ligature != null) {
                out.append(joinsBefore ? ligature[2] : ligature[1]);
                // Any vowel marks between lam and alef are copied after the ligature. Setting i to
                // the alef's index lets the loop's i++ step past it: for lam, fatha, alef at 0, 1
                // and 2, out gets the ligature and then the fatha, and the loop goes on at 3.
                out.append(text, i + 1, next);
                i = next;
                continue;
            }
            // The next letter is excluded when it has no row or is hamza. Hamza's row has no
            // initial or medial form, so nothing joins to it.
            boolean joinsAfter = forms[3] != 0 && next >= 0 && forms(text.charAt(next)) != null
                    && text.charAt(next) != '\u0621';
            // Both sides joined gives medial, joined before gives final, joined after gives
            // initial, and otherwise isolated. For example, beh between two behs is medial. Hamza
            // after a beh has no final form, so it stays isolated.
            if (joinsBefore && joinsAfter) out.append(forms[4]);
            else if (joinsBefore && forms[2] != 0) out.append(forms[2]);
            else if (joinsAfter) out.append(forms[3]);
            else out.append(forms[1]);
        }
        return out.toString();
    }

    private static char[] forms(char c) {
        for (char[] forms : FORMS) {
            if (forms[0] == c) return forms;
        }
        return null;
    }

    private static char[] lamAlef(char c) {
        for (char[] ligature : LAM_ALEF) {
            if (ligature[0] == c) return ligature;
        }
        return null;
    }

    /** Whether c is a letter that joins the letter after it. */
    private static boolean joinsForward(char c) {
        char[] forms = forms(c);
        return forms != null && forms[3] != 0;
    }

    private static boolean isMark(char c) {
        return c >= '\u064B' && c <= '\u0652';
    }

    /** The nearest character before (step -1) that is not a vowel mark, or 0. */
    private static char neighbour(String text, int i, int step) {
        // Only step -1 is used. At the start of the text this returns 0, which has no row, so
        // joinsForward is false.
        for (int j = i + step; j >= 0 && j < text.length(); j += step) {
            if (!isMark(text.charAt(j))) return text.charAt(j);
        }
        return 0;
    }

    /** The index of the next character that is not a vowel mark, or -1. */
    private static int nextLetter(String text, int i) {
        // A -1 here means the letter is last, so it can neither join after nor form a ligature.
        for (int j = i + 1; j < text.length(); j++) {
            if (!isMark(text.charAt(j))) return j;
        }
        return -1;
    }
}
