package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Dimension;
import java.awt.List;
import java.awt.peer.ListPeer;
import java.util.ArrayList;

/**
 * Peer for a List. The list asks its peer for the selected rows, so the handle keeps the selection
 * flag of each row; all other calls have no effect.
 */
@Inaccessible
public final class ListPeerHandle extends ComponentPeerHandle implements ListPeer {
	private final ArrayList<Boolean> selected = new ArrayList<Boolean>();
	private boolean multipleMode;

	ListPeerHandle(final List target) {
		super(target);
		for (int i = 0; i < target.getItemCount(); i++) {
			selected.add(Boolean.valueOf(target.isIndexSelected(i)));
		}
		multipleMode = target.isMultipleMode();
	}

	@Override public synchronized int[] getSelectedIndexes() {
		int n = 0;
		for (Boolean b : selected) {
			if (b) n++;
		}
		final int[] result = new int[n];
		n = 0;
		for (int i = 0; i < selected.size(); i++) {
			if (selected.get(i)) result[n++] = i;
		}
		return result;
	}

	@Override public synchronized void add(final String item, final int index) {
		selected.add(index < 0 || index > selected.size() ? selected.size() : index, Boolean.FALSE);
	}

	@Override public synchronized void delItems(final int start, final int end) {
		for (int i = Math.min(end, selected.size() - 1); i >= start; i--) {
			selected.remove(i);
		}
	}

	@Override public synchronized void removeAll() { selected.clear(); }

	@Override public synchronized void select(final int index) {
		if (!multipleMode) {
			for (int i = 0; i < selected.size(); i++) selected.set(i, Boolean.FALSE);
		}
		if (index >= 0 && index < selected.size()) selected.set(index, Boolean.TRUE);
	}

	@Override public synchronized void deselect(final int index) {
		if (index >= 0 && index < selected.size()) selected.set(index, Boolean.FALSE);
	}

	@Override public void makeVisible(final int index) {}
	@Override public synchronized void setMultipleMode(final boolean b) { multipleMode = b; }
	@Override public Dimension getPreferredSize(final int rows) { return getPreferredSize(); }
	@Override public Dimension getMinimumSize(final int rows) { return getMinimumSize(); }
}
