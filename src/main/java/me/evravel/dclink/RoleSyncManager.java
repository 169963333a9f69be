package me.evravel.dclink;

import java.util.Map;
import java.util.UUID;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import me.evravel.dclink.storage.LinkStore;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.node.NodeAddEvent;
import net.luckperms.api.event.node.NodeRemoveEvent;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class RoleSyncManager {

    private final Plugin plugin;
    private final ConfigManager configManager;
    private final LinkStore linkStore;
    private final DiscordBotManager discordBotManager;

    private LuckPerms luckPerms;

    public RoleSyncManager(Plugin plugin, ConfigManager configManager, LinkStore linkStore,
            DiscordBotManager discordBotManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.linkStore = linkStore;
        this.discordBotManager = discordBotManager;
    }

    public void start() {
        if (!configManager.roleSyncEnabled()) {
            return;
        }
        try {
            // Throws IllegalStateException when LuckPerms isn't loaded; luckPerms then stays null
            // and every sync method returns early.
            luckPerms = LuckPermsProvider.get();
        } catch (IllegalStateException e) {
            plugin.getLogger().severe("RoleSync is enabled but LuckPerms isn't loaded - disabling role sync.");
            return;
        }

        // React to in-game group changes as they happen
        luckPerms.getEventBus().subscribe(plugin, NodeAddEvent.class, event -> {
            // Only user targets with a mapped inheritance node trigger a sync; group-level changes
            // are left to the periodic sweep.
            if (event.getTarget() instanceof User user && isMappedGroupNode(event.getNode())) {
                syncMemberRolesFromGroups(user.getUniqueId());
            }
        });
        luckPerms.getEventBus().subscribe(plugin, NodeRemoveEvent.class, event -> {
            if (event.getTarget() instanceof User user && isMappedGroupNode(event.getNode())) {
                syncMemberRolesFromGroups(user.getUniqueId());
            }
        });

        // Periodic sweep to catch any drift the events above miss
        int intervalTicks = Math.max(1, configManager.roleSyncIntervalMinutes()) * 60 * 20;
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::sweepAll, intervalTicks, intervalTicks);
    }

    private boolean isMappedGroupNode(Node node) {
        if (node.getType() != NodeType.INHERITANCE) {
            return false;
        }
        InheritanceNode inheritanceNode = (InheritanceNode) node;
        // Group names are matched ignoring case, as the sync itself does.
        return configManager.roleSyncMappings().keySet().stream().anyMatch(inheritanceNode.getGroupName()::equalsIgnoreCase);
    }

    /**
     * Sweeps every link and ensures Discord's role state matches LuckPerms's group state. Used by the periodic
     * timer. Safe to call off the main thread.
     */
    private void sweepAll() {
        for (UUID uuid : linkStore.all().keySet()) {
            syncMemberRolesFromGroups(uuid);
        }
    }

    /**
     * Reconciles one player's Discord role membership with their LuckPerms group membership - the source of truth
     * in-game. Adds the Discord role if they're in the mapped group but not Discord, removes it if vice versa.
     * Safe to call off the main thread; touches the JDA API only via queued REST calls.
     */
    public void syncMemberRolesFromGroups(UUID uuid) {
        // The Discord id is resolved by UUID, so unlinked players are skipped before any LuckPerms
        // load.
        if (luckPerms == null || discordBotManager.getJda() == null) {
            return;
        }
        String discordId = linkStore.getDiscordId(uuid);
        if (discordId == null) {
            return;
        }
        Guild guild = discordBotManager.getJda().getGuildById(configManager.guildId());
        if (guild == null) {
            return;
        }

        // loadUser is async; the work below runs when the user is ready, not on the caller's
        // thread.
        luckPerms.getUserManager().loadUser(uuid).thenAccept(user -> {
            if (user == null) {
                return;
            }

            guild.retrieveMemberById(discordId).queue(member -> {
                for (Map.Entry<String, Object> entry : configManager.roleSyncMappings().entrySet()) {
                    String groupName = entry.getKey();
                    // Mapping values are stringified, so role ids written as numbers in config
                    // still work; unknown role ids are skipped.
                    String roleId = String.valueOf(entry.getValue());
                    Role role = guild.getRoleById(roleId);
                    if (role == null) {
                        continue;
                    }

                    // Only the user's own group nodes count; inherited groups are not considered
                    boolean hasGroup = user.getNodes().stream()
                            .filter(n -> n.getType() == NodeType.INHERITANCE)
                            .map(n -> (InheritanceNode) n)
                            .anyMatch(n -> n.getGroupName().equalsIgnoreCase(groupName));

                    // hasRole uses the member as fetched, so roles changed by the queued calls
                    // above are not seen until the next sync.
                    boolean hasRole = member.getRoles().contains(role);

                    if (hasGroup && !hasRole) {
                        guild.addRoleToMember(member, role).queue(null, err ->
                                plugin.getLogger().warning("Failed to add Discord role " + roleId
                                        + " to " + discordId + ": " + err));
                    } else if (!hasGroup && hasRole) {
                        guild.removeRoleFromMember(member, role).queue(null, err ->
                                plugin.getLogger().warning("Failed to remove Discord role " + roleId
                                        + " from " + discordId + ": " + err));
                    }
                }
            }, (err) -> {} // member not found in the guild - skip silently
            );
        });
    }

    /**
     * Called when a guild member's roles change. Adds or removes the mapped LuckPerms group to match. Only saves
     * to LuckPerms if something actually changed.
     */
    public void onDiscordRolesChanged(Member member) {
        if (luckPerms == null) {
            return;
        }
        // Linking is looked up from the Discord side; unlinked members are ignored.
        UUID uuid = linkStore.getUuid(member.getId());
        if (uuid == null) {
            return; // not linked - ignore Discord role changes for unlinked users
        }

        luckPerms.getUserManager().loadUser(uuid).thenAccept(user -> {
            if (user == null) {
                return;
            }
            boolean changed = false;
            for (Map.Entry<String, Object> entry : configManager.roleSyncMappings().entrySet()) {
                String groupName = entry.getKey();
                String roleId = String.valueOf(entry.getValue());
                boolean hasRole = member.getRoles().stream().anyMatch(r -> r.getId().equals(roleId));
                boolean hasGroup = user.getNodes().stream()
                        .filter(n -> n.getType() == NodeType.INHERITANCE)
                        .map(n -> (InheritanceNode) n)
                        .anyMatch(n -> n.getGroupName().equalsIgnoreCase(groupName));

                if (hasRole && !hasGroup) {
                    // Adds a plain group node with no context or expiry; removal builds the same
                    // node, so a node added with a context may not be removed.
                    user.data().add(InheritanceNode.builder(groupName).build());
                    changed = true;
                } else if (!hasRole && hasGroup) {
                    user.data().remove(InheritanceNode.builder(groupName).build());
                    changed = true;
                }
            }
            // Saves once after all mappings are processed, and only if something changed.
            if (changed) {
                luckPerms.getUserManager().saveUser(user);
            }
        });
    }

}
