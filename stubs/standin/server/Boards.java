// Stand-in server: loads this plug-in as Paper does and drives it from a console; not a Minecraft server.
package standin.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import net.kyori.adventure.text.Component;

import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

/** Scoreboards: objectives with their scores; the sidebar is the objective shown in that slot. */
final class Boards implements ScoreboardManager {

    private final Board main = new Board();

    @Override
    public Scoreboard getMainScoreboard() { return main; }

    @Override
    public Scoreboard getNewScoreboard() { return new Board(); }

    /** The sidebar as its title then its lines, highest score first; empty when none is shown. */
    static String sidebar(Scoreboard board) {
        for (Obj o : ((Board) board).objectives.values()) {
            if (o.slot != DisplaySlot.SIDEBAR) continue;
            StringBuilder b = new StringBuilder("(sidebar) ").append(StandinServer.plain(o.title));
            List<Map.Entry<String, Line>> lines = new ArrayList<>(o.scores.entrySet());
            lines.removeIf(e -> e.getValue().score == null);
            lines.sort((x, y) -> y.getValue().score - x.getValue().score);
            for (Map.Entry<String, Line> e : lines) {
                Line l = e.getValue();
                b.append("\n  ").append(l.name != null ? StandinServer.plain(l.name) : e.getKey());
            }
            return b.toString();
        }
        return "";
    }

    private static final class Board implements Scoreboard {
        final Map<String, Obj> objectives = new LinkedHashMap<>();

        @Override
        public Objective getObjective(String name) { return objectives.get(name); }

        @Override
        public Objective registerNewObjective(String name, Criteria criteria, Component displayName) {
            if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
            Obj o = new Obj(displayName);
            objectives.put(name, o);
            return o;
        }

        @Override
        public Set<String> getEntries() {
            Set<String> entries = new HashSet<>();
            for (Obj o : objectives.values()) o.scores.forEach((k, v) -> { if (v.score != null) entries.add(k); });
            return entries;
        }

        @Override
        public void resetScores(String entry) {
            for (Obj o : objectives.values()) o.scores.remove(entry);
        }
    }

    private static final class Obj implements Objective {
        Component title;
        DisplaySlot slot;
        final Map<String, Line> scores = new LinkedHashMap<>();

        Obj(Component title) {
            this.title = title;
        }

        @Override
        public void displayName(Component displayName) { title = displayName; }

        /**
         * Another objective already in that slot keeps it here, unlike Bukkit, where a slot holds
         * one objective; sidebar then shows the first one registered with SIDEBAR.
         */
        @Override
        public void setDisplaySlot(DisplaySlot slot) { this.slot = slot; }

        /**
         * The format is ignored here; Paper applies it to how the scores are shown.
         */
        @Override
        public void numberFormat(NumberFormat format) { }

        @Override
        public Score getScore(String entry) { return scores.computeIfAbsent(entry, k -> new Line()); }
    }

    /** A score is set once setScore was called. */
    private static final class Line implements Score {
        Integer score;
        Component name;

        @Override
        public void setScore(int score) { this.score = score; }

        @Override
        public void customName(Component name) { this.name = name; }
    }
}
