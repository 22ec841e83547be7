/*
 * Provides a Toolkit for guest code that branches on the static headless flag. When the flag is
 * false, peer factories return handle objects and screen and layout queries are forwarded to the
 * ToolkitBackend attached by the first constructed instance. When it is true, most GUI requests
 * throw HeadlessException or return an inert result. Canvas, panel and lightweight peers, font
 * peers and metrics, the font list and image creation never test the flag. Static initializers
 * resolve reflective accessors for internal font-metrics and image classes, and they install an
 * EventQueue in the current AppContext when none is registered.
 */
package valvirel.handle.awt;

import sylara.unsafe.Inaccessible;

import java.awt.Button;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.CheckboxMenuItem;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.JobAttributes;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.PageAttributes;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.PrintJob;
import java.awt.ScrollPane;
import java.awt.Scrollbar;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.dnd.peer.DragSourceContextPeer;
import java.awt.im.InputMethodHighlight;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.peer.ButtonPeer;
import java.awt.peer.CanvasPeer;
import java.awt.peer.CheckboxMenuItemPeer;
import java.awt.peer.CheckboxPeer;
import java.awt.peer.ChoicePeer;
import java.awt.peer.DialogPeer;
import java.awt.peer.FileDialogPeer;
import java.awt.peer.FontPeer;
import java.awt.peer.FramePeer;
import java.awt.peer.LabelPeer;
import java.awt.peer.LightweightPeer;
import java.awt.peer.ListPeer;
import java.awt.peer.MenuBarPeer;
import java.awt.peer.MenuItemPeer;
import java.awt.peer.MenuPeer;
import java.awt.peer.PanelPeer;
import java.awt.peer.PopupMenuPeer;
import java.awt.peer.ScrollPanePeer;
import java.awt.peer.ScrollbarPeer;
import java.awt.peer.TextAreaPeer;
import java.awt.peer.TextFieldPeer;
import java.awt.peer.WindowPeer;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.config.LogCategory;
import valvirel.core.config.VMLog;
import valvirel.core.env.KeepClass;
import valvirel.core.env.KeepClassMember;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.host.awt.BufferedImageBackend;
import valvirel.host.awt.ToolkitBackend;
import valvirel.host.jvc.BootInfo;

import sun.awt.AppContext;
import sun.awt.image.FileImageSource;
import sun.awt.image.URLImageSource;

/**
 * Intercepts Toolkit and associated classes for client side support.
 */
@KeepClass
public abstract class GuestToolkitJava4 extends Toolkit {

    /**
     * Starts true, so every method that tests it takes its headless branch (throwing or returning
     * an inert value) until the flag is set to false.
     */
    static boolean headless = true;

    /**
     * Shared by all instances of this toolkit and assigned once by whichever instance is
     * constructed first. getFontList and the image factories dereference it without a headless
     * check, so they depend on a constructor having run.
     */
    protected static ToolkitBackend attachedBackend;

    /**
     * Attaches the shared backend on first construction and passes this instance to attachToPrime.
     * Later instances find the field already set and reuse that backend.
     */
    public GuestToolkitJava4() {
        // Locking on the class object keeps two threads that construct toolkits at the same time
        // from both seeing null and attaching two backends.
        synchronized (GuestToolkitJava4.class) {
            if (attachedBackend == null) {
                attachedBackend = ToolkitBackend.attachToPrime(this);
            }
        }
    }

    /**
     * Each peer factory wraps its target component in the matching handle class when not headless.
     * Otherwise it throws HeadlessException, so AWT components that need a native peer fail at
     * addNotify in headless mode.
     */
    @KeepClassMember
    public ButtonPeer createButton(Button target)
            throws HeadlessException {
        if (!headless)
            return new ButtonPeerHandle(target);
        else
            throw new HeadlessException();
    }

    @KeepClassMember
    public TextFieldPeer createTextField(TextField target)
            throws HeadlessException {
        if (!headless)
            return new TextFieldPeerHandle(target);
        else
            throw new HeadlessException();
    }

    @KeepClassMember
    public LabelPeer createLabel(Label target)
            throws HeadlessException {
        if (!headless)
            return new LabelPeerHandle(target);
        else
            throw new HeadlessException();
    }

    @KeepClassMember
    public ListPeer createList(List list)
            throws HeadlessException {
        if (!headless)
            return new ListPeerHandle(list);
        else
            throw new HeadlessException();
    }

    @KeepClassMember
    public CheckboxPeer createCheckbox(Checkbox target)
            throws HeadlessException {
        if (!headless)
            return new CheckboxPeerHandle(target);
        else
            throw new HeadlessException();
    }

    @KeepClassMember
    public ScrollbarPeer createScrollbar(Scrollbar target)
            throws HeadlessException {
        if (!headless)
            return new ScrollbarPeerHandle(target);
        else
            throw new HeadlessException();
    }

    @KeepClassMember
    public ScrollPanePeer createScrollPane(ScrollPane target)
            throws HeadlessException {
        if (!headless)
            return new ScrollPanePeerHandle(target);
        else
            throw new HeadlessException();
    }

    @KeepClassMember
    public TextAreaPeer createTextArea(TextArea target)
            throws HeadlessException {
        if (!headless)
            return new TextAreaPeerHandle(target);
        else
            throw new HeadlessException();
    }

    @KeepClassMember
    public ChoicePeer createChoice(Choice target)
            throws HeadlessException {
        if (!headless)
            return new ChoicePeerHandle(target);
        else
            throw new HeadlessException();
    }

    /**
     * Frame, window and dialog peers follow the same rule, so no top-level window can be realized
     * while the flag is true.
     */
    @KeepClassMember
    public FramePeer createFrame(Frame target)
            throws HeadlessException {
        if (!headless)
            return new FramePeerHandle(target);
        else
            throw new HeadlessException();
    }

    /**
     * Unlike the heavyweight peers, canvas peers are created whether or not the flag is set, so a
     * Canvas can still obtain a peer in headless mode.
     */
    @KeepClassMember
    public CanvasPeer createCanvas(Canvas target) {
        return new CanvasPeerHandle(target);
    }

    /**
     * Panel peers are likewise created without a headless check.
     */
    @KeepClassMember
    public PanelPeer createPanel(Panel target) {
        return new PanelPeerHandle(target);
    }

    @KeepClassMember
    public WindowPeer createWindow(Window target)
            throws HeadlessException {
        if (!headless)
            return new WindowPeerHandle(target);
        else
            throw new HeadlessException();
    }

    @KeepClassMember
    public DialogPeer createDialog(Dialog target)
            throws HeadlessException {
        if (!headless)
            return new DialogPeerHandle(target);
        else
            throw new HeadlessException();
    }

    /**
     * Menu bar, menu, popup menu and menu item peers all require the non-headless path.
     */
    @KeepClassMember
    public MenuBarPeer createMenuBar(MenuBar target)
            throws HeadlessException {
        if (!headless)
            return new MenuBarPeerHandle(target);
        else
            throw new HeadlessException();
    }

    @KeepClassMember
    public MenuPeer createMenu(Menu target)
            throws HeadlessException {
        if (!headless)
            return new MenuPeerHandle(target);
        else
            throw new HeadlessException();
    }

    @KeepClassMember
    public PopupMenuPeer createPopupMenu(PopupMenu target)
            throws HeadlessException {
        if (!headless)
            return new PopupMenuPeerHandle(target);
        else
            throw new HeadlessException();
    }

    @KeepClassMember
    public MenuItemPeer createMenuItem(MenuItem target)
            throws HeadlessException {
        if (!headless)
            return new MenuItemPeerHandle(target);
        else
            throw new HeadlessException();
    }

    @KeepClassMember
    public FileDialogPeer createFileDialog(FileDialog target)
            throws HeadlessException {
        if (!headless)
            return new FileDialogPeerHandle(target);
        else
            throw new HeadlessException();
    }

    @KeepClassMember
    public CheckboxMenuItemPeer createCheckboxMenuItem(CheckboxMenuItem target)
            throws HeadlessException {
        if (!headless)
            return new CheckboxMenuItemPeerHandle(target);
        else
            throw new HeadlessException();
    }


    /**
     * Returns the single LightweightPeer stored in Toolkit's static marker field rather than a
     * peer per component. The target of the first call builds it, and the targets of later calls
     * are not used.
     */
    @KeepClassMember
    public LightweightPeer createComponent(Component target) {
        // This unlocked fast path returns the marker once it exists, so most calls avoid
        // synchronization.
        if (PrivilegedAccessor.getLightweightMarker() != null) {
            return PrivilegedAccessor.getLightweightMarker();
        }
        // The lock is this toolkit instance. Rechecking inside it ensures that callers racing on
        // the same toolkit create the marker only once.
        synchronized (this) {
            if (PrivilegedAccessor.getLightweightMarker() == null) {
                PrivilegedAccessor.setLightweightMarker(new LightweightPeerHandle(target));
            }
        }
        return PrivilegedAccessor.getLightweightMarker();
    }

    /**
     * Builds a new FontPeerHandle on every call from the family name and style bits, with no
     * caching and no headless check.
     */
    @KeepClassMember
    public FontPeer getFontPeer(String name, int style) {
        return new FontPeerHandle(name, style);
    }

    /**
     * The backend fills the caller's array in place. The array length and the meaning of each
     * index are whatever the backend expects.
     */
    @KeepClassMember
    public void loadSystemColors(int[] colors) throws HeadlessException {
        if (!headless) {
            attachedBackend.loadSystemColors(colors);
        } else {
            throw new HeadlessException();
        }
    }


    /**
     * The dynamic layout setting and both queries are passed straight to the backend, so the
     * backend, not this class, holds that state.
     */
    @KeepClassMember
    public void setDynamicLayout(boolean dynamic) throws HeadlessException {
        if (!headless) {
            attachedBackend.setDynamicLayout(dynamic);
        } else {
            throw new HeadlessException();
        }
    }

    @KeepClassMember
    public boolean isDynamicLayoutSet() throws HeadlessException {
        if (!headless) {
            return attachedBackend.isDynamicLayoutSet();
        } else {
            throw new HeadlessException();
        }
    }

    @KeepClassMember
    public boolean isDynamicLayoutActive() throws HeadlessException {
        if (!headless) {
            return attachedBackend.isDynamicLayoutActive();
        } else {
            throw new HeadlessException();
        }
    }


    /**
     * Screen size and resolution come from the backend when not headless. In headless mode callers
     * must catch HeadlessException.
     */
    @KeepClassMember
    public Dimension getScreenSize() throws HeadlessException {
        if (!headless) {
            return attachedBackend.getScreenSize();
        } else {
            throw new HeadlessException();
        }
    }

    @KeepClassMember
    public int getScreenResolution() throws HeadlessException {
        if (!headless) {
            return attachedBackend.getScreenResolution();
        } else {
            throw new HeadlessException();
        }
    }

    @KeepClassMember
    public Insets getScreenInsets(GraphicsConfiguration target)
            throws HeadlessException {
        if (!headless) {
            VMLog.__assert(false, "not implemented yet");
            return null;
        } else throw new HeadlessException();
    }

    @KeepClassMember
    public ColorModel getColorModel() throws HeadlessException {
        if (!headless) {
            VMLog.__assert(false, "not implemented yet");
            return null;
        } else {
            throw new HeadlessException();
        }
    }

    /**
     * Does not test the headless flag and reads the shared backend directly, so it returns the
     * backend's list even in headless mode.
     */
    @KeepClassMember
    public String[] getFontList() {
        return attachedBackend.getFontList();
    }

    /**
     * A small most-recent-first cache used by getFontMetricsJava5Minus. Slots fill from index 0,
     * and the first null slot marks the end of the filled entries.
     */
    public static final FontMetrics LAST_METRICS[] = new FontMetrics[5];

    /**
     * Each accessor names an internal method or constructor by class path, member name and JVM
     * signature. Code later calls isSupported on some of them to choose between alternatives.
     */
    private static final MethodAccess MAYBE_USING_ALTERNATIVE_COMPOSITE_FONTS =
            new MethodAccess(BuiltInSelfTest.AWT, "sun/font/FontManager.maybeUsingAlternateCompositeFonts()Z");
    /**
     * Constructor in the newer sun/font package. It is preferred over the sun/awt/font one below
     * when both could apply.
     */
    private static final ConstructorAccess<FontMetrics> FONT_DESIGN_METRICS_CONSTRUCTOR_JAVA5PLUS =
            new ConstructorAccess(BuiltInSelfTest.AWT, "sun/font/FontDesignMetrics.<init>(Ljava/awt/Font;)V");
    private static final ConstructorAccess<FontMetrics> FONT_DESIGN_METRICS_CONSTRUCTOR =
            new ConstructorAccess(BuiltInSelfTest.AWT, "sun/awt/font/FontDesignMetrics.<init>(Ljava/awt/Font;)V");
    /**
     * Static factory, so it is invoked with a null receiver.
     */
    private static final MethodAccess<FontMetrics> GET_METRICS =
            new MethodAccess(BuiltInSelfTest.AWT, "sun/font/FontDesignMetrics.getMetrics(Ljava/awt/Font;)Lsun/font/FontDesignMetrics;");

    /**
     * Uses the static FontDesignMetrics.getMetrics factory when it is supported. Otherwise it
     * falls back to constructing metrics directly with a local cache.
     */
    @KeepClassMember
    public FontMetrics getFontMetrics(Font font) {
        if(GET_METRICS.isSupported()){
            return GET_METRICS.invoke(null, font);
        }else {
            return getFontMetricsJava5Minus(font);
        }
    }

    /**
     * When the composite-font query returns true, the cache is bypassed and new metrics are
     * constructed on every call. Otherwise the cache is searched, and on a miss a new instance is
     * created and stored at the front.
     */
    private FontMetrics getFontMetricsJava5Minus(Font font) {
        if (MAYBE_USING_ALTERNATIVE_COMPOSITE_FONTS.invokeOrFalse(null)) {
            if (FONT_DESIGN_METRICS_CONSTRUCTOR_JAVA5PLUS.isSupported()) {
                return FONT_DESIGN_METRICS_CONSTRUCTOR_JAVA5PLUS.newInstance(font);
            } else {
                return FONT_DESIGN_METRICS_CONSTRUCTOR.newInstance(font);
            }
        }

        // Matching is by reference identity, so a different Font object with equal attributes
        // misses the cache and creates a new entry.
        for (int i = 0; i < LAST_METRICS.length; i++) {
            FontMetrics lm = LAST_METRICS[i];
            if (lm == null) {
                // Slots are filled from the front, so a null slot means no later slot holds an
                // entry and the search can stop early.
                break;
            }

            if (lm.getFont() == font) {
                return lm;
            }
        }

        FontMetrics lm = null;
        // The same constructor preference as in the composite-font branch applies here.
        if (FONT_DESIGN_METRICS_CONSTRUCTOR_JAVA5PLUS.isSupported()) {
            lm = FONT_DESIGN_METRICS_CONSTRUCTOR_JAVA5PLUS.newInstance(font);
        } else {
            lm = FONT_DESIGN_METRICS_CONSTRUCTOR.newInstance(font);
        }
        // Shifts each entry one slot to the right and drops the oldest. For example, [A,B,C,D,E]
        // with new F becomes [F,A,B,C,D], and E is evicted.
        System.arraycopy(LAST_METRICS, 0, LAST_METRICS, 1, LAST_METRICS.length - 1);
        LAST_METRICS[0] = lm;
        return lm;
    }

    /**
     * Does nothing in headless mode.
     */
    @KeepClassMember
    public void sync() {
        if (!headless) {
            VMLog.__assert(false, "not implemented yet");
        }
    }

    /**
     * Delegates to createImage, so each call produces a new Image and this class keeps no image
     * cache.
     */
    @KeepClassMember
    public Image getImage(String filename) {
        return createImage(filename);
    }

    @KeepClassMember
    public Image getImage(URL url) {
        return createImage(url);
    }

    /**
     * Wraps the file name in a FileImageSource producer and routes it through
     * createImage(ImageProducer), so it takes the same backend path as any producer.
     */
    @KeepClassMember
    public Image createImage(String filename) {
        return createImage(new FileImageSource(filename));
    }

    /**
     * The URL is wrapped in a URLImageSource and handled the same way.
     */
    @KeepClassMember
    public Image createImage(URL url) {
        return createImage(new URLImageSource(url));
    }

    /**
     * Both accessors are assigned only in the static initializer below and are used by
     * makeGuestImage to build error images.
     */
    private static ConstructorAccess<Image> TOOLKIT_IMAGE;
    private static MethodAccess TOOLKIT_IMAGE_ADD_INFO;
    static {
        // Prefers the ToolkitImage class. If it is unavailable, the code falls back to the
        // platform image class together with the addInfo method of its base Image class.
        ConstructorAccess<Image> toolkitImage = new ConstructorAccess(BuiltInSelfTest.AWT, "sun/awt/image/ToolkitImage.<init>(Ljava/awt/image/ImageProducer;)V");
        if (toolkitImage.isSupported()) {
            TOOLKIT_IMAGE = toolkitImage;
            TOOLKIT_IMAGE_ADD_INFO = new MethodAccess(BuiltInSelfTest.AWT, "sun/awt/image/ToolkitImage.addInfo(I)V");
        } else {
            // The fallback class is chosen by OS. A Windows-compatible OS gets WImage, and any
            // other OS gets X11Image.
            TOOLKIT_IMAGE = new ConstructorAccess(BuiltInSelfTest.AWT, (BootInfo.getOS().isCompatible(OSInfo.WINDOWS)) ?
                    "sun/awt/windows/WImage.<init>(Ljava/awt/image/ImageProducer;)V" : "sun/awt/motif/X11Image.<init>(Ljava/awt/image/ImageProducer;)V");
            TOOLKIT_IMAGE_ADD_INFO = new MethodAccess(BuiltInSelfTest.AWT, "sun/awt/image/Image.addInfo(I)V");
        }

        // Only registers a queue when the current AppContext has none, so an existing queue is
        // never replaced.
        if (AppContext.getAppContext().get(AppContext.EVENT_QUEUE_KEY) == null) {
            VMLog.debug(LogCategory.GUEST_TOOLKIT, "Initializing: " +
                    "AppContext.getAppContext().put(AppContext.EVENT_QUEUE_KEY, new EventQueue() )");
            // A queue class named by the AWT.EventQueueClass toolkit property is used when
            // present. Otherwise java.awt.EventQueue is used.
            String queueClassName = Toolkit.getProperty("AWT.EventQueueClass",
                    "java.awt.EventQueue");
            EventQueue eventQueue;
            try {
                eventQueue = (EventQueue) Class.forName(queueClassName).newInstance();
            } catch (Exception e) {
                // Any failure to load, instantiate or cast the named class falls back to a plain
                // EventQueue.
                eventQueue = new EventQueue();
            }
            AppContext.getAppContext().put(AppContext.EVENT_QUEUE_KEY, eventQueue);
        }
    }

    @KeepClassMember
    public boolean prepareImage(Image image, int x, int y, ImageObserver observer) {
        VMLog.__assert(false, "not implemented yet");
        return true;
    }

    @KeepClassMember
    public int checkImage(Image image, int x, int y, ImageObserver observer) {
        VMLog.__assert(false, "not implemented yet");
        return 0;
    }

    /**
     * Maps the guest producer to its host counterpart, asks the backend to build an image against
     * the current graphics environment backend, and wraps the result through makeGuestImage.
     */
    @KeepClassMember
    public Image createImage(ImageProducer producer) {
        Object hostProducer = GuestImageConverters.lookupImageProducer(producer);
        BufferedImageBackend imgBackend =
                attachedBackend.createImage(GraphicsEnvironmentHandle.getGraphicsEnvironmentBackend(), hostProducer);
        return makeGuestImage(imgBackend);
    }

    /**
     * Converts a backend image into a guest Image. When the backend returns null, it creates a
     * toolkit image flagged with ImageObserver.ERROR, so callers receive an image in an error
     * state instead of null.
     */
    private static Image makeGuestImage(BufferedImageBackend imgBackend) {
        if (imgBackend != null) {
            return GuestImageConverters.getImageFor(imgBackend);
        } else {
            // no backend image: build a toolkit image with a null producer
            Image errorImage = TOOLKIT_IMAGE.newInstance(new Object[]{null});
            // mark as loaded with error
            TOOLKIT_IMAGE_ADD_INFO.invoke(errorImage, ImageObserver.ERROR);
            return errorImage;
        }
    }

    /**
     * Raw encoded bytes go to the backend unchanged, and a null backend result becomes an error
     * image as above.
     */
    @KeepClassMember
    public Image createImage(byte[] data) {
        BufferedImageBackend imgBackend = attachedBackend.createImage(GraphicsEnvironmentHandle.getGraphicsEnvironmentBackend(), data);
        return makeGuestImage(imgBackend);
    }

    /**
     * The offset and length are forwarded with the array. This method does no bounds checking of
     * its own.
     */
    @KeepClassMember
    public Image createImage(byte[] data, int off, int len) {
        BufferedImageBackend imgBackend = attachedBackend.createImage(GraphicsEnvironmentHandle.getGraphicsEnvironmentBackend(), data, off, len);
        return makeGuestImage(imgBackend);
    }


    /**
     * In headless mode a non-null frame causes HeadlessException, while a null frame causes
     * IllegalArgumentException.
     */
    @KeepClassMember
    public PrintJob getPrintJob(Frame frame, String jobtitle, Properties props) {
        if (!headless) {
            VMLog.__assert(false, "not implemented yet");
            return null;
        } else {
            if (frame != null) {
                throw new HeadlessException();
            } else {
                throw new IllegalArgumentException("PrintJob not supported in a headless environment");
            }
        }
    }

    /**
     * The headless rules are the same as for the Properties overload above.
     */
    @KeepClassMember
    public PrintJob getPrintJob(Frame frame, String jobtitle, JobAttributes attr, PageAttributes pattr) {
        if (!headless) {
            VMLog.__assert(false, "not implemented yet");
            return null;
        } else {
            if (frame != null) {
                throw new HeadlessException();
            } else {
                throw new IllegalArgumentException("PrintJob not supported in a headless environment");
            }
        }
    }

    /**
     * In headless mode the beep is written as a BEL byte to standard output instead of calling the
     * backend.
     */
    @KeepClassMember
    public void beep() {
        if (!headless) {
            VMLog.__assert(false, "not implemented yet");
        } else {
            System.out.write(0x07); // output ASCII bell.
        }
    }

    @KeepClassMember
    public Clipboard getSystemClipboard() throws HeadlessException {
        if (!headless) {
            VMLog.__assert(false, "not implemented yet");
            return null;
        } else {
            throw new HeadlessException();
        }
    }

    @KeepClassMember
    public Clipboard getSystemSelection() throws HeadlessException {
        if (!headless) {
            VMLog.__assert(false, "not implemented yet");
            return null;
        } else {
            throw new HeadlessException();
        }
    }

    @KeepClassMember
    public int getMenuShortcutKeyMask() throws HeadlessException {
        if (!headless) {
            VMLog.__assert(false, "not implemented yet");
            return 0;
        } else {
            throw new HeadlessException();
        }
    }

    /**
     * In headless mode this defers to Toolkit's own implementation, which applies its own key
     * checks.
     */
    @KeepClassMember
    public boolean getLockingKeyState(int state) throws UnsupportedOperationException {
        if (!headless) {
            VMLog.__assert(false, "not implemented yet");
            return false;
        } else {
            return super.getLockingKeyState(state);
        }
    }

    /**
     * The setter defers to Toolkit in headless mode in the same way.
     */
    @KeepClassMember
    public void setLockingKeyState(int state, boolean val) throws
            UnsupportedOperationException {
        if (!headless) {
            VMLog.__assert(false, "not implemented yet");
        } else {
            super.setLockingKeyState(state, val);
        }
    }

    /**
     * Custom cursor creation and the cursor size and color queries all throw HeadlessException
     * when the flag is set.
     */
    @KeepClassMember
    public Cursor createCustomCursor(Image image, Point point, String name)
            throws IndexOutOfBoundsException, HeadlessException {
        if (!headless) {
            VMLog.__assert(false, "not implemented yet");
            return null;
        } else {
            throw new HeadlessException();
        }
    }

    @KeepClassMember
    public Dimension getBestCursorSize(int x, int y) throws HeadlessException {
        if (!headless) {
            VMLog.__assert(false, "not implemented yet");
            return null;
        } else {
            throw new HeadlessException();
        }
    }

    @KeepClassMember
    public int getMaximumCursorColors() throws HeadlessException {
        if (!headless) {
            VMLog.__assert(false, "not implemented yet");
            return 0;
        } else {
            throw new HeadlessException();
        }
    }

    @KeepClassMember
    public boolean isFrameStateSupported(int state)
            throws HeadlessException {
        if (!headless) {
            VMLog.__assert(false, "not implemented yet");
            return false;
        } else {
            throw new HeadlessException();
        }
    }

    @KeepClassMember
    public EventQueue getSystemEventQueueImpl() {
        VMLog.__assert(false, "not implemented yet");
        return null;
    }

    /**
     * Drag sources report headlessness with InvalidDnDOperationException rather than
     * HeadlessException.
     */
    @KeepClassMember
    public DragSourceContextPeer createDragSourceContextPeer(DragGestureEvent dge)
            throws InvalidDnDOperationException {
        if (!headless) {
            VMLog.__assert(false, "not implemented yet");
            return null;
        } else {
            throw new InvalidDnDOperationException("Headless environment");
        }
    }

    /**
     * In headless mode null is returned, meaning no drag gesture recognizer is provided.
     */
    @KeepClassMember
    public DragGestureRecognizer createDragGestureRecognizer(Class abstractRecognizerClass,
                                                             DragSource ds,
                                                             Component c,
                                                             int srcActions,
                                                             DragGestureListener dgl) {
        if (!headless) {
            VMLog.__assert(false, "not implemented yet");
            return null;
        } else {
            return null;
        }
    }

    /**
     * In headless mode every desktop property lookup yields null.
     */
    @KeepClassMember
    public Object lazilyLoadDesktopProperty(String name) {
        if (!headless) {
            VMLog.__assert(false, "not implemented yet");
            return null;
        } else {
            return null;
        }
    }

    /**
     * Does nothing in headless mode.
     */
    public void initializeDesktopProperties() {
        if (!headless) {
            VMLog.__assert(false, "not implemented yet");
        }
    }

    /**
     * In headless mode, registering and removing listeners has no effect and nothing is recorded.
     */
    @KeepClassMember
    public void addPropertyChangeListener(String name,
                                          PropertyChangeListener pcl) {
        if (!headless) {
            VMLog.__assert(false, "not implemented yet");
        }
    }

    @KeepClassMember
    public void removePropertyChangeListener(String name,
                                             PropertyChangeListener pcl) {
        if (!headless) {
            VMLog.__assert(false, "not implemented yet");
        }
    }

    /**
     * In headless mode this returns a new empty array rather than null, so callers can iterate the
     * result without a null check.
     */
    @KeepClassMember
    public PropertyChangeListener[] getPropertyChangeListeners() {
        if (!headless) {
            VMLog.__assert(false, "not implemented yet");
            return null;
        } else {
            return new PropertyChangeListener[0];
        }
    }

    @KeepClassMember
    public PropertyChangeListener[] getPropertyChangeListeners(String name) {
        if (!headless) {
            VMLog.__assert(false, "not implemented yet");
            return null;
        } else {
            return new PropertyChangeListener[0];
        }
    }



    /**
     * Reports false in headless mode.
     */
    @KeepClassMember
    public boolean isAlwaysOnTopSupported() {
        if (!headless) {
            VMLog.__assert(false, "not implemented yet");
            return false;
        } else {
            return false;
        }
    }


    /**
     * Highlight mapping throws HeadlessException in headless mode.
     */
    @KeepClassMember
    public Map mapInputMethodHighlight(InputMethodHighlight highlight)
            throws HeadlessException {
        if (!headless) {
            VMLog.__assert(false, "not implemented yet");
            return null;
        } else {
            throw new HeadlessException();
        }
    }

   
    /**
     * Reads and writes Toolkit.lightweightMarker, the static field through which createComponent
     * shares a single lightweight peer.
     */
    @Inaccessible
    private static final class  PrivilegedAccessor extends sylara.unsafe.PrivilegedAccessor {

        /**
         * Returns the marker currently stored in Toolkit, or null if none has been set yet.
         */
        private static LightweightPeer getLightweightMarker() {
            return Toolkit.lightweightMarker;
        }

        /**
         * Replaces the shared marker. Only createComponent calls it, and only after finding the
         * field null under its lock.
         */
        private static void setLightweightMarker(LightweightPeerHandle lightWeightMarker) {
            Toolkit.lightweightMarker = lightWeightMarker;
        }
    }

}
