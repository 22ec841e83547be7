package valvirel.core.armr.filesystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import valvirel.core.utils.PathNormalizer;
import valvirel.core.utils.PathUtils;

/**
 * The following class implements a tree data structure for ARMR filesystem
 * rules.
 * 
 */
public final class FileLookupTree<T> {

	/**
	 * A '*' child matches characters within a single path segment and never crosses
	 * File.separatorChar.
	 */
	private static final char WILDCARD_CHARACTER = '*';
	private static final char FILE_EXTENSION_PREFIX = '.';

	private final Node<T> root;

	public FileLookupTree() {
		this.root = new Node<T>('\0');
	}

	/**
	 * Walks the pattern one character per level and creates any missing nodes. An empty or null
	 * pattern maps to the root, which is why isEmpty also checks the root's value.
	 */
	public Node<T> getNodeForPattern(String pattern) {
		if (pattern == null || pattern.length() == 0) {
			return root;
		}
		Node<T> currentNode = root;
		for (int index = 0; index < pattern.length(); index++) {
			char currentChar = pattern.charAt(index);
			Node<T> child = currentNode.getChildNode(currentChar);
			if (child == null) {
				child = new Node<T>(currentChar);
				currentNode.addChildNode(child);
			}
			currentNode = child;
		}
		return currentNode;
	}

	/**
	 * Performs a lookup of the path received as argument.
	 * 
	 * The query is normalized before the lookup. On non-Windows file systems,
	 * if no match against the normalized filename is found, the lookup is
	 * performed again using the raw filename.
	 * 
	 * @return the object associated with the query if one is found, otherwise
	 *         null is returned.
	 */
	@SuppressWarnings("unchecked")
    public T lookup(String query) {
		// If the normalized path matches no rule on non-Windows systems, the raw query gets a
		// second try.
		String normalizedFileName = PathNormalizer.normalize(query);
		Node<T> node = findNode(normalizedFileName);
		if (!PathUtils.isWindowsFileSystem && !isRuleFound(node) && !normalizedFileName.equals(query)) {
			node = findNode(query);
		}
		return node == null ? null : node.value;
	}

	public boolean isEmpty() {
		return !root.hasChildNodes() && root.value == null;
	}

	public List<Node<T>> getAllNodesWithValues() {
		if (root.children == null) {
			return Collections.emptyList();
		}
		LinkedList<Iterator<Map.Entry<Character, Node<T>>>> iteratorStack = new LinkedList<Iterator<Map.Entry<Character, Node<T>>>>();
		iteratorStack.add(root.children.entrySet().iterator());
		List<Node<T>> ruleNodes = new ArrayList<Node<T>>();
		// Iterative depth-first walk. Before descending into a child, the current iterator is
		// pushed back so its remaining siblings are visited later. Result order follows HashMap
		// iteration order.
		while (!iteratorStack.isEmpty()) {
			Iterator<Map.Entry<Character, Node<T>>> it = iteratorStack.removeFirst();
			while (it.hasNext()) {
				Map.Entry<Character, Node<T>> entry = it.next();
				Node<T> node = entry.getValue();
				if (node.value != null) {
					ruleNodes.add(node);
				}
				if (node.hasChildNodes()) {
					iteratorStack.addFirst(it);
					it = node.children.entrySet().iterator();
				}
			}
		}
		return ruleNodes;
	}

	/**
	 * Performs a lookup of the value received as argument from the root.
	 * 
	 * @return the node matching the query if one is found, otherwise
	 *         null is returned.
	 */
	private Node<T> findNode(String query) {
		return findNode(query, root, 0);
	}

	/**
	 * Performs a lookup of the value received as argument starting at the
	 * given node and index.
	 * 
	 * @return the node matching the query if one is found, otherwise
	 *         null is returned.
	 */
	private Node<T> findNode(String query, Node<T> startNode, int startIndex) {
		Node<T> result = null, currentNode;
		for (int index = startIndex; index < query.length(); index++) {
			// A wildcard match is recorded at every level, but a later literal match may replace
			// it.
			Node<T> wildcardNode = matchWildcard(startNode, query, index);
			if (isRuleFound(wildcardNode)) {
				result = wildcardNode;
			}
			currentNode = startNode.getChildNode(query.charAt(index));
			if (currentNode == null) {
				break;
			}
			if (isRuleFound(currentNode)) {
				// A rule that covers the whole query is returned at once.
				if (index == query.length() - 1) {
					return currentNode;
				}
				// A rule that matches only a prefix of the query counts when the prefix ends at a
				// directory boundary. A rule for "/tmp" matches "/tmp/x" but not "/tmpfoo".
				if (isNodeApplicable(currentNode, query.charAt(index + 1))) {
					result = currentNode;
				}
			}
			startNode = currentNode;
		}
		return result;
	}

	/**
	 * Verifies if the received node is applicable to use with the next
	 * character.
	 * 
	 */
	private boolean isNodeApplicable(Node<T> node, char nextChar) {
		// True if the next query character is a separator or this node's own character is one.
		return nextChar == File.separatorChar || node.getNodeValue() == File.separatorChar;
	}

	/**
	 * Tries to match all characters after the wildcard character.
	 */
	private Node<T> matchWildcard(Node<T> startNode, String pathQuery, int startIndex) {

		Node<T> wildcardNode = startNode.getChildNode(WILDCARD_CHARACTER);
        Node<T> wildcardChildNode = null;

		// try to match received characters after the wildcard
		if (wildcardNode != null && wildcardNode.hasChildNodes()) {
			for (int index = startIndex; index < pathQuery.length(); index++) {
				char chatAtIndex = pathQuery.charAt(index);
				wildcardChildNode = wildcardNode.getChildNode(chatAtIndex);
				if (wildcardChildNode != null) {
					// Resumes the normal lookup below the '*' node from the first character that
					// can follow it.
					wildcardChildNode = findNode(pathQuery, wildcardNode, index);
					if (wildcardChildNode != null) {
						break;
					}
					if (chatAtIndex == File.separatorChar) {
						break;
					}
				} else if (chatAtIndex == File.separatorChar) {
					// the wildcard can't cross the separator character
					break;
				}
			}
		}

		if (!isRuleFound(wildcardChildNode)) {
			// try to match rules on the file name or its extension
			wildcardChildNode = matchFileNameWildcard(startNode, pathQuery);
		}

		// If nothing after the '*' matched, the '*' node itself is returned, so a rule stored
		// directly on '*' applies.
		return wildcardChildNode == null ? wildcardNode : wildcardChildNode;
	}

	private Node<T> matchFileNameWildcard(Node<T> startNode, String pathQuery) {
		// Only at the root: the file name is tried on its own, then its extension. For
		// "/a/b/x.txt" these are "x.txt" and then ".txt".
		if (startNode.equals(root) && pathQuery.contains(File.separator)) {
			int indexOfLastSlash = pathQuery.lastIndexOf(File.separatorChar);
			String fileName = pathQuery.substring(indexOfLastSlash + 1);
			Node<T> wildcardChildNode = findNode(fileName);
			if (!isRuleFound(wildcardChildNode)) {
				int indexOfLastDot = fileName.lastIndexOf(FILE_EXTENSION_PREFIX);
				if (indexOfLastDot != -1) {
					String extension = fileName.substring(indexOfLastDot);
					wildcardChildNode = findNode(extension);
				}
			}
			return wildcardChildNode;
		}
		return null;

	}

	private boolean isRuleFound(Node<T> node) {
		return node != null && node.value != null;
	}

	public static final class Node<T> {

		private HashMap<Character, Node<T>> children;
		private T value;
		private char nodeValue;

		/**
		 * Constructs a node of the FileLookupTree.
		 */
		Node(char character) {
			this.nodeValue = character;
		}

		Node<T> getChildNode(char charToCheck) {
			return !hasChildNodes() ? null : children.get(charToCheck);
		}

		boolean hasChildNodes() {
			return this.children != null && !this.children.isEmpty();
		}

		void addChildNode(Node<T> node) {
			if (children == null) {
				children = new HashMap<Character, Node<T>>();
			}
			children.put(node.nodeValue, node);
		}

		char getNodeValue() {
			return nodeValue;
		}

		public T getValue() {
			return value;
		}

		public void setValue(T value) {
			this.value = value;
		}

	}
}
