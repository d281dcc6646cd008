/*
 * Shows menus by building a menu bar whose choices steer a shape that a display timer draws,
 * moves, bounces and erases on the showcase composite through a GC. show builds the menus through
 * focusGained, which fills the shared settings fields, then creates the GC in init, applies those
 * settings and starts the timer chain that run keeps alive. The selection listeners only change
 * shared fields such as shapeType, the two colours, the line settings, deltaTime and shapeMovable,
 * and run and setGcState read them on later ticks. shapeType packs one shape bit together with a
 * FULL bit. Escape or the exit command calls quit, which disposes the GC, menu items and images,
 * and shell events pause and resume the timer chain.
 */
package org.eclipse.ercp.swt.samples.eswtdemo.Menu;

import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.ercp.swt.mobile.Command;
import org.eclipse.ercp.swt.samples.eswtdemo.Messages;
import org.eclipse.ercp.swt.samples.eswtdemo.ShowCase;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class MenuShowCase extends ShowCase implements KeyListener, Runnable,
        SelectionListener, ShellListener, FocusListener {

    /**
     * Set when the shell closes or is deactivated; run then returns without rescheduling, which
     * ends the timer chain until shellActivated starts a new one.
     */
    boolean stopped = false;

    /**
     * Guards focusGained and focusLost so the menu items are built and disposed only once per
     * focus change.
     */
    boolean bHasFocus = false;

    Command commandExit;

    Rectangle clientRect;

    GC gc;

    /**
     * Shape kinds occupy bits 1 to 4, leaving bit 0 free for the FULL flag in the same shapeType
     * value.
     */
    final int LINE = 1 << 1;

    final int ARC = 1 << 2;

    final int RECTANGLE = 1 << 3;

    final int OVAL = 1 << 4;

    /**
     * 30 is binary 11110, so it keeps the shape bits and drops FULL: a filled rectangle 8|1 = 9
     * gives 9 & 30 = 8.
     */
    final int MASK_SHAPE_TYPE = 31 - 1;

    /**
     * EMPTY is zero, so OR-ing it in changes nothing; clearing FULL alone is what makes a shape
     * empty.
     */
    final int FULL = 0x1;

    final int EMPTY = 0x0;

    /**
     * 0xFFFFFFFF is -1 as an int, so this evaluates to -2, every bit set except FULL.
     */
    final int MASK_FUL_EMPTY = 0xFFFFFFFF - 1;

    /**
     * Bit flags that colisionFaceShape combines to report which sides of the client area the shape
     * would cross.
     */
    final int TOP_FACE = 0x1;

    final int RIGHT_FACE = 0x2;

    final int BOTTOM_FACE = 0x4;

    final int LEFT_FACE = 0x8;

    final int NO_FACE = 0x0;

    MenuItem menuItemDraw;

    MenuItem menuItemColor;

    MenuItem menuItemStyle;

    MenuItem menuItemMoving;

    /**
     * Kept in a field so quit can remove the same listener object from the shell.
     */
    private FocusListener superShellListener = null;

    int backGroundColor;

    int foreGroundColor;

    int lineStyle;

    int lineWidth;

    boolean xorModeState;

    boolean cleanBeforeDraw;

    /**
     * Centre of the shape in client coordinates, updated by run only when a move has no collision.
     */
    Point shapePosition;

    /**
     * Per-tick step in pixels; run negates one or both components when the shape would leave the
     * client area.
     */
    Point shapeMoving;

    /**
     * Delays in milliseconds passed to timerExec, so a smaller value means a faster shape.
     */
    final int SLOW = 200;

    final int MEDIUM = 100;

    final int FAST = 10;

    /**
     * When false, run keeps redrawing the shape in place instead of moving it.
     */
    boolean shapeMovable;

    int deltaTime;

    /**
     * Shape bit OR-ed with the FULL bit, read by drawShape, getSizeShape and eraseShape.
     */
    int shapeType;

    /**
     * Holds the four menu icons created on the first createDrawMenu call; later calls reuse them
     * and quit disposes them.
     */
    Vector images;

    String[] textsMenuDraw = { Messages.getString("MenuShowCase.0"),
            Messages.getString("MenuShowCase.1"),
            Messages.getString("MenuShowCase.2"),
            Messages.getString("MenuShowCase.3"),
            Messages.getString("MenuShowCase.4") };

    /**
     * Parallel to textsMenuDraw by index: two push items, a separator, then two cascades that
     * receive the empty and full submenus.
     */
    int[] stylesMenuDraw = { SWT.PUSH, SWT.PUSH, SWT.SEPARATOR, SWT.CASCADE,
            SWT.CASCADE };

    /**
     * Indexed like textsMenuDraw; index 2 belongs to the separator and no listener reads it.
     */
    int[] typesShape = { LINE, ARC, RECTANGLE, RECTANGLE, OVAL };

    String[] textsMenuEmptyFull = { Messages.getString("MenuShowCase.5"),
            Messages.getString("MenuShowCase.6") };

    int[] stylesMenuEmptyFull = { SWT.PUSH, SWT.PUSH };

    String[] textsMenuColour = { Messages.getString("MenuShowCase.7"),
            Messages.getString("MenuShowCase.8"),
            Messages.getString("MenuShowCase.9"),
            Messages.getString("MenuShowCase.10"),
            Messages.getString("MenuShowCase.11"),
            Messages.getString("MenuShowCase.12"),
            Messages.getString("MenuShowCase.13"),
            Messages.getString("MenuShowCase.14"),
            Messages.getString("MenuShowCase.15"),
            Messages.getString("MenuShowCase.16"),
            Messages.getString("MenuShowCase.17"),
            Messages.getString("MenuShowCase.18"),
            Messages.getString("MenuShowCase.19"),
            Messages.getString("MenuShowCase.20"),
            Messages.getString("MenuShowCase.21"),
            Messages.getString("MenuShowCase.22") };

    /**
     * Indexed like textsMenuColour, so the position of the selected radio item gives the SWT
     * system colour constant.
     */
    int[] colorsValue = { SWT.COLOR_BLACK, SWT.COLOR_BLUE, SWT.COLOR_DARK_BLUE,
            SWT.COLOR_CYAN, SWT.COLOR_DARK_CYAN, SWT.COLOR_GRAY,
            SWT.COLOR_DARK_GRAY, SWT.COLOR_GREEN, SWT.COLOR_DARK_GREEN,
            SWT.COLOR_MAGENTA, SWT.COLOR_DARK_MAGENTA, SWT.COLOR_RED,
            SWT.COLOR_DARK_RED, SWT.COLOR_YELLOW, SWT.COLOR_DARK_YELLOW,
            SWT.COLOR_WHITE };

    String[] textsMenuColor = { Messages.getString("MenuShowCase.23"),
            Messages.getString("MenuShowCase.24") };

    int[] stylesMenuColor = { SWT.CASCADE, SWT.CASCADE };

    String[] textsMenuStyle = { Messages.getString("MenuShowCase.25"),
            Messages.getString("MenuShowCase.26"),
            Messages.getString("MenuShowCase.27"),
            Messages.getString("MenuShowCase.28") };

    int[] stylesMenuStyle = { SWT.CHECK, SWT.CHECK, SWT.CHECK, SWT.CHECK };

    String[] textsMenuMoving = { Messages.getString("MenuShowCase.29"),
            Messages.getString("MenuShowCase.30") };

    /**
     * listenerMoving reaches the speed cascade with getItem(1), so it must stay second in this
     * list.
     */
    int[] stylesMenuMoving = { SWT.CHECK, SWT.CASCADE };

    String[] textsMenuMovingSpeed = { Messages.getString("MenuShowCase.31"),
            Messages.getString("MenuShowCase.32"),
            Messages.getString("MenuShowCase.33") };

    int[] stylesMenuMovingSpeed = { SWT.RADIO, SWT.RADIO, SWT.RADIO };

    /**
     * Indexed like textsMenuMovingSpeed, used by both listenerMoving and listenerSpeed to turn a
     * selected radio item into a delay.
     */
    int[] speedShape = { SLOW, MEDIUM, FAST };

    /**
     * Handles only the line and arc push items; the rectangle and oval choices go through
     * listenerFillEmpty in their submenus.
     */
    private SelectionListener listenerDraw = new SelectionListener() {
        public void widgetSelected(SelectionEvent event) {
            String text = ((MenuItem) event.widget).getText();

            /*
             * Efface la forme courante avant de changer de type de forme
             */
            eraseShape();

            // Any other text leaves shapeType as it was, so the shape was erased but keeps its
            // kind.
            if (text == textsMenuDraw[0]) {
                shapeType = typesShape[0];
            } else if (text == textsMenuDraw[1]) {
                shapeType = typesShape[1];
            }
        }

        public void widgetDefaultSelected(SelectionEvent event) {
        }
    };

    /**
     * Handles the empty and full items of both the rectangle and oval submenus, taking the shape
     * kind from the cascade item that owns the clicked submenu.
     */
    private SelectionListener listenerFillEmpty = new SelectionListener() {
        public void widgetSelected(SelectionEvent event) {
            MenuItem widget = ((MenuItem) event.widget);
            String text = widget.getText();
            Menu parent = widget.getParent();

            /*
             * Efface la forme courante, choisit la forme d'apres l'element
             * parent du sous menu puis le mode plein ou vide
             */
            eraseShape();
            if (parent != null) {
                MenuItem parentItem = parent.getParentItem();
                String parentText;
                if (parentItem != null) {
                    parentText = parentItem.getText();
                    if (parentText == textsMenuDraw[3]) {
                        shapeType = typesShape[3];
                    } else if (parentText == textsMenuDraw[4]) {
                        shapeType = typesShape[4];
                    }
                }
                // parent.getParentMenu() is the draw drop-down, so this clears every leaf item
                // under it, including the other submenu, before the clicked item is selected again
                // below.
                SetSeletionInMenuAndSubMenu(parent.getParentMenu(), false);
            }

            // shapeType was just reset to a bare shape bit, so clearing FULL yields an empty shape
            // and setting it yields a filled one; for an oval, 16 becomes 17 when full.
            if (text == textsMenuEmptyFull[0]) {
                shapeType &= (~FULL);
                shapeType |= EMPTY;

            } else if (text == textsMenuEmptyFull[1]) {
                shapeType &= (~FULL);
                shapeType |= FULL;
            }
            // Re-selected after the whole menu tree was cleared above, so only the last choice
            // stays marked.
            widget.setSelection(true);
        }

        public void widgetDefaultSelected(SelectionEvent event) {
        }
    };

    /**
     * Reads the selected item of the whole colour menu rather than the event's item, so the result
     * is the same whichever radio item raised the event; the GC takes the new colour at its next
     * setGcState call.
     */
    private SelectionListener listenerForeGroundColour = new SelectionListener() {
        public void widgetSelected(SelectionEvent event) {
            MenuItem widget = ((MenuItem) event.widget);

            foreGroundColor = getChoosedColor(widget.getParent());
        }

        public void widgetDefaultSelected(SelectionEvent event) {
        }
    };

    private SelectionListener listenerBackGroundColour = new SelectionListener() {
        public void widgetSelected(SelectionEvent event) {
            MenuItem widget = ((MenuItem) event.widget);

            backGroundColor = getChoosedColor(widget.getParent());
        }

        public void widgetDefaultSelected(SelectionEvent event) {
        }
    };

    /**
     * Each check item switches one GC setting on or off; the change reaches the GC through
     * setGcState, which run calls every tick while the shape moves.
     */
    private SelectionListener listenerStyle = new SelectionListener() {
        public void widgetSelected(SelectionEvent event) {
            MenuItem widget = ((MenuItem) event.widget);
            String text = widget.getText();

            // Erased before the change so the old shape is wiped using the line width it was drawn
            // with.
            eraseShape();

            if (text == textsMenuStyle[0]) {
                if (widget.getSelection()) {
                    lineStyle = SWT.LINE_DOT;
                } else {
                    lineStyle = SWT.LINE_SOLID;
                }

            } else if (text == textsMenuStyle[1]) {
                if (widget.getSelection()) {
                    lineWidth = 3;
                } else {
                    lineWidth = 1;
                }
            } else if (text == textsMenuStyle[2]) {
                if (widget.getSelection()) {
                    xorModeState = true;
                } else {
                    xorModeState = false;
                }
            } else if (text == textsMenuStyle[3]) {
                // Turning clean-before-draw on also wipes the whole client area once, clearing the
                // trail left so far.
                if (widget.getSelection()) {
                    erase();
                    cleanBeforeDraw = true;
                } else {
                    cleanBeforeDraw = false;
                }
            }
        }

        public void widgetDefaultSelected(SelectionEvent event) {
        }
    };

    /**
     * The first item is a check item whose checked state means moving is off: unchecked enables
     * the speed submenu and motion, checked disables both.
     */
    private SelectionListener listenerMoving = new SelectionListener() {
        public void widgetSelected(SelectionEvent event) {
            MenuItem widget = ((MenuItem) event.widget);
            if (widget.getText() == textsMenuMoving[0]) {
                Menu parent = widget.getParent();
                if (parent != null) {
                    // Relies on the speed cascade being at index 1 of the moving menu.
                    MenuItem itemMovingSpeed = parent.getItem(1);
                    if (itemMovingSpeed != null) {
                        if (!widget.getSelection()) {
                            itemMovingSpeed.setEnabled(true);
                            shapeMovable = true;
                            MenuItem[] items = itemMovingSpeed.getMenu()
                                    .getItems();
                            // Takes the delay of the selected speed item; if none is selected
                            // deltaTime keeps its previous value.
                            for (int i = 0; i < items.length; i++) {
                                if (items[i].getSelection()) {
                                    deltaTime = speedShape[i];
                                }
                            }
                        } else {
                            itemMovingSpeed.setEnabled(false);
                            shapeMovable = false;
                        }
                    }
                }
            }
        }

        public void widgetDefaultSelected(SelectionEvent event) {
        }
    };

    /**
     * The new delay takes effect when run next reschedules itself with timerExec.
     */
    private SelectionListener listenerSpeed = new SelectionListener() {
        public void widgetSelected(SelectionEvent event) {
            String text = ((MenuItem) event.widget).getText();
            if (text == textsMenuMovingSpeed[0]) {
                deltaTime = speedShape[0];

            } else if (text == textsMenuMovingSpeed[1]) {
                deltaTime = speedShape[1];

            } else if (text == textsMenuMovingSpeed[2]) {
                deltaTime = speedShape[2];
            }
        }

        public void widgetDefaultSelected(SelectionEvent event) {
        }
    };

    public String getName() {
        return Messages.getString("MenuShowCase.34");
    }

    /**
     * Builds the four cascade menus on the shell's menu bar, creating a bar when the shell has
     * none; the event argument is not read, which lets show call it with null.
     */
    public void focusGained(FocusEvent e) {
        if (bHasFocus)
            return;

        // Reusing an existing bar keeps menus that other code placed on it.
        Menu menuBar = getComposite().getShell().getMenuBar();
        if (menuBar == null) {
            menuBar = new Menu(getComposite().getShell(), SWT.BAR);
        }

        // These calls also reset shapeType, colours, line settings, speed and motion to their
        // defaults, so each focus gain restarts with the default settings.
        createDrawMenu(menuBar);
        createColorMenu(menuBar);
        createStyleMenu(menuBar);
        createMovingMenu(menuBar);
        getComposite().getShell().setMenuBar(menuBar);

        // Only recreates the command after focusLost disposed it; on the first call show has
        // already created one.
        if (commandExit == null) {
            // exit command type, priority 5
            commandExit = new Command(getComposite(), 7, 5);
            commandExit.setText(Messages.getString("MenuShowCase.35"));
            commandExit.setLongLabel(Messages.getString("MenuShowCase.36"));
            commandExit.addSelectionListener(this);
        }
        bHasFocus = true;
    }

    /**
     * Disposes the four cascade items and the exit command and nulls the fields, so the next
     * focusGained builds fresh ones.
     */
    public void focusLost(FocusEvent e) {
        if (!bHasFocus)
            return;

        if (menuItemDraw != null) {
            if (!menuItemDraw.isDisposed()) {
                menuItemDraw.dispose();
            }
            menuItemDraw = null;
        }

        if (menuItemColor != null) {
            if (!menuItemColor.isDisposed()) {
                menuItemColor.dispose();
            }
            menuItemColor = null;
        }

        if (menuItemStyle != null) {
            if (!menuItemStyle.isDisposed()) {
                menuItemStyle.dispose();
            }
            menuItemStyle = null;
        }

        if (menuItemMoving != null) {
            if (!menuItemMoving.isDisposed()) {
                menuItemMoving.dispose();
            }
            menuItemMoving = null;
        }

        if (commandExit != null) {
            if (!commandExit.isDisposed()) {
                commandExit.dispose();
            }
            commandExit = null;
        }
        bHasFocus = false;
    }

    /*
     * (non-Javadoc) Called anytime the showcase is displayed.
     * 
     * @see org.eclipse.ercp.swt.samples.eswtdemo.ShowCase#show()
     */
    public void show() {
        // Registers the shell callbacks that set and clear stopped.
        getComposite().getShell().addShellListener(this);
        // Must exist before focusGained, because createDrawMenu fills this vector with the menu
        // icons.
        images = new Vector();

        // exit command type, priority 1
        commandExit = new Command(getComposite(), 7, 1);
        commandExit.setText(Messages.getString("MenuShowCase.35"));
        commandExit.setLongLabel(Messages.getString("MenuShowCase.36"));
        commandExit.addSelectionListener(this);

        // Runs before init, so the settings fields it sets are ready when setGcState first copies
        // them into the new GC.
        focusGained(null);

        // Creates the GC that setGcState on the next line and the timer started below both need.
        init();
        addKeyListenerToTreeStructure(this.getComposite(), this);
        
        // Applies the colours, line style, width and XOR mode chosen by the menu defaults to the
        // new GC.
        setGcState();

        // Permet aux widget fils du parent d'obtenir un Focus
        getComposite().addFocusListener(this);
        getComposite().forceFocus();
        // Starts the timer chain; deltaTime is FAST (10 ms) at this point, set by
        // createMovingMenu.
        getComposite().getDisplay().timerExec(deltaTime, this);

        /*
         * Ajoute un focuslistener au shell afin de redonner le focus au
         * composite lorsque le shell le recoit.
         */
        superShellListener = new FocusListener() {
            public void focusGained(FocusEvent event) {
                if (getComposite() != null && !getComposite().isDisposed()) {
                    if (!getComposite().isFocusControl()) {
                        getComposite().forceFocus();
                    }
                }
            }

            public void focusLost(FocusEvent event) {
            }
        };
        // Registered on the shell through the superclass composite so quit can remove it the same
        // way.
        super.getComposite().getShell().addFocusListener(superShellListener);
    }

    /**
     * Builds the draw cascade, its two fill submenus and the item icons, and sets the starting
     * shape to a filled rectangle. The first call adds the four images to the vector, later calls
     * reuse them, and quit disposes them.
     */
    private void createDrawMenu(Menu menuBar) {
        /* Menu Dessin */
        menuItemDraw = new MenuItem(menuBar, SWT.CASCADE);
        // Top-level draw cascade; the items under it come from createMenu with listenerDraw, and
        // the rectangle and oval cascades each get an empty and full submenu.
        menuItemDraw.setText(Messages.getString("MenuShowCase.37"));

        Hashtable hashMenuDraw = createMenu(menuItemDraw, textsMenuDraw,
                stylesMenuDraw, listenerDraw);

        MenuItem itemRectangle = (MenuItem) hashMenuDraw
                .get(textsMenuDraw[3]);
        Hashtable subMenuRectangle = createMenu(itemRectangle,
                textsMenuEmptyFull, stylesMenuEmptyFull, listenerFillEmpty);

        MenuItem itemOval = (MenuItem) hashMenuDraw.get(textsMenuDraw[4]);
        createMenu(itemOval, textsMenuEmptyFull, stylesMenuEmptyFull,
                listenerFillEmpty);

        // Icons are loaded from the classpath under /res only when the vector is empty, so focus
        // cycles do not create new images.
        if (images.isEmpty()) {
            images.add(new Image(getComposite().getDisplay(), this.getClass()
                    .getResourceAsStream("/res/iconLine.gif")));
            images.add(new Image(getComposite().getDisplay(), this.getClass()
                    .getResourceAsStream("/res/iconArc.gif")));
            images.add(new Image(getComposite().getDisplay(), this.getClass()
                    .getResourceAsStream("/res/iconRectangle.gif")));
            images.add(new Image(getComposite().getDisplay(), this.getClass()
                    .getResourceAsStream("/res/iconOval.gif")));
        }

        ((MenuItem) hashMenuDraw.get(textsMenuDraw[0])).setImage((Image) images
                .get(0));
        ((MenuItem) hashMenuDraw.get(textsMenuDraw[1])).setImage((Image) images
                .get(1));
        ((MenuItem) hashMenuDraw.get(textsMenuDraw[3])).setImage((Image) images
                .get(2));
        ((MenuItem) hashMenuDraw.get(textsMenuDraw[4]))
                .setImage((Image) images.get(3));

        ((MenuItem) subMenuRectangle.get(textsMenuEmptyFull[0]))
                .setSelection(true);
        // Rectangle is 8 and FULL is 1, so the starting shapeType is 9.
        shapeType = typesShape[3];
        shapeType |= FULL;
    }

    /**
     * Reached from Escape or the exit command; it tears down everything show created.
     */
    private void quit() {
        // With gc null, run skips its drawing and stops rescheduling, which ends the timer chain.
        gc.dispose();
        gc = null;
        bHasFocus = false;

        if (!menuItemDraw.isDisposed()) {
            menuItemDraw.dispose();
        }
        if (!menuItemColor.isDisposed()) {
            menuItemColor.dispose();
        }
        if (!menuItemStyle.isDisposed()) {
            menuItemStyle.dispose();
        }
        if (!menuItemMoving.isDisposed()) {
            menuItemMoving.dispose();
        }

        if ((super.getComposite() != null)
                && (!super.getComposite().isDisposed())) {
            super.getComposite().getShell().removeFocusListener(
                    superShellListener);
            super.getComposite().getShell().removeShellListener(this);
        }
        // Images are disposed after the menu items that display them.
        dispose();

        for (int i = 0; i < images.size(); i++) {
            ((Image) images.get(i)).dispose();
        }
        images = null;
    }

    /**
     * All sixteen colour entries become radio items, so one background choice is selected at a
     * time.
     */
    private void createBackgroundColorMenu(MenuItem item) {
        /* Menu Background colour */
        int[] styles = new int[textsMenuColour.length];
        for (int i = 0; i < styles.length; i++) {
            styles[i] = SWT.RADIO;
        }

        Hashtable hashtable = createMenu(item, textsMenuColour, styles,
                listenerBackGroundColour);
        // DEFAULT CHOICE
        ((MenuItem) hashtable.get(textsMenuColour[4])).setSelection(true);
        // The default index 4 matches the radio item selected above, keeping the field and the
        // menu in step.
        backGroundColor = colorsValue[4];
    }

    private void createForegroundColorMenu(MenuItem item) {
        /* Menu foreground colour */
        int[] styles = new int[textsMenuColour.length];
        for (int i = 0; i < styles.length; i++) {
            styles[i] = SWT.RADIO;
        }

        Hashtable hashtable = createMenu(item, textsMenuColour, styles,
                listenerForeGroundColour);
        // DEFAULT CHOICE
        ((MenuItem) hashtable.get(textsMenuColour[1])).setSelection(true);
        foreGroundColor = colorsValue[1];
    }

    /**
     * Builds a cascade with two submenu cascades, one for background and one for foreground
     * colours, each filled with the same sixteen radio items.
     */
    private void createColorMenu(Menu menuBar) {
        // Color Menu
        menuItemColor = new MenuItem(menuBar, SWT.CASCADE);
        menuItemColor.setText(Messages.getString("MenuShowCase.42"));
        // A null listener is accepted by createMenu, which then adds none.
        Hashtable hashtable = createMenu(menuItemColor, textsMenuColor,
                stylesMenuColor, null); // the colour category items have no listener

        createBackgroundColorMenu((MenuItem) hashtable
                .get(textsMenuColor[0]));

        createForegroundColorMenu((MenuItem) hashtable
                .get(textsMenuColor[1]));
    }

    /**
     * All four style items start unchecked and the matching fields take their off values: solid
     * line, width 1, no XOR and no clean-before-draw.
     */
    private void createStyleMenu(Menu menuBar) {
        /* Menu Style */
        menuItemStyle = new MenuItem(menuBar, SWT.CASCADE);
        menuItemStyle.setText(Messages.getString("MenuShowCase.43"));
        Hashtable hashtable = createMenu(menuItemStyle, textsMenuStyle,
                stylesMenuStyle, listenerStyle);

        // Initialisation et sélection des modes
        ((MenuItem) hashtable.get(textsMenuStyle[0])).setSelection(false);
        lineStyle = SWT.LINE_SOLID;
        ((MenuItem) hashtable.get(textsMenuStyle[1])).setSelection(false);
        lineWidth = 1;
        ((MenuItem) hashtable.get(textsMenuStyle[2])).setSelection(false);
        xorModeState = false;
        cleanBeforeDraw = false;
    }

    /**
     * Builds the moving cascade with a stop check item and a speed cascade whose radio submenu
     * starts at the fastest delay.
     */
    private void createMovingMenu(Menu menuBar) {
        /* Menu Moving */
        menuItemMoving = new MenuItem(menuBar, SWT.CASCADE);
        menuItemMoving.setText(Messages.getString("MenuShowCase.44"));
        Hashtable hashtableMoving = createMenu(menuItemMoving,
                textsMenuMoving, stylesMenuMoving, listenerMoving);

        MenuItem itemSpeed = (MenuItem) hashtableMoving
                .get(textsMenuMoving[1]);
        Hashtable hashtableSpeed = createMenu(itemSpeed, textsMenuMovingSpeed,
                stylesMenuMovingSpeed, listenerSpeed);
        // initialisation de la vitesse
        ((MenuItem) hashtableSpeed.get(textsMenuMovingSpeed[2]))
                .setSelection(true);
        // FAST matches the radio item at index 2 selected just above.
        deltaTime = FAST;

        ((MenuItem) hashtableMoving.get(textsMenuMoving[0])).setSelection(false);
        // An unchecked stop item means moving, so motion starts enabled and the speed cascade is
        // enabled to match.
        shapeMovable = true;

        ((MenuItem) hashtableSpeed.get(textsMenuMovingSpeed[0])).getParent()
                .getParentItem().setEnabled(true);
    }

    public void keyPressed(KeyEvent e) {
        // Escape quits from any control that has the listener.
        if (e.character == SWT.ESC) {
            quit();
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    /**
     * Adds the listener to the composite and every descendant control, so Escape is caught
     * whichever control has the keyboard focus.
     */
    private void addKeyListenerToTreeStructure(Composite composite,
            KeyListener listener) {
        if (composite == null) {
            return;
        } else {
            composite.addKeyListener(listener);
            Control[] children = composite.getChildren();
            for (int i = 0; i < children.length; i++) {
                // Nested composites are handled by the recursive call, which adds the listener to
                // them at its start and then walks their children.
                if (Composite.class.isAssignableFrom(children[i].getClass())) {
                    addKeyListenerToTreeStructure((Composite) children[i], this);
                } else {
                    children[i].addKeyListener(listener);
                }
            }
        }
    }

    /**
     * Creates a drop-down menu under itemIn with one item per text and style, and returns the
     * items keyed by their text so callers can fetch them by the same array entries; typeMenu must
     * be at least as long as menuItems.
     */
    private Hashtable createMenu(MenuItem itemIn, String[] menuItems,
            int[] typeMenu, SelectionListener listener) {
        Hashtable hashtable = new Hashtable();
        Menu menu = new Menu(getComposite().getShell(), SWT.DROP_DOWN);
        for (int i = 0; i < menuItems.length; i++) {
            MenuItem item = new MenuItem(menu, typeMenu[i]);
            if (typeMenu[i] != SWT.SEPARATOR) {
                if (listener != null) {
                    item.addSelectionListener(listener);
                }
                item.setText(menuItems[i]);
            }
            // Separators get no text, so they are stored under whatever getText returns; callers
            // look up only the texts of non-separator items, and two equal texts would leave only
            // the later item in the table.
            hashtable.put(item.getText(), item);
        }
        itemIn.setMenu(menu);
        return hashtable;
    }

    /**
     * Walks up from child's submenu through getParentMenu until it meets parent or runs out; with
     * a null parent the walk ends at null and the result is true.
     */
    private boolean isParent(Menu parent, MenuItem child) {
        Menu menu = child.getMenu();
        while (menu != parent && (menu != null)) {
            menu = menu.getParentMenu();
        }
        return (menu == parent);
    }

    /**
     * Draws the shape centred on pPosition, using foreground for outlines and background for
     * fills, as SWT GC does.
     */
    private void drawShape(int shapeType, Point pPosition) {

        Rectangle bounds = getBoundShape(shapeType, pPosition);

        // Masking drops the FULL bit, so a filled oval 17 selects the OVAL case and then tests
        // FULL below.
        switch (shapeType & MASK_SHAPE_TYPE) {
        case LINE:
            gc
                    .drawLine(bounds.x, bounds.y, bounds.x + bounds.width,
                            bounds.y + bounds.height);
            break;
        // Arc from -20 degrees sweeping 130 degrees within the 10 by 10 bounds.
        case ARC:
            gc.drawArc(bounds.x, bounds.y, bounds.width, bounds.height, -20,
                    130);
            break;
        case RECTANGLE:
            if ((shapeType & FULL) == 0) {
                gc.drawRectangle(bounds);
            } else {
                gc.fillRectangle(bounds);
            }
            break;
        case OVAL:
            if ((shapeType & FULL) == 0) {
                gc.drawOval(bounds.x, bounds.y, bounds.width, bounds.height);
            } else {
                gc.fillOval(bounds.x, bounds.y, bounds.width, bounds.height);
            }
            break;
        // Not centred: the 10 by 10 square starts at pPosition itself.
        default:
            gc.drawRectangle(pPosition.x, pPosition.y, 10, 10);
        }
    }

    /**
     * Copies the menu-chosen settings into the GC; eraseShape and erase call it to undo their
     * temporary white drawing.
     */
    void setGcState() {
        gc.setForeground(getComposite().getDisplay().getSystemColor(
                foreGroundColor));
        gc.setBackground(getComposite().getDisplay().getSystemColor(
                backGroundColor));
        gc.setLineStyle(lineStyle);
        gc.setLineWidth(lineWidth);
        gc.setXORMode(xorModeState);
    }

    /**
     * Returns NO_FACE when the shape fits, otherwise the sides it would cross, found by comparing
     * the union of the client area and the shape bounds with the client area.
     */
    private int colisionFaceShape(int shapeType, Point pPosition) {
        int faceColision = 0;

        Rectangle boundShape = getBoundShape(shapeType, pPosition);

        // With a client area of (0,0,200,100) and a 10 by 10 shape centred at (196,50), the bounds
        // are (191,45,10,10) and the union is (0,0,201,100), so only the width differs and
        // RIGHT_FACE is reported.
        Rectangle intersectionEvaluated = clientRect.union(boundShape);
        if (!intersectionEvaluated.equals(clientRect)) {
            // A shape crossing the left edge moves x and also widens the union, so it reports LEFT
            // and RIGHT together; run tests them as one pair, so it still flips only the
            // horizontal step.
            if (intersectionEvaluated.x != clientRect.x) {
                faceColision |= LEFT_FACE;
            }
            if (intersectionEvaluated.y != clientRect.y) {
                faceColision |= TOP_FACE;
            }
            if (intersectionEvaluated.width != clientRect.width) {
                faceColision |= RIGHT_FACE;
            }
            if (intersectionEvaluated.height != clientRect.height) {
                faceColision |= BOTTOM_FACE;
            }
        }
        return faceColision;
    }

    /**
     * Centres the shape size on pPosition: an oval at (100,50) gets bounds (90,45,20,10).
     */
    private Rectangle getBoundShape(int shapeType, Point pPosition) {
        Rectangle bounds = new Rectangle(0, 0, 0, 0);
        bounds.x = pPosition.x - (getSizeShape(shapeType).x / 2);
        bounds.y = pPosition.y - (getSizeShape(shapeType).y / 2);
        bounds.width = getSizeShape(shapeType).x;
        bounds.height = getSizeShape(shapeType).y;
        return bounds;
    }

    /**
     * Ovals are 20 by 10 pixels; every other shape kind is 10 by 10.
     */
    private Point getSizeShape(int shapeType) {
        Point size = new Point(0, 0);
        switch (shapeType & MASK_SHAPE_TYPE) {
        case OVAL:
            size.x = 20;
            size.y = 10;
            break;
        default:
            size.x = 10;
            size.y = 10;
            break;

        }
        return size;
    }

    /* Initialise l'instanciation de variables utiles au GC */
    private void init() {
        // The client area is read only here, so the bounce limits keep the size the composite had
        // when shown.
        clientRect = getComposite().getClientArea();
        gc = new GC(getComposite());
        // Starts the shape at the centre moving 3 pixels right and 3 down per tick.
        shapeMoving = new Point(3, 3);
        shapePosition = new Point(clientRect.width / 2,
                clientRect.height / 2);
    }

    /**
     * Returns the colour constant of the first selected item, or 0 when none is selected or its
     * index falls outside colorsValue.
     */
    private int getChoosedColor(Menu parent) {
        int color = 0;
        MenuItem items[] = parent.getItems();

        for (int i = 0; i < items.length; i++) {
            // Radio items allow one selection, so the break after the first hit picks the user's
            // choice.
            if (items[i].getSelection())
            // return the data linked to the menuItem selected (SWT.COLOR_NAME)
            {
                if (i < colorsValue.length) {
                    color = colorsValue[i];
                }
                break;
            }
        }
        return color;
    }

    /**
     * Timer callback, scheduled on the display thread, that advances the shape by one step and
     * schedules itself again after deltaTime.
     */
    public void run() {
        // Returning here without timerExec ends the chain; shellActivated starts a new one.
        if (stopped) {
            return;
        }
        // Code de déplacement de la forme
        if (gc != null) {
            // A stopped shape is drawn again each tick at the same place, without refreshing the
            // GC settings.
            if (!shapeMovable) {
                drawShape(shapeType, shapePosition); // Dessine une forme sur le
                                                        // contener
            } else {
                setGcState();
                Point nextPosition = new Point(shapePosition.x
                        + shapeMoving.x, shapePosition.y + shapeMoving.y);
                int collisionFace = colisionFaceShape(shapeType, nextPosition);
                // On a collision the shape does not move this tick; the step is reversed and the
                // next tick tries the new direction, so a step of (3,3) hitting the right side
                // becomes (-3,3).
                if (collisionFace == NO_FACE) {
                    if (cleanBeforeDraw) {
                        eraseShape();
                    }
                    drawShape(shapeType, nextPosition);
                    shapePosition = nextPosition;
                } else {

                    // Horizontal and vertical sides are tested separately, so a corner hit
                    // reverses both components.
                    if ((collisionFace & (RIGHT_FACE | LEFT_FACE)) != 0) {
                        shapeMoving = new Point(-shapeMoving.x, shapeMoving.y);
                    }
                    if ((collisionFace & (TOP_FACE | BOTTOM_FACE)) != 0) {
                        shapeMoving = new Point(shapeMoving.x, -shapeMoving.y);
                    }
                }
            }

            /* Ne relance le timer que si le gc n'est pas dispose */
            if (gc != null) {
                getComposite().getDisplay().timerExec(deltaTime, this);
            }
        }
    }

    /**
     * Recursively sets the selection of every leaf item in pMenu and its submenus; items that own
     * a submenu are descended into rather than changed.
     */
    private void SetSeletionInMenuAndSubMenu(Menu pMenu, boolean pValue) {
        if (pMenu != null) {
            MenuItem[] items = pMenu.getItems();
            for (int i = 0; i < items.length; i++) {
                if (items[i].getMenu() != null) {
                    SetSeletionInMenuAndSubMenu(items[i].getMenu(), pValue);
                } else {
                    items[i].setSelection(pValue);
                }
            }
        }
    }

    /**
     * Registered only on the exit command, so other widgets' events pass through unchanged.
     */
    public void widgetSelected(SelectionEvent e) {
        if (e.widget == commandExit) {
            quit();
        }
    }

    public void widgetDefaultSelected(SelectionEvent e) {
    }

    // Efface la forme centré en shapePosition de forme shapeType
    private void eraseShape() {
        // Covers the shape from half its size plus the extra stroke width above and left of the
        // centre, over twice its size: a rectangle at (100,50) with width 3 clears (93,43,22,22).
        Rectangle shapeRect = new Rectangle((shapePosition.x
                - (getSizeShape(shapeType).x / 2) - (lineWidth - 1)),
                (shapePosition.y - (getSizeShape(shapeType).y / 2) - (lineWidth - 1)),
                (getSizeShape(shapeType).x * 2 + (lineWidth - 1)),
                (getSizeShape(shapeType).y * 2 + (lineWidth - 1)));
        gc.setBackground(getComposite().getDisplay().getSystemColor(
                SWT.COLOR_WHITE));
        gc.setForeground(getComposite().getDisplay().getSystemColor(
                SWT.COLOR_WHITE));
        // XOR is turned off so the white fill overwrites pixels instead of inverting them.
        gc.setXORMode(false);
        gc.fillRectangle(shapeRect);

        // Etat du GC initial
        setGcState();
    }

    /**
     * Paints the whole client area white with XOR off, then restores the menu-chosen settings.
     */
    private void erase() {
        gc.setBackground(getComposite().getDisplay().getSystemColor(
                SWT.COLOR_WHITE));
        gc.setForeground(getComposite().getDisplay().getSystemColor(
                SWT.COLOR_WHITE));
        gc.setXORMode(false);
        gc.fillRectangle(clientRect);
        // Etat du GC initial
        setGcState();
    }

    /*
     * Shell listener
     */

    public void shellActivated(ShellEvent e) {
        // restarts the timer chain that run ended while stopped
        if (stopped) {
            // Restarts only when stopped was set, so an activation while the chain is running does
            // not start a second chain.
            stopped = false;
            e.display.timerExec(deltaTime, this);
        }
    }

    public void shellClosed(ShellEvent e) {
        // Both closing and deactivating the shell stop the animation; activating it starts it
        // again.
        stopped = true;
    }

    /**
     * Deactivation pauses the animation just like closing does.
     */
    public void shellDeactivated(ShellEvent e) {
        stopped = true;
    }

    public void shellDeiconified(ShellEvent e) {
    }

    public void shellIconified(ShellEvent e) {
    }

    /**
     * Hands the focus request to the showcase composite.
     */
    public void setFocus() {
        getComposite().setFocus();
    }
}
