/*
 * Holds one player's persistent progression (class, level and xp, per-key kill, skill-use and
 * numeric counters, race, traits and weaknesses with their roll and confirm flags, job data,
 * attribute points, skill-tree ranks, bonus points, reset timestamps and received kits) next to
 * transient runtime state such as cooldowns, cast mode and timers. Most persistent setters call
 * markDirty, and ProfileManager clears the flag when it snapshots the profile for saving. Keyed
 * counters lowercase their keys with Locale.ROOT, so lookups ignore case. toMap and fromMap
 * convert the profile to and from a plain map of strings, numbers, lists and maps, and fromMap
 * ends with normalize so every collection is non-null and level is at least 1.
 */
package fr.ixnovan.cykclasses.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Données d'un joueur : classe, niveau, xp, compteurs par mob, mode sort
 * et réserve de mana.
 */
public final class PlayerProfile {

    /**
     * Identity of the profile, set only by the public constructor and by fromMap, which takes it
     * from its argument rather than from the map.
     */
    private UUID uuid;
    private String name;
    /**
     * Null means no class is chosen, which is what hasClass tests and what resetClass restores.
     */
    private String classId;
    private String subclassId;
    /**
     * Starts at 1 and is kept at or above 1 by setLevel and normalize.
     */
    private int level = 1;
    private double xp;
    private double mana;
    /**
     * Stored exactly as passed to setLastReset; resetClass does not touch it.
     */
    private long lastReset;
    /**
     * Kill counts keyed by lowercased type; the key "player" and keys starting with "mythic:" are
     * left out of totalKills.
     */
    private Map<String, Integer> kills = new HashMap<>();
    // compteur par sort (clé skill id en minuscules)
    private Map<String, Integer> skillUses = new HashMap<>();
    /**
     * Free-form numeric counters keyed in lowercase; addCounter does not clamp, so totals can go
     * negative.
     */
    private Map<String, Double> counters = new HashMap<>();
    private String raceId;
    private List<String> traits = new ArrayList<>();
    /**
     * Roll and confirm flags are independent booleans; nothing here requires confirmed to imply
     * rolled.
     */
    private boolean traitsRolled;
    private boolean traitsConfirmed;
    /**
     * Trait reroll count, clamped at 0 by its setter; weaknesses keep their own count in
     * weaknessRerollsUsed.
     */
    private int rerollsUsed;
    private List<String> weaknesses = new ArrayList<>();
    private boolean weaknessesRolled;
    private boolean weaknessesConfirmed;
    private int weaknessRerollsUsed;
    // classe de métier (hors-classe)
    private String jobId;
    /**
     * Set to the current time by setJobId on every call, including when the job is set to null.
     */
    private long jobChangedAt;
    private boolean jobPromptDone;
    // attributs : id d'attribut -> points investis
    private Map<String, Integer> attributes = new HashMap<>();
    // arbre des compétences : clé de nœud -> rang acheté
    private Map<String, Integer> treeNodes = new HashMap<>();
    // points bonus de compétence et d'attribut
    private int bonusSkillPoints;
    /**
     * Bonus skill and attribute points are stored as given, without the clamp at 0 that the other
     * counters apply.
     */
    private int bonusAttributePoints;
    // dates des derniers resets (arbre / attributs)
    private long lastTreeReset;
    /**
     * Tree and attribute reset timestamps are separate from lastReset and change only through
     * their own setters.
     */
    private long lastAttributeReset;
    // kits déjà perçus (persistés)
    private List<String> kitsReceived = new ArrayList<>();
    // MÉTIER : progression (niveau + xp) par métier, spécialisation choisie par métier
    private Map<String, Integer> jobLevels = new HashMap<>();
    /**
     * Per-job progress keyed by the job string as given; unlike the other keyed maps these keys
     * are not lowercased, so lookups are case-sensitive.
     */
    private Map<String, Double> jobXp = new HashMap<>();
    /**
     * Chosen specialization per job; a job with no entry has none.
     */
    private Map<String, String> jobSpecs = new HashMap<>();

    // --- état runtime (non sérialisé) ---
    private transient Map<String, Long> cooldowns = new HashMap<>();
    /**
     * The runtime fields are transient and are not written by toMap, so they return to their
     * defaults whenever a profile is rebuilt from stored data.
     */
    private transient boolean castMode;
    private transient long lastCastActivity;
    private transient long lastCombat;
    /**
     * Set by the persistent setters and cleared by ProfileManager.saveAsync; the periodic
     * saveDirty writes only profiles with this flag set.
     */
    private transient boolean dirty;
    private transient boolean partyChat; // chat de groupe actif

    /**
     * Leaves uuid null; it is private and no method in this class calls it.
     */
    private PlayerProfile() {
    }

    /**
     * Creates a blank profile at level 1 with no class and empty collections; ProfileManager uses
     * it for players with no stored record.
     */
    public PlayerProfile(UUID uuid) {
        this.uuid = uuid;
    }

    /** Recrée les champs transients et normalise après désérialisation. */
    public PlayerProfile normalize() {
        // Replaces each null collection, including the transient cooldown map, with an empty one
        // so accessors can use them without null checks; a profile made through a constructor
        // already has them all, so the checks matter for instances filled in by other means.
        if (kills == null) {
            kills = new HashMap<>();
        }
        if (skillUses == null) {
            skillUses = new HashMap<>();
        }
        if (counters == null) {
            counters = new HashMap<>();
        }
        if (cooldowns == null) {
            cooldowns = new HashMap<>();
        }
        if (traits == null) {
            traits = new ArrayList<>();
        }
        if (weaknesses == null) {
            weaknesses = new ArrayList<>();
        }
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        if (treeNodes == null) {
            treeNodes = new HashMap<>();
        }
        if (kitsReceived == null) {
            kitsReceived = new ArrayList<>();
        }
        if (jobLevels == null) jobLevels = new HashMap<>();
        if (jobXp == null) jobXp = new HashMap<>();
        if (jobSpecs == null) jobSpecs = new HashMap<>();
        // A level of 0 or below becomes 1, e.g. a stored level 0 loads through fromMap as level 1;
        // xp and mana are not clamped here.
        if (level < 1) {
            level = 1;
        }
        // Returns the same instance so fromMap can finish with return p.normalize().
        return this;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    /**
     * Does not mark the profile dirty, so a name change alone does not trigger the periodic save.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
        markDirty();
    }

    public String getSubclassId() {
        return subclassId;
    }

    public void setSubclassId(String subclassId) {
        this.subclassId = subclassId;
        markDirty();
    }

    public boolean hasClass() {
        // A subclass without a class still counts as having no class.
        return classId != null;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        // Clamps to at least 1, e.g. setLevel(0) or setLevel(-5) stores 1.
        this.level = Math.max(1, level);
        markDirty();
    }

    public double getXp() {
        return xp;
    }

    public void setXp(double xp) {
        // Negative xp is stored as 0.
        this.xp = Math.max(0, xp);
        markDirty();
    }

    public double getMana() {
        return mana;
    }

    public void setMana(double mana) {
        // Clamped at 0 like xp but not marked dirty, so a mana change alone is not picked up by
        // saveDirty; it is still written whenever another change or a full save triggers a
        // snapshot.
        this.mana = Math.max(0, mana);
    }

    public long getLastReset() {
        return lastReset;
    }

    public void setLastReset(long lastReset) {
        this.lastReset = lastReset;
        markDirty();
    }

    public int getKills(String type) {
        // Lowercases the type so "Zombie" and "zombie" share one count; a null type throws
        // NullPointerException.
        return kills.getOrDefault(type.toLowerCase(Locale.ROOT), 0);
    }

    public void addKill(String type) {
        // merge starts an absent key at 1 and otherwise adds 1 to the current count.
        kills.merge(type.toLowerCase(Locale.ROOT), 1, Integer::sum);
        markDirty();
    }

    public int totalKills() {
        // Sums every count except player kills and "mythic:" keys, e.g. {zombie=3, player=2,
        // mythic:boss=1} gives 3; the match is exact, which works because addKill already
        // lowercased the keys.
        return kills.entrySet().stream()
                // exclut les kills de joueurs et les clés "mythic:"
                .filter(e -> !e.getKey().equals("player") && !e.getKey().startsWith("mythic:"))
                .mapToInt(Map.Entry::getValue).sum();
    }

    public Map<String, Integer> kills() {
        // Returns the live map, not a copy; changes made through it skip markDirty and key
        // lowercasing.
        return kills;
    }

    /** Nombre total d'activations du sort. */
    public int getSkillUses(String id) {
        // Same lowercasing as addSkillUse, so lookups ignore case.
        return skillUses.getOrDefault(id.toLowerCase(Locale.ROOT), 0);
    }

    public void addSkillUse(String id) {
        skillUses.merge(id.toLowerCase(Locale.ROOT), 1, Integer::sum);
        markDirty();
    }

    /** Total des activations de tous les sorts. */
    public int totalSkillUses() {
        // Sums every recorded count with no exclusions, unlike totalKills.
        return skillUses.values().stream().mapToInt(Integer::intValue).sum();
    }

    public Map<String, Integer> skillUses() {
        // Live map, so the same caveats as kills() apply.
        return skillUses;
    }

    public double getCounter(String key) {
        return counters.getOrDefault(key.toLowerCase(Locale.ROOT), 0d);
    }

    public void addCounter(String key, double amount) {
        // Adds amount to the current value, starting from 0 for a new key; e.g.
        // addCounter("Blocks", 2.5) twice reads back 5.0 under "blocks".
        counters.merge(key.toLowerCase(Locale.ROOT), amount, Double::sum);
        markDirty();
    }

    public Map<String, Double> counters() {
        return counters;
    }

    public String getRaceId() {
        return raceId;
    }

    public void setRaceId(String raceId) {
        this.raceId = raceId;
        markDirty();
    }

    public List<String> getTraits() {
        return traits;
    }

    public void setTraits(List<String> traits) {
        // Stores a copy, so later edits to the caller's list do not reach the profile; a null list
        // throws NullPointerException.
        this.traits = new ArrayList<>(traits);
        markDirty();
    }

    public boolean isTraitsRolled() {
        return traitsRolled;
    }

    public void setTraitsRolled(boolean rolled) {
        this.traitsRolled = rolled;
        markDirty();
    }

    public boolean isTraitsConfirmed() {
        return traitsConfirmed;
    }

    public void setTraitsConfirmed(boolean confirmed) {
        this.traitsConfirmed = confirmed;
        markDirty();
    }

    public List<String> getWeaknesses() {
        return weaknesses;
    }

    public void setWeaknesses(List<String> ids) {
        // Copies the list, as setTraits does.
        this.weaknesses = new ArrayList<>(ids);
        markDirty();
    }

    public boolean isWeaknessesRolled() {
        return weaknessesRolled;
    }

    public void setWeaknessesRolled(boolean rolled) {
        this.weaknessesRolled = rolled;
        markDirty();
    }

    public boolean isWeaknessesConfirmed() {
        return weaknessesConfirmed;
    }

    public void setWeaknessesConfirmed(boolean confirmed) {
        this.weaknessesConfirmed = confirmed;
        markDirty();
    }

    public int getWeaknessRerollsUsed() {
        return weaknessRerollsUsed;
    }

    public void setWeaknessRerollsUsed(int used) {
        // Clamped at 0 like rerollsUsed.
        this.weaknessRerollsUsed = Math.max(0, used);
        markDirty();
    }

    public int getRerollsUsed() {
        return rerollsUsed;
    }

    public void setRerollsUsed(int used) {
        this.rerollsUsed = Math.max(0, used);
        markDirty();
    }

    // --- métier (hors-classe) ---

    public String getJobId() {
        return jobId;
    }

    /** Enregistre le métier et la date du changement. */
    public void setJobId(String jobId) {
        this.jobId = jobId;
        // The timestamp changes on every call, even when the same job id is set again.
        this.jobChangedAt = System.currentTimeMillis();
        markDirty();
    }

    public long getJobChangedAt() {
        return jobChangedAt;
    }

    public boolean isJobPromptDone() {
        return jobPromptDone;
    }

    public void setJobPromptDone(boolean done) {
        this.jobPromptDone = done;
        markDirty();
    }

    // --- attributs ---

    public int getAttribute(String id) {
        return attributes.getOrDefault(id.toLowerCase(Locale.ROOT), 0);
    }

    public void setAttribute(String id, int value) {
        // Key is lowercased and a negative value stored as 0; setting 0 keeps the key in the map
        // with value 0.
        attributes.put(id.toLowerCase(Locale.ROOT), Math.max(0, value));
        markDirty();
    }

    public Map<String, Integer> attributes() {
        return attributes;
    }

    public int spentAttributePoints() {
        // Total points invested across all attributes; zero-valued entries add nothing.
        return attributes.values().stream().mapToInt(Integer::intValue).sum();
    }

    public void clearAttributes() {
        // Removes every invested point; bonus attribute points and lastAttributeReset are left as
        // they are.
        attributes.clear();
        markDirty();
    }

    // --- arbre des compétences ---

    public int getNodeRank(String key) {
        return treeNodes.getOrDefault(key.toLowerCase(Locale.ROOT), 0);
    }

    public void setNodeRank(String key, int rank) {
        // Same rules as setAttribute: lowercase key, rank clamped at 0.
        treeNodes.put(key.toLowerCase(Locale.ROOT), Math.max(0, rank));
        markDirty();
    }

    public Map<String, Integer> treeNodes() {
        return treeNodes;
    }

    public void clearTree() {
        // Removes every bought rank; resetClass clears the tree the same way.
        treeNodes.clear();
        markDirty();
    }

    // --- points bonus ---

    public int getBonusSkillPoints() {
        return bonusSkillPoints;
    }

    public void setBonusSkillPoints(int v) {
        // Stored as given with no clamp, so negative values are kept.
        this.bonusSkillPoints = v;
        markDirty();
    }

    public int getBonusAttributePoints() {
        return bonusAttributePoints;
    }

    public void setBonusAttributePoints(int v) {
        this.bonusAttributePoints = v;
        markDirty();
    }

    // --- dates de reset (tree / attr) ---

    public long getLastTreeReset() {
        return lastTreeReset;
    }

    public void setLastTreeReset(long t) {
        this.lastTreeReset = t;
        markDirty();
    }

    public long getLastAttributeReset() {
        return lastAttributeReset;
    }

    public void setLastAttributeReset(long t) {
        this.lastAttributeReset = t;
        markDirty();
    }

    // --- kits received (give-once) ---

    public boolean hasReceivedKit(String id) {
        // Checks the lowercased id, so the test ignores case as long as entries were added through
        // addReceivedKit.
        return kitsReceived.contains(id.toLowerCase(Locale.ROOT));
    }

    public List<String> kitsReceived() {
        return kitsReceived;
    }

    public void addReceivedKit(String id) {
        // Appends without checking for an existing entry, so adding the same kit twice leaves two
        // entries; hasReceivedKit still returns true.
        kitsReceived.add(id.toLowerCase(Locale.ROOT));
        markDirty();
    }

    // --- métier : progression & spécialisation par métier ---

    /** Niveau du métier donné (1 par défaut). */
    public int getJobLevel(String job) {
        // A null job gives 0 while a job with no recorded level gives 1; job keys are compared
        // exactly, without lowercasing.
        return job == null ? 0 : jobLevels.getOrDefault(job, 1);
    }

    public void setJobLevel(String job, int level) {
        // Level is clamped to at least 1.
        jobLevels.put(job, Math.max(1, level));
        markDirty();
    }

    /** XP accumulée du métier donné. */
    public double getJobXp(String job) {
        // A null or unknown job gives 0.
        return job == null ? 0 : jobXp.getOrDefault(job, 0.0);
    }

    public void setJobXp(String job, double xp) {
        // Negative xp is stored as 0.
        jobXp.put(job, Math.max(0, xp));
        markDirty();
    }

    /** Spécialisation choisie pour ce métier, ou null si aucune. */
    public String getJobSpec(String job) {
        return job == null ? null : jobSpecs.get(job);
    }

    public void setJobSpec(String job, String spec) {
        // A null spec removes the entry, so getJobSpec returns null again instead of the map
        // holding a null value.
        if (spec == null) jobSpecs.remove(job); else jobSpecs.put(job, spec);
        markDirty();
    }

    // --- état runtime ---

    public boolean isPartyChat() {
        return partyChat;
    }

    public void setPartyChat(boolean partyChat) {
        // Runtime only: not written by toMap and not marked dirty.
        this.partyChat = partyChat;
    }

    public long getCooldownEnd(String skill) {
        // Returns the stored end value for the exact skill key, or 0 when none is set; these keys
        // are not lowercased.
        return cooldowns.getOrDefault(skill, 0L);
    }

    public void setCooldownEnd(String skill, long end) {
        cooldowns.put(skill, end);
    }

    public void clearCooldowns() {
        cooldowns.clear();
    }

    public boolean isCastMode() {
        return castMode;
    }

    public void setCastMode(boolean castMode) {
        this.castMode = castMode;
        // Switching cast mode either way also refreshes lastCastActivity.
        this.lastCastActivity = System.currentTimeMillis();
    }

    public long getLastCastActivity() {
        return lastCastActivity;
    }

    public void touchCastActivity() {
        this.lastCastActivity = System.currentTimeMillis();
    }

    public long getLastCombat() {
        return lastCombat;
    }

    public void touchCombat() {
        this.lastCombat = System.currentTimeMillis();
    }

    public boolean isDirty() {
        return dirty;
    }

    public void markDirty() {
        this.dirty = true;
    }

    public void clearDirty() {
        // Called by ProfileManager.saveAsync right after it takes its snapshot.
        this.dirty = false;
    }

    /** Réinitialise le joueur (après un reset de classe). */
    public void resetClass(boolean keepLevel) {
        // Clears class, subclass, mana, cooldowns, cast mode and skill-tree ranks; race, traits,
        // weaknesses, job, attributes, bonus points and kits are kept.
        this.classId = null;
        this.subclassId = null;
        // With keepLevel false, a level 12 profile with 340 xp goes back to level 1 with 0 xp;
        // with true both stay as they are.
        if (!keepLevel) {
            this.level = 1;
            this.xp = 0;
        }
        this.mana = 0;
        this.cooldowns.clear();
        this.castMode = false;
        // l'arbre de compétences est aussi vidé
        this.treeNodes.clear();
        markDirty();
    }

    // --- (dé)sérialisation ---

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        // The uuid is written as a string; transient runtime fields are not written at all.
        map.put("uuid", uuid.toString());
        map.put("name", name);
        map.put("class", classId);
        map.put("subclass", subclassId);
        map.put("level", level);
        map.put("xp", xp);
        map.put("mana", mana);
        map.put("last-reset", lastReset);
        // Collections are copied so the returned map shares no state with the live profile;
        // saveAsync relies on this to hand a separate snapshot to the I/O thread.
        map.put("kills", new HashMap<>(kills));
        map.put("skill-uses", new HashMap<>(skillUses));
        map.put("counters", new HashMap<>(counters));
        map.put("race", raceId);
        map.put("traits", new ArrayList<>(traits));
        map.put("traits-rolled", traitsRolled);
        map.put("traits-confirmed", traitsConfirmed);
        map.put("rerolls-used", rerollsUsed);
        map.put("weaknesses", new ArrayList<>(weaknesses));
        map.put("weaknesses-rolled", weaknessesRolled);
        map.put("weaknesses-confirmed", weaknessesConfirmed);
        map.put("weakness-rerolls-used", weaknessRerollsUsed);
        map.put("job", jobId);
        map.put("job-changed-at", jobChangedAt);
        map.put("job-prompt-done", jobPromptDone);
        map.put("attributes", new HashMap<>(attributes));
        map.put("tree", new HashMap<>(treeNodes));
        map.put("bonus-skill-points", bonusSkillPoints);
        map.put("bonus-attribute-points", bonusAttributePoints);
        map.put("last-tree-reset", lastTreeReset);
        map.put("last-attribute-reset", lastAttributeReset);
        map.put("kits-received", new ArrayList<>(kitsReceived));
        map.put("job-levels", new HashMap<>(jobLevels));
        map.put("job-xp", new HashMap<>(jobXp));
        map.put("job-specs", new HashMap<>(jobSpecs));
        return map;
    }

    public static PlayerProfile fromMap(UUID uuid, Map<String, Object> map) {
        PlayerProfile p = new PlayerProfile(uuid);
        // Plain casts: a non-string value under these keys throws ClassCastException, while a
        // missing key gives null.
        p.name = (String) map.get("name");
        p.classId = (String) map.get("class");
        p.subclassId = (String) map.get("subclass");
        // Numeric fields accept any Number, so a stored Long or Double is narrowed by intValue; a
        // missing or non-numeric value falls back to the default.
        p.level = map.get("level") instanceof Number n ? n.intValue() : 1;
        p.xp = map.get("xp") instanceof Number n ? n.doubleValue() : 0;
        p.mana = map.get("mana") instanceof Number n ? n.doubleValue() : 0;
        p.lastReset = map.get("last-reset") instanceof Number n ? n.longValue() : 0;
        // Entries whose value is not a Number are skipped; keys go through String.valueOf as
        // stored, without lowercasing.
        if (map.get("kills") instanceof Map<?, ?> killsMap) {
            killsMap.forEach((k, v) -> {
                if (v instanceof Number n) {
                    p.kills.put(String.valueOf(k), n.intValue());
                }
            });
        }
        if (map.get("skill-uses") instanceof Map<?, ?> useMap) {
            useMap.forEach((k, v) -> {
                if (v instanceof Number n) {
                    p.skillUses.put(String.valueOf(k), n.intValue());
                }
            });
        }
        if (map.get("counters") instanceof Map<?, ?> cMap) {
            cMap.forEach((k, v) -> {
                if (v instanceof Number n) {
                    p.counters.put(String.valueOf(k), n.doubleValue());
                }
            });
        }
        p.raceId = (String) map.get("race");
        // Each element is added through String.valueOf, so a null element becomes the string
        // "null".
        if (map.get("traits") instanceof List<?> list) {
            list.forEach(o -> p.traits.add(String.valueOf(o)));
        }
        // Only Boolean.TRUE counts as true; a missing key or a value such as the string "true"
        // reads as false.
        p.traitsRolled = Boolean.TRUE.equals(map.get("traits-rolled"));
        p.traitsConfirmed = Boolean.TRUE.equals(map.get("traits-confirmed"));
        p.rerollsUsed = map.get("rerolls-used") instanceof Number n ? n.intValue() : 0;
        if (map.get("weaknesses") instanceof List<?> wlist) {
            wlist.forEach(o -> p.weaknesses.add(String.valueOf(o)));
        }
        p.weaknessesRolled = Boolean.TRUE.equals(map.get("weaknesses-rolled"));
        p.weaknessesConfirmed = Boolean.TRUE.equals(map.get("weaknesses-confirmed"));
        p.weaknessRerollsUsed =
                map.get("weakness-rerolls-used") instanceof Number n ? n.intValue() : 0;
        p.jobId = (String) map.get("job");
        p.jobChangedAt = map.get("job-changed-at") instanceof Number n ? n.longValue() : 0;
        p.jobPromptDone = Boolean.TRUE.equals(map.get("job-prompt-done"));
        if (map.get("attributes") instanceof Map<?, ?> amap) {
            amap.forEach((k, v) -> {
                if (v instanceof Number n) {
                    p.attributes.put(String.valueOf(k), n.intValue());
                }
            });
        }
        if (map.get("tree") instanceof Map<?, ?> tmap) {
            tmap.forEach((k, v) -> {
                if (v instanceof Number n) {
                    p.treeNodes.put(String.valueOf(k), n.intValue());
                }
            });
        }
        p.bonusSkillPoints = map.get("bonus-skill-points") instanceof Number n ? n.intValue() : 0;
        p.bonusAttributePoints = map.get("bonus-attribute-points") instanceof Number n ? n.intValue() : 0;
        p.lastTreeReset = map.get("last-tree-reset") instanceof Number n ? n.longValue() : 0;
        p.lastAttributeReset = map.get("last-attribute-reset") instanceof Number n ? n.longValue() : 0;
        if (map.get("kits-received") instanceof List<?> klist) {
            klist.forEach(o -> p.kitsReceived.add(String.valueOf(o)));
        }
        if (map.get("job-levels") instanceof Map<?, ?> jl) {
            jl.forEach((k, v) -> { if (v instanceof Number n) p.jobLevels.put(String.valueOf(k), n.intValue()); });
        }
        if (map.get("job-xp") instanceof Map<?, ?> jx) {
            jx.forEach((k, v) -> { if (v instanceof Number n) p.jobXp.put(String.valueOf(k), n.doubleValue()); });
        }
        if (map.get("job-specs") instanceof Map<?, ?> js) {
            // Null specs are skipped and other values are converted to strings.
            js.forEach((k, v) -> { if (v != null) p.jobSpecs.put(String.valueOf(k), String.valueOf(v)); });
        }
        // normalize raises a level below 1 to 1; the other setter clamps are not applied to loaded
        // values.
        return p.normalize();
    }
}
