package valvirel.core.cache;

import sylara.unsafe.Inaccessible;

import java.lang.ref.WeakReference;

/**
 * A <code>WeakNode</code> objects provides all the benefits of a normal <code>WeakReference</code>
 * but can also be used as a node in a linked-list.
 * 
 * <p>
 * Linked-list structures where it is important to know whether or not a node reference is valid
 * are the perfect use for <code>WeakNode</code> wrappers. 
 * 
 * <p>
 * Note: <code>WeakNode</code> objects do not hold strong references to the referent
 * and therefore cannot be used to prevent the garbage collection of the given value.
 *  
 */
@Inaccessible
public class WeakNode<T> extends WeakReference<T> {
	protected WeakNode<T> nextNode;
	protected WeakNode<T> prevNode;	
	/**
	 * Non-null while the node belongs to a list; null once it has been removed.
	 */
	protected WeakLinkedList<T> list;
	
	public WeakNode(T ref, WeakLinkedList<T> weakList) {
		// A null referent is rejected because a null get() is how the list recognises a collected
		// node.
		super(checkNode(ref), weakList.referenceQueue);
		list = weakList;
	}

	
	private static final <T> T checkNode(T ref) {
		if (ref != null) return ref;
		throw new IllegalArgumentException("referent cannot be null");
	}	
}
