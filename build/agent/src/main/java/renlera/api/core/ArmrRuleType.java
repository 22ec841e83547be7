package renlera.api.core;

/**
 * The types of rule. The text of each is the word that starts such a rule in a rules file.
 */
public enum ArmrRuleType {
    DNS("dns"),
    FILESYSTEM("filesystem"),
    HTTP("http"),
    LIBRARY("library"),
    MARSHAL("marshal"),
    PATCH("patch"),
    PROCESS("process"),
    SANITIZATION("sanitization"),
    SOCKET("socket"),
    SQL("sql");

    private final String name;

    private ArmrRuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
