/*
 * A doubly linked list whose nodes hold their values weakly and are registered with the list's
 * reference queue, so the collector enqueues a node once its value is gone. Most reads and writes
 * first drain that queue and unlink the enqueued nodes. getHead, getTail, remove and the iterator
 * also unlink nodes they find already cleared but not yet enqueued. A node is linked while its
 * list field is set; unlinking nulls that field, which makes a repeat removal do nothing.
 */
package valvirel.core.cache;

import sylara.unsafe.Inaccessible;

import java.lang.ref.ReferenceQueue;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A <code>WeakLinkedList</code> maintains a doubly linked-list of
 * <code>WeakNode</code> references, nodes whose referents have been
 * garbage collected are purged from the list.
 * <p>
 * A weak-node list is useful where fast addition or quick purges of freed
 * nodes are required.
 * 
 */
@Inaccessible
public class WeakLinkedList<T> {
	protected WeakNode<T> headNode;
	protected WeakNode<T> tailNode;
	
	ReferenceQueue<T> referenceQueue;

	/**
	 * Counts linked nodes, including nodes whose value was cleared but not yet purged.
	 */
	private int size = 0;
	
	public WeakLinkedList() {
		referenceQueue = new ReferenceQueue<T>();
	}

	public void purgeFreedNodes() {
		ReferenceQueue<T> queue = referenceQueue;
		for (Object ref; (ref = queue.poll()) != null;) {
			@SuppressWarnings("unchecked")
			WeakNode<T> node = (WeakNode<T>) ref;
			removeNodeNoFail(node);
		}
	}
	
	private static final <T> void illegalNode(WeakNode<T> node) {
		throw new IllegalArgumentException();
	}

	protected WeakNode<T> newNode(T ref) {
		return new WeakNode<T>(ref, this);
	}

	public void addNode(WeakNode<T> node) {
		// The node must have been made for this list; a node that was unlinked has a null list
		// field and is rejected.
		if (node.list != this) illegalNode(node);
		
		purgeFreedNodes();
		
		WeakNode<T> tail = tailNode;
		
		node.nextNode = null;
		node.prevNode = tail;
		node.list = this;
		
		if (tail != null) tail.nextNode = node;
		else headNode = node;
		
		tailNode = node;
		size++;
	}

	public WeakNode<T> getTailNode() {
		purgeFreedNodes();
		return tailNode;
	}

	public T getTail() {
		T value = null;
		// Each pass re-purges and rereads the tail, dropping cleared tails until a live value is
		// found; returns null once the list is empty.
		for (WeakNode<T> tail; (tail = getTailNode()) != null;) {
			value = tail.get();
			if (value != null) break;
			removeNodeNoFail(tail);
		}

		return value;
	}

	public WeakNode<T> getHeadNode() {
		purgeFreedNodes();
		return headNode;
	}

	public T getHead() {
		T value = null;
		for (WeakNode<T> head; (head = getHeadNode()) != null;) {
			value = head.get();
			if (value != null) break;
			removeNodeNoFail(head);
		}
		
		return value;
	}

	public boolean add(T ref) {
		addNode(newNode(ref));
		return true;
	}

	public void removeNode(WeakNode<T> node) {
		if (node.list != this) illegalNode(node);

		purgeFreedNodes();		
		removeNodeNoFail(node);
	}
	
	private final void removeNodeNoFail(WeakNode<T> node) {
		// A null list field means the node is already unlinked, so purge and explicit removal
		// meeting the same node do not decrement size twice.
		if (node.list != null) {
			WeakNode<T> next = node.nextNode;
			WeakNode<T> prev = node.prevNode;
			
			if (prev == null) headNode = next;
			else prev.nextNode = next;
			
			if (next != null) next.prevNode = prev;
			else tailNode = prev;
				
			node.nextNode = null;
			node.prevNode = null;
			node.list = null;
			
			size--;
		}
	}

	public boolean remove(T ref) {
		boolean changed = false;
		
		for (WeakNode<T> node = headNode; node != null;) {
			// removal unlinks the node, so keep its successor first
			WeakNode<T> next = node.nextNode;
			Object value = node.get();
			// The match is by identity and only the first match is removed; cleared nodes passed
			// along the way are unlinked too.
			if (value == ref) {
				removeNode(node);
				changed = true;
				break;
				
			} else if (value == null) {
				removeNodeNoFail(node);
			}
			node = next;
		}
		
		return changed;
	}

	public Iterator<T> iterator() {
		return new NodeIterator<T>(this);
	}

	public static class NodeIterator<T> implements Iterator<T> {
		/**
		 * next is the candidate node and prev the node last returned, used by remove. value is a
		 * strong copy of next's referent, which keeps it alive until next() hands it out.
		 */
		WeakNode<T> next;
		WeakNode<T> prev;
		T value;
		WeakLinkedList<T> list;

		public NodeIterator(WeakLinkedList<T> list) {
			this.prev = null;
			this.next = list.headNode;
			this.list = list;
		}

		@Override
		public boolean hasNext() {
			T val = value;
			if (val == null) {
				for (WeakNode<T> node = next; node != null;) {
					val = node.get();
					if (val != null) {
						// Stops at the first live node and caches its value; cleared nodes before
						// it are unlinked.
						next = node;
						prev = node.prevNode;
						value = val;
						break;
					}

					// Node is garbage
					WeakNode<T> emptyNode = node;
					node = node.nextNode;
					list.removeNodeNoFail(emptyNode);
				}
				
				// Nulling finished iterator
				if (val == null && list != null) {
					// Once the iterator is exhausted, it drops its links so later calls return
					// false without touching the list.
					prev = next = null;
					list = null;
				}
			}

			return val != null;
		}

		@Override
		public T next() {
			T val = value;
			if (val == null) {
				if (!hasNext()) throw new NoSuchElementException();

				val = value;
			}

			// Moves past the returned node and clears the cached value, so the next hasNext looks
			// again.
			prev = next;
			next = next.nextNode;
			value = null;

			return val;
		}

		@Override
		public void remove() {
			WeakNode<T> node = prev;
			if (node != null) {
				list.removeNodeNoFail(node);
				// remove works once per next call, because prev is cleared here.
				prev = null;
				
			} else {
				throw new IllegalStateException();
			}
		}
		
		/**
		 * Returns the node whose value next() just produced.
		 */
		public WeakNode<T> nextNode() {
			next();
			return prev;
		}
	}

	public int size() {
		// An empty list skips the queue drain.
		if (size == 0) return 0;
		
		purgeFreedNodes();
		return size;
	}
	
	public void clear() {
		// manual reset to ensure nodes are not linked
		for (WeakNode<T> next, node = headNode; node != null; node = next) {
			next = node.nextNode;
			// Clearing the referent stops the node being enqueued later; nodes the collector
			// already queued are drained after the loop.
			node.clear();
			node.nextNode = null;
			node.prevNode = null;
			node.list = null;
		}
		
		tailNode = null;
		headNode = null;
		size = 0;
		
		while (referenceQueue.poll() != null);
	}
}
