/*
 * A JFileChooser that opens at a given directory with one extension filter taken from FileType,
 * and whose dialog is kept always on top.
 */
package kz.obmerex.market.gui.filechooser;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File chooser for one type of file, shown above the module's dialogs, which stay on top.
 */
public class FileChooser extends JFileChooser {

    public enum FileType {
        /**
         * The first string is the filter's label, and the rest are the extensions it accepts.
         */
        P12("PKCS12 (*.p12, *.pfx)", "p12", "pfx");

        private final String description;
        private final String[] extensions;

        FileType(String description, String... extensions) {
            this.description = description;
            this.extensions = extensions;
        }
    }

    public FileChooser(FileType fileType, String dir) {
        super(dir);
        // FileNameExtensionFilter matches extensions case-insensitively and still shows
        // directories.
        setFileFilter(new FileNameExtensionFilter(fileType.description, fileType.extensions));
    }

    @Override
    protected JDialog createDialog(Component parent) {
        JDialog dialog = super.createDialog(parent);
        // showOpenDialog builds the dialog through this method before showing it, so the flag is
        // set before the dialog appears.
        dialog.setAlwaysOnTop(true);
        return dialog;
    }
}
