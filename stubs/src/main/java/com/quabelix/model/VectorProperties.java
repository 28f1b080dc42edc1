// Stand-in for the maker's shared framework (not the original): reads and writes properties files holding parameters and trees.
package com.quabelix.model;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Properties file (java.util.Properties syntax, read as UTF-8, in file order) holding plain
 * parameters and trees of values.
 * <p>
 * A key <code>path.index</code> is a value of the node at <code>path</code>, whose segments are
 * separated by "/", for example <code>Panel/Tab.0=file:/x.html</code> is the first value of the
 * node "Tab", child of the node "Panel". Values are ordered by index inside a node, child nodes
 * by first appearance in the file. Any other key is a plain parameter, like
 * <code>SelectedTab=0</code>.
 * <p>
 * A child node after a sibling of the same name is written with a suffix, <code>Panel/Tab[1].0</code>,
 * which is not part of its name.
 * <p>
 * Loading several files merges them: plain parameters are replaced one by one, while a node found
 * in a file replaces the whole node of the same name. Nodes without any value are not written.
 */
public class VectorProperties {

    private static final Pattern ELEMENT_KEY = Pattern.compile("(.+)\\.(\\d{1,18})");

    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, Node<String>> nodes = new LinkedHashMap<>();

    /**
     * Loads a properties file on top of what is already loaded.
     * @param url the file to read
     * @throws IOException if the URL is null or cannot be read
     */
    public void load(URL url) throws IOException {
        if (url == null) {
            throw new FileNotFoundException("No properties file to load");
        }
        try (InputStream in = url.openStream()) {
            load(in);
        }
    }

    /**
     * Loads a properties file on top of what is already loaded.
     * @param file the file to read
     * @throws IOException if the file cannot be read
     */
    public void load(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            load(in);
        }
    }

    private void load(InputStream in) throws IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        // Properties.load calls put for each entry in file order
        Properties reader = new Properties() {
            @Override
            public synchronized Object put(Object key, Object value) {
                entries.put((String) key, (String) value);
                return super.put(key, value);
            }
        };
        reader.load(new InputStreamReader(in, StandardCharsets.UTF_8));

        Map<String, NodeBuilder> roots = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            Matcher matcher = ELEMENT_KEY.matcher(entry.getKey());
            if (!matcher.matches()) {
                params.put(entry.getKey(), entry.getValue());
                continue;
            }
            String[] path = matcher.group(1).split("/", -1);
            NodeBuilder builder = roots.computeIfAbsent(path[0], NodeBuilder::new);
            for (int i = 1; i < path.length; i++) {
                builder = builder.child(path[i]);
            }
            builder.addValue(Long.parseLong(matcher.group(2)), entry.getValue());
        }
        roots.forEach((name, builder) -> nodes.put(name, builder.build()));
    }

    /**
     * @param name the name of a top-level node
     * @param create what to return when there is no such node: an empty node if
     *        <code>true</code>, null otherwise
     * @return a copy of the node, changing it does not change these properties
     */
    public Node<String> getParamNode(String name, boolean create) {
        Node<String> node = nodes.get(name);
        if (node != null) {
            return node.transform(Function.identity());
        }
        return create ? new Node<>(name) : null;
    }

    /**
     * @param name a plain parameter name
     * @return its value, "" when unset
     */
    String getParam(String name) {
        return params.getOrDefault(name, "");
    }

    /**
     * @param name a plain parameter name
     * @param value its value, null removes it
     */
    void setParam(String name, String value) {
        if (value == null) {
            params.remove(name);
        } else {
            params.put(name, value);
        }
    }

    /**
     * Replaces the top-level node of the same name by a copy of this node, its values as texts.
     * @param node the node
     */
    void setParamNode(Node<?> node) {
        nodes.put(node.getName(), toStrings(node));
    }

    private static <T> Node<String> toStrings(Node<T> node) {
        return node.transform(value -> value == null ? "" : String.valueOf(value));
    }

    /**
     * Writes all parameters and nodes, creating the missing folders.
     * @param file the file to write
     * @throws IOException if the file cannot be written
     */
    void save(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        params.forEach((key, value) -> appendLine(text, key, value));
        nodes.values().forEach(node -> appendNode(text, node, node.getName()));
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null) {
            Files.createDirectories(folder.toPath());
        }
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static void appendNode(StringBuilder text, Node<String> node, String path) {
        Map<String, Integer> siblings = new HashMap<>();
        for (int i = 0; i < node.size(); i++) {
            Object element = node.getElements().get(i);
            if (element instanceof Node) {
                Node<String> child = (Node<String>) element;
                int sameName = siblings.merge(child.getName(), 1, Integer::sum) - 1;
                appendNode(text, child, path + "/" + child.getName() + (sameName > 0 ? "[" + sameName + "]" : ""));
            } else {
                appendLine(text, path + "." + i, (String) element);
            }
        }
    }

    private static void appendLine(StringBuilder text, String key, String value) {
        text.append(escape(key, true)).append('=').append(escape(value, false)).append('\n');
    }

    /**
     * Escapes a text like {@link Properties#store}, with non ASCII characters as \\uXXXX.
     */
    private static String escape(String text, boolean key) {
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\' -> escaped.append("\\\\");
                case '\t' -> escaped.append("\\t");
                case '\n' -> escaped.append("\\n");
                case '\r' -> escaped.append("\\r");
                case '\f' -> escaped.append("\\f");
                case ' ' -> escaped.append(key || i == 0 ? "\\ " : " ");
                case '=', ':', '#', '!' -> escaped.append('\\').append(c);
                default -> {
                    if (c < 0x20 || c > 0x7e) {
                        escaped.append(String.format("\\u%04X", (int) c));
                    } else {
                        escaped.append(c);
                    }
                }
            }
        }
        return escaped.toString();
    }

    /**
     * Collects the entries of one node while reading, keeping where values and child nodes
     * first appear.
     */
    private static final class NodeBuilder {

        private static final Object VALUE = new Object();

        private final String name;
        /** In order of appearance: VALUE for a value, or a child NodeBuilder. */
        private final List<Object> slots = new ArrayList<>();
        private final Map<String, NodeBuilder> children = new HashMap<>();
        private final List<Map.Entry<Long, String>> values = new ArrayList<>();

        NodeBuilder(String name) {
            this.name = name;
        }

        NodeBuilder child(String childName) {
            return children.computeIfAbsent(childName, key -> {
                NodeBuilder child = new NodeBuilder(key);
                slots.add(child);
                return child;
            });
        }

        void addValue(long index, String value) {
            values.add(new SimpleEntry<>(index, value));
            slots.add(VALUE);
        }

        Node<String> build() {
            values.sort(Map.Entry.comparingByKey());
            Iterator<Map.Entry<Long, String>> sortedValues = values.iterator();
            Node<String> node = new Node<>(name.replaceFirst("\\[\\d+\\]$", ""));
            for (Object slot : slots) {
                if (slot == VALUE) {
                    node.addElement(sortedValues.next().getValue());
                } else {
                    node.addNode(((NodeBuilder) slot).build());
                }
            }
            return node;
        }
    }
}
