/*
 * Compile-only signature stand-in for the Java 8 form of this interface; JDK 17 dropped
 * addSeparator. The guest library compiles against it; at run time the guest JRE provides the
 * real interface.
 */
package java.awt.peer;

import java.awt.MenuItem;

/** Java 8 peer interface of a menu. */
public interface MenuPeer extends MenuItemPeer {
	void addSeparator();
	void addItem(MenuItem item);
	void delItem(int index);
}
