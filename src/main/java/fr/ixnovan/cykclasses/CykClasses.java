/*
 * Entry point of the plugin. `onLoad` moves a legacy data folder into place before any config file
 * is written. `onEnable` then builds the services in a fixed order and registers the listeners and
 * module-gated commands. After that it starts the periodic tasks, hooks the optional plugins, and
 * restores profiles for players already online. Services reach each other through the accessors
 * and the static instance, and `onDisable` and `reload` tear down or refresh that same shared
 * state.
 */
package fr.ixnovan.cykclasses;

import fr.ixnovan.cykclasses.command.CharacterCommand;
import fr.ixnovan.cykclasses.command.ClasseCommand;
import fr.ixnovan.cykclasses.command.CompetenceCommand;
import fr.ixnovan.cykclasses.command.GroupeCommand;
import fr.ixnovan.cykclasses.config.ClassRegistry;
import fr.ixnovan.cykclasses.config.ConfigDefaults;
import fr.ixnovan.cykclasses.config.Messages;
import fr.ixnovan.cykclasses.config.Modules;
import fr.ixnovan.cykclasses.content.ContentRegistry;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.data.ProfileManager;
import fr.ixnovan.cykclasses.hook.MythicHook;
import fr.ixnovan.cykclasses.hook.PlaceholderHook;
import fr.ixnovan.cykclasses.listener.CastingListener;
import fr.ixnovan.cykclasses.listener.ChatListener;
import fr.ixnovan.cykclasses.listener.CombatListener;
import fr.ixnovan.cykclasses.listener.ConnectionListener;
import fr.ixnovan.cykclasses.listener.GearListener;
import fr.ixnovan.cykclasses.listener.GuiListener;
import fr.ixnovan.cykclasses.listener.HudListener;
import fr.ixnovan.cykclasses.listener.JobListener;
import fr.ixnovan.cykclasses.listener.ProgressListener;
import fr.ixnovan.cykclasses.party.PartyManager;
import fr.ixnovan.cykclasses.service.CharacterService;
import fr.ixnovan.cykclasses.service.ClassService;
import fr.ixnovan.cykclasses.service.CombatService;
import fr.ixnovan.cykclasses.service.FlawService;
import fr.ixnovan.cykclasses.service.GearService;
import fr.ixnovan.cykclasses.service.HudService;
import fr.ixnovan.cykclasses.service.ItemFactory;
import fr.ixnovan.cykclasses.service.ItemRestrictionService;
import fr.ixnovan.cykclasses.service.JobDescriptions;
import fr.ixnovan.cykclasses.service.JobService;
import fr.ixnovan.cykclasses.service.LevelService;
import fr.ixnovan.cykclasses.service.ManaService;
import fr.ixnovan.cykclasses.service.StatsService;
import fr.ixnovan.cykclasses.skill.SkillBar;
import fr.ixnovan.cykclasses.skill.SkillService;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class CykClasses extends JavaPlugin {

    /**
     * Set at the start of `onEnable` and cleared at the end of `onDisable`, so `instance()`
     * returns null before enable and after disable.
     */
    private static CykClasses instance;

    private Messages messages;
    private SkillService skills;
    private ClassRegistry classes;
    private ProfileManager profiles;
    private StatsService stats;
    private LevelService levels;
    private ManaService mana;
    private CombatService combat;
    private FlawService flaws;
    /**
     * Built when the field is initialised rather than in `onEnable`, so it exists before
     * `registerCommand` captures it in its lambdas. Its contents are filled from the config in
     * both `onEnable` and `reload`.
     */
    private final Modules modules = new Modules();
    private ClassService classService;
    private SkillBar skillBar;
    private PartyManager parties;
    private HudService hud;
    private MythicHook mythic;
    private ContentRegistry content;
    private CharacterService character;
    private ItemFactory itemFactory;
    private ItemRestrictionService items;
    private ChatListener chat;
    private GearService gear;
    private GearListener gearListener;
    private JobService jobs;
    private JobDescriptions jobDescriptions;

    public static CykClasses instance() {
        return instance;
    }

    @Override
    public void onLoad() {
        // `onLoad` runs before `onEnable`'s `saveDefaultConfig`, so the migration sees the data
        // folder before `config.yml` is written into it. Otherwise the target would already be
        // non-empty and the rename would be skipped.
        migrateDataFolder();
    }

    /**
     * Renomme l'ancien répertoire plugins/CykClasses vers le dossier de données actuel
     * lorsque celui-ci est absent ou vide, pour conserver les données déjà créées.
     */
    private void migrateDataFolder() {
        File target = getDataFolder();
        // The legacy folder is looked for as a sibling of the current data folder, in the same
        // parent directory.
        File old = new File(target.getParentFile(), "CykClasses");
        if (!old.isDirectory()) {
            return;
        }
        // `File.list()` returns null when the target does not exist or is not a directory, so null
        // is treated like an empty folder.
        String[] existing = target.list();
        // A non-empty target always wins: the legacy folder is left untouched and only a warning
        // is logged.
        if (target.exists() && existing != null && existing.length > 0) {
            getLogger().warning("Les dossiers plugins/CykClasses et plugins/" + target.getName()
                    + " existent tous les deux : c'est " + target.getName()
                    + " qui est utilisé. L'ancien dossier CykClasses peut être fusionné ou supprimé.");
            return;
        }
        // An existing but empty target is removed so the legacy folder can be renamed onto its
        // path. If the deletion fails, the method gives up silently.
        if (target.exists() && !target.delete()) {
            return;
        }
        // `renameTo` reports failure by returning false rather than throwing, so failure only
        // produces a warning asking for a manual rename.
        if (old.renameTo(target)) {
            getLogger().info("Ancien dossier plugins/CykClasses renommé en plugins/" + target.getName() + ".");
        } else {
            getLogger().warning("Impossible de renommer plugins/CykClasses : il faut le renommer "
                    + "à la main en plugins/" + target.getName() + ".");
        }
    }

    @Override
    public void onEnable() {
        // Assigned first, so anything reached during enable through `instance()` already sees this
        // plugin.
        instance = this;
        // Copies the bundled `config.yml` only when no file exists yet. An existing file is left
        // as is, and the migration below handles it.
        saveDefaultConfig();
        // Migration runs before modules.load so modules read the migrated values, and before
        // saveConfig so the rewritten tag is what gets persisted.
        migrateConfig();
        modules.load(getConfig());
        saveConfig();

        messages = new Messages(this);
        messages.load();
        skills = new SkillService(this);
        content = new ContentRegistry(this);
        content.load();
        classes = new ClassRegistry(this);
        classes.load();
        profiles = new ProfileManager(this);
        // If storage cannot start, the plugin disables itself and returns early. Every field
        // assigned after this point stays null, which is why `onDisable` null-checks each service.
        try {
            profiles.init();
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Impossible d'initialiser le stockage, désactivation du plugin.", e);
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // Services are created only after storage is ready. Each one receives this plugin and
        // reaches the others through the accessors below.
        stats = new StatsService(this);
        levels = new LevelService(this);
        mana = new ManaService(this);
        combat = new CombatService(this);
        flaws = new FlawService(this);
        classService = new ClassService(this);
        skillBar = new SkillBar(this);
        parties = new PartyManager(this);
        hud = new HudService(this);
        hud.load();
        character = new CharacterService(this);
        character.loadUniques();
        itemFactory = new ItemFactory(this);
        items = new ItemRestrictionService(this);
        chat = new ChatListener(this);
        gear = new GearService(this);
        gear.load();
        gearListener = new GearListener(this);
        jobs = new JobService(this);
        jobDescriptions = new JobDescriptions(this);

        // `items`, `chat` and `gearListener` are kept in fields, so the accessors return the same
        // instances that receive events.
        PluginManager pm = Bukkit.getPluginManager();
        pm.registerEvents(new ConnectionListener(this), this);
        pm.registerEvents(new CombatListener(this), this);
        pm.registerEvents(new ProgressListener(this), this);
        pm.registerEvents(new CastingListener(this), this);
        pm.registerEvents(new GuiListener(), this);
        pm.registerEvents(new HudListener(this), this);
        pm.registerEvents(new JobListener(this), this);
        pm.registerEvents(items, this);
        pm.registerEvents(chat, this);
        pm.registerEvents(gearListener, this);

        // Each command is wrapped by `registerCommand`. One `GroupeCommand` instance serves three
        // command names, and one `CharacterCommand` instance serves six.
        registerCommand("classe", new ClasseCommand(this));
        registerCommand("competence", new CompetenceCommand(this));
        GroupeCommand groupe = new GroupeCommand(this);
        registerCommand("groupe", groupe);
        registerCommand("gc", groupe);
        registerCommand("global", groupe);
        CharacterCommand charCmd = new CharacterCommand(this);
        for (String c : new String[]{"race", "traits", "faiblesses", "metier", "arbre", "stats"}) {
            registerCommand(c, charCmd);
        }

        // The periodic tasks start only after listeners and commands are in place. `reload` calls
        // these same `start` methods again.
        mana.start();
        flaws.start();
        hud.start();

        // The hook is only attempted when MythicMobs is enabled. `Throwable` is caught so that
        // linkage errors from an incompatible MythicMobs leave `mythic` null instead of aborting
        // the enable.
        if (pm.isPluginEnabled("MythicMobs")) {
            try {
                mythic = new MythicHook();
                getLogger().info("MythicMobs détecté : mobs custom, XP par mob et compétences de type MYTHIC activés.");
            } catch (Throwable t) {
                mythic = null;
                getLogger().log(Level.WARNING, "Intégration MythicMobs impossible (version incompatible ?)", t);
            }
        }

        // Deferred with `runTask`, so `itemFactory.init()` runs on the first server tick after
        // enable finishes.
        Bukkit.getScheduler().runTask(this, () -> itemFactory.init());

        if (pm.isPluginEnabled("PlaceholderAPI")) {
            new PlaceholderHook(this).register();
            getLogger().info("PlaceholderAPI détecté : placeholders %cykclasses_*% activés.");
        }

        // Players who are already online get no join event, so their profiles are loaded
        // synchronously here. A null profile skips that player; otherwise the name is refreshed,
        // the profile cached, the skill bar recovered and the stats applied.
        for (Player player : Bukkit.getOnlinePlayers()) {
            PlayerProfile p = profiles.loadBlocking(player.getUniqueId());
            if (p != null) {
                p.setName(player.getName());
                profiles.put(p);
                skillBar.recover(player);
                stats.apply(player);
            }
        }

        // The sub-class count is all classes minus base classes. For example, 12 classes with 4
        // base classes logs 4 classes and 8 sub-classes.
        getLogger().info(classes.baseClasses().size() + " classes, "
                + (classes.all().size() - classes.baseClasses().size()) + " sous-classes et "
                + classes.skillCount() + " compétences chargées.");
    }

    /** Enregistre une commande filtrée par les modules. */
    private void registerCommand(String name, TabExecutor executor) {
        // `getCommand` returns null when the name is not declared in the plugin description, and
        // such a command is skipped without any message.
        PluginCommand cmd = getCommand(name);
        if (cmd == null) {
            return;
        }
        cmd.setExecutor((sender, command, label, args) -> {
            // The module check runs on every call, so a module toggled by `reload` takes effect
            // without re-registering the command. Returning true after the message prevents the
            // usage text from being shown.
            if (!modules.commandEnabled(name)) {
                messages.send(sender, "module-disabled");
                return true;
            }
            return executor.onCommand(sender, command, label, args);
        });
        // Tab completion for a disabled module always yields an empty list.
        cmd.setTabCompleter((sender, command, alias, args) ->
                modules.commandEnabled(name)
                        ? executor.onTabComplete(sender, command, alias, args)
                        : List.of());
    }

    @Override
    public void onDisable() {
        // Each step is guarded because `onEnable` may have stopped after the storage failure,
        // leaving later fields null.
        if (skillBar != null) {
            skillBar.exitAll();
        }
        if (hud != null) {
            hud.shutdown();
        }
        if (parties != null) {
            parties.disbandAll();
        }
        if (mana != null) {
            mana.stop();
        }
        if (flaws != null) {
            flaws.stop();
        }
        if (stats != null) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                stats.clear(player);
            }
        }
        // Profile storage is shut down last, after every other teardown step has run while it was
        // still open.
        if (profiles != null) {
            profiles.shutdown();
        }
        // Cleared so that calls through the API after disable see no running plugin.
        instance = null;
    }

    /**
     * Re-reads and migrates the config, then reloads modules, messages, HUD, content, gear and
     * classes. Skill bars are exited before the registries change, and stats are invalidated and
     * reapplied to online players. Storage, listeners and command registrations are not touched.
     */
    public void reload() {
        reloadConfig();
        migrateConfig();
        modules.load(getConfig());
        skillBar.exitAll();
        messages.load();
        hud.load();
        content.load();
        gear.load();
        classes.load();
        stats.invalidateAll();
        hud.start();
        mana.start();
        flaws.start();
        for (Player player : Bukkit.getOnlinePlayers()) {
            stats.apply(player);
        }
    }

    public Messages messages() {
        return messages;
    }

    public SkillService skills() {
        return skills;
    }

    public ClassRegistry classes() {
        return classes;
    }

    public ProfileManager profiles() {
        return profiles;
    }

    public StatsService stats() {
        return stats;
    }

    public LevelService levels() {
        return levels;
    }

    public ManaService mana() {
        return mana;
    }

    public CombatService combat() {
        return combat;
    }

    public FlawService flaws() {
        return flaws;
    }

    public Modules modules() {
        return modules;
    }

    public ClassService classService() {
        return classService;
    }

    public SkillBar skillBar() {
        return skillBar;
    }

    public PartyManager parties() {
        return parties;
    }

    public HudService hud() {
        return hud;
    }

    /** @return l'intégration MythicMobs, ou {@code null} si elle n'est pas disponible. */
    public MythicHook mythic() {
        return mythic;
    }

    public ContentRegistry content() {
        return content;
    }

    public CharacterService character() {
        return character;
    }

    public ItemFactory itemFactory() {
        return itemFactory;
    }

    public ItemRestrictionService items() {
        return items;
    }

    public ChatListener chat() {
        return chat;
    }

    public GearService gear() {
        return gear;
    }

    public GearListener gearListener() {
        return gearListener;
    }

    public JobService jobs() {
        return jobs;
    }

    public JobDescriptions jobDescriptions() {
        return jobDescriptions;
    }

    /**
     * Migration douce du config.yml existant.
     * Le tag de chat n'est remplacé que s'il a encore l'ancienne valeur par défaut.
     */
    private void migrateConfig() {
        // Runs on both enable and reload. The chat tag is rewritten only when it matches the old
        // default string exactly, so any customised tag is kept.
        FileConfiguration c = getConfig();
        String oldTag = "<dark_gray>[</dark_gray><class> <gray><level></gray><dark_gray>]</dark_gray>";
        if (oldTag.equals(c.getString("chat.class-tag"))) {
            c.set("chat.class-tag", "<dark_gray>[</dark_gray><class> <gray>Niv. <level></gray>"
                    + "<dark_gray>]</dark_gray>");
            saveConfig();
        }

        // Complète la config à partir des valeurs par défaut, avec les sections listées traitées à part.
        if (c.getDefaults() != null) {
            // The defaults come from the bundled config, and the two mob-xp paths are passed as
            // the set to exclude from the fill.
            ConfigDefaults.fill(c, c.getDefaults(),
                    Set.of("leveling.mob-xp", "mythicmobs.mob-xp"));
        }
    }
}
