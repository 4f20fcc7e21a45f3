/*
 * Stand-in for the phone maker's UI extension (com.nokia.mid.ui), which no registry serves.
 * The game only keeps a reference to it; drawing goes through MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    public final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }
}
