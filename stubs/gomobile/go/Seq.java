// Stand-in for gomobile's go.Seq, the bridge that loads the native Go library behind app.App.
// That library can't be had here; under Robolectric the core stand-in (stubs/host) answers
// app.App's natives, so touch has nothing to load.
package go;

/**
 * Unlike gomobile's Seq, loading this class loads no native library.
 */
public abstract class Seq {
    private Seq() {}

    public static void touch() {
    }
}
