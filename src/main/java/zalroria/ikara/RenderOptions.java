/*
 * Carries a lyric style string that copied words inherit from lines.
 */
package zalroria.ikara;

public final class RenderOptions {
    public String style;
}
