/*
 * Builds small folder trees in memory through FolderTreeBuilder and checks MemoryTreeManager's
 * visible list across expand and collapse, its node info for loaded and unloaded folders, and the
 * builder's refusals. It also checks observer notifications and a round trip through Java
 * serialization. musicTree gives each test its own tree, so the state of one test cannot reach
 * another.
 */
package com.belnevo.musix.folderstree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.DataSetObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

/**
 * The folder picker's tree: FolderPickerActivity.scanStorage fills it with addNode/addRelation,
 * marks folders with unloaded subfolders expandable, and the list shows getVisibleList.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FolderTreeTest {

    private static MemoryTreeManager<String> musicTree() {
        MemoryTreeManager<String> tree = new MemoryTreeManager<String>();
        FolderTreeBuilder<String> builder = new FolderTreeBuilder<String>(tree);
        // Only the root is placed by level; every other node hangs under an existing parent
        // through addRelation.
        builder.addNode("/sd", 0);
        builder.addRelation("/sd", "/sd/Music");
        builder.addRelation("/sd/Music", "/sd/Music/Rock");
        builder.addRelation("/sd", "/sd/Podcasts");
        // Podcasts is marked expandable but gets no children, which is how an unloaded folder is
        // modelled.
        tree.setExpandable("/sd/Podcasts", true);
        return tree;
    }

    @Test
    public void expandAndCollapseDecideWhatTheListShows() {
        MemoryTreeManager<String> tree = musicTree();
        // Nothing is expanded yet: only the top level shows.
        assertEquals(Arrays.asList("/sd"), tree.getVisibleList());

        // Expanding shows direct children only: Rock stays hidden until Music is expanded too.
        tree.expand("/sd");
        assertEquals(Arrays.asList("/sd", "/sd/Music", "/sd/Podcasts"), tree.getVisibleList());
        tree.expand("/sd/Music");
        assertEquals(Arrays.asList("/sd", "/sd/Music", "/sd/Music/Rock", "/sd/Podcasts"), tree.getVisibleList());

        // Collapsing a parent hides the whole subtree, but the child keeps its own state.
        tree.collapse("/sd");
        assertEquals(Arrays.asList("/sd"), tree.getVisibleList());
        assertFalse(tree.isVisible("/sd/Music/Rock"));
        // Rock is hidden but still a member of the tree.
        assertTrue(tree.isInTree("/sd/Music/Rock"));
        tree.expand("/sd");
        // Four entries show up because Music kept its expanded state: /sd, Music, Rock, Podcasts.
        assertEquals(4, tree.getVisibleList().size());

        // Levels count from the root at 0: /sd 0, Music 1, Rock 2.
        assertEquals(2, tree.getLevel("/sd/Music/Rock"));
        assertEquals("/sd/Music", tree.getParent("/sd/Music/Rock"));
        assertNull(tree.getParent("/sd"));
    }

    @Test
    public void unloadedFoldersAreCollapsibleLeavesUntilTheirChildrenAreAdded() {
        MemoryTreeManager<String> tree = musicTree();
        TreeNodeInfo<String> podcasts = tree.getNodeInfo("/sd/Podcasts");
        // FolderTreeAdapter.handleClick toggles the checkbox only for a leaf that is not collapsible.
        assertFalse(podcasts.isWithChildren());
        // Being expandable without children makes Podcasts collapsible, while the plain leaf Rock
        // is neither.
        assertTrue(podcasts.isCollapsible());
        assertFalse(tree.getNodeInfo("/sd/Music/Rock").isCollapsible());

        // A new builder over the same tree adds the first child, which turns Podcasts into a node
        // with children.
        new FolderTreeBuilder<String>(tree).addRelation("/sd/Podcasts", "/sd/Podcasts/Show");
        assertTrue(tree.getNodeInfo("/sd/Podcasts").isWithChildren());
        assertEquals(Arrays.asList("/sd/Podcasts/Show"), tree.getChildren("/sd/Podcasts"));
    }

    @Test
    public void unknownFoldersAndBadRelationsAreRefused() {
        MemoryTreeManager<String> tree = musicTree();
        // FolderTreeAdapter.selectChildren reads a null list as "not in this tree".
        assertNull(tree.getChildren("/elsewhere"));
        FolderTreeBuilder<String> builder = new FolderTreeBuilder<String>(tree);
        try {
            // The parent /elsewhere is not in the tree, so a TreeException is expected.
            builder.addRelation("/elsewhere", "/elsewhere/a");
            fail("a relation needs its parent in the tree");
        } catch (TreeException expected) {
        }
        try {
            // /sd/Music is already under /sd, so adding it again throws.
            builder.addRelation("/sd", "/sd/Music");
            fail("a folder is in the tree once");
        } catch (TreeException expected) {
        }
        // Nodes added in display order: one level deeper is a child of the last node, the same
        // level a sibling; two levels deeper has no parent.
        builder.addNode("/usb", 0);
        // Traced: /usb/a at level 1 goes under /usb, /usb/a/x at level 2 goes under /usb/a, and
        // /usb/b at level 1 goes back under /usb.
        builder.addNode("/usb/a", 1);
        builder.addNode("/usb/a/x", 2);
        builder.addNode("/usb/b", 1);
        assertEquals("/usb", tree.getParent("/usb/b"));
        assertEquals(Arrays.asList("/usb/a", "/usb/b"), tree.getChildren("/usb"));
        try {
            // The last node, /usb/b, is at level 1, so level 3 skips level 2 and finds no parent.
            builder.addNode("/usb/b/c/d", 3);
            fail("a node two levels below the last one has no parent");
        } catch (TreeException expected) {
        }
    }

    @Test
    public void changesReachTheListAndSurviveTheSavedState() throws Exception {
        MemoryTreeManager<String> tree = musicTree();
        // A one-element array serves as the counter because the anonymous observer can only
        // capture effectively final locals.
        final int[] changes = {0};
        tree.registerObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        tree.expand("/sd");
        tree.refresh();
        // expand and refresh each notify the observer once, giving 2.
        assertEquals(2, changes[0]);

        // FolderPickerActivity keeps the tree in its instance state across a rotation.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writing the tree with ObjectOutputStream requires it and its contents to be
        // Serializable.
        new ObjectOutputStream(bytes).writeObject(tree);
        @SuppressWarnings("unchecked")
        TreeDataSource<String> restored = (TreeDataSource<String>) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The restored copy keeps the visible list and the expandable mark, and it still responds
        // to collapse.
        assertEquals(tree.getVisibleList(), restored.getVisibleList());
        assertTrue(restored.isExpandable("/sd/Podcasts"));
        restored.collapse("/sd");
        assertEquals(1, restored.getVisibleList().size());
    }
}
