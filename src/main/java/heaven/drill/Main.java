/*
 * Opens a window titled "Youtube Account Management" holding one PlaylistsGUI; closing the window
 * exits the JVM.
 */
package heaven.drill;

import heaven.drill.gui.PlaylistsGUI;

import java.io.IOException;

import javax.swing.JFrame;

public class Main {

  public static void main(String[] args) throws IOException {
    JFrame frame = new JFrame("Youtube Account Management");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.add(new PlaylistsGUI());
    frame.pack();
    frame.setVisible(true);
  }
}
