package se.pelrabex.mt.ui.laf;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * The look-and-feel icon of the modeling tool, loaded from the URL of an image resource.
 */
public class HiDpiIcon extends ImageIcon {

    public HiDpiIcon(URL location) {
        super(location);
    }

}
