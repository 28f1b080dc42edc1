// Stand-in for the maker's shared framework (not the original): copies components as images and combines transfer handlers.
package com.quabelix.io;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * Clipboard and drag and drop helpers.
 */
public final class TransferableUtils {

    private TransferableUtils() {
    }

    /**
     * Paints a component into an image and puts the image on the system clipboard.
     * @param component the component to copy, it must have a size
     */
    public static void copyToClipboard(Component component) {
        int width = component.getWidth();
        int height = component.getHeight();
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Nothing to copy: the component has no size.");
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        try {
            component.paint(graphics);
            if (component instanceof Container) {
                printHeavyweights(component, (Container) component, graphics);
            }
        } finally {
            graphics.dispose();
        }
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(image), null);
    }

    /** Draws the heavyweight descendants (AWT components, such as an applet) that Swing's paint leaves out. */
    private static void printHeavyweights(Component root, Container container, Graphics graphics) {
        for (Component child : container.getComponents()) {
            if (!child.isLightweight() && child.isShowing()) {
                Point at = SwingUtilities.convertPoint(container, child.getLocation(), root);
                Graphics childGraphics = graphics.create(at.x, at.y, child.getWidth(), child.getHeight());
                child.printAll(childGraphics);
                childGraphics.dispose();
            } else if (child instanceof Container) {
                printHeavyweights(root, (Container) child, graphics);
            }
        }
    }

    /**
     * Combines two transfer handlers on one component. Imports of files and URLs go to
     * <code>second</code> when it accepts them, other imports (like text) go to <code>first</code>
     * when it accepts them, else to <code>second</code>. Exports (copy, cut, drag) are done by
     * <code>first</code>; drags only copy.
     * @param first the component's own handler, for example a text field's one
     * @param second the added handler, may be null
     * @return the combined handler
     */
    public static TransferHandler combineTransferHandler(TransferHandler first, TransferHandler second) {
        return new CombinedTransferHandler(first, second);
    }

    private static boolean hasFilesOrUrls(TransferHandler.TransferSupport support) {
        for (DataFlavor flavor : support.getDataFlavors()) {
            if (flavor.isFlavorJavaFileListType() || "uri-list".equals(flavor.getSubType())
                    || URL.class.equals(flavor.getRepresentationClass())) {
                return true;
            }
        }
        return false;
    }

    private static final class CombinedTransferHandler extends TransferHandler {

        private final TransferHandler first;
        private final TransferHandler second;

        CombinedTransferHandler(TransferHandler first, TransferHandler second) {
            this.first = first;
            this.second = second;
        }

        private TransferHandler importer(TransferSupport support) {
            if (second != null && hasFilesOrUrls(support) && second.canImport(support)) {
                return second;
            }
            if (first != null && first.canImport(support)) {
                return first;
            }
            if (second != null && second.canImport(support)) {
                return second;
            }
            return null;
        }

        @Override
        public boolean canImport(TransferSupport support) {
            return importer(support) != null;
        }

        @Override
        public boolean importData(TransferSupport support) {
            TransferHandler handler = importer(support);
            return handler != null && handler.importData(support);
        }

        @Override
        public int getSourceActions(JComponent component) {
            // createTransferable of the first handler is reached through exportToClipboard, which
            // cannot remove the dragged text afterwards, so drags are copies.
            return first == null ? NONE : first.getSourceActions(component) & COPY;
        }

        @Override
        protected Transferable createTransferable(JComponent component) {
            if (first == null) {
                return null;
            }
            Clipboard privateClipboard = new Clipboard("Export");
            first.exportToClipboard(component, privateClipboard, COPY);
            return privateClipboard.getContents(null);
        }

        @Override
        public void exportToClipboard(JComponent component, Clipboard clipboard, int action) {
            if (first != null) {
                first.exportToClipboard(component, clipboard, action);
            }
        }

        @Override
        public void exportAsDrag(JComponent component, InputEvent event, int action) {
            // A move gesture is started as a copy, see getSourceActions
            super.exportAsDrag(component, event, action == NONE ? NONE : COPY);
        }
    }

    private static final class ImageSelection implements Transferable {

        private final Image image;

        ImageSelection(Image image) {
            this.image = image;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { DataFlavor.imageFlavor };
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DataFlavor.imageFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return image;
        }
    }
}
