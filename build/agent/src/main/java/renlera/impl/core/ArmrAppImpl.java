package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrInteger;
import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrMetadata;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleIterator;
import renlera.api.core.ArmrVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An app read from a rules file. It also keeps the values that the patch code of its rules saves
 * between calls, shared by all rules of the app.
 */
public final class ArmrAppImpl implements ArmrApp {

    private final ArmrString appName;
    private final ArmrInteger appVersion;
    private final ArmrVersion requiredVersion;
    private final ArmrMetadata metadata;
    private final List<ArmrRule> rules = new ArrayList<ArmrRule>();
    private final ConcurrentHashMap<String, Object> savedValues = new ConcurrentHashMap<String, Object>();

    public ArmrAppImpl(ArmrString appName, ArmrInteger appVersion, ArmrVersion requiredVersion, ArmrMetadata metadata) {
        this.appName = appName;
        this.appVersion = appVersion;
        this.requiredVersion = requiredVersion;
        this.metadata = metadata;
    }

    /**
     * Adds a rule while the app is read; rules are iterated in the order added.
     */
    public void addRule(ArmrRule rule) {
        rules.add(rule);
    }

    @Override
    public ArmrString getAppName() {
        return appName;
    }

    @Override
    public ArmrInteger getAppVersion() {
        return appVersion;
    }

    @Override
    public ArmrMetadata getMetadata() {
        return metadata;
    }

    @Override
    public ArmrRuleIterator getRuleIterator() {
        return new ArmrRuleIterator() {
            private int next;

            @Override
            public ArmrBoolean hasNext() {
                return next < rules.size() ? ArmrBoolean.TRUE : ArmrBoolean.FALSE;
            }

            @Override
            public ArmrRule next() {
                return rules.get(next++);
            }
        };
    }

    @Override
    public ArmrVersion getRequiredVersion() {
        return requiredVersion;
    }

    /**
     * Saving null removes the value.
     */
    public void saveValue(String name, Object value) {
        if (value == null) {
            savedValues.remove(name);
        } else {
            savedValues.put(name, value);
        }
    }

    /**
     * Null when no value is saved under the name.
     */
    public Object restoreValue(String name) {
        return savedValues.get(name);
    }

    @Override
    public String toString() {
        return appName + " " + appVersion;
    }
}
