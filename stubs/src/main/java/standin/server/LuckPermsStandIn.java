// Stand-in for the LuckPerms plugin: its API (net.luckperms:api) backed by group memberships kept in memory.
// Only the members DCLink calls are answered; adding or removing a group fires NodeAddEvent/NodeRemoveEvent.
package standin.server;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.node.NodeAddEvent;
import net.luckperms.api.event.node.NodeRemoveEvent;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;

import org.apache.logging.log4j.LogManager;

final class LuckPermsStandIn {

    private record Subscription(Class<?> type, Consumer<Object> handler) {
    }

    private final Map<UUID, Set<String>> groups = new ConcurrentHashMap<>();
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();
    private final StandInServer server;

    @SuppressWarnings("unchecked")
    LuckPermsStandIn(StandInServer server) throws ReflectiveOperationException {
        this.server = server;
        UserManager users = proxy(UserManager.class, (name, args) -> switch (name) {
            case "loadUser" -> CompletableFuture.supplyAsync(() -> user((UUID) args[0]));
            case "saveUser" -> CompletableFuture.completedFuture(null);
            default -> null;
        });
        EventBus events = proxy(EventBus.class, (name, args) -> {
            // Every EventBus call is taken as subscribe, with the event class and handler as its
            // last two arguments, and returns null where LuckPerms returns an EventSubscription.
            subscriptions.add(new Subscription((Class<?>) args[args.length - 2], (Consumer<Object>) args[args.length - 1]));
            return null;
        });
        NodeBuilderRegistry builders = proxy(NodeBuilderRegistry.class, (name, args) -> builder(new String[1]));
        LuckPerms api = proxy(LuckPerms.class, (name, args) -> switch (name) {
            case "getUserManager" -> users;
            case "getEventBus" -> events;
            // Any other LuckPerms getter, such as getGroupManager, gets the node builder registry
            // here rather than its own manager.
            default -> builders;
        });
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, api);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) ->
                switch (method.getName()) {
                    case "equals" -> self == args[0];
                    case "hashCode" -> System.identityHashCode(self);
                    case "toString" -> type.getSimpleName();
                    default -> handler.apply(method.getName(), args == null ? new Object[0] : args);
                });
    }

    private static InheritanceNode.Builder builder(String[] group) {
        return proxy(InheritanceNode.Builder.class, (name, args) -> {
            if (name.equals("group")) {
                group[0] = (String) args[0];
                return builder(group);
            }
            return node(group[0]);
        });
    }

    private static InheritanceNode node(String group) {
        return proxy(InheritanceNode.class, (name, args) -> switch (name) {
            case "getType" -> NodeType.INHERITANCE;
            case "getGroupName" -> group;
            case "getKey" -> "group." + group;
            default -> null;
        });
    }

    private User user(UUID uuid) {
        NodeMap data = proxy(NodeMap.class, (name, args) ->
                change(uuid, ((InheritanceNode) args[0]).getGroupName(), name.equals("add")));
        return proxy(User.class, (name, args) -> switch (name) {
            case "getUniqueId" -> uuid;
            case "data" -> data;
            // Any other User method answers with the group nodes, unlike LuckPerms, where only the
            // node queries return nodes.
            default -> groups.getOrDefault(uuid, Set.of()).stream().map(g -> (Node) node(g)).toList();
        });
    }

    /** Adds or removes a group, prints the change and fires the node event as LuckPerms does. */
    DataMutateResult change(UUID uuid, String group, boolean add) {
        Set<String> current = groups.computeIfAbsent(uuid, id -> ConcurrentHashMap.newKeySet());
        if (add ? !current.add(group) : !current.remove(group)) {
            return add ? DataMutateResult.FAIL_ALREADY_HAS : DataMutateResult.FAIL_LACKS;
        }
        LogManager.getLogger("LuckPerms").info("{}'s groups: {}", server.getOfflinePlayer(uuid).getName(), current);
        User target = user(uuid);
        Node node = node(group);
        Class<?> type = add ? NodeAddEvent.class : NodeRemoveEvent.class;
        Object event = proxy(type, (name, args) -> name.equals("getTarget") ? target : node);
        subscriptions.stream().filter(s -> s.type().isAssignableFrom(type)).forEach(s -> s.handler().accept(event));
        return DataMutateResult.SUCCESS;
    }
}
