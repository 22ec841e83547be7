/*
 * Stores strings in a character trie and reports the longest stored string that starts a query at
 * a given position. add walks from the root one character at a time, creating missing children,
 * and marks the final node terminal. getLongestPrefixLength follows the query the same way and
 * keeps the depth of the last terminal node it passed.
 */
package valvirel.core.jaf.sql;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PrefixTree {
	
	private static class Node {
		private boolean terminal;
		private Map<Character, Node> children;
		
		private Node() {
			this.children = new HashMap<>(1);
		}
	}
	
	private Node root;
	
	public PrefixTree() {
		this.root = new Node();
	}
	
	public PrefixTree(Collection<String> set) {
		this();
		addAll(set);
	}
	
	public void add(String s) {
		root = add(root, s, 0);
	}
	
	public void addAll(Collection<String> entries) {
		for (String entry : entries) {
			add(entry);
		}
	}
	
	private Node add(Node node, String s, int depth) {
		if (depth < s.length()) {
			Character character = s.charAt(depth);
			Node child = node.children.get(character);
			
			if (child == null) {
				child = new Node();
				node.children.put(character, child);
			}
			
			add(child, s, depth + 1);
		} else if (node != null) {
            node.terminal = true;
        }
		
        return node;
	}
	
	/**
	 * Returns 0 when no stored string matches. With "OR" and "ORDER" stored, "ORDERS" from 0 gives
	 * 5. Characters match exactly, so case matters.
	 */
	public int getLongestPrefixLength(String query, int startPosition) {
		Node node = root;
		int i = startPosition;
		int longest = 0;
		
		while (node != null) {
			if (node.terminal) {
				longest = i - startPosition;
			}
			
			if (i >= query.length()) {
				return longest;
			}
			
			node = node.children.get(query.charAt(i));
			
			if (node != null) {
                i++;
            }
		}
		
		return longest;
	}
}
