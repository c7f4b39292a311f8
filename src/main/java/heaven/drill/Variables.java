/*
 * Holds three mutable static colours; the default follows the look-and-feel's panel background.
 */
package heaven.drill;

import java.awt.Color;

import javax.swing.UIManager;

public class Variables {

  public static Color defaultBG = UIManager.getColor("Panel.background");
  public static Color hoverBG = new Color(225, 233, 245);
  public static Color selectedBG = new Color(170, 195, 235);
}
