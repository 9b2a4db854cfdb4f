// Stand-in for the hidden-string decoder strings.codec.runtime.StringDecoder (not in the project).
// The strings stay hidden: it decodes nothing and returns no text.
package strings.codec.runtime;

public class StringDecoder {

    public static String decode(long key) {
        return null;
    }
}
