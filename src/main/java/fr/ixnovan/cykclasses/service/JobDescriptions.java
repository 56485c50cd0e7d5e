/*
 * Turns a job rule into a short readable label for unlock notices: localized action text, then the
 * rule's display text or up to two simplified target patterns.
 */
package fr.ixnovan.cykclasses.service;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.content.JobRule;

import java.util.Locale;
import java.util.regex.Pattern;

/** Descriptions lisibles des règles de métier. */
public final class JobDescriptions {

    private final CykClasses plugin;

    public JobDescriptions(CykClasses plugin) {
        this.plugin = plugin;
    }

    public String describe(JobRule r) {
        String action = plugin.messages().raw("job.action-" + r.action().name().toLowerCase(Locale.ROOT));
        if (r.display() != null && !r.display().isBlank()) return action + " : " + r.display();
        if (r.targets().isEmpty()) return action;
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (Pattern p : r.targets()) {
            String raw = p.pattern();
            if (raw.contains("(") || raw.contains("|")) continue;
            if (shown == 2) { sb.append("…"); break; }
            if (shown > 0) sb.append(", ");
            // Simplifies a pattern, e.g. ".*_ORE" becomes "ore". Patterns with groups or
            // alternation are skipped, a third readable one adds "…", and if none are readable
            // only the action is returned.
            sb.append(raw.replace(".*", "").replace("\\.", ".")
                    .replace('_', ' ').toLowerCase(Locale.ROOT).trim());
            shown++;
        }
        return shown == 0 ? action : action + " : " + sb;
    }
}
