/*
 * Reads installer items from an XML descriptor, wraps them in a SelectionTarget subclass and runs
 * a select, a second select that may fail, and an unselect. readItems turns each item element into
 * an Item with its optional Dependency. ItemTarget answers the target's queries by scanning that
 * one list: matching a reference by name and version, treating same-named items as conflicts,
 * listing installed items and ordering by name then version. Its failures become
 * DependencyException. ItemOrResolver picks among or-candidates, and compareVersions is the one
 * version ordering used by matching, sorting and resolving.
 */
package example;

import com.oracle.cie.common.Version;
import com.oracle.cie.common.dao.DomDataHandler;
import com.oracle.cie.dependency.DefaultOrResolver;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.dependency.DependencyHolder;
import com.oracle.cie.dependency.EKey;
import com.oracle.cie.dependency.OrResolver;
import com.oracle.cie.dependency.SelectionTarget;
import com.oracle.cie.dependency.TEdge;
import com.oracle.cie.dependency.TVertex;
import com.oracle.cie.dependency.VKey;
import com.oracle.cie.dependency.VersionHelper;
import com.oracle.cie.dependency.dao.ConditionalOr;
import com.oracle.cie.dependency.dao.Dependency;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.dependency.graph.DirectedGraph;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * README's example: the items of an installer, read from a descriptor XML, selected
 * and unselected through a {@link SelectionTarget}.
 */
public class SelectionExample {

    /**
     * An item of the installer: a name, a version, whether it is installed or
     * selectable, and its dependency descriptor.
     */
    public static class Item implements DependencyHolder {
        private String _name;
        private String _version;
        private boolean _installed;
        private boolean _selectable;
        /**
         * Null when the item's descriptor element had no dependency child.
         */
        private Dependency _dependency;

        public Item(String name, String version, boolean installed, boolean selectable, Dependency dependency) {
            _name = name;
            _version = version;
            _installed = installed;
            _selectable = selectable;
            _dependency = dependency;
        }

        public String getName() {
            return _name;
        }

        public String getVersion() {
            return _version;
        }

        public boolean isInstalled() {
            return _installed;
        }

        public boolean isSelectable() {
            return _selectable;
        }

        @Override
        public Dependency getDependency() {
            return _dependency;
        }

        @Override
        public String toString() {
            return _name + "-" + _version;
        }
    }

    /**
     * The items as a selection target: a reference matches the items of its name
     * whose version is its version or lies in its version ranges, and the other
     * versions of an item's name conflict with it. The items flagged selectable
     * are the externally selectable ones.
     */
    public static class ItemTarget extends SelectionTarget<Item> {
        private List<Item> _items;

        public ItemTarget(List<Item> items) {
            _items = items;
            // _items is assigned before init(), so any call init makes to the overridden getters
            // sees the list rather than null.
            init();
            List<Item> selectable = new ArrayList<Item>();
            for (Item item : items) {
                if (item.isSelectable()) {
                    selectable.add(item);
                }
            }
            // Selectable items keep the list's order, and every item without the flag is left out.
            setSelectableItems(selectable);
        }

        /**
         * @return the item of that name and version, null when there is none
         */
        public Item getItem(String name, String version) {
            // Linear scan that returns the first item matching both name and version.
            for (Item item : _items) {
                if (item.getName().equals(name) && item.getVersion().equals(version)) {
                    return item;
                }
            }
            return null;
        }

        @Override
        protected List<Item> getItems() {
            return _items;
        }

        @Override
        protected List<Item> getItems(Item parentItem, DependencyRef req) {
            List<Item> matches = new ArrayList<Item>();
            for (Item item : _items) {
                // An explicit version in the reference wins: it must compare equal, so 1.0 matches
                // only items whose version compares equal to 1.0. Without one, the item's version
                // must fall within the reference's ranges. The name must always be equal.
                if (item.getName().equals(req.getName()) &&
                    (req.isSetVersion() ? compareVersions(item.getVersion(), req.getVersion()) == 0
                                        : VersionHelper.isVersionWithinRanges(new Version(item.getVersion()),
                                                                              req.getVersionRanges()))) {
                    matches.add(item);
                }
            }
            return matches;
        }

        @Override
        protected List<Item> getImplicitConflicts(Item item) {
            List<Item> conflicts = new ArrayList<Item>();
            for (Item other : _items) {
                // Identity, not equality, excludes the item itself, so two list entries with the
                // same name and version still conflict with each other.
                if (other != item && other.getName().equals(item.getName())) {
                    conflicts.add(other);
                }
            }
            return conflicts;
        }

        @Override
        protected List<Item> getExistingItems() {
            // Only the installed flag read from the descriptor decides this, so the result is
            // recomputed on each call.
            List<Item> installed = new ArrayList<Item>();
            for (Item item : _items) {
                if (item.isInstalled()) {
                    installed.add(item);
                }
            }
            return installed;
        }

        @Override
        protected Comparator<Item> getItemComparator() {
            return new Comparator<Item>() {
                @Override
                public int compare(Item item1, Item item2) {
                    int cmp = item1.getName().compareTo(item2.getName());
                    // Name decides first and version only breaks ties, so app-1.0 sorts before
                    // app-2.0, and both sort before lib-1.0.
                    return cmp != 0 ? cmp : compareVersions(item1.getVersion(), item2.getVersion());
                }
            };
        }

        @Override
        protected OrResolver getDefaultOrResolver(Item item, DependencyRef req) {
            // A null default id makes the resolver fall back to the highest-version candidate.
            return new ItemOrResolver(item, req, null);
        }

        @Override
        protected OrResolver getDefaultOrResolver(Item item, DependencyRef req, ConditionalOr or) {
            return new ItemOrResolver(item, req, or.getDefaultChoiceString());
        }

        @Override
        protected void throwSelectionConflictException(Collection<TVertex> unresolvedPrereqsErr,
                                                       Collection<TVertex> selfConflictsErr,
                                                       Collection<TVertex> prereqsConflictingWithInstalledErr,
                                                       Collection<TVertex> installedConflictsErr)
            throws DependencyException {
            // The message starts with the error type's text, and each non-empty group adds ";
            // label [vertices]". A failure with only self conflicts reads as that text followed by
            // "; self conflicts [...]".
            StringBuilder sb = new StringBuilder(ErrorType.CONFLICTS.toString());
            appendVertices(sb, "unresolved prerequisites", unresolvedPrereqsErr);
            appendVertices(sb, "self conflicts", selfConflictsErr);
            appendVertices(sb, "prerequisites conflicting with installed items", prereqsConflictingWithInstalledErr);
            appendVertices(sb, "conflicts with installed items", installedConflictsErr);
            throw new DependencyException(sb.toString(), ErrorType.CONFLICTS);
        }

        @Override
        protected void throwUndeterministicSelectionException(Collection<TVertex> unresolvedOrs,
                                                              DirectedGraph<VKey, TVertex, EKey, TEdge> graph)
            throws DependencyException {
            throw new DependencyException(ErrorType.UNDETERMINISTIC + ": can not choose for " + unresolvedOrs,
                                          ErrorType.UNDETERMINISTIC);
        }

        @Override
        protected void throwDependencyException(ErrorType errorType, Throwable t) throws DependencyException {
            // Without a cause, the message is just the error type's text. With one, the cause is
            // wrapped so its stack is kept.
            throw t == null ? new DependencyException(errorType.toString(), errorType)
                            : new DependencyException(t, errorType);
        }

        private static void appendVertices(StringBuilder sb, String what, Collection<TVertex> vertices) {
            // Null and empty groups are skipped alike, so a group is named only when it holds
            // vertices.
            if (vertices != null && !vertices.isEmpty()) {
                sb.append("; ").append(what).append(' ').append(vertices);
            }
        }
    }

    /**
     * Picks the choice whose id is the or's default, else the item of the highest version.
     */
    public static class ItemOrResolver extends DefaultOrResolver<Item> {
        private String _defaultId;

        public ItemOrResolver(Item item, DependencyRef req, String defaultId) {
            super(item, req);
            _defaultId = defaultId;
        }

        @Override
        public boolean isResolvable() {
            // With a default id, the last candidate whose destination id equals it is picked.
            // Without one, only TINFO destinations compete, and a strictly higher version replaces
            // the pick. For candidates 1.0, 2.0 and 2.0, the first 2.0 wins.
            TEdge pick = null;
            for (TEdge candidate : getSelCandidates()) {
                VKey key = candidate.getDest().getKey();
                if (_defaultId != null ? _defaultId.equals(key.getId())
                                       : key.getType() == VKey.VType.TINFO &&
                                         (pick == null || compareVersions(versionOf(candidate), versionOf(pick)) > 0)) {
                    pick = candidate;
                }
            }
            // Set even when nothing matched, so a null pick clears the selection and the method
            // reports false.
            setSelected(pick);
            return pick != null;
        }

        private static String versionOf(TEdge edge) {
            // Assumes the destination key wraps an Item, which holds for TINFO keys built by
            // ItemTarget.
            return ((Item) edge.getDest().getKey().getItem()).getVersion();
        }
    }

    /**
     * Compares two versions through the library's Version.
     */
    public static int compareVersions(String version1, String version2) {
        Version v1 = new Version(version1);
        Version v2 = new Version(version2);
        // Gives 0 when version1 lies in the inclusive range from version2 to version2. Gives 1
        // when it lies in the range opened exclusively at version2 with no upper bound. Otherwise
        // it gives -1.
        return v1.isInRange(v2, true, v2, true) ? 0 : v1.isInRange(v2, false, null, false) ? 1 : -1;
    }

    /**
     * Reads the {@code <item>} elements of a descriptor XML, each with its {@code <dependency>}.
     */
    public static List<Item> readItems(InputStream in) throws Exception {
        // getElementsByTagName finds item elements at any depth, in document order.
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
            .getElementsByTagName("item");
        List<Item> items = new ArrayList<Item>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            NodeList deps = element.getElementsByTagName("dependency");
            // Only the first dependency descendant is read, and an item without one gets a null
            // dependency.
            Dependency dep = deps.getLength() == 0 ? null : new Dependency(new DomDataHandler((Element) deps.item(0)));
            items.add(new Item(element.getAttribute("name"), element.getAttribute("version"),
                               Boolean.parseBoolean(element.getAttribute("installed")),
                               Boolean.parseBoolean(element.getAttribute("selectable")), dep));
        }
        return items;
    }

    public static void main(String[] args) throws Exception {
        List<Item> items;
        // The first argument overrides the descriptor path, and the stream is closed before the
        // target is built from the parsed list.
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "example/items.xml")) {
            items = readItems(in);
        }
        ItemTarget target = new ItemTarget(items);
        System.out.println("Installed: " + target.getInstalledItems());

        // getItem returns null when the descriptor has no such name and version, and that null is
        // then passed to the selection calls.
        Item app = target.getItem("app", "1.0");
        target.selectWithPrerequisites(app);
        System.out.println("Selected " + app + ", install order: " + target.getOrderedSelection());

        Item monitor = target.getItem("monitor", "3.0");
        // The exception is caught and printed, so the run goes on to the unselect step.
        try {
            target.selectWithPrerequisites(monitor);
        }
        catch (DependencyException ex) {
            System.out.println("Can not select " + monitor + ": " + ex.getMessage());
        }

        // Removes app together with the items that depend on it, and the printed selection shows
        // what remains.
        target.unselectWithDependents(app);
        System.out.println("Unselected " + app + ", selection: " + target.getOrderedSelection());
    }
}
