package security.apps;

/**
 * A protected application with a method for each group of patch locations, named by its first
 * argument; it prints the group and the result, or the class and message of what stopped it.
 */
public class PatchLocations {
    /** Its third statement is line 12: line patches of the tests name it. */
    static String lines(int start) {
        int value = start * 2;
        String word = "w".concat(String.valueOf(value));
        return word.concat(":").concat(String.valueOf(start));
    }

    static String calls(String text) {
        String upper = text.toUpperCase();
        String joined = upper.concat("-");
        return joined.concat(String.valueOf(Integer.parseInt("21")));
    }

    /** A box of values to read and write. */
    public static class Box {
        public String label;
        public String name;
        public int size;
        public int count;

        Box(String label) {
            this.label = label;
            this.name = label;
            this.size = label.length();
        }
    }

    static String last = "none";

    static String fields(Box a, Box b, String note) {
        a.count = 5;
        last = "ignored";
        return a.count + " " + a.label + " " + a.name + " " + a.size + " " + last + " " + note;
    }

    static int error(String text) {
        return Integer.parseInt(text);
    }

    final String name;

    PatchLocations(String name) {
        this.name = name;
    }

    String numbered(String first, long number, String last) {
        return name + " " + first + " " + number + " " + last;
    }

    /** Its super constructor call takes a list that it makes first, of the same superclass. */
    static class Copy extends java.util.ArrayList<String> {
        Copy() {
            super(new java.util.ArrayList<String>(java.util.Collections.singleton("a")));
        }
    }

    static Object run(String[] args) {
        switch (args[0]) {
            case "lines":
                return lines(5);
            case "calls":
                return calls(args[1]);
            case "fields":
                return fields(new Box("ab"), new Box("cd"), "note");
            case "error":
                return error(args[1]);
            default:
                return new PatchLocations("object").numbered("A", 5L, "B") + new Copy();
        }
    }

    public static void main(String[] args) {
        System.out.println(Attempt.outcome(args[0], () -> run(args)));
        System.out.flush();
        System.exit(0);
    }
}
