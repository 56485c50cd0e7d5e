// Stand-in for the Paper API (io.papermc.paper.scoreboard.numbers.NumberFormat): only what this plug-in calls.
package io.papermc.paper.scoreboard.numbers;

public interface NumberFormat {
    static NumberFormat blank() { return Blank.INSTANCE; }

    enum Blank implements NumberFormat { INSTANCE }
}
