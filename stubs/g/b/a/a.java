// Stand-in for the hidden-string decoder g.b.a.a (not in the project).
// The strings stay hidden: it decodes nothing and returns no text.
package g.b.a;

public class a {

    public static String a(long key) {
        return null;
    }
}
