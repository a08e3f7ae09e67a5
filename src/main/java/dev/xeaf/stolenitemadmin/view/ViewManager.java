/*
 * Keeps, for each viewer, a stack of open inventory views: a root inventory at the bottom and,
 * above it, container inventories opened from item slots. openRoot starts a session, openChild
 * pushes a view, and handleClose pops the top view and writes its contents back into the container
 * item in its parent slot, then reopens the parent or ends the session. A root may carry a
 * LiveMirror, pushed after writes into the root, and a saver callback that runs when the session
 * ends. Offline target profiles are also marked as being edited per viewer and released at session
 * end.
 */
package dev.xeaf.stolenitemadmin.view;

import dev.xeaf.stolenitemadmin.live.LiveMirror;
import dev.xeaf.stolenitemadmin.util.ContainerUtil;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class ViewManager {

    private final Plugin plugin;
    /**
     * The head of each deque is the view now shown; the bottom node is the root, whose link is
     * null.
     */
    private final Map<UUID, Deque<ViewNode>> sessions = new ConcurrentHashMap<>();
    private final Map<UUID, String> ownerNames = new ConcurrentHashMap<>();
    private final Map<UUID, Inventory> rootInventories = new ConcurrentHashMap<>();
    /**
     * Both maps are keyed by the root inventory registered in openRoot, so persist finds a mirror
     * only when a link's source inventory is that root.
     */
    private final Map<Inventory, LiveMirror> liveMirrors = new ConcurrentHashMap<>();
    private final Map<Inventory, Consumer<Inventory>> offlineSavers = new ConcurrentHashMap<>();

    public ViewManager(Plugin plugin) {
        this.plugin = plugin;
    }

    public boolean hasSession(UUID viewerId) {
        return sessions.containsKey(viewerId);
    }

    public ViewNode currentView(UUID viewerId) {
        Deque<ViewNode> stack = sessions.get(viewerId);
        return stack == null ? null : stack.peek();
    }

    public String ownerName(UUID viewerId) {
        return ownerNames.get(viewerId);
    }

    public Plugin plugin() {
        return plugin;
    }

    /**
     * lockedProfiles records which target each viewer locked; currentlyEditedOffline holds the
     * locked targets that isProfileLocked checks.
     */
    private final Map<UUID, UUID> lockedProfiles = new ConcurrentHashMap<>();
    private final Set<UUID> currentlyEditedOffline = ConcurrentHashMap.newKeySet();

    public boolean isProfileLocked(UUID targetId) {
        return currentlyEditedOffline.contains(targetId);
    }

    /**
     * A null target records nothing, so a later unlock for this viewer does nothing.
     */
    public void lockOfflineProfile(UUID viewerId, UUID targetId) {
        if (targetId != null) {
            lockedProfiles.put(viewerId, targetId);
            currentlyEditedOffline.add(targetId);
        }
    }

    public void unlockOfflineProfile(UUID viewerId) {
        UUID targetId = lockedProfiles.remove(viewerId);
        if (targetId != null) {
            currentlyEditedOffline.remove(targetId);
        }
    }

    public void openRoot(Player viewer, Inventory root, boolean readOnly, String ownerName, LiveMirror mirror) {
        openRoot(viewer, root, readOnly, ownerName, mirror, null);
    }

    public void openRoot(Player viewer,
                         Inventory root,
                         boolean readOnly,
                         String ownerName,
                         LiveMirror mirror,
                         Consumer<Inventory> offlineSaver) {
        Deque<ViewNode> stack = new ArrayDeque<>();
        // The root node gets a null link, so persist skips it; root contents reach storage only
        // through the offline saver.
        stack.push(new ViewNode(root, null, readOnly));
        sessions.put(viewer.getUniqueId(), stack);
        ownerNames.put(viewer.getUniqueId(), ownerName);
        rootInventories.put(viewer.getUniqueId(), root);
        if (mirror != null) {
            liveMirrors.put(root, mirror);
        }
        if (offlineSaver != null) {
            offlineSavers.put(root, offlineSaver);
        }
        viewer.openInventory(root);
    }

    public void openChild(Player viewer, Inventory child, ContainerLink link, boolean readOnly) {
        Deque<ViewNode> stack = sessions.get(viewer.getUniqueId());
        // Without an earlier openRoot for this viewer, the child is not opened.
        if (stack == null) {
            return;
        }
        stack.push(new ViewNode(child, link, readOnly));
        // The node is pushed before the deferred open, so the close of the current view, reported
        // with reason OPEN_NEW, is ignored by handleClose and the stack stays intact.
        viewer.getScheduler().run(plugin, task -> viewer.openInventory(child), null);
    }

    public void scheduleMirrorIfPresent(Inventory inv) {
        LiveMirror mirror = liveMirrors.get(inv);
        if (mirror != null) {
            pushMirror(mirror, inv);
        }
    }

    private void pushMirror(LiveMirror mirror, Inventory inv) {
        Player target = mirror.target();
        // Mirror pushes are skipped while the target is offline; the push itself runs on the
        // target's scheduler.
        if (!target.isOnline()) {
            return;
        }
        target.getScheduler().run(plugin, task -> mirror.push(inv), null);
    }

    public void handleClose(Player viewer, InventoryCloseEvent event) {
        // Switching views fires this reason, and popping here would drop the view just pushed.
        if (event.getReason() == InventoryCloseEvent.Reason.OPEN_NEW) {
            return;
        }
        Deque<ViewNode> stack = sessions.get(viewer.getUniqueId());
        if (stack == null || stack.isEmpty()) {
            return;
        }

        // Example: with stack child2, child1, root, closing child2 pops it and writes it into
        // child1's slot, then child1 is reopened; closing the root alone ends the session.
        ViewNode closed = stack.pop();
        persist(closed);

        if (stack.isEmpty()) {
            endSession(viewer.getUniqueId());
            return;
        }

        if (viewer.isOnline()) {
            ViewNode parent = stack.peek();
            viewer.getScheduler().run(plugin, task -> viewer.openInventory(parent.inventory()), null);
        } else {
            // An offline viewer cannot be shown the parent, so every remaining view is written
            // back and the session is torn down the same way endSession does it.
            while (!stack.isEmpty()) {
                persist(stack.pop());
            }
            sessions.remove(viewer.getUniqueId());
            ownerNames.remove(viewer.getUniqueId());
            Inventory root = rootInventories.remove(viewer.getUniqueId());
            if (root != null) {
                liveMirrors.remove(root);
                Consumer<Inventory> saver = offlineSavers.remove(root);
                if (saver != null) {
                    saver.accept(root);
                }
            }
            UUID targetId = lockedProfiles.remove(viewer.getUniqueId());
            if (targetId != null) {
                currentlyEditedOffline.remove(targetId);
            }
        }
    }

    /**
     * Nodes are persisted from the top down, so nested contents reach their parent items before
     * the root saver runs.
     */
    public void endSession(UUID viewerId) {
        Deque<ViewNode> stack = sessions.remove(viewerId);
        if (stack != null) {
            while (!stack.isEmpty()) {
                persist(stack.pop());
            }
        }
        ownerNames.remove(viewerId);
        Inventory root = rootInventories.remove(viewerId);
        if (root != null) {
            liveMirrors.remove(root);
            Consumer<Inventory> saver = offlineSavers.remove(root);
            if (saver != null) {
                saver.accept(root);
            }
        }
        UUID targetId = lockedProfiles.remove(viewerId);
        if (targetId != null) {
            currentlyEditedOffline.remove(targetId);
        }
    }

    private void persist(ViewNode node) {
        ContainerLink link = node.link();
        if (link == null) {
            return;
        }
        ItemStack container = link.sourceInventory().getItem(link.slot());
        // If the parent slot is empty, nothing is written.
        if (container == null) {
            return;
        }
        ContainerUtil.writeContents(container, link.kind(), node.inventory().getContents());
        // The updated item is set back into the slot so the parent inventory holds the changed
        // contents.
        link.sourceInventory().setItem(link.slot(), container);
        LiveMirror mirror = liveMirrors.get(link.sourceInventory());
        if (mirror != null) {
            pushMirror(mirror, link.sourceInventory());
        }
    }
}
