package kz.obmerex.market.gui.filechooser;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

/**
 * Asks for a file of a type; the path given stays selected when none is chosen.
 */
public class FileChooserDialog {

    private String selectedFilePath;

    public FileChooserDialog(JFrame parent, FileChooser.FileType fileType, String dir) {
        selectedFilePath = dir;
        FileChooser chooser = new FileChooser(fileType, dir);
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            selectedFilePath = chooser.getSelectedFile().getAbsolutePath();
        }
    }

    public String getSelectedFilePath() {
        return selectedFilePath;
    }
}
