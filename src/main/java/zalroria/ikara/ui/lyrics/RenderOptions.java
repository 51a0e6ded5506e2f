/*
 * Declares a class with no fields or methods, carrying no state or behavior.
 */
package zalroria.ikara.ui.lyrics;

public class RenderOptions {
}
