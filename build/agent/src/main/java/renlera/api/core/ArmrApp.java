package renlera.api.core;

import renlera.api.ArmrInteger;
import renlera.api.ArmrString;

/**
 * An app ("mod") of a rules file: a named, versioned group of rules that needs a version of the
 * rule language.
 */
public interface ArmrApp {

    ArmrString getAppName();

    ArmrInteger getAppVersion();

    ArmrMetadata getMetadata();

    /**
     * A new iterator over the app's rules on each call.
     */
    ArmrRuleIterator getRuleIterator();

    ArmrVersion getRequiredVersion();
}
